/*
 * Tests the WebView plugin that the game calls. init lays a FrameLayout holding a WebView and a
 * ProgressBar over the game activity's content, and updateWebView loads, places and shows it. The
 * page talks back through a JavaScript interface named UnityInterface, whose pushMessage queues
 * messages for pollWebViewMessage. Helpers find the WebView by its position in the view tree, push
 * messages from a separate thread, and wrap WebView's provider to record POSTs. The last tests
 * call from other threads to check that the plugin's work runs on the main looper.
 */
package com.welvenor.gbpluginwebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.unity3d.player.UnityPlayerProxyActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebViewMainActivityTest
{
	private WebViewMainActivity mPlugin;
	private WebView mWebView;
	private ProgressBar mProgress;

	@Before
	public void setUp()
	{
		Activity game = Robolectric.buildActivity(UnityPlayerProxyActivity.class).setup().get();
		// a new plugin each test: the singleton would keep what an earlier test loaded
		mPlugin = new WebViewMainActivity();
		mPlugin.SetUnityTargetObjectName("WebView");
		mPlugin.init();
		mWebView = webViewOf(game);
		// The bar is the second child of the WebView's FrameLayout, so this cast depends on the
		// order in which init adds the two.
		mProgress = (ProgressBar) ((ViewGroup) mWebView.getParent()).getChildAt(1);
	}

	// the WebView that a plugin laid over the activity, in a FrameLayout of its own
	public static WebView webViewOf(Activity activity)
	{
		ViewGroup content = activity.findViewById(android.R.id.content);
		// Child 0 of the content view is the plugin's FrameLayout because the game activity sets
		// no layout of its own. A second plugin on the same activity adds its layout after, at
		// child 1, where the threading test reads it.
		return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
	}

	// the page's JavaScript pushes the messages from WebView's own thread, as its bridge does
	private static Thread pushFromPage(WebView webView, String... messages) throws Exception
	{
		final Object bridge = shadowOf(webView).getJavascriptInterface("UnityInterface");
		final Method push = bridge.getClass().getMethod("pushMessage", String.class);
		// setAccessible lets the call through when the bridge's class is not public, where
		// invoking even a public method would be refused.
		push.setAccessible(true);
		Thread page = new Thread(() ->
		{
			try
			{
				for (String message : messages)
					push.invoke(bridge, message);
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
		page.setDaemon(true);
		page.start();
		return page;
	}

	// the page pushes the message; the game polls for it
	public static String pushFromPageAndPoll(WebViewMainActivity plugin, WebView webView, String message) throws Exception
	{
		Thread page = pushFromPage(webView, message);
		String polled = null;
		// Polls every 10 ms for at most 500 tries, about 5 s, and stops at the first non-null
		// message; if none arrives in that time it returns null.
		for (int i = 0; i < 500 && polled == null; i++)
		{
			Thread.sleep(10);
			polled = plugin.pollWebViewMessage();
		}
		// Waits at most 1 s for the page thread, so a stuck push cannot hang the caller.
		page.join(1000);
		return polled;
	}

	@Test
	public void initLaysAHiddenWebViewWithBarAndBridgeOverTheGame()
	{
		assertEquals(View.GONE, mWebView.getVisibility());
		assertTrue(mWebView.getSettings().getJavaScriptEnabled());
		assertFalse(mProgress.isIndeterminate());
		assertEquals(100, mProgress.getMax());
		assertEquals(View.GONE, mProgress.getVisibility());
		assertNotNull(shadowOf(mWebView).getJavascriptInterface("UnityInterface"));
	}

	@Test
	public void updateWebViewLoadsByGetOrPostOnlyWhenAskedOrFirst() throws Exception
	{
		mPlugin.updateWebView("http://a.test/", false, true, 0, 0, 0, 0, "");
		assertEquals("http://a.test/", shadowOf(mWebView).getLastLoadedUrl());
		// The first load goes by GET and also clears the history.
		assertTrue(shadowOf(mWebView).wasClearHistoryCalled());
		mPlugin.updateWebView("http://b.test/", false, true, 0, 0, 0, 0, "");
		// The second call, with the load flag false, loads nothing, so the last loaded URL is
		// still the first.
		assertEquals("http://a.test/", shadowOf(mWebView).getLastLoadedUrl());

		List<Object[]> posts = recordPosts(mWebView);
		mPlugin.updateWebView("http://c.test/", true, true, 0, 0, 0, 0, "id=7");
		assertEquals(1, posts.size());
		assertEquals("http://c.test/", posts.get(0)[0]);
		assertEquals("id=7", new String((byte[]) posts.get(0)[1]));
		// A POST is not recorded as a loaded URL, so the shadow still reports the earlier GET.
		assertEquals("http://a.test/", shadowOf(mWebView).getLastLoadedUrl());
	}

	// WebView hands postUrl to its provider, which Robolectric does not record: wrap it
	private static List<Object[]> recordPosts(WebView webView) throws Exception
	{
		List<Object[]> posts = new ArrayList<Object[]>();
		Field field = WebView.class.getDeclaredField("mProvider");
		field.setAccessible(true);
		Object provider = field.get(webView);
		// The proxy implements the interfaces that the provider's class declares and forwards
		// every call unchanged. It keeps the arguments of postUrl, URL then body bytes, so
		// recording has to be installed before the POST.
		field.set(webView, Proxy.newProxyInstance(provider.getClass().getClassLoader(), provider.getClass().getInterfaces(),
				(proxy, method, args) ->
				{
					if (method.getName().equals("postUrl"))
						posts.add(args);
					return method.invoke(provider, args);
				}));
		return posts;
	}

	@Test
	public void updateWebViewAppliesMarginsAndShowsOrHides()
	{
		mPlugin.updateWebView("http://a.test/", false, true, 1, 2, 3, 4, "");
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mWebView.getLayoutParams();
		assertEquals(1, params.leftMargin);
		assertEquals(2, params.topMargin);
		assertEquals(3, params.rightMargin);
		assertEquals(4, params.bottomMargin);
		assertEquals(View.VISIBLE, mWebView.getVisibility());

		mPlugin.updateWebView(null, false, false, 1, 2, 3, 4, "");
		assertEquals(View.GONE, mWebView.getVisibility());
	}

	@Test
	public void progressBarShowsWhileTheShownPageLoads()
	{
		WebChromeClient chrome = shadowOf(mWebView).getWebChromeClient();
		chrome.onProgressChanged(mWebView, 40);
		// Progress reported before any page has been shown leaves the bar hidden. After a shown
		// load, 40 shows the bar at 40, and 100 hides it.
		assertEquals(View.GONE, mProgress.getVisibility());

		mPlugin.updateWebView("http://a.test/", false, true, 0, 0, 0, 0, "");
		chrome.onProgressChanged(mWebView, 40);
		assertEquals(View.VISIBLE, mProgress.getVisibility());
		assertEquals(40, mProgress.getProgress());
		chrome.onProgressChanged(mWebView, 100);
		assertEquals(View.GONE, mProgress.getVisibility());
	}

	@Test
	public void pollWebViewMessageReturnsWhatThePagePushed() throws Exception
	{
		assertNull(mPlugin.pollWebViewMessage());
		assertEquals("score=10", pushFromPageAndPoll(mPlugin, mWebView, "score=10"));
		assertNull(mPlugin.pollWebViewMessage());

		// the page's pushes return while the game is not polling, and wait for it in order
		Thread page = pushFromPage(mWebView, "a", "b");
		page.join(1000);
		// Both pushes finish within 1 s with nobody polling, and they come out in push order, a
		// then b.
		assertFalse(page.isAlive());
		assertEquals("a", mPlugin.pollWebViewMessage());
		assertEquals("b", mPlugin.pollWebViewMessage());
	}

	@Test
	public void setDefaultZoomTakesTheNameOrTheScreenDensity()
	{
		WebSettings settings = mWebView.getSettings();
		for (String name : new String[] { "MEDIUM", "CLOSE", "FAR" })
		{
			mPlugin.setDefaultZoom(name);
			assertEquals(WebSettings.ZoomDensity.valueOf(name), settings.getDefaultZoom());
		}
		// Robolectric's screen is mdpi, 160 dpi
		mPlugin.setDefaultZoom("DEFAULT");
		// DEFAULT follows the screen density, and 160 dpi maps to MEDIUM.
		assertEquals(WebSettings.ZoomDensity.MEDIUM, settings.getDefaultZoom());
	}

	@Test
	public void goBackWebViewGoesBackOrTellsTheGame()
	{
		mPlugin.updateWebView("http://a.test/", false, true, 0, 0, 0, 0, "");
		// the page follows a link
		shadowOf(mWebView).pushEntryToHistory("http://a.test/");
		shadowOf(mWebView).pushEntryToHistory("http://a.test/next");
		// Two entries allow one step back: the first call goes back without a message, and the
		// second finds no history left and tells the game.
		mPlugin.goBackWebView();
		assertEquals(1, shadowOf(mWebView).getGoBackInvocations());
		assertTrue(ShadowLog.getLogsForTag("UnityPlayer").isEmpty());

		mPlugin.goBackWebView();
		assertEquals(1, shadowOf(mWebView).getGoBackInvocations());
		assertEquals("UnitySendMessage(WebView, OnNotGoBackWebView, )", ShadowLog.getLogsForTag("UnityPlayer").get(0).msg);
	}

	@Test
	public void callsFromTheGameThreadRunOnTheUiThreadEvenBeforeInitHasRun() throws Exception
	{
		shadowOf(mWebView).pushEntryToHistory("http://a.test/");
		shadowOf(mWebView).pushEntryToHistory("http://a.test/next");
		Thread game = new Thread(mPlugin::goBackWebView);
		game.start();
		game.join(1000);
		// A call from another thread does nothing until the main looper runs, which shows it was
		// posted there; idle then runs it once.
		assertEquals(0, shadowOf(mWebView).getGoBackInvocations());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shadowOf(mWebView).getGoBackInvocations());

		// the game calls before init has laid the WebView
		WebViewMainActivity early = new WebViewMainActivity();
		early.SetUnityTargetObjectName("Early");
		// Before init, poll gives null and goBack still reports to the game that it cannot go
		// back.
		assertNull(early.pollWebViewMessage());
		early.goBackWebView();
		assertEquals("UnitySendMessage(Early, OnNotGoBackWebView, )", ShadowLog.getLogsForTag("UnityPlayer").get(0).msg);

		// init and the first show in one go from the game thread, before the UI thread has run either
		Thread start = new Thread(() ->
		{
			early.init();
			early.updateWebView("http://b.test/", false, true, 0, 0, 0, 0, "");
		});
		start.start();
		start.join(1000);
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup content = ((Activity) mWebView.getContext()).findViewById(android.R.id.content);
		// Both calls posted from the other thread run in order on idle, so the page loads and
		// shows. early's layout is the content view's second child, after mPlugin's.
		WebView shown = (WebView) ((ViewGroup) content.getChildAt(1)).getChildAt(0);
		assertEquals("http://b.test/", shadowOf(shown).getLastLoadedUrl());
		assertEquals(View.VISIBLE, shown.getVisibility());
	}

	@Test
	public void showToastShowsALongToast()
	{
		mPlugin._ShowToast("hello");
		assertEquals("hello", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
	}
}
