package locator;

/** Stand-in for the configuration a library component receives in applyConfig (only passed around here). */
public class ComponentConfig {
}
