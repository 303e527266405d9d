/*
 * Connects a WebView's page lifecycle and request loading to MainActivity, whose fields and
 * methods hold all shared state. Page start clears the bottom-inset CSS variable. Page finish
 * marks the view ready, injects parameters, fetches the push token and pushes VPN status. It also
 * restarts the delayed status and observatory tasks on the main handler and flushes any pending
 * deeplink and frame. Request interception serves a bundled script from assets and, while
 * activity.socksProxy is set, refetches matching GET requests with the activity's OkHttp client.
 * Navigation handling consumes app schemes, sends contact-style schemes and external web links to
 * other apps, and leaves the rest to the WebView.
 */
package app.vbox;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import appcore.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import dispatch.KeyedRunnable;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * WebViewClient that handles:
 * - serving codebox.native.js from the app assets
 * - proxying of the /ip, /user, /flag endpoints through the app's HTTP client
 * - External URL interception
 */
@SuppressWarnings("PMD.AvoidCatchingGenericException")
public final class MainWebViewClient extends WebViewClient {

    public final MainActivity activity;

    public MainWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Reset the bottom inset CSS variable
        view.evaluateJavascript(
            "var r=document.documentElement;if(r){r.style.setProperty('--safe-bottom-nav-bar','0px');}",
            null
        );
        // Asks the activity to apply the inset again right after the reset above; onPageFinished
        // does the same once loading ends.
        activity.applyBottomInset();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        // WebView has finished loading a page.
        activity.webViewReady = true;

        // Perform low-level initialization immediately.
        activity.webAppReady = false;
        // webAppReady and lastDispatchedStatus are reset on each finished load, so state from the
        // previous page is not carried into the new one.
        activity.lastDispatchedStatus = 0;
        MainActivity.injectAndroidParams(activity, view, null);

        // Fetch the FCM token and hand it to the page.
        FirebaseMessaging messaging;
        synchronized (FirebaseMessaging.class) {
            messaging = FirebaseMessaging.getInstance(FirebaseApp.getInstance());
        }
        TaskCompletionSource tokenSource = new TaskCompletionSource();
        // The runnable is given the completion source and runs on the messaging token executor;
        // PushTokenListener waits on that source's task and receives this client and the view once
        // it completes.
        messaging.tokenExecutor.execute(new KeyedRunnable(messaging, 2, tokenSource));
        tokenSource.task.addOnCompleteListener(new PushTokenListener(this, view));

        activity.pushVpnStatus(true);

        // Start Observatory Loop if connected
        if (activity.vpnStatus == 3) {
            // Removing before posting keeps at most one pending observatory run even when several
            // pages finish in a row; 3 is the same status value DispatchTask requires before
            // switching ports.
            activity.mainHandler.removeCallbacks(activity.observatoryPushTask);
            io.sentry.android.core.SentryLogcatAdapter.d("MainActivity", "startObservatoryPushLoop()");
            activity.observatoryPings.clear(); // Start fresh
            activity.mainHandler.postDelayed(activity.observatoryPushTask, 2500); // Wait 2.5s before the first run
        }

        // Schedule the status task
        activity.mainHandler.removeCallbacks(activity.webViewStatusTask);
        // Same remove-then-post pattern: a burst of page loads leaves a single status task, run 40
        // ms after the last one.
        activity.mainHandler.postDelayed(activity.webViewStatusTask, 40L);

        // Hands on any pending deeplink and frame now that the page has loaded;
        // shouldOverrideUrlLoading also flushes right after storing a deeplink.
        activity.flushPendingDeeplink();
        activity.flushPendingFrame();
        activity.applyBottomInset();
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        if (request == null || request.getUrl() == null) return super.shouldInterceptRequest(view, request);
        Uri uri = request.getUrl();
        String urlPath = uri.toString();

        // Handle codebox.native.js
        if (urlPath.contains("codebox.native.js")) {
            try {
                InputStream is = view.getContext().getAssets().open("codebox.native.js");
                return new WebResourceResponse("text/javascript", "UTF-8", is);
            } catch (IOException e) {
                // If the asset cannot be opened, the request continues into the proxy checks below
                // instead of failing.
                io.sentry.android.core.SentryLogcatAdapter.e("MainActivity", "Failed to intercept codebox.native.js", e);
            }
        }

        // Route the /ip, /user, /flag endpoints through the app's HTTP client
        if (activity.socksProxy == null) return super.shouldInterceptRequest(view, request);

        String path = uri.getPath();
        if (path == null) return super.shouldInterceptRequest(view, request);
        // These are plain prefix tests: /ip, /ip/info, /users and /flags all match, while /api
        // does not.
        if (!path.startsWith("/ip") && !path.startsWith("/user")
            && !path.startsWith("/flag")) return super.shouldInterceptRequest(view, request);
        final String requestMethod = request.getMethod();
        // Only handle GET-like requests
        if (requestMethod != null && !requestMethod.isEmpty()
            && !"GET".equalsIgnoreCase(requestMethod)) {
            return super.shouldInterceptRequest(view, request);
        }

            try {
                // Get the shared HTTP client
                OkHttpClient client = activity.getHttpClient();

                // Build the upstream request using the configured client
                Request.Builder rBuilder = new Request.Builder();
                Request upstreamReq;

                    String urlStr = request.getUrl().toString();
                rBuilder.url(urlStr);
                    
                    // Add headers from WebView request, then set the app-wide User-Agent
                    Map<String, String> webHeaders = request.getRequestHeaders();
                    if (webHeaders != null) {
                    for (Map.Entry<String, String> entry : webHeaders.entrySet()) {
                            final String key = entry.getKey();
                            final String value = entry.getValue();
                        if (key == null) continue;
                            // Skip conflicting or problematic headers
                        String lowerKey = key.toLowerCase(Locale.ROOT);
                        // Host is dropped so OkHttp derives it from the URL; Accept-Encoding is
                        // dropped so OkHttp can request gzip itself and decompress the body
                        // transparently.
                        if ("host".equals(lowerKey) ||
                                "accept-encoding".equals(lowerKey)) continue;
                        
                        rBuilder.addHeader(key, value);
                    }
                }
                
                    final String customUa = activity.userAgent;
                    if (customUa != null && !customUa.isEmpty()) {
                        // header() replaces any User-Agent copied from the WebView; with no custom
                        // value, the WebView's own one is kept.
                        rBuilder.header("User-Agent", customUa);
                    }
                    
                    // Asks the server to close the connection after this response instead of
                    // keeping it alive.
                    rBuilder.header("Connection", "close");
                
                upstreamReq = rBuilder.build();
                    
                    // Blocks until headers arrive; shouldInterceptRequest runs on a WebView
                    // background thread, not the UI thread.
                    Response upstream = client.newCall(upstreamReq).execute();
                    ResponseBody responseBody = upstream.body();
                    
                    // A null body skips interception, and the request is then loaded again by the
                    // default loader.
                    if (responseBody != null) {
                        // Parse Content-Type from response
                        final String contentTypeHeader = upstream.headers().get("Content-Type");
                        final String contentType = (contentTypeHeader != null)
                            ? contentTypeHeader
                            : "application/octet-stream";
                        // Extract MIME type (without charset parameter)
                        final int separator = contentType.indexOf(';');
                        // Example: "text/html; charset=UTF-8" gives mimeType "text/html" and
                        // charset "utf-8"; with no header, the type is application/octet-stream
                        // and the charset falls back to utf-8.
                        final String mimeType = (separator >= 0)
                            ? contentType.substring(0, separator).trim()
                            : contentType.trim();
                        // Extract charset from Content-Type header
                        final String charset = extractCharset(contentType);

                    // Get the body as an InputStream
                    InputStream internalStream = responseBody.source().inputStream();
                        
                    // Because this is a map, when a header name repeats (such as several
                    // Set-Cookie lines) only the last value is kept.
                    Map<String, String> responseHeadersMap = new HashMap<>();
                    
                        for (int responseHeadersIdx = 0; responseHeadersIdx < upstream.headers().size(); responseHeadersIdx++) {
                            String headerName = upstream.headers().name(responseHeadersIdx);
                            String headerValue = upstream.headers().value(responseHeadersIdx);
                            if (headerName == null) continue;
                        
                        // Pass the upstream headers on, except the ones given
                        // to the constructor separately
                        String lowerHeaderName = headerName.toLowerCase(Locale.ROOT);
                        // Names are compared in lowercase, so Content-Type in any casing is
                        // skipped.
                        if ("content-type".equals(lowerHeaderName) ||
                                "content-encoding".equals(lowerHeaderName)) continue;

                            responseHeadersMap.put(headerName, headerValue);
                    }

                        // Add a default reason if the response message is missing
                        final String respMsg = upstream.message();
                        // WebResourceResponse rejects an empty reason phrase, and OkHttp reports
                        // an empty message for HTTP/2, so code 200 with no message becomes "HTTP
                        // 200".
                        final String defaultReason = (respMsg == null || respMsg.trim().isEmpty())
                            ? "HTTP " + upstream.code() : respMsg;

                    return new WebResourceResponse(
                        mimeType,
                        charset,
                            upstream.code(),
                            defaultReason,
                        responseHeadersMap,
                        internalStream
                    );
                }
            } catch (IOException ioException) {
                    // Fall back to the default loader
            }

        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        final Uri url = (request != null) ? request.getUrl() : null;
        // Returning true below stops the WebView from navigating; falling through to super keeps
        // the default behavior.
        if (url == null) return super.shouldOverrideUrlLoading(view, request);

        final String scheme = url.getScheme();
        if (scheme == null) return super.shouldOverrideUrlLoading(view, request);

        String urlStr = url.toString();

        // Settings scheme
        if ("vpnbox".equalsIgnoreCase(scheme)) {
            final String key = url.getQueryParameter("key");
            final String apiUrl = url.getQueryParameter("url");
            // A vpnbox URL is always consumed, but settings are pushed only when key or url is
            // present; the missing one is passed as null.
            if (key != null || apiUrl != null) {
                activity.pushSettingsUpdate(key, apiUrl);
            }
            return true;
        }

        // Codebox deeplinks - store to be flushed later
        if ("codebox".equalsIgnoreCase(scheme) || "box".equalsIgnoreCase(scheme)) {
            // Stores the link and flushes it at once; onPageFinished also flushes it after the
            // next load.
            activity.pendingDeeplink = urlStr;
            activity.flushPendingDeeplink();
            return true;
        }

            // Handle other external schemes (mailto, tel, etc)
            if ("mailto".equalsIgnoreCase(scheme) || "tel".equalsIgnoreCase(scheme) ||
            "sms".equalsIgnoreCase(scheme) || "smsto".equalsIgnoreCase(scheme) ||
            "mms".equalsIgnoreCase(scheme) || "geo".equalsIgnoreCase(scheme)) {
            try {
                // ACTION_SENDTO is tried first, and if starting it throws (for example
                // ActivityNotFoundException), ACTION_VIEW is tried with the same URI.
                Intent intent = new Intent(Intent.ACTION_SENDTO, url);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                view.getContext().startActivity(intent);
                return true;
            } catch (Exception e) {
                // Fallback for schemes that don't use ACTION_SENDTO
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, url);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    view.getContext().startActivity(intent);
                    return true;
                } catch (Exception e2) {
                    io.sentry.android.core.SentryLogcatAdapter.e("MainActivity", "Failed to open external scheme " + scheme + ": " + e.getMessage());
                }
            }
            // The URL is consumed even when both attempts fail, so the WebView never tries to load
            // these schemes itself.
            return true;
        }

            // Real external links (http/https)
        if (("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
            final String host = url.getHost();
                    // Internal domains that should stay in WebView
                    boolean isInternal = host != null && (host.equals("localhost") ||
                        host.equals("127.0.0.1") ||
                        host.equals("codebox.sh") || host.endsWith(".codebox.sh") ||
                        host.equals("codebox.net") || host.endsWith(".codebox.net"));

                    if (!isInternal) {
                        try {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, url);
                            // If no app can open the link, the exception is logged and the URL
                            // falls through to super, so the WebView loads it.
                            view.getContext().startActivity(browserIntent);
                            return true;
                } catch (Exception e) {
                            io.sentry.android.core.SentryLogcatAdapter.e("MainActivity", "Failed to open link in browser", e);
                        }
                    }
        }

        // Reached for internal http(s) hosts, failed browser launches and every scheme not listed
        // above.
        return super.shouldOverrideUrlLoading(view, request);
    }

    /**
     * Extracts charset from a Content-Type header value.
     * Defaults to UTF-8 if no charset is specified.
     * e.g. "text/html; charset=utf-8" → "utf-8"
     */
    private static String extractCharset(final String contentType) {
        final String defaultCharset = "utf-8";
        if (contentType == null) {
            return defaultCharset;
        }
        // Each ;-separated parameter is trimmed and lowercased, and the first one starting with
        // charset= wins, so "UTF-8" comes back as "utf-8". A type with no charset parameter, such
        // as application/json, returns the default.
        final String[] parts = contentType.split(";");
        for (final String part : parts) {
            final String trimmed = part.trim().toLowerCase(Locale.ROOT);
            if (!trimmed.startsWith("charset=")) continue;
            return trimmed.substring(8).trim(); // len("charset=") = 8
        }
        return defaultCharset;
    }
}
