package com.cytetix.domino.startluncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;

import com.cytetix.domino.gamespace.GameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	@Before
	public void knowTheSounds() {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
	}

	@Test
	public void startsFromTheLauncherThroughItsLifecycleAndPlayOpensTheGame() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.cytetix.domino.startluncher");
		assertEquals(DominoDropsActivity.class.getName(), launch.getComponent().getClassName());
		ActivityController<DominoDropsActivity> controller = Robolectric.buildActivity(DominoDropsActivity.class, launch).setup();
		DominoDropsActivity menu = controller.get();

		menu.findViewById(R.id.menu_play).performClick();

		Intent started = shadowOf(menu).getNextStartedActivity();
		assertNotNull(started);
		assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
		controller.pause().stop().destroy();
	}
}
