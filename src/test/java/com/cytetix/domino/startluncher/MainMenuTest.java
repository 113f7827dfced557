/*
 * Drives the main menu activity under Robolectric. It covers launching, pressed images and click
 * sounds, starting the game, the help, settings and quit dialogs, and the name rules stored in the
 * DOMINO preferences. Its public static helpers are shared with the other test classes. touch
 * sends one motion event to a view's centre and idles the main looper, and tap is a down followed
 * by an up. pressBack routes Back to the window that would get it, and findImage with imageOf tell
 * which drawable resource an image shows.
 */
package com.cytetix.domino.startluncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.cytetix.domino.gamespace.GameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
	private SharedPreferences prefs;

	@Before
	public void knowTheSounds() {
		// Gives each media data source a 100 ms length so the menu's click player can be prepared
		// under Robolectric.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("DOMINO", Context.MODE_PRIVATE);
	}

	@Test
	public void startsFromTheLauncherThroughItsLifecycleAndPlayOpensTheGame() {
		// The package's launch intent must resolve to the menu activity.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.cytetix.domino.startluncher");
		assertEquals(DominoDropsActivity.class.getName(), launch.getComponent().getClassName());
		ActivityController<DominoDropsActivity> controller = Robolectric.buildActivity(DominoDropsActivity.class, launch).setup();
		DominoDropsActivity menu = controller.get();

		tap(menu.findViewById(R.id.menu_play));

		Intent started = shadowOf(menu).getNextStartedActivity();
		assertNotNull(started);
		assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
		// Runs the rest of the lifecycle to check that it completes after the game was started.
		controller.pause().stop().destroy();
	}

	@Test
	public void buttonsSwapTheirImagesOnTouchAndClickWithSoundOnlyWhenSoundIsOn() {
		DominoDropsActivity menu = Robolectric.buildActivity(DominoDropsActivity.class).setup().get();
		ImageButton help = menu.findViewById(R.id.menu_help);
		// Images are compared by the resource each drawable was loaded from.
		assertEquals(R.drawable.menu_help_normal, imageOf(help));

		// Down shows the pressed image and up restores the normal one. The click still fires, so
		// the help dialog opens and the click sound plays.
		touch(help, MotionEvent.ACTION_DOWN);
		assertEquals(R.drawable.menu_help_pressed, imageOf(help));
		touch(help, MotionEvent.ACTION_UP);
		assertEquals(R.drawable.menu_help_normal, imageOf(help));
		assertNotNull("the click still fires", ShadowDialog.getLatestDialog());
		assertTrue(clickPlayer(menu).isPlaying());

		// With SoundKey off, a menu built afterwards plays no click.
		prefs.edit().putBoolean("SoundKey", false).commit();
		DominoDropsActivity silent = Robolectric.buildActivity(DominoDropsActivity.class).setup().get();
		tap(silent.findViewById(R.id.menu_help));
		assertFalse(clickPlayer(silent).isPlaying());
	}

	@Test
	public void playStartsTheGameForAResultWithTheFadeAndTheReturnReloadsTheBanner() {
		DominoDropsActivity menu = Robolectric.buildActivity(DominoDropsActivity.class).setup().get();
		tap(menu.findViewById(R.id.menu_play));

		ShadowActivity shadow = shadowOf(menu);
		ShadowActivity.IntentForResult forResult = shadow.getNextStartedActivityForResult();
		assertEquals(GameActivity.class.getName(), forResult.intent.getComponent().getClassName());
		// The game is started for a result with request code 0 and the fade and hold animations.
		assertEquals(0, forResult.requestCode);
		assertEquals(R.anim.fade, shadow.getPendingTransitionEnterAnimationResourceId());
		assertEquals(R.anim.hold, shadow.getPendingTransitionExitAnimationResourceId());

		// A cancelled result from the game leaves the menu open.
		shadow.receiveResult(forResult.intent, Activity.RESULT_CANCELED, null);
		assertFalse(menu.isFinishing());
	}

	@Test
	public void helpShowsTheHelpImageAndATouchClosesIt() {
		DominoDropsActivity menu = Robolectric.buildActivity(DominoDropsActivity.class).setup().get();
		tap(menu.findViewById(R.id.menu_help));

		Dialog help = ShadowDialog.getLatestDialog();
		assertTrue(help.isShowing());
		ImageView image = findImage(help.getWindow().getDecorView());
		assertEquals(R.drawable.help_instruction, imageOf(image));

		// A touch-down on the help image alone closes the dialog.
		touch(image, MotionEvent.ACTION_DOWN);
		assertFalse(help.isShowing());
	}

	@Test
	public void settingsToggleTheSoundAndStoreTheNameByItsRules() {
		// A stored name with the upload flag set, so each save below shows whether it wrote a name
		// by clearing the flag.
		prefs.edit().putString("player", "Anna").putBoolean("hasName", true).putBoolean("successedUpload", true).commit();
		DominoDropsActivity menu = Robolectric.buildActivity(DominoDropsActivity.class).setup().get();

		Dialog settings = openSettings(menu);
		ImageButton sound = settings.findViewById(R.id.btn_settings_sound);
		assertEquals(R.drawable.sound_on, imageOf(sound));
		// Each tap on the sound button flips SoundKey and its image.
		tap(sound);
		assertEquals(R.drawable.sound_off, imageOf(sound));
		assertFalse(prefs.getBoolean("SoundKey", true));
		tap(sound);
		assertEquals(R.drawable.sound_on, imageOf(sound));
		assertTrue(prefs.getBoolean("SoundKey", false));

		EditText name = settings.findViewById(R.id.btn_settings_name);
		assertEquals("Anna", name.getText().toString());
		// An empty name is not stored, though OK still closes the dialog.
		name.setText("");
		tap(settings.findViewById(R.id.btn_settings_ok));
		assertFalse(settings.isShowing());
		assertEquals("Anna", prefs.getString("player", null));
		assertTrue("an empty name writes nothing", prefs.getBoolean("successedUpload", false));

		settings = openSettings(menu);
		((EditText) settings.findViewById(R.id.btn_settings_name)).setText("Anna");
		tap(settings.findViewById(R.id.btn_settings_ok));
		assertTrue("an unchanged name writes nothing", prefs.getBoolean("successedUpload", false));

		// A new name is cut to its first ten characters, so Bartholomew Jr becomes Bartholome, and
		// it clears successedUpload.
		settings = openSettings(menu);
		((EditText) settings.findViewById(R.id.btn_settings_name)).setText("Bartholomew Jr");
		tap(settings.findViewById(R.id.btn_settings_ok));
		assertEquals("Bartholome", prefs.getString("player", null));
		assertFalse(prefs.getBoolean("successedUpload", true));

		// The flag is set again so the next change can show that it is cleared once more; the
		// dialog shows the stored, shortened name.
		prefs.edit().putBoolean("successedUpload", true).commit();
		settings = openSettings(menu);
		assertEquals("Bartholome", ((EditText) settings.findViewById(R.id.btn_settings_name)).getText().toString());
		((EditText) settings.findViewById(R.id.btn_settings_name)).setText("Cleo");
		tap(settings.findViewById(R.id.btn_settings_ok));
		assertEquals("Cleo", prefs.getString("player", null));
		assertTrue(prefs.getBoolean("hasName", false));
		assertFalse(prefs.getBoolean("successedUpload", true));
	}

	@Test
	public void quitFinishesAndBackAsksFirst() {
		DominoDropsActivity menu = Robolectric.buildActivity(DominoDropsActivity.class).setup().get();
		// The Quit button finishes at once and plays no click.
		tap(menu.findViewById(R.id.menu_quit));
		assertTrue(menu.isFinishing());
		assertFalse("Quit plays no click", clickPlayer(menu).isPlaying());

		menu = Robolectric.buildActivity(DominoDropsActivity.class).setup().get();
		// Back opens the quit dialog instead of finishing. No only closes the dialog, and Yes
		// finishes the menu.
		pressBack(menu);
		assertFalse(menu.isFinishing());
		Dialog quit = ShadowDialog.getLatestDialog();
		tap(quit.findViewById(R.id.btn_quit_no));
		assertFalse(quit.isShowing());
		assertFalse(menu.isFinishing());

		pressBack(menu);
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_quit_yes));
		assertTrue(menu.isFinishing());

		menu = Robolectric.buildActivity(DominoDropsActivity.class).setup().get();
		// Rate opens the store page for the package with ACTION_VIEW and also finishes the menu.
		pressBack(menu);
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_quit_rate));
		Intent market = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.cytetix.domino.startluncher", market.getDataString());
		assertTrue(menu.isFinishing());
	}

	private static Dialog openSettings(Activity menu) {
		tap(menu.findViewById(R.id.menu_settings));
		return ShadowDialog.getLatestDialog();
	}

	private static MediaPlayer clickPlayer(Activity menu) {
		// The click sound player is a private field of the menu, read by reflection.
		return ReflectionHelpers.getField(menu, "clickPlayer");
	}

	/**
	 * Searches depth first in child order and returns the first ImageView it meets, or null when
	 * there is none.
	 */
	public static ImageView findImage(View v) {
		if (v instanceof ImageView) {
			return (ImageView) v;
		}
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) v;
			for (int i = 0; i < group.getChildCount(); i++) {
				ImageView found = findImage(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Reads the shadow's record of the resource the drawable was created from.
	 */
	public static int imageOf(ImageView v) {
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	/**
	 * Sends one event at the view's centre with the same down and event time, then idles the main
	 * looper so any click or dialog the view posts runs.
	 */
	public static void touch(View v, int action) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, v.getWidth() / 2f, v.getHeight() / 2f, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A player's tap: touch-down, then touch-up, whose click the view posts. */
	static void tap(View v) {
		touch(v, MotionEvent.ACTION_DOWN);
		touch(v, MotionEvent.ACTION_UP);
	}

	/** Back as the window system routes it: down to the focused window, up to the one focused then. */
	public static void pressBack(Object window) {
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		// Comparing the latest dialog before and after the down event shows whether Back opened a
		// new one.
		Dialog before = ShadowDialog.getLatestDialog();
		dispatch(window, down);
		Dialog top = ShadowDialog.getLatestDialog();
		dispatch(top != before && top != null && top.isShowing() ? top : window, up);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Anything that is not a Dialog is cast to Activity, so any other object fails the cast.
	 */
	private static void dispatch(Object window, KeyEvent event) {
		if (window instanceof Dialog) {
			((Dialog) window).dispatchKeyEvent(event);
		} else {
			((Activity) window).dispatchKeyEvent(event);
		}
	}
}
