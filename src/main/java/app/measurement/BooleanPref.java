/*
 * A boolean setting stored in the owner's SharedPreferences under one key. It is read from the
 * store on the first getValue and cached after that. setValue writes through with apply and
 * updates the cache.
 */
package app.measurement;

import android.content.SharedPreferences;

import checks.Preconditions;

public final class BooleanPref {
    public final String key;
    public final boolean defaultValue;
    public final PreferencesOwner owner;
    public boolean value;
    /**
     * Set to true on the first read, so later getValue calls skip the preferences entirely.
     */
    public boolean loaded;

    public BooleanPref(PreferencesOwner owner, String key, boolean defaultValue) {
        this.owner = owner;
        // The key is checked before it is stored, so a bad key fails at construction rather than
        // on first access.
        Preconditions.checkNotEmpty(key);
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public final boolean getValue() {
        // read once from the preferences, then serve the cached value
        if (!this.loaded) {
            this.loaded = true;
            SharedPreferences preferences = this.owner.getPreferences();
            this.value = preferences.getBoolean(this.key, this.defaultValue);
        }
        return this.value;
    }

    public final void setValue(boolean value) {
        SharedPreferences.Editor editor = this.owner.getPreferences().edit();
        editor.putBoolean(this.key, value);
        editor.apply();
        // loaded is not set here. A getValue that has not yet loaded will still read the store
        // once, and that read replaces this cached value.
        this.value = value;
    }
}
