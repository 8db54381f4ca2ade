/*
 * Collects the settings of one HTTP request through chainable setters: method, query params,
 * headers, timeouts, JSON skip nodes and caching. as wraps this object in an HTTPTransfer that
 * reads these fields directly, and done runs it at once as a String. Params are read into the url
 * when the transfer is built, but headers, timeouts and skip nodes are read later, so changing
 * them after as still affects that transfer's done.
 */
package com.aigestudio.pandora;

import android.os.Build;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * ┌───────────────────────────────────────────────────────────────────────────────┐ <br>
 * │ HTTP数据传送
 * └───────────────────────────────────────────────────────────────────────────────┘
 */
public final class HTTPTransferable extends BaseTransferable<String> {
    private static final String USER_AGENT;

    boolean cacheEnabled;
    final Map<String, String> params = new HashMap<>();
    final Map<String, String> headers = new HashMap<>();
    final LinkedList<String> jsonSkipNodes = new LinkedList<>();
    /**
     * Passed as-is to setRequestMethod; only "GET" gets params in the url.
     */
    String method = "GET";
    String key = null;
    /**
     * Milliseconds, as HttpURLConnection takes them; 0 there means no limit.
     */
    int readTimeout = 5000;
    int connectTimeout = 5000;

    static {
        StringBuilder ua = new StringBuilder();
        boolean validVersion = !TextUtils.isEmpty(android.os.Build.VERSION.RELEASE);
        boolean validId = !TextUtils.isEmpty(android.os.Build.ID);
        boolean validModel = "REL".equals(android.os.Build.VERSION.CODENAME) && !TextUtils.isEmpty
                (android.os.Build.MODEL);
        ua.append("Pandora");
        if (validVersion) ua.append("/").append(android.os.Build.VERSION.RELEASE);
        ua.append(" (Linux; U; Android");
        if (validVersion) ua.append(" ").append(android.os.Build.VERSION.RELEASE);
        if (validModel || validId) {
            ua.append(";");
            if (validModel) ua.append(" ").append(android.os.Build.MODEL);
            if (validId) ua.append(" Build/").append(android.os.Build.ID);
        }
        ua.append(")");
        USER_AGENT = ua.toString();
    }

    HTTPTransferable(String source) {
        super(source);
        // headers is a HashMap, so addProperty must use the same case to replace a default:
        // "Accept" becomes a separate entry next to "accept".
        this.headers.put("accept", "*/*");
        this.headers.put("connection", "Keep-Alive");
        this.headers.put("Charset", "UTF-8");
        this.headers.put("Accept-Encoding", "identity");
        this.headers.put("Accept-Ranges", "bytes");
        this.headers.put("Range", "bytes=0-");
        this.headers.put("User-Agent", USER_AGENT);
    }

    /**
     * Nodes apply in insertion order, each one level deeper; adding the same node twice descends
     * twice.
     */
    public HTTPTransferable addJsonSkipNode(String node) {
        this.jsonSkipNodes.add(node);
        return this;
    }

    public HTTPTransferable addParam(String key, String value) {
        this.params.put(key, value);
        return this;
    }

    /**
     * putAll replaces values of keys that are already present.
     */
    public HTTPTransferable addParams(Map<String, String> params) {
        this.params.putAll(params);
        return this;
    }

    public HTTPTransferable addProperty(String key, String value) {
        this.headers.put(key, value);
        return this;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <Target> Transfer<Target> as(Class<Target> clz) {
        // Transfer's constructor throws UnsupportedOperationException for a class that is not
        // @JsonClass, File, Bitmap or String.
        return new HTTPTransfer(this, clz);
    }

    public HTTPTransferable cache(boolean enabled) {
        this.cacheEnabled = enabled;
        return this;
    }

    @Override
    public String done() {
        // Blocks the calling thread for the whole request and returns null on failure.
        return this.as(String.class).done();
    }

    public HTTPTransferable key(String key) {
        this.key = key;
        return this;
    }

    public HTTPTransferable method(String method) {
        this.method = method;
        return this;
    }

    public HTTPTransferable setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

    public HTTPTransferable setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
        return this;
    }
}
