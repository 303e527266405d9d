package reviewcodes;

import java.util.HashMap;

/** Stand-in for Play In-App Review's error-code tables (code to message, code to constant name); empty here. */
public final class ErrorCodes {
    public static final HashMap messages = new HashMap();
    public static final HashMap names = new HashMap();

    private ErrorCodes() {}
}
