package app.dropdown;

import android.widget.AutoCompleteTextView;

/** Stand-in for Material's DropdownMenuEndIconDelegate (not on the class path). */
public class DropdownMenuEndIconDelegate {
    public AutoCompleteTextView dropdown;
    public boolean popupShowing;

    public void setPopupVisible(boolean visible) {
    }
}
