/*
 * Hosts three tab screens inside a ViewFlipper: device list, Wi-Fi configuration and server. Each
 * tab's activity is started through the local activity manager, and its decor view becomes the
 * body. onCreate wires the views and tab clicks, then opens the tab named by the
 * "INTENT_SELECT_MENU" extra, 0 by default. switchActivity keeps mSelectedMenu and the tab
 * highlighting in step. Back must be pressed twice within one second to exit the process.
 */
package com.norvidor.switchproduct.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.norvidor.switchproduct.R;
import com.norvidor.switchproduct.view.OnSingleClickListener;

import java.util.Timer;
import java.util.TimerTask;

public class MenuActivity extends BaseActivity {
	/** Menu Selection **/
	private int mSelectedMenu = -1;

	/** Flags for Exit and Task **/
	private static Boolean isExit = false;

	private ViewFlipper mBody;
	private LinearLayout mSysMenu;
	private LinearLayout mConfigMenu;
	private LinearLayout mServeMenu;
	
	private ImageView mSysIcon;
	private ImageView mConfigIcon;
	private ImageView mServeIcon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initActivityManager(savedInstanceState);

		setContentView(R.layout.menu_layout);

		findViews();
		initViews();

		toMenuActivity(getIntent().getIntExtra("INTENT_SELECT_MENU", 0));
	}

	/**
	 * Find All Views And Assign To Variables
	 */
	private void findViews() {
		mBody = (ViewFlipper) findViewById(R.id.body);
		mSysMenu = (LinearLayout) findViewById(R.id.menu_bar);
		mConfigMenu = (LinearLayout) findViewById(R.id.menu_config);
		mServeMenu = (LinearLayout) findViewById(R.id.menu_serve);
		mSysIcon = (ImageView)findViewById(R.id.tab_system);
		mConfigIcon = (ImageView)findViewById(R.id.tab_config);
		mServeIcon = (ImageView)findViewById(R.id.tab_serve);
	}

	/**
	 *  Init All Views; Init Anything That Needs To Be Initialized
	 */
	private void initViews() {
		mSysMenu.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void doOnClick(View v) {
				// A click on the tab already shown is ignored and does not restart its activity.
				if (mSelectedMenu != 0)
					toMenuActivity(0);
			}
		});

		mConfigMenu.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void doOnClick(View v) {
				if (mSelectedMenu != 1)
					toMenuActivity(1);
			}
		});
		
		mServeMenu.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void doOnClick(View v) {
				if (mSelectedMenu != 2)
					toMenuActivity(2);
			}
		});
	}

	/**
	 * Go To Menu With Given Selected Menu
	 * 
	 * @param selectMenu
	 *            Menu Selection. 0=Menu1,1=Menu2,2=Menu3
	 */
	private void toMenuActivity(int selectMenu) {
		Intent intent = new Intent();
		// Values other than 0, 1 and 2 match no case and start nothing.
		switch (selectMenu) {
		case 0:
			intent.setClass(this, DeviceListActivity.class);
			switchActivity(intent, selectMenu);
			break;
		case 1:
			intent.setClass(this, WifiConfigureActivity.class);
			switchActivity(intent, selectMenu);
			break;

		case 2:
			intent.setClass(this, ServerActivity.class);
			switchActivity(intent, selectMenu);
			break;
		}
	}

	/**
	 * Set Selected Menu
	 * 
	 * @param selectMenu
	 *            Menu Selection
	 */
	private void setSelectedMenu(int selectMenu) {
		// Exactly one tab gets the black background and its "_sel" icon. The other two lose their
		// background and show "_nor" icons.
		if (selectMenu == 0) {
			mSysMenu.setBackgroundColor(Color.BLACK);
			mSysIcon.setBackgroundResource(R.drawable.icon_home_sel);
		} else {
			mSysMenu.setBackgroundDrawable(null);
			mSysIcon.setBackgroundResource(R.drawable.icon_home_nor);
		}

		if (1 == selectMenu) {
			mConfigMenu.setBackgroundColor(Color.BLACK);
			mConfigIcon.setBackgroundResource(R.drawable.icon_more_sel);
		} else {
			mConfigMenu.setBackgroundDrawable(null);
			mConfigIcon.setBackgroundResource(R.drawable.icon_more_nor);
		}
		
		if(2 == selectMenu){
			mServeMenu.setBackgroundColor(Color.BLACK);
			mServeIcon.setBackgroundResource(R.drawable.icon_selfinfo_sel);
		}else{
			mServeMenu.setBackgroundDrawable(null);
			mServeIcon.setBackgroundResource(R.drawable.icon_selfinfo_nor);
		}
	}

	/**
	 * Switch To Activity With ID and Menu Selection
	 * 
	 * @param intent
	 * @param selectMenu
	 */
	public void switchActivity(Intent intent, int selectMenu) {
		if (mSelectedMenu != selectMenu) {
			mSelectedMenu = selectMenu;
			setSelectedMenu(selectMenu);
		}
		// The activity is started under the tab index as its id, for example "1" for Wi-Fi
		// configuration. Its window's decor view then replaces whatever the flipper held.
		View view = getLocalActivityManager().startActivity(String.valueOf(mSelectedMenu), intent).getDecorView();
		mBody.removeAllViews();
		mBody.addView(view);
		mBody.showNext();
		
		//Close Soft input
        InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);  
        // Hides any soft keyboard left open by the previous tab's screen.
        inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
	}

	/**
	 * 
	 * @param intent
	 *            Intent Of Activity
	 */
	public void switchActivity(Intent intent) {
		// Opens the intent in the current tab's slot and leaves the highlighting unchanged.
		switchActivity(intent, mSelectedMenu);
	}

	/**
	 * Intercept All Key Events
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the key-up of Back is handled and consumed here. Its key-down and all other keys go
		// to the default dispatch.
		boolean ret = true;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_UP) {
			if (!isExit) {
				isExit = true;
				Toast.makeText(this, R.string.double_click_exit, Toast.LENGTH_LONG)
						.show();
				// A TimerTask runs only once, so each first press schedules a fresh one.
				new Timer().schedule(exitTask(), 1000);
			} else {
				finish();
				// A second Back within one second finishes the activity and ends the process.
				System.exit(0);
			}
		} else {
			ret = super.dispatchKeyEvent(event);
		}

		return ret;
	}

	private TimerTask exitTask() {
		return new TimerTask() {
			@Override
			public void run() {
				isExit = false;
			}
		};
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
