/*
 * Static debug logger that prefixes each message with the calling class, method and line, read
 * from a fresh stack trace. Every public method does nothing unless setDebug(true) was called. All
 * callers in the process share the static tag and debug flag, so changing either affects everyone.
 */
package com.aigestudio.core.utils;

import android.util.Log;

import java.util.Locale;

public final class LogUtil {
    /**
     * Off by default, so nothing is logged until setDebug(true) is called.
     */
    private static boolean debug = false;
    private static String tag = "AigeStudio";

    private LogUtil() {
    }

    private static String getCallerInfo() {
        // Index 2 skips this method and the public log method, which lands on the code that called
        // LogUtil. A Throwable's trace starts at this method on every runtime, unlike a thread's.
        // Calling getCallerInfo through one more wrapper would report the wrapper instead.
        StackTraceElement element = new Throwable().getStackTrace()[2];
        // Produces text such as "com.example.Main->onCreate->42"; a negative line number means the
        // runtime had none.
        return null == element ? "UNKNOWN" :
                String.format(Locale.getDefault(), "%s->%s->%d",
                        element.getClassName(), element.getMethodName(), element.getLineNumber());
    }

    public static void setDebug(boolean debug) {
        LogUtil.debug = debug;
    }

    public static void setTag(String tag) {
        LogUtil.tag = tag;
    }

    public static void v() {
        // The caller lookup and string building sit inside the check, so a disabled logger never
        // walks the stack.
        if (debug)
            Log.v(tag, getCallerInfo());
    }

    public static void v(Object msg) {
        // Calls msg.toString(), so a null msg throws NullPointerException when debug is on; the
        // text reads "caller:<--->:msg".
        if (debug)
            Log.v(tag, getCallerInfo() + ":<--->:" + msg.toString());
    }

    public static void v(Object tag, Object msg) {
        // The tag argument applies to this call only and leaves the static tag unchanged.
        if (debug)
            Log.v(tag.toString(), getCallerInfo() + ":<--->:" + msg.toString());
    }

    public static void d() {
        if (debug)
            Log.d(tag, getCallerInfo());
    }

    public static void d(Object msg) {
        if (debug)
            Log.d(tag, getCallerInfo() + ":<--->:" + msg.toString());
    }

    public static void d(Object tag, Object msg) {
        if (debug)
            Log.d(tag.toString(), getCallerInfo() + ":<--->:" + msg.toString());
    }

    public static void i() {
        if (debug)
            Log.i(tag, getCallerInfo());
    }

    public static void i(Object msg) {
        if (debug)
            Log.i(tag, getCallerInfo() + ":<--->:" + msg.toString());
    }

    public static void i(Object tag, Object msg) {
        if (debug)
            Log.i(tag.toString(), getCallerInfo() + ":<--->:" + msg.toString());
    }

    public static void w() {
        if (debug)
            Log.w(tag, getCallerInfo());
    }

    public static void w(Object msg) {
        if (debug)
            Log.w(tag, getCallerInfo() + ":<--->:" + msg.toString());
    }

    public static void w(Object tag, Object msg) {
        if (debug)
            Log.w(tag.toString(), getCallerInfo() + ":<--->:" + msg.toString());
    }

    public static void e() {
        if (debug)
            Log.e(tag, getCallerInfo());
    }

    public static void e(Object msg) {
        if (debug)
            Log.e(tag, getCallerInfo() + ":<--->:" + msg.toString());
    }

    public static void e(Object tag, Object msg) {
        if (debug)
            Log.e(tag.toString(), getCallerInfo() + ":<--->:" + msg.toString());
    }
}
