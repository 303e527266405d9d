package app.services;

import android.graphics.Typeface;

/** Stand-in for two library classes that the code names alike: androidx.emoji2's MetadataRepo (the constructor) and a serial-executor holder (context, the executor). */
public class ServiceLocator {
    public Object context;

    public ServiceLocator(Typeface typeface, Object metadataList) {
    }
}
