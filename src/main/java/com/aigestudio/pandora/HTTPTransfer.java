/*
 * Runs one HTTP request described by an HTTPTransferable and turns the response body into the
 * target type. The constructor fixes the request url, appending query params for GET, and sets a
 * cache key when caching is on and no key was given. done connects, follows redirects by hand and
 * hands a 200 response to readResponse. readResponse buffers the body and passes it to parseBody.
 * parseBody either builds a String or strips skip nodes and maps the JSON onto public fields by
 * reflection. Caught exceptions are logged when Pandora logging is on and become a null result.
 */
package com.aigestudio.pandora;

import android.text.TextUtils;
import android.util.Log;

import com.aigestudio.core.utils.SecureUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ┌───────────────────────────────────────────────────────────────────────────────┐ <br>
 * │ HTTP数据传送器<br>
 * │ 支持字符串与JSON数据的读取与解析
 * └───────────────────────────────────────────────────────────────────────────────┘
 */
public final class HTTPTransfer<Target> extends Transfer<Target> {

    private final HTTPTransferable transferable;
    private String requestUrl;
    /**
     * currentUrl starts as requestUrl and moves to each redirect target. redirectCount counts the
     * hops and is never reset, so a second done on the same instance starts from the last url and
     * count.
     */
    private String currentUrl;
    private int redirectCount;

    HTTPTransfer(HTTPTransferable transferable, Class<Target> targetClass) {
        super(targetClass);
        this.transferable = transferable;
        String url = transferable.source;
        // Only GET puts params into the url; for any other method the url stays as given, and done
        // writes no params.
        switch (transferable.method) {
            case "GET":
                final Map<String, String> params = transferable.params;
                if (!params.isEmpty()) {
                    final StringBuilder sb = new StringBuilder(url);
                    // For url U with params a=1 and b="x y" this builds U?a=1&b=x+y, with pairs in
                    // HashMap iteration order.
                    sb.append("?");
                    // Each value is URL-encoded as UTF-8; a null value goes as "null".
                    for (String key : params.keySet())
                        sb.append(key).append("=").append(encode(String.valueOf(params.get(key)))).append("&");
                    // Drops the trailing '&' left by the loop; params is non-empty here, so there
                    // is always one to drop.
                    sb.deleteCharAt(sb.length() - 1);
                    url = sb.toString();
                }
                break;
        }
        this.requestUrl = url;
        this.currentUrl = this.requestUrl;
        // The default key is derived from the full url with params, so the same GET with other
        // params gets another key.
        if (this.transferable.cacheEnabled && this.transferable.key == null)
            this.transferable.key = SecureUtil.md5(url, false, false);
    }

    /**
     * Every Java runtime must support UTF-8, so this checked exception cannot occur;
     * AssertionError marks that.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Only 200 is read; any other 2xx such as 204 leaves target null, which into reports as an
     * error.
     */
    private Target dispatchResponse(int code, HttpURLConnection con) {
        Target target = null;
        switch (code) {
            case HttpURLConnection.HTTP_OK:
                target = readResponse(con);
                break;
        }
        return target;
    }

    /**
     * For an array type, elements are copied as-is when the component is primitive or String;
     * otherwise each element is parsed recursively. Any other type needs a public no-arg
     * constructor, and only its public fields are filled.
     */
    @SuppressWarnings("unchecked")
    private <T> T parseJson(final Class<T> model, String json) throws IllegalAccessException, InstantiationException,
            NoSuchMethodException, InvocationTargetException, JSONException {
        Object object = null;
        if (model.isArray()) {
            JSONArray ja = new JSONArray(json);
            Class target = model.getComponentType();
            object = model.cast(Array.newInstance(target, ja.length()));
            if (target.isPrimitive() || String.class.isAssignableFrom(target)) {
                for (int i = 0; i < ja.length(); i++) {
                    // Array.set unwraps boxed values and allows widening, so a JSON Integer fits a
                    // long[], but a Double into an int[] throws.
                    Array.set(object, i, ja.opt(i));
                }
            } else {
                for (int i = 0; i < ja.length(); i++) {
                    // Each element must be a JSON object; for any other element optJSONObject
                    // returns null, toString throws, and parseBody yields null.
                    Array.set(object, i, parseJson(target, ja.optJSONObject(i).toString()));
                }
            }
        } else {
            object = model.getConstructor().newInstance();
            JSONObject jo = new JSONObject(json);
            for (Field f : model.getFields()) {
                f.setAccessible(true);
                String name = f.getName();
                JsonFieldName jfn = f.getAnnotation(JsonFieldName.class);
                // The annotation replaces the field name as JSON key, e.g.
                // @JsonFieldName("user_id") on field userId reads key user_id.
                if (jfn != null) name = jfn.value();

                Class fieldClass = f.getType();
                if (fieldClass.isPrimitive() || String.class.isAssignableFrom(fieldClass)) {
                    // The raw JSON value must be assignable to the field type, otherwise Field.set
                    // throws and the whole parse yields null. Absent keys and JSON nulls leave the
                    // field's default.
                    if (!jo.isNull(name)) f.set(object, jo.opt(name));
                } else if (fieldClass.isArray() && !jo.isNull(name)) {
                    // getJSONArray throws when the key holds something other than an array, which
                    // fails the whole parse.
                    JSONArray itemArray = jo.getJSONArray(name);
                    Class target = fieldClass.getComponentType();
                    Object item = Array.newInstance(target, itemArray.length());
                    if (target.isPrimitive() || String.class.isAssignableFrom(target)) {
                        int len = itemArray.length();
                        for (int i = 0; i < len; i++)
                            Array.set(item, i, itemArray.opt(i));
                        f.set(object, item);
                    } else {
                        for (int i = 0; i < itemArray.length(); i++)
                            Array.set(item, i, parseJson(target, itemArray.optJSONObject(i).toString()));
                        f.set(object, item);
                    }
                } else if (!jo.isNull(name)) {
                    // Nested objects are re-serialized and parsed recursively as their own field
                    // type; a JSON null leaves the field null.
                    f.set(object, parseJson(fieldClass, jo.opt(name).toString()));
                }
            }
        }
        return (T) object;
    }

    @SuppressWarnings("unchecked")
    private Target parseBody(String body) {
        Object object = null;
        // 4: String
        if (transferType == 4) {
            Constructor c;
            try {
                // The String target is built through its String(String) constructor, giving a
                // string equal to the body.
                c = targetClass.getConstructor(String.class);
                object = c.newInstance(body);
            } catch (Exception e) {
                if (Pandora.logEnabled)
                    Log.e("PANDORA", "Exception: " + e.getMessage());
            }
        } else {
            try {
                // Skip nodes descend once from the body's top level, in the order they were added:
                // ["data","user"] maps fields from json.data.user. A missing node throws, so
                // parseBody returns null.
                for (String tag : transferable.jsonSkipNodes)
                    body = new JSONObject(body).get(tag).toString();
                // targetClass here is an @JsonClass model or a one-level array of one, as
                // resolveType allows.
                object = parseJson(targetClass, body);
            } catch (Exception e) {
                if (Pandora.logEnabled)
                    Log.e("PANDORA", "Exception: " + e.getMessage());
            }
        }
        return (Target) object;
    }

    /**
     * JSON and String types read the whole body into memory, decoded with the platform default
     * charset by ByteArrayOutputStream.toString.
     */
    private Target readResponse(HttpURLConnection con) {
        Target target = null;
        InputStream in = null;
        ByteArrayOutputStream bas = null;
        switch (transferType) {
            case 3: // JSON
            case 4: // String
                try {
                    in = con.getInputStream();
                    bas = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = in.read(buffer)) != -1) bas.write(buffer, 0, len);
                    bas.flush();
                    target = parseBody(bas.toString());
                } catch (IOException e) {
                    if (Pandora.logEnabled)
                        Log.e("PANDORA", "Exception: " + e.getMessage());
                } finally {
                    try {
                        if (bas != null) bas.close();
                        if (in != null) in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 1: // Bitmap
                break;
            case 2: // File
                break;
        }
        return target;
    }

    /**
     * Redirects are followed manually so they can be counted and capped at 5. Each hop opens a
     * fresh connection, closed in finally. Network and protocol errors return null at once.
     */
    @Override
    public Target done() {
        Target target = null;
        HttpURLConnection con = null;
        URL url = null;
        String location = null;
        // At most 5 redirects are followed
        while (redirectCount <= 5) {
            try {
                // con is cleared first so that, if new URL or openConnection throws, finally does
                // not disconnect the previous hop's connection a second time.
                con = null;
                url = new URL(currentUrl);
                con = (HttpURLConnection) url.openConnection();
                con.setInstanceFollowRedirects(false);
                con.setReadTimeout(transferable.readTimeout);
                con.setConnectTimeout(transferable.connectTimeout);
                con.setRequestMethod(transferable.method);
                // Headers come from HTTPTransferable, defaults plus addProperty values, and are
                // read at each hop, so every redirect sends them again.
                for (Map.Entry<String, String> headerEntry : transferable.headers.entrySet())
                    con.setRequestProperty(headerEntry.getKey(), headerEntry.getValue());
                // getResponseCode sends the request; an IOException here ends in the catch below
                // with null.
                final int rc = con.getResponseCode();
                if (Pandora.logEnabled) Log.i("PANDORA", "Response code: " + rc);
                // Integer division groups codes by class: 200 to 299 give 2 and 300 to 399 give 3.
                if (rc / 100 == 2) {
                    // break leaves the loop with con still open; finally disconnects it only after
                    // dispatchResponse has read the body.
                    target = dispatchResponse(rc, con);
                    break;
                } else if (rc / 100 == 3) {
                    // A 3xx without a location header, such as 304, ends the loop with a null
                    // result.
                    location = con.getHeaderField("location");
                    if (TextUtils.isEmpty(location)) {
                        if (Pandora.logEnabled)
                            Log.e("PANDORA", "Can not find redirect url in header location!");
                        break;
                    }
                    // A relative location is resolved against the url that answered
                    currentUrl = new URL(url, location).toString();
                    redirectCount++;
                    if (Pandora.logEnabled) Log.i("PANDORA", "Redirect url to: " + currentUrl);
                } else {
                    if (Pandora.logEnabled)
                        Log.e("PANDORA", "Response code " + rc + " was not support for Pandora!");
                    // 1xx, 4xx and 5xx codes end with null, and their body is not read.
                    break;
                }
            } catch (MalformedURLException e) {
                if (Pandora.logEnabled) Log.e("PANDORA", "Exception: " + e.getMessage());
                // Returning from a catch still runs finally, so the connection is disconnected.
                return null;
            } catch (ProtocolException e) {
                if (Pandora.logEnabled) Log.e("PANDORA", "Exception: " + e.getMessage());
                return null;
            } catch (IOException e) {
                if (Pandora.logEnabled) Log.e("PANDORA", "Exception: " + e.getMessage());
                return null;
            } finally {
                if (con != null) con.disconnect();
            }
        }
        // After a sixth 3xx, redirectCount is 6, the loop exits with target still null, and only
        // this log tells the cause.
        if (redirectCount > 5)
            if (Pandora.logEnabled) Log.e("PANDORA", "Too many redirects!");
        return target;
    }
}
