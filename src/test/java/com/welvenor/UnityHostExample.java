/*
 * Plays Unity's side against every plugin in one Robolectric run and prints what each call
 * produced. The game activity is built first because the calls below act on it: the WebView plugin
 * lays its view over it, and the link plugin starts its intents from it. The WebView plugin, the
 * link plugin, a deep link into IntentReceiveActivity and WebViewActivity are driven in that
 * order, reusing the view, bridge and package helpers of the plugin tests. Intents started from
 * the game activity wait in its shadow until printStarted drains them.
 */
package com.welvenor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayerProxyActivity;
import com.welvenor.gbpluginintentreceive.IntentReceiveActivity;
import com.welvenor.gbpluginkakao.KakaoLinkMainActivity;
import com.welvenor.gbpluginkakao.KakaoLinkMainActivityTest;
import com.welvenor.gbpluginwebview.WebViewActivity;
import com.welvenor.gbpluginwebview.WebViewMainActivity;
import com.welvenor.gbpluginwebview.WebViewMainActivityTest;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

// The start example: it does Unity's part, calling each plugin as a Unity script does, and prints what comes back.
// Run it with: mvn -q test -Dtest=UnityHostExample
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
	private Activity mGame;

	private void printStarted()
	{
		Intent intent;
		// Takes started intents oldest first until none is left, so each section prints only what
		// its own calls started, and a call that started nothing prints no line.
		while ((intent = shadowOf(mGame).getNextStartedActivity()) != null)
			System.out.println("  started: " + intent.getAction() + " " + intent.getData());
	}

	@Test
	public void run() throws Exception
	{
		// the plugins' and the Unity stand-in's log lines, UnitySendMessage among them
		ShadowLog.stream = System.out;

		System.out.println("== the game's activity starts");
		mGame = Robolectric.buildActivity(UnityPlayerProxyActivity.class).setup().get();

		System.out.println("== WebViewMainActivity");
		WebViewMainActivity webView = WebViewMainActivity.instance();
		webView.SetUnityTargetObjectName("WebViewObject");
		webView.init();
		// The arguments as WebViewMainActivityTest uses them: URL, whether to load, whether to
		// show, then left, top, right and bottom margins, then a POST body. The plugin test
		// expects this first call to load by GET although the load flag is false, and the 100 is a
		// top margin.
		webView.updateWebView("http://example.test/", false, true, 0, 100, 0, 0, "");
		WebView view = WebViewMainActivityTest.webViewOf(mGame);
		System.out.println("  loaded: " + shadowOf(view).getLastLoadedUrl() + ", shown: " + view.isShown());
		webView.updateWebView("http://example.test/login", true, true, 0, 100, 0, 0, "id=star");
		String message = WebViewMainActivityTest.pushFromPageAndPoll(webView, view, "hello from the page");
		// The second poll prints null because the first poll took the only message pushed.
		System.out.println("  pollWebViewMessage: " + message + ", then: " + webView.pollWebViewMessage());
		webView.setDefaultZoom("FAR");
		System.out.println("  zoom: " + view.getSettings().getDefaultZoom());
		// No history was pushed into this view, so the expected result is an OnNotGoBackWebView
		// message in the log, not a step back.
		webView.goBackWebView();
		webView._ShowToast("toast from the game");
		System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());

		System.out.println("== KakaoLinkMainActivity");
		KakaoLinkMainActivity kakao = KakaoLinkMainActivity.instance();
		kakao.SetUnityTargetObjectName("KakaoObject");
		// Before the installs below, the check reports 0 to the game and the URL link only logs
		// that the app is missing; after them, the same two calls report 1 and start a VIEW
		// intent.
		kakao._isAvailableIntent();
		kakao._sendUrlLink("http://example.test/invite", "Play with me", "Star");
		System.out.println("  (KakaoTalk and KakaoStory are installed now)");
		KakaoLinkMainActivityTest.install(mGame, "com.kakao.talk", "kakaolink");
		KakaoLinkMainActivityTest.install(mGame, "com.kakao.story", "storylink");
		kakao._isAvailableIntent();
		kakao._sendUrlLink("http://example.test/invite", "Play with me", "Star");
		printStarted();
		kakao.sendAppData();
		printStarted();
		kakao.sendPostingLink();
		printStarted();
		kakao.sendPostingImage();
		Intent picker = shadowOf(mGame).getNextStartedActivityForResult().intent;
		System.out.println("  started for a result: " + picker.getAction() + " " + picker.getData());

		System.out.println("== a deep link");
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("kakaoLinkTest://starActivity?friend=7"));
		Context app = mGame.getApplicationContext();
		System.out.println("  resolves to: " + app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
		Activity receiver = Robolectric.buildActivity(IntentReceiveActivity.class, link).create().get();
		// The receiver starts the game only after 10 ms on the main looper, so the clock goes
		// forward before its stored query and started activity are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		System.out.println("  stored: " + app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getAll());
		System.out.println("  started: " + shadowOf(receiver).getNextStartedActivity().getComponent().getClassName() + ", finishing: " + receiver.isFinishing());

		System.out.println("== WebViewActivity");
		Intent page = new Intent(app, WebViewActivity.class).setData(Uri.parse("http://example.test/notice"));
		Activity browser = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
		WebView browserView = WebViewMainActivityTest.webViewOf(browser);
		System.out.println("  loaded: " + shadowOf(browserView).getLastLoadedUrl());
	}
}
