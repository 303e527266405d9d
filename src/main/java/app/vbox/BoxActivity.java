package app.vbox;

/**
 * MainActivity for one box page, opened by a home-screen shortcut: onCreate loads the page named
 * by the shortcut's extras (open_box_id, open_box_file, open_box_url) instead of the web app.
 */
public class BoxActivity extends MainActivity {
}
