package app.vbox;

import android.content.DialogInterface;
import android.webkit.JsResult;

/**
 * Handles a dismissed JS dialog. Both kinds cancel the result, so the page is always answered.
 * Kind 0 is a prompt's, kind 1 an alert's.
 */
public final class JsDialogCancelListener implements DialogInterface.OnCancelListener {
    public final int kind;
    public final JsResult result;

    public JsDialogCancelListener(JsResult result, int kind) {
        this.kind = kind;
        this.result = result;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        switch (this.kind) {
            case 0:
                this.result.cancel();
                return;
            default:
                this.result.cancel();
                return;
        }
    }
}
