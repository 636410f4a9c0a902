package com.norvidor.switchproduct;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.norvidor.switchproduct.activity.ControlActivity;
import com.norvidor.switchproduct.activity.DeviceListActivity;
import com.norvidor.switchproduct.activity.MenuActivity;
import com.norvidor.switchproduct.db.DatabaseHelper;
import com.norvidor.switchproduct.db.dao.ManageDeviceDao;
import com.norvidor.switchproduct.db.data.ManageDevice;
import com.norvidor.switchproduct.standin.SwitchStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the switches' stand-in on loopback and puts the phone on a Wi-Fi of 127.0.0.1/32.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SwitchTestBase {

	/** MACs of the stand-in's switches; Fan is locked. */
	protected static final String LAMP = "a1b2c3d4e5f6", FAN = "a1b2c3d4e5f7", HEATER = "a1b2c3d4e5f8";

	protected SwitchStandIn standIn;
	protected Context context;

	@Before
	public void startStandIn() throws Exception {
		context = RuntimeEnvironment.getApplication();
		standIn = new SwitchStandIn();
		standIn.start();
		// OpenHelperManager keeps its helper statically, so clearing it makes dao() build a new
		// one for this test instead of reusing the last test's.
		OpenHelperManager.setHelper(null);
		// These lists are static and would otherwise carry devices over from the previous test in
		// the same JVM.
		SwitchApplication.LocalDeviceList.clear();
		SwitchApplication.mServerList.clear();
		DhcpInfo dhcpInfo = new DhcpInfo();
		// DhcpInfo holds the address bytes lowest first, so 0x0100007f reads as 127.0.0.1. The
		// all-ones netmask limits the network to that one address.
		dhcpInfo.ipAddress = 0x0100007f;
		dhcpInfo.gateway = 0x0100007f;
		dhcpInfo.netmask = 0xffffffff;
		ShadowLoopbackWifiManager.dhcpInfo = dhcpInfo;
		ShadowLoopbackWifiManager.wifiInfo = ShadowWifiInfo.newInstance();
		shadowOf(ShadowLoopbackWifiManager.wifiInfo).setSSID("home");
		setNetwork(true);
	}

	@After
	public void stopStandIn() {
		// The switches are stopped before the scan threads are interrupted.
		standIn.stop();
		// The device list scans until its thread is interrupted.
		for (Thread thread : scanThreads()) {
			thread.interrupt();
		}
	}

	/** The device lists' scan threads that are alive. */
	protected static List<Thread> scanThreads() {
		List<Thread> threads = new ArrayList<Thread>();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			for (StackTraceElement frame : thread.getStackTrace()) {
				if (frame.getClassName().contains("RefreshLocalDeviceList")) {
					threads.add(thread);
					break;
				}
			}
		}
		return threads;
	}

	/**
	 * The Wi-Fi NetworkInfo is always registered, but it is the active network only while
	 * connected; disconnected, getActiveNetworkInfo gives null.
	 */
	protected void setNetwork(boolean connected) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected);
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(manager).setActiveNetworkInfo(connected ? wifi : null);
	}

	/** Runs the main looper until the condition holds. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** A finger held on the list's row for a second, then lifted. */
	protected static void longPress(ListView listView, int position) {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		looper.idleFor(Duration.ofMillis(100));
		View row = listView.getChildAt(position - listView.getFirstVisiblePosition());
		float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		listView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		looper.idleFor(Duration.ofSeconds(1));
		listView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		looper.idle();
	}

	protected static int drawableOf(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	/** The latest dialog that is not a progress dialog. */
	protected static AlertDialog dialog() {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		return dialog instanceof ProgressDialog ? null : dialog;
	}

	protected static ActivityController<MenuActivity> openMenu() {
		// setup() takes the activity through create, start, resume and visible, so the first tab
		// is already embedded when this returns.
		return Robolectric.buildActivity(MenuActivity.class).setup();
	}

	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T embedded(MenuActivity menu) {
		return (T) menu.getLocalActivityManager().getCurrentActivity();
	}

	protected Intent nextStartedActivity() {
		// Removes the returned intent from the application's queue, so each start is seen once.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	protected ManageDeviceDao dao() throws Exception {
		return new ManageDeviceDao(OpenHelperManager.getHelper(context, DatabaseHelper.class));
	}

	/** Logs in to the saved switch from the device list and opens the control screen. */
	protected ControlActivity login(String mac) throws Exception {
		saveDevice(mac);
		DeviceListActivity list = embedded(openMenu().get());
		ListView listView = (ListView) list.findViewById(R.id.list_view);
		waitFor(() -> listView.getAdapter().getCount() > 0 && SwitchApplication.LocalDeviceList.get(0).isLocal());
		int position = listView.getAdapter().getCount() - 1;
		listView.performItemClick(null, position, position);
		SwitchApplication application = (SwitchApplication) list.getApplication();
		waitFor(() -> application.getmControlDevice() != null);
		return Robolectric.buildActivity(ControlActivity.class, nextStartedActivity()).setup().get();
	}

	/** A saved device as the device list keeps it, from the stand-in's switch. */
	protected ManageDevice saveDevice(String mac) throws Exception {
		SwitchStandIn.Switch device = standIn.switches.get(mac);
		ManageDevice saved = new ManageDevice();
		saved.setDeviceMac(mac);
		saved.setDeviceName(device.name);
		saved.setDevicePassword(device.password);
		saved.setDeviceLock(device.lock);
		saved.setLocalIp("127.0.0.1");
		saved.setOnline(true);
		dao().create(saved);
		return saved;
	}
}
