package cache;

import java.util.List;

/** Stand-in for the measurement interpreter's argument-count checks. */
public final class ArgumentChecks {
    private ArgumentChecks() {}

    public static void checkMinArgs(String name, int min, List arguments) {
        if (arguments.size() < min) {
            throw new IllegalArgumentException(name + " requires at least " + min + " parameters");
        }
    }

    public static void checkMaxArgs(String name, int max, List arguments) {
        if (arguments.size() > max) {
            throw new IllegalArgumentException(name + " requires at most " + max + " parameters");
        }
    }
}
