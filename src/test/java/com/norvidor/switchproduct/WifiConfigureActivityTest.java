/*
 * Checks the Wi-Fi setup tab. The SSID field comes from the connected network and the password
 * from shared preferences keyed by SSID. A submit sends both through BLNetworkUnit to
 * SwitchStandIn at the loopback gateway, and a popup reports success or failure. Success also
 * stores the new password, and closing the popup returns to MenuActivity. A last test covers help
 * and the screen shown without Wi-Fi.
 */
package com.norvidor.switchproduct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norvidor.switchproduct.activity.MenuActivity;
import com.norvidor.switchproduct.activity.WifiConfigureActivity;
import com.norvidor.switchproduct.activity.WifiConfigureHelpActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class WifiConfigureActivityTest extends SwitchTestBase {

	private WifiConfigureActivity openSetup() {
		MenuActivity menu = openMenu().get();
		menu.findViewById(R.id.menu_config).performClick();
		return embedded(menu);
	}

	private static void submit(WifiConfigureActivity setup) throws InterruptedException {
		// Every submit here waits 600 ms of real time before the click.
		Thread.sleep(600);
		setup.findViewById(R.id.submit).performClick();
	}

	@Test
	public void setupSendsTheWifiToTheSwitchAndReportsTheResult() throws Exception {
		// The platform gives the SSID in quotes; the field and the switch get the bare name.
		shadowOf(ShadowLoopbackWifiManager.wifiInfo).setSSID("Attic-Net");
		// Saving a password under the SSID beforehand is what makes the password field open as
		// "secret1".
		context.getSharedPreferences("switch_cfg_wifi", Context.MODE_PRIVATE).edit().putString("Attic-Net", "secret1").commit();
		WifiConfigureActivity setup = openSetup();
		EditText ssid = (EditText) setup.findViewById(R.id.ssid_value);
		EditText password = (EditText) setup.findViewById(R.id.pass);
		assertEquals("Attic-Net", ssid.getText().toString());
		assertEquals("secret1", password.getText().toString());

		ssid.setText("my home");
		// With "Attic-Net" connected, the typed SSID "my home" is expected to be refused with
		// err_ssid.
		submit(setup);
		assertEquals(setup.getString(R.string.err_ssid), ShadowToast.getTextOfLatestToast());

		ssid.setText("Attic-Net");
		password.setText("secret2");
		submit(setup);
		// The popup shows at once, and its title turns to configSuc only after SwitchStandIn
		// answers.
		PopupWindow popup = shadowOf(setup.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		TextView result = (TextView) popup.getContentView().findViewById(R.id.title);
		waitFor(() -> setup.getString(R.string.configSuc).contentEquals(result.getText()));
		assertEquals("Attic-Net", standIn.configuredSsid);
		assertEquals("secret2", standIn.configuredPassword);
		// After success the new password replaces "secret1" under the same SSID key.
		assertEquals("secret2", context.getSharedPreferences("switch_cfg_wifi", Context.MODE_PRIVATE).getString("Attic-Net", null));
		popup.getContentView().findViewById(R.id.close).performClick();
		assertEquals(MenuActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
		assertTrue(setup.isFinishing());
	}

	@Test
	public void withNoSwitchAnsweringTheSetupFails() throws Exception {
		WifiConfigureActivity setup = openSetup();
		// SwitchStandIn is stopped after the screen opens, so nothing answers. BLNetworkUnit gives
		// up after 10 s, inside waitFor's 20 s, and the popup title becomes configFal.
		standIn.stop();
		submit(setup);
		TextView result = (TextView) shadowOf(setup.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.title);
		waitFor(() -> setup.getString(R.string.configFal).contentEquals(result.getText()));
	}

	@Test
	public void helpOpensAndWithoutWifiTheErrorShows() throws Exception {
		WifiConfigureActivity setup = openSetup();
		setup.findViewById(R.id.help).performClick();
		assertEquals(WifiConfigureHelpActivity.class.getName(), nextStartedActivity().getComponent().getClassName());

		// Once Wi-Fi is reported down, refresh swaps the setup body for the errorWifi view.
		setNetwork(false);
		setup.findViewById(R.id.refresh).performClick();
		assertEquals(View.VISIBLE, setup.findViewById(R.id.errorWifi).getVisibility());
		assertEquals(View.GONE, setup.findViewById(R.id.body_layout).getVisibility());
	}
}
