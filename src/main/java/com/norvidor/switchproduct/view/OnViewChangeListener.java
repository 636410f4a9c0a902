package com.norvidor.switchproduct.view;

public interface OnViewChangeListener {
    /**
     * Only an int named colorId is passed, with no reference to the view.
     */
    void OnViewChange(int colorId);
}
