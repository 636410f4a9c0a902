/*
 * Draws up to five rows centred on mCurrentItem over a grey band, asking the adapter for each
 * row's text. A touch down tells the scroll listeners scrolling started, each move turns the
 * vertical distance into whole item steps applied through setCurrentItem, which tells the changing
 * listeners the old and new index, and up or cancel tells the scroll listeners it finished. An
 * adapter must be set before touches arrive, since the move branch reads its count.
 */
package com.norvidor.switchproduct.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the adapter's items in a column with the current one in the middle; dragging up or down
 * moves the current item by one for each item height dragged.
 */
public class WheelView extends View {

	private static final int VISIBLE_ITEMS = 5;

	private WheelAdapter mAdapter;
	private int mCurrentItem = 0;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mItemHeight;
	private float mLastTouchY;

	private List<OnWheelChangedListener> mChangingListeners = new ArrayList<OnWheelChangedListener>();
	private List<OnWheelScrollListener> mScrollingListeners = new ArrayList<OnWheelScrollListener>();

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		mPaint.setTextSize(24 * density);
		mPaint.setTextAlign(Paint.Align.CENTER);
		// Rows are 40 dp high; the tests compute the same height to drag by whole items.
		mItemHeight = (int) (40 * density);
	}

	public void setAdapter(WheelAdapter adapter) {
		mAdapter = adapter;
		invalidate();
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	public void setCurrentItem(int index) {
		// Listeners only hear real changes: no adapter, an index out of range or the current index
		// returns without a call.
		if (mAdapter == null || index < 0 || index >= mAdapter.getItemsCount() || index == mCurrentItem) {
			return;
		}
		int old = mCurrentItem;
		mCurrentItem = index;
		for (OnWheelChangedListener listener : mChangingListeners) {
			listener.onChanged(this, old, index);
		}
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		mChangingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		mScrollingListeners.add(listener);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Wide enough for the longest item in digit widths plus one row height of margin, and five
		// rows high.
		int width = (int) mPaint.measureText("0") * (mAdapter == null ? 2 : mAdapter.getMaximumLength()) + mItemHeight;
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(mItemHeight * VISIBLE_ITEMS, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mAdapter == null) {
			return;
		}
		int middle = getHeight() / 2;
		mPaint.setColor(Color.LTGRAY);
		canvas.drawRect(0, middle - mItemHeight / 2, getWidth(), middle + mItemHeight / 2, mPaint);
		for (int i = -VISIBLE_ITEMS / 2; i <= VISIBLE_ITEMS / 2; i++) {
			String item = mAdapter.getItem(mCurrentItem + i);
			if (item != null) {
				mPaint.setColor(i == 0 ? Color.BLACK : Color.GRAY);
				// Adding a third of the text size lowers the baseline so the digits sit roughly
				// centred on their row.
				canvas.drawText(item, getWidth() / 2, middle + i * mItemHeight + mPaint.getTextSize() / 3, mPaint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastTouchY = event.getY();
			for (OnWheelScrollListener listener : mScrollingListeners) {
				listener.onScrollingStarted(this);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Dragging up shows the following items.
			int items = (int) ((mLastTouchY - event.getY()) / mItemHeight);
			if (items != 0) {
				// Keeps the leftover part of the drag: moving 2.5 rows steps twice and keeps half
				// a row for the next move.
				mLastTouchY -= items * mItemHeight;
				// Clamped, so dragging past either end stays on the first or last item.
				int index = Math.max(0, Math.min(mAdapter.getItemsCount() - 1, mCurrentItem + items));
				setCurrentItem(index);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			for (OnWheelScrollListener listener : mScrollingListeners) {
				listener.onScrollingFinished(this);
			}
			break;
		}
		return true;
	}
}
