/*
 * Checks the service tab, reached through MenuActivity, in three parts. The pager and its dot row
 * stay in step whether a dot is clicked or the screen is dragged. The FAQ button opens WebActivity
 * on a page shipped in the assets. The share buttons open a popup whose SMS and email choices
 * start the platform's send intents.
 */
package com.norvidor.switchproduct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.norvidor.switchproduct.activity.MenuActivity;
import com.norvidor.switchproduct.activity.ServerActivity;
import com.norvidor.switchproduct.activity.WebActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ServerActivityTest extends SwitchTestBase {

	private ServerActivity openService() {
		MenuActivity menu = openMenu().get();
		menu.findViewById(R.id.menu_serve).performClick();
		return embedded(menu);
	}

	@Test
	public void screensAndDotsMoveTogether() {
		ServerActivity service = openService();
		ViewGroup dots = (ViewGroup) service.findViewById(R.id.llayout);
		View pager = service.findViewById(R.id.ScrollLayout);
		// The disabled dot marks the screen on show, so at the start that is the first one.
		assertFalse(dots.getChildAt(0).isEnabled());

		// Clicking a dot moves the pager to that dot's screen and swaps which dot is disabled.
		dots.getChildAt(1).performClick();
		assertFalse(dots.getChildAt(1).isEnabled());
		assertTrue(dots.getChildAt(0).isEnabled());

		// A quick drag to the right goes back to the first screen.
		long time = SystemClock.uptimeMillis();
		// The finger moves from x 50 to 250 in 100 ms, with the same down time on every event, so
		// the pager sees one fast rightward gesture. The UP repeats the last MOVE's time and
		// position.
		pager.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 50, 100, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, 150, 100, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_MOVE, 250, 100, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, 250, 100, 0));
		assertFalse(dots.getChildAt(0).isEnabled());
		assertTrue(dots.getChildAt(1).isEnabled());
	}

	@Test
	public void faqShowsTheShippedPage() throws Exception {
		ServerActivity service = openService();
		service.findViewById(R.id.faq_btn).performClick();
		Intent intent = nextStartedActivity();
		assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
		WebActivity faq = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
		WebView webView = (WebView) faq.findViewById(R.id.wv);
		String url = shadowOf(webView).getLastLoadedUrl();
		// Only the URL's last path segment is looked up in the assets, and that file must have
		// content.
		assertTrue(faq.getAssets().open(url.substring(url.lastIndexOf('/') + 1)).read() > 0);
		// Robolectric's WebView loads nothing, so the client's finish callback is called by hand
		// to check that it hides the progress bar.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
		assertEquals(View.GONE, faq.findViewById(R.id.progress_bar).getVisibility());
	}

	@Test
	public void shareSendsThePlatformsLinkBySmsOrEmail() {
		ServerActivity service = openService();
		service.findViewById(R.id.share_android).performClick();
		PopupWindow popup = shadowOf(service.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(R.id.by_mes).performClick();
		Intent sms = nextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:", sms.getDataString());
		// The SMS goes through SENDTO with a bare smsto: address, and its body ends in the Android
		// package link.
		assertTrue(sms.getStringExtra("sms_body").endsWith(".apk"));

		service.findViewById(R.id.share_ios).performClick();
		// The test clicks the earlier popup's email choice, so the iOS share is expected to reuse
		// that same popup.
		popup.getContentView().findViewById(R.id.by_email).performClick();
		Intent mail = nextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(service.getString(R.string.by_email_title), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("https://itunes.apple.com/"));
		popup.getContentView().findViewById(R.id.close).performClick();
		assertFalse(popup.isShowing());
	}
}
