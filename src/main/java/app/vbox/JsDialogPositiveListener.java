package app.vbox;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

/**
 * Positive-button handler for a JS dialog. Kind 0 requires a JsPromptResult and cancels it; any
 * other kind confirms the result.
 */
public final class JsDialogPositiveListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final JsResult result;

    public JsDialogPositiveListener(JsResult result, int i) {
        this.kind = i;
        this.result = result;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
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
