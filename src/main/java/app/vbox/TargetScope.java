/*
 * Two target scopes, APP and SYSTEM.
 */
package app.vbox;

public enum TargetScope {
    APP,
    SYSTEM;


}
