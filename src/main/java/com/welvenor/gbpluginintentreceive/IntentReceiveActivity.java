/*
 * Saves the data URI of the launching intent into the app's private SharedPreferences, then opens
 * UnityPlayerProxyActivity and closes itself. A static Handler and a static activity reference
 * connect onCreate to that delayed switch.
 */
package com.welvenor.gbpluginintentreceive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.unity3d.player.UnityPlayerProxyActivity;

public class IntentReceiveActivity extends Activity
{ 
	private static Handler mMoveActivityHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			if (mThisActivity != null)
			{
				Intent intent = new Intent(mThisActivity.getApplication(), UnityPlayerProxyActivity.class);
				mThisActivity.startActivity(intent);
				mThisActivity.finish();
				// Clearing the reference makes any later message do nothing and releases the
				// finished activity.
				mThisActivity = null;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.i("Unity", "IntentReceiveActivity Create");
		
		Context appContext = this.getApplicationContext();
		
		Intent intent = this.getIntent();
		Uri intentData = intent.getData();
		
		if (intentData != null)
		{
			SharedPreferences sharedPref = appContext.getSharedPreferences(appContext.getPackageName(), Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			String key = "";
			String value = "";
			if (intentData.getScheme() != null)
				key = intentData.getScheme();
			if (intentData.getQuery() != null)
				value = intentData.getQuery();
			
			editor.putString(key, value);
			// commit writes synchronously, so the entry is saved before the switch is scheduled.
			editor.commit();
		}
		
		mThisActivity = this;
		// The 10 ms delay lets onCreate finish before the next activity starts.
		mMoveActivityHandler.sendEmptyMessageDelayed(0, 10);
	}
	
	/**
	 * Back presses are swallowed, so the hand-off can't be interrupted.
	 */
	@Override
	public void onBackPressed() {
		
	}
	
	private static Activity mThisActivity;
}
