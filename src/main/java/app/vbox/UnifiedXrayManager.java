package app.vbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import app.tasks.ContextCallback;

import com.google.android.gms.internal.measurement.XrayConfigBuilder;
import com.google.android.gms.internal.measurement.FlaggedValue;

import io.sentry.android.core.SentryLogcatAdapter;
import io.sentry.instrumentation.file.SentryFileOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;

import libXray.LibXray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import report.StartupTrace;
import tasks.ServiceTask;

public final class UnifiedXrayManager {
    private static final String TAG = "UnifiedXrayManager";
    private static final int PORT_BASE = 15000;
    private static final String CONFIG_NAME = "unified_config.json";
    private static final String REST_API_ADDRESS = "127.0.0.1:49227";
    private static final String OBSERVATORY_DEBUG_VARS_URL = "http://" + REST_API_ADDRESS + "/debug/vars";

    public static volatile UnifiedXrayManager instance;
    public static final Object lock = new Object();
    public static volatile Context appContext;
    public static volatile ContextCallback vpnServiceRef;

    public final ConcurrentHashMap<String, Integer> serverPorts = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, String> outboundTagToServerId = new ConcurrentHashMap<>();
    public final ArrayList<String> runningServers = new ArrayList<>();
    public final Set<String> balancedServerIds = Collections.newSetFromMap(new ConcurrentHashMap<>());
    public volatile boolean running = false;
    public volatile String runningSignature;
    public volatile String probeUrl = "https://cp.cloudflare.com/generate_204";
    public boolean serverTestMode = false;

    public static Context getContext() {
        return appContext != null ? appContext : App.getAppContext();
    }

    public static UnifiedXrayManager getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new UnifiedXrayManager();
                }
            }
        }
        return instance;
    }

    public static String buildSignature(HashSet<String> bestServerIds) {
        try {
            GenericWrapper prefs = GenericWrapper.getInstance();
            boolean smartEnabled = prefs.isSmartConnectionEnabled();
            SharedPreferences sharedPrefs = (SharedPreferences) prefs.context;
            String smartConfig = sharedPrefs.getString("smart_connection_config", null);
            String smartSignature = smartConfig != null ? smartConfig : "";
            String bestSignature = "";
            if (!bestServerIds.isEmpty()) {
                ArrayList<String> bestIds = new ArrayList<>(bestServerIds);
                Collections.sort(bestIds);
                bestSignature = "\u0000best=" + String.join(",", bestIds);
            }
            String signature = smartEnabled + "\u0000" + smartSignature + bestSignature;
            if (smartEnabled) {
                signature = signature + "\u0000" + datFileSizes();
            }
            return signature;
        } catch (Exception e) {
            return "?";
        }
    }

    /** Accepts either a bare servers array or an object with a "servers" array. */
    public static FlaggedValue parseServersJson(String json) throws JSONException {
        if (json == null) {
            throw new JSONException("null servers json");
        }
        if (json.trim().startsWith("{")) {
            JSONObject root = new JSONObject(json);
            boolean serverTest = root.optBoolean("vpnboxServerTest", false);
            if (!root.has("servers")) {
                throw new JSONException("unified json object must contain \"servers\" array");
            }
            return new FlaggedValue(root.getJSONArray("servers"), serverTest);
        }
        return new FlaggedValue(new JSONArray(json), false);
    }

    public final boolean ensureRunning(JSONArray servers, boolean isServerTest) {
        if (servers == null || servers.length() == 0) {
            SentryLogcatAdapter.w(TAG, "ensureUnifiedXray: empty servers");
            return false;
        }
        ArrayList<String> serverIds = new ArrayList<>();
        ArrayList<String> links = new ArrayList<>();
        HashSet<String> bestServers = new HashSet<>();
        for (int i = 0; i < servers.length(); i++) {
            try {
                JSONObject s = servers.getJSONObject(i);
                String link = s.optString("link");
                String sid = s.optString("id");
                if (sid == null || sid.isEmpty()) {
                    sid = s.optString("server_id");
                }
                if (sid == null || sid.isEmpty()) {
                    sid = link;
                }
                if (link != null && !link.isEmpty()) {
                    serverIds.add(sid);
                    links.add(link);
                    String mode = s.optString("mode", "");
                    if ("balancer".equalsIgnoreCase(mode)) {
                        bestServers.add(sid);
                    }
                }
            } catch (Exception e) {
                SentryLogcatAdapter.e(TAG, "parse server at " + i, e);
            }
        }
        if (serverIds.isEmpty()) {
            return false;
        }
        try {
            if (!isServerTest && ServerTestManager.getInstance().running.get()) {
                SentryLogcatAdapter.w(TAG, "ensureUnifiedXray: skipping full profile while server test running");
                return true;
            }
        } catch (Exception e) {
            SentryLogcatAdapter.w(TAG, "ensureUnifiedXray: test-running check", e);
        }
        synchronized (lock) {
            // The links are part of the signature, so a server whose link changed restarts Xray.
            String wantSignature = buildSignature(bestServers) + "\u0000" + links;
            if (running && runningServers.size() == serverIds.size()) {
                boolean same = true;
                for (int i = 0; i < serverIds.size(); i++) {
                    if (!serverIds.get(i).equals(runningServers.get(i))) {
                        same = false;
                        break;
                    }
                }
                if (same && Objects.equals(this.balancedServerIds, bestServers)) {
                    if (!Objects.equals(wantSignature, runningSignature) || isServerTest != this.serverTestMode) {
                        SentryLogcatAdapter.i(TAG, "Same server list but signature or server-test mode changed — restarting unified Xray");
                        stopXray();
                    } else {
                        SentryLogcatAdapter.d(TAG, "Unified Xray already running (serverTest=" + isServerTest + "), count=" + serverIds.size() + ", best=" + bestServers.size());
                        return true;
                    }
                }
            }
            if (running) {
                stopXray();
            }
            balancedServerIds.clear();
            balancedServerIds.addAll(bestServers);
            boolean started = startXray(serverIds, links, isServerTest);
            if (started) {
                runningServers.clear();
                runningServers.addAll(serverIds);
                serverPorts.clear();
                for (int i = 0; i < serverIds.size(); i++) {
                    serverPorts.put(serverIds.get(i), PORT_BASE + i);
                }
                running = true;
                runningSignature = wantSignature;
                this.serverTestMode = isServerTest;
            }
            return started;
        }
    }

    public final void stopXray() {
        synchronized (lock) {
            if (!running) {
                return;
            }
            try {
                LibXray.stopXray();
                StartupTrace.mark("after_unified_xray_stop");
                StartupTrace.send(getContext(), "after_unified_xray_stop", 0, null);
            } catch (Exception e) {
                SentryLogcatAdapter.e(TAG, "stopXray failed", e);
            }
            running = false;
            runningSignature = null;
            serverTestMode = false;
            serverPorts.clear();
            runningServers.clear();
        }
    }

    public final boolean startXray(ArrayList<String> serverIds, ArrayList<String> links, boolean isServerTest) {
        try {
            JSONObject config = buildConfig(serverIds, links, balancedServerIds, isServerTest);
            File filesDir = getContext().getFilesDir();
            File configFile = new File(filesDir, CONFIG_NAME);
            try (FileOutputStream writer = SentryFileOutputStream.Factory.create(new FileOutputStream(configFile), configFile)) {
                writer.write(config.toString().getBytes());
            }
            StartupTrace.mark("before_unified_xray_start");
            StartupTrace.send(getContext(), "before_unified_xray_start", serverIds.size(), null);
            long start = System.currentTimeMillis();
            JSONObject request = new JSONObject();
            request.put("datDir", filesDir.getAbsolutePath());
            request.put("configPath", configFile.getAbsolutePath());
            request.put("maxMemory", 64 * 1024 * 1024);
            String requestStr = Base64.encodeToString(request.toString().getBytes(), Base64.NO_WRAP);
            String response = LibXray.runXray(requestStr);
            long durationMs = System.currentTimeMillis() - start;
            if (response == null) {
                SentryLogcatAdapter.e(TAG, "runXray returned null");
                return false;
            }
            byte[] decodedBytes = Base64.decode(response, Base64.DEFAULT);
            JSONObject respJson = new JSONObject(new String(decodedBytes));
            boolean success = respJson.optBoolean("success", respJson.optBoolean("Success", false));
            if (!success) {
                String error = respJson.optString("error", respJson.optString("Error", "unknown"));
                SentryLogcatAdapter.e(TAG, "runXray failed: " + error);
                if (error != null) {
                    String lowerError = error.toLowerCase(Locale.ROOT);
                    boolean missingGeosite = lowerError.contains("code not found in geosite.dat: ru")
                            || lowerError.contains("failed to load geosite: ru")
                            || lowerError.contains("code not found in geosite.dat: geolocation-ru")
                            || lowerError.contains("failed to load geosite: geolocation-ru")
                            || lowerError.contains("list not found in geosite.dat: category-ads-all");
                    if (missingGeosite) {
                        SentryLogcatAdapter.w(TAG, "runXray: missing geosite entry, normalizing geosite aliases and retrying once");
                        boolean rewritten = rewriteKnownGeositeAliases(config);
                        boolean stripped = stripKnownFragileGeositeRules(config);
                        // With the aliases already rewritten and no ads rule, the geoip fallback
                        // below is the first retry.
                        boolean degraded = !rewritten && !stripped && lowerError.contains("geolocation-ru")
                                && degradeRuGeositeRulesToGeoip(config);
                        if (rewritten || stripped || degraded) {
                            FileOutputStream fos = new FileOutputStream(configFile, false);
                            try (FileOutputStream writer2 = SentryFileOutputStream.Factory.create(fos, configFile)) {
                                writer2.write(config.toString().getBytes());
                            }
                            String retryResponse = LibXray.runXray(requestStr);
                            if (retryResponse != null) {
                                byte[] retryBytes = Base64.decode(retryResponse, Base64.DEFAULT);
                                JSONObject retryJson = new JSONObject(new String(retryBytes));
                                boolean retrySuccess = retryJson.optBoolean("success", retryJson.optBoolean("Success", false));
                                if (retrySuccess) {
                                    success = true;
                                    SentryLogcatAdapter.i(TAG, "runXray retry successful after geosite normalization");
                                } else {
                                    String retryError = retryJson.optString("error", retryJson.optString("Error", "unknown"));
                                    SentryLogcatAdapter.e(TAG, "runXray retry failed: " + retryError);
                                    if (retryError != null) {
                                        String lowerRetryError = retryError.toLowerCase(Locale.ROOT);
                                        boolean retryMissingGeolocationRu = lowerRetryError.contains("code not found in geosite.dat: geolocation-ru")
                                                || lowerRetryError.contains("failed to load geosite: geolocation-ru")
                                                || lowerRetryError.contains("code not found in geosite.dat: ru")
                                                || lowerRetryError.contains("failed to load geosite: ru");
                                        if (retryMissingGeolocationRu && degradeRuGeositeRulesToGeoip(config)) {
                                            fos = new FileOutputStream(configFile, false);
                                            try (FileOutputStream writer2 = SentryFileOutputStream.Factory.create(fos, configFile)) {
                                                writer2.write(config.toString().getBytes());
                                            }
                                            String secondRetryResponse = LibXray.runXray(requestStr);
                                            if (secondRetryResponse == null) {
                                                SentryLogcatAdapter.e(TAG, "runXray second retry returned null");
                                            } else {
                                                byte[] secondRetryBytes = Base64.decode(secondRetryResponse, Base64.DEFAULT);
                                                JSONObject secondRetryJson = new JSONObject(new String(secondRetryBytes));
                                                boolean secondRetrySuccess = secondRetryJson.optBoolean("success", secondRetryJson.optBoolean("Success", false));
                                                if (secondRetrySuccess) {
                                                    success = true;
                                                    SentryLogcatAdapter.i(TAG, "runXray retry successful after RU geosite -> geoip fallback");
                                                } else {
                                                    String secondRetryError = secondRetryJson.optString("error", secondRetryJson.optString("Error", "unknown"));
                                                    SentryLogcatAdapter.e(TAG, "runXray second retry failed: " + secondRetryError);
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                SentryLogcatAdapter.e(TAG, "runXray retry returned null");
                            }
                        }
                    }
                }
                if (!success) {
                    return false;
                }
            }
            StartupTrace.mark("after_unified_xray_start");
            JSONObject metadata = new JSONObject();
            metadata.put("xray_start_ms", durationMs);
            StartupTrace.send(getContext(), "after_unified_xray_start", serverIds.size(), metadata);
            SentryLogcatAdapter.i(TAG, "Unified Xray started, servers=" + serverIds.size() + " ports " + PORT_BASE + ".." + (PORT_BASE + serverIds.size() - 1));
            return true;
        } catch (Exception e) {
            SentryLogcatAdapter.e(TAG, "startUnifiedXray failed", e);
            return false;
        }
    }

    public final JSONObject buildConfig(ArrayList<String> serverIds, ArrayList<String> links, Set<String> balancedServerIds, boolean isServerTest) throws JSONException {
        JSONObject config = new JSONObject();
        JSONArray inbounds = new JSONArray();
        JSONArray outbounds = new JSONArray();
        JSONArray rules = new JSONArray();
        JSONObject log = new JSONObject();
        log.put("loglevel", "none");
        config.put("log", log);
        Set<String> safeBalancedIds = isServerTest ? Collections.emptySet() : balancedServerIds;
        ArrayList<String> proxyTags = new ArrayList<>();
        HashMap<Integer, Boolean> balanced = new HashMap<>();
        for (int i = 0; i < serverIds.size(); i++) {
            balanced.put(i, safeBalancedIds != null && safeBalancedIds.contains(serverIds.get(i)));
        }
        outboundTagToServerId.clear();
        // One local SOCKS inbound per server; balanced servers route to a balancer instead of their own outbound.
        for (int i = 0; i < links.size(); i++) {
            String tag = "proxy_" + i;
            JSONObject inbound = new JSONObject();
            inbound.put("port", PORT_BASE + i);
            inbound.put("listen", "127.0.0.1");
            inbound.put("protocol", "socks");
            inbound.put("tag", "in_" + i);
            JSONObject inboundSettings = new JSONObject();
            inboundSettings.put("udp", true);
            inbound.put("settings", inboundSettings);
            inbounds.put(inbound);
            if (Boolean.TRUE.equals(balanced.get(i))) {
                String balancerTag = "balancer_" + i;
                JSONObject balancerRule = new JSONObject();
                balancerRule.put("type", "field");
                balancerRule.put("inboundTag", "in_" + i);
                balancerRule.put("balancerTag", balancerTag);
                rules.put(balancerRule);
            } else {
                try {
                    String linkStr = links.get(i);
                    String cleanedLink = XrayConfigBuilder.cleanLink(linkStr);
                    byte[] linkBytes = cleanedLink.getBytes();
                    String linkVal = Base64.encodeToString(linkBytes, Base64.NO_WRAP);
                    String converted = LibXray.convertShareLinksToXrayJson(linkVal);
                    if (converted != null) {
                        byte[] data = Base64.decode(converted, Base64.DEFAULT);
                        JSONObject resp = new JSONObject(new String(data));
                        JSONArray outs = resp.getJSONObject("data").getJSONArray("outbounds");
                        JSONObject outbound = outs.getJSONObject(0);
                        outbound.put("tag", tag);
                        outbounds.put(outbound);
                        proxyTags.add(tag);
                        outboundTagToServerId.put(tag, serverIds.get(i));
                        JSONObject proxyRule = new JSONObject();
                        proxyRule.put("type", "field");
                        proxyRule.put("inboundTag", "in_" + i);
                        proxyRule.put("outboundTag", tag);
                        rules.put(proxyRule);
                    }
                } catch (Exception e) {
                    SentryLogcatAdapter.w(TAG, "outbound for server " + i + " failed", e);
                }
            }
        }
        JSONObject direct = new JSONObject();
        direct.put("protocol", "freedom");
        direct.put("tag", "direct");
        outbounds.put(direct);
        boolean smartEnabled = GenericWrapper.getInstance().isSmartConnectionEnabled();
        SharedPreferences prefs = (SharedPreferences) GenericWrapper.getInstance().context;
        String smartConfig = prefs.getString("smart_connection_config", null);
        if (smartEnabled && smartConfig != null && !smartConfig.trim().isEmpty()) {
            File geoip = new File(getContext().getFilesDir(), "geoip.dat");
            File geosite = new File(getContext().getFilesDir(), "geosite.dat");
            if (!geoip.exists() || geoip.length() == 0 || !geosite.exists() || geosite.length() == 0) {
                SentryLogcatAdapter.d(TAG, "Smart enabled but geoip/geosite missing, skip smart rules");
                smartEnabled = false;
            }
        }
        JSONArray templateRules = null;
        JSONArray templateRoutingRules = null;
        String smartDomainStrategy = null;
        JSONObject smartRouting = null;
        JSONObject smartJson = null;
        if (smartEnabled && smartConfig != null && !smartConfig.trim().isEmpty()) {
            try {
                smartJson = new JSONObject(smartConfig);
                smartRouting = smartJson.optJSONObject("routing");
                if (smartRouting != null) {
                    if (smartRouting.has("domainStrategy")) {
                        smartDomainStrategy = smartRouting.optString("domainStrategy", "AsIs");
                    }
                    templateRoutingRules = smartRouting.optJSONArray("rules");
                    if (templateRoutingRules != null && templateRoutingRules.length() > 0) {
                        templateRules = new JSONArray();
                        for (int i = 0; i < templateRoutingRules.length(); i++) {
                            JSONObject tmplRule = templateRoutingRules.optJSONObject(i);
                            if (tmplRule != null) {
                                String tmplOutbound = tmplRule.optString("outboundTag", "");
                                if (!"proxy".equalsIgnoreCase(tmplOutbound)) {
                                    rewriteRuGeositeAlias(tmplRule);
                                    templateRules.put(tmplRule);
                                }
                            }
                        }
                        if (templateRules.length() > 0) {
                            SentryLogcatAdapter.d(TAG, "Smart routing: prepend " + templateRules.length() + " rules from template");
                        }
                    }
                }
                JSONArray tmplOutbounds = smartJson.optJSONArray("outbounds");
                if (tmplOutbounds != null) {
                    for (int i = 0; i < tmplOutbounds.length(); i++) {
                        JSONObject templateOutbound = tmplOutbounds.optJSONObject(i);
                        if (templateOutbound != null) {
                            String templateTag = templateOutbound.optString("tag", "");
                            if (!"proxy".equalsIgnoreCase(templateTag)) {
                                if ("direct".equalsIgnoreCase(templateTag)) {
                                    JSONObject tmplSettings = templateOutbound.optJSONObject("settings");
                                    if (tmplSettings != null) {
                                        direct.put("settings", tmplSettings);
                                    }
                                } else {
                                    outbounds.put(templateOutbound);
                                }
                            }
                        }
                    }
                }
                if (smartJson.has("dns")) {
                    config.put("dns", smartJson.get("dns"));
                }
            } catch (Exception e) {
                SentryLogcatAdapter.w(TAG, "Smart template merge failed, using base config", e);
                smartJson = null;
                smartRouting = null;
            }
        }
        if (templateRules != null && templateRules.length() > 0) {
            for (int i = 0; i < inbounds.length(); i++) {
                inbounds.getJSONObject(i).put("sniffing", new JSONObject()
                        .put("enabled", true)
                        .put("destOverride", new JSONArray().put("http").put("tls"))
                        .put("routeOnly", true));
            }
        }
        JSONObject routing = new JSONObject();
        routing.put("domainStrategy", smartDomainStrategy != null ? smartDomainStrategy : "AsIs");
        if (smartRouting != null) {
            if (smartRouting.has("domainMatcher")) {
                routing.put("domainMatcher", smartRouting.get("domainMatcher"));
            }
            if (smartRouting.has("balancers") && !isServerTest) {
                routing.put("balancers", smartRouting.get("balancers"));
            }
        }
        JSONArray finalRules = rules;
        if (templateRules != null && templateRules.length() > 0) {
            finalRules = new JSONArray();
            for (int i = 0; i < templateRules.length(); i++) {
                finalRules.put(templateRules.get(i));
            }
            for (int i = 0; i < rules.length(); i++) {
                finalRules.put(rules.get(i));
            }
        }
        routing.put("rules", finalRules);
        boolean isBestMode = safeBalancedIds != null && !safeBalancedIds.isEmpty();
        if (!isServerTest && !proxyTags.isEmpty()) {
            JSONArray subjectSelector = new JSONArray();
            for (String tag : proxyTags) {
                subjectSelector.put(tag);
            }
            JSONObject burst = config.optJSONObject("burstObservatory");
            if (burst == null && smartJson != null) {
                burst = smartJson.optJSONObject("burstObservatory");
            }
            if (burst == null) {
                burst = new JSONObject();
            }
            JSONArray existingSelectors = burst.optJSONArray("subjectSelector");
            if (existingSelectors != null) {
                for (int i = 0; i < existingSelectors.length(); i++) {
                    String s = existingSelectors.optString(i);
                    boolean exists = false;
                    int j = 0;
                    while (true) {
                        if (j >= subjectSelector.length()) {
                            break;
                        }
                        if (!s.equals(subjectSelector.optString(j))) {
                            j++;
                        } else {
                            exists = true;
                            break;
                        }
                    }
                    if (!exists) {
                        subjectSelector.put(s);
                    }
                }
            }
            burst.put("subjectSelector", subjectSelector);
            int selectorSize = subjectSelector.length();
            JSONObject pingConfig = burst.optJSONObject("pingConfig");
            if (pingConfig == null) {
                pingConfig = new JSONObject();
            }
            String probe = probeUrl;
            String destination = (probe == null || probe.isEmpty()) ? "https://cp.cloudflare.com/generate_204" : probe;
            if (!pingConfig.has("destination")) {
                pingConfig.put("destination", destination);
            }
            if (!pingConfig.has("connectivity")) {
                pingConfig.put("connectivity", "");
            }
            // Probe less often and with fewer samples as the number of subjects grows.
            if (!pingConfig.has("interval")) {
                int safeSize = Math.max(1, selectorSize);
                String interval = safeSize <= 25 ? "2m" : safeSize <= 60 ? "3m" : safeSize <= 120 ? "5m" : safeSize <= 200 ? "6m" : "8m";
                pingConfig.put("interval", interval);
            }
            if (!pingConfig.has("sampling")) {
                int safeSize = Math.max(1, selectorSize);
                pingConfig.put("sampling", safeSize <= 40 ? 8 : safeSize <= 120 ? 7 : 6);
            }
            if (!pingConfig.has("timeout")) {
                pingConfig.put("timeout", "5s");
            }
            if (!pingConfig.has("httpMethod")) {
                pingConfig.put("httpMethod", "HEAD");
            }
            burst.put("pingConfig", pingConfig);
            config.put("burstObservatory", burst);
            config.remove("observatory");
            SentryLogcatAdapter.i(TAG, "burstObservatory: subjects=" + selectorSize + ", destination=" + pingConfig.optString("destination", "") + ", interval=" + pingConfig.optString("interval", "") + ", sampling=" + pingConfig.optInt("sampling", 0) + ", balancer_mode=" + isBestMode);
        }
        if (!isServerTest && isBestMode && !proxyTags.isEmpty()) {
            JSONArray balancers = routing.optJSONArray("balancers");
            if (balancers == null) {
                balancers = new JSONArray();
            }
            Set<String> existingBalancerTags = new HashSet<>();
            for (int i = 0; i < balancers.length(); i++) {
                JSONObject b = balancers.optJSONObject(i);
                if (b != null) {
                    existingBalancerTags.add(b.optString("tag"));
                }
            }
            JSONArray selectorTags = new JSONArray();
            for (String tag : proxyTags) {
                selectorTags.put(tag);
            }
            for (int i = 0; i < serverIds.size(); i++) {
                if (Boolean.TRUE.equals(balanced.get(i))) {
                    String balancerTag = "balancer_" + i;
                    if (!existingBalancerTags.contains(balancerTag)) {
                        JSONObject balancer = new JSONObject();
                        balancer.put("tag", balancerTag);
                        balancer.put("selector", selectorTags);
                        JSONObject strategy = new JSONObject();
                        strategy.put("type", "leastPing");
                        balancer.put("strategy", strategy);
                        balancers.put(balancer);
                    }
                }
            }
            routing.put("balancers", balancers);
            SentryLogcatAdapter.i(TAG, "best-mode: balancers added=" + balancedServerIds.size());
        }
        config.put("inbounds", inbounds);
        config.put("outbounds", outbounds);
        config.put("routing", routing);
        JSONObject metricsInbound = config.optJSONObject("metrics");
        if (metricsInbound == null) {
            metricsInbound = new JSONObject();
        }
        metricsInbound.put("tag", "metrics");
        metricsInbound.put("listen", REST_API_ADDRESS);
        config.put("metrics", metricsInbound);
        if (!config.has("stats")) {
            config.put("stats", new JSONObject());
        }
        if (smartJson != null) {
            String[] keysToCopy = {"fakedns", "policy", "burstObservatory", "observatory", "reverse", "stats"};
            for (String key : keysToCopy) {
                if (isServerTest && ("observatory".equals(key) || "burstObservatory".equals(key))) {
                    continue;
                } else if (smartJson.has(key) && !config.has(key)) {
                    config.put(key, smartJson.get(key));
                }
            }
        }
        if (!isServerTest && config.has("burstObservatory")) {
            config.remove("observatory");
        }
        XrayConfigBuilder.dropLogFiles(config);
        return config;
    }

    public static int rewriteRuGeositeAlias(JSONObject rule) {
        JSONArray domain = rule.optJSONArray("domain");
        if (domain == null) {
            return 0;
        }
        int changed = 0;
        for (int i = 0; i < domain.length(); i++) {
            String token = String.valueOf(domain.opt(i));
            String lower = token.toLowerCase(Locale.ROOT);
            if ("geosite:ru".equals(lower)) {
                try {
                    domain.put(i, "geosite:geolocation-ru");
                    changed++;
                } catch (Exception ignored) {
                }
            }
        }
        return changed;
    }

    public static boolean rewriteKnownGeositeAliases(JSONObject config) {
        try {
            JSONObject routing = config.optJSONObject("routing");
            if (routing == null) {
                return false;
            }
            JSONArray rules = routing.optJSONArray("rules");
            if (rules == null) {
                return false;
            }
            int rewritten = 0;
            for (int i = 0; i < rules.length(); i++) {
                JSONObject r = rules.optJSONObject(i);
                if (r != null) {
                    rewritten += rewriteRuGeositeAlias(r);
                }
            }
            if (rewritten > 0) {
                SentryLogcatAdapter.w(TAG, "rewriteKnownGeositeAliases: rewrote domains=" + rewritten);
                return true;
            }
            return false;
        } catch (Exception e) {
            SentryLogcatAdapter.w(TAG, "rewriteKnownGeositeAliases failed", e);
            return false;
        }
    }

    public static boolean stripKnownFragileGeositeRules(JSONObject config) {
        try {
            JSONObject routing = config.optJSONObject("routing");
            if (routing == null) {
                return false;
            }
            JSONArray rules = routing.optJSONArray("rules");
            if (rules == null) {
                return false;
            }
            JSONArray filtered = new JSONArray();
            int removed = 0;
            for (int i = 0; i < rules.length(); i++) {
                JSONObject r = rules.optJSONObject(i);
                if (r != null) {
                    JSONArray domain = r.optJSONArray("domain");
                    boolean containsMissingCategory = false;
                    if (domain != null) {
                        for (int j = 0; j < domain.length(); j++) {
                            String token = String.valueOf(domain.opt(j)).toLowerCase(Locale.ROOT);
                            if (token.contains("geosite:category-ads-all")) {
                                containsMissingCategory = true;
                                break;
                            }
                        }
                    }
                    if (containsMissingCategory) {
                        removed++;
                    } else {
                        filtered.put(r);
                    }
                }
            }
            if (removed > 0) {
                routing.put("rules", filtered);
                SentryLogcatAdapter.w(TAG, "stripKnownFragileGeositeRules: removed rules=" + removed);
                return true;
            }
            return false;
        } catch (Exception e) {
            SentryLogcatAdapter.w(TAG, "stripKnownFragileGeositeRules failed", e);
            return false;
        }
    }

    public static boolean degradeRuGeositeRulesToGeoip(JSONObject config) {
        try {
            JSONObject routing = config.optJSONObject("routing");
            if (routing == null) {
                return false;
            }
            JSONArray rules = routing.optJSONArray("rules");
            if (rules == null) {
                return false;
            }
            int changed = 0;
            for (int i = 0; i < rules.length(); i++) {
                JSONObject r = rules.optJSONObject(i);
                if (r != null && degradeSingleRuleRuGeositeToGeoip(r)) {
                    changed++;
                }
            }
            if (changed > 0) {
                SentryLogcatAdapter.w(TAG, "degradeRuGeositeRulesToGeoip: updated rules=" + changed);
                return true;
            }
            return false;
        } catch (Exception e) {
            SentryLogcatAdapter.w(TAG, "degradeRuGeositeRulesToGeoip failed", e);
            return false;
        }
    }

    public static boolean degradeSingleRuleRuGeositeToGeoip(JSONObject rule) {
        JSONArray domain = rule.optJSONArray("domain");
        if (domain == null || domain.length() == 0) {
            return false;
        }
        JSONArray keptDomains = new JSONArray();
        boolean hasGeositeRu = false;
        for (int i = 0; i < domain.length(); i++) {
            String d = String.valueOf(domain.opt(i));
            String k = d.toLowerCase(Locale.ROOT);
            if ("geosite:ru".equals(k) || "geosite:geolocation-ru".equals(k)) {
                hasGeositeRu = true;
            } else {
                keptDomains.put(d);
            }
        }
        if (!hasGeositeRu) {
            return false;
        }
        try {
            if (keptDomains.length() > 0) {
                rule.put("domain", keptDomains);
            } else {
                rule.remove("domain");
            }
            JSONArray ip = rule.optJSONArray("ip");
            if (ip == null) {
                ip = new JSONArray();
            }
            boolean hasGeoip = false;
            for (int i = 0; i < ip.length(); i++) {
                String v = String.valueOf(ip.opt(i)).toLowerCase(Locale.ROOT);
                if ("geoip:ru".equals(v)) {
                    hasGeoip = true;
                    break;
                }
            }
            if (!hasGeoip) {
                ip.put("geoip:ru");
            }
            rule.put("ip", ip);
            return true;
        } catch (Exception e) {
            SentryLogcatAdapter.w(TAG, "degradeSingleRuleRuGeositeToGeoip failed", e);
            return false;
        }
    }

    public static String datFileSizes() {
        String result = "-1|-1";
        try {
            Context ctx = getContext();
            if (ctx == null) {
                return result;
            }
            File dir = ctx.getFilesDir();
            File geoip = new File(dir, "geoip.dat");
            File geosite = new File(dir, "geosite.dat");
            long geoipSize = (geoip.exists() && geoip.length() > 0) ? geoip.length() : -1;
            long geositeSize = (geosite.exists() && geosite.length() > 0) ? geosite.length() : -1;
            return geoipSize + "|" + geositeSize;
        } catch (Exception e) {
            return result;
        }
    }

    public final JSONObject getObservatoryServerResults() {
        JSONObject out = new JSONObject();
        if (!running) {
            SentryLogcatAdapter.i(TAG, "getObservatoryServerResults: skip (unified Xray not running)");
            return out;
        }
        try {
            String body = null;
            // Ask the VPN service for the metrics page first; fall back to LibXray.queryStats.
            ContextCallback cb = vpnServiceRef;
            if (cb != null) {
                try {
                    VpnTunnelService service = (VpnTunnelService) cb.target;
                    try {
                        body = service.executor.submit(new ServiceTask(3, service)).get(15L, TimeUnit.SECONDS);
                    } catch (ExecutionException e) {
                        Throwable cause = e.getCause();
                        SentryLogcatAdapter.w("VpnTunnelService", "fetchLocalDebugVars failed", cause != null ? cause : e);
                    } catch (Exception e) {
                        SentryLogcatAdapter.w("VpnTunnelService", "fetchLocalDebugVars failed", e);
                    }
                } catch (Throwable t) {
                    SentryLogcatAdapter.w(TAG, "getObservatoryServerResults: fetcher", t);
                }
            }
            if (body == null || body.isEmpty()) {
                byte[] urlBytes = OBSERVATORY_DEBUG_VARS_URL.getBytes(StandardCharsets.UTF_8);
                String urlB64 = Base64.encodeToString(urlBytes, Base64.NO_WRAP);
                String resp = LibXray.queryStats(urlB64);
                if (resp == null || resp.isEmpty()) {
                    SentryLogcatAdapter.d(TAG, "getObservatoryServerResults: queryStats empty");
                    return out;
                }
                JSONObject r = new JSONObject(new String(Base64.decode(resp, Base64.DEFAULT)));
                if (!r.optBoolean("success", r.optBoolean("Success", false))) {
                    String errStr = r.optString("error", r.optString("Error", ""));
                    SentryLogcatAdapter.d(TAG, "getObservatoryServerResults: queryStats not success err=" + errStr);
                    return out;
                }
                body = r.optString("data", r.optString("Data", ""));
            }
            if (body == null || body.isEmpty()) {
                SentryLogcatAdapter.d(TAG, "getObservatoryServerResults: empty body");
                return out;
            }
            JSONObject root = parseObservatory(body);
            if (root == null) {
                String clip = body.length() > 280 ? body.substring(0, 280) + "…" : body;
                SentryLogcatAdapter.i(TAG, "getObservatoryServerResults: observatory=null after parse attempts, head=" + clip);
                return out;
            }
            JSONArray status = root.optJSONArray("status");
            ArrayList<JSONObject> items = new ArrayList<>();
            if (status != null) {
                for (int i = 0; i < status.length(); i++) {
                    JSONObject st = status.optJSONObject(i);
                    if (st != null) {
                        items.add(st);
                    }
                }
            } else {
                // Keyed form: entries without an outbound tag take their key as the tag.
                Iterator<String> keys = root.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    JSONObject st = root.optJSONObject(key);
                    if (st == null) {
                        continue;
                    }
                    try {
                        if (st.optString("outboundTag", "").isEmpty() && st.optString("outbound_tag", "").isEmpty()
                                && st.optString("OutboundTag", "").isEmpty()) {
                            JSONObject copy = new JSONObject(st.toString());
                            copy.put("outboundTag", key);
                            items.add(copy);
                        } else {
                            items.add(st);
                        }
                    } catch (JSONException e) {
                        items.add(st);
                    }
                }
            }
            if (items.isEmpty()) {
                SentryLogcatAdapter.d(TAG, "getObservatoryServerResults: no status entries");
                return out;
            }
            for (JSONObject item : items) {
                String outboundTag = item.optString("outboundTag", item.optString("outbound_tag", item.optString("OutboundTag", "")));
                if (!outboundTag.isEmpty()) {
                    String sid = outboundTagToServerId.get(outboundTag);
                    if (sid != null && !sid.isEmpty()) {
                        long delay = item.has("delay") ? item.optLong("delay", -1L) : item.optLong("Delay", -1L);
                        boolean alive = item.has("alive") ? item.optBoolean("alive", false) : item.has("Alive") ? item.optBoolean("Alive", false) : delay >= 0;
                        JSONObject rec = new JSONObject();
                        if (alive && delay >= 0) {
                            rec.put("time", delay);
                        } else {
                            rec.put("time", JSONObject.NULL);
                            rec.put("error", "observatory");
                        }
                        out.put(sid, rec);
                    }
                }
            }
            if (out.length() > 0) {
                SentryLogcatAdapter.i(TAG, "getObservatoryServerResults: mapped servers=" + out.length() + ", source_items=" + items.size());
            } else if (!items.isEmpty()) {
                SentryLogcatAdapter.i(TAG, "getObservatoryServerResults: mapped=0, items=" + items.size() + ", outboundTagToServerId.size=" + outboundTagToServerId.size() + " (теги из metrics не совпали с proxy_*)");
            } else {
                SentryLogcatAdapter.i(TAG, "getObservatoryServerResults: mapped=0, source_items=0");
            }
        } catch (Exception e) {
            SentryLogcatAdapter.w(TAG, "getObservatoryServerResults failed", e);
        }
        return out;
    }

    /**
     * Extracts the "observatory" object from a metrics body: strict JSON first, then a lenient
     * tree parse, then a brace-matching scan of the raw text.
     */
    public static JSONObject parseObservatory(String body) {
        if (body.isEmpty()) {
            return null;
        }
        try {
            JSONObject root = new JSONObject(body);
            JSONObject direct = root.optJSONObject("observatory");
            if (direct != null) {
                return direct;
            }
            String obsStr = root.optString("observatory", "");
            if (obsStr.startsWith("{")) {
                try {
                    return new JSONObject(obsStr);
                } catch (JSONException ignored) {
                }
            }
        } catch (JSONException e) {
            SentryLogcatAdapter.i(TAG, "metrics root JSONObject failed (try Gson): " + e.getMessage());
        }
        try {
            JsonReader reader = new JsonReader(new StringReader(body));
            reader.setStrictness(Strictness.LENIENT);
            JsonElement rootEl = JsonParser.parseReader(reader);
            JsonObject rootObj = rootEl.getAsJsonObject();
            JsonElement el = rootObj.get("observatory");
            if (el == null || el instanceof JsonNull) {
                return null;
            }
            if (el instanceof JsonObject) {
                return new JSONObject(el.getAsJsonObject().toString());
            }
            if ((el instanceof JsonPrimitive) && el.getAsJsonPrimitive().isString()) {
                String s = el.getAsString().trim();
                if (s.startsWith("{")) {
                    return new JSONObject(s);
                }
            }
        } catch (JsonParseException | JSONException | IllegalStateException e) {
            SentryLogcatAdapter.i(TAG, "metrics Gson observatory path failed: " + e.getMessage());
        }
        String subExtracted = null;
        int keyAt = body.indexOf("\"observatory\"");
        if (keyAt >= 0) {
            int colon = body.indexOf(':', keyAt + 13);
            if (colon >= 0) {
                int brace = colon + 1;
                while (brace < body.length() && Character.isWhitespace(body.charAt(brace))) {
                    brace++;
                }
                if (brace < body.length() && body.charAt(brace) == '{') {
                    // Match braces outside of string literals to find the end of the object.
                    int depth = 0;
                    boolean inStr = false;
                    boolean esc = false;
                    for (int i = brace; i < body.length(); i++) {
                        char ch = body.charAt(i);
                        if (inStr) {
                            if (esc) {
                                esc = false;
                            } else if (ch == '\\') {
                                esc = true;
                            } else if (ch == '\"') {
                                inStr = false;
                            }
                        } else if (ch == '\"') {
                            inStr = true;
                        } else if (ch == '{') {
                            depth++;
                        } else if (ch == '}') {
                            depth--;
                            if (depth == 0) {
                                subExtracted = body.substring(brace, i + 1);
                                break;
                            }
                        }
                    }
                }
            }
        }
        if (subExtracted != null) {
            try {
                return new JSONObject(subExtracted);
            } catch (JSONException e) {
                SentryLogcatAdapter.i(TAG, "observatory substring JSONObject failed: " + e.getMessage());
                return null;
            }
        }
        return null;
    }
}
