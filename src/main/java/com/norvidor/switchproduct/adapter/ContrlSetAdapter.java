/*
 * Turns a list of timer strings into list rows. Each string is parsed by
 * ParseDataUnit.getTimeDetail into a TimerInfo, and a recycled row is then filled with an enabled
 * icon, on and off times, the repeat days and a status text. The status depends on whether the
 * repeat text contains the localized "nerver" string and on the start and done flags.
 */
package com.norvidor.switchproduct.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvidor.switchproduct.R;
import com.norvidor.switchproduct.common.CommonUnit;
import com.norvidor.switchproduct.udpcommunication.ParseDataUnit;
import com.norvidor.switchproduct.udpdata.TimerInfo;

import java.util.List;

public class ContrlSetAdapter extends BaseAdapter {

	private List<String> mDateList;
	private LayoutInflater mInflater;
	private Context mContext;

	public ContrlSetAdapter(Context context, List<String> dateList) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mDateList = dateList;
	}

	@Override
	public int getCount() {
		return mDateList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself rather than the timer string.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// Rows are inflated once and their views cached in a ViewHolder tag; later binds only look
		// them up.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.contrl_set_list_sys, null);

			viewHolder.iv = (ImageView) convertView.findViewById(R.id.iv);

			viewHolder.start_time = (TextView) convertView
					.findViewById(R.id.start_time);
			viewHolder.finish_time = (TextView) convertView
					.findViewById(R.id.finish_time);
			viewHolder.circal = (TextView) convertView
					.findViewById(R.id.circal);
			viewHolder.do_status = (TextView) convertView
					.findViewById(R.id.do_status);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// The string is parsed again on every bind, since nothing caches the TimerInfo.
		TimerInfo timerDetail = ParseDataUnit.getTimeDetail(mDateList
				.get(position));

		if (timerDetail.getEnable().equals("01")) {
			viewHolder.iv.setImageResource(R.drawable.status_enable);
		} else {
			viewHolder.iv.setImageResource(R.drawable.status_disable);
		}

		// Time fields are hex strings, e.g. "17" gives 23 and "3B" gives 59. A field that is not
		// hex makes parseInt throw NumberFormatException.
		int onHou = Integer.parseInt(timerDetail.getOn_hour(), 16);
		int onMin = Integer.parseInt(timerDetail.getOn_min(), 16);

		int offHou = Integer.parseInt(timerDetail.getOff_hour(), 16);
		int offMin = Integer.parseInt(timerDetail.getOff_min(), 16);

		// Values outside 0–23 hours or 0–59 minutes, such as "FF" (255), show dashes instead of a
		// time.
		if (onHou >= 0 && onHou < 24 && onMin >= 0 && onMin < 60) {
			viewHolder.start_time.setText(CommonUnit.toTime(onHou, onMin));
		} else {
			viewHolder.start_time.setText("--  --");
		}

		if (offHou >= 0 && offHou < 24 && offMin >= 0 && offMin < 60) {
			viewHolder.finish_time.setText(CommonUnit.toTime(offHou, offMin));
		} else {
			viewHolder.finish_time.setText("--  --");
		}

		String opration;
		// A timer whose repeat text contains the "nerver" string gets a status from its start and
		// done flags. Any other timer gets the plain opration text.
		boolean isNever = ParseDataUnit.getweekLan(timerDetail.getWeek(),
				mContext).contains(mContext.getString(R.string.nerver));
		if (isNever) {
			// Both flags "00" selects unopration, and both containing "01" selects op_finish. Only
			// start containing "01" selects open_done, and every remaining case selects
			// close_done.
			if (timerDetail.getStart().equals("00")
					&& timerDetail.getDone().equals("00")) {
				opration = mContext.getString(R.string.unopration);
			} else if (timerDetail.getStart().contains("01")
					&& timerDetail.getDone().contains("01")) {
				opration = mContext.getString(R.string.op_finish);
			} else if (timerDetail.getStart().contains("01")) {
				opration = mContext.getString(R.string.open_done);
			} else {
				opration = mContext.getString(R.string.close_done);
			}
		} else {
			opration = mContext.getString(R.string.opration);
		}
		viewHolder.do_status.setText(opration);

		viewHolder.circal
				.setText(mContext.getString(R.string.repeat)
						+ ": "
						+ ParseDataUnit.getweekLan(timerDetail.getWeek(),
								mContext));

		return convertView;
	}

	class ViewHolder {
		ImageView iv;
		TextView start_time;
		TextView finish_time;
		TextView do_status;
		TextView circal;
	}
}
