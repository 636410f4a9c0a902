/*
 * Callback interface that receives the wheel and its value before and after a change.
 */
package com.norvidor.switchproduct.view;

public interface OnWheelChangedListener {

    void onChanged(WheelView wheel, int oldValue, int newValue);
}
