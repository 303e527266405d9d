/*
 * An Android activity that starts a VPN connection from a server config passed in through static
 * fields. Either static starter fills the pending fields and opens the activity in a new task;
 * onCreate reads them, builds a ServerProfile, saves it through GenericWrapper, then asks for VPN
 * consent or connects at once. The consent result comes back in onActivityResult, which connects
 * or tells vpnListeners the VPN is down and finishes. Connecting runs on a separate thread through
 * VpnConnectTask. Because the pending fields are static, a second starter call made before
 * onCreate runs overwrites the first.
 */
package app.vbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.Bundle;

import androidx.activity.ComponentActivity;

import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

import runtime.AppRuntime;
import io.sentry.android.core.SentryLogcatAdapter;

public class ConnectActivity extends ComponentActivity {
	private static final String TAG = "ConnectActivity";
    private static final int VPN_REQUEST_CODE = 1000;

	/**
	 * Keeps the profile across the consent dialog so onActivityResult can connect it; set to null
	 * on denial and in onDestroy.
	 */
	public ServerProfile pendingServer;

	/**
	 * Each starter nulls the other source field, so only the link or only the JSON is set;
	 * onCreate checks the JSON field first.
	 */
	public static String pendingVlessLink;
    public static String pendingDisplayName;
    public static String pendingJsonConfig;
    public static String pendingServerId;
    public static String pendingConfigName;
    public static String pendingServersJson;

	public ConnectivityManager connectivityManager;
	public NetworkStateCallback networkCallback;

	/**
	 * Only read for a warning in the link branch; a false value does not stop the connection
	 * attempt.
	 */
	public boolean networkAvailable = false;

	/**
	 * Copy-on-write, so notifyVpnDisconnected can iterate while listeners are added or removed on
	 * other threads.
	 */
	public static final CopyOnWriteArrayList<VpnStateListener> vpnListeners = new CopyOnWriteArrayList<>();

	public static void notifyVpnDisconnected() {
		for (VpnStateListener l : vpnListeners) {
			l.onVpnDisconnected();
		}
	}

    /**
     * Order of precedence: a non-empty explicitId, then "id" or "server_id" from the first
     * serversJson entry whose "link" equals link, then link itself, then "". Example: explicitId
     * null, link "L", serversJson [{"link":"L","server_id":"7"}] gives "7", because
     * optString("id") returns "" for the missing key. Unparseable JSON is logged and falls back to
     * the link.
     */
    public static String resolveServerId(String link, String explicitId, String serversJson) {
		if (explicitId != null && !explicitId.isEmpty()) return explicitId;

	    String serverId = null;
		
		if (serversJson != null && !serversJson.isEmpty() 
            && link != null && !link.isEmpty()) {
			try {
				org.json.JSONArray array = new org.json.JSONArray(serversJson);
				for (int i = 0; i < array.length(); i++) {
					JSONObject jsonObj = array.getJSONObject(i);
					if (link.equals(jsonObj.optString("link"))) {
						serverId = jsonObj.optString("id");
						if (serverId == null || serverId.isEmpty()) {
							serverId = jsonObj.optString("server_id");
						}
						break;
					}
				}
			} catch (Exception e) {
				SentryLogcatAdapter.w(TAG, "resolveServerIdForUnifiedLookup", e);
			}
		}

        if (serverId == null || serverId.isEmpty()) {
            serverId = link == null ? "" : link; // fallback: ключом становится сама ссылка
        }
        return serverId;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a non-activity Context start this activity.
     */
    public static void startVpnWithVless(Context context, String link, String name, String serverId, String configName, String serversJson) {
        pendingVlessLink = link;
		pendingDisplayName = name;
        pendingJsonConfig = null;
		pendingServerId = serverId;
		pendingConfigName = configName;
		pendingServersJson = serversJson;

        Intent intent = new Intent(context, ConnectActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void startVpnWithJson(Context context, String jsonConfig, String name, String serverId, String configName, String serversJson) {
        pendingJsonConfig = jsonConfig;
		pendingDisplayName = name;
        pendingVlessLink = null;
		pendingServerId = serverId;
		pendingConfigName = configName;
		pendingServersJson = serversJson;

        Intent intent = new Intent(context, ConnectActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Проверка сети
		connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		networkCallback = new NetworkStateCallback(this);
		// Registered here and unregistered in onDestroy; the callback is given this activity.
		connectivityManager.registerDefaultNetworkCallback(networkCallback);

		AppRuntime.getInstance().addListener(serviceReadyCallback);
		AppRuntime.getInstance().bind(this);
		
		// With no config name the profile is named "WebConfig"; the display name, if any, goes
		// into server.extra.
		if (pendingJsonConfig != null) {
			logInfo("Автозапуск VPN с JSON конфигом");
			String jsonConfig = pendingJsonConfig;
			try {
				String serverName = (pendingConfigName != null && !pendingConfigName.isEmpty()) ? 
								   pendingConfigName : "WebConfig";

				ServerProfile server = new ServerProfile(serverName, jsonConfig);
				if (pendingDisplayName != null && !pendingDisplayName.isEmpty()) {
					server.extra = pendingDisplayName;
				}
				SavedServer saved = new SavedServer(server);
				GenericWrapper.getInstance().saveSettings(saved);

				logInfo("JSON конфигурация сохранена");
				pendingServer = server;

				// prepare returns null when consent already exists; otherwise the returned intent
				// shows the consent screen, and its result arrives in onActivityResult under
				// VPN_REQUEST_CODE.
				Intent intent = VpnService.prepare(this);
				if (intent != null) {
					logInfo("Запрос разрешения VPN");
					startActivityForResult(intent, VPN_REQUEST_CODE);
				} else {
					logInfo("Разрешение VPN уже есть");
					startVpnConnection(server);
				}
			} catch (Exception e) {
				logError("Ошибка при обработке JSON конфига", e);
				finish();
			}
            // Cleared even after a failure, so the same JSON is not processed again by a later
            // onCreate.
            pendingJsonConfig = null;
		} 
        else if (pendingVlessLink != null) {
			logInfo("Автозапуск VPN с VLESS ссылкой");
			String link = pendingVlessLink;
			try {
				String serverName;
				if (pendingConfigName != null && !pendingConfigName.isEmpty()) {
					serverName = pendingConfigName;
				} else {
					// Without a config name, the name is parsed from the link.
					serverName = ServerNameParser.instance.parseServerName(link);
				}

				ServerProfile server = new ServerProfile(serverName, link);
				if (pendingDisplayName != null && !pendingDisplayName.isEmpty()) {
					server.extra = pendingDisplayName;
				}
				SavedServer saved = new SavedServer(server);
				GenericWrapper.getInstance().saveSettings(saved);

				logInfo("Сервер сохранён: " + serverName);
				if (!networkAvailable) logInfo("⚠️ Нет сети, подключение может не состояться");

				pendingServer = server;

				Intent intent = VpnService.prepare(this);
				if (intent != null) {
					logInfo("Запрос разрешения VPN");
					startActivityForResult(intent, VPN_REQUEST_CODE);
				} else {
					logInfo("Разрешение VPN уже есть");
					startVpnConnection(server);
				}
			} catch (Exception e) {
				logError("Ошибка при обработке ссылки", e);
				finish();
			}
            pendingVlessLink = null;
		}else {
			logInfo("Нет данных для запуска VPN");
			finish();
			return;
		}


	}
	
    /**
     * Volatile because the connect thread and the main thread both use it; startVpnConnection
     * resets it to false before each attempt.
     */
    public volatile boolean awaitingVpn = false;

    public final ConnectReadyCallback serviceReadyCallback = new ConnectReadyCallback(this);

	public final void startVpnConnection(ServerProfile server) {
	    if (server == null) {
			logInfo("Нет сохранённого сервера для запуска");
			finish();
			return;
		}
		
	    awaitingVpn = false; 
		// Runs the connect work off the main thread; the task gets this activity to report back
		// to.
		Thread thread = new Thread(new VpnConnectTask(this, server, 0));
		thread.setName("connect-await-vpn");
		thread.start();
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == VPN_REQUEST_CODE) {
			// A cancelled dialog or a missing pendingServer are both handled as a denial.
			if (resultCode == Activity.RESULT_OK && pendingServer != null) {
				logInfo("Разрешение VPN получено");
				startVpnConnection(pendingServer);
			} else {
				logInfo("Разрешение VPN отклонено пользователем");
				notifyVpnDisconnected();
				pendingServer = null;
				finish();
			}
		}
	}

	/**
	 * The link and JSON fields are not cleared here because onCreate already sets them to null.
	 */
	public final void clearStateAndFinish() {
		pendingServer = null;
		pendingDisplayName = null;
		pendingServerId = null;
		pendingConfigName = null;
		pendingServersJson = null;
		finish();
	}

	public static void logInfo(String msg) {
		SentryLogcatAdapter.d(TAG, msg);
	}

	public static void logError(String msg, Throwable e) {
		SentryLogcatAdapter.e(TAG, msg, e);
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();

		// Guarded because onCreate may not have reached the registration.
		if (connectivityManager != null && networkCallback != null) {
			connectivityManager.unregisterNetworkCallback(networkCallback);
		}

		try {
			// Wrapped so a failure while removing the listener is logged instead of escaping
			// onDestroy.
			AppRuntime.getInstance().removeListener(serviceReadyCallback);
			pendingServer = null;
		} catch (Exception e) {
			logError("Ошибка при очистке ConnectActivity", e);
		}
	}

}
