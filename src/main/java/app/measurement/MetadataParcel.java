/*
 * Holds app and measurement metadata and writes it to a Parcel in the safe-parcel layout. Each
 * field goes out under its own numeric id, preceded by a header that gives its byte size, and the
 * whole record is enclosed by one beginObject/endObject pair. Readers find fields by id, not by
 * position. Two constructors take the same values in different argument orders: the first stores
 * them as given, the second checks appId and normalises appName. CREATOR is the Parcelable creator
 * used to read instances back.
 */
package app.measurement;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import checks.Preconditions;
import parcelio.SafeParcelWriter;

public final class MetadataParcel extends com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable {
    public static final Parcelable.Creator<MetadataParcel> CREATOR = new androidx.activity.result.a_2(11);
    public final String appId;
    public final String appName;
    public final long creationTimestamp;
    public final String appVersion;
    public final String origin;
    public final long firstOpenTimestamp;
    public final long lastOpenTimestamp;
    public final String installer;
    public final boolean analyticsEnabled;
    public final boolean adsEnabled;
    public final String timeZoneOffset;
    public final long lastUpdateTimestamp;
    public final int sessionCount;
    public final boolean appStoreEnabled;
    public final boolean measurementActive;
    /**
     * Nullable on purpose. null means no field 21 is written, which is different from writing
     * false.
     */
    public final Boolean consentState;
    public final long sessionStartTime;
    /**
     * Raw list, written with writeStringList, so its elements are expected to be strings. null
     * leaves field 23 out.
     */
    public final List eventTypes;
    public final String deepLinkUrl;
    public final String referrer;
    public final String campaignId;
    public final boolean debugEnabled;
    public final long sampleRate;
    public final int batchSize;
    public final String userId;
    public final int retryCount;
    public final long uploadInterval;
    public final String subjectId;
    public final String sourceName;
    public final long lastDeliveryTime;
    public final int channelId;

    /**
     * Stores every argument unchecked. Here creationTimestamp follows the two booleans and
     * eventTypes must be an ArrayList, so a call meant for the other constructor can bind a long
     * to the wrong position.
     */
    public MetadataParcel(String appId, String appName, String origin, String appVersion, long firstOpenTimestamp, long lastOpenTimestamp, String installer, boolean analyticsEnabled, boolean adsEnabled, long creationTimestamp, String timeZoneOffset, long lastUpdateTimestamp, int sessionCount, boolean appStoreEnabled, boolean measurementActive, Boolean consentState, long sessionStartTime, ArrayList eventTypes, String deepLinkUrl, String referrer, String campaignId, boolean debugEnabled, long sampleRate, int batchSize, String userId, int retryCount, long uploadInterval, String subjectId, String sourceName, long lastDeliveryTime, int channelId) {
        this.appId = appId;
        this.appName = appName;
        this.origin = origin;
        this.creationTimestamp = creationTimestamp;
        this.appVersion = appVersion;
        this.firstOpenTimestamp = firstOpenTimestamp;
        this.lastOpenTimestamp = lastOpenTimestamp;
        this.installer = installer;
        this.analyticsEnabled = analyticsEnabled;
        this.adsEnabled = adsEnabled;
        this.timeZoneOffset = timeZoneOffset;
        this.lastUpdateTimestamp = lastUpdateTimestamp;
        this.sessionCount = sessionCount;
        this.appStoreEnabled = appStoreEnabled;
        this.measurementActive = measurementActive;
        this.consentState = consentState;
        this.sessionStartTime = sessionStartTime;
        this.eventTypes = eventTypes;
        this.deepLinkUrl = deepLinkUrl;
        this.referrer = referrer;
        this.campaignId = campaignId;
        this.debugEnabled = debugEnabled;
        this.sampleRate = sampleRate;
        this.batchSize = batchSize;
        this.userId = userId;
        this.retryCount = retryCount;
        this.uploadInterval = uploadInterval;
        this.subjectId = subjectId;
        this.sourceName = sourceName;
        this.lastDeliveryTime = lastDeliveryTime;
        this.channelId = channelId;
    }

    /**
     * appId goes through checkNotEmpty before any field is assigned.
     */
    public MetadataParcel(String appId, String appName, String origin, long creationTimestamp, String appVersion, long firstOpenTimestamp, long lastOpenTimestamp, String installer, boolean analyticsEnabled, boolean adsEnabled, String timeZoneOffset, long lastUpdateTimestamp, int sessionCount, boolean appStoreEnabled, boolean measurementActive, Boolean consentState, long sessionStartTime, List eventTypes, String deepLinkUrl, String referrer, String campaignId, boolean debugEnabled, long sampleRate, int batchSize, String userId, int retryCount, long uploadInterval, String subjectId, String sourceName, long lastDeliveryTime, int channelId) {
        Preconditions.checkNotEmpty(appId);
        this.appId = appId;
        // TextUtils.isEmpty is true for both null and "", so "" becomes null while "demo" stays
        // "demo". This lets readers test only for null.
        this.appName = true == TextUtils.isEmpty(appName) ? null : appName;
        this.origin = origin;
        this.creationTimestamp = creationTimestamp;
        this.appVersion = appVersion;
        this.firstOpenTimestamp = firstOpenTimestamp;
        this.lastOpenTimestamp = lastOpenTimestamp;
        this.installer = installer;
        this.analyticsEnabled = analyticsEnabled;
        this.adsEnabled = adsEnabled;
        this.timeZoneOffset = timeZoneOffset;
        this.lastUpdateTimestamp = lastUpdateTimestamp;
        this.sessionCount = sessionCount;
        this.appStoreEnabled = appStoreEnabled;
        this.measurementActive = measurementActive;
        this.consentState = consentState;
        this.sessionStartTime = sessionStartTime;
        this.eventTypes = eventTypes;
        this.deepLinkUrl = deepLinkUrl;
        this.referrer = referrer;
        this.campaignId = campaignId;
        this.debugEnabled = debugEnabled;
        this.sampleRate = sampleRate;
        this.batchSize = batchSize;
        this.userId = userId;
        this.retryCount = retryCount;
        this.uploadInterval = uploadInterval;
        this.subjectId = subjectId;
        this.sourceName = sourceName;
        this.lastDeliveryTime = lastDeliveryTime;
        this.channelId = channelId;
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel parcel, int flags) {
        // The returned position marks the outer object. endObject needs it at the end to close the
        // record, so every field write must happen between the two calls.
        int header = SafeParcelWriter.beginObject(parcel, 20293);
        SafeParcelWriter.writeString(parcel, 2, this.appId);
        SafeParcelWriter.writeString(parcel, 3, this.appName);
        SafeParcelWriter.writeString(parcel, 4, this.origin);
        SafeParcelWriter.writeString(parcel, 5, this.appVersion);
        // Fixed-size fields get a header with their byte size, 8 for each long and 4 for each int,
        // followed by the raw value.
        SafeParcelWriter.writeHeader(parcel, 6, 8);
        parcel.writeLong(this.firstOpenTimestamp);
        SafeParcelWriter.writeHeader(parcel, 7, 8);
        parcel.writeLong(this.lastOpenTimestamp);
        SafeParcelWriter.writeString(parcel, 8, this.installer);
        SafeParcelWriter.writeHeader(parcel, 9, 4);
        // Booleans travel as an int, 1 for true and 0 for false.
        parcel.writeInt(this.analyticsEnabled ? 1 : 0);
        SafeParcelWriter.writeHeader(parcel, 10, 4);
        parcel.writeInt(this.adsEnabled ? 1 : 0);
        // creationTimestamp is declared near the top but written under id 11. Only the ids matter
        // to a reader, so renumbering any write breaks existing readers.
        SafeParcelWriter.writeHeader(parcel, 11, 8);
        parcel.writeLong(this.creationTimestamp);
        // No field is written under id 13, so the next written id is 14.
        SafeParcelWriter.writeString(parcel, 12, this.timeZoneOffset);
        SafeParcelWriter.writeHeader(parcel, 14, 8);
        parcel.writeLong(this.lastUpdateTimestamp);
        SafeParcelWriter.writeHeader(parcel, 15, 4);
        parcel.writeInt(this.sessionCount);
        SafeParcelWriter.writeHeader(parcel, 16, 4);
        parcel.writeInt(this.appStoreEnabled ? 1 : 0);
        SafeParcelWriter.writeHeader(parcel, 18, 4);
        parcel.writeInt(this.measurementActive ? 1 : 0);
        // Written only when consentState is set, so a reader sees the field as absent for null. A
        // set value is encoded as 1 or 0 like the other booleans.
        if (this.consentState != null) {
            SafeParcelWriter.writeHeader(parcel, 21, 4);
            parcel.writeInt(this.consentState.booleanValue() ? 1 : 0);
        }
        SafeParcelWriter.writeHeader(parcel, 22, 8);
        parcel.writeLong(this.sessionStartTime);
        // A string list has no fixed size, so it gets its own nested begin/end pair. That lets its
        // length be recorded after the list is written.
        if (this.eventTypes != null) {
            int listHeader = SafeParcelWriter.beginObject(parcel, 23);
            parcel.writeStringList(this.eventTypes);
            SafeParcelWriter.endObject(parcel, listHeader);
        }
        SafeParcelWriter.writeString(parcel, 25, this.deepLinkUrl);
        SafeParcelWriter.writeString(parcel, 26, this.referrer);
        SafeParcelWriter.writeString(parcel, 27, this.campaignId);
        SafeParcelWriter.writeHeader(parcel, 28, 4);
        parcel.writeInt(this.debugEnabled ? 1 : 0);
        SafeParcelWriter.writeHeader(parcel, 29, 8);
        parcel.writeLong(this.sampleRate);
        SafeParcelWriter.writeHeader(parcel, 30, 4);
        parcel.writeInt(this.batchSize);
        SafeParcelWriter.writeString(parcel, 31, this.userId);
        SafeParcelWriter.writeHeader(parcel, 32, 4);
        parcel.writeInt(this.retryCount);
        SafeParcelWriter.writeHeader(parcel, 34, 8);
        parcel.writeLong(this.uploadInterval);
        SafeParcelWriter.writeString(parcel, 35, this.subjectId);
        SafeParcelWriter.writeString(parcel, 36, this.sourceName);
        SafeParcelWriter.writeHeader(parcel, 37, 8);
        parcel.writeLong(this.lastDeliveryTime);
        SafeParcelWriter.writeHeader(parcel, 38, 4);
        parcel.writeInt(this.channelId);
        // Closes the outer object using the position saved at the start.
        SafeParcelWriter.endObject(parcel, header);
    }
}
