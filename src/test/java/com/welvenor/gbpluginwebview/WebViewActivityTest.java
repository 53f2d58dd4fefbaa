/*
 * Tests WebViewActivity, a screen that opens the URL given as its intent's data. Each test builds
 * and resumes the activity and finds its WebView with the plugin tests' helper. It then sends Back
 * straight to onKeyDown to check the order of what Back does: history first, then a toast, then
 * closing.
 */
package com.welvenor.gbpluginwebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest
{
	private WebViewActivity mActivity;
	private WebView mWebView;

	@Before
	public void setUp()
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class);
		intent.setData(Uri.parse("http://news.test/today"));
		mActivity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		mWebView = WebViewMainActivityTest.webViewOf(mActivity);
	}

	private void pressBack()
	{
		mActivity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void opensTheIntentsUrl()
	{
		assertEquals("http://news.test/today", shadowOf(mWebView).getLastLoadedUrl());
	}

	@Test
	public void backGoesBackInTheHistoryFirst()
	{
		// Two entries make canGoBack true, so Back steps back once and shows no toast.
		shadowOf(mWebView).pushEntryToHistory("http://news.test/today");
		shadowOf(mWebView).pushEntryToHistory("http://news.test/more");
		pressBack();
		assertEquals(1, shadowOf(mWebView).getGoBackInvocations());
		assertNull(ShadowToast.getLatestToast());
		assertFalse(mActivity.isFinishing());
	}

	@Test
	public void backTwiceWithin2sClosesTheScreen()
	{
		pressBack();
		assertEquals(1, ShadowToast.shownToastCount());
		assertFalse(mActivity.isFinishing());

		// A second press exactly 2000 ms after the first falls outside the window, so it shows
		// another toast instead of closing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		pressBack();
		assertEquals(2, ShadowToast.shownToastCount());
		assertFalse(mActivity.isFinishing());

		// The third press comes 1900 ms after the second, inside the 2 s window, so the screen
		// finishes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		pressBack();
		assertTrue(mActivity.isFinishing());
	}
}
