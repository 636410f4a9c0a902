/*
 * Grid adapter that shows one square image per asset name. It recycles image views and decodes
 * each bitmap from the assets through BitmapUtils whenever a cell is bound.
 */
package com.norvidor.switchproduct.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.norvidor.switchproduct.common.BitmapUtils;

/**
 * Grid of the device icons, read from the assets by name.
 */
public class SwitchIconAdapter extends BaseAdapter {

	private Context mContext;
	private String[] mImageNames;

	public SwitchIconAdapter(Context context, String[] imageNames) {
		mContext = context;
		mImageNames = imageNames;
	}

	@Override
	public int getCount() {
		return mImageNames.length;
	}

	@Override
	public Object getItem(int position) {
		return mImageNames[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView = (ImageView) convertView;
		if (imageView == null) {
			// Sixty-four density-independent pixels converted to real pixels, e.g. 128 on a screen
			// of density 2.0; the cast drops any fraction.
			int size = (int) (64 * mContext.getResources().getDisplayMetrics().density);
			imageView = new ImageView(mContext);
			imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		// Decoded anew on every bind; a null bitmap from an unreadable asset leaves the cell
		// empty.
		imageView.setImageBitmap(BitmapUtils.getLoacalBitmapByAssets(mContext, mImageNames[position]));
		return imageView;
	}
}
