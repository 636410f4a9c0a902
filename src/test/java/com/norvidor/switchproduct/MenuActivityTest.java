/*
 * Checks the tab host in two ways: which activity LocalActivityManager has embedded and which tab
 * background is highlighted after each tab click, and the double-back exit. The exit is caught by
 * a temporary SecurityManager, so System.exit cannot end the test JVM.
 */
package com.norvidor.switchproduct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.widget.ImageView;

import com.norvidor.switchproduct.activity.DeviceListActivity;
import com.norvidor.switchproduct.activity.MenuActivity;
import com.norvidor.switchproduct.activity.ServerActivity;
import com.norvidor.switchproduct.activity.WifiConfigureActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

public class MenuActivityTest extends SwitchTestBase {

	/**
	 * Gives the resource id the tab's background was created from, so a tab's _sel or _nor image
	 * can be compared by id.
	 */
	private static int highlight(MenuActivity menu, int id) {
		return shadowOf(((ImageView) menu.findViewById(id)).getBackground()).getCreatedFromResId();
	}

	@Test
	public void startsOnDeviceListAndSwitchesTabs() {
		MenuActivity menu = openMenu().get();
		assertTrue(embedded(menu) instanceof DeviceListActivity);
		assertEquals(R.drawable.icon_home_sel, highlight(menu, R.id.tab_system));

		menu.findViewById(R.id.menu_config).performClick();
		assertTrue(embedded(menu) instanceof WifiConfigureActivity);
		assertEquals(R.drawable.icon_more_sel, highlight(menu, R.id.tab_config));
		assertEquals(R.drawable.icon_home_nor, highlight(menu, R.id.tab_system));

		menu.findViewById(R.id.menu_serve).performClick();
		assertTrue(embedded(menu) instanceof ServerActivity);
		assertEquals(R.drawable.icon_selfinfo_sel, highlight(menu, R.id.tab_serve));
		assertEquals(R.drawable.icon_more_nor, highlight(menu, R.id.tab_config));

		menu.findViewById(R.id.menu_bar).performClick();
		assertTrue(embedded(menu) instanceof DeviceListActivity);
	}

	@Test
	public void backTwiceExits() throws InterruptedException {
		MenuActivity menu = openMenu().get();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		SecurityManager before = System.getSecurityManager();
		// checkExit turns System.exit into a SecurityException carrying the status.
		// checkPermission is emptied so that every other check passes, including restoring the old
		// manager in finally.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}

			@Override
			public void checkPermission(Permission perm) {
			}
		});
		int press = 1;
		try {
			// Each single press warns and arms the exit for a second only; a second press inside it exits.
			for (; press <= 3; press++) {
				menu.dispatchKeyEvent(back);
				assertEquals(press, ShadowToast.shownToastCount());
				assertEquals(menu.getString(R.string.double_click_exit), ShadowToast.getTextOfLatestToast());
				Thread.sleep(1500);
			}
			// The second of these two quick presses is expected to exit with status 0.
			menu.dispatchKeyEvent(back);
			menu.dispatchKeyEvent(back);
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(before);
		}
		assertEquals(4, press);
		// The activity must already be finishing when the exit is reached.
		assertTrue(menu.isFinishing());
	}
}
