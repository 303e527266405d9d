package components;

/** Stand-in for a Firebase components factory interface (no member is called). */
public interface ComponentFactory {
}
