/*
 * Runs one small job per instance: the constructor stores an integer task id and an untyped
 * payload, and run() switches on the id, casts the payload to the type that branch expects, and
 * acts on it. The branches cover UI nudges, process lifecycle pause and stop, emoji font metadata
 * loading, recovery and frame capture for Sentry session replay, VPN service queries, a mirror
 * list refresh over HTTP, draining a server test queue, notification sync, persisting a string
 * queue, and snapshotting a keys map. The id and the payload must match, because a payload of the
 * wrong type fails its cast with a ClassCastException. Any throwable a branch lets out leaves
 * run() unwrapped through sneakyThrow. Every id without its own case, negative ones included,
 * reaches the default keys-map branch.
 */
package app.tasks;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.RemoteException;
import android.os.Trace;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import androidx.emoji2.text.FontRequestMetadataLoader;
import androidx.lifecycle.ProcessLifecycleOwner;

import app.callbacks.FrameFileFilter;
import session.UserMetadata;
import kotlin.collections.CollectionsKt;
import androidx.core.content.ContextCompat;
import app.control.PhoneWindowHelper;
import app.drag.ViewDragHelper;
import app.dropdown.DropdownMenuEndIconDelegate;
import app.executors.SerialExecutor;
import app.files.FileUtils;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import app.loading.MetadataRepoLoaderCallback;
import app.measurement.IntComparator;
import app.measurement.SerializeableKeysMap;
import app.metrics.KeysMap;
import metadata.MetaDataStore;
import app.review.PlayReviewClient;
import app.sequences.LineIterator;
import app.sequences.ReaderSource;
import app.services.BindRequest;
import app.services.ServiceLocator;
import runtime.AppRuntime;
import app.support.FontInfo;
import app.support.SharedPreferencesQueue;
import kotlin.text.StringsKt;
import kotlin.text.Charsets;
import app.threading.MainLooperHandler;
import app.typeface.TypefaceCompat;
import util.AppUtils;

import kotlin.io.FilesKt;
import com.google.android.gms.internal.measurement.k4_2;
import com.google.android.material.carousel.CarouselLayoutManager;
import com.google.android.material.sidesheet.SideSheetBehavior;
import com.google.android.material.textfield.TextInputLayout;

import io.sentry.SentryLevel;
import io.sentry.SentryOptions;
import io.sentry.SentryReplayEvent.ReplayType;
import io.sentry.b0_2;
import io.sentry.SentryReplayEvent;
import io.sentry.f2_2;
import io.sentry.w_2;
import io.sentry.android.replay.ReplayIntegration;
import io.sentry.android.replay.ScreenshotRecorder;
import io.sentry.android.replay.WindowRecorder;
import io.sentry.android.replay.ScreenshotRecorderConfig;
import io.sentry.protocol.SentryId;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.ref.Reference;
import java.nio.MappedByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicMarkableReference;
import java.util.concurrent.atomic.AtomicReference;

import app.vbox.ActivityCallback;
import app.vbox.GenericWrapper;
import app.vbox.IVpnTunnelService;
import app.vbox.MirrorManager;
import app.vbox.ServerEntry;
import app.vbox.ServerTestManager;
import app.vbox.ServiceStopper;
import app.vbox.VpnTunnelBinder;
import app.vbox.VpnTunnelService;
import app.vbox.WebAppBridge;
import app.vbox.XrayCoreService;

import org.json.JSONArray;
import org.json.JSONObject;

// Runs one of several small tasks, chosen by taskId, on its payload.
public final class TaskRunnable2 implements Runnable {
    /**
     * Selects the branch in run(): ids 0 to 21 each have a case, and any other value goes to the
     * default branch.
     */
    public final int taskId;
    /**
     * Each branch casts this to its own type, so one field can carry an executor, a view, a JSON
     * string or a manager.
     */
    public final Object payload;

    /**
     * Stores both values without checking them. Nothing is done until run() is called, and the
     * same instance runs the same branch each time.
     */
    public TaskRunnable2(int taskId, Object payload) {
        this.taskId = taskId;
        this.payload = payload;
    }

    /**
     * Takes the loader from the payload and gives up at once if no callback is registered.
     * Otherwise it fetches the font, requires result code 0, builds a typeface and memory-maps the
     * font file, then creates the metadata repository from both. The repository goes to the
     * callback's onLoaded. Any failure along the way, including the exception raised for a bad
     * result code, goes to onError instead.
     */
    private final void loadFontMetadata() {
        FontRequestMetadataLoader fontLoader = (FontRequestMetadataLoader) this.payload;
        // The callback is checked under the loader's lock, the same lock used when the result is
        // delivered.
        synchronized (fontLoader.lock) {
            if (fontLoader.callback == null) {
                // This return also skips cleanUp(), which only runs once a fetch has been tried.
                return;
            }
        }
        try {
            FontInfo fontResult = fontLoader.fetchFont();
            int resultCode = fontResult.resultCode;
            // A code of 2 takes the lock and releases it, then still fails the nonzero check below
            // like any other code.
            if (resultCode == 2) {
                synchronized (fontLoader.lock) {
                }
            }
            // For example, a code of 1 throws with the message "fetchFonts result is not OK. (1)".
            // The catch below passes that exception to onError.
            if (resultCode != 0) {
                throw new RuntimeException("fetchFonts result is not OK. (" + resultCode + ")");
            }
            ServiceLocator metadataRepo;
            try {
                // The two trace sections are nested, and the two finally blocks end the inner one
                // and then the outer one, so each beginSection gets its endSection even when
                // building throws.
                Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                // The typeface is built from the single fetched font, with style 0.
                Typeface typeface = TypefaceCompat.impl.buildTypeface(fontLoader.context, new FontInfo[]{fontResult}, 0);
                MappedByteBuffer buffer = FileUtils.openMappedFile(fontLoader.context, fontResult.uri);
                // Either a missing buffer or a missing typeface stops the load here. Both end in
                // onError.
                if (buffer == null || typeface == null) {
                    throw new RuntimeException("Unable to open file.");
                }
                try {
                    Trace.beginSection("EmojiCompat.MetadataRepo.create");
                    // The repository pairs the typeface with the metadata read from the mapped
                    // buffer.
                    metadataRepo = new ServiceLocator(typeface, AppUtils.readMetadata(buffer));
                } finally {
                    Trace.endSection();
                }
            } finally {
                Trace.endSection();
            }
            // callback is read again under the lock because it may have been cleared during the fetch. An
            // exception thrown by onLoaded itself also ends in onError.
            synchronized (fontLoader.lock) {
                MetadataRepoLoaderCallback callback = fontLoader.callback;
                if (callback != null) {
                    callback.onLoaded(metadataRepo);
                }
            }
            // cleanUp() runs once on both the success and the failure path.
            fontLoader.cleanUp();
        } catch (Throwable th) {
            synchronized (fontLoader.lock) {
                MetadataRepoLoaderCallback callback = fontLoader.callback;
                if (callback != null) {
                    callback.onError(th);
                }
            }
            fontLoader.cleanUp();
        }
    }

    @Override
    public final void run() {
        // One try surrounds every branch. Whatever escapes a branch is passed to sneakyThrow,
        // which rethrows it unchanged.
        try {
            switch (this.taskId) {
                case 0:
                    // Case 0 does not do the work here. It hands a new ContextCallback with id 3
                    // to the SerialExecutor held in the locator's context field, and that executor
                    // decides when it runs.
                    ServiceLocator serviceLocator = (ServiceLocator) this.payload;
                    ((SerialExecutor) serviceLocator.context).execute(new ContextCallback(3, serviceLocator));
                    break;
                // Case 1 makes the popup visible whatever its current state.
                case 1:
                    ((DropdownMenuEndIconDelegate) this.payload).setPopupVisible(true);
                    break;
                case 2:
                    // Case 2 reads whether the dropdown's popup is really showing, and then sets
                    // both the delegate's visibility and its popupShowing field to that value.
                    DropdownMenuEndIconDelegate delegate = (DropdownMenuEndIconDelegate) this.payload;
                    boolean popupShowing = delegate.dropdown.isPopupShowing();
                    delegate.setPopupVisible(popupShowing);
                    delegate.popupShowing = popupShowing;
                    break;
                // Case 3 only asks field m of the text input layout for a new layout pass.
                case 3:
                    ((TextInputLayout) this.payload).m.requestLayout();
                    break;
                // Case 4 invalidates the activity's options menu, so the menu is rebuilt before it
                // is next shown.
                case 4:
                    ((androidx.activity.ComponentActivity) this.payload).invalidateOptionsMenu();
                    break;
                case 5:
                    // Case 5 runs the executor's pending runnable on this thread, if one is set.
                    androidx.activity.ReportFullyDrawnExecutor executor = (androidx.activity.ReportFullyDrawnExecutor) this.payload;
                    Runnable runnable = executor.pendingRunnable;
                    if (runnable != null) {
                        runnable.run();
                        // The runnable is cleared only after it returns. If it throws, pendingRunnable keeps it.
                        executor.pendingRunnable = null;
                    }
                    break;
                case 6:
                    loadFontMetadata();
                    break;
                case 7:
                    // Case 7 decides, from the owner's counters, whether the process-wide
                    // lifecycle should now pause and stop.
                    ProcessLifecycleOwner processLifecycleOwner = (ProcessLifecycleOwner) this.payload;
                    androidx.lifecycle.LifecycleRegistry registry = processLifecycleOwner.registry;
                    // ON_PAUSE is sent only when resumedCounter is 0, and it sets pauseSent. ON_STOP
                    // then needs both pauseSent and startedCounter being 0, so a stop is never sent
                    // before its pause.
                    if (processLifecycleOwner.resumedCounter == 0) {
                        // pauseSent is set before the event is dispatched, so the stop check below
                        // already sees it in the same run.
                        processLifecycleOwner.pauseSent = true;
                        registry.handleLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_PAUSE);
                    }
                    if (processLifecycleOwner.startedCounter == 0 && processLifecycleOwner.pauseSent) {
                        registry.handleLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_STOP);
                        // stopSent is set only after ON_STOP has been dispatched.
                        processLifecycleOwner.stopSent = true;
                    }
                    break;
                case 8:
                    ((com.google.android.material.timepicker.e_2) this.payload).e();
                    break;
                case 9:
                    // Case 9 recovers a replay left over from an earlier run. It reads the cached
                    // replay id, parses that replay's ongoing segment file, rebuilds the frame
                    // cache, turns the data into a segment, captures it, and then cleans up.
                    ReplayIntegration replayIntegration = (ReplayIntegration) this.payload;
                    SentryOptions sentryOptions = replayIntegration.options;
                    // The id is read from replay.json in the options' ".scope-cache" directory. A
                    // missing entry gives the null default.
                    String replayId = (String) io.sentry.cache.a_2.read(sentryOptions, ".scope-cache", "replay.json", String.class, null);
                    // No cached replay id, or the empty id, ends in cleanupReplays("") without touching any
                    // files.
                    if (replayId == null) {
                        replayIntegration.cleanupReplays("");
                    } else {
                        // The text is wrapped in a SentryId so that it can be compared with
                        // EMPTY_ID and used in file names.
                        SentryId sentryId = new SentryId(replayId);
                        if (sentryId.equals(SentryId.EMPTY_ID)) {
                            replayIntegration.cleanupReplays("");
                        } else {
                            String cacheDirPath = sentryOptions.getCacheDirPath();
                            File file = null;
                            // When no cache directory is set, file stays null. The segment file
                            // below is then built from its child name alone.
                            if (cacheDirPath == null || cacheDirPath.length() == 0) {
                                sentryOptions.getLogger().log(SentryLevel.WARNING, "SentryOptions.cacheDirPath is not set, session replay is no-op");
                            } else {
                                String cacheDirPath2 = sentryOptions.getCacheDirPath();
                                File file2 = new File(cacheDirPath2, "replay_" + sentryId);
                                // The directory for this replay id is created when it is missing,
                                // so the cache rebuilt below has a place to live.
                                file2.mkdirs();
                                file = file2;
                            }
                            File segmentFile = new File(file, ".ongoing_segment");
                            io.sentry.android.replay.LastSegmentData replaySegment = null;
                            // No ongoing segment means replaySegment stays null and the case ends
                            // in cleanupReplays("").
                            if (!segmentFile.exists()) {
                                sentryOptions.getLogger().log(SentryLevel.DEBUG, "No ongoing segment found for replay: %s", sentryId);
                                FilesKt.deleteRecursively(file);
                            } else {
                                LinkedHashMap segmentValues = new LinkedHashMap();
                                Charset charset = Charsets.UTF_8;
                                // The segment file is read as UTF-8 through an 8192-character
                                // buffer.
                                Closeable reader = new BufferedReader(new InputStreamReader(new FileInputStream(segmentFile), charset), 8192);
                                // Each line of the segment file is a "key=value" pair.
                                try {
                                    // The iterator yields the file's lines one at a time.
                                    Iterator it = new LineIterator(new ReaderSource(2, reader)).iterator();
                                    while (it.hasNext()) {
                                        // The text before the first "=" is the key and the rest
                                        // is the value. A line without "=" is skipped. A later
                                        // line with the same key overwrites the earlier one.
                                        List keyValue = StringsKt.split((String) it.next(), new String[]{"="}, false, 2);
                                        if (keyValue.size() == 2) {
                                            segmentValues.put((String) keyValue.get(0), (String) keyValue.get(1));
                                        }
                                    }
                                } catch (Throwable th) {
                                    // On failure, closeFinally closes the reader with the pending
                                    // throwable taken into account, and that throwable still
                                    // propagates. On success the reader is closed just below.
                                    try {
                                        throw th;
                                    } finally {
                                        kotlin.io.CloseableKt.closeFinally(reader, th);
                                    }
                                }
                                reader.close();
                                String heightText = (String) segmentValues.get("config.height");
                                // A missing key yields null, as does any text that toIntOrNull
                                // rejects.
                                Integer height = heightText != null ? StringsKt.toIntOrNull(heightText) : null;
                                String widthText = (String) segmentValues.get("config.width");
                                Integer width = widthText != null ? StringsKt.toIntOrNull(widthText) : null;
                                String frameRateText = (String) segmentValues.get("config.frame-rate");
                                Integer frameRate = frameRateText != null ? StringsKt.toIntOrNull(frameRateText) : null;
                                String bitRateText = (String) segmentValues.get("config.bit-rate");
                                Integer bitRate = bitRateText != null ? StringsKt.toIntOrNull(bitRateText) : null;
                                String segmentIdText = (String) segmentValues.get("segment.id");
                                Integer segmentId = segmentIdText != null ? StringsKt.toIntOrNull(segmentIdText) : null;
                                Date timestamp = null;
                                try {
                                    String timestampText = (String) segmentValues.get("segment.timestamp");
                                    if (timestampText == null) {
                                        timestampText = "";
                                    }
                                    // A missing timestamp is passed as an empty string. Whatever
                                    // this throws leaves timestamp null, which the check below
                                    // rejects.
                                    timestamp = k4_2.getDateTime(timestampText);
                                } catch (Throwable unused) {
                                }
                                ReplayType replayType = null;
                                try {
                                    String typeName = (String) segmentValues.get("replay.type");
                                    // A missing or unrecognised type name leaves replayType
                                    // null instead of failing the task.
                                    replayType = ReplayType.valueOf(typeName != null ? typeName : "");
                                } catch (Throwable unused2) {
                                }
                                // Every value is required. A segment id of -1 is rejected as well,
                                // so a file like that is deleted instead of being replayed.
                                if (height == null || width == null || frameRate == null || bitRate == null || segmentId == null || segmentId.intValue() == -1 || timestamp == null || replayType == null) {
                                    sentryOptions.getLogger().log(SentryLevel.DEBUG, "Incorrect segment values found for replay: %s, deleting the replay", sentryId);
                                    FilesKt.deleteRecursively(file);
                                } else {
                                    // Width and height come from the file. Both scale factors are
                                    // fixed at 1.0.
                                    ScreenshotRecorderConfig recorderConfig = new ScreenshotRecorderConfig(width.intValue(), height.intValue(), 1.0f, 1.0f, frameRate.intValue(), bitRate.intValue());
                                    io.sentry.android.replay.ReplayCache replayCache = new io.sentry.android.replay.ReplayCache(sentryOptions, sentryId, recorderConfig);
                                    // frames is the cache's own list. The array that listFiles
                                    // returns is discarded, and the list is read after that call.
                                    ArrayList frames = replayCache.frames;
                                    File cacheDir = replayCache.getReplayCacheDir();
                                    if (cacheDir != null) {
                                        cacheDir.listFiles(new FrameFileFilter(2, replayCache));
                                    }
                                    if (frames.isEmpty()) {
                                        sentryOptions.getLogger().log(SentryLevel.DEBUG, "No frames found for replay: %s, deleting the replay", sentryId);
                                        FilesKt.deleteRecursively(file);
                                    } else {
                                        if (frames.size() > 1) {
                                            // Sorting puts the frames into the comparator's order
                                            // before first() and last() are taken below.
                                            Collections.sort(frames, new IntComparator(3));
                                        }
                                        // A SESSION replay keeps its stored segment id. Any other
                                        // type starts again at 0, and its start date is replaced
                                        // by the first frame's timestamp.
                                        int segmentNumber = replayType == ReplayType.SESSION ? segmentId.intValue() : 0;
                                        if (replayType != ReplayType.SESSION) {
                                            timestamp = k4_2.getDateTime(((io.sentry.android.replay.ReplayFrame) CollectionsKt.first(frames)).timestamp);
                                        }
                                        // The duration runs from the start date to the last sorted
                                        // frame's timestamp, plus one frame interval of 1000 /
                                        // frame-rate ms. For example, a start of 10000, a last
                                        // frame at 14000 and a frame rate of 2 give 4000 + 500 =
                                        // 4500.
                                        long duration = (((io.sentry.android.replay.ReplayFrame) CollectionsKt.last(frames)).timestamp - timestamp.getTime()) + (1000 / frameRate.intValue());
                                        String recording = (String) segmentValues.get("replay.recording");
                                        Iterable events;
                                        if (recording != null) {
                                            // The stored recording text is deserialized, and its
                                            // events are copied into a new LinkedList. A missing
                                            // recording, or one with no events, gives an empty
                                            // list.
                                            f2_2 replayRecording = sentryOptions.getSerializer().deserialize(new StringReader(recording), f2_2.class);
                                            if ((replayRecording != null ? replayRecording.events : null) != null) {
                                                events = new LinkedList(replayRecording.events);
                                            } else {
                                                events = null;
                                            }
                                            if (events == null) {
                                                events = CollectionsKt.emptyList();
                                            }
                                        } else {
                                            events = CollectionsKt.emptyList();
                                        }
                                        String screenAtStart = (String) segmentValues.get("replay.screen-at-start");
                                        // sortedWith returns a new sorted list, so the events list
                                        // itself is left as it was.
                                        List sortedEvents = CollectionsKt.sortedWith(events, new IntComparator(4));
                                        // These recovered values are all that the capture step
                                        // below needs.
                                        replaySegment = new io.sentry.android.replay.LastSegmentData(recorderConfig, replayCache, timestamp, segmentNumber, duration, replayType, screenAtStart, sortedEvents);
                                    }
                                }
                            }
                            if (replaySegment == null) {
                                replayIntegration.cleanupReplays("");
                            } else {
                                // Breadcrumbs come from breadcrumbs.json in the same scope cache.
                                // Anything that is not a List is passed on as null.
                                Object cached = io.sentry.cache.a_2.read(sentryOptions, ".scope-cache", "breadcrumbs.json", List.class, new io.sentry.Breadcrumb.Deserializer());
                                List breadcrumbs = cached instanceof List ? (List) cached : null;
                                b0_2 scopeHub = replayIntegration.scopes;
                                // The segment is built from the recovered duration, start date,
                                // segment number, recording size, frame rate, cache, start screen,
                                // breadcrumbs and a copy of the events.
                                io.sentry.android.replay.capture.ReplaySegment captureResult = io.sentry.android.replay.capture.CaptureStrategy.createSegment(scopeHub, sentryOptions, replaySegment.duration, replaySegment.timestamp, sentryId, replaySegment.id, replaySegment.recorderConfig.recordingHeight, replaySegment.recorderConfig.recordingWidth, replaySegment.replayType, replaySegment.cache, replaySegment.recorderConfig.frameRate, replaySegment.screenAtStart, breadcrumbs, new LinkedList(replaySegment.events));
                                // Only a CreatedSegment result is sent, and only when scopes is set. cleanupReplays(replayId) below
                                // runs either way.
                                if (captureResult instanceof io.sentry.android.replay.capture.CreatedSegment) {
                                    // The hint marks this as a previous replay. It is created
                                    // before the scopes check, even when nothing is sent.
                                    w_2 hint = io.sentry.config.AnalyticsHelper.createHint(new io.sentry.android.replay.PreviousReplayHint());
                                    io.sentry.android.replay.capture.CreatedSegment created = (io.sentry.android.replay.capture.CreatedSegment) captureResult;
                                    if (scopeHub != null) {
                                        SentryReplayEvent replayEvent = created.replay;
                                        // The recording travels in the hint, next to the replay
                                        // event.
                                        hint.replayRecording = created.recording;
                                        scopeHub.captureReplay(replayEvent, hint);
                                    }
                                }
                                // On this path cleanupReplays gets the cached id; every other path of this case
                                // passes an empty string.
                                replayIntegration.cleanupReplays(replayId);
                            }
                        }
                    }
                    break;
                case 10:
                    // Case 10 takes at most one screenshot frame per run, and does nothing when
                    // the window recorder has no screenshot recorder.
                    ScreenshotRecorder screenshotRecorder = ((WindowRecorder) this.payload).screenshotRecorder;
                    if (screenshotRecorder != null) {
                        SentryOptions options = screenshotRecorder.options;
                        // A false value in isCapturing means recording is paused, so no frame is taken.
                        if (!screenshotRecorder.isCapturing.get()) {
                            options.getLogger().log(SentryLevel.DEBUG, "ScreenshotRecorder is paused, not capturing screenshot");
                        } else {
                            Bitmap bitmap = screenshotRecorder.lastScreenshot;
                            // A recycled bitmap counts as no last screenshot, so a fresh capture
                            // is tried instead of repeating it.
                            boolean hasLastScreenshot = bitmap != null && !bitmap.isRecycled();
                            if (hasLastScreenshot && !screenshotRecorder.contentChanged.get()) {
                                options.getLogger().log(SentryLevel.DEBUG, "Content hasn't changed, repeating last known frame");
                                Bitmap bitmap2 = screenshotRecorder.lastScreenshot;
                                if (bitmap2 != null) {
                                    ReplayIntegration callback = screenshotRecorder.screenshotRecorderCallback;
                                    // The callback receives an immutable ARGB_8888 copy, not
                                    // lastScreenshot itself.
                                    Bitmap bitmapCopy = bitmap2.copy(Bitmap.Config.ARGB_8888, false);
                                    callback.onScreenshotRecorded(bitmapCopy);
                                }
                            } else {
                                Reference reference = screenshotRecorder.rootView;
                                View view = reference != null ? (View) reference.get() : null;
                                // The root view must still be reachable, have a nonzero width and
                                // height, and be shown. Otherwise nothing is captured.
                                if (view != null && view.getWidth() > 0 && view.getHeight() > 0 && view.isShown()) {
                                    Window window = PhoneWindowHelper.findWindow(view);
                                    if (window == null) {
                                        options.getLogger().log(SentryLevel.DEBUG, "Window is invalid, not capturing screenshot");
                                    } else {
                                        ScreenshotRecorderConfig config = screenshotRecorder.config;
                                        // The frame bitmap is allocated at the configured
                                        // recording size, not at the view's size.
                                        Bitmap frame = Bitmap.createBitmap(config.recordingWidth, config.recordingHeight, Bitmap.Config.ARGB_8888);
                                        MainLooperHandler mainLooperHandler = screenshotRecorder.mainLooperHandler;
                                        // The capture job gets the recorder, window, bitmap and
                                        // view, and is posted to the main looper's handler instead
                                        // of running on this thread.
                                        io.sentry.android.replay.JobRunnable replayTask = new io.sentry.android.replay.JobRunnable(screenshotRecorder, window, frame, view, 0);
                                        ((Handler) mainLooperHandler.handler).post(replayTask);
                                    }
                                } else {
                                    options.getLogger().log(SentryLevel.DEBUG, "Root view is invalid, not capturing screenshot");
                                }
                            }
                        }
                    }
                    break;
                case 11:
                    // Case 11 logs and then runs the delayed start task on the current thread, so
                    // any exception it throws leaves run().
                    Runnable startTask = (Runnable) this.payload;
                    io.sentry.android.core.SentryLogcatAdapter.d("MainActivity", "Executing delayed start task...");
                    startTask.run();
                    break;
                case 12:
                    // Case 12 passes the server JSON text to the VPN service only when a service
                    // is bound. Exceptions are logged and not rethrown.
                    String serversJson = (String) this.payload;
                    try {
                        IVpnTunnelService service = AppRuntime.getInstance().service;
                        if (service != null) {
                            service.ensureXrayRunning(serversJson);
                        }
                    } catch (Exception e) {
                        io.sentry.android.core.SentryLogcatAdapter.w("MainActivity", "maybeBootstrapUnifiedXrayFromCache", e);
                    }
                    break;
                case 13:
                    WebAppBridge webAppBridge = (WebAppBridge) this.payload;
                    try {
                        // The application context is preferred, and the activity itself is used
                        // only when that is null.
                        Context applicationContext = webAppBridge.activity.getApplicationContext();
                        Context context = webAppBridge.activity;
                        if (applicationContext != null) {
                            context = applicationContext;
                        }
                        GenericWrapper genericWrapper = new GenericWrapper(new PlayReviewClient(context));
                        // The review request completes asynchronously. ReviewCallback with id 12
                        // receives the bridge and the wrapper when it does.
                        genericWrapper.requestReview().addOnCompleteListener(new ReviewCallback(webAppBridge, 12, genericWrapper));
                    } catch (Exception e) {
                        io.sentry.android.core.SentryLogcatAdapter.e("MainActivity", "requestPlayStoreReview error", e);
                    }
                    break;
                case 14:
                    // Case 14 downloads the mirror list from the current mirror and replaces the
                    // stored list only when the new one is valid and different.
                    MirrorManager mirrorManager = (MirrorManager) this.payload;
                    try {
                        Request.Builder builder = new Request.Builder();
                        builder.url(mirrorManager.currentMirror + "/mirrors");
                        builder.header("X-Encrypt-Token", "YOUR_ENCRYPT_TOKEN");
                        Request request = builder.build();
                        // execute() is synchronous, so this thread waits until the response
                        // arrives or the call fails.
                        Response response = mirrorManager.httpClient.newCall(request).execute();
                        try {
                            // Leaving this block skips the update; the response is still closed below.
                            update:
                            {
                                ResponseBody body = response.body();
                                if (response.isSuccessful() && body != null) {
                                    long contentLength = body.contentLength();
                                    // An unknown length is reported as -1, which passes this
                                    // check. The decoded text length is checked again below. For
                                    // example, a body of 70000 bytes is skipped with only a
                                    // warning.
                                    if (contentLength > 65536) {
                                        io.sentry.android.core.SentryLogcatAdapter.w("MirrorManager", "mirror body too large " + contentLength + ", skip update");
                                    } else {
                                        String text = body.string();
                                        // Text longer than 65536 characters leaves the list
                                        // unchanged, and nothing is logged.
                                        if (text.length() <= 65536) {
                                            JSONArray entries = new JSONArray(text);
                                            ArrayList mirrors = new ArrayList();
                                            for (int i = 0; i < entries.length(); i++) {
                                                // optString gives a non-string entry in its string
                                                // form, so an entry such as a number fails the
                                                // "http" prefix check.
                                                String mirror = entries.optString(i);
                                                // One bad entry abandons the whole update, not just
                                                // that entry. The labeled break leaves the block
                                                // with nothing changed.
                                                if (mirror == null || mirror.isEmpty() || !mirror.startsWith("http")) {
                                                    io.sentry.android.core.SentryLogcatAdapter.w("MirrorManager", "skip non-url mirror entry");
                                                    break update;
                                                }
                                                mirrors.add(mirror);
                                            }
                                            // The update needs a non-empty list that differs in
                                            // size or is missing an old entry. For example, old
                                            // [a, b] and new [b, a] count as equal, because order
                                            // is ignored, while new [a, a] differs from old [a,
                                            // b].
                                            if (!mirrors.isEmpty() && (mirrors.size() != mirrorManager.mirrors.size() || !mirrors.containsAll(mirrorManager.mirrors))) {
                                                io.sentry.android.core.SentryLogcatAdapter.d("MirrorManager", "Updating mirror list: " + mirrors);
                                                // The current mirror keeps its place in the new list
                                                // when it is present. For example, current "b" in
                                                // new [c, b] gives index 1, and a mirror that is
                                                // absent gives 0.
                                                int index = mirrors.indexOf(mirrorManager.currentMirror);
                                                if (index == -1) {
                                                    index = 0;
                                                }
                                                mirrorManager.mirrors = mirrors;
                                                mirrorManager.activeIndex = index;
                                                // The new list and index are persisted only after
                                                // both fields have been set.
                                                mirrorManager.save();
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Throwable th6) {
                            // The response is also closed on failure. A failure while closing is
                            // attached to the original throwable as suppressed.
                            try {
                                response.close();
                            } catch (Throwable th7) {
                                th6.addSuppressed(th7);
                            }
                            throw th6;
                        }
                        response.close();
                    } catch (Exception e) {
                        // IO errors and JSON errors are logged here. An Error still escapes to the
                        // outer handler.
                        io.sentry.android.core.SentryLogcatAdapter.e("MirrorManager", "Failed to update mirror list", e);
                    }
                    break;
                case 15:
                    // Case 15 checks whether the unified core is running, drains the test queue,
                    // runs the tests through ports, reports that it has finished, and then either
                    // starts another worker or restores state.
                    ServerTestManager serverTestManager = (ServerTestManager) this.payload;
                    try {
                        try {
                            // The value stays false when no service is bound or every query fails.
                            boolean unifiedRunning = false;
                            int reconnects = 0;
                            // Ask the VPN service whether unified is running, asking again after a reconnect if its binder died.
                            while (true) {
                                // The counter counts reconnects, and a query follows each of the
                                // first two. After a third, or when a reconnect fails to finish
                                // within 12000 ms, unifiedRunning stays false.
                                if (reconnects > 2) {
                                    break;
                                }
                                try {
                                    IVpnTunnelService service = AppRuntime.getInstance().service;
                                    if (service != null) {
                                        unifiedRunning = service.isRunning();
                                    }
                                    // One successful query, or a null service, ends the loop
                                    // without retrying.
                                    break;
                                } catch (RemoteException e) {
                                    // Only a dead binder leads to a reconnect. Any other
                                    // RemoteException is logged and the loop ends.
                                    if (ServerTestManager.isDeadObject(e)) {
                                        io.sentry.android.core.SentryLogcatAdapter.w("ServerTestManager", "isUnifiedRunning IPC (VPN binder dead), reconnect", e);
                                        AppRuntime.getInstance().reconnect();
                                        if (!AppRuntime.getInstance().awaitBound(12000L)) {
                                            break;
                                        }
                                        reconnects++;
                                    } else {
                                        io.sentry.android.core.SentryLogcatAdapter.e("ServerTestManager", "isUnifiedRunning IPC", e);
                                        break;
                                    }
                                }
                            }
                            ArrayList entries = new ArrayList();
                            // Everything queued at this moment is taken. Null polls are skipped.
                            while (!serverTestManager.taskQueue.isEmpty()) {
                                ServerEntry serverEntry = serverTestManager.taskQueue.poll();
                                if (serverEntry != null) {
                                    entries.add(serverEntry);
                                }
                            }
                            if (!entries.isEmpty()) {
                                // A unified core that is not running only causes a warning. The
                                // tests still run.
                                if (!unifiedRunning) {
                                    io.sentry.android.core.SentryLogcatAdapter.w("ServerTestManager", "processQueue: unified not running before ports test");
                                }
                                // Ports are prepared for the whole batch before any test runs
                                // through them.
                                serverTestManager.prepareUnifiedPortsForTests(entries);
                                serverTestManager.runTestsViaPorts(entries);
                            }
                            try {
                                // The "finished" message is sent even when there were no entries.
                                // A JSON or sink failure is ignored.
                                JSONObject message = new JSONObject();
                                message.put("finished", true);
                                ActivityCallback activityCallback = serverTestManager.resultSink;
                                if (activityCallback != null) {
                                    activityCallback.sendServerTestResults(message);
                                }
                            } catch (Exception unused3) {
                            }
                        } catch (Exception e) {
                            io.sentry.android.core.SentryLogcatAdapter.e("ServerTestManager", "Error processing queue", e);
                        }
                    } finally {
                        // The finally block resets the running flag and releases a held wake lock,
                        // even when processing throws.
                        serverTestManager.running.set(false);
                        if (serverTestManager.wakeLock != null && serverTestManager.wakeLock.isHeld()) {
                            serverTestManager.wakeLock.release();
                        }
                        // Entries added during the tests start a new worker right away. Restoring
                        // and stopping happen only once the queue is empty.
                        if (!serverTestManager.taskQueue.isEmpty()) {
                            serverTestManager.startWorker();
                        } else {
                            // The restore runs only when unifiedReady is set.
                            if (serverTestManager.unifiedReady) {
                                serverTestManager.restoreUnifiedAfterServerTest();
                            } else {
                                io.sentry.android.core.SentryLogcatAdapter.i("ServerTestManager", "processQueue: skip restoreUnifiedAfterServerTest (profile was not switched)");
                            }
                            ServiceStopper stopTask = serverTestManager.stopTask;
                            if (stopTask != null) {
                                try {
                                    // Exceptions from the stop task are swallowed so that the
                                    // finally block completes.
                                    stopTask.run();
                                } catch (Exception unused4) {
                                }
                            }
                        }
                    }
                    break;
                case 16:
                    // Case 16 syncs the service's notifications with its status and then asks
                    // XrayCoreService to sync its state.
                    VpnTunnelBinder vpnTunnelBinder = (VpnTunnelBinder) this.payload;
                    VpnTunnelService vpnTunnelService = vpnTunnelBinder.service;
                    int status = vpnTunnelService.status;
                    try {
                        // Statuses 2 through 5 ask XrayCoreService to leave the foreground. Any
                        // other status skips this step.
                        if (status == 2 || status == 3 || status == 4 || status == 5) {
                            XrayCoreService.requestStopForeground(vpnTunnelService.getApplicationContext());
                        }
                        // Status 3 refreshes the traffic notification, and status 2 shows a
                        // notification with the connecting text. Other statuses change no
                        // notification here.
                        if (status == 3) {
                            vpnTunnelService.refreshTrafficNotification();
                        } else if (status == 2) {
                            vpnTunnelService.showForegroundNotification(vpnTunnelService.serverName, vpnTunnelService.serverSubtitle, AppUtils.getConnectingText(vpnTunnelService));
                        }
                    } catch (Exception e) {
                        io.sentry.android.core.SentryLogcatAdapter.w("VpnTunnelService", "applyNotificationSyncOnForeground", e);
                    }
                    try {
                        // This runs whatever the status, in its own try, so a failure in the
                        // notification step does not stop the SYNC_STATE request.
                        Intent intent = new Intent(vpnTunnelBinder.service, XrayCoreService.class);
                        intent.setAction("ms.f2p.vbox.XrayCore.SYNC_STATE");
                        vpnTunnelBinder.service.startService(intent);
                    } catch (Exception e) {
                        io.sentry.android.core.SentryLogcatAdapter.w("VpnTunnelService", "syncNotificationsOnAppForeground: XrayCoreService SYNC_STATE", e);
                    }
                    break;
                case 17:
                    ((CarouselLayoutManager) this.payload).M();
                    break;
                case 18:
                    // Case 18 asks the input method manager to show the soft keyboard for the
                    // view, using the implicit flag.
                    View view = (View) this.payload;
                    ContextCompat.getSystemService(view.getContext(), InputMethodManager.class).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                    break;
                case 19:
                    // Case 19 writes every queued item to preferences as one string, with the
                    // separator after each item. For example, items "a" and "b" with "," give
                    // "a,b,", and an empty queue writes "".
                    SharedPreferencesQueue queue = (SharedPreferencesQueue) this.payload;
                    synchronized (((ArrayDeque) queue.items)) {
                        SharedPreferences.Editor editor = ((SharedPreferences) queue.prefs).edit();
                        String key = (String) queue.key;
                        StringBuilder sb = new StringBuilder();
                        Iterator it = ((ArrayDeque) queue.items).iterator();
                        while (it.hasNext()) {
                            sb.append((String) it.next());
                            sb.append((String) queue.separator);
                        }
                        // commit() writes synchronously, and it runs while the deque lock is still
                        // held, so no item is added in the middle of the write.
                        editor.putString(key, sb.toString()).commit();
                    }
                    break;
                case 20:
                    // Case 20 logs that the intent took too long and completes the pending task
                    // with null. trySetResult does nothing if the task is already complete.
                    BindRequest bindRequest = (BindRequest) this.payload;
                    io.sentry.android.core.SentryLogcatAdapter.w("FirebaseMessaging", "Service took too long to process intent: " + bindRequest.intent.getAction() + " finishing.");
                    bindRequest.completionSource.trySetResult(null);
                    break;
                case 21:
                    com.google.android.material.sidesheet.StateSettlingTracker deferredAction = (com.google.android.material.sidesheet.StateSettlingTracker) this.payload;
                    // pending is cleared before the drag check, on both branches.
                    deferredAction.pending = false;
                    // The behavior stored in the tracker is read back here as a SideSheetBehavior.
                    SideSheetBehavior sideSheetBehavior = (SideSheetBehavior) deferredAction.behavior;
                    ViewDragHelper dragHelper = sideSheetBehavior.viewDragHelper;
                    // While a drag is in progress, the work goes to continueSettling(targetState)
                    // instead. Without a drag, setStateInternal(targetState) runs only when state is 2.
                    if (dragHelper == null || !dragHelper.isOngoing()) {
                        if (sideSheetBehavior.state == 2) {
                            sideSheetBehavior.setStateInternal(deferredAction.targetState);
                        }
                    } else {
                        deferredAction.continueSettling(deferredAction.targetState);
                    }
                    break;
                default:
                    // The default branch snapshots the marked keys map and hands it to the
                    // metadata store.
                    SerializeableKeysMap serializeableKeysMap = (SerializeableKeysMap) this.payload;
                    ((AtomicReference) serializeableKeysMap.queuedSerializer).set(null);
                    Map keyData = null;
                    synchronized (serializeableKeysMap) {
                        // The keys map is copied under both locks, and the mark is cleared in the
                        // same block. A keys map is therefore snapshotted once per marking.
                        if (((AtomicMarkableReference) serializeableKeysMap.keys).isMarked()) {
                            KeysMap keysMap = (KeysMap) ((AtomicMarkableReference) serializeableKeysMap.keys).getReference();
                            synchronized (keysMap) {
                                // The copy is a new HashMap wrapped as unmodifiable, so the store
                                // receives a fixed view.
                                keyData = Collections.unmodifiableMap(new HashMap(keysMap.values));
                            }
                            ((AtomicMarkableReference) serializeableKeysMap.keys).set((KeysMap) ((AtomicMarkableReference) serializeableKeysMap.keys).getReference(), false);
                        }
                    }
                    // Recording happens outside the locks, on the copy, so later changes to the
                    // keys map do not alter what is recorded.
                    if (keyData != null) {
                        UserMetadata userMetadata = (UserMetadata) serializeableKeysMap.userMetadata;
                        ((MetaDataStore) userMetadata.metaDataStore).writeKeyData((String) userMetadata.sessionIdentifier, keyData, serializeableKeysMap.isInternal);
                        break;
                    }
                    break;
            }
        } catch (Throwable throwable) {
            // sneakyThrow never returns. Its RuntimeException return type only lets this line be
            // written as a throw.
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows any throwable, checked ones included, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so no check happens here and the original throwable
        // is thrown as it is.
        throw (T) thrown;
    }
}
