/*
 * Multi-purpose holder whose untyped context and helper fields get a different pair of objects
 * from each constructor, with kind noting which pair. Methods cast those fields to the pair they
 * expect, so a method used on a wrapper holding other types throws ClassCastException. The
 * settings path is the most connected: getInstance builds a lazy singleton over a private
 * preferences file and a Gson instance, and loadSettings, saveSettings and
 * isSmartConnectionEnabled then use them. Other methods forward pager, splash, flow, font, review,
 * debug metadata and trigger registration work to the objects stored for them.
 */
package app.vbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.View;

import measurement.MeasurementConfig;
import measurement.MeasurementFlags;
import measurement.MeasurementLog;
import measurement.MeasurementService;
import measurement.MeasurementStore;
import measurement.RetryTask;
import measurement.TriggerRegistrar;
import measurement.TriggerUri;

import com.google.android.gms.common.api.Status;

import io.sentry.ILogger;
import io.sentry.SentryLevel;
import io.sentry.h3_2;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

public class GenericWrapper implements di.InstanceFactory, pager.PageListener,
  io.sentry.internal.debugmeta.IDebugMetaLoader, playtasks.OnCompleteListener, kotlinx.coroutines.flow.Flow, components.ComponentFactory {

	/**
	 * Set by the constructors. get() branches on 3 versus anything else and toString() branches on
	 * 6, and the int-only constructor also picks its field pair from it.
	 */
	public int kind;

	/**
	 * Volatile so the unlocked null check in getInstance sees a fully built wrapper published by
	 * another thread.
	 */
	public static volatile GenericWrapper instance;

	/**
	 * The types held here and in helper depend on the constructor, such as preferences and Gson
	 * for the singleton, or the activity and a StateHolder for kind 4.
	 */
	public Object context;
	public Object helper;

	public GenericWrapper(int kind, boolean flag) {
		this.kind = kind;
	}

	public GenericWrapper(Object context, int kind, Object helper) {
		this.kind = kind;
		this.context = context;
		this.helper = helper;
	}

	public GenericWrapper(Object helper, Object context, int kind, boolean flag) {
        this.kind = kind;
        this.context = context;
        this.helper = helper;
    }
	
	// String, HashMap
	public GenericWrapper(String url, HashMap headers) {
		kind = 11;
		util.AppUtils.requireNotNull(url, "url is required");
		// Unparsable text fails inside URI.create with its own IllegalArgumentException. Only a
		// MalformedURLException from toURL, such as for an unknown scheme, is wrapped here with
		// its cause.
		try {
			context = URI.create(url).toURL();
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("Failed to compose the Sentry's server URL.", e);
		}
		helper = headers;
	}

	// MainActivity
	public GenericWrapper(MainActivity activity) {
		kind = 4;
		context = activity;
		helper = new state.StateHolder(12);
	}

	// int
	public GenericWrapper(int kind) {
		this.kind = kind;
		// Kind 16 pairs an empty SparseIntArray with the default SparseConfig, kind 22 gets two
		// counters at zero, and any other kind gets an empty CompactMap and CompactSet.
		switch (this.kind) {
			case 16:
				config.SparseConfig defaults = config.SparseConfig.DEFAULT;
				context = new SparseIntArray();
				helper = defaults;
				return;
			case 22:
				context = new java.util.concurrent.atomic.AtomicInteger();
				helper = new java.util.concurrent.atomic.AtomicInteger();
				return;
			default:
				context = new collection.CompactMap();
				helper = new collection.CompactSet();
		}
	}
	
	// PageController
	public GenericWrapper(pager.PageController controller) {
		kind = 7;
		helper = controller;
		context = controller;
	}
	
	public GenericWrapper(review.ReviewClient client) {
		kind = 8;
		helper = new Handler(Looper.getMainLooper());
		context = client;
	}

	public GenericWrapper(Context baseContext, ILogger logger) {
		kind = 13;
		Context applicationContext = baseContext.getApplicationContext();
		// When getApplicationContext returns null, the given context is kept instead;
		// loadDebugMeta reads assets through it.
		context = applicationContext != null ? applicationContext : baseContext;
		helper = logger;
	}

	public GenericWrapper(Context appContext) {
		kind = 20;
		context = appContext;
		helper = null;
	}
	
	public GenericWrapper(Callable loader) {
		kind = 12;
		helper = loader;
	}
	
	public GenericWrapper(events.EventSource source, GenericWrapper parent) {
		kind = 18;
		helper = parent;
		source.addListener(new bridge.CallbackBridge(0, this));
		context = new HashSet();
	}
	
	public GenericWrapper(clientapi.ClientBuilder builder, options.ApiOptions apiOptions) {
		kind = 10;
		helper = "ClientTelemetry.API";
		context = builder;
	}
	
	/**
	 * Double-checked locking: the second check inside the lock stops two threads that both saw
	 * null from building two wrappers. If neither App.context nor App.findContext yields a
	 * context, it throws and instance stays null, so a later call tries again.
	 */
	public static GenericWrapper getInstance() {
		if (instance == null) {
			synchronized (GenericWrapper.class) {
				if (instance == null) {
					Context appContext = App.context;
					if (appContext == null) {
						appContext = App.findContext();
					}
					if (appContext == null) {
						throw new IllegalStateException("SettingsManager: Application context not ready");
					}
					Context context = appContext.getApplicationContext();
					GenericWrapper wrapper = new GenericWrapper(0, false);
					wrapper.context = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
					wrapper.helper = new com.google.gson.Gson();
					instance = wrapper;
				}
			}
		}
		return instance;
	}

	/**
	 * Bundles without a name are ignored, and missing params become an empty Bundle. Params whose
	 * _o equals clx go to the recorder in context and all others go to the bridge in helper; a
	 * null receiver drops the event.
	 */
	public void logEvent(Bundle bundle) {
		String name = bundle.getString("name");
		if (name != null) {
			Bundle params = bundle.getBundle("params");
			if (params == null) {
				params = new Bundle();
			}
			analytics.AnalyticsEventReceiver listener = "clx".equals(params.getString("_o")) ? (tasks.EventRecorder) context : (bridge.SharedBridge) helper;
			if (listener == null) {
				return;
			}
			listener.onEvent(name, params);
		}
	}

	/**
	 * When nothing is stored under settings, this returns a SavedServer with a null key. An empty
	 * stored value or the JSON literal null returns null instead.
	 */
	public SavedServer loadSettings() {
		String json = ((SharedPreferences) context).getString("settings", null);
		if (json != null) {
			Object result = null;
			com.google.gson.Gson gsonHelper = (com.google.gson.Gson) helper;
			gsonHelper.getClass();
			Class cls = SavedServer.class;
			com.google.gson.reflect.TypeToken typeToken = com.google.gson.reflect.TypeToken.get(SavedServer.class);
			com.google.gson.stream.JsonReader reader = new com.google.gson.stream.JsonReader(new StringReader(json));
			reader.setStrictness(com.google.gson.Strictness.LEGACY_STRICT);
			com.google.gson.Strictness oldStrictness = reader.getStrictness();
			boolean isEmpty = true;
			if (oldStrictness == com.google.gson.Strictness.LEGACY_STRICT) {
				// The reader's strictness is lowered from legacy-strict to lenient only for this
				// read. The finally block restores legacy-strict.
				reader.setStrictness(com.google.gson.Strictness.LENIENT);
			}
			try {
				// peek runs before isEmpty is cleared, so an EOFException from it means an empty
				// document and is swallowed. One raised from read means cut-off JSON and is
				// rethrown as JsonSyntaxException.
				reader.peek();
				isEmpty = false;
				result = gsonHelper.getAdapter(typeToken).read(reader);
			} catch (EOFException e) {
				if (!isEmpty) {
					throw new com.google.gson.JsonSyntaxException(e);
				}
			} catch (IllegalStateException e) {
				throw new com.google.gson.JsonSyntaxException(e);
			} catch (IOException e) {
				throw new com.google.gson.JsonSyntaxException(e);
			} catch (AssertionError e) {
				String message = "AssertionError (GSON 2.11.0): " + e.getMessage();
				throw new AssertionError(message, e);
			} finally {
				reader.setStrictness(oldStrictness);
			}
			// 确认整个 JSON 文档都已读完
			if (result != null) {
				try {
					if (reader.peek() != com.google.gson.stream.JsonToken.END_DOCUMENT) {
						throw new com.google.gson.JsonSyntaxException("JSON document was not fully consumed.");
					}
				} catch (com.google.gson.stream.MalformedJsonException e) {
					throw new com.google.gson.JsonSyntaxException(e);
				} catch (IOException e) {
					throw new com.google.gson.JsonIOException(e);
				}
			}
			// 基本类型换成包装类型
			if (cls == int.class) {
				cls = Integer.class;
			} else if (cls == float.class) {
				cls = Float.class;
			} else if (cls == byte.class) {
				cls = Byte.class;
			} else if (cls == double.class) {
				cls = Double.class;
			} else if (cls == long.class) {
				cls = Long.class;
			} else if (cls == char.class) {
				cls = Character.class;
			} else if (cls == boolean.class) {
				cls = Boolean.class;
			} else if (cls == short.class) {
				cls = Short.class;
			} else if (cls == void.class) {
				cls = Void.class;
			}
			return (SavedServer) cls.cast(result);
		}
		return new SavedServer(null);
	}

	public void saveSettings(SavedServer data) {
		// Stored under the same key that loadSettings reads; apply() returns before the write
		// reaches disk.
		String serializedData = ((com.google.gson.Gson) helper).toJson(data);
		((SharedPreferences) context).edit().putString("settings", serializedData).apply();
	}

	/**
	 * Returns false when the flag was never stored.
	 */
	public boolean isSmartConnectionEnabled() {
		return ((SharedPreferences) context).getBoolean("smart_connection_enabled", false);
	}

	/**
	 * Each attribute resolves into the same TypedValue, overwriting the previous result. Only the
	 * animated icon's resource id is used, to load its drawable.
	 */
	public void resolveSplashAttributes() {
		TypedValue tv = new TypedValue();
		Resources.Theme theme = ((MainActivity) context).getTheme();
		theme.resolveAttribute(R.attr.windowSplashScreenBackground, tv, true);
		if (theme.resolveAttribute(R.attr.windowSplashScreenAnimatedIcon, tv, true)) {
			theme.getDrawable(tv.resourceId);
		}
		theme.resolveAttribute(R.attr.splashScreenIconSize, tv, true);
		applyPostSplashTheme(theme, tv);
	}

	/**
	 * Replaces helper, which held the StateHolder for an activity wrapper, then hands this wrapper
	 * and the content view to a pre-draw listener.
	 */
	public void setExitCallback(ActivityCallback callback) {
		this.helper = callback;

		View root = ((MainActivity) context).findViewById(android.R.id.content);
		root.getViewTreeObserver().addOnPreDrawListener(
			new splash.PreDrawHandler(this, root, 0)
		);
	}

	public void applyPostSplashTheme(Resources.Theme theme, TypedValue tv) {
		// 查找启动画面之后的主题，并将其应用到活动本身。
		if (theme.resolveAttribute(R.attr.postSplashScreenTheme, tv, true)) {
			int themeId = tv.resourceId;
			// A resourceId of 0 names no resource, so the activity keeps its current theme.
			if (themeId != 0) {
				((MainActivity) context).setTheme(themeId);
			}
		}
	}

	/**
	 * Adds or replaces the timestamp for this trigger's source, then saves the whole map as two
	 * parallel arrays in the SparseArray's ascending key order. For example, stored {3: 100} plus
	 * source 5 at timestamp 200 gives uriSources [3, 5] and uriTimestamps [100, 200].
	 */
	public void saveUriSources() {
		MeasurementService service = (MeasurementService) ((TriggerRegistrar) helper).service;
		MeasurementStore store = service.store;
		MeasurementService.checkStore(store);
		SparseArray sources = store.getTriggerUriSources();
		TriggerUri trigger = (TriggerUri) context;
		sources.put(trigger.source, trigger.timestamp);
		MeasurementStore refreshedStore = service.store;
		MeasurementService.checkStore(refreshedStore);
		int[] uriSources = new int[sources.size()];
		long[] uriTimestamps = new long[sources.size()];
		for (int i = 0; i < sources.size(); i++) {
			uriSources[i] = sources.keyAt(i);
			// Each stored value must be a Long, otherwise this cast throws.
			uriTimestamps[i] = (Long) sources.valueAt(i);
		}
		Bundle bundle = new Bundle();
		bundle.putIntArray("uriSources", uriSources);
		bundle.putLongArray("uriTimestamps", uriTimestamps);
		refreshedStore.uriSourcesPref.set(bundle);
	}

	@Override
	public void onSelected(int status) {
		// Selection and state changes go to the controller in helper; scroll events are ignored.
		pager.PageController.dispatchSelected((pager.PageController) helper, status);
	}

	@Override
	public void onStateChanged(int status) {
		pager.PageController.dispatchStateChanged((pager.PageController) helper, status);
	}

	@Override
	public void onScrolled(int index, float value) {}
	
	@Override
	public Object collect(kotlinx.coroutines.flow.FlowCollector collector, kotlin.coroutines.Continuation continuation) {
		kotlin.jvm.internal.Ref.ObjectRef holder = new kotlin.jvm.internal.Ref.ObjectRef();
		// Each collection wraps the downstream collector with a fresh ObjectRef and the Mapper
		// from helper, then passes it to the object in context. COROUTINE_SUSPENDED is returned as
		// is so the caller suspends; any other result becomes Unit.
		Object result = ((h3_2) this.context).i(new flow.MappingCollector(holder, collector, (mapping.Mapper) this.helper), continuation);
		return result == kotlin.coroutines.intrinsics.CoroutineSingletons.COROUTINE_SUSPENDED ? result : kotlin.Unit.INSTANCE;
	}
	
	@Override
	public Object get() {
		// Kind 3 builds a data store on the blocking dispatcher from helper's provider, with a
		// SharedBridge corruption handler and a FileProducer for the application context;
		// checkNotNull throws if either input is null. Other kinds build an EventReporter from the
		// context and helper's recorder.
		switch (kind) {
			case 3: {
				Context appContext = (Context) ((di.InstanceHolder) this.context).value;
				kotlin.coroutines.CoroutineContext blockingDispatcher = (kotlin.coroutines.CoroutineContext) ((lazy.LazyProvider) this.helper).get();
				kotlin.jvm.internal.Intrinsics.checkNotNull(appContext, "appContext");
				kotlin.jvm.internal.Intrinsics.checkNotNull(blockingDispatcher, "blockingDispatcher");
				bridge.SharedBridge corruptionHandler = new bridge.SharedBridge(1, new datastore.DefaultValueFactory(0));
				kotlinx.coroutines.CoroutineScope coroutineScope = kotlinx.coroutines.CoroutineScopeKt.CoroutineScope(blockingDispatcher);
				datastore.FileProducer fileProducer = new datastore.FileProducer(appContext, 0);
				return datastore.StoreFactory.create(serialization.DataSerializer.INSTANCE, corruptionHandler, coroutineScope, fileProducer);
			}
			default: {
				Context appContext = (Context) ((di.InstanceHolder) this.context).value;
				Object recorder = ((bridge.SharedBridge) this.helper).get();
				return new reporting.EventReporter(appContext, (tasks.EventRecorder) recorder);
			}
		}
	}
	
	/**
	 * Returns the properties asset as a one-element list. It returns null if the asset is missing
	 * (logged at INFO) or unreadable or malformed (logged at ERROR). The stream is closed on both
	 * paths, and a close failure after an error is added to that error as suppressed.
	 * FileNotFoundException must be caught before its parent IOException.
	 */
	@Override
	public List loadDebugMeta() {
		ILogger logger = (ILogger) this.helper;
		AssetManager assets = ((Context) this.context).getAssets();
		try {
			BufferedInputStream in = new BufferedInputStream(assets.open("sentry-debug-meta.properties"));
			try {
				Properties properties = new Properties();
				properties.load(in);
				List singleton = Collections.singletonList(properties);
				in.close();
				return singleton;
			} catch (Throwable e) {
				try {
					in.close();
				} catch (Throwable closeError) {
					e.addSuppressed(closeError);
				}
				throw e;
			}
		} catch (FileNotFoundException e) {
			logger.log(SentryLevel.INFO, e, "%s file was not found.", "sentry-debug-meta.properties");
		} catch (IOException e) {
			logger.log(SentryLevel.ERROR, "Error getting Proguard UUIDs.", e);
		} catch (RuntimeException e) {
			logger.log(SentryLevel.ERROR, e, "%s file is malformed.", "sentry-debug-meta.properties");
		}
		return null;
	}
	
	@Override
	public void onComplete(playtasks.Task task) {
		// 当任务完成时，从任务映射列表中移除键值对
		((Map) ((h3_2) this.helper).l).remove((playtasks.TaskCompletionSource) this.context);
	}

	/**
	 * The first call with no bytes runs the loader in helper and caches its result in context. A
	 * null result is not cached, so the loader runs again on the next call, and a missing loader
	 * or null result yields an empty array.
	 */
	public byte[] getBytes() throws Exception {
		if (this.context == null) {
			Callable<byte[]> callable = (Callable<byte[]>) this.helper;
			if (callable != null) {
				this.context = callable.call();
			}
		}
		byte[] bytes = (byte[]) this.context;
		return bytes != null ? bytes : new byte[0];
	}

	/**
	 * Errors are classified only when CLASSIFY_TRIGGER_ERRORS is on and the error has a message;
	 * otherwise outcome stays 2. IllegalStateException, a garbage collected message or a
	 * ServiceUnavailableException give 1, and mark background restriction if the message contains
	 * Background. A SecurityException whose message does not end in READ_DEVICE_CONFIG gives 3.
	 */
	public void onTriggerRegistrationFailed(Throwable error) {
		TriggerUri trigger = (TriggerUri) this.context;
		TriggerRegistrar registrar = (TriggerRegistrar) this.helper;
		registrar.checkOnWorkerThread();
		registrar.registrationInProgress = false;
		MeasurementService service = (MeasurementService) registrar.service;
		// 1: 可重试错误, 2: 稍后重试, 3: 丢弃 URI
		int outcome = 2;
		MeasurementConfig measurementConfig = service.config;
		MeasurementLog log = service.log;
		if (measurementConfig.isEnabled(null, MeasurementFlags.CLASSIFY_TRIGGER_ERRORS)) {
			String message = error.getMessage();
			registrar.backgroundRestricted = false;
			if (message != null) {
				if ((error instanceof IllegalStateException) || message.contains("garbage collected") || error.getClass().getSimpleName().equals("ServiceUnavailableException")) {
					if (message.contains("Background")) {
						registrar.backgroundRestricted = true;
					}
					outcome = 1;
				} else if ((error instanceof SecurityException) && !message.endsWith("READ_DEVICE_CONFIG")) {
					outcome = 3;
				}
			}
		}
		// The switch is offset by one: case 0 handles outcome 1 and case 1 handles outcome 2.
		switch (outcome - 1) {
			case 0:
				MeasurementService.checkLog(log);
				log.warnLog.log("registerTriggerAsync failed with retriable error. Will try later. App ID, throwable", MeasurementLog.formatArg(service.getAppIdentity().getAppId()), MeasurementLog.formatArg(error.toString()));
				registrar.retryDelaySeconds = 1;
				registrar.pendingTriggers().add(trigger);
				return;
			case 1:
				registrar.pendingTriggers().add(trigger);
				// The trigger is queued before this check. Each scheduled retry doubles the delay,
				// giving 1, 2, 4 and 8 seconds. Once the delay exceeds MAX_RETRY_DELAY it resets
				// to 1, and the failure is only logged with no retry scheduled.
				if (registrar.retryDelaySeconds > ((Integer) MeasurementFlags.MAX_RETRY_DELAY.get(null)).intValue()) {
					registrar.retryDelaySeconds = 1;
					MeasurementService.checkLog(log);
					log.warnLog.log("registerTriggerAsync failed. May try later. App ID, throwable", MeasurementLog.formatArg(service.getAppIdentity().getAppId()), MeasurementLog.formatArg(error.toString()));
					return;
				}
				MeasurementService.checkLog(log);
				log.warnLog.log("registerTriggerAsync failed. App ID, delay in seconds, throwable", MeasurementLog.formatArg(service.getAppIdentity().getAppId()), MeasurementLog.formatArg(String.valueOf(registrar.retryDelaySeconds)), MeasurementLog.formatArg(error.toString()));
				int delay = registrar.retryDelaySeconds;
				if (registrar.retryTask == null) {
					registrar.retryTask = new RetryTask(registrar, service, 1);
				}
				// The long cast keeps the millisecond value from overflowing int.
				registrar.retryTask.schedule(((long) delay) * 1000);
				registrar.retryDelaySeconds += registrar.retryDelaySeconds;
				return;
			default:
				MeasurementService.checkLog(log);
				log.errorLog.log("registerTriggerAsync failed. Dropping URI. App ID, Throwable", MeasurementLog.formatArg(service.getAppIdentity().getAppId()), error);
				// A dropped trigger still records its source and timestamp through saveUriSources
				// before backoff resets and the next trigger is processed.
				saveUriSources();
				registrar.retryDelaySeconds = 1;
				registrar.processNextTrigger();
				return;
		}
	}

	/**
	 * Status 0 posts a TypefaceTask with the typeface, and any other status posts a task carrying
	 * that status. Both run on the thread of the Handler in helper, not the caller's.
	 */
	public void deliverFontResult(fonts.FontResult result) {
		Handler handler = (Handler) this.helper;
		bridge.SharedBridge callback = (bridge.SharedBridge) this.context;
		int status = result.status;
		if (status == 0) {
			handler.post(new fontdelivery.TypefaceTask(callback, 1, result.typeface));
		} else {
			handler.post(new androidx.emoji2.text.h_2(callback, status, 1));
		}
	}
    
	/**
	 * With a connector, this posts the request to the connector's handler and returns the task
	 * that its TaskCompletionSource will complete. Without one, it logs an error when that tag
	 * allows it and returns an already failed task holding a ReviewException with status code -1.
	 */
	public playtasks.TaskImpl requestReview() {
		Object[] logArgs = new Object[1];
		review.ReviewClient client = (review.ReviewClient) this.context;
		logArgs[0] = client.packageName;
		review.ReviewClient.logger.f("requestInAppReview (%s)", logArgs);
		reviewservice.ServiceConnector connector = client.connector;
		if (connector != null) {
			playtasks.TaskCompletionSource source = new playtasks.TaskCompletionSource();
			review.ReviewRequestTask request = new review.ReviewRequestTask(client, source, source);
			connector.getHandler().post(new reviewservice.ConnectorTask(connector, source, source, request));
			return source.task;
		}
		Object[] noArgs = new Object[0];
		if (Log.isLoggable("PlayCore", Log.ERROR)) {
			io.sentry.android.core.SentryLogcatAdapter.e("PlayCore", androidx.emoji2.text.q_2.h(review.ReviewClient.logger.k, "Play Store app is either not installed or not the official version", noArgs));
		}

		Locale locale = Locale.getDefault();
		Integer code = -1;
		HashMap messages = reviewcodes.ErrorCodes.messages;
		Integer errorCode = -1;
		String errorText = "";
		// errorText stays empty unless ErrorCodes.messages has an entry for -1; that message then
		// gets the code's name appended in parentheses.
		if (messages.containsKey(errorCode)) {
			StringBuilder sb = new StringBuilder();
			sb.append(messages.get(errorCode));
			sb.append(" (https://developer.android.com/reference/com/google/android/play/core/review/model/ReviewErrorCode.html#");
			sb.append(reviewcodes.ErrorCodes.names.get(errorCode));
			sb.append(")");
			errorText = sb.toString();
		}
		return helpers.TaskHelpers.failedTask(new reviewerror.ReviewException(new Status(-1, String.format(locale, "Review Error(%d): %s", code, errorText), null, null)));
	}

	// 覆写 toString
	@Override
	public String toString() {
		// Kind 6 prints context as the lower Insets and helper as the upper Insets; every other
		// kind uses Object's default.
		switch (this.kind) {
			case 6:  // Bounds
				return "Bounds{lower=" + ((androidx.core.graphics.Insets) this.context) + " upper=" + ((androidx.core.graphics.Insets) this.helper) + "}";
			default:
				return super.toString();
		}
	}
}
