/*
 * Builds and deals a 6x6 board of Drops for the current level, then draws it with a pool of twelve
 * add-effects. The constructor lays the grid out below startLine and calls createDropSet, which
 * gives each cell a position and then deals states through initGame. initGame is public and
 * static, so it can redeal the same cells for GameActivity.currLevel at any time. Board state
 * lives in static fields that the drawing pass also reads, and each deal recomputes
 * MySurfaceView.liveDrops.
 */
package com.cytetix.domino.controler;

import android.graphics.Canvas;

import com.cytetix.domino.gamespace.GameActivity;
import com.cytetix.domino.valueobject.Drops;
import com.cytetix.domino.valueobject.DropsAddEffect;
import com.cytetix.domino.view.MySurfaceView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

public class GameControler{
	/**
	 * Each constructor call replaces these static fields; initGame and the getDrop helpers read
	 * mRandom, dropSet and dropStateList, so a GameControler must be built before they run.
	 */
	private static Random mRandom;
	/**
	 * Thirty-six cells in row-major order: the cell at row i, column j sits at index i * 6 + j.
	 */
	public static Drops[] dropSet;

	public static int startLine;
	/**
	 * Bottom edge of the board: the background bitmap's height added to startLine.
	 */
	public static int endLine;
	public int drop_gap, drop_gap_r;

	private static ArrayList<Integer> dropStateList;

	/**
	 * Fixed pool of twelve effects, each created at the centre of the surface; drawGameSurface
	 * re-sorts it in place every frame.
	 */
	public static DropsAddEffect[] mEffect = new DropsAddEffect[12];

	// the target total of drops for each level band
	private static int[] levelDrops = { 80, 75, 70, 65, 60 };
	public static int game_over_tag;

	public GameControler(int start_y, int gap, int gap_r) {
		mRandom = new Random();
		dropSet = new Drops[36];
		dropStateList = new ArrayList<Integer>(36);
		startLine = start_y;
		drop_gap = gap;
		drop_gap_r = gap_r;
		endLine = GameActivity.bm_bg.getHeight() + start_y;
		for (int i = 0; i < 12; ++i) {
			mEffect[i] = new DropsAddEffect((MySurfaceView.mSurfaceViewWidth - GameActivity.dropsAdd.getWidth()) / 2,
					(MySurfaceView.mSurfaceViewHeight - GameActivity.dropsAdd.getHeight()) / 2);
		}
		// Must run after drop_gap and drop_gap_r are set, because cell positions are computed from
		// them.
		createDropSet();
	}

	private void createDropSet() {
		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < 6; j++) {
				// Example: with side 60, drop_gap 10 and drop_gap_r 4, row 1, column 2 sits at x =
				// 10 + 64 * 2 = 138 and y = startLine + 10 + 64.
				dropSet[i * 6 + j] = new Drops(drop_gap
						+ (GameActivity.drop_side_length + drop_gap_r) * j, startLine + drop_gap
						+ (GameActivity.drop_side_length + drop_gap_r) * i);
			}
		}
		initGame();
		// The flag is raised only after every cell has both a position and a state.
		GameActivity.mIsGameSurfaceRdy = true;
	}

	// 初始化游戏：随机生成并打乱每个格子的水滴状态
	public static void initGame() {

		int level = GameActivity.currLevel;
		int tempLevel = level % 10;
		int propDrops = getPropDrops(level);
		int drop0 = getDrop0(tempLevel);
		int drop1 = getDrop1(tempLevel);
		int drop2 = getDrop2(tempLevel);
		int fixedCells = drop0 + drop1 + drop2 + propDrops;
		// Running sum of drops already dealt: each 2 counts 2, each 1 counts 1, each 0 counts
		// nothing, and each prop cell (state 6) counts 4.
		int initedTotalDrops = drop2 * 2 + drop1 + propDrops * 4;
		// Target by band of ten levels, capped at the last entry: level 23 gives index 2 and a
		// target of 70; level 57 gives index 4 and a target of 60.
		int totalDrops = levelDrops[((level / 10 > 4) ? (4) : (level / 10))];
		// Starts at all 36 cells and loses one for each 0 or 6 cell dealt below.
		MySurfaceView.liveDrops = 36;

		game_over_tag = 1;

		dropStateList.clear();

		for (int i = 0; i < propDrops; ++i) {
			dropStateList.add(6);
		}

		for (int i = 0; i < drop0; ++i) {
			dropStateList.add(0);
		}

		for (int i = 0; i < drop1; ++i) {
			dropStateList.add(1);
		}

		for (int i = 0; i < drop2; ++i) {
			dropStateList.add(2);
		}

		// Fixed cells number at most 4 + 7 + 8 + 11 = 30, so at least 6 cells are filled here.
		// Each gets 3 or 4 while the sum is below target, otherwise 0. Example: drop1 5 and drop2
		// 7 give 19 toward 80. Index i + fixedCells is the cell just added.
		for (int i = 0; i < 36 - fixedCells; ++i) {
			if (initedTotalDrops < totalDrops) {
				dropStateList.add(mRandom.nextInt(2) + 3);
			} else {
				dropStateList.add(0);
			}
			initedTotalDrops += dropStateList.get(i + fixedCells);
		}

		// The fixed states were appended in blocks, so shuffling spreads them across the board
		// before they are assigned to cells.
		Collections.shuffle(dropStateList);

		for (int i = 0; i < 36; ++i) {
			dropSet[i].set(dropStateList.get(i));
			if (dropStateList.get(i) == 0 || dropStateList.get(i) == 6) {
				MySurfaceView.liveDrops -= 1;
			}
		}

	}

	/**
	 * Ranges by tempLevel (level mod 10): 7 to 9 below 5, 8 to 10 for 5 and 6, and 9 to 11 from 7
	 * on.
	 */
	private static int getDrop2(int tempLevel) {
		if (tempLevel < 5) {
			return mRandom.nextInt(3) + 7;
		} else if (tempLevel < 7) {
			return mRandom.nextInt(3) + 8;
		}
		return mRandom.nextInt(3) + 9;
	}

	/**
	 * 5 to 7 cells below tempLevel 5, otherwise 6 to 8.
	 */
	private static int getDrop1(int tempLevel) {
		if (tempLevel < 5) {
			return mRandom.nextInt(3) + 5;
		}
		return mRandom.nextInt(3) + 6;
	}

	/**
	 * 4 to 6 cells below tempLevel 5, otherwise 5 to 7.
	 */
	private static int getDrop0(int tempLevel) {
		if (tempLevel < 5) {
			return mRandom.nextInt(3) + 4;
		}
		return mRandom.nextInt(3) + 5;
	}

	/**
	 * Uses the full level rather than tempLevel: none below level 5, one up to level 9, then
	 * random counts that reach 3 or 4 from level 40.
	 */
	private static int getPropDrops(int level) {
		if (level < 5) {
			return 0;
		} else if (level < 10) {
			return 1;
		} else if (level < 15) {
			return mRandom.nextInt(2) + 1;
		} else if (level < 20) {
			return mRandom.nextInt(3) + 1;
		} else if (level < 30) {
			return mRandom.nextInt(2) + 2;
		} else if (level < 40) {
			return mRandom.nextInt(3) + 2;
		}
		return mRandom.nextInt(2) + 3;
	}

	public void drawGameSurface(Canvas mCanvas) {

		// Each score is drawn right after its drop, and all effects after the whole board, so
		// effects paint on top.
		for (Drops drop : dropSet) {
			drop.drawDrops(mCanvas);
			if (drop.mScore.isUse) {
				drop.mScore.showScore(mCanvas);
			}
		}

		// Arrays.sort uses the effects' natural ordering, so their compareTo decides the order in
		// which they are drawn.
		Arrays.sort(mEffect);
		for (int i = 0; i < 12; ++i) {

			if (mEffect[i].isUse) {
				mEffect[i].showEffect(mCanvas);
			}
		}
	}
}
