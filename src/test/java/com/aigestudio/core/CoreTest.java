/*
 * Robolectric tests of the core helpers: taps on a DrawableClickableEditText's compound drawables,
 * DevUtil's density and device reads, SecureUtil.md5, RandomUtil's hex output and LogUtil's debug
 * switch. Each test builds its own objects on the Robolectric application and checks results
 * directly. The state they share is LogUtil's static debug flag and ShadowLog's static log store;
 * the logging test clears the logs and turns the flag off again before it asserts.
 */
package com.aigestudio.core;

import android.app.Application;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.view.MotionEvent;

import com.aigestudio.core.utils.DevUtil;
import com.aigestudio.core.utils.LogUtil;
import com.aigestudio.core.utils.RandomUtil;
import com.aigestudio.core.utils.SecureUtil;
import com.aigestudio.core.views.DrawableClickableEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    @Test
    public void aTapOnACompoundDrawableReachesTheListener() {
        DrawableClickableEditText text = new DrawableClickableEditText(RuntimeEnvironment.getApplication());
        List<Integer> taps = new ArrayList<>();
        text.setOnDrawableClickListener((editText, position) -> taps.add(position));
        // setCompoundDrawables draws each drawable at the bounds already set on it, so each one
        // gets 20x20 here or it would have no size to tap.
        Drawable left = new ColorDrawable(), right = new ColorDrawable(), bottom = new ColorDrawable();
        left.setBounds(0, 0, 20, 20);
        right.setBounds(0, 0, 20, 20);
        bottom.setBounds(0, 0, 20, 20);
        text.setCompoundDrawables(left, null, right, bottom);
        // A 500x40 layout gives the view real coordinates, so the right drawable sits in the last
        // 20 pixels, near x=500.
        text.layout(0, 0, 500, 40);

        // A tap at (5,5) falls on the left drawable; the listener is still expected to fire even
        // though onTouchEvent returns false.
        assertFalse(text.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0)));
        // x=480 is inside the last 20 pixels of the 500-wide view, which is the right drawable's
        // column.
        assertFalse(text.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 480, 20, 0)));
        // (250,5) is at the top centre, where the top drawable is null, so this tap must add
        // nothing to taps.
        text.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 250, 5, 0));
        // The bottom drawable is drawn centred, just above the bottom padding
        text.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 250, 39 - text.getPaddingBottom(), 0));
        // Three entries in the order left, right, bottom confirm that the tap on the empty top
        // added none.
        assertEquals(Arrays.asList(DrawableClickableEditText.POS_LEFT, DrawableClickableEditText.POS_RIGHT,
                DrawableClickableEditText.POS_BOTTOM), taps);
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void devUtilReadsTheDevice() {
        Application app = RuntimeEnvironment.getApplication();
        // At hdpi the density is 1.5, so 3dp * 1.5 = 4.5 is expected as 5, and 5px / 1.5 = 3.33 as
        // 3.
        assertEquals(5, DevUtil.dp2px(app, 3));
        assertEquals(3, DevUtil.px2dp(app, 5));
        // ANDROID_ID is written into Robolectric's settings first, so getAndroidID has a known
        // value to read back.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "aid");
        assertEquals("aid", DevUtil.getAndroidID(app));
        int[] size = DevUtil.getScreenSize(app);
        assertTrue(size[0] > 0 && size[1] > 0);
        // Without ACCESS_WIFI_STATE there is no MAC address
        assertNull(DevUtil.getMACAddress(app));
    }

    @Test
    public void md5GivesThirtyTwoOrTheMiddleSixteenDigits() {
        // The full lowercase 32-digit digest; with both flags true the result is upper case and
        // only digits 9 to 24 of the full digest ("3cd24fb0d6963f7d").
        assertEquals("900150983cd24fb0d6963f7d28e17f72", SecureUtil.md5("abc", false, false));
        assertEquals("3CD24FB0D6963F7D", SecureUtil.md5("abc", true, true));
    }

    @Test
    public void randomValuesAreHexDigits() {
        // The MAC must be six lowercase hex pairs joined by colons; the 40-character string may
        // use hex digits of either case.
        assertTrue(RandomUtil.getRandomMac().matches("([0-9a-f]{2}:){5}[0-9a-f]{2}"));
        assertTrue(RandomUtil.getRandomString(40).matches("[0-9A-Fa-f]{40}"));
    }

    @Test
    public void logUtilLogsOnlyInDebugWithTheCaller() {
        // ShadowLog keeps entries between calls, so it is cleared first and the emptiness check
        // below sees only this test's logging.
        ShadowLog.clear();
        LogUtil.setDebug(false);
        LogUtil.i("quiet");
        assertTrue(ShadowLog.getLogsForTag("AigeStudio").isEmpty());
        LogUtil.setDebug(true);
        // Frame 0 of the stack trace is this line, so +1 is the line of the LogUtil.i call below;
        // the two statements must stay adjacent.
        int line = new Throwable().getStackTrace()[0].getLineNumber() + 1;
        LogUtil.i("loud");
        // Debug is switched off before asserting, so a failed assertion does not leave logging on
        // for later tests.
        LogUtil.setDebug(false);
        // The expected message is the caller's class, method and line joined by "->", then
        // ":<--->:" and the text.
        assertEquals(getClass().getName() + "->logUtilLogsOnlyInDebugWithTheCaller->" + line + ":<--->:loud",
                ShadowLog.getLogsForTag("AigeStudio").get(0).msg);
    }
}
