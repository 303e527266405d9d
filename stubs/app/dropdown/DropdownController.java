package app.dropdown;

/** Stand-in for Material's DropdownMenuEndIconDelegate (not on the class path). */
public class DropdownController {
    public void setPopupVisible(boolean visible) {
    }
}
