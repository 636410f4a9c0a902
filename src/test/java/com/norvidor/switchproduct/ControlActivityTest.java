package com.norvidor.switchproduct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.norvidor.switchproduct.activity.ControlActivity;
import com.norvidor.switchproduct.activity.ControlSetActivity;
import com.norvidor.switchproduct.activity.EditDeviceActivity;
import com.norvidor.switchproduct.activity.SetDelayActivity;
import com.norvidor.switchproduct.standin.SwitchStandIn;
import com.norvidor.switchproduct.udpcommunication.ParseDataUnit;
import com.norvidor.switchproduct.udpdata.TimerInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

public class ControlActivityTest extends SwitchTestBase {

	private static void tap(View view) throws InterruptedException {
		// OnSingleClickListener ignores a repeat within half a second.
		Thread.sleep(600);
		view.performClick();
	}

	@Test
	public void theButtonSwitchesOnAndOffAndRetriesThroughTheRelay() throws Exception {
		ControlActivity control = login(LAMP);
		SwitchStandIn.Switch lamp = standIn.switches.get(LAMP);
		ImageButton button = (ImageButton) control.findViewById(R.id.set_status);
		assertEquals(R.drawable.set_cfg_off, drawableOf(button));

		tap(button);
		// Right after the tap the neutral image shows; the test then waits for the button to be
		// enabled again before reading the result.
		assertEquals(R.drawable.set_cfg_normal, drawableOf(button));
		waitFor(() -> button.isEnabled());
		assertEquals(1, lamp.status);
		assertEquals(R.drawable.set_cfg_on, drawableOf(button));

		tap(button);
		waitFor(() -> button.isEnabled());
		assertEquals(0, lamp.status);
		assertEquals(R.drawable.set_cfg_off, drawableOf(button));

		// Off the LAN: the relay list is fetched and the switch answers through the relay.
		lamp.onLan = false;
		tap(button);
		waitFor(() -> button.isEnabled());
		assertEquals(1, lamp.status);
		assertEquals(R.drawable.set_cfg_on, drawableOf(button));
	}

	@Test
	public void refreshShowsTheStateAndNoticesAndTheMenuOpensTheScreens() throws Exception {
		ControlActivity control = login(LAMP);
		SwitchStandIn.Switch lamp = standIn.switches.get(LAMP);
		assertEquals("Lamp", ((TextView) control.findViewById(R.id.title_view)).getText());
		lamp.name = "Desk";
		lamp.status = 1;
		// The delay opens the switch at 23:59; the one-off task opens it at 00:00.
		lamp.timer = lamp.timer.substring(0, 8) + "01000000173b0000" + "0100000000000000" + lamp.timer.substring(40);
		tap(control.findViewById(R.id.refresh));
		waitFor(() -> "Desk".contentEquals(((TextView) control.findViewById(R.id.title_view)).getText()));
		assertEquals(R.drawable.set_cfg_on, drawableOf((ImageButton) control.findViewById(R.id.set_status)));

		TextView noticeTime = (TextView) control.findViewById(R.id.notice_time);
		TextView noticeDelay = (TextView) control.findViewById(R.id.notice_delay);
		waitFor(() -> noticeDelay.getVisibility() == View.VISIBLE);
		assertEquals("Next timer:         00:00    Open", noticeTime.getText().toString());
		Date now = new Date();
		// Minutes from now until 23:59; at 22:00 this is 119.
		int left = 23 * 60 + 59 - (now.getHours() * 60 + now.getMinutes());
		// The screen worked out its number before this line read the clock, so if a minute has
		// passed since, it shows one more than left.
		assertTrue(noticeDelay.getText().toString().matches("Delay:(" + left + "|" + (left + 1) + ") minutes until the switch opens"));

		// The bottom bar button opens the options menu; its three items, with ids counted from
		// Menu.FIRST, start the screens in the order of screens.
		control.findViewById(R.id.bom_bar_button).performClick();
		assertEquals(3, shadowOf(control).getOptionsMenu().size());
		Class<?>[] screens = { ControlSetActivity.class, SetDelayActivity.class, EditDeviceActivity.class };
		for (int i = 0; i < screens.length; i++) {
			shadowOf(control).clickMenuItem(Menu.FIRST + i);
			assertEquals(screens[i].getName(), nextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void theDelayIsReadAndSavedAsTheFirstSlot() throws Exception {
		ControlActivity control = login(LAMP);
		SwitchStandIn.Switch lamp = standIn.switches.get(LAMP);
		SetDelayActivity delay = Robolectric.buildActivity(SetDelayActivity.class).setup().get();
		TextView status = (TextView) delay.findViewById(R.id.tv_status);
		// A switch with no running delay reports delay_unopen_or_done, and radio1 is the default
		// choice.
		waitFor(() -> delay.getString(R.string.delay_unopen_or_done).contentEquals(status.getText()));
		RadioButton radio1 = (RadioButton) delay.findViewById(R.id.radio1);
		assertTrue(radio1.isChecked());

		((RadioButton) delay.findViewById(R.id.radio3)).setChecked(true);
		// The radios are exclusive: checking radio3 clears radio1.
		assertFalse(radio1.isChecked());
		delay.findViewById(R.id.cb_turn).performClick();
		delay.findViewById(R.id.save).performClick();
		waitFor(() -> delay.isFinishing());
		// Choosing radio3 saved a delay 30 minutes ahead in slot 1, and the first two characters
		// of the timer became 03.
		assertMinutesAhead(lamp.timer, 30);
		assertEquals("03", lamp.timer.substring(0, 2));

		SetDelayActivity again = Robolectric.buildActivity(SetDelayActivity.class).setup().get();
		// Reopened with a running delay, the screen selects radio7 and shows the minutes left.
		waitFor(() -> ((RadioButton) again.findViewById(R.id.radio7)).isChecked());
		assertTrue(((TextView) again.findViewById(R.id.tv_status)).getText().toString().endsWith("minutes until the switch opens"));
		// The custom field takes at most four digits.
		((EditText) again.findViewById(R.id.et_other)).setText("12345678901");
		again.findViewById(R.id.save).performClick();
		waitFor(() -> again.isFinishing());
		assertMinutesAhead(lamp.timer, 1234);

		// Off the LAN the delay screen's read times out, and a save then only shows the timeOut
		// toast and leaves the screen open.
		lamp.onLan = false;
		SetDelayActivity offline = Robolectric.buildActivity(SetDelayActivity.class).setup().get();
		waitFor(() -> offline.getString(R.string.timeOut).contentEquals(((TextView) offline.findViewById(R.id.tv_status)).getText()));
		offline.findViewById(R.id.save).performClick();
		waitFor(() -> offline.getString(R.string.timeOut).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(offline.isFinishing());
	}

	/** The delay slot of the timer is enabled and opens the switch the given minutes from now. */
	private static void assertMinutesAhead(String timer, int minutes) {
		// Index 1 of gettimerStr is the delay slot, the first one after the head.
		TimerInfo slot = ParseDataUnit.getTimeDetail(ParseDataUnit.gettimerStr(timer)[1]);
		assertEquals("01", slot.getEnable());
		assertEquals("00", slot.getStart());
		Date now = new Date();
		int on = Integer.parseInt(slot.getOn_hour(), 16) * 60 + Integer.parseInt(slot.getOn_min(), 16);
		// Adding 1440 before the modulo handles a time past midnight: on at 00:10 with now 23:50
		// gives (10 - 1430 + 1440) % 1440 = 20.
		int ahead = (on - (now.getHours() * 60 + now.getMinutes()) + 1440) % 1440;
		// One less is accepted because the clock may pass a minute boundary between the save and
		// this check: saved at 10:00 for 30 minutes and checked at 10:01 gives 29.
		assertTrue(ahead == minutes || ahead == minutes - 1);
	}
}
