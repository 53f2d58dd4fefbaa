// Stand-in for Kakao's StoryLink, which no registry here serves: a small working replacement written
// from KakaoLinkMainActivity's calls. KakaoStory itself is another app on the device.
package com.welvenor.gbpluginkakao;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

import org.json.JSONObject;

public class StoryLink
{
	private static final String POSTING = "storylink://posting";

	private Context mContext;

	private StoryLink(Context context)
	{
		mContext = context;
	}

	public static StoryLink getLink(Context context)
	{
		return new StoryLink(context);
	}

	public boolean isAvailableIntent()
	{
		return KakaoLink.isAvailable(mContext, POSTING);
	}

	public void openKakaoLink(Activity activity, String post, String appId, String appVer, String appName, String encoding, Map<String, Object> urlInfo)
	{
		KakaoLink.open(activity, POSTING, encoding, "post", post, "appid", appId, "appver", appVer, "appname", appName,
				"urlinfo", new JSONObject(urlInfo).toString());
	}
}
