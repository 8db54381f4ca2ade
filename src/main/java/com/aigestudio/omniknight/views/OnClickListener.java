/*
 * Turns a touch sequence on a view into a click. Down records the start point, and up records the
 * end point and calls onClick only if the finger moved no farther than the system touch slop on
 * both axes. Subclasses read the recorded view-local points through getPointD and getPointU.
 */
package com.aigestudio.omniknight.views;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public abstract class OnClickListener implements View.OnTouchListener {
    /**
     * Raw screen coordinates drive the slop test, while the view-local ones are handed to
     * subclasses.
     */
    private final PointF rawD = new PointF();
    private final PointF posD = new PointF();

    private final PointF rawU = new PointF();
    private final PointF posU = new PointF();

    protected abstract void onClick(View view);

    /**
     * Returns the same instance every time, overwritten by the next down.
     */
    protected PointF getPointD() {
        return posD;
    }

    protected PointF getPointU() {
        return posU;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float rawX = event.getRawX();
        float rawY = event.getRawY();
        float posX = event.getX();
        float posY = event.getY();
        // Returning true on down claims the gesture so that move and up reach this listener; other
        // actions, such as cancel, return false and never click.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                rawD.x = rawX;
                rawD.y = rawY;
                posD.x = posX;
                posD.y = posY;
                return true;
            case MotionEvent.ACTION_MOVE:
                return true;
            case MotionEvent.ACTION_UP:
                rawU.x = rawX;
                rawU.y = rawY;
                posU.x = posX;
                posU.y = posY;
                float rawDX = Math.abs(rawX - rawD.x);
                float rawDY = Math.abs(rawY - rawD.y);
                int slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
                // For example, with a slop of 24 px, a move of 10 px in x and 30 px in y gives no
                // click.
                if (rawDX <= slop && rawDY <= slop) {
                    onClick(v);
                }
                return true;
        }
        return false;
    }
}
