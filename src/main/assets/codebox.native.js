// Bridge helpers for the page: send an action to the app through window.AndroidBridge.
window.codeboxNative = {
  post: function (msg) {
    if (window.AndroidBridge) window.AndroidBridge.postMessage(JSON.stringify(msg));
  },
  send: function (type, action, data) {
    this.post({ channel: 'action', payload: { type: type, action: action, data: data || {} } });
  }
};
