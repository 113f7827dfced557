/*
 * Fetches and submits game rankings over HTTP on a background thread and reports each result to a
 * listener. The constructor derives a numeric player id and a default name from the Wi-Fi MAC
 * string and builds a Handler. Each request method checks the guards, sets mIsBusy and mCurCmd,
 * and starts run() on a new Thread. run() fills the shared lists and mResult, then posts
 * MSG_CALLBACK. The Handler clears mIsBusy and passes the lists to the listener, so only one
 * request per instance is in flight at a time.
 */
package com.cytetix.domino.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

public class GlobalRank implements Runnable {

	/**
	 * Receives the command that finished, the parsed names and scores (empty for SUBMIT), and the
	 * outcome. The lists are this object's own fields and are cleared when the next request
	 * starts.
	 */
	public interface OnCompleteListener {
		public abstract void onComplete(Command command, 
				ArrayList<String> namelist, 
				ArrayList<Integer> scorelist, 
				Result result);
	}

	public enum Command {
		TOP10, FIND_ME, SUBMIT
	}

	public enum Result {
		OK, NETWORK_DOWN, CONNECT_TIMEOUT, 
		NO_DATA_FOUND, PLAYER_NOT_FOUND,
		BLOCK_BY_THRESHOLD
	}

	private final String SERVER_URL = "http://www.rankserver.example/game/";
	private final static int MSG_CALLBACK = 0x1000;

	/**
	 * Used only as a Context for the Wi-Fi and connectivity system services.
	 */
	private Activity mActivity = null;

	private int mGameId = -1;
	private long mUserId = 0;
	private int mScore = 0;
	private String mUserName = null;
	private Command mCurCmd = Command.TOP10;
	/**
	 * Set by a request method and cleared only by the Handler, so no request is granted between
	 * starting and the callback.
	 */
	private boolean mIsBusy = false;
	private int mHttpTimeout = 7000;

	private ArrayList<String> mNameList = null;
	private ArrayList<Integer> mScoreList = null;
	private ArrayList<Long> mUserIdList = null;
	private OnCompleteListener mOnCompleteListener = null;

	private Result mResult = Result.OK;
	private int mThreshold = 0;

	private Handler mHandler = null;

	public GlobalRank(Activity activity, int gameId, String name, int score, int threshold) {
		mActivity = activity;
		mGameId = gameId;
		mScore = score;
		mThreshold = threshold;
		mNameList = new ArrayList<String>();
		mScoreList = new ArrayList<Integer>();
		mUserIdList = new ArrayList<Long>();

		// Fallback id used when no usable MAC string is read; the request guards reject a zero id.
		mUserId = 2;

		if (name != null) {
			mUserName = name;
		} else {
			mUserName = "Player";
		}

		WifiManager wifiManager = (WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		if (wifiInfo != null) {
			String macAddress = wifiInfo.getMacAddress();
			if (macAddress != null) {
				String[] str_mac_segs = macAddress.split(":");
				if (str_mac_segs != null && str_mac_segs.length == 6) {
					// Packs the six hex octets into one 48-bit value, most significant first. For
					// example "00:00:00:00:01:02" gives 1*256+2 = 258. Each Math.pow term is a
					// double, but values below 2^48 stay exact before the cast to long.
					mUserId = 
							(long) ((Long.parseLong(str_mac_segs[0], 16) * Math.pow(2, 40)) +
									(Long.parseLong(str_mac_segs[1], 16) * Math.pow(2, 32)) +
									(Long.parseLong(str_mac_segs[2], 16) * Math.pow(2, 24)) + 
									(Long.parseLong(str_mac_segs[3], 16) * Math.pow(2, 16)) +
									(Long.parseLong(str_mac_segs[4], 16) * Math.pow(2, 8)) + 
									(Long.parseLong(str_mac_segs[5], 16)));

					// Only a generated name gets a suffix: octets 2, 1 and 0 in that order, so the
					// example above yields "Player000000".
					if (name == null) {
						mUserName += str_mac_segs[2] + str_mac_segs[1]
								+ str_mac_segs[0];
					}
				}
			}
		}

		// The Handler is bound to the thread that builds this object, so the listener runs there
		// and not on the worker thread.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {

				switch (msg.what) {

				case MSG_CALLBACK:

					mIsBusy = false;

					if (mOnCompleteListener != null) {
						mOnCompleteListener.onComplete(mCurCmd, mNameList, mScoreList, mResult);
					}

					break;

				}// switch
			}
		};
	}

	/**
	 * Copies the settings and the listener but gets fresh empty lists and its own Handler.
	 * mCurCmd, mResult and mIsBusy start at their defaults.
	 */
	public GlobalRank(GlobalRank rank) {
		mActivity = rank.mActivity;
		mGameId = rank.mGameId;
		mUserId = rank.mUserId;
		mScore = rank.mScore;
		mUserName = rank.mUserName;
		mThreshold = rank.mThreshold;
		mHttpTimeout = rank.mHttpTimeout;

		mOnCompleteListener = rank.mOnCompleteListener;

		mNameList = new ArrayList<String>();
		mScoreList = new ArrayList<Integer>();
		mUserIdList = new ArrayList<Long>();

		mHandler = new Handler() {
			public void handleMessage(Message msg) {

				switch (msg.what) {

				case MSG_CALLBACK:

					mIsBusy = false;

					if (mOnCompleteListener != null) {
						mOnCompleteListener.onComplete(mCurCmd, mNameList, mScoreList, mResult);
					}

					break;

				}// switch
			}
		};
	}

	/**
	 * Also returns false when mUserId is zero, so every request method refuses to start without an
	 * id.
	 */
	private boolean checkNetwork() {
		boolean isNetworkAvailable = false;

		if (mUserId != 0) {
			ConnectivityManager connManager = (ConnectivityManager) mActivity
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = connManager.getActiveNetworkInfo();
			if (ni != null && ni.isAvailable()) {
				isNetworkAvailable = true;
			}
		}
		return isNetworkAvailable;
	}

	public synchronized void setOnCompleteListener(
			OnCompleteListener listener) {
		mOnCompleteListener = listener;
	}

	/**
	 * Accepts 0 to 15000 ms while idle; HttpURLConnection treats 0 as no timeout. Returns false
	 * and keeps the old value otherwise.
	 */
	public boolean setTimeout(int timeoutMs) {
		boolean isGranted = false;
		final int MS_15_SECONDS = 15 * 1000;

		if (!mIsBusy && timeoutMs >= 0 && timeoutMs <= MS_15_SECONDS) {
			mHttpTimeout = timeoutMs;
			isGranted = true;
		}

		return isGranted;
	}

	public int getTimeout() {
		return mHttpTimeout;
	}

	public int getThreshold() {
		return mThreshold;
	}

	public void setThreshold(int threshold) {
		mThreshold = threshold;
	}

	/**
	 * Returns true only if a worker thread was started; the listener is then called once when it
	 * finishes.
	 */
	public boolean requestTop10List() {
		boolean isGranted = false;
		if (mGameId != -1 && mUserName.length() != 0 && !mIsBusy
				&& mUserId != 0 && checkNetwork()) {
			mIsBusy = true;
			mCurCmd = Command.TOP10;
			new Thread(this).start();
			isGranted = true;
		}
		return isGranted;
	}

	public boolean requestFindMeList() {
		boolean isGranted = false;
		if (mGameId != -1 && mUserName.length() != 0 && !mIsBusy
				&& mUserId != 0 && checkNetwork()) {
			mIsBusy = true;
			mCurCmd = Command.FIND_ME;
			new Thread(this).start();
			isGranted = true;
		}
		return isGranted;
	}

	public boolean submitScore() {
		boolean isGranted = false;
		if (mGameId != -1 && mUserName.length() != 0 && !mIsBusy
				&& mUserId != 0 && checkNetwork()) {
			mIsBusy = true;
			mCurCmd = Command.SUBMIT;
			new Thread(this).start();
			isGranted = true;
		}
		return isGranted;
	}

	/**
	 * Each reply line is split on commas: field 1 is the score, 2 the name and 3 the id, and field
	 * 0 is skipped. A short line stops parsing with false but leaves earlier rows in the lists. A
	 * non-numeric score or id throws, and run() reports that as NETWORK_DOWN.
	 */
	private boolean parseRankInfo(String info, 
			ArrayList<String> namelist,
			ArrayList<Integer> scorelist, 
			ArrayList<Long> idlist) {

		boolean isSuccess = false;
		String[] lines = info.split("\n");

		if (lines != null) {
			isSuccess = true;
		} else {
			return isSuccess;
		}
		for (int i = 0; i < lines.length; i++) {
			String[] items = lines[i].split(",");
			// each line holds at least four comma-separated fields; score, name and id are read
			if (items == null || items.length < 4) {
				isSuccess = false;
				break;
			}
			scorelist.add(Integer.parseInt(items[1]));
			namelist.add(items[2]);
			idlist.add(Long.parseLong(items[3]));
		}
		return isSuccess;
	}

	public synchronized void removeListener() {
		mOnCompleteListener = null;
	}

	/**
	 * Returns the index of this player's id in the list from the last TOP10 or FIND_ME reply, or
	 * -1 if absent. The comparison unboxes each Long.
	 */
	public int myPosition() {
		int myPos = -1;
		int size = mUserIdList.size();
		for (int i = 0; i < size; i++) {
			if (mUserId == mUserIdList.get(i)) {
				myPos = i;
				break;
			}
		}
		return myPos;
	}

	@Override
	public void run() {

		String line = "";
		String totalReply = "";
		URL url = null;
		HttpURLConnection connection = null;
		InputStreamReader isReader = null;
		BufferedReader bufReader = null;

		// Clears the lists so a failed request reports empty lists and not the previous reply.
		mNameList.clear();
		mScoreList.clear();
		mUserIdList.clear();

		// In case the score is below threshold value.
		if (mScore < mThreshold && mCurCmd == Command.SUBMIT) {
			// A low SUBMIT score makes no network call but still posts the callback, so mIsBusy is
			// cleared.
			mResult = Result.BLOCK_BY_THRESHOLD;
			mHandler.sendEmptyMessage(MSG_CALLBACK);
		} else {
			try {
				switch (mCurCmd) {
				case TOP10:
					url = new URL(SERVER_URL + "gettop10.php?gameid=" + mGameId
							+ "&gamemac=" + mUserId);
					break;
				case FIND_ME:
					url = new URL(SERVER_URL + "get10.php?gameid=" + mGameId
							+ "&gamemac=" + mUserId);
					break;
				case SUBMIT:
					url = new URL(SERVER_URL + "get1.php?gameid=" + mGameId
							+ "&gamename=" + URLEncoder.encode(mUserName, "UTF-8") + "&gamescore=" + mScore
							+ "&gamemac=" + mUserId);
					break;
				}

				connection = (HttpURLConnection) url.openConnection();
				connection.setDoInput(true);
				connection.setConnectTimeout(mHttpTimeout);
				connection.setReadTimeout(mHttpTimeout);
				// For error status codes getInputStream usually throws, which the catch turns into
				// NETWORK_DOWN. Any other status other than 200 gets CONNECT_TIMEOUT.
				isReader = new InputStreamReader(connection.getInputStream());
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					mResult = Result.CONNECT_TIMEOUT;
					isReader.close();
					connection.disconnect();
					connection = null;
					isReader = null;
				} else {
					bufReader = new BufferedReader(isReader);
					while (true) {
						line = bufReader.readLine();
						if (line == null) {
							break;
						}
						// Each line gets its newline back, so parseRankInfo can split on "\n".
						totalReply += line + "\n";
					}

					bufReader.close();
					bufReader = null;
					isReader.close();
					isReader = null;
					connection.disconnect();
					connection = null;

					// A SUBMIT reply body is read but not checked; any 200 response counts as OK.
					if (mCurCmd == Command.SUBMIT) {
						mResult = Result.OK;
					} else {
						if (totalReply.length() != 0) {
							mResult = parseRankInfo(totalReply, mNameList, mScoreList, mUserIdList) ? Result.OK : Result.NO_DATA_FOUND;
						} else {
							mResult = Result.NO_DATA_FOUND;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				mResult = Result.NETWORK_DOWN;
			} finally {
				// Posted on every path through the try, after mResult is set, so the listener
				// always sees this request's outcome. The closes below only act on streams still
				// open after an exception.
				mHandler.sendEmptyMessage(MSG_CALLBACK);
				try {
					if (bufReader != null) {
						bufReader.close();
					}
					if (isReader != null) {
						isReader.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

				if (connection != null) {
					connection.disconnect();
				}
			}// finally
		}
	}
}
