/*
 * Callback pair marking when a wheel's scrolling begins and when it ends.
 */
package com.norvidor.switchproduct.view;

public interface OnWheelScrollListener {

    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
