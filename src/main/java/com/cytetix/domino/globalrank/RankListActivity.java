/*
 * Shows a ten-row global leaderboard. It reads the player's saved level and score from
 * preferences, packs them into one int, and uses GlobalRank to submit that value once and then
 * fetch top-ten or find-me lists. Answers arrive in one OnCompleteListener, which unpacks each
 * entry's level and score and swaps in a new PicAdapter. upLoadOk, persisted as "successedUpload",
 * decides whether opening the screen or a list click submits the score or requests a list. Button
 * images change on touch, and the click-sound player exists only between onResume and onPause.
 */
package com.cytetix.domino.globalrank;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.cytetix.domino.startluncher.R;
import com.cytetix.domino.util.GlobalRank;
import com.cytetix.domino.util.GlobalRank.Command;
import com.cytetix.domino.util.GlobalRank.OnCompleteListener;
import com.cytetix.domino.util.GlobalRank.Result;

import java.util.ArrayList;
import java.util.HashMap;

public class RankListActivity extends Activity implements android.view.View.OnTouchListener {
	/**
	 * Passed to GlobalRank along with the packed score; a SUBMIT answered with BLOCK_BY_THRESHOLD
	 * is handled the same way as a successful upload.
	 */
	public static final int THRESHOLD = 500;

	public static final int GAME_ID = 12;
	private int mFinalLevel;
	private int mFinalScore;
	private ImageButton topTen, findMe, quit;
	private ListView rankList;
	private TextView textView;
	private String userName;
	private int bestScore;
	/**
	 * Mirrors the "successedUpload" preference; while it is false, list requests are replaced by a
	 * score submission.
	 */
	private boolean upLoadOk;
	private ProgressDialog progressDialog;
	private GlobalRank gRank;
	private MediaPlayer hintPlayer;
	private SharedPreferences settings = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.classicranklist);

		settings = getSharedPreferences("DOMINO", MODE_PRIVATE);
		userName = settings.getString("player", "localplayer");
		// The legacy key packs the level into bits 24 to 30 and the score into the low 24 bits. It
		// is split into separate keys, marked as not uploaded and removed, so this branch runs
		// only once. Example: (3 << 24) | 1500 gives score 1500 and level 3.
		if (settings.contains("BestScore")) {
			int legacyBestScore = settings.getInt("BestScore", 0);
			mFinalScore = legacyBestScore & 0x00ffffff;
			mFinalLevel = (legacyBestScore >> 24) & 0x0000007F;
			settings.edit().putInt("FinalScore", mFinalScore)
					.putInt("FinalLevel", mFinalLevel)
					.putBoolean("successedUpload", false).remove("BestScore").commit();
		} else {
			mFinalScore = settings.getInt("FinalScore", 0);
			mFinalLevel = settings.getInt("FinalLevel", 0);
		}
		// Repacked into the server layout: makeFinalScore(3, 1500) = 3 << 21 | 1500 = 6292956.
		bestScore = makeFinalScore(mFinalLevel, mFinalScore);
		upLoadOk = settings.getBoolean("successedUpload", false);
		Log.i("gameover", "BestScore: " + bestScore + "  needUpload: " + !upLoadOk);
		rankList = findViewById(R.id.rank);
		textView = findViewById(R.id.billboard_bestscore);
		textView.setText("Your Best Score :  Lv" + mFinalLevel + "  " + mFinalScore);
		// Ten blank rows let the list show its full height before any answer arrives; userLevel is
		// stored but is not among the keys the SimpleAdapter binds.
		final ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();

		for (int i = 0; i < 10; i++) {
			HashMap<String, String> item = new HashMap<String, String>();
			item.put("rankNumber", null);
			item.put("userName", null);
			item.put("userLevel", null);
			item.put("userScore", null);
			items.add(item);
		}
		// A single editor, captured by the listener, persists the upload flag after a SUBMIT
		// callback.
		final SharedPreferences.Editor editor = settings.edit();
		SimpleAdapter adapter = new SimpleAdapter(this, items, R.layout.list_style, new String[] { "rankNumber",
				"userName", "userScore" }, new int[] { R.id.snumber, R.id.sname, R.id.sscore });
		rankList.setAdapter(adapter);

		Onclick onclick = new Onclick();
		topTen = findViewById(R.id.billboard_topten);
		topTen.setOnClickListener(onclick);
		topTen.setOnTouchListener(this);
		findMe = findViewById(R.id.billboard_findme);
		findMe.setOnClickListener(onclick);
		findMe.setOnTouchListener(this);
		quit = findViewById(R.id.billboard_quit);
		quit.setOnClickListener(onclick);
		quit.setOnTouchListener(this);
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("Loading....");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("Please wait..");

		gRank = new GlobalRank(this, GAME_ID, userName, bestScore, THRESHOLD);
		gRank.setOnCompleteListener(new OnCompleteListener() {
			@Override
			public void onComplete(Command cmd, ArrayList<String> namelist, ArrayList<Integer> scorelist, Result result) {

				// Dismissed on every callback, including results that no branch below handles;
				// those leave the list unchanged.
				progressDialog.dismiss();
				if (cmd == Command.TOP10) {
					if (result == Result.CONNECT_TIMEOUT) {
						Toast.makeText(RankListActivity.this, "Network timeout", Toast.LENGTH_LONG).show();
					} else if (result == Result.NETWORK_DOWN) {
						Toast.makeText(RankListActivity.this, "No network connect", Toast.LENGTH_LONG).show();
					} else if (result == Result.OK) {
						int myPo;
						final ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();

						// Always ten rows; rows from namelist.size() onward stay blank.
						for (int i = 0; i < 10; i++) {
							HashMap<String, Object> item = new HashMap<String, Object>();
							if (i >= namelist.size()) { // fewer entries than rows: empty row
								item.put("rankNumber", null);
								item.put("userName", null);
								item.put("userLevel", null);
								item.put("userScore", null);
							} else {
								// Server scores arrive packed; getScoreByFinalScore and
								// getLevelByFinalScore split them back into score and level.
								int score = getScoreByFinalScore(scorelist.get(i));
								int level = getLevelByFinalScore(scorelist.get(i));
								item.put("rankNumber", String.valueOf(i + 1));
								item.put("userName", namelist.get(i));
								item.put("userLevel", String.valueOf(level));
								item.put("userScore", String.valueOf(score));
							}
							items.add(item);
						}
						myPo = gRank.myPosition();
						// When users find their score on list
						// mark their score in blue color
						PicAdapter adapter = new PicAdapter(RankListActivity.this, items, myPo, namelist.size(), 1);
						rankList.setAdapter(adapter);
					}
				} else if (cmd == Command.FIND_ME) {
					if (result == Result.CONNECT_TIMEOUT) {
						Toast.makeText(RankListActivity.this, "Network timeout", Toast.LENGTH_LONG).show();
					} else if (result == Result.NETWORK_DOWN) {
						Toast.makeText(RankListActivity.this, "No network connect", Toast.LENGTH_LONG).show();
					} else if (result == Result.OK) {
						int myPo;
						ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();

						for (int i = 0; i < 10; i++) {
							HashMap<String, Object> item = new HashMap<String, Object>();
							// rankPic stays null in every row because PicAdapter chooses the star
							// or stick picture itself.
							if (i >= namelist.size()) { // fewer entries than rows: empty row
								item.put("rankPic", null);
								item.put("userName", null);
								item.put("userLevel", null);
								item.put("userScore", null);
							} else {
								int score = getScoreByFinalScore(scorelist.get(i));
								int level = getLevelByFinalScore(scorelist.get(i));
								item.put("rankPic", null);
								item.put("userName", namelist.get(i));
								item.put("userLevel", String.valueOf(level));
								item.put("userScore", String.valueOf(score));
							}
							items.add(item);
						}
						myPo = gRank.myPosition();
						// Flag 2 selects the find-me layout; when myPo is -1, the adapter adds the
						// local player in the first blank row.
						PicAdapter adapter = new PicAdapter(RankListActivity.this, items, myPo, namelist.size(), 2);
						rankList.setAdapter(adapter);
					}
				} else if (cmd == Command.SUBMIT) {
					// OK and BLOCK_BY_THRESHOLD both set and persist the flag and then request the
					// top ten; any other result leaves upLoadOk false, so the next list click
					// submits again.
					if (result == Result.OK) {
						upLoadOk = true;
						editor.putBoolean("successedUpload", upLoadOk);
						editor.commit();
						if (!gRank.requestTop10List()) {
							Toast.makeText(RankListActivity.this, "No net connect", Toast.LENGTH_SHORT).show();
						}
					} else if (result == Result.BLOCK_BY_THRESHOLD) {
						upLoadOk = true;
						editor.putBoolean("successedUpload", upLoadOk);
						editor.commit();
						if (!gRank.requestTop10List()) {
							Toast.makeText(RankListActivity.this, "No net connect", Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		});

		// First request on opening: submit if not yet uploaded, otherwise fetch the top ten. The
		// spinner shows only when the call returns true; false shows the toast instead.
		if (!upLoadOk) {
			if (!gRank.submitScore())
				Toast.makeText(this, "No net connect", Toast.LENGTH_SHORT).show();
			else
				progressDialog.show();
		} else {
			if (!gRank.requestTop10List())
				Toast.makeText(this, "No net connect", Toast.LENGTH_SHORT).show();
			else
				progressDialog.show();
		}
	}

	@Override
	protected void onPause() {
		// Released here and recreated in onResume, so the click sound exists only while the
		// activity is resumed.
		if (hintPlayer != null) {
			hintPlayer.release();
			hintPlayer = null;
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// SoundKey defaults to true; when it is off, hintPlayer stays null and clicks are silent.
		if (settings.getBoolean("SoundKey", true)) {
			hintPlayer = MediaPlayer.create(this, R.raw.sound_click);
		}
	}

	@Override
	protected void onDestroy() {
		// Detaches the listener registered in onCreate; the quit button does the same before
		// finishing.
		gRank.removeListener();
		super.onDestroy();
	}

	/**
	 * Shows the pressed image on ACTION_DOWN and restores the normal one on ACTION_UP; returning
	 * false lets the click listener still receive the event.
	 */
	public boolean onTouch(View v, MotionEvent event) {

		int action = event.getAction();
		if ((action == MotionEvent.ACTION_DOWN)) {
			switch (v.getId()) {
			case R.id.billboard_topten:
				topTen.setImageResource(R.drawable.btn_top10_pressed);
				break;
			case R.id.billboard_findme:
				findMe.setImageResource(R.drawable.btn_findme_pressed);
				break;
			case R.id.billboard_quit:
				quit.setImageResource(R.drawable.btn_back_pressed);
				break;
			default:
				break;
			}
		} else if ((action == MotionEvent.ACTION_UP)) {

			switch (v.getId()) {
			case R.id.billboard_topten:
				topTen.setImageResource(R.drawable.btn_top10_normal);
				break;
			case R.id.billboard_findme:
				findMe.setImageResource(R.drawable.btn_findme_normal);
				break;
			case R.id.billboard_quit:
				quit.setImageResource(R.drawable.btn_back_normal);
				break;
			default:
				break;
			}
		}
		return false;
	}

	private class Onclick implements View.OnClickListener {

		public void onClick(View v) {
			// The quit button gets no click sound.
			if (hintPlayer != null && v.getId() != R.id.billboard_quit)
				hintPlayer.start();

			switch (v.getId()) {
			case R.id.billboard_topten:
				// Before an upload has succeeded, a click only resubmits, without a spinner; the
				// SUBMIT branch then requests the top ten, so Find Me pressed before upload ends
				// with the top-ten list.
				if (!upLoadOk) {
					gRank.submitScore();
				} else {
					if (!gRank.requestTop10List())
						Toast.makeText(RankListActivity.this, "No net connect", Toast.LENGTH_SHORT).show();
					else
						progressDialog.show();
				}

				break;
			case R.id.billboard_findme:
				if (!upLoadOk) {
					gRank.submitScore();
				} else {
					if (!gRank.requestFindMeList())
						Toast.makeText(RankListActivity.this, "No net connect", Toast.LENGTH_SHORT).show();
					else
						progressDialog.show();
				}
				break;
			// There is no break here, so control falls into default, which does nothing.
			case R.id.billboard_quit:
				gRank.removeListener();
				finish();

			default:
				break;
			}
		}
	}

	/**
	 * Inverse of makeFinalScore's level part: 6292956 >> 21 = 3.
	 */
	public static int getLevelByFinalScore(int finalScore) {
		return (finalScore >> 21) & 0x3ff;
	}

	/**
	 * Inverse of makeFinalScore's score part: 6292956 & 0x1fffff = 1500.
	 */
	public static int getScoreByFinalScore(int finalScore) {
		return (finalScore & 0x1fffff);
	}

	/**
	 * The level fills bits 21 to 30 and the score bits 0 to 20, so bit 31 is never set and the
	 * result is never negative; a level above 1023 or a score above 2097151 keeps only its low
	 * bits.
	 */
	public static int makeFinalScore(int level, int score) {
		return ((level & 0x3ff) << 21) | (score & 0x1fffff);
	}

	/**
	 * Flag 1 uses the top-ten layout with rank numbers, and flag 2 the find-me layout with a
	 * picture. entryCount is the number of real entries, so rows from entryCount on stay blank.
	 * The row at myPo is highlighted in blue.
	 */
	private class PicAdapter extends BaseAdapter {
		private ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		private Context context;
		private int myPo;
		private int entryCount;
		private int flag;
		/**
		 * Holds the row currently being built; getView reassigns it on every call.
		 */
		private HashMap<String, Object> hashMap = new HashMap<String, Object>();

		public PicAdapter(Context context, ArrayList<HashMap<String, Object>> list, int myPosition, int entryCount, int flag) {
			this.list = list;
			this.context = context;
			myPo = myPosition;
			this.entryCount = entryCount;
			this.flag = flag;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row view is inflated on every call; convertView is not reused.
			View v;
			if (flag == 1)
				v = LayoutInflater.from(context.getApplicationContext()).inflate(R.layout.list_style, null);
			else
				v = LayoutInflater.from(context.getApplicationContext()).inflate(R.layout.list_style_findme, null);
			hashMap = list.get(position);

			// Only rows holding server entries are filled; with entryCount 0, none are.
			if (position <= entryCount - 1) {

				// When users find their score on list
				// mark their score in blue color
				if (flag == 1 && position == myPo) {
					TextView rank_number = v.findViewById(R.id.snumber);
					rank_number.setText(hashMap.get("rankNumber").toString());

					v.setBackgroundColor(Color.BLUE);

				} else if (flag == 1) {
					TextView rank_number = v.findViewById(R.id.snumber);
					rank_number.setText(hashMap.get("rankNumber").toString());
				} else if (flag == 2 && position == myPo) {
					ImageView rank_pic = v.findViewById(R.id.findme_pic);
					rank_pic.setImageResource(R.drawable.rank_star);
					v.setBackgroundColor(Color.BLUE);
				} else if (flag == 2) {
					ImageView rank_pic = v.findViewById(R.id.findme_pic);
					rank_pic.setImageResource(R.drawable.stick);
				}
				// Both layouts get the same three fields, bound to the ids of the layout inflated
				// above.
				if (flag == 1) {
					TextView rank_nameView = v.findViewById(R.id.sname);
					rank_nameView.setText(hashMap.get("userName").toString());
					TextView rank_scoreView = v.findViewById(R.id.sscore);
					rank_scoreView.setText(hashMap.get("userScore").toString());
					TextView rank_levelView = v.findViewById(R.id.slevel);
					rank_levelView.setText("Lv" + hashMap.get("userLevel").toString());
				} else if (flag == 2) {
					TextView rank_nameView = v.findViewById(R.id.findme_name);
					rank_nameView.setText(hashMap.get("userName").toString());
					TextView rank_scoreView = v.findViewById(R.id.findme_score);
					rank_scoreView.setText(hashMap.get("userScore").toString());
					TextView rank_levelView = v.findViewById(R.id.findme_level);
					rank_levelView.setText("Lv" + hashMap.get("userLevel").toString());
				}
			} else if (position == entryCount && myPo == -1 && flag == 2) {
				// the local player is not in the list: show them in the first empty row
				ImageView rank_pic = v.findViewById(R.id.findme_pic);
				rank_pic.setImageResource(R.drawable.rank_star);
				v.setBackgroundColor(Color.BLUE);
				TextView rank_nameView = v.findViewById(R.id.findme_name);
				// These come from the local name, score and level read in onCreate, not from the
				// server. This happens only when fewer than ten entries came back, since the list
				// has exactly ten rows.
				rank_nameView.setText(userName);
				TextView rank_scoreView = v.findViewById(R.id.findme_score);
				rank_scoreView.setText(String.valueOf(mFinalScore));
				TextView rank_levelView = v.findViewById(R.id.findme_level);
				rank_levelView.setText("Lv" + mFinalLevel);
			}

			return v;
		}
	}
}
