/*
 * Drives the game activity under Robolectric with the board driven by hand. start builds the
 * activity and stops its draw thread, lay writes a level digit into each of the 36 cells, and
 * touch sends a touch-down at a cell's centre. frame and drawFrames stand in for the draw loop.
 * Game state lives in static fields of GameActivity, MySurfaceView, GameControler and
 * DropsAddEffect, which the tests read and write directly, so setup resets several of them before
 * each test. Stored progress is read from and checked in the DOMINO shared preferences.
 */
package com.cytetix.domino.gamespace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.cytetix.domino.controler.GameControler;
import com.cytetix.domino.startluncher.MainMenuTest;
import com.cytetix.domino.startluncher.R;
import com.cytetix.domino.valueobject.Drops;
import com.cytetix.domino.valueobject.DropsAddEffect;
import com.cytetix.domino.view.MySurfaceView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
	private SharedPreferences prefs;
	private ActivityController<GameActivity> controller;
	private GameActivity game;
	private MySurfaceView surface;
	/**
	 * The same 320 by 414 size the surface reports in the first test, so frames draw onto an area
	 * the size of the board.
	 */
	private final Canvas canvas = new Canvas(Bitmap.createBitmap(320, 414, Bitmap.Config.ARGB_8888));

	/**
	 * Static flags and counters can outlive a test, so a test could otherwise start with drops
	 * still flying or the surface already marked ready.
	 */
	@Before
	public void resetTheGamesStatics() {
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("DOMINO", Context.MODE_PRIVATE);
		GameActivity.mIsGameSurfaceRdy = false;
		GameActivity.multiHit = 0;
		MySurfaceView.flyingDrops = 0;
		MySurfaceView.addDropCounter = 0;
	}

	/**
	 * Level 7 is read from preferences. The deal puts exactly one cell at level 6, and liveDrops
	 * counts every cell that is neither 0 nor 6, the same rule lay uses.
	 */
	@Test
	public void theSurfaceDealsThirtySixCellsForTheStoredLevel() {
		prefs.edit().putInt("level", 7).commit();
		start();

		assertEquals(320, surface.getWidth());
		assertEquals(414, surface.getHeight());
		assertEquals(36, GameControler.dropSet.length);
		assertEquals(7, GameActivity.currLevel);
		assertEquals(1, count(6));
		assertEquals(36 - count(0) - count(6), MySurfaceView.liveDrops);
		assertTrue(GameActivity.mIsGameSurfaceRdy);
	}

	@Test
	public void eachLevelBandDealsItsLevelSixCellsAndCountsTheLiveOnes() {
		start();
		// Each row is {level, fewest sixes, most sixes}; level 15, for example, must deal one to
		// three level-6 cells. Twenty deals per level let the range check meet several layouts,
		// and each deal must also leave game_over_tag at 1.
		int[][] bands = { { 1, 0, 0 }, { 4, 0, 0 }, { 5, 1, 1 }, { 9, 1, 1 }, { 10, 1, 2 }, { 15, 1, 3 }, { 20, 2, 3 },
				{ 30, 2, 4 }, { 40, 3, 4 }, { 99, 3, 4 } };
		for (int[] band : bands) {
			GameActivity.currLevel = band[0];
			for (int deal = 0; deal < 20; deal++) {
				GameControler.initGame();
				int sixes = count(6);
				assertTrue("level " + band[0] + " dealt " + sixes, sixes >= band[1] && sixes <= band[2]);
				assertEquals(36 - count(0) - sixes, MySurfaceView.liveDrops);
				assertEquals(1, GameControler.game_over_tag);
			}
		}
	}

	@Test
	public void aTouchRaisesADropAndCostsASpareDropOrTwoHundredPoints() {
		start();
		// Cell 0 is at level 1, cell 1 at level 2, cells 2 to 5 are empty and the other 30 are at
		// level 3, so 32 cells are live.
		lay("120000" + "3".repeat(30));
		MySurfaceView.leftDrops = 1;
		GameActivity.currScore = 450;

		// With one spare drop left, the touch spends it and the score stays at 450.
		touch(0);
		assertEquals(2, GameControler.dropSet[0].state_level);
		assertEquals(0, MySurfaceView.leftDrops);
		assertEquals(450, GameActivity.currScore);

		// No spare drops remain now, so the touch costs 200 points and 450 becomes 250.
		touch(1);
		assertEquals(3, GameControler.dropSet[1].state_level);
		assertEquals(250, GameActivity.currScore);

		// The next paid touch takes 250 to 50. With 50 points, which is under 200, touching empty
		// cell 2 raises it to level 1 for nothing and makes 33 live cells.
		touch(1);
		touch(2);
		assertEquals("below 200 points the touch is free", 50, GameActivity.currScore);
		assertEquals(1, GameControler.dropSet[2].state_level);
		assertEquals("a level-0 cell comes alive", 33, MySurfaceView.liveDrops);

		// This is the same switch the game turns off while drops fly, as the next test checks.
		surface.setEnabled(false);
		touch(2);
		assertEquals("a disabled board takes no touch", 1, GameControler.dropSet[2].state_level);
	}

	@Test
	public void aBurstRaisesTheFirstDropItsPiecesMeetAndChainsScore() {
		start();
		MySurfaceView.leftDrops = 10;
		GameActivity.currScore = 0;
		// row 2: three level-4 drops with gaps and a level-1 one at the end; a level-1 drop two rows
		// above the middle one and a level-6 drop two rows below the touched one
		lay("001000" + "000000" + "404041" + "000000" + "000060" + "000000");

		// Touching cell 16 raises it from 4 to the bursting level 5 and spends one of the ten
		// spare drops; the first frame scores the burst at 25.
		touch(16);
		assertEquals(5, GameControler.dropSet[16].state_level);
		frame();
		assertEquals(25, GameActivity.currScore);
		assertTrue(GameControler.dropSet[16].mScore.isUse);
		assertFalse("the board waits while drops fly", surface.isEnabled());

		// The burst's left piece meets 14 and that burst's piece meets 12, scoring 30 and then 35.
		// Cell 2 is raised once by 14's upward piece. Cell 17 takes one right piece from each of
		// the three bursts and goes from 1 to 4. Level-6 cell 28 below 16 is passed over. Only
		// cells 2 and 17 stay live, and the third burst wins back the spare spent on the touch, so
		// ten remain.
		playUntilSettled();
		assertEquals(25 + 30 + 35, GameActivity.currScore);
		assertTrue(GameControler.dropSet[14].mScore.isUse);
		assertTrue(GameControler.dropSet[12].mScore.isUse);
		assertEquals(0, GameControler.dropSet[12].state_level);
		assertEquals("raised by the up piece", 2, GameControler.dropSet[2].state_level);
		assertEquals("raised by three right pieces past the bursts", 4, GameControler.dropSet[17].state_level);
		assertEquals("level 6 is not raised", 6, GameControler.dropSet[28].state_level);
		assertEquals(2, MySurfaceView.liveDrops);
		assertTrue(surface.isEnabled());
		assertEquals("the third burst adds a spare drop", 10, MySurfaceView.leftDrops);
		assertEquals("and starts its rising effect", 1, DropsAddEffect.ID);
		assertTrue(shadowOf(GameActivity.mSoundPool).wasResourcePlayed(R.raw.sound_drop_add));
		assertTrue(shadowOf(GameActivity.mSoundPool).wasResourcePlayed(R.raw.sound_hit));
	}

	@Test
	public void aClearedLevelRaisesTheLevelStoresItAndDealsTheNext() {
		start();
		MySurfaceView.leftDrops = 10;
		GameActivity.currScore = 0;
		// One touch lifts the lone level-4 cell to a burst that scores 25 and empties the board. A
		// one-touch clear shows gameperfect and returns two spares, so 10 - 1 + 2 = 11, and it
		// stores level 2 with 25 points as the new best.
		clearLevelWithTouches(1);
		ImageView levelUp = game.findViewById(R.id.level_up);
		assertEquals(View.VISIBLE, levelUp.getVisibility());
		assertEquals(R.drawable.gameperfect, MainMenuTest.imageOf(levelUp));
		assertEquals(2, GameActivity.currLevel);
		assertEquals(10 - 1 + 2, MySurfaceView.leftDrops);
		assertEquals(2, prefs.getInt("level", 0));
		assertEquals(25, prefs.getInt("score", 0));
		assertEquals(11, prefs.getInt("leftDrops", 0));
		assertEquals(2, prefs.getInt("FinalLevel", 0));
		assertEquals(25, prefs.getInt("FinalScore", 0));
		// A new best clears successedUpload, the flag the rank screen checks before uploading.
		assertFalse(prefs.getBoolean("successedUpload", true));

		// After two seconds the level-up image hides, the board takes touches again and a new
		// level is dealt.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals(View.INVISIBLE, levelUp.getVisibility());
		assertTrue(surface.isEnabled());
		assertEquals(36 - count(0) - count(6), MySurfaceView.liveDrops);

		// A stored best of level 9 with the upload done must survive a clear that only reaches
		// level 3.
		prefs.edit().putInt("FinalLevel", 9).putBoolean("successedUpload", true).commit();
		start();
		levelUp = game.findViewById(R.id.level_up);
		// Two touches (level 3 to 4 to 5) earn gameperpass and one spare back, so 11 - 2 + 1 = 10.
		clearLevelWithTouches(2);
		assertEquals(R.drawable.gameperpass, MainMenuTest.imageOf(levelUp));
		assertEquals(11 - 2 + 1, MySurfaceView.leftDrops);
		assertEquals(3, prefs.getInt("level", 0));
		assertEquals(9, prefs.getInt("FinalLevel", 0));
		assertTrue("no new best, nothing to upload", prefs.getBoolean("successedUpload", false));
	}

	@Test
	public void withNoDropsNothingFlyingAndUnderTwoHundredTheGameIsOver() {
		// The stored level is 3 with 150 points, below the 200 a paid touch costs. The older best
		// of level 2 is outranked by level 3 despite its 999 points.
		prefs.edit().putInt("level", 3).putInt("score", 150)
				.putInt("FinalLevel", 2).putInt("FinalScore", 999).putBoolean("successedUpload", true).commit();
		start();
		MySurfaceView.leftDrops = 0;
		lay("1" + "0".repeat(35));
		// The only spare is gone and 150 is under 200, so this free touch leaves nothing to play:
		// cell 0 reaches level 2 and no drop flies.
		touch(0);

		// The game-over check must hold for eleven frames in a row; ten show nothing and the
		// eleventh opens the dialog.
		drawFrames(10);
		assertNull("confirmed over eleven frames", ShadowDialog.getLatestDialog());
		drawFrames(1);
		Dialog over = ShadowDialog.getLatestDialog();
		assertTrue(over.isShowing());
		ImageView image = MainMenuTest.findImage(over.getWindow().getDecorView());
		assertEquals(R.drawable.gameover, MainMenuTest.imageOf(image));
		assertFalse(surface.isEnabled());
		// Game over stores level 3 with 150 points as the new best and resets saved progress to
		// level 1, score 0 and ten drops.
		assertEquals(3, prefs.getInt("FinalLevel", 0));
		assertEquals(150, prefs.getInt("FinalScore", 0));
		assertFalse(prefs.getBoolean("successedUpload", true));
		assertEquals(1, prefs.getInt("level", 0));
		assertEquals(0, prefs.getInt("score", -1));
		assertEquals(10, prefs.getInt("leftDrops", 0));

		// The over image ignores touches for its first 600 ms; a touch after that closes the
		// dialog and starts again.
		MainMenuTest.touch(image, MotionEvent.ACTION_DOWN);
		assertTrue("a touch before 600 ms is ignored", over.isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		MainMenuTest.touch(image, MotionEvent.ACTION_DOWN);
		assertFalse(over.isShowing());
		assertEquals(1, GameActivity.currLevel);
		assertEquals(0, GameActivity.currScore);
		assertEquals(10, MySurfaceView.leftDrops);
		assertTrue(surface.isEnabled());
		// The touch spent before the game over is not carried into the new level, so a one-touch
		// clear still earns gameperfect.
		clearLevelWithTouches(1);
		assertEquals("the lost level's touches don't count", R.drawable.gameperfect,
				MainMenuTest.imageOf(game.findViewById(R.id.level_up)));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));

		// A second game over at level 2 ranks below the stored level 3 and leaves it in place.
		MySurfaceView.leftDrops = 0;
		drawFrames(11);
		assertEquals("a worse result keeps the best", 3, prefs.getInt("FinalLevel", 0));

		// After this second game over, a click on the level-up view starts again from level 1 with
		// ten drops, whatever currLevel held.
		GameActivity.currLevel = 5;
		game.findViewById(R.id.level_up).performClick();
		assertEquals(1, GameActivity.currLevel);
		assertEquals(10, MySurfaceView.leftDrops);
	}

	@Test
	public void aShakeRestartsEveryDropsAnimationButBurstingOnes() {
		// The accelerometer is added before start so that it already exists when the activity
		// looks it up.
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		start();
		// Cell 0 is at level 4 and all others are at 1. The touch turns cell 0 into a burst, so it
		// is the one drop a shake leaves alone.
		lay("4" + "1".repeat(35));
		frame();
		touch(0);

		// A reading near rest, with about 9.8 on z, is no shake, so no drop has its drawn_state
		// reset to -1.
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { 0.3f, 0.2f, 9.8f }).build());
		for (Drops drop : GameControler.dropSet) {
			assertNotEquals(-1, drop.drawn_state);
		}
		// A y reading of -10.5 counts as a shake. Every drop except the bursting cell 0 gets
		// drawn_state -1, which restarts its animation.
		SensorEvent shake = SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { 0.3f, -10.5f, 9.8f }).build();
		shadowOf(sensors).sendSensorEventToListeners(shake);
		assertNotEquals(-1, GameControler.dropSet[0].drawn_state);
		for (int i = 1; i < 36; i++) {
			assertEquals(-1, GameControler.dropSet[i].drawn_state);
		}

		// After pause and resume a frame redraws cell 1, and the same shake must reset it again.
		controller.pause().resume();
		frame();
		assertNotEquals(-1, GameControler.dropSet[1].drawn_state);
		shadowOf(sensors).sendSensorEventToListeners(shake);
		assertEquals("shakes count again after a pause", -1, GameControler.dropSet[1].drawn_state);
	}

	@Test
	public void backWithNoSavedNameAsksForOneThenClosesTheGame() {
		// Back with no saved name opens a name dialog instead of finishing.
		start();
		MainMenuTest.pressBack(game);
		assertFalse(game.isFinishing());
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText name = ask.findViewById(R.id.submit_yourname);

		// Confirming an empty name only shows a toast and keeps the dialog open.
		ask.findViewById(R.id.submit_confirm).performClick();
		assertEquals("Please enter your name.", ShadowToast.getTextOfLatestToast());
		assertTrue(ask.isShowing());

		// The stored name keeps only its first ten characters, so Maximilianus becomes Maximilian.
		name.setText("Maximilianus");
		ask.findViewById(R.id.submit_confirm).performClick();
		assertEquals("Maximilian", prefs.getString("player", null));
		assertTrue(prefs.getBoolean("hasName", false));
		assertFalse(ask.isShowing());
		assertTrue(game.isFinishing());
	}

	@Test
	public void backOnTheGameOverImageAsksForANameOrCloses() {
		// With no spare drops, eleven of the draw loop's frames end the game. Back on the over
		// dialog then asks for a name, since none is stored.
		start();
		MySurfaceView.leftDrops = 0;
		drawFrames(11);
		Dialog over = ShadowDialog.getLatestDialog();
		MainMenuTest.pressBack(over);
		assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
		assertFalse(game.isFinishing());

		// With hasName set, Back on the over dialog finishes the game instead.
		prefs.edit().putBoolean("hasName", true).commit();
		start();
		MySurfaceView.leftDrops = 0;
		drawFrames(11);
		MainMenuTest.pressBack(ShadowDialog.getLatestDialog());
		assertTrue(game.isFinishing());
	}

	@Test
	public void storedProgressIsReadBackAndAnOldBestScoreIsSplitOnce() {
		// BestScore holds a best in an older packed form; the test expects it to be read as level
		// 3 with 1500 points.
		prefs.edit().putInt("level", 4).putInt("score", 300).putInt("leftDrops", 7)
				.putInt("BestScore", 0x030005DC).putBoolean("successedUpload", true).commit();
		start();
		assertEquals(4, GameActivity.currLevel);
		assertEquals(300, GameActivity.currScore);
		assertEquals(7, MySurfaceView.leftDrops);
		// On start the old value is split into FinalScore and FinalLevel and then removed, and
		// successedUpload is cleared so the best is sent again.
		assertEquals(1500, prefs.getInt("FinalScore", 0));
		assertEquals(3, prefs.getInt("FinalLevel", 0));
		assertFalse(prefs.contains("BestScore"));
		assertFalse(prefs.getBoolean("successedUpload", true));

		// With BestScore gone, a later start must not split it again and overwrite the newer
		// FinalLevel of 6.
		prefs.edit().putInt("FinalLevel", 6).commit();
		start();
		assertEquals("split only once", 6, prefs.getInt("FinalLevel", 0));
	}

	@Test
	public void theSevenSoundsLoadOnlyWhenSoundIsOn() {
		start();
		// Seven sounds load with seven distinct positive ids. sound_start plays after a delay: not
		// at setup, but within 400 ms.
		assertEquals(7, GameActivity.soundPoolMap.size());
		assertEquals(7, GameActivity.soundPoolMap.values().stream().filter(id -> id > 0).distinct().count());
		assertFalse(shadowOf(GameActivity.mSoundPool).wasResourcePlayed(R.raw.sound_start));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertTrue(shadowOf(GameActivity.mSoundPool).wasResourcePlayed(R.raw.sound_start));

		// With SoundKey off the seven keys are still present, each mapped to id 0, and no start
		// sound plays.
		prefs.edit().putBoolean("SoundKey", false).commit();
		start();
		assertEquals(7, GameActivity.soundPoolMap.size());
		assertTrue(GameActivity.soundPoolMap.values().stream().allMatch(id -> id == 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertFalse(shadowOf(GameActivity.mSoundPool).wasResourcePlayed(R.raw.sound_start));
	}

	@Test
	public void theAdCounterShowsAfterTwoLevelClearsOrAGameOver() {
		// FsShowCount is a private counter read by reflection. It is 8 after one cleared level and
		// back to 0 after the second, once the ad has shown.
		start();
		clearLevelWithTouches(1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals(8, (int) ReflectionHelpers.getField(game, "FsShowCount"));
		clearLevelWithTouches(1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals("shown, then counted again", 0, (int) ReflectionHelpers.getField(game, "FsShowCount"));

		// A game over moves the counter to 10, and 500 ms later it is back at 0.
		MySurfaceView.leftDrops = 0;
		GameActivity.currScore = 0;
		drawFrames(11);
		assertEquals(10, (int) ReflectionHelpers.getField(game, "FsShowCount"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(0, (int) ReflectionHelpers.getField(game, "FsShowCount"));
	}

	/** Opens the game and, as the window system would, creates its surface; the draw thread is then
	 * stopped so that the test draws each frame itself; a test empties the cup only after this, so
	 * that the thread's own frames never count toward a game over. */
	private void start() {
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		game = controller.get();
		surface = game.findViewById(R.id.surfaceview);
		// surfaceCreated marks the surface ready and deals, as the first test checks; the
		// surfaceDestroyed call right after it stops the thread that creation started.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(surface.getHolder());
			callback.surfaceDestroyed(surface.getHolder());
		}
	}

	/**
	 * Sets cell i to the digit at position i of a string that must hold at least 36 characters. It
	 * recounts liveDrops the way the game does, leaving out levels 0 and 6, so "4" followed by 35
	 * "1"s gives 36 live cells.
	 */
	private void lay(String levels) {
		int live = 0;
		for (int i = 0; i < 36; i++) {
			int level = levels.charAt(i) - '0';
			GameControler.dropSet[i].set(level);
			if (level != 0 && level != 6) {
				live++;
			}
		}
		MySurfaceView.liveDrops = live;
	}

	/**
	 * Cell 0 starts at 5 - touches, so the last touch brings it to the bursting level 5; with two
	 * touches it goes 3, 4, 5. All other cells are empty, so its burst clears the level, while
	 * each touch spends a spare drop or points as usual.
	 */
	private void clearLevelWithTouches(int touches) {
		lay("" + (5 - touches) + "0".repeat(35));
		for (int i = 0; i < touches; i++) {
			touch(0);
		}
		playUntilSettled();
	}

	private int count(int level) {
		int n = 0;
		for (Drops drop : GameControler.dropSet) {
			if (drop.state_level == level) {
				n++;
			}
		}
		return n;
	}

	/**
	 * Aims at the cell's centre, from its top-left coordinate plus half of drop_side_length; the
	 * surface raises a drop on the touch-down alone.
	 */
	private void touch(int cell) {
		Drops drop = GameControler.dropSet[cell];
		int side = GameActivity.drop_side_length;
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, drop.coordinate_x + side / 2f,
				drop.coordinate_y + side / 2f, 0);
		surface.dispatchTouchEvent(e);
		e.recycle();
	}

	/** One frame of the board, drawn by the game's own drawing code as its draw loop does. */
	private void frame() {
		// The surface keeps its controller in a private field. Idling the main looper after
		// drawing runs whatever the step posted, such as the level-up view.
		GameControler controler = ReflectionHelpers.getField(surface, "mControler");
		controler.drawGameSurface(canvas);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void playUntilSettled() {
		// Frames run while any drop flies or a cell waits at level 5 to burst. They are capped at
		// 200, so a chain that never settles fails on the assert below instead of hanging.
		for (int i = 0; i < 200 && (MySurfaceView.flyingDrops > 0 || count(5) > 0); i++) {
			frame();
		}
		assertEquals(0, MySurfaceView.flyingDrops);
	}

	/** The draw loop's own frames; the host gives them no canvas, so only its game-over check runs. */
	private void drawFrames(int frames) {
		for (int i = 0; i < frames; i++) {
			// draw is private, so it is called by reflection. The looper idles once after all
			// frames, so a dialog they post is shown.
			ReflectionHelpers.callInstanceMethod(surface, "draw");
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
