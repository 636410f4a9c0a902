/*
 * Index i stands for minValue + i, padded to two digits, so 0 to 23 gives 24 items with index 8
 * shown as "08".
 */
package com.norvidor.switchproduct.view;

/**
 * Wheel adapter for the numbers from minValue to maxValue, shown with two digits.
 */
public class NumericWheelAdapter implements WheelAdapter {

	private int minValue;
	private int maxValue;

	public NumericWheelAdapter(int minValue, int maxValue) {
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	@Override
	public int getItemsCount() {
		return maxValue - minValue + 1;
	}

	@Override
	public String getItem(int index) {
		// Null outside the range; WheelView.onDraw skips such rows at the ends.
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		return String.format("%02d", minValue + index);
	}

	@Override
	public int getMaximumLength() {
		return 2;
	}
}
