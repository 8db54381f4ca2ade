/*
 * Keeps device identifiers and a few settings in one private SharedPreferences file, created
 * lazily as a singleton. init opens the file, creates each identifier only if it is missing (using
 * a random fallback when the device gives none), and clears the news token. Setters write with
 * apply. Per-id times and the generic ints are stored under MD5-hashed keys instead of raw keys.
 */
package com.aigestudio.omniknight;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.aigestudio.core.utils.DevUtil;
import com.aigestudio.core.utils.RandomUtil;
import com.aigestudio.core.utils.SecureUtil;

import java.util.UUID;

/**
 * Single process-wide store for device identifiers, host address, news token and test-server
 * flag. init must run before any other method, since prefs stays null until then.
 */
final class PreferenceStore {
    /**
     * The file name and every key are fixed strings, so renaming any of them on an installed app
     * hides the stored values, and init would then generate new identifiers.
     */
    private static final String PREFERENCE_NAME = "CB679873DE691D41";
    private static final String KEY_UUID = "15E5DC73A9F66883";
    private static final String KEY_MAC = "B1A8F547EF91A9E3";
    private static final String KEY_AID = "1AE2FF291BE1E26C";
    private static final String KEY_HOST_ADDRESS = "7536473B838E5D0E";
    private static final String KEY_VS_TOKEN = "A4943260BEB1E4A3";
    private static final String KEY_TEST_SERVER = "692B75BD817A2B31";
    private static final String SUFFIX_RECORDED_TIME = "AA494F9A3E98028C";
    private static final String SUFFIX_FIRST_SEEN_TIME = "92D6A4A7BCE82CAC";

    /**
     * volatile makes the double-checked locking in getInstance hand other threads a fully built
     * object.
     */
    private static volatile PreferenceStore instance;

    /**
     * The outer check skips the lock once the instance exists, and the inner check stops two
     * threads that both saw null from each creating one.
     */
    static PreferenceStore getInstance() {
        if (null == instance) {
            synchronized (PreferenceStore.class) {
                if (null == instance) instance = new PreferenceStore();
            }
        }
        return instance;
    }

    /**
     * Every getter and setter dereferences this field, so calling any of them before init throws
     * NullPointerException.
     */
    private SharedPreferences prefs;

    public void init(Context context) {
        prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        // apply changes the in-memory values at once, so the null checks in this method see
        // entries written earlier in the same call.
        if (null == getUUID()) {
            String uuid = SecureUtil.md5(UUID.randomUUID().toString(), false, false);
            prefs.edit().putString(KEY_UUID, uuid).apply();
        }
        if (null == getMAC()) {
            String mac = DevUtil.getMACAddress(context);
            // The random MAC is used when the device reports an empty or null address, so a value
            // is still stored.
            if (TextUtils.isEmpty(mac)) mac = RandomUtil.getRandomMac();
            prefs.edit().putString(KEY_MAC, mac).apply();
        }
        if (null == getAID()) {
            String aid = DevUtil.getAndroidID(context);
            if (TextUtils.isEmpty(aid)) aid = SecureUtil.md5(UUID.randomUUID().toString(), true, false);
            prefs.edit().putString(KEY_AID, aid).apply();
        }
        // Runs on every init, so a news token from an earlier run is not kept.
        setVSToken(null);
    }

    void setHostAddress(String address) {
        prefs.edit().putString(KEY_HOST_ADDRESS, address).apply();
    }

    void setTestServer(boolean test) {
        prefs.edit().putBoolean(KEY_TEST_SERVER, test).apply();
    }

    /**
     * A null token removes the key, so getVSToken returns null afterwards.
     */
    void setVSToken(String token) {
        prefs.edit().putString(KEY_VS_TOKEN, token).apply();
    }

    String getUUID() {
        return prefs.getString(KEY_UUID, null);
    }

    String getMAC() {
        return prefs.getString(KEY_MAC, null);
    }

    String getAID() {
        return prefs.getString(KEY_AID, null);
    }

    String getHostAddress() {
        return prefs.getString(KEY_HOST_ADDRESS, null);
    }

    String getVSToken() {
        return prefs.getString(KEY_VS_TOKEN, null);
    }

    boolean isTestServer() {
        // Returns false when the flag was never set.
        return prefs.getBoolean(KEY_TEST_SERVER, false);
    }

    // Per-id entries are stored under an MD5 hash of the id plus a suffix.
    synchronized long getFirstSeenTime(String id) {
        // With no stored entry this returns the time of the call, so an id never seen before reads
        // as first seen now.
        return prefs.getLong(SecureUtil.md5(id + SUFFIX_FIRST_SEEN_TIME, true, true), System.currentTimeMillis());
    }

    synchronized long getRecordedTime(String id) {
        // Returns -10 when nothing is recorded for this id.
        return prefs.getLong(SecureUtil.md5(id + SUFFIX_RECORDED_TIME, true, true), -10L);
    }

    synchronized int getInt(String key) {
        return prefs.getInt(SecureUtil.md5(key, true, true), 0);
    }

    /**
     * Uses the same hashing as getInt, so getInt(k) reads back what putInt(k, v) wrote, and 0 if
     * nothing was written.
     */
    public void putInt(String key, int value) {
        prefs.edit().putInt(SecureUtil.md5(key, true, true), value).apply();
    }
}
