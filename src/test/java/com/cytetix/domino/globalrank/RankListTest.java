/*
 * Checks the rank screen against a local rank server. Setup starts RankServer on a free port and
 * points the JVM's HTTP proxy at it, so the activity's requests land there, then seeds three
 * players around the stored player Dana at level 3 with 1500. Answers come back asynchronously, so
 * each test builds an activity and polls with waitFor until the list shows the expected rows,
 * reading each row straight from the list's adapter. The last tests check the level-and-score
 * packing and the parser of the server's reply on their own.
 */
package com.cytetix.domino.globalrank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cytetix.domino.startluncher.DominoDropsActivity;
import com.cytetix.domino.startluncher.MainMenuTest;
import com.cytetix.domino.startluncher.R;
import com.cytetix.domino.util.GlobalRank;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import rankserver.RankServer;

@RunWith(RobolectricTestRunner.class)
public class RankListTest {
	private RankServer server;
	private SharedPreferences prefs;

	@Before
	public void startTheRankServer() throws Exception {
		// Gives every media data source a 100 ms length, which Robolectric's media player needs
		// before the activities' sounds can be prepared.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
		// Port 0 lets the server pick any free port, which is read back through port().
		server = RankServer.start(0);
		// These two properties send plain HTTP URL connections through the proxy, so requests to
		// the rank host in the URLs reach the local server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("DOMINO", Context.MODE_PRIVATE);
		prefs.edit().putString("player", "Dana").putInt("FinalLevel", 3).putInt("FinalScore", 1500).commit();
		// Each rival has its own gamemac. Ann at level 5 with 800 outranks Dana's level 3 with
		// 1500, while Bo and Cy rank below her, since level counts before score.
		submit("Ann", 7, 5, 800);
		submit("Bo", 8, 2, 300);
		submit("Cy", 9, 1, 50);
	}

	@After
	public void stopTheRankServer() {
		server.stop();
	}

	@Test
	public void theRankButtonOpensTheBestScoreAndAnOldPackedOneIsSplitOnce() {
		// An older packed BestScore with the upload flag set; the test expects it to be read as
		// level 4 with 1000.
		prefs.edit().putInt("BestScore", 0x040003E8).putBoolean("successedUpload", true).commit();
		DominoDropsActivity menu = Robolectric.buildActivity(DominoDropsActivity.class).setup().get();
		menu.findViewById(R.id.menu_rank).performClick();
		RankListActivity rank = Robolectric.buildActivity(RankListActivity.class,
				shadowOf(menu).getNextStartedActivity()).setup().get();
		// Splitting clears successedUpload, so the screen uploads the best again; the wait ends
		// once the flag is set and Dana is the fourth row.
		waitFor(() -> prefs.getBoolean("successedUpload", false) && rows(rank) == 4);

		assertEquals("Your Best Score :  Lv4  1000", text(rank, R.id.billboard_bestscore));
		assertFalse(prefs.contains("BestScore"));
		assertEquals(1000, prefs.getInt("FinalScore", 0));

		// With BestScore removed, a new activity shows the newer FinalLevel of 6 instead of
		// splitting again.
		prefs.edit().putInt("FinalLevel", 6).commit();
		RankListActivity again = open();
		assertEquals("split only once", "Your Best Score :  Lv6  1000", text(again, R.id.billboard_bestscore));
		waitFor(() -> rows(again) == 4);
	}

	@Test
	public void aBestNotYetUploadedIsSubmittedThenTheTopTenShowThePlayerInBlue() {
		// With no upload flag stored, the best is sent first, so the list shows Dana among the
		// three seeded players.
		RankListActivity rank = open();
		waitFor(() -> rows(rank) == 4);
		assertTrue(prefs.getBoolean("successedUpload", false));

		View first = row(rank, 0);
		assertEquals("1", text(first, R.id.snumber));
		assertEquals("Ann", text(first, R.id.sname));
		assertEquals("Lv5", text(first, R.id.slevel));
		assertEquals("800", text(first, R.id.sscore));
		View mine = row(rank, 1);
		assertEquals("2", text(mine, R.id.snumber));
		assertEquals("Dana", text(mine, R.id.sname));
		assertEquals("Lv3", text(mine, R.id.slevel));
		assertEquals("1500", text(mine, R.id.sscore));
		// The player's own row is painted Color.BLUE, and other rows have no background.
		assertEquals(Color.BLUE, ((ColorDrawable) mine.getBackground()).getColor());
		assertNull(first.getBackground());

		// Find Me swaps the row layout, which rowLayout uses to tell which list is shown. It marks
		// the player's row with rank_star and the other rows with stick.
		rank.findViewById(R.id.billboard_findme).performClick();
		waitFor(() -> rowLayout(rank) == R.id.findme_name);
		View found = row(rank, 1);
		assertEquals("Dana", text(found, R.id.findme_name));
		assertEquals(R.drawable.rank_star, image(found));
		assertEquals(Color.BLUE, ((ColorDrawable) found.getBackground()).getColor());
		assertEquals(R.drawable.stick, image(row(rank, 0)));
	}

	@Test
	public void aBestBelowTheThresholdIsMarkedUploadedWithoutBeingSent() {
		// A best of level 0 with 100 points is not sent, yet successedUpload is set all the same,
		// so only the three seeded players are listed.
		prefs.edit().putInt("FinalLevel", 0).putInt("FinalScore", 100).commit();
		RankListActivity rank = open();
		waitFor(() -> rows(rank) == 3);
		assertTrue(prefs.getBoolean("successedUpload", false));
		for (int i = 0; i < 3; i++) {
			assertFalse("Dana".equals(text(row(rank, i), R.id.sname)));
		}
	}

	@Test
	public void topTenAndFindMeFetchTheirListsAndFindMeShowsAnAbsentPlayer() throws Exception {
		// Marked as uploaded, so the server holds only the three seeded players.
		prefs.edit().putBoolean("successedUpload", true).commit();
		RankListActivity rank = open();
		waitFor(() -> rows(rank) == 3);

		// Dana is not on the server, so Find Me appends her own row after the three, at index 3,
		// with her stored level and score.
		rank.findViewById(R.id.billboard_findme).performClick();
		waitFor(() -> rowLayout(rank) == R.id.findme_name);
		View me = row(rank, 3);
		assertEquals("Dana", text(me, R.id.findme_name));
		assertEquals("Lv3", text(me, R.id.findme_level));
		assertEquals("1500", text(me, R.id.findme_score));
		assertEquals(R.drawable.rank_star, image(me));
		assertEquals(Color.BLUE, ((ColorDrawable) me.getBackground()).getColor());

		// Dee is sent while the screen is open. Level 9 puts her first, which Top Ten shows only
		// by fetching the list again.
		submit("Dee", 10, 9, 10);
		rank.findViewById(R.id.billboard_topten).performClick();
		waitFor(() -> rowLayout(rank) == R.id.sname && rows(rank) == 4);
		assertEquals("Dee", text(row(rank, 0), R.id.sname));
		assertEquals("Lv9", text(row(rank, 0), R.id.slevel));
	}

	@Test
	public void noNetworkOrNoAnswerShowsAToast() {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null active network info means no network, so the screen shows a toast and leaves the
		// upload flag unset.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		open();
		assertEquals("No net connect", ShadowToast.getTextOfLatestToast());
		assertFalse(prefs.getBoolean("successedUpload", false));
	}

	@Test
	public void aRequestTheServerDoesNotAnswerShowsNoNetworkConnect() {
		prefs.edit().putBoolean("successedUpload", true).commit();
		// With the server stopped, each list request ends in the other toast text.
		server.stop();
		RankListActivity rank = open();
		waitFor(() -> "No network connect".equals(ShadowToast.getTextOfLatestToast()));
		// Cleared so that the second wait sees the toast from Find Me and not the first one.
		ShadowToast.reset();
		rank.findViewById(R.id.billboard_findme).performClick();
		waitFor(() -> "No network connect".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void backFinishes() {
		prefs.edit().putBoolean("successedUpload", true).commit();
		RankListActivity rank = open();
		waitFor(() -> rows(rank) == 3);
		rank.findViewById(R.id.billboard_quit).performClick();
		assertTrue(rank.isFinishing());
	}

	@Test
	public void levelAndScorePackIntoOneRankValue() {
		// The packed value is level times 2097152 plus score, so 3 * 2097152 + 1500 = 6292956, and
		// the two getters take it apart again.
		int packed = RankListActivity.makeFinalScore(3, 1500);
		assertEquals(3 * 2097152 + 1500, packed);
		assertEquals(3, RankListActivity.getLevelByFinalScore(packed));
		assertEquals(1500, RankListActivity.getScoreByFinalScore(packed));
		// 2097152 is 2 to the 21st, so any score up to 0x1fffff stays below the next level.
		assertTrue("a higher level outranks any score", RankListActivity.makeFinalScore(4, 0) > RankListActivity.makeFinalScore(3, 0x1fffff));
		// The test expects level 1025 to pack like 1 and score 0x200005 to pack like 5. It also
		// expects the largest level, 1023, with the largest score to stay positive as an int.
		assertEquals("excess bits are dropped", RankListActivity.makeFinalScore(1, 5), RankListActivity.makeFinalScore(1025, 0x200005));
		assertTrue(RankListActivity.makeFinalScore(1023, 0x1fffff) > 0);
	}

	@Test
	public void theServersLinesAreParsedUntilAMalformedOne() {
		RankListActivity rank = open();
		waitFor(() -> rows(rank) == 4);
		GlobalRank parser = new GlobalRank(rank, 12, "Dana", 0, 0);
		ArrayList<String> names = new ArrayList<String>();
		ArrayList<Integer> scores = new ArrayList<Integer>();
		ArrayList<Long> ids = new ArrayList<Long>();
		// parseRankInfo is private and called by reflection. Each line is read as rank, score,
		// name and id, so "2,80,Bo,8" adds Bo, 80 and 8. Parsing stops at the first malformed
		// line, keeping the two entries before it and returning false.
		boolean whole = ReflectionHelpers.callInstanceMethod(parser, "parseRankInfo",
				ReflectionHelpers.ClassParameter.from(String.class, "1,900,Ann,7\n2,80,Bo,8\nbroken line\n4,5,Cy,9\n"),
				ReflectionHelpers.ClassParameter.from(ArrayList.class, names),
				ReflectionHelpers.ClassParameter.from(ArrayList.class, scores),
				ReflectionHelpers.ClassParameter.from(ArrayList.class, ids));
		assertFalse(whole);
		assertEquals(2, names.size());
		assertEquals("Bo", names.get(1));
		assertEquals(80, (int) scores.get(1));
		assertEquals(8L, (long) ids.get(1));
	}

	private RankListActivity open() {
		return Robolectric.buildActivity(RankListActivity.class).setup().get();
	}

	/** Sends another player's best result, as that player's game would. */
	private void submit(String name, long mac, int level, int score) throws Exception {
		// The score sent is the packed level and score, as a player's game would send it, and the
		// request travels through the proxy set up above.
		URL url = new URL("http://www.rankserver.example/game/get1.php?gameid=" + RankListActivity.GAME_ID + "&gamename="
				+ name + "&gamescore=" + RankListActivity.makeFinalScore(level, score) + "&gamemac=" + mac);
		// Reading the answer to its end waits for the server's reply before the next submission.
		try (InputStream in = url.openStream()) {
			in.readAllBytes();
		}
	}

	/** GlobalRank answers on the main looper: idle it until the listener has run. */
	private static void waitFor(BooleanSupplier done) {
		// The ten-second limit is wall-clock time, since the reply depends on work that idling the
		// looper alone does not finish. Each pass idles the main looper, checks, then sleeps 20 ms
		// so that work can move on.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private static ListView list(RankListActivity rank) {
		return rank.findViewById(R.id.rank);
	}

	/** Rows that show a name: the server's entries, and in Find Me an absent player's own row. */
	private static int rows(RankListActivity rank) {
		int filled = 0;
		// Top Ten rows hold the name in sname and Find Me rows in findme_name, so each row is
		// checked for whichever it has.
		for (int i = 0; i < list(rank).getAdapter().getCount(); i++) {
			View v = row(rank, i);
			TextView name = v.findViewById(R.id.sname) != null ? v.findViewById(R.id.sname) : v.findViewById(R.id.findme_name);
			if (name.getText().length() > 0) {
				filled++;
			}
		}
		return filled;
	}

	private static int rowLayout(RankListActivity rank) {
		// The first row's layout tells which list the adapter holds: sname for Top Ten and
		// findme_name for Find Me.
		return row(rank, 0).findViewById(R.id.sname) != null ? R.id.sname : R.id.findme_name;
	}

	private static View row(RankListActivity rank, int i) {
		// Builds a fresh view from the adapter on each call, with no recycled view, so it reflects
		// the data at that moment.
		return list(rank).getAdapter().getView(i, null, list(rank));
	}

	private static String text(Object in, int id) {
		// Looks the id up in a row view, or in the whole activity when given one.
		View v = in instanceof View ? ((View) in).findViewById(id) : ((RankListActivity) in).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	private static int image(View row) {
		return MainMenuTest.imageOf(row.findViewById(R.id.findme_pic));
	}
}
