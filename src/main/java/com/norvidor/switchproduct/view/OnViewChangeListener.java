package com.norvidor.switchproduct.view;

public interface OnViewChangeListener {
    /**
     * Only the index of the screen now shown is passed, with no reference to the view.
     */
    void OnViewChange(int index);
}
