/*
 * Robolectric tests of the device list shown inside MenuActivity: scanning, the route and lock
 * icons, saving and deleting switches, logging in on the LAN or through the relay, login errors
 * and the offline check. Each test sets up saved devices in the dao and the state of the
 * SwitchStandIn switches, opens the list and waits for the scan results before tapping rows by
 * device name. SwitchApplication's static lists and control device carry what the assertions read.
 */
package com.norvidor.switchproduct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norvidor.switchproduct.activity.ControlActivity;
import com.norvidor.switchproduct.activity.DeviceListActivity;
import com.norvidor.switchproduct.activity.EditDeviceActivity;
import com.norvidor.switchproduct.activity.MenuActivity;
import com.norvidor.switchproduct.db.data.ManageDevice;
import com.norvidor.switchproduct.service.CheckDeviceOffLineService;
import com.norvidor.switchproduct.standin.SwitchStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class DeviceListActivityTest extends SwitchTestBase {

	private DeviceListActivity list;
	private ListView listView;

	private void openList() {
		// The list activity is reached through the MenuActivity that hosts it.
		list = embedded(openMenu().get());
		listView = (ListView) list.findViewById(R.id.list_view);
	}

	/**
	 * Finds a row by device name, or -1 when no row has that name.
	 */
	private int position(String name) {
		ListAdapter adapter = listView.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (((ManageDevice) adapter.getItem(i)).getDeviceName().equals(name))
				return i;
		}
		return -1;
	}

	private View row(String name) {
		// Builds the row view from the adapter so its icons and texts can be read off screen.
		return listView.getAdapter().getView(position(name), null, listView);
	}

	private static int image(View row, int id) {
		return drawableOf((ImageView) row.findViewById(id));
	}

	private void click(String name) {
		int position = position(name);
		listView.performItemClick(null, position, position);
	}

	private static void press(int button) {
		dialog().getButton(button).performClick();
		// Runs what the dialog button posted to the main looper before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void scanListsNewUnlockedSwitchesAndSavedOnesWithTheirRoute() throws Exception {
		saveDevice(FAN);
		saveDevice(HEATER);
		standIn.switches.get(HEATER).onLan = false;
		// A saved device with a made-up mac, written straight to the dao, which the list shows as
		// off.
		ManageDevice old = new ManageDevice();
		old.setDeviceMac("0a0b0c0d0e0f");
		old.setDeviceName("Old");
		old.setDeviceLock("00");
		dao().create(old);
		openList();
		// Waits until the unsaved Lamp leads the list and the scan has marked the first entry of
		// LocalDeviceList as local.
		waitFor(() -> position("Lamp") == 0 && SwitchApplication.LocalDeviceList.get(0).isLocal());

		// One new switch found by the scan plus the three saved devices.
		assertEquals(4, listView.getAdapter().getCount());
		View lamp = row("Lamp");
		// An unsaved switch shows the xinshebei label and its mac split into colon pairs.
		assertEquals(list.getString(R.string.xinshebei), ((TextView) lamp.findViewById(R.id.monitor_list_left)).getText());
		assertEquals("a1:b2:c3:d4:e5:f6", ((TextView) lamp.findViewById(R.id.login_list_id)).getText());
		// Fan answered on the LAN and gets net_local; Heater is off the LAN and gets net_3g.
		View fan = row("Fan");
		assertEquals(R.drawable.net_local, image(fan, R.id.net_from));
		assertEquals(View.VISIBLE, fan.findViewById(R.id.lock).getVisibility());
		View heater = row("Heater");
		assertEquals(R.drawable.net_3g, image(heater, R.id.net_from));
		assertEquals(View.INVISIBLE, heater.findViewById(R.id.lock).getVisibility());
		assertEquals(R.drawable.net_off, image(row("Old"), R.id.net_from));
	}

	@Test
	public void closingTheListEndsItsScan() {
		ActivityController<MenuActivity> menu = openMenu();
		// The list's scan runs on its own threads, and all of them must be gone once the activity
		// is destroyed.
		waitFor(() -> !scanThreads().isEmpty());
		menu.pause().stop().destroy();
		waitFor(() -> scanThreads().isEmpty());
	}

	@Test
	public void withoutNetworkTheBannerAndToastShow() {
		setNetwork(false);
		openList();
		// Without network the net_check banner shows, refresh only toasts unNetNoty and no rows
		// appear.
		waitFor(() -> list.findViewById(R.id.net_check).getVisibility() == View.VISIBLE);
		list.findViewById(R.id.refresh).performClick();
		assertEquals(list.getString(R.string.unNetNoty), ShadowToast.getTextOfLatestToast());
		assertEquals(0, listView.getAdapter().getCount());
	}

	@Test
	public void tappingANewSwitchSavesItAndChooseAnotherOpensDeviceInfo() throws Exception {
		openList();
		waitFor(() -> position("Heater") >= 0);
		click("Heater");
		// Tapping an unsaved switch writes it to the dao and puts it first in LocalDeviceList.
		assertTrue(dao().idExists(HEATER));
		assertEquals("Heater", SwitchApplication.LocalDeviceList.get(0).getDeviceName());
		assertEquals(1, listView.getAdapter().getCount() - SwitchApplication.LocalDeviceList.size());

		// The dialog that follows: its negative button opens EditDeviceActivity.
		press(DialogInterface.BUTTON_NEGATIVE);
		Intent intent = nextStartedActivity();
		assertEquals(EditDeviceActivity.class.getName(), intent.getComponent().getClassName());

		// It answered the scan, so it is local and logs in on the LAN at once.
		click("Heater");
		SwitchApplication application = (SwitchApplication) list.getApplication();
		waitFor(() -> application.getmControlDevice().getMagic() != null);
		// A LAN login uses no server: no server ip and an empty server list.
		assertNull(application.getmControlDevice().getServerIp());
		assertTrue(SwitchApplication.mServerList.isEmpty());
	}

	@Test
	public void longPressDeletesASavedSwitch() throws Exception {
		saveDevice(FAN);
		openList();
		waitFor(() -> position("Fan") >= 0);
		longPress(listView, position("Fan"));
		// The question is the latest dialog: no login's progress dialog came after it.
		assertEquals(list.getString(R.string.wangt_del_device), shadowOf(dialog()).getMessage());
		// Confirming deletes Fan from the dao and drops its row.
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(dao().idExists(FAN));
		assertEquals(-1, position("Fan"));
	}

	@Test
	public void loginOnTheLanOpensTheControlScreen() throws Exception {
		saveDevice(LAMP);
		openList();
		waitFor(() -> position("Lamp") >= 0 && SwitchApplication.LocalDeviceList.get(0).isLocal());
		click("Lamp");
		waitFor(() -> list.getApplication() != null && ((SwitchApplication) list.getApplication()).getmControlDevice() != null);
		assertEquals(ControlActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
		// The login fills the control device with the magic, timer and name the lamp reported, and
		// stores the magic in the dao too.
		ManageDevice device = ((SwitchApplication) list.getApplication()).getmControlDevice();
		SwitchStandIn.Switch lamp = standIn.switches.get(LAMP);
		assertEquals(lamp.magic, device.getMagic());
		assertEquals(lamp.timer, device.getTimer());
		assertEquals("Lamp", device.getDeviceName());
		assertEquals(lamp.magic, dao().queryForId(LAMP).getMagic());
	}

	@Test
	public void loginThroughTheRelayWhenNotOnTheLan() throws Exception {
		saveDevice(HEATER);
		SwitchStandIn.Switch heater = standIn.switches.get(HEATER);
		heater.onLan = false;
		// Status 1 lets the test see that the relay login carries the switch's state.
		heater.status = 1;
		openList();
		waitFor(() -> position("Heater") >= 0);
		click("Heater");
		waitFor(() -> ((SwitchApplication) list.getApplication()).getmControlDevice() != null);
		ManageDevice device = ((SwitchApplication) list.getApplication()).getmControlDevice();
		assertEquals(heater.magic, device.getMagic());
		assertEquals(1, device.getSwitchStatus());
		// The relay address is added to mServerList and kept as the device's server port.
		assertEquals(SwitchStandIn.RELAY_PORT, SwitchApplication.mServerList.get(0).getPort());
		assertEquals(SwitchStandIn.RELAY_PORT, device.getServerPort());
	}

	@Test
	public void loginErrorsShowTheirMessageAndOfflineDropsTheServer() throws Exception {
		ManageDevice heater = saveDevice(HEATER);
		// Heater, with its stored password changed, is reached through the relay and its login
		// gets log_error.
		heater.setDevicePassword("00000000");
		dao().update(heater);
		standIn.switches.get(HEATER).onLan = false;
		saveDevice(FAN);
		// Fan is taken offline altogether, which shows device_lineout and stores it offline with
		// no server ip.
		standIn.switches.get(FAN).online = false;
		openList();
		waitFor(() -> position("Heater") >= 0);
		click("Heater");
		waitFor(() -> dialog() != null);
		assertEquals(list.getString(R.string.log_error), shadowOf(dialog()).getMessage());
		press(DialogInterface.BUTTON_POSITIVE);

		click("Fan");
		// The log_error dialog stays the latest until a new one shows, so the wait also needs
		// isShowing.
		waitFor(() -> dialog() != null && dialog().isShowing());
		assertEquals(list.getString(R.string.device_lineout), shadowOf(dialog()).getMessage());
		ManageDevice fan = dao().queryForId(FAN);
		assertFalse(fan.isOnline());
		assertNull(fan.getServerIp());
	}

	/**
	 * True only for a listed device the scan marked local.
	 */
	private boolean local(String name) {
		int position = position(name);
		return position >= 0 && ((ManageDevice) listView.getAdapter().getItem(position)).isLocal();
	}

	@Test
	public void refreshStartsTheOfflineCheck() throws Exception {
		saveDevice(LAMP);
		saveDevice(HEATER);
		standIn.switches.get(HEATER).online = false;
		// Fan, stored offline, is off the LAN but online through the relay.
		ManageDevice fan = saveDevice(FAN);
		fan.setOnline(false);
		dao().update(fan);
		standIn.switches.get(FAN).onLan = false;
		openList();
		// Waits until Lamp is marked local and Fan is listed but not local, so the scan results
		// are in before refresh.
		waitFor(() -> local("Lamp") && position("Fan") >= 0 && !local("Fan"));
		list.findViewById(R.id.refresh).performClick();
		// Robolectric only records the service start, so the test builds and starts the service
		// itself.
		Intent intent = shadowOf(list).getNextStartedService();
		assertEquals(CheckDeviceOffLineService.class.getName(), intent.getComponent().getClassName());
		Robolectric.buildService(CheckDeviceOffLineService.class, intent).create().startCommand(0, 1);
		// The check marks Heater offline and Fan, reachable through the relay, back online; the
		// dao is read again each time the condition is evaluated.
		waitFor(() -> {
			try {
				return !dao().queryForId(HEATER).isOnline() && dao().queryForId(FAN).isOnline();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// Lamp, which answered on the LAN, stays online.
		assertTrue(dao().queryForId(LAMP).isOnline());
		// The Heater row switches to net_off once the list picks up the change.
		waitFor(() -> image(row("Heater"), R.id.net_from) == R.drawable.net_off);
	}
}
