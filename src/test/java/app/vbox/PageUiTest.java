/*
 * Tests how the main activity hosts its page, using Robolectric. setUp starts a Host with a plain
 * main intent and keeps the activity and its WebView. Each test then calls the installed
 * WebChromeClient or the activity's input paths directly. It checks the dialogs, intents, view
 * tree and scripts that result. Scripts sent to the page are observed through the static list in
 * the RecordingWebView shadow, and they are compared as exact text built by keydown and inset.
 * tearDown closes the host after each test.
 */
package app.vbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** What the page gets from its host: JS dialogs, pop-ups, full-screen video, keys, back, safe area. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class PageUiTest {
    /**
     * Harness that starts MainActivity and owns the application context; a new one is made for
     * each test and closed in tearDown.
     */
    private Host host;
    private MainActivity activity;
    private WebView web;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        activity = host.start(new Intent(Intent.ACTION_MAIN));
        web = host.webView();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void chromeClientAnswersDialogsSendsPopupsOutAndShowsFullScreen() {
        // The client is taken from the shadow, so the test calls the same instance the activity
        // installed on its WebView.
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // The receiver does nothing, so only getResult shows whether the dialog confirmed or
        // cancelled.
        JsResult alert = new JsResult(r -> { });
        // Returning true means the app handles the alert itself, which is why the test then looks
        // for the app's own AlertDialog.
        assertTrue(chrome.onJsAlert(web, "file:///page", "Saved", alert));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Saved", shadowOf(dialog).getMessage().toString());
        // click idles the main looper after the press, so the dialog's button handler has run
        // before getResult is read.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(alert.getResult());

        JsPromptResult prompt = new JsPromptResult(r -> { });
        // For a prompt, the message becomes the dialog title and the default value fills an
        // EditText that is set as the dialog's view.
        assertTrue(chrome.onJsPrompt(web, "file:///page", "Name?", "Bob", prompt));
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Name?", shadowOf(dialog).getTitle().toString());
        EditText field = (EditText) shadowOf(dialog).getView();
        assertEquals("Bob", field.getText().toString());
        // The field is changed before confirming, to show that the result is read from the field
        // at click time and not from the default.
        field.setText("Ann");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Ann", prompt.getStringResult());
        JsPromptResult declined = new JsPromptResult(r -> { });
        // A null default value still opens a prompt, and the negative button cancels it, so
        // getResult is false.
        chrome.onJsPrompt(web, "file:///page", "Name?", null, declined);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(declined.getResult());

        // The transport travels inside a Message. The chrome client puts the new WebView into it,
        // which is how the pop-up reaches the test.
        WebView.WebViewTransport transport = web.new WebViewTransport();
        assertTrue(chrome.onCreateWindow(web, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
        WebView popup = transport.getWebView();
        // The pop-up's navigation is reported as handled and becomes an ACTION_VIEW intent, so the
        // link opens outside the app.
        assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, Page.request("https://example.org/promo")));
        Intent browser = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/promo", browser.getDataString());

        // The flags are saved before full screen so the test can check that they are restored
        // exactly.
        FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        View video = new View(activity);
        // One slot per custom-view callback: index 0 for the accepted video view, index 1 for the
        // second view.
        boolean[] hidden = new boolean[2];
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertSame(decor, video.getParent());
        assertEquals(3846, decor.getSystemUiVisibility());
        // While one custom view is showing, a second one is refused by calling its hide callback
        // at once instead of attaching it.
        chrome.onShowCustomView(new View(activity), () -> hidden[1] = true);
        assertTrue("a second full-screen view is declined", hidden[1]);
        // Hiding detaches the first view from the decor, calls its callback and puts back the
        // saved flags.
        chrome.onHideCustomView();
        assertNull(video.getParent());
        assertTrue(hidden[0]);
        assertEquals(flags, decor.getSystemUiVisibility());
    }

    @Test
    public void keysGoToThePage_backGoesBackFirst_safeAreaFollowsNavigationMode() {
        // The list is static and keeps scripts from every earlier step, so it is cleared before
        // each checked phase.
        List<String> scripts = RecordingWebView.scripts;
        scripts.clear();
        // An arrow key becomes one keydown script. The centre key becomes an Enter keydown plus a
        // click on the focused element, so three scripts in that order.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)));
        assertEquals(List.of(keydown("ArrowUp"), keydown("Enter"),
                "if(document.activeElement) { document.activeElement.click(); }"), scripts);

        scripts.clear();
        // With history, back calls goBack once and sends no script. Without history, it sends an
        // Escape keydown to the page.
        shadowOf(web).setCanGoBack(true);
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(scripts.isEmpty());
        shadowOf(web).setCanGoBack(false);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(List.of(keydown("Escape")), scripts);

        View decor = activity.getWindow().getDecorView();
        // The inset script is the last one sent after insets are dispatched. Each mode is set
        // before the dispatch so that pass sees it.
        Settings.Secure.putInt(activity.getContentResolver(), "navigation_mode", 2); // gestures
        decor.dispatchApplyWindowInsets(new WindowInsets.Builder().build());
        assertEquals(inset("0px"), scripts.get(scripts.size() - 1));
        Settings.Secure.putInt(activity.getContentResolver(), "navigation_mode", 0); // buttons
        decor.dispatchApplyWindowInsets(new WindowInsets.Builder().build());
        int bar = activity.getResources().getDimensionPixelSize(
                activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android"));
        assertTrue(bar > 0);
        // With button navigation, the value is a third of the platform bar height in whole pixels,
        // truncated: a 48 px bar gives 16px, and so does a 50 px bar.
        assertEquals(inset(bar / 3 + "px"), scripts.get(scripts.size() - 1));
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Key and code carry the same name and bubbles is true. The text must match the activity's
     * script character for character, because the lists are compared with equals.
     */
    private static String keydown(String key) {
        return "document.dispatchEvent(new KeyboardEvent('keydown', {'key': '" + key + "', 'code': '" + key
                + "', 'bubbles': true}));";
    }

    /**
     * Sets the CSS custom property on the root element. The guard skips the call when there is no
     * document element.
     */
    private static String inset(String value) {
        return "var r=document.documentElement;if(r){r.style.setProperty('--safe-bottom-nav-bar','" + value + "');}";
    }
}
