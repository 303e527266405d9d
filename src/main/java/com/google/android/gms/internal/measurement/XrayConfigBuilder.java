package com.google.android.gms.internal.measurement;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import libXray.LibXray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's Xray config builders. The legacy builders fromLink, fromJson and fromSmartTemplate make
 * a config whose single inbound is a local SOCKS server on the given port; the share link's outbound
 * is tagged "proxy".
 */
public final class XrayConfigBuilder {
    private XrayConfigBuilder() {}

    /** Cleans a share link: surrounding space and any line breaks or tabs are dropped. */
    public static String cleanLink(String link) {
        return link == null ? "" : link.trim().replaceAll("[\\r\\n\\t]", "");
    }

    /** Post-processes a config before it is written: log file paths are dropped, logs stay in memory. */
    public static void dropLogFiles(JSONObject config) {
        JSONObject log = config.optJSONObject("log");
        if (log != null) {
            log.remove("access");
            log.remove("error");
        }
    }

    /** Legacy config for a share link. */
    public static String fromLink(int port, String link) throws JSONException {
        JSONObject config = new JSONObject();
        config.put("log", new JSONObject().put("loglevel", "warning"));
        config.put("inbounds", new JSONArray().put(socksInbound(port, false)));
        config.put("outbounds", new JSONArray().put(outbound(link)).put(direct()));
        config.put("routing", new JSONObject().put("domainStrategy", "AsIs").put("rules", new JSONArray()));
        dropLogFiles(config);
        return config.toString();
    }

    /** Legacy config from a full Xray JSON config: its inbounds give way to the SOCKS inbound on the port. */
    public static String fromJson(int port, String json) throws JSONException {
        JSONObject config = new JSONObject(json);
        config.put("inbounds", new JSONArray().put(socksInbound(port, false)));
        dropLogFiles(config);
        return config.toString();
    }

    /**
     * Legacy config from the smart template and a share link: the template's routing, DNS and other
     * outbounds are kept, its "proxy" outbound is the link's.
     */
    public static String fromSmartTemplate(String template, int port, String link) throws JSONException {
        JSONObject config = new JSONObject(template);
        JSONArray outbounds = new JSONArray().put(outbound(link));
        boolean hasDirect = false;
        JSONArray old = config.optJSONArray("outbounds");
        for (int i = 0; old != null && i < old.length(); i++) {
            JSONObject o = old.optJSONObject(i);
            if (o != null && !"proxy".equalsIgnoreCase(o.optString("tag"))) {
                hasDirect |= "direct".equalsIgnoreCase(o.optString("tag"));
                outbounds.put(o);
            }
        }
        if (!hasDirect) {
            outbounds.put(direct());
        }
        config.put("outbounds", outbounds);
        config.put("inbounds", new JSONArray().put(socksInbound(port, true)));
        dropLogFiles(config);
        return config.toString();
    }

    private static JSONObject socksInbound(int port, boolean sniffing) throws JSONException {
        JSONObject inbound = new JSONObject();
        inbound.put("tag", "socks");
        inbound.put("port", port);
        inbound.put("listen", "127.0.0.1");
        inbound.put("protocol", "socks");
        inbound.put("settings", new JSONObject().put("udp", true));
        if (sniffing) {
            inbound.put("sniffing", new JSONObject().put("enabled", true)
                    .put("destOverride", new JSONArray().put("http").put("tls")).put("routeOnly", true));
        }
        return inbound;
    }

    private static JSONObject direct() throws JSONException {
        return new JSONObject().put("protocol", "freedom").put("tag", "direct");
    }

    /** The link's outbound from LibXray, tagged "proxy"; a link LibXray cannot convert fails here. */
    private static JSONObject outbound(String link) throws JSONException {
        String request = Base64.encodeToString(cleanLink(link).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        String response = LibXray.convertShareLinksToXrayJson(request);
        if (response == null) {
            throw new JSONException("convertShareLinksToXrayJson returned null");
        }
        JSONObject r = new JSONObject(new String(Base64.decode(response, Base64.DEFAULT), StandardCharsets.UTF_8));
        if (!r.optBoolean("success", r.optBoolean("Success", false))) {
            throw new JSONException("share link not converted: " + r.optString("error", r.optString("Error", "")));
        }
        JSONObject outbound = r.getJSONObject("data").getJSONArray("outbounds").getJSONObject(0);
        outbound.put("tag", "proxy");
        return outbound;
    }
}
