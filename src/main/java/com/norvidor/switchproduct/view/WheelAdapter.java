package com.norvidor.switchproduct.view;

/**
 * Wheel adapter interface
 */
public interface WheelAdapter {

    /**
     * @return the number of items in the adapter
     */
    int getItemsCount();

    /**
     * Returns the item at the given index.
     *
     * @param index the item index
     * @return the wheel item text or null
     */
    String getItem(int index);

    /**
     * @return the maximum length of item texts
     */
    int getMaximumLength();
}
