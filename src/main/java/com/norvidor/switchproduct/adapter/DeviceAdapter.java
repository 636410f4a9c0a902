/*
 * Shows two device lists as one list: the rows of mDeviceList first, then those of
 * mLocalDeviceList. A position at or past the first list's size indexes the second list after
 * subtracting that size. The first row of each part carries a heading. Rows from the second list
 * also get an icon from the cache folder or the assets, a network badge and a lock mark.
 */
package com.norvidor.switchproduct.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvidor.switchproduct.R;
import com.norvidor.switchproduct.common.BitmapUtils;
import com.norvidor.switchproduct.common.Settings;
import com.norvidor.switchproduct.db.data.ManageDevice;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DeviceAdapter extends BaseAdapter {

	List<ManageDevice> mDeviceList = new ArrayList<ManageDevice>();

	List<ManageDevice> mLocalDeviceList = new ArrayList<ManageDevice>();
	LayoutInflater mInflater;
	Context mContext;

	public DeviceAdapter(Context context, List<ManageDevice> deviceList,
			List<ManageDevice> localDeviceList) {
		mContext = context;
		mDeviceList = deviceList;
		mLocalDeviceList = localDeviceList;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// For example, sizes 2 and 3 give 5 rows: positions 0–1 come from mDeviceList and
		// positions 2–4 are mLocalDeviceList indexes 0–2.
		return mDeviceList.size() + mLocalDeviceList.size();
	}

	@Override
	public Object getItem(int position) {
		if (position < mDeviceList.size()) {
			return mDeviceList.get(position);
		} else if (position >= mDeviceList.size()) {
			return mLocalDeviceList.get(position - mDeviceList.size());
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Both parts share one row layout, so the default single view type applies.
		return super.getItemViewType(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.login_list_sys, null);

			viewHolder.deviceIcon = (ImageView) convertView
					.findViewById(R.id.login_list_left);
			viewHolder.deviceName = (TextView) convertView
					.findViewById(R.id.login_list_name);
			viewHolder.deviceMac = (TextView) convertView
					.findViewById(R.id.login_list_id);

			viewHolder.type = (TextView) convertView
					.findViewById(R.id.monitor_list_left);
			viewHolder.deviceLock = (ImageView) convertView.findViewById(R.id.lock);
			viewHolder.netFrom = (ImageView) convertView
					.findViewById(R.id.net_from);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Because rows are recycled, each branch sets the heading, badge and lock visibility
		// explicitly so a reused row keeps no earlier state.
		if (position < mDeviceList.size()) {
			viewHolder.deviceName.setText(mDeviceList.get(position)
					.getDeviceName());
			viewHolder.deviceMac.setText(toMacFormat(mDeviceList.get(position)
					.getDeviceMac()));
			// The xinshebei heading shows only on the very first row.
			if (position == 0) {
				viewHolder.type.setVisibility(View.VISIBLE);
				viewHolder.type.setText(R.string.xinshebei);
			} else {
				viewHolder.type.setVisibility(View.GONE);
			}
			viewHolder.netFrom.setVisibility(View.GONE);
			viewHolder.deviceLock.setVisibility(View.GONE);
			viewHolder.deviceIcon.setImageDrawable(mContext.getResources()
					.getDrawable(R.drawable.p1));
		} else if (position >= mDeviceList.size()) {
			viewHolder.deviceName.setText(mLocalDeviceList.get(
					position - mDeviceList.size()).getDeviceName());
			viewHolder.deviceMac.setText(toMacFormat(mLocalDeviceList.get(
					position - mDeviceList.size()).getDeviceMac()));
			// The guanlishebei heading shows only on the first row of the second list, where
			// position equals mDeviceList's size.
			if (position == mDeviceList.size()) {
				viewHolder.type.setVisibility(View.VISIBLE);
				viewHolder.type.setText(R.string.guanlishebei);
			} else {
				viewHolder.type.setVisibility(View.GONE);
			}
			
			// A null icon name uses p1. A name containing "device_" is decoded from a file under
			// Settings.CACHE_PATH, where a file that cannot be decoded gives a null bitmap. Any
			// other name is loaded through BitmapUtils.getLoacalBitmapByAssets.
			if (mLocalDeviceList.get(position - mDeviceList.size())
					.getDeviceIcon() == null) {
				viewHolder.deviceIcon.setImageDrawable(mContext.getResources()
						.getDrawable(R.drawable.p1));
			} else if (mLocalDeviceList.get(position - mDeviceList.size())
					.getDeviceIcon().contains("device_")) {
				File sdcardTempFile = new File(Settings.CACHE_PATH,
						mLocalDeviceList.get(position - mDeviceList.size())
								.getDeviceIcon());
				Bitmap bmp = BitmapFactory.decodeFile(sdcardTempFile
						.getAbsolutePath());
				viewHolder.deviceIcon.setImageBitmap(bmp);
			} else {
				Bitmap bmp = BitmapUtils.getLoacalBitmapByAssets(mContext,
						mLocalDeviceList.get(position - mDeviceList.size())
								.getDeviceIcon());
				viewHolder.deviceIcon.setImageBitmap(bmp);
			}
			// The badge is first set to local or 3G, then overridden to net_off for an offline
			// device, so the offline check must come last.
			viewHolder.netFrom.setVisibility(View.VISIBLE);
			if (mLocalDeviceList.get(position - mDeviceList.size()).isLocal()) {
				viewHolder.netFrom.setImageResource(R.drawable.net_local);
			} else {
				viewHolder.netFrom.setImageResource(R.drawable.net_3g);
			}

			if (!mLocalDeviceList.get(position - mDeviceList.size())
					.isOnline()) {
				viewHolder.netFrom.setImageResource(R.drawable.net_off);
			}

			// The lock shows only for "01". Otherwise it is INVISIBLE rather than GONE, so the row
			// keeps its layout space.
			viewHolder.deviceLock.setVisibility(View.VISIBLE);
			if (mLocalDeviceList.get(position - mDeviceList.size())
					.getDeviceLock().equals("01")) {
				viewHolder.deviceLock.setVisibility(View.VISIBLE);
			} else {
				viewHolder.deviceLock.setVisibility(View.INVISIBLE);
			}
		}
		return convertView;
	}

	class ViewHolder {
		ImageView deviceIcon, deviceLock, netFrom;
		TextView deviceName, deviceMac, type;
	}

	/**
	 * Joins each two-character pair with colons, e.g. "a1b2c3d4e5f6" becomes "a1:b2:c3:d4:e5:f6".
	 * An odd final character is dropped, and an empty string gives an empty result.
	 */
	public String toMacFormat(String mac) {
		String re = "";
		for (int i = 0; i < mac.length() / 2; i++) {
			if (i == mac.length() / 2 - 1) {
				re = re + mac.substring(i * 2, i * 2 + 2);
			} else {
				re = re + mac.substring(i * 2, i * 2 + 2) + ":";
			}
		}
		return re;
	}
}
