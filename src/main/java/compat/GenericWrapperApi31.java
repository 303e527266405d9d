package compat;

import android.content.res.Resources;
import android.util.TypedValue;

import app.vbox.GenericWrapper;
import app.vbox.MainActivity;

/**
 * The splash on API 31 and later: the system draws the splash itself, so only the post-splash theme
 * is applied. The keep-on-screen callback works as in GenericWrapper.
 */
public class GenericWrapperApi31 extends GenericWrapper {
	public GenericWrapperApi31(MainActivity activity) {
		super(activity);
	}

	@Override
	public void resolveSplashAttributes() {
		Resources.Theme theme = ((MainActivity) context).getTheme();
		applyPostSplashTheme(theme, new TypedValue());
	}
}
