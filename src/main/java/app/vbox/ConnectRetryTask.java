/*
 * Handles the follow-up and failure steps of a connect attempt in ConnectActivity, chosen by an
 * integer action. Action 0 is the delayed retry posted by VpnConnectTask when the VPN service was
 * not yet bound, and it restarts the connection once the service exists. Actions 1 and 2 and every
 * other value end the attempt: each reports the VPN as disconnected, then clears the activity
 * state and finishes it. The last case first shows a toast in the UI language.
 */
package app.vbox;

import android.widget.Toast;

import runtime.AppRuntime;

import util.AppUtils;

public final class ConnectRetryTask implements Runnable {
    /**
     * Selects the branch in run: 0 retries, 1 and 2 log a port failure, and any other value is
     * treated as missing assets.
     */
    public final int action;
    public final ConnectActivity activity;

    public ConnectRetryTask(ConnectActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                    // awaitingVpn is set by VpnConnectTask just before it posts this retry. If the
                    // flag is already false, or the activity is closing or has no pending server,
                    // the retry is stale and does nothing.
                    if (activity.isFinishing() || activity.pendingServer == null || !activity.awaitingVpn) {
                        return;
                    }
                    // A service that is still missing after the delay ends the retry silently, and
                    // nothing here posts another one.
                    if (AppRuntime.getInstance().service == null) {
                        return;
                    }
                    ConnectActivity.logInfo("Повтор connectVpnTunnel после задержки bind");
                    // The flag is cleared before restarting, so another queued retry that runs
                    // later fails its check unless the restart sets the flag again.
                    activity.awaitingVpn = false;
                    activity.startVpnConnection(activity.pendingServer);
                }
                break;
            case 1: {
                ConnectActivity.logInfo("❌ Не удалось получить свободный SOCKS5 порт");
                // Both port failures end the same way; only the log text differs.
                ConnectActivity.notifyVpnDisconnected();
                activity.clearStateAndFinish();
            }
            break;
            case 2: {
                ConnectActivity.logInfo("❌ Пустой список портов");
                ConnectActivity.notifyVpnDisconnected();
                activity.clearStateAndFinish();
            }
            break;
            default: {
                    ConnectActivity.logInfo("❌ Missing or empty assets for Smart Connection");
                    // The normalized UI language is matched against fixed codes, and a code with
                    // no case here gets the English text.
                    String lang = AppUtils.normalizeLanguage(AppUtils.getUiLanguage(activity));
                    String msg;
                    switch (lang) {
                        case "ru":
                            msg = "Загрузка ресурсов, подождите…";
                            break;
                        case "tr":
                            msg = "Kaynaklar indiriliyor, lütfen bekleyin…";
                            break;
                        case "id":
                            msg = "Mengunduh sumber daya, harap tunggu…";
                            break;
                        case "vi":
                            msg = "Đang tải tài nguyên, vui lòng đợi…";
                            break;
                        case "pt-br":
                            msg = "Baixando recursos, aguarde…";
                            break;
                        case "de":
                            msg = "Ressourcen werden geladen, bitte warten…";
                            break;
                        case "it":
                            msg = "Download risorse, attendere…";
                            break;
                        case "fr":
                            msg = "Téléchargement des ressources, patientez…";
                            break;
                        case "cn":
                            msg = "正在下载资源，请稍候…";
                            break;
                        case "ko":
                            msg = "리소스를 받는 중입니다. 잠시만 기다려 주세요…";
                            break;
                        case "km":
                            msg = "កំពុងទាញយកធនធាន សូមរង់ចាំ…";
                            break;
                        case "az":
                            msg = "Resurslar yüklənir, gözləyin…";
                            break;
                        case "kk":
                            msg = "Ресурстар жүктелуде, күтіңіз…";
                            break;
                        case "uz":
                            msg = "Resurslar yuklanmoqda, kuting…";
                            break;
                        case "el":
                            msg = "Λήψη πόρων, παρακαλώ περιμένετε…";
                            break;
                        case "da":
                            msg = "Downloader ressourcer, vent venligst…";
                            break;
                        case "ar":
                            msg = "جارٍ تنزيل الموارد، يرجى الانتظار…";
                            break;
                        case "es":
                            msg = "Descargando recursos, espere…";
                            break;
                        case "fa":
                            msg = "در حال بارگیری منابع، لطفاً صبر کنید…";
                            break;
                        case "ga":
                            msg = "Acmhainní á n-íoslódáil, fan le do thoil…";
                            break;
                        case "uk":
                            msg = "Завантаження ресурсів, зачекайте…";
                            break;
                        default:
                            msg = "Downloading assets, please wait…";
                            break;
                    }
                    // The toast is created with the activity as its context before
                    // clearStateAndFinish runs.
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                    ConnectActivity.notifyVpnDisconnected();
                    activity.clearStateAndFinish();
                }
                break;
        }
    }

}
