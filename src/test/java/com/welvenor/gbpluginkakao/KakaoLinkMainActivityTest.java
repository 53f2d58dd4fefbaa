/*
 * Tests the link plugin against a fresh game activity in each test. The chat app and the story app
 * are absent until install registers an activity that takes VIEW on their scheme. The plugin
 * answers the game through UnitySendMessage, which is read back as log lines under the tag
 * UnityPlayer. It starts VIEW intents from the game activity, which nextStartedLink reads back.
 * Tests check the missing-app path first, then install the app and check the link that was built.
 */
package com.welvenor.gbpluginkakao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayerProxyActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class KakaoLinkMainActivityTest
{
	private Activity mGame;
	private KakaoLinkMainActivity mPlugin;

	@Before
	public void setUp()
	{
		mGame = Robolectric.buildActivity(UnityPlayerProxyActivity.class).setup().get();
		mPlugin = KakaoLinkMainActivity.instance();
		mPlugin.SetUnityTargetObjectName("Kakao");
	}

	// KakaoTalk or KakaoStory is another app: make one installed, taking VIEW on its link scheme
	public static void install(Context context, String packageName, String scheme)
	{
		ComponentName component = new ComponentName(packageName, packageName + ".LinkActivity");
		ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
		packageManager.addActivityIfNotPresent(component);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		// CATEGORY_DEFAULT is required because KakaoLink.isAvailable queries with
		// MATCH_DEFAULT_ONLY, which passes over filters that lack it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Only the scheme is declared, so any URI with that scheme matches, whatever its authority
		// and query.
		filter.addDataScheme(scheme);
		packageManager.addIntentFilterForActivity(component, filter);
	}

	private Uri nextStartedLink()
	{
		// Takes the oldest started intent; if nothing started, this is null and the next line
		// throws instead of failing an assertion.
		Intent intent = shadowOf(mGame).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getData();
	}

	@Test
	public void isAvailableIntentTellsTheGameWhetherKakaoTalkIsInstalled()
	{
		mPlugin._isAvailableIntent();
		install(mGame, "com.kakao.talk", "kakaolink");
		mPlugin._isAvailableIntent();
		// The order of the log lines carries the result: the first comes from the call before the
		// install and reports 0, the second reports 1.
		assertEquals("UnitySendMessage(Kakao, OnIsAvailableIntent, 0)", ShadowLog.getLogsForTag("UnityPlayer").get(0).msg);
		assertEquals("UnitySendMessage(Kakao, OnIsAvailableIntent, 1)", ShadowLog.getLogsForTag("UnityPlayer").get(1).msg);
	}

	@Test
	public void sendUrlLinkSendsTheLinkWithTheAppsNameAndVersion()
	{
		mPlugin._sendUrlLink("http://game.test/?a=1&b=2", "같이 해요", "Star");
		assertNull(shadowOf(mGame).getNextStartedActivity());
		assertEquals("Not installed KakaoTalk.", ShadowLog.getLogsForTag("Unity").get(0).msg);

		install(mGame, "com.kakao.talk", "kakaolink");
		mPlugin._sendUrlLink("http://game.test/?a=1&b=2", "같이 해요", "Star");
		Uri link = nextStartedLink();
		// Scheme and authority are checked apart from the query, whose parameter order is left
		// open. Each value is read back decoded, so the URL's own ? and & and the non-ASCII
		// message must come through the encoding intact.
		assertEquals("kakaolink://sendurl", link.getScheme() + "://" + link.getAuthority());
		assertEquals("http://game.test/?a=1&b=2", link.getQueryParameter("url"));
		assertEquals("같이 해요", link.getQueryParameter("msg"));
		// appid and appver are not arguments of the call; the plugin supplies them itself.
		assertEquals("com.welvenor.gbplugins", link.getQueryParameter("appid"));
		assertEquals("1.0", link.getQueryParameter("appver"));
		assertEquals("Star", link.getQueryParameter("appname"));
	}

	@Test
	public void sendAppDataSendsTheAppLinkWithMetaInfo() throws Exception
	{
		install(mGame, "com.kakao.talk", "kakaolink");
		mPlugin.sendAppData();
		// metainfo is one query parameter holding a JSON array, which KakaoLink.openKakaoAppLink
		// builds from the plugin's list of maps.
		JSONArray metaInfo = new JSONArray(nextStartedLink().getQueryParameter("metainfo"));
		assertEquals(2, metaInfo.length());
		assertEquals("android", metaInfo.getJSONObject(0).getString("os"));
		assertEquals("kakaoLinkTest://starActivity", metaInfo.getJSONObject(0).getString("executeurl"));
		assertEquals("ios", metaInfo.getJSONObject(1).getString("os"));
	}

	@Test
	public void sendPostingLinkPostsToKakaoStory() throws Exception
	{
		install(mGame, "com.kakao.story", "storylink");
		mPlugin.sendPostingLink();
		Uri link = nextStartedLink();
		assertEquals("storylink://posting", link.getScheme() + "://" + link.getAuthority());
		// post and urlinfo carry fixed sample content set in the plugin, not anything passed from
		// the game.
		assertEquals("http://m.media.daum.net/entertain/enews/view?newsid=20120927110708426", link.getQueryParameter("post"));
		JSONObject urlInfo = new JSONObject(link.getQueryParameter("urlinfo"));
		assertEquals("(광해) 실제 역사적 진실은?", urlInfo.getString("title"));
		assertEquals("(광해 왕이 된 남자)의 역사성 부족을 논하다.", urlInfo.getString("desc"));
		assertEquals(1, urlInfo.getJSONArray("imageurl").length());
		assertEquals("article", urlInfo.getString("type"));
	}

	@Test
	public void sendPostingImageOpensTheGalleryOnlyWithKakaoStory() throws Exception
	{
		mPlugin.sendPostingImage();
		assertNull(shadowOf(mGame).getNextStartedActivity());

		install(mGame, "com.kakao.story", "storylink");
		mPlugin.sendPostingImage();
		// The picker is started for a result, so it is read from that queue and not from the plain
		// started-activity queue.
		ShadowActivity.IntentForResult picker = shadowOf(mGame).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picker.intent.getData());
	}
}
