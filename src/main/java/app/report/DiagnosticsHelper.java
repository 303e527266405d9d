/*
 * Gathers static helpers next to an abstract contract of view-geometry queries. The helpers cover
 * Sentry reporting (user context from a stored device id, breadcrumbs, tagged exception capture,
 * device tags), reduce and filter over the interpreter's array values, scroll extent arithmetic
 * for a layout manager, a nanosecond duration formatter, and small reflection and null-handling
 * utilities. The static flag enabled gates addBreadcrumbIfEnabled and captureException, and
 * captureException refreshes the user context through setSentryUserContext before each capture.
 * Subclasses implement the abstract queries; none of the static methods call them.
 */
package app.report;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.util.Preconditions;

import app.measurement.AbstractComponent;

import com.google.android.gms.internal.measurement.ArrayValue;
import com.google.android.gms.internal.measurement.FailureValue;
import com.google.android.gms.internal.measurement.NumberValue;
import com.google.android.gms.internal.measurement.FunctionValue;
import com.google.android.gms.internal.measurement.CallableValue;
import com.google.android.gms.internal.measurement.ScriptValue;
import com.google.android.gms.internal.measurement.Evaluator;

import layout.LayoutManager;
import layout.ItemState;

import io.sentry.Breadcrumb;
import io.sentry.Hint;
import io.sentry.IHub;
import io.sentry.ILogger;
import io.sentry.android.core.SentryLogcatAdapter;
import io.sentry.SentryLevel;
import io.sentry.Sentry;
import io.sentry.protocol.SentryId;
import io.sentry.protocol.User;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import app.vbox.App;

import app.InterpreterScope;

import cache.ArgumentChecks;

import logging.Task;
import logging.TaskQueue;

import origin.SourceOrigin;

import source.Source;

import wrapper.SourceWrapper;

public abstract class DiagnosticsHelper {
    /**
     * Read by addBreadcrumbIfEnabled and captureException, which do nothing with Sentry while it
     * is false; addBreadcrumb and setDeviceTags ignore it, and nothing in this class sets it.
     */
    public static boolean enabled = false;

    public abstract int getChildCount();

    public abstract int getChildMarginStart(ViewGroup.MarginLayoutParams marginLayoutParams);

    public abstract int getChildPosition(View child);

    public abstract int getStartOffset();

    public abstract int getEndOffset();

    public abstract float getScaleFactor(int i);

    public abstract boolean isViewVisible(View child);

    public abstract int getAnchorIndex(CoordinatorLayout parent);

    public abstract int getScrollRange();

    public abstract void setChildMargins(ViewGroup.MarginLayoutParams marginLayoutParams, int i, int i2);

    public abstract int getPaddingStart();

    public abstract boolean isDraggable(View view, float dragOffset);

    public abstract boolean shouldFlingTo(float currentOffset, float velocity);

    public abstract boolean isOverScrolled(float velocity);

    /**
     * getFontMetricsInt(null) gives the font's own line height, and the difference is added as
     * extra spacing with a multiplier of 1, so the rendered height equals lineHeight: font 20 and
     * target 24 add 4, target 16 adds -4. When they are already equal no call is made and any
     * existing spacing stays; a negative lineHeight throws IllegalArgumentException.
     */
    public static void applyLineSpacing(final TextView textView, final int lineHeight) {
        Preconditions.checkArgumentNonnegative(lineHeight);
        int fontHeight = textView.getPaint().getFontMetricsInt(null);
        if (lineHeight != fontHeight) {
            textView.setLineSpacing(lineHeight - fontHeight, 1.0f);
        }
    }

    /**
     * A missing or empty device_id returns early without touching Sentry, so the user is set on a
     * later call (captureException calls this before every capture). The username keeps at most
     * the first 8 characters, so "abcdef123456" becomes "device_abcdef12" and shorter ids are used
     * whole. Any exception is logged, not thrown.
     */
    public static void setSentryUserContext(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("codebox_prefs", Context.MODE_PRIVATE);
            String deviceId = prefs.getString("device_id", null);
            if (deviceId == null || deviceId.isEmpty()) {
                SentryLogcatAdapter.d("SentryHelper", "device_id not available yet, will be set later");
                return;
            }
            User user = new User();
            user.setId(deviceId);
            String shortId = deviceId;
            if (shortId.length() > 8) {
                shortId = shortId.substring(0, 8);
            }
            user.setUsername("device_" + shortId);
            Sentry.setUser(user);
            SentryLogcatAdapter.d("SentryHelper", "Sentry user context set with device_id: " + shortId + "... (full: " + deviceId + ")");
        } catch (Exception e) {
            SentryLogcatAdapter.e("SentryHelper", "Failed to set Sentry user context", e);
        }
    }

    /**
     * Arguments are counted before anything is evaluated: fewer than 1 or more than 2 fail in
     * ArgumentChecks. The first argument must evaluate to a FunctionValue, otherwise
     * IllegalArgumentException; a second argument that evaluates to FailureValue also throws. Each
     * callback call receives the accumulator, the element, its index as a NumberValue and the
     * array, and its result becomes the next accumulator.
     */
    public static ScriptValue reduceArray(ArrayValue arrayValue, InterpreterScope scope, ArrayList args, boolean ascending) {
        FunctionValue callable;
        ScriptValue initialValue;
        ScriptValue accumulator;
        ArgumentChecks.checkMinArgs("reduce", 1, args);
        ArgumentChecks.checkMaxArgs("reduce", 2, args);
        ScriptValue callback = ((Evaluator) scope.evaluator).evaluate(scope, (ScriptValue) args.get(0));
        if (callback instanceof FunctionValue) {
            callable = (FunctionValue) callback;
            if (args.size() == 2) {
                initialValue = ((Evaluator) scope.evaluator).evaluate(scope, (ScriptValue) args.get(1));
                if (initialValue instanceof FailureValue) {
                    throw new IllegalArgumentException("Failed to parse initial value");
                }
            } else {
                // Without an initial value there is nothing to seed from an empty array, so this
                // case throws IllegalStateException instead of returning.
                if (arrayValue.length() == 0) {
                    throw new IllegalStateException("Empty array with no initial value error");
                }
                initialValue = null;
            }
            // Walk from the front when ascending, otherwise from the back
            int size = arrayValue.length();
            int index = ascending ? 0 : size - 1;
            int end = ascending ? size - 1 : 0;
            int step = ascending ? 1 : -1;
            // With no initial value the element at the starting index becomes the seed and the
            // walk begins one step further, so that element is never passed to the callback.
            if (initialValue == null) {
                accumulator = arrayValue.get(index);
                index += step;
            } else {
                accumulator = initialValue;
            }
            // The condition holds while index has not passed end in the direction of step, so one
            // test serves both directions. Ascending with three elements and no initial value
            // seeds from 0, then visits 1 and 2; descending seeds from 2, then visits 1 and 0.
            // With an initial value and length() of 0 the loop never runs and the initial value is
            // returned.
            while ((end - index) * step >= 0) {
                // Indexes for which has() is false are skipped and do not reach the callback, though
                // the index still advances.
                if (arrayValue.has(index)) {
                    ScriptValue element = arrayValue.get(index);
                    accumulator = callable.call(scope,
                            Arrays.asList(new ScriptValue[]{accumulator, element, new NumberValue(Double.valueOf(index)), arrayValue}));
                    // A FailureValue from any callback call stops the fold at once; later elements
                    // are not visited.
                    if (accumulator instanceof FailureValue) {
                        throw new IllegalStateException("Reduce operation failed");
                    }
                }
                index += step;
            }
            return accumulator;
        }
        throw new IllegalArgumentException("Callback should be a method");
    }

    /**
     * Visits indexes in the order indexes() returns them and calls function with the element, its
     * index and the array. A result whose boolean equals stopOn ends the walk and returns what was
     * collected, without that result. Otherwise the result is kept when keepOn is null or equals
     * its boolean. The callback's result, not the element, is stored at the element's own index,
     * so gaps between indexes are preserved. A null stopOn never matches, because
     * Boolean.equals(null) is false.
     */
    public static ArrayValue filterArray(ArrayValue arrayValue, InterpreterScope scope, CallableValue function, Boolean stopOn, Boolean keepOn) {
        ArrayValue result = new ArrayValue();
        Iterator it = arrayValue.indexes();
        while (it.hasNext()) {
            int index = ((Integer) it.next()).intValue();
            if (arrayValue.has(index)) {
                ScriptValue value = function.call(scope,
                        Arrays.asList(new ScriptValue[]{arrayValue.get(index), new NumberValue(Double.valueOf(index)), arrayValue}));
                if (value.booleanValue().equals(stopOn)) {
                    break;
                } else if (keepOn == null || value.booleanValue().equals(keepOn)) {
                    result.set(index, value);
                }
            }
        }
        return result;
    }

    /**
     * Logs at FINE through the okhttp TaskRunner logger; the label is left-aligned and
     * space-padded to 22 characters so task names line up, as in "q1 starting               : t".
     */
    public static final void logMessage(Task task, TaskQueue queue, String label) {
        okhttp3.internal.concurrent.TaskRunner.Companion.getLogger().fine(queue.name + " " + String.format("%-22s", label) + ": " + task.name);
    }

    /**
     * Unlike addBreadcrumbIfEnabled, this ignores enabled, always uses the category xray and
     * writes a debug log line first; failures are logged, not thrown.
     */
    public static void addBreadcrumb(String message, SentryLevel level) {
        try {
            SentryLogcatAdapter.d("SentryHelper", "Adding breadcrumb: " + message + " (category: xray, level: " + level + ")");
            Breadcrumb breadcrumb = new Breadcrumb();
            breadcrumb.setMessage(message);
            breadcrumb.setCategory("xray");
            breadcrumb.setLevel(level);
            Sentry.getCurrentHub().addBreadcrumb(breadcrumb);
        } catch (Exception e) {
            SentryLogcatAdapter.e("SentryHelper", "Failed to add breadcrumb", e);
        }
    }

    /**
     * Records only while enabled is true, with the caller's category, and any exception is dropped
     * without a log line.
     */
    public static void addBreadcrumbIfEnabled(String message, String category, SentryLevel level) {
        try {
            if (enabled) {
                Breadcrumb breadcrumb = new Breadcrumb();
                breadcrumb.setMessage(message);
                breadcrumb.setCategory(category);
                breadcrumb.setLevel(level);
                Sentry.getCurrentHub().addBreadcrumb(breadcrumb);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Order matters: return when disabled, refresh the user so the event carries the device id,
     * add the message as an ERROR breadcrumb (skipped when empty), set the type and message tags,
     * capture, then flush. message must be non-null, since isEmpty() on null throws inside the try
     * and the capture is abandoned with an error log.
     */
    public static void captureException(String message, Throwable e) {
        try {
            SentryLogcatAdapter.d("SentryHelper", "captureException called: " + e.getClass().getSimpleName() + " - " + e.getMessage());
            if (!enabled) {
                SentryLogcatAdapter.w("SentryHelper", "Sentry not initialized, skipping exception capture");
                return;
            }
            try {
                Context context = App.getContext();
                if (context != null) {
                    setSentryUserContext(context);
                }
            } catch (Exception ctxEx) {
                SentryLogcatAdapter.w("SentryHelper", "Failed to update user context before exception capture", ctxEx);
            }
            if (!message.isEmpty()) {
                SentryLogcatAdapter.d("SentryHelper", "Adding breadcrumb: " + message);
                Breadcrumb breadcrumb = new Breadcrumb();
                breadcrumb.setMessage(message);
                breadcrumb.setLevel(SentryLevel.ERROR);
                Sentry.getCurrentHub().addBreadcrumb(breadcrumb);
            }
            Sentry.setTag("exception.type", e.getClass().getSimpleName());
            if (e.getMessage() != null) {
                // Keeps at most 100 characters: a 250-character message is cut to its first 100, a
                // shorter one is used whole.
                Sentry.setTag("exception.message", e.getMessage().substring(0, Math.min(100, e.getMessage().length())));
            }
            IHub hub = Sentry.getCurrentHub();
            SentryId eventId = hub.captureException(e, new Hint());
            String eventIdStr = eventId != null ? eventId.toString() : "null";
            SentryLogcatAdapter.d("SentryHelper", "Exception captured, event ID: " + eventIdStr);
            // flush blocks the calling thread for up to 3000 ms while queued events are sent.
            Sentry.getCurrentHub().flush(3000L);
        } catch (Exception ex) {
            SentryLogcatAdapter.e("SentryHelper", "Failed to capture exception", ex);
            ex.printStackTrace();
        }
    }

    /**
     * Null sorts before any non-null value; the same reference, including two nulls, gives 0, so
     * compareNullable(null, 5) is -1 and compareNullable(5, null) is 1.
     */
    public static int compareNullable(Comparable value, Comparable other) {
        if (value == other) return 0;
        if (value == null) return -1;
        if (other == null) return 1;
        return value.compareTo(other);
    }

    /**
     * Gives 0 when there are no children, no items or either view is null. When horizontal is
     * false the result is an item count, inclusive of both ends: positions 3 and 7 give 5.
     * Otherwise it is the pixel distance from the start of startView to the end of endView, capped
     * at helper.getSpan().
     */
    public static int computeRangeExtent(ItemState state, AbstractComponent helper, View startView, View endView, LayoutManager layoutManager, boolean horizontal) {
        if (layoutManager.getChildCount() == 0 || state.getItemCount() == 0 || startView == null || endView == null) {
            return 0;
        }
        if (!horizontal) {
            return Math.abs(LayoutManager.getPosition(startView) - LayoutManager.getPosition(endView)) + 1;
        }
        int localExtent = helper.getViewEnd(endView) - helper.getViewStart(startView);
        return Math.min(helper.getSpan(), localExtent);
    }

    /**
     * When horizontal is false the result is the whole item count. Otherwise the average pixel
     * size per visible item is scaled to all items: 300 px across positions 2 to 4 (3 items) with
     * 10 items gives 300 / 3 * 10 = 1000, truncated to int.
     */
    public static int computeScrollExtent(ItemState state, AbstractComponent helper, View startView, View endView, LayoutManager layoutManager, boolean horizontal) {
        if (layoutManager.getChildCount() == 0 || state.getItemCount() == 0 || startView == null || endView == null) {
            return 0;
        }
        if (!horizontal) {
            return state.getItemCount();
        }
        int localExtent = helper.getViewEnd(endView) - helper.getViewStart(startView);
        return (int) ((float) localExtent / (Math.abs(LayoutManager.getPosition(startView) - LayoutManager.getPosition(endView)) + 1) * state.getItemCount());
    }

    /**
     * The offset in items is the smaller visible position, or with reverseLayout the number of
     * items after the larger one, floored at 0: positions 4 to 6 of 10 give 4, or 10 - 6 - 1 = 3
     * reversed. When horizontal is true it becomes pixels: with 300 px across those 3 items (100
     * px each), a min size of 0 and startView starting at -30, the result is 4 * 100 + 30 = 430.
     */
    public static int computeOffsetExtent(ItemState state, AbstractComponent helper, View startView, View endView, LayoutManager layoutManager, boolean horizontal, boolean reverseLayout) {
        if (layoutManager.getChildCount() == 0 || state.getItemCount() == 0 || startView == null || endView == null) {
            return 0;
        }
        int startPosition = LayoutManager.getPosition(startView);
        int minOffset = Math.min(startPosition, LayoutManager.getPosition(endView));
        int endOffset = Math.max(startPosition, LayoutManager.getPosition(endView));
        int offsetFromTop = reverseLayout ? Math.max(0, (state.getItemCount() - endOffset) - 1) : Math.max(0, minOffset);
        if (!horizontal) {
            return offsetFromTop;
        }
        // Scale the item offset by the average item size in pixels
        return Math.round(offsetFromTop
                * ((float) Math.abs(helper.getViewEnd(endView) - helper.getViewStart(startView))
                / (Math.abs(LayoutManager.getPosition(startView) - LayoutManager.getPosition(endView)) + 1))
                + (helper.getMinSize() - helper.getViewStart(startView)));
    }

    /**
     * The boundaries sit at 999_500 rather than 1_000_000 so a value that would round up to 1000
     * of a unit moves to the next unit: 999_499 ns gives 999 µs, 999_500 ns gives 1 ms. Negatives
     * subtract the half before dividing, so -1_500 ns gives (-2_000) / 1_000 = -2 µs.
     */
    public static final String formatDuration(long durationNanos) {
        long value;
        String unit;
        // Round half away from zero into the largest fitting unit
        if (durationNanos <= -999_500_000) {
            value = (durationNanos - 500_000_000) / 1_000_000_000;
            // The trailing space keeps the seconds unit three characters wide like " ms" and "
            // µs", so padded results align.
            unit = " s ";
        } else if (durationNanos <= -999_500) {
            value = (durationNanos - 500_000) / 1_000_000;
            unit = " ms";
        } else if (durationNanos <= 0) {
            value = (durationNanos - 500) / 1_000;
            unit = " µs";
        } else if (durationNanos < 999_500) {
            value = (durationNanos + 500) / 1_000;
            unit = " µs";
        } else if (durationNanos < 999_500_000) {
            value = (durationNanos + 500_000) / 1_000_000;
            unit = " ms";
        } else {
            value = (durationNanos + 500_000_000) / 1_000_000_000;
            unit = " s ";
        }
        // %6s left-pads to six characters, so 1 ms becomes "  1 ms"; longer strings are not
        // truncated.
        return String.format("%6s", value + unit);
    }

    /**
     * Peels SourceWrapper layers through their source field, one recursive call per layer, until a
     * SourceOrigin is found. Any other type, and null (instanceof is false for null), yields null.
     */
    public static final SourceOrigin unwrapSource(Source source) {
        if (source instanceof SourceOrigin) {
            return (SourceOrigin) source;
        }
        if (source instanceof SourceWrapper) {
            return unwrapSource(((SourceWrapper) source).source);
        }
        return null;
    }

    /**
     * getCanonicalName is null for anonymous and local classes, so those fall back to
     * getSimpleName, which is empty for anonymous classes.
     */
    public static String getViewClassName(KeyEvent.Callback view) {
        if (view == null) {
            return null;
        }
        String canonicalName = view.getClass().getCanonicalName();
        if (canonicalName != null) {
            return canonicalName;
        }
        return view.getClass().getSimpleName();
    }

    /**
     * The class and method are looked up by name, so any failure (class or method absent,
     * invocation error) lands in the catch and yields an empty set. A null result or any element
     * that is not int[] also yields an empty set, so callers get either the whole checked set or
     * an empty one.
     */
    public static Set getEmojiConsistencySet() {
        try {
            Method getEmojiConsistencySetMethod = Class.forName("android.text.EmojiConsistency")
                    .getMethod("getEmojiConsistencySet");
            Object result = getEmojiConsistencySetMethod.invoke(null);
            if (result == null) {
                return Collections.emptySet();
            }
            Set<?> set = (Set<?>) result;
            for (Object obj : set) {
                if (!(obj instanceof int[])) {
                    return Collections.emptySet();
                }
            }
            @SuppressWarnings("unchecked")
            Set<int[]> typedSet = (Set<int[]>) set;
            return typedSet;
        } catch (Throwable e) {
            return Collections.emptySet();
        }
    }

    /**
     * A null obj is reported as "Hint"; for example String.class and the Integer 5 log
     * "java.lang.Integer is not java.lang.String" at DEBUG.
     */
    public static void logTypeMismatch(Class expectedClass, Object obj, ILogger logger) {
        logger.log(SentryLevel.DEBUG, "%s is not %s", obj != null ? obj.getClass().getCanonicalName() : "Hint", expectedClass.getCanonicalName());
    }

    /**
     * Each Build string that is null is tagged as "unknown", while SDK_INT is converted with
     * String.valueOf and the locale uses its toString form such as en_US. Tags are set whether or
     * not enabled is true, and a failure is logged, not thrown.
     */
    public static void setDeviceTags() {
        try {
            String manufacturer = Build.MANUFACTURER;
            Sentry.setTag("device.manufacturer", manufacturer != null ? manufacturer : "unknown");

            String model = Build.MODEL;
            Sentry.setTag("device.model", model != null ? model : "unknown");

            String brand = Build.BRAND;
            if (brand == null) {
                brand = "unknown";
            }
            Sentry.setTag("device.brand", brand);

            String device = Build.DEVICE;
            if (device == null) {
                device = "unknown";
            }
            Sentry.setTag("device.device", device);

            String board = Build.BOARD;
            if (board == null) {
                board = "unknown";
            }
            Sentry.setTag("device.board", board);

            String osVersion = Build.VERSION.RELEASE;
            if (osVersion == null) {
                osVersion = "unknown";
            }
            Sentry.setTag("os.version", osVersion);

            Sentry.setTag("os.sdk_int", String.valueOf(Build.VERSION.SDK_INT));

            Sentry.setTag("locale", Locale.getDefault().toString());

            // The log line uses the raw manufacturer and model, so a null one prints as "null"
            // here even though its tag reads "unknown".
            SentryLogcatAdapter.d("SentryHelper", "Sentry device tags set: " + manufacturer + " " + model);
        } catch (Exception e) {
            SentryLogcatAdapter.e("SentryHelper", "Failed to set Sentry device tags", e);
        }
    }
}
