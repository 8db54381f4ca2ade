/*
 * Receives ADInsertTT's countdown seconds, which end with 0.
 */
package com.aigestudio.omniknight.views;

public interface ADViewListener {
    void onADTick(int tick);

    void onADShown();
}
