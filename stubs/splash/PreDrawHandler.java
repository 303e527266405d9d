package splash;

import android.view.View;
import android.view.ViewTreeObserver;

import app.vbox.GenericWrapper;
import androidx.core.splashscreen.SplashScreen;

/**
 * Stand-in for core-splashscreen's pre-draw listener: holds drawing of root while the condition stored
 * in the owner's helper asks to wait, then removes itself.
 */
public final class PreDrawHandler implements ViewTreeObserver.OnPreDrawListener {
    public final GenericWrapper owner;
    public final View root;
    public final int kind;

    public PreDrawHandler(GenericWrapper owner, View root, int kind) {
        this.owner = owner;
        this.root = root;
        this.kind = kind;
    }

    @Override
    public boolean onPreDraw() {
        if (((SplashScreen.KeepOnScreenCondition) owner.helper).shouldKeepOnScreen()) {
            return false;
        }
        root.getViewTreeObserver().removeOnPreDrawListener(this);
        return true;
    }
}
