/*
 * Told by ADInsertTT when a tap counts as an advert click.
 */
package com.aigestudio.omniknight.views;

public interface OnADClickListener {
    void onADClicked();
}
