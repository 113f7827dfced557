/*
 * Runs one game screen. It loads saved progress and the best result from shared preferences,
 * decodes and rotates the drop bitmaps into static fields, and routes single touches and
 * accelerometer shakes to the drops in GameControler.dropSet. viewHandler dispatches on message
 * numbers: 1 ends the game and opens the game-over dialog, 2 passes a level and rebuilds the board
 * after two seconds, and 3 and 4 turn touch input off and on. The sound pool is built in onResume
 * and released in onPause. Fullscreen ads from Chartboost and AdMob are paced by FsShowCount,
 * which level-ups and game-overs raise and FSContextShow spends once it reaches 10.
 */
package com.cytetix.domino.gamespace;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.cytetix.domino.controler.GameControler;
import com.cytetix.domino.startluncher.R;
import com.cytetix.domino.valueobject.Drops;
import com.cytetix.domino.view.MySurfaceView;

import java.util.HashMap;

/**
 * Much of the state is public static, so score, level, drop counts and bitmaps are shared with the
 * surface view and controller classes rather than passed around.
 */
public class GameActivity extends Activity implements OnTouchListener {
	public static final boolean Debug_Mode = false;
	private final static String DEBUG_TAG = "activity";
	/**
	 * Accelerometer values are in m/s² and each axis is checked on its own. A device at rest reads
	 * about 9.8 on one axis, so only extra motion goes past 10.
	 */
	private static final int G_LIMIT = 10;

	public static final int BASE_SCORE = 20;
	/**
	 * Touch and shake input are ignored while this is false; this class only reads it.
	 */
	public static boolean mIsGameSurfaceRdy = false;	

	public static Handler viewHandler;
	/**
	 * Set to 0 when a drop at state_level 4 is tapped; this class only writes it.
	 */
	public static int multiHit;
	

	/**
	 * The index into this array is the key in soundPoolMap. Index 0 plays on each hit, 4 on a
	 * passed level, 5 on game over and 6 on start or restart.
	 */
	private int[] soundList = { R.raw.sound_click, R.raw.sound_drop_add, R.raw.sound_hit, R.raw.sound_out, R.raw.sound_success, R.raw.sound_gameover,
			R.raw.sound_start };
	public static SoundPool mSoundPool;
	/**
	 * Maps each soundList index to the id SoundPool.load returned, or to 0 for every index when
	 * the SoundKey setting is off.
	 */
	public static HashMap<Integer, Integer> soundPoolMap;
	/**
	 * Keeps the start sound to one play per activity instance, even though onResume runs again
	 * after every pause.
	 */
	private boolean mStartSoundPlayed = false;
	/**
	 * Ratio of current to maximum music-stream volume, from 0 to 1, used for both channels; it is
	 * only recomputed when sound is on.
	 */
	public static float volume;
	private Handler mSoundHandler = null;

	private MySurfaceView mSurfaceView;
	public static int currScore = 0;
	public static int currLevel;
	private int touchCounter;// touches in the current level
	private ImageView mLevelUpImage;
	// gameover
	public static Bitmap bm_bg;
	public static Bitmap bm_bgUp;
	// Next_LevelView
	public static Bitmap bm_cupFull;
	public static Bitmap bm_cupRed;
	public static Bitmap bm_cupEmpty;
	public static Bitmap dropsAdd;

	public static Bitmap bm_drops;
	public static Bitmap bm_drop_5_down;
	public static Bitmap bm_drop_5_up;
	public static Bitmap bm_drop_5_right;
	public static Bitmap bm_drop_5_left;
	// drop width and height
	public static int drops_width;
	public static int drops_height;
	// each drop's side length
	public static int drop_side_length;

	/**
	 * The "DOMINO" preferences hold the best result, the run in progress (level, score,
	 * leftDrops), the player name and the upload flag.
	 */
	private SharedPreferences settings;
	/**
	 * mFinalLevel and mFinalScore hold the best result. Level is compared first and score only
	 * breaks a tie.
	 */
	private int mFinalLevel;
	private int mFinalScore;

	private SensorManager mSensorManager;
	private Sensor mSensor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// try to transform the old version of BestScore to FinalScore
		settings = getSharedPreferences("DOMINO", MODE_PRIVATE);

		// The legacy "BestScore" int packs the score in its low 24 bits and the level in bits 24
		// to 30. For example 0x03000064 gives score 100 and level 3. The key is removed
		// afterwards, so this branch runs once, and the result is marked as not uploaded.
		if (settings.contains("BestScore")) {
			int legacyBestScore = settings.getInt("BestScore", 0);
			mFinalScore = 0xffffff & legacyBestScore;
			mFinalLevel = (0x7f000000 & legacyBestScore) >> 24;

			settings.edit().putInt("FinalScore", mFinalScore).putInt("FinalLevel", mFinalLevel).putBoolean("successedUpload", false)
					.remove("BestScore").commit();
		} else {
			mFinalScore = settings.getInt("FinalScore", 0);
			mFinalLevel = settings.getInt("FinalLevel", 0);
		}

		// Resumes a run that was saved at its last level-up; with no saved run it starts at level
		// 1 with 0 points.
		currScore = settings.getInt("score", 0);
		currLevel = settings.getInt("level", 1);

		setContentView(R.layout.gameactivity);
		// Must follow setContentView, because initContentView looks up views in that layout.
		initContentView();

		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		mSoundHandler = new Handler();
		mStartSoundPlayed = false;
		
		
		// admob banner
		mAdView = findViewById(R.id.adView);
		mAdView.loadAd(new AdRequest.Builder().build());
		// FsShowCount starts at 5, so two level-ups (5+3+3=11) reach the ad threshold, while a
		// game-over (+10) reaches it straight away.
		FsShowCount = 5;
	    if(mAdEnable){
			String app_id ="YOUR_CHARTBOOST_APP_ID"; 
	        String signature = "YOUR_CHARTBOOST_APP_SIGNATURE";
	        // Configure Chartboost
	        Chartboost.startWithAppId(this, app_id, signature);
	        Chartboost.setDelegate(chartBoostDelegate);
	        Chartboost.setImpressionsUseActivities(true);
	        Chartboost.onCreate(this);
	     // admob interstitial, ad unit id defined in values/strings.xml
		     interstitial = new InterstitialAd(this);
		     interstitial.setAdUnitId(getResources().getString(R.string.fs_unit_id));	    
	        interstitial.loadAd(new AdRequest.Builder().build());
	        // The listener below loads the next interstitial whenever one is closed.
	        interstitial.setAdListener(admoblistener);

	    }
	}

	/**
	 * Called once from onCreate. It wires the surface view and the level-up image, fills the
	 * static bitmap fields and builds viewHandler.
	 */
	private void initContentView() {

		mSurfaceView = findViewById(R.id.surfaceview);
		mSurfaceView.setOnTouchListener(this);

		mLevelUpImage = findViewById(R.id.level_up);
		mLevelUpImage.setOnClickListener(mImageListener);

		Resources res = getResources();

		bm_bg = BitmapFactory.decodeResource(res, R.drawable.bg);

		bm_cupFull = BitmapFactory.decodeResource(res, R.drawable.cup_full);
		bm_cupEmpty = BitmapFactory.decodeResource(res, R.drawable.cup_empty);
		bm_cupRed = BitmapFactory.decodeResource(res, R.drawable.bottle_red);
		dropsAdd = BitmapFactory.decodeResource(res, R.drawable.dropsadd);

		bm_drops = BitmapFactory.decodeResource(res, R.drawable.drops);

		bm_drop_5_down = BitmapFactory.decodeResource(res, R.drawable.drop5);
		int tempW = bm_drop_5_down.getWidth();
		int tempH = bm_drop_5_down.getHeight();
		// One down-facing drop image is rotated to make the other three directions. setRotate
		// replaces the Matrix's earlier rotation instead of adding to it, so each call is an
		// absolute angle: 180 gives up, 270 right and 90 left.
		Matrix mx = new Matrix();
		mx.setRotate(180);
		bm_drop_5_up = Bitmap.createBitmap(bm_drop_5_down, 0, 0, tempW, tempH, mx, true);

		mx.setRotate(270);
		bm_drop_5_right = Bitmap.createBitmap(bm_drop_5_down, 0, 0, tempW, tempH, mx, true);

		mx.setRotate(90);
		bm_drop_5_left = Bitmap.createBitmap(bm_drop_5_down, 0, 0, tempW, tempH, mx, true);

		// The drops sheet is split into six equal cells across. For example, a 360-pixel-wide
		// sheet gives 60-pixel drops.
		drop_side_length = bm_drops.getWidth() / 6;

		drops_width = bm_drops.getWidth();
		drops_height = bm_drops.getHeight();

		// Created on the main thread, so its messages and posted runnables run on the UI thread
		// and can touch views.
		viewHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				// Game over: plays sound 5 and saves a new best if there is one. The run in
				// progress is always reset to level 1, score 0 and 10 drops, so reopening starts
				// fresh.
				case 1:
					//listener Fail...
					if (mSoundPool != null) {
						mSoundPool.play(soundPoolMap.get(5), volume, volume, 1, 0, 1f);
					}

					// Level wins over score. Best Lv3/500 is replaced by Lv3/600 or by Lv4/10, but
					// not by Lv2/900.
					if (mFinalLevel < currLevel || (mFinalLevel == currLevel && mFinalScore < currScore)) {
						mFinalLevel = currLevel;
						mFinalScore = currScore;
						settings.edit().putBoolean("successedUpload", false).putInt("FinalLevel", mFinalLevel).putInt("FinalScore", mFinalScore)
								.putInt("level", 1).putInt("score", 0).putInt("leftDrops", 10).commit();
					} else {
						settings.edit().putInt("level", 1).putInt("score", 0).putInt("leftDrops", 10).commit();
					}
					Log.i("gameover", "Best Score: " + mFinalScore + " Lv" + mFinalLevel);

					mSurfaceView.setEnabled(false);
					showGameOver();
					Log.e(DEBUG_TAG, "Fail..................................");
					break;
				// Level passed: plays sound 4, awards bonus drops, shows the banner image and
				// saves progress.
				case 2:
					if (mSoundPool != null) {
						mSoundPool.play(soundPoolMap.get(4), volume, volume, 1, 0, 1f);
					}

					// Clearing a level with a single touch gives two extra drops; any other number
					// of touches gives one.
					if (touchCounter == 1) {
						MySurfaceView.leftDrops += 2;
						mLevelUpImage.setImageResource(R.drawable.gameperfect);
					} else {
						MySurfaceView.leftDrops += 1;
						mLevelUpImage.setImageResource(R.drawable.gameperpass);
					}
					mLevelUpImage.setVisibility(View.VISIBLE);
					// The banner and the board are disabled so no tap restarts or changes the game
					// during the two-second pause.
					mLevelUpImage.setEnabled(false);
					mSurfaceView.setEnabled(false);
					touchCounter = 0;
					// Incremented before saving, so the stored "level" is the level about to be
					// played, along with the drops left after the bonus.
					currLevel++;
					// Adds 3 toward the ad threshold. Message 0 after 100 ms calls
					// FSContextShow(0), which shows an ad only once the count is 10 or more.
					FsShowCount +=3;
					adHandler.sendEmptyMessageDelayed(0, 100);

					if (mFinalLevel < currLevel || (mFinalLevel == currLevel && mFinalScore < currScore)) {
						// new best result: overwrite FinalLevel/FinalScore and mark it as not uploaded
						mFinalLevel = currLevel;
						mFinalScore = currScore;
						settings.edit().putBoolean("successedUpload", false).putInt("FinalLevel", mFinalLevel).putInt("FinalScore", mFinalScore)
								.putInt("level", currLevel).putInt("score", currScore).putInt("leftDrops", MySurfaceView.leftDrops).commit();
					} else {
						settings.edit().putInt("level", currLevel).putInt("score", currScore).putInt("leftDrops", MySurfaceView.leftDrops)
								.commit();
					}

					// After 2000 ms the banner is hidden, GameControler.initGame builds the next
					// board and input is turned back on.
					viewHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							mLevelUpImage.setVisibility(View.INVISIBLE);
							GameControler.initGame();
							mLevelUpImage.setEnabled(true);
							mSurfaceView.setEnabled(true);
						}
					}, 2000);
					break;
				// Messages 3 and 4 only turn the surface view's input off and on.
				case 3:
					mSurfaceView.setEnabled(false);
					break;
				case 4:
					mSurfaceView.setEnabled(true);
					break;
				}

			}

		};

	}

	

	@Override
	protected void onPause() {
		// The pool is released here and a new one is created in each onResume, so sound ids from
		// before a pause are not reused.
		if (mSoundPool != null) {
			mSoundPool.release();
		}
		// Paired with the registration in onResume.
		mSensorManager.unregisterListener(mShakeListener, mSensor);
		mAdView.pause();
		super.onPause();
		 if(mAdEnable){
	        Chartboost.onPause(this);
		 }
	}

	@Override
	protected void onResume() {
		Log.i("gameover", "OnResume(), create soundpool.");
		// Up to 10 sounds can play at once on the music stream.
		mSoundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 100);
		mSensorManager.registerListener(mShakeListener, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
		soundPoolMap = new HashMap<Integer, Integer>();
		// Sound is on unless the "SoundKey" setting was saved as false.
		if (settings.getBoolean("SoundKey", true)) {
			int length = soundList.length;
			AudioManager mgr = (AudioManager) getSystemService(AUDIO_SERVICE);
			float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
			float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// For example, current volume 6 of a maximum of 15 gives 0.4.
			volume = streamVolumeCurrent / streamVolumeMax;

			for (int i = 0; i < length; i++) {
				// Each load returns the sound id stored under the same index, so
				// soundPoolMap.get(i) plays soundList[i].
				soundPoolMap.put(i, mSoundPool.load(this, soundList[i], 100));
			}
			if (!mStartSoundPlayed) {
				// SoundPool loads samples asynchronously, so the start sound waits 400 ms to give
				// sample 6 time to be ready.
				mSoundHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (mSoundPool != null) {
							mSoundPool.play(soundPoolMap.get(6), volume, volume, 1, 0, 1f);
						}
						mStartSoundPlayed = true;
					}
				}, 400);
			}

		} else {
			// SoundKey is false, not open the sound, just put 0 to the soundPoolMap
			for (int i = 0; i < soundList.length; i++) {
				soundPoolMap.put(i, 0);
			}
		}

		super.onResume();
		 if(mAdEnable){
		mAdView.resume();	
        Chartboost.onResume(this);
		 }
	}

	@Override
	protected void onDestroy() {
		// Dropping pending callbacks stops the delayed start sound and the two-second level
		// restart from running after the activity is gone. viewHandler is static, so it is also
		// cleared.
		if (mSoundHandler != null) {
			mSoundHandler.removeCallbacksAndMessages(null);
			mSoundHandler = null;
		}
		if (viewHandler != null) {
			viewHandler.removeCallbacksAndMessages(null);
			viewHandler = null;
		}
		 if(mAdEnable){
			mAdView.destroy();	
			super.onDestroy();
	        Chartboost.onDestroy(this);
		 }
	}

	/**
	 * A shake with any axis above G_LIMIT marks every drop whose state_level is not 5 for its
	 * dying animation.
	 */
	private SensorEventListener mShakeListener = new SensorEventListener() {

		@Override
		public void onSensorChanged(SensorEvent event) {
			if (!mIsGameSurfaceRdy) {
				Log.w(DEBUG_TAG, "GameSurface not ready.");
			} else {
				float axisX = Math.abs(event.values[0]);
				float axisY = Math.abs(event.values[1]);
				float axisZ = Math.abs(event.values[2]);

				if (axisX > G_LIMIT || axisY > G_LIMIT || axisZ > G_LIMIT) {
					for (Drops drop : GameControler.dropSet) {
						if (drop.state_level != 5) {
							drop.drawn_state = -1;// mark for doing dying animation
						}
					}
				}
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Acts only on a one-finger ACTION_DOWN while gameoverConfirmCount is 0. It returns false,
		// so the touch is not consumed and the view's own touch handling still runs.
		if (!mIsGameSurfaceRdy) {
			Log.w(DEBUG_TAG, "GameSurface not ready.");
		} else {
			int eventId = event.getAction();
			int pointCount = event.getPointerCount();

			if (pointCount == 1 && eventId == MotionEvent.ACTION_DOWN) {
				if (mSurfaceView.gameoverConfirmCount == 0) {
					int x = (int) event.getX();
					int y = (int) event.getY();
					doEffect(x, y);
				}

			}

		}
		return false;
	}

	/**
	 * Checks every drop, so one touch that lands on several drops hits each of them and charges
	 * each hit separately.
	 */
	private void doEffect(int x, int y) {
		Drops[] dropSet = GameControler.dropSet;
		Drops drop;
		for (int i = 0; i < dropSet.length; i++) {
			drop = dropSet[i];
			if (drop.isTouched(x, y)) {
				touchCounter++;
				// touch sound_---
				mSoundPool.play(soundPoolMap.get(0), volume, volume, 1, 0, 1f);
				// Each hit costs one drop from leftDrops. With none left it costs 200 points when
				// the score is at least 200; below 200 the hit costs nothing, and the drop's state
				// still changes below.
				if (MySurfaceView.leftDrops > 0) {
					MySurfaceView.leftDrops--;
				} else {
					if (currScore >= 200) {
						Log.e("tag", "touch......");
						currScore -= 200;
						// The point cost shown on the drop is -200 for state_level 0 to 3. At
						// level 4 it is -175 and the burst score is hidden.
						if (drop.state_level < 4) {
							drop.mScore.set(-200);
						} else if (drop.state_level == 4) {
							drop.showBurstScore = false;
							drop.mScore.set(-175);
						}
					}
				}
				MySurfaceView.addDropCounter = 0;// when one is counting, another one is hitted, so, reset the value to recount.
				// change state
				if (drop.state_level < 5) {
					if (drop.state_level == 0) {
						// begin Live this drop "as a number 1 drop"
						drop.changeFiveTag = 1;
						drop.downTag = 1;
						drop.upTag = 1;
						drop.leftTag = 1;
						drop.rightTag = 1;// direction
						MySurfaceView.liveDrops++;
					}
					if (drop.state_level == 4) {
						multiHit = 0;
					}
					drop.state_level++;

				} else if (drop.state_level == 6) {// dying
					drop.drawn_state = -1;
				}

			}

		}

	}

	/**
	 * Asks for a player name in a dialog. An empty name shows a toast and keeps the dialog open. A
	 * longer name keeps only its first 10 characters, so a 14-character name loses its last 4.
	 * "hasName" is set only if saving the name succeeded, and the activity then finishes.
	 */
	private void submitName() {

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.submit_style, findViewById(R.id.sumbit_style));
		final EditText name = layout.findViewById(R.id.submit_yourname);
		final Button confirm = layout.findViewById(R.id.submit_confirm);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		final AlertDialog alert = builder.create();
		alert.show();

		confirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String str = name.getText().toString();
				if (str.length() == 0) {
					Toast.makeText(GameActivity.this, "Please enter your name.", Toast.LENGTH_SHORT).show();
				} else {
					if (str.length() > 10) {
						str = str.substring(0, 10);
						Log.w("gameover", "EditText too long, cut it to " + str);
					}
					if (settings.edit().putString("player", str).commit()) {
						settings.edit().putBoolean("hasName", true).commit();
					}
					alert.dismiss();
					GameActivity.this.finish();
				}
			}
		});
	}

	private AdView mAdView;
  public void onBackPressed() {
	    	 if(mAdEnable){
	    	// Chartboost consumes the back press while a fullscreen ad is shown
	    	if(!Chartboost.onBackPressed()){	
	            super.onBackPressed();
	    	}
        }
 }
   
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Without a saved name, a back press first opens the name dialog. The key event still goes
		// on to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			if (!settings.getBoolean("hasName", false)) {
				submitName();
				Log.e(DEBUG_TAG, "back ..... submit ..");

			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Shows the game-over image in a full-screen dialog. A touch restarts at level 1 with score 0
	 * and 10 drops, and back either asks for a name or closes the activity. FsShowCount never goes
	 * below 0 and gets +10 here, so the FSContextShow call 500 ms later always reaches the
	 * threshold and tries to show an ad.
	 */
	private void showGameOver() {

		final Handler h = new Handler();

		final ImageView iv = new ImageView(this);
		LinearLayout ll = new LinearLayout(this);
		final Dialog dl = new Dialog(this, R.style.myDialogTheme);

		ll.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		iv.setImageResource(R.drawable.gameover);
		ll.addView(iv);

		final OnTouchListener handleTouch = new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_DOWN) {
					if (mSoundPool != null) {
						mSoundPool.play(soundPoolMap.get(6), volume, volume, 1, 0, 1f);
					}
					
				
					mLevelUpImage.setVisibility(View.INVISIBLE);
					currScore = 0;
					currLevel = 1;
					touchCounter = 0;
					MySurfaceView.leftDrops = 10;
					GameControler.initGame();
					mSurfaceView.setEnabled(true);
					mAdView.loadAd(new AdRequest.Builder().build());
					dl.dismiss();
				}
				// Returns true so every touch on the image is consumed, including ones that are
				// not ACTION_DOWN.
				return true;
			}
		};

		// the game over image only reacts to touches after a short delay
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				iv.setOnTouchListener(handleTouch);
			}
		}, 600);

		dl.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int key, KeyEvent event) {
				if (key == KeyEvent.KEYCODE_BACK && (event.getAction() == KeyEvent.ACTION_DOWN)) {
					// Back cancels the pending 600 ms delay and installs the restart listener at
					// once.
					h.removeCallbacksAndMessages(null);
					iv.setOnTouchListener(handleTouch);
					if (!settings.getBoolean("hasName", false)) {
						submitName();
						Log.e(DEBUG_TAG, "back ..... submit ..");
					} else {
						dl.dismiss();
						finish();
					}
					return true;
				} else {
					return false;
				}
			}
		});

		dl.setContentView(ll);
		dl.show();
		FsShowCount +=10;
		adHandler.sendEmptyMessageDelayed(0, 500);

	}

	/**
	 * Tapping the level-up image restarts the game from level 1 with score 0 and 10 drops.
	 */
	private OnClickListener mImageListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			mSoundPool.play(soundPoolMap.get(6), volume, volume, 1, 0, 1f);
			

			mLevelUpImage.setVisibility(View.INVISIBLE);
			currScore = 0;
			currLevel = 1;
			MySurfaceView.leftDrops = 10;
			GameControler.initGame();
			mSurfaceView.setEnabled(true);

		}
	};
	/**
	 * Set to true when a Chartboost load fails, so the next FSContextCache requests the ad again;
	 * cleared when a request is made or an ad is cached.
	 */
	private Boolean cbNeedCache;
	//chartboost
	private final boolean mAdEnable=true;
	private InterstitialAd interstitial = null;
	/**
	 * Ad pacing counter: level-ups add 3, game-overs add 10, and FSContextShow resets it to 0 once
	 * it reaches 10.
	 */
	private int FsShowCount = 0;
		private AdListener admoblistener = new AdListener() {
			@Override
			public void onAdLoaded() {
				Log.d("Helper","adm onAdLoaded");
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				Log.d("Helper","adm onAdFailedToLoad");

			}

			@Override
			public void onAdOpened() {
				
				Log.d("Helper","adm onAdOpened");
			}

			@Override
			public void onAdClosed() {
				Log.d("Helper","adm onAdClosed");
				// Requests a new interstitial only when none is loading or loaded, so a load in
				// progress is not started twice.
				if (!interstitial.isLoading() && !interstitial.isLoaded())
				interstitial.loadAd(new AdRequest.Builder().build());
			}

			@Override
			public void onAdLeftApplication() {
				Log.d("Helper","adm onAdLeftApplication");
			}
		};
	    
	    
	 /**
	  * Messages 0, 2 and 3 call FSContextShow with options 0, 1 and 2, and message 1 calls
	  * FSContextCache. This class only sends message 0.
	  */
	 Handler adHandler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case 0:
				FSContextShow(0);
				break;
			case 1:
				FSContextCache();
				break;
			case 2:
				FSContextShow(1);
				break;
			case 3:
				FSContextShow(2);
				break;
			}
		}
		 
	 };
	 static final String AD_TAG = "Helper";
	/**
	 * Mostly logs Chartboost callbacks. The should methods return true, so every request and
	 * display goes ahead, and the cache callbacks keep cbNeedCache up to date.
	 */
	private ChartboostDelegate chartBoostDelegate = new ChartboostDelegate() {

      @Override
      public boolean shouldDisplayInterstitial(String location) {
               Log.i(AD_TAG, "SHOULD DISPLAY INTERSTITIAL '"
                               + (location == null ? "null" : location));
               return true;
      }

      @Override
      public boolean shouldRequestInterstitial(String location) {
               Log.i(AD_TAG, "SHOULD REQUEST INTERSTITIAL '"
                               + (location == null ? "null" : location));
               cbNeedCache = false;
               return true;
      }

      @Override
      public void didCacheInterstitial(String location) {
               Log.i(AD_TAG, "DID CACHE INTERSTITIAL '"
                               + (location == null ? "null" : location));
               cbNeedCache = false;

      }

	@Override
	public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
		Log.i(AD_TAG, "DID FAIL TO LOAD INTERSTITIAL '" + (location == null ? "null" : location) + " Error: " + error.name());
		
		//if failed to load, cache the interstitial on the next FSContextCache() call.
        cbNeedCache = true;
    	
	}

	@Override
	public void didDismissInterstitial(String location) {
		Log.i(AD_TAG, "DID DISMISS INTERSTITIAL: " + (location == null ? "null" : location ));
		// Caches the next "Default" interstitial as soon as one is dismissed, so the next show has
		// an ad ready.
		Chartboost.cacheInterstitial("Default");
	}

	@Override
	public void didCloseInterstitial(String location) {
		Log.i(AD_TAG, "DID CLOSE INTERSTITIAL: " + (location == null ? "null" : location ));
	}

	@Override
	public void didClickInterstitial(String location) {
		Log.i(AD_TAG, "DID CLICK INTERSTITIAL: " + (location == null ? "null" : location ));
	}
	
	@Override
	public void didDisplayInterstitial(String location) {
		Log.i(AD_TAG, "DID DISPLAY INTERSTITIAL: " + (location == null ? "null" : location));
	}
	
	@Override
	public boolean shouldRequestMoreApps(String location) {
		Log.i(AD_TAG, "SHOULD REQUEST MORE APPS: " + (location == null ? "null" : location));
		return true;
	}
	
	@Override
	public boolean shouldDisplayMoreApps(String location) {
		Log.i(AD_TAG, "SHOULD DISPLAY MORE APPS: " + (location == null ? "null" : location));
		return true;
	}
	
	@Override
	public void didFailToLoadMoreApps(String location, CBError.CBImpressionError error) {
		Log.i(AD_TAG, "DID FAIL TO LOAD MOREAPPS " + (location == null ? "null" : location) + " Error: " + error.name() );
		// Failures for the more-apps page and for click recording are also shown to the user as
		// short toasts.
		Toast.makeText(getApplicationContext(), "MORE APPS REQUEST FAILED - " + error.name(), Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void didCacheMoreApps(String location) {
		Log.i(AD_TAG, "DID CACHE MORE APPS: " + (location == null ? "null" : location));
	}
	
	@Override
	public void didDismissMoreApps(String location) {
		Log.i(AD_TAG, "DID DISMISS MORE APPS " + (location == null ? "null" : location));
	}
	
	@Override
	public void didCloseMoreApps(String location) {
		Log.i(AD_TAG, "DID CLOSE MORE APPS: " + (location == null ? "null" : location));
	}
	
	@Override
	public void didClickMoreApps(String location) {
		Log.i(AD_TAG, "DID CLICK MORE APPS: " + (location == null ? "null" : location));
	}
	
	@Override
	public void didDisplayMoreApps(String location) {
		Log.i(AD_TAG, "DID DISPLAY MORE APPS: " + (location == null ? "null" : location) );
	}
	
	
	@Override
	public void didFailToRecordClick(String uri, CBError.CBClickError error) {
		Log.i(AD_TAG, "DID FAILED TO RECORD CLICK " + (uri != null ? uri : "null") + ", error: " + error.name() );
		Toast.makeText(getApplicationContext(), "FAILED TO RECORD CLICK " + (uri == null ? "null" : uri) + ", error: " + error.name(), Toast.LENGTH_SHORT).show();
	}
	
	
    @Override
    public boolean shouldDisplayRewardedVideo(String location) {
        Log.i(AD_TAG, String.format("SHOULD DISPLAY REWARDED VIDEO: '%s'", location == null ? "null" : location));
        return true;
    }

    @Override
    public void didCacheRewardedVideo(String location) {
        Log.i(AD_TAG, String.format("DID CACHE REWARDED VIDEO: '%s'", location == null ? "null" : location));
    }

    @Override
    public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {
        Log.i(AD_TAG, String.format("DID FAIL TO LOAD REWARDED VIDEO: '%s', Error:  %s", location != null ? location : "null", error.name()));
        Toast.makeText(getApplicationContext(), String.format("DID FAIL TO LOAD REWARDED VIDEO '%s' because %s", location, error.name()), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void didDismissRewardedVideo(String location) {
        Log.i(AD_TAG, String.format("DID DISMISS REWARDED VIDEO '%s'", location == null ? "null" : location));
    }

    @Override
    public void didCloseRewardedVideo(String location) {
        Log.i(AD_TAG, String.format("DID CLOSE REWARDED VIDEO '%s'", location == null ? "null" : location));
    }

    @Override
    public void didClickRewardedVideo(String location) {
        Log.i(AD_TAG, String.format("DID CLICK REWARDED VIDEO '%s'", location == null ? "null" : location));
    }

    @Override
    public void didCompleteRewardedVideo(String location, int reward) {
        Log.i(AD_TAG, String.format("DID COMPLETE REWARDED VIDEO '%s' FOR REWARD %d",
                (location == null ? "null" : location), reward));
   }

    @Override
    public void didDisplayRewardedVideo(String location) {
        Log.i(AD_TAG, String.format("DID DISPLAY REWARDED VIDEO: '%s'", location == null ? "null" : location));
    }
};
/**
 * Starts the Chartboost session and caches the first "Default" interstitial before any show is
 * attempted.
 */
@Override
protected void onStart() {
	super.onStart();
	if(mAdEnable){
	   // Notify the beginning of the user session. 
    Chartboost.onStart(this);
    cbNeedCache = false;
 	Chartboost.cacheInterstitial("Default");
	}		
    

}

@Override
protected void onStop() {
	super.onStop();
    // Notify the end of the user session
	if(mAdEnable){
		Chartboost.onStop(this);
	}		
}


/**
 * Re-requests the Chartboost interstitial only after a failed load, and starts an AdMob load only
 * when none is loading or loaded.
 */
private void FSContextCache (){
	Log.d("Helper","FSContextCache");
	//recache the Chartboost interstitial if the last load failed
    if (cbNeedCache) {
	 Chartboost.cacheInterstitial("Default");
    }
	if (!interstitial.isLoading() && !interstitial.isLoaded()){
		interstitial.loadAd(new AdRequest.Builder().build());
	}
}
/**
 * Below 10 nothing is shown; for example, a count of 8 stays at 8. At 10 or more the count goes
 * back to 0 and the cached Chartboost interstitial is shown, or the AdMob one if only that is
 * loaded. If neither is ready the count is still reset. Both caches are refreshed afterwards in
 * every case. The options argument is not read.
 */
private void FSContextShow (int options){
	 Log.d("Helper","FSContextShow: "+FsShowCount);
	  if(FsShowCount>=10){
		  FsShowCount = 0;
	   
		  if (Chartboost.hasInterstitial("Default")) {
		    Chartboost.showInterstitial("Default");
		  } else {
			if(interstitial.isLoaded()) interstitial.show();
		  }
		  
	  }
	  FSContextCache();
}
//only logs
private void FSShowExit(){
	Log.i(AD_TAG, "FSShowExit");
}
}
