// Stand-in for Unity's UnityPlayer (Unity is an engine and is not rebuilt here):
// only the members that the plugins reach by reflection.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
	public static Activity currentActivity;

	/**
	 * In this stub the call is only logged, unlike Unity, which delivers it to the named
	 * GameObject's method.
	 */
	public static void UnitySendMessage(String gameObject, String methodName, String message)
	{
		Log.i("UnityPlayer", "UnitySendMessage(" + gameObject + ", " + methodName + ", " + message + ")");
	}
}
