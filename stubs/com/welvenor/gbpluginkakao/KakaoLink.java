// Stand-in for Kakao's KakaoLink, which no registry here serves: a small working replacement written
// from KakaoLinkMainActivity's calls. KakaoTalk itself is another app on the device.
package com.welvenor.gbpluginkakao;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;

public class KakaoLink
{
	private static final String SEND_URL = "kakaolink://sendurl";

	private Context mContext;

	private KakaoLink(Context context)
	{
		mContext = context;
	}

	public static KakaoLink getLink(Context context)
	{
		return new KakaoLink(context);
	}

	public boolean isAvailableIntent()
	{
		return isAvailable(mContext, SEND_URL);
	}

	public void openKakaoLink(Activity activity, String url, String message, String appId, String appVer, String appName, String encoding)
	{
		open(activity, SEND_URL, encoding, "url", url, "msg", message, "appid", appId, "appver", appVer, "appname", appName);
	}

	public void openKakaoAppLink(Activity activity, String url, String message, String appId, String appVer, String appName, String encoding,
			ArrayList<Map<String, String>> metaInfoArray)
	{
		open(activity, SEND_URL, encoding, "url", url, "msg", message, "appid", appId, "appver", appVer, "appname", appName,
				"metainfo", new JSONArray(metaInfoArray).toString());
	}

	// true when an installed activity takes ACTION_VIEW on the link's URI
	static boolean isAvailable(Context context, String uri)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}

	// starts ACTION_VIEW on target?name=value&..., each value URL-encoded in the given encoding
	static void open(Activity activity, String target, String encoding, String... namesAndValues)
	{
		StringBuilder uri = new StringBuilder(target);
		Charset charset = Charset.forName(encoding);
		for (int i = 0; i < namesAndValues.length; i += 2)
		{
			uri.append(i == 0 ? '?' : '&').append(namesAndValues[i]).append('=').append(URLEncoder.encode(namesAndValues[i + 1], charset));
		}
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString())));
	}
}
