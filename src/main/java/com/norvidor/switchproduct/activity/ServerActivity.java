/*
 * Shows a paged screen whose dot indicators stay in step with a horizontal scroll layout, and
 * offers to share an app download link by SMS or e-mail through a bottom popup. init must run
 * after setContentView, because it looks up the scroll layout and the indicator row. The indicator
 * at position i is tagged with i, so tapping it scrolls to page i. Page changes reported back by
 * the layout move the disabled dot. The two share buttons set current_is_android before showing
 * the popup, and the popup's SMS and e-mail buttons read that flag to choose which link to send.
 */
package com.norvidor.switchproduct.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.norvidor.switchproduct.R;
import com.norvidor.switchproduct.view.MyScrollLayout;
import com.norvidor.switchproduct.view.OnViewChangeListener;

public class ServerActivity extends Activity implements
		OnViewChangeListener, OnClickListener {

	private MyScrollLayout mScrollLayout;
	private ImageView[] mImageViews;
	private int mViewCount;
	/**
	 * Index of the page being shown; its indicator is the one kept disabled while all others stay
	 * enabled.
	 */
	private int mCurSel;
	private Button mFQAButton;
	private ImageButton mShareAndroidButton,mShareIOSButton;
	/**
	 * Set by whichever share button was tapped last and read later by the popup buttons, so it
	 * must be set before popShow runs.
	 */
	private boolean current_is_android = true;
	private PopupWindow mPopAlert;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.servers);
		// Runs right after setContentView because init finds its views in the inflated layout.
		init();
		mFQAButton = (Button) findViewById(R.id.faq_btn);
		mShareAndroidButton = (ImageButton) findViewById(R.id.share_android);
		mShareIOSButton = (ImageButton) findViewById(R.id.share_ios);
		mShareAndroidButton.setOnClickListener(new OnClickListener (){

			@Override
			public void onClick(View v) {
				current_is_android = true;
				popShow();
			}
			
		});
		mShareIOSButton.setOnClickListener(new OnClickListener (){

			@Override
			public void onClick(View v) {
				current_is_android = false;
				popShow();
			}
			
		});
		mFQAButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(ServerActivity.this, WebActivity.class);
				startActivity(intent);
			}
			
		});
		
		// Builds the popup once; popShow and onDestroy both assume mPopAlert already exists.
		initMenu();
	}


	private void initMenu() {
		View alertLayout = getLayoutInflater().inflate(
				R.layout.servers_share_alert, null);
		Button sendToSMS = (Button) alertLayout.findViewById(R.id.by_mes);
		Button sendToEmail = (Button) alertLayout.findViewById(R.id.by_email);

		sendToSMS.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				try {
					// The Android link is the default; it is replaced when the iOS share button
					// opened the popup.
					String senbody = "http://cloud.vendor.example/soft/switch.apk";
					if(!current_is_android)
						senbody = "https://itunes.apple.com/us/app/smart-switch/id000000000?ls=1&mt=8";
					sendSmsMessage(senbody);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		sendToEmail.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				try {
					String senbody = "http://cloud.vendor.example/soft/switch.apk";
					if(!current_is_android)
						senbody = "https://itunes.apple.com/us/app/smart-switch/id000000000?ls=1&mt=8";
					sendEmail(
							getResources().getString(R.string.by_email_title),senbody);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		Button closeButton = (Button) alertLayout.findViewById(R.id.close);
		closeButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mPopAlert.dismiss();
			}
		});

		// Fills the whole parent so the alert covers the screen instead of sizing to its content.
		mPopAlert = new PopupWindow(alertLayout,
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	}
	private void popShow() {
		mPopAlert.showAtLocation(
				(View) findViewById(R.id.servers), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		mPopAlert.setFocusable(true);
		mPopAlert.setTouchable(true);
		mPopAlert.setOutsideTouchable(false);
		// The settings above apply to the showing popup only through update().
		mPopAlert.update();
	}

	@Override
	protected void onDestroy() {
		// Closes the popup before the activity is torn down so its window does not outlive the
		// activity.
		mPopAlert.dismiss();
		super.onDestroy();
	}

	private void sendSmsMessage(String body) {
		// An empty smsto: address leaves the recipient for the user to pick, and the sms_body
		// extra pre-fills the message text.
		Uri uri = Uri.parse("smsto:");
		Intent it = new Intent(Intent.ACTION_SENDTO, uri);
		it.putExtra("sms_body", body);
		startActivity(it);
	}

	private void sendEmail(String title, String body) {
		Intent it = new Intent(Intent.ACTION_SEND);
		it.setType("plain/text");
		it.putExtra(Intent.EXTRA_EMAIL, "");
		it.putExtra(Intent.EXTRA_SUBJECT, title);
		it.putExtra(Intent.EXTRA_TEXT, body);
		startActivity(it);
	}

	private void init() {
		mScrollLayout = (MyScrollLayout) findViewById(R.id.ScrollLayout);
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.llayout);
		// One indicator per page: child i of the indicator row must be an ImageView for every page
		// index i of the scroll layout.
		mViewCount = mScrollLayout.getChildCount();
		mImageViews = new ImageView[mViewCount];
		for (int i = 0; i < mViewCount; i++) {
			mImageViews[i] = (ImageView) linearLayout.getChildAt(i);
			mImageViews[i].setEnabled(true);
			mImageViews[i].setOnClickListener(this);
			// The tag carries the page index that onClick reads back to know which page to scroll
			// to.
			mImageViews[i].setTag(i);
		}
		mCurSel = 0;
		mImageViews[mCurSel].setEnabled(false);
		mScrollLayout.SetOnViewChangeListener(this);
	}

	private void setCurPoint(int index) {
		// Ignores out-of-range indices and the page already current, so repeated change events do
		// nothing; with 3 pages, an index of -1 or 3 returns unchanged.
		if (index < 0 || index > mViewCount - 1 || mCurSel == index) {
			return;
		}
		mImageViews[mCurSel].setEnabled(true);
		mImageViews[index].setEnabled(false);
		mCurSel = index;
	}

	@Override
	public void OnViewChange(int index) {
		setCurPoint(index);
	}

	@Override
	public void onClick(View v) {
		// Updates the indicator first, then asks the layout to scroll to the same page.
		int pos = (Integer) v.getTag();
		setCurPoint(pos);
		mScrollLayout.snapToScreen(pos);
	}
}
