package app.vbox;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

/**
 * Button handler for a JS dialog. Kind 0 (a prompt's negative button) requires a JsPromptResult
 * and cancels it; any other kind (an alert's positive button) confirms the result.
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
                ((JsPromptResult) this.result).cancel();
                return;
            default:
                this.result.confirm();
                return;
        }
    }
}
