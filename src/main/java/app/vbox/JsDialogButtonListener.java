package app.vbox;

import android.content.DialogInterface;
import android.webkit.JsResult;

/**
 * Button handler for a JS dialog. Kind 0 (a prompt's negative button) cancels the result; any
 * other kind (an alert's positive button) confirms it.
 */
public final class JsDialogButtonListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final JsResult result;

    public JsDialogButtonListener(JsResult result, int kind) {
        this.kind = kind;
        this.result = result;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0:
                this.result.cancel();
                return;
            default:
                this.result.confirm();
                return;
        }
    }
}
