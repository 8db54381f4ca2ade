/*
 * Extends an auto-complete text field so that a press on one of its four compound drawables calls
 * a listener with the side that was hit. setCompoundDrawables records the drawables. onTouchEvent
 * maps the touch point into each drawable's bounds, testing bottom, top, left and right in that
 * order, and the first hit wins.
 */
package com.aigestudio.core.views;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

/**
 * Reports taps on compound drawables to an OnDrawableClickListener. Only ACTION_DOWN is
 * hit-tested.
 */
public class DrawableClickableEditText extends AutoCompleteTextView {
    public static final int POS_LEFT = 0;
    public static final int POS_TOP = 1;
    public static final int POS_RIGHT = 2;
    public static final int POS_BOTTOM = 3;
    private Drawable leftDrawable, topDrawable, rightDrawable, bottomDrawable;
    /**
     * With no listener set, a press on the left or right drawable goes to the superclass like any
     * other touch.
     */
    private OnDrawableClickListener onDrawableClickListener;

    public DrawableClickableEditText(Context context) {
        super(context);
    }

    public DrawableClickableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            int ex = (int) event.getX();
            int ey = (int) event.getY();
            int padding;
            // Top and bottom drawables are drawn centred between the compound paddings, the top
            // one below the top padding and the bottom one above the bottom padding.
            int hspace = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();

            // Moves the touch into the bottom drawable's frame. With a 400 px wide view, 20 px
            // compound paddings on each side and a 40 px drawable, hspace is 360 and the x offset
            // is 20 + 160, so x = 200 maps to 20.
            if (null != bottomDrawable && bottomDrawable.getBounds().contains(
                    ex - getCompoundPaddingLeft() - (hspace - bottomDrawable.getBounds().width()) / 2,
                    ey - (getHeight() - getPaddingBottom() - bottomDrawable.getBounds().height()))) {
                if (null != onDrawableClickListener)
                    onDrawableClickListener.onDrawableClicked(this, POS_BOTTOM);
                // Top and bottom hits still reach the superclass, so normal text handling also
                // sees the press.
                return super.onTouchEvent(event);
            }

            if (null != topDrawable && topDrawable.getBounds().contains(
                    ex - getCompoundPaddingLeft() - (hspace - topDrawable.getBounds().width()) / 2,
                    ey - getPaddingTop())) {
                if (null != onDrawableClickListener)
                    onDrawableClickListener.onDrawableClicked(this, POS_TOP);
                return super.onTouchEvent(event);
            }

            if (null != leftDrawable) {
                Rect r = leftDrawable.getBounds();
                // The left slack is 13 dp in pixels, for example 26 at density 2.
                padding = (int) (13 * getResources().getDisplayMetrics().density + 0.5);
                int x = ex;
                int y = ey;
                if (!r.contains(x, y)) {
                    // Widen the touch area around the drawable by the padding
                    x = x - padding <= 0 ? x : x - padding;
                    y = y - padding <= 0 ? y : y - padding;
                    // y becomes the smaller of the shifted x and y. For example, ex 30, ey 50 and
                    // padding 26 give x 4 and y 24, and the test then uses (4, 4).
                    y = x > y ? y : x;
                }
                if (r.contains(x, y)) {
                    if (null != onDrawableClickListener) {
                        onDrawableClickListener.onDrawableClicked(this, POS_LEFT);
                        // Left and right hits skip the superclass and return false, so this view
                        // does not claim the gesture; the event's action is also rewritten to
                        // ACTION_CANCEL.
                        event.setAction(MotionEvent.ACTION_CANCEL);
                        return false;
                    }
                }
            }

            if (null != rightDrawable) {
                Rect r = rightDrawable.getBounds();
                // The right side uses 13 raw pixels, not scaled by density.
                padding = 13;
                // x is the distance from the right edge minus 13: width 400 and ex 380 give 7. y
                // is ey minus 13 unless that is zero or less. Both are tested against the
                // drawable's own bounds.
                int x = this.getWidth() - ex - padding;
                x = x <= 0 ? x + padding : x;
                int y = ey - padding;
                y = y <= 0 ? ey : y;
                if (r.contains(x, y)) {
                    if (null != onDrawableClickListener) {
                        onDrawableClickListener.onDrawableClicked(this, POS_RIGHT);
                        event.setAction(MotionEvent.ACTION_CANCEL);
                        return false;
                    }
                }
            }
        }
        return super.onTouchEvent(event);
    }

    // Keep the set drawables for hit testing in onTouchEvent
    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        // A null argument removes the drawable from hit testing too.
        leftDrawable = left;
        topDrawable = top;
        rightDrawable = right;
        bottomDrawable = bottom;
        super.setCompoundDrawables(left, top, right, bottom);
    }

    public void setOnDrawableClickListener(OnDrawableClickListener listener) {
        onDrawableClickListener = listener;
    }

    public interface OnDrawableClickListener {
        void onDrawableClicked(EditText editText, int position);
    }
}
