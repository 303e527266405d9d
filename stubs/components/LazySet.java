package components;

import java.util.HashSet;
import java.util.Set;

/** Stand-in for Firebase components' LazySet: providers are queued until values exists. */
public class LazySet {
    public Set values;
    public final Set providers = new HashSet();
}
