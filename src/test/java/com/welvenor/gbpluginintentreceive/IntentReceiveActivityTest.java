/*
 * Tests IntentReceiveActivity as the target of the game's deep link. It is expected to save the
 * link's query in the preferences file named after the package, under the key kakaoLinkTest, then
 * start the game activity and finish. receive holds the steps that both tests share, and the tests
 * differ only in whether the intent has data.
 */
package com.welvenor.gbpluginintentreceive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.unity3d.player.UnityPlayerProxyActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IntentReceiveActivityTest
{
	private final Context mContext = RuntimeEnvironment.getApplication();

	private SharedPreferences preferences()
	{
		return mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
	}

	// starts the activity on the intent, waits past the 10 ms, and checks that the game came up
	private void receive(Intent intent)
	{
		IntentReceiveActivity activity = Robolectric.buildActivity(IntentReceiveActivity.class, intent).create().get();
		// A Back press during the delay must be ignored, or the activity would finish before it
		// has started the game.
		activity.onBackPressed();
		assertFalse(activity.isFinishing());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		assertEquals(UnityPlayerProxyActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void deepLinkStoresItsQueryAndStartsTheGame()
	{
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("kakaoLinkTest://starActivity?friend=7&stage=3"));
		// BROWSABLE is added as a browser adds it, so resolution also requires the receiver's
		// filter to list that category.
		link.addCategory(Intent.CATEGORY_BROWSABLE);
		ResolveInfo target = mContext.getPackageManager().resolveActivity(link, 0);
		assertEquals(IntentReceiveActivity.class.getName(), target.activityInfo.name);

		receive(link);
		// The stored value is the raw query with both pairs together, not a single parameter.
		assertEquals("friend=7&stage=3", preferences().getString("kakaoLinkTest", null));
	}

	@Test
	public void noDataStoresNothingAndStillStartsTheGame()
	{
		receive(new Intent(mContext, IntentReceiveActivity.class));
		assertTrue(preferences().getAll().isEmpty());
	}
}
