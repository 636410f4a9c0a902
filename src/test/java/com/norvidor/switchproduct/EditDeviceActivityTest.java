/*
 * Walks one switch, Lamp, through the edit screen from start to end, and each step relies on what
 * the step before it saved. First login selects Lamp. Then a grid pick, a lock that is confirmed
 * and then kept, and a new name are saved, and the test checks them on SwitchStandIn's switch, in
 * the database and in SwitchApplication.LocalDeviceList. It then reopens the screen three times:
 * to show that a save with no pick keeps the icon, to run the camera-and-crop path to a cached PNG
 * that becomes the icon, and, with Lamp off the LAN, to show that a save times out and leaves the
 * screen open.
 */
package com.norvidor.switchproduct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.norvidor.switchproduct.activity.DeviceListActivity;
import com.norvidor.switchproduct.activity.EditDeviceActivity;
import com.norvidor.switchproduct.common.Settings;
import com.norvidor.switchproduct.db.data.ManageDevice;
import com.norvidor.switchproduct.standin.SwitchStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class EditDeviceActivityTest extends SwitchTestBase {

	@Test
	public void renameIconLockAndPhotoAreSavedOnTheSwitchAndInTheList() throws Exception {
		login(LAMP);
		SwitchStandIn.Switch lamp = standIn.switches.get(LAMP);
		// The activity is built with no intent, and the asserts below show that it opens on the
		// Lamp that login just selected.
		EditDeviceActivity edit = Robolectric.buildActivity(EditDeviceActivity.class).setup().get();
		EditText name = (EditText) edit.findViewById(R.id.name);
		ImageButton lock = (ImageButton) edit.findViewById(R.id.lock);
		assertEquals("Lamp", name.getText().toString());
		assertEquals(R.drawable.lock_off, drawableOf(lock));

		GridView grid = (GridView) edit.findViewById(R.id.gridview);
		assertEquals(6, grid.getAdapter().getCount());
		// Position 2 of the six icons is stored as "p3.png", so the icon file names count from 1.
		grid.performItemClick(null, 2, 2);
		lock.performClick();
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the main-thread work queued by the confirmation run before the lock image is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.lock_on, drawableOf(lock));
		// A second press offers to undo the lock.
		Thread.sleep(600);
		lock.performClick();
		assertEquals(edit.getString(R.string.unlock_notice), shadowOf(dialog()).getMessage());
		// Declining the unlock notice keeps the lock, which is why "01" is expected below both on
		// the switch and in the database.
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		name.setText("Desk lamp");
		edit.findViewById(R.id.save).performClick();
		// Waiting until the screen is finishing is what lets the reads that follow see the saved
		// values, since the save answers from another thread.
		waitFor(() -> edit.isFinishing());
		assertEquals("Desk lamp", lamp.name);
		assertEquals("01", lamp.lock);
		ManageDevice saved = dao().queryForId(LAMP);
		assertEquals("Desk lamp", saved.getDeviceName());
		assertEquals("p3.png", saved.getDeviceIcon());
		assertEquals("01", saved.getDeviceLock());
		assertEquals("p3.png", SwitchApplication.LocalDeviceList.get(0).getDeviceIcon());

		// Saved again without a pick, it keeps its icon.
		EditDeviceActivity again = Robolectric.buildActivity(EditDeviceActivity.class).setup().get();
		again.findViewById(R.id.save).performClick();
		waitFor(() -> again.isFinishing());
		assertEquals("p3.png", dao().queryForId(LAMP).getDeviceIcon());

		// A photo: the camera writes to the cache folder, the crop gives the bitmap.
		EditDeviceActivity photo = Robolectric.buildActivity(EditDeviceActivity.class).setup().get();
		photo.findViewById(R.id.get_media).performClick();
		PopupWindow popup = shadowOf(photo.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(R.id.by_album).performClick();
		// The album's ACTION_PICK must be taken off first, because getNextStartedActivityForResult
		// removes the oldest pending start; only then is the camera intent the next one read.
		assertEquals(Intent.ACTION_PICK, shadowOf(photo).getNextStartedActivityForResult().intent.getAction());
		popup.getContentView().findViewById(R.id.by_camera).performClick();
		assertFalse(popup.isShowing());
		ShadowActivity.IntentForResult camera = shadowOf(photo).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		File file = new File(Settings.CACHE_PATH, "device_" + LAMP + ".png");
		assertEquals(Uri.fromFile(file), camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// The camera result carries no data, and the activity is expected to answer it by starting
		// the crop.
		shadowOf(photo).receiveResult(camera.intent, Activity.RESULT_OK, null);
		Intent crop = shadowOf(photo).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		shadowOf(photo).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", bitmap));
		// The crop's "data" bitmap is written to the same cache file the camera was pointed at, so
		// that file's length becomes positive.
		assertTrue(file.length() > 0);
		assertEquals(bitmap, ((BitmapDrawable) ((ImageView) photo.findViewById(R.id.current_pic)).getDrawable()).getBitmap());
		photo.findViewById(R.id.save).performClick();
		waitFor(() -> photo.isFinishing());
		assertEquals(file.getName(), dao().queryForId(LAMP).getDeviceIcon());

		DeviceListActivity list = embedded(openMenu().get());
		ListView listView = (ListView) list.findViewById(R.id.list_view);
		// The row is built straight through the adapter, with no layout, and its icon must now be
		// a bitmap rather than a resource image.
		ImageView icon = (ImageView) listView.getAdapter().getView(listView.getAdapter().getCount() - 1, null, listView)
				.findViewById(R.id.login_list_left);
		assertNotNull(((BitmapDrawable) icon.getDrawable()).getBitmap());

		// Off the LAN nothing answers.
		lamp.onLan = false;
		EditDeviceActivity offline = Robolectric.buildActivity(EditDeviceActivity.class).setup().get();
		offline.findViewById(R.id.save).performClick();
		// The save is expected to end in the timeOut toast with the screen still open, and
		// waitFor's 20 s cap bounds the wait.
		waitFor(() -> offline.getString(R.string.timeOut).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(offline.isFinishing());
	}
}
