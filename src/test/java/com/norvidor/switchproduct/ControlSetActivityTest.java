/*
 * Robolectric tests of the task list, the task editor and the time picker, checked against the
 * 16-character slots stored in the lamp's timer on SwitchStandIn. Row 0 of the list is the add
 * entry and rows from 1 are the tasks, while gettimerStr index 1 holds the delay and tasks start
 * at index 2.
 */
package com.norvidor.switchproduct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norvidor.switchproduct.activity.ControlAlertTimeActivity;
import com.norvidor.switchproduct.activity.ControlSetActivity;
import com.norvidor.switchproduct.activity.ControlSetInActivity;
import com.norvidor.switchproduct.common.CommonUnit;
import com.norvidor.switchproduct.standin.SwitchStandIn;
import com.norvidor.switchproduct.udpcommunication.ParseDataUnit;
import com.norvidor.switchproduct.view.WheelView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

public class ControlSetActivityTest extends SwitchTestBase {

	/**
	 * One enabled task slot, repeated to fill the switch.
	 */
	private static final String TASK = "0100001f071e0800";

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static View row(ListView listView, int position) {
		// Builds a row view straight from the adapter, so its texts can be read without scrolling
		// the list.
		return listView.getAdapter().getView(position, null, listView);
	}

	@Test
	public void theListShowsRefreshesAndDeletesTasksAndRefusesAnEighth() throws Exception {
		login(LAMP);
		SwitchStandIn.Switch lamp = standIn.switches.get(LAMP);
		ControlSetActivity tasks = Robolectric.buildActivity(ControlSetActivity.class).setup().get();
		ListView listView = (ListView) tasks.findViewById(R.id.list_view);
		assertEquals(3, listView.getAdapter().getCount());
		View first = row(listView, 1);
		assertEquals("07:30", text(first, R.id.start_time));
		assertEquals("08:00", text(first, R.id.finish_time));
		assertEquals("Repeat: Mon,Tue,Wed,Thu,Fri", text(first, R.id.circal));
		assertEquals("Repeating", text(first, R.id.do_status));
		View second = row(listView, 2);
		assertEquals("Repeat: Never", text(second, R.id.circal));
		assertEquals("Waiting", text(second, R.id.do_status));
		assertEquals(R.drawable.status_disable, drawableOf((ImageView) second.findViewById(R.id.iv)));

		// Seven tasks on the switch: refresh shows them and adding is refused.
		StringBuilder timer = new StringBuilder("08000000").append(lamp.timer, 8, 24);
		for (int i = 0; i < 7; i++)
			timer.append(TASK);
		lamp.timer = timer.toString();
		tasks.findViewById(R.id.refresh).performClick();
		// Eight rows: the add entry and seven tasks.
		waitFor(() -> listView.getAdapter().getCount() == 8);
		// With seven tasks the add entry only toasts error_max_7_count_list.
		listView.performItemClick(null, 0, 0);
		assertEquals(tasks.getString(R.string.error_max_7_count_list), ShadowToast.getTextOfLatestToast());

		// A long press opens the delete question rather than the editor.
		longPress(listView, 1);
		assertNull(nextStartedActivity());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> listView.getAdapter().getCount() == 7);
		// Deleting the first task moves the others up, the head's first characters drop to 07 and
		// the freed last slot is cleared.
		assertEquals("07", lamp.timer.substring(0, 2));
		assertEquals("0000000000000000", ParseDataUnit.gettimerStr(lamp.timer)[8]);
	}

	@Test
	public void aTaskIsAddedWithThePickerAndRepeatDaysAndEdited() throws Exception {
		login(LAMP);
		SwitchStandIn.Switch lamp = standIn.switches.get(LAMP);
		ActivityController<ControlSetActivity> tasks = Robolectric.buildActivity(ControlSetActivity.class).setup();
		ListView listView = (ListView) tasks.get().findViewById(R.id.list_view);
		listView.performItemClick(null, 0, 0);
		Intent add = nextStartedActivity();
		// The new task goes to index 4, after the two tasks at indexes 2 and 3.
		assertEquals(4, add.getIntExtra("INTENT_TIME_COUNT", 0));
		ControlSetInActivity editor = Robolectric.buildActivity(ControlSetInActivity.class, add).setup().get();
		Date now = new Date();
		TextView start = (TextView) editor.findViewById(R.id.start_time);
		// The editor proposes now plus two minutes; at 09:59 that is 10:01. Only the first three
		// characters are compared.
		String expected = CommonUnit.toTime((now.getHours() + (now.getMinutes() + 2) / 60) % 24, (now.getMinutes() + 2) % 60);
		assertEquals(expected.substring(0, 3), start.getText().toString().substring(0, 3));

		// The picker: the hour wheel dragged two items up.
		start.performClick();
		Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
		// The picker gets an hour of 6 and a minute of 15, so the hour wheel begins at item 6.
		pick.putExtra("INTENT_HOUR", "6").putExtra("INTENT_MIN", "15");
		ControlAlertTimeActivity picker = Robolectric.buildActivity(ControlAlertTimeActivity.class, pick).setup().get();
		WheelView hour = (WheelView) picker.findViewById(R.id.hour);
		assertEquals(6, hour.getCurrentItem());
		int item = (int) (40 * picker.getResources().getDisplayMetrics().density);
		long time = SystemClock.uptimeMillis();
		// Down at three rows and move to one row gives (3 × item − item) / item = 2 steps, taking
		// the wheel from 6 to 8.
		hour.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 3 * item, 0));
		hour.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 10, item, 0));
		hour.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 10, item, 0));
		assertEquals(8, hour.getCurrentItem());
		picker.findViewById(R.id.save).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// The picker's result is handed back to the editor by hand, which sets the start time to
		// 08:15.
		shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		assertEquals("08:15", start.getText().toString());

		editor.findViewById(R.id.circle_choose).performClick();
		ListView days = dialog().getListView();
		// Picking items 0 and 2 of the day list chooses Mon and Wed.
		days.performItemClick(null, 0, 0);
		days.performItemClick(null, 2, 2);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main looper's pending tasks so the editor shows the chosen days.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Mon,Wed", ((TextView) editor.findViewById(R.id.circle_text)).getText().toString());

		editor.findViewById(R.id.save).performClick();
		waitFor(() -> editor.isFinishing());
		assertEquals("04", lamp.timer.substring(0, 2));
		String slot = ParseDataUnit.gettimerStr(lamp.timer)[4];
		// enable 01, start 00, done 00, week 05 and an on hour of 08: bits 0 and 2 of the week
		// field are Mon and Wed.
		assertEquals("0100000508", slot.substring(0, 10));
		// The on minute 15 is stored as hex 0f.
		assertEquals("0f", slot.substring(10, 12));
		// After a pause and resume the list holds the add entry and three tasks.
		tasks.pause().resume();
		assertEquals(4, listView.getAdapter().getCount());

		// Editing the first task keeps its times and days and saves it disabled.
		listView.performItemClick(null, 1, 1);
		ControlSetInActivity edit = Robolectric.buildActivity(ControlSetInActivity.class, nextStartedActivity()).setup().get();
		assertEquals("07:30", ((TextView) edit.findViewById(R.id.start_time)).getText().toString());
		TextView repeat = (TextView) edit.findViewById(R.id.circle_text);
		assertEquals("Mon,Tue,Wed,Thu,Fri", repeat.getText().toString());
		// OK without a change keeps the days.
		edit.findViewById(R.id.circle_choose).performClick();
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Mon,Tue,Wed,Thu,Fri", repeat.getText().toString());
		edit.findViewById(R.id.g_enable).performClick();
		edit.findViewById(R.id.save).performClick();
		waitFor(() -> edit.isFinishing());
		// Only the first two characters differ from TASK: the enable field went from 01 to 00.
		assertEquals("0000001f071e0800", ParseDataUnit.gettimerStr(lamp.timer)[2]);
	}
}
