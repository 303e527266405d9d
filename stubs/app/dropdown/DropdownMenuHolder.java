package app.dropdown;

import android.widget.AutoCompleteTextView;

/** Stand-in for Material's DropdownMenuEndIconDelegate state (not on the class path). */
public class DropdownMenuHolder {
    public AutoCompleteTextView dropdown;
    public boolean popupShowing;

    public void setPopupVisible(boolean visible) {
    }
}
