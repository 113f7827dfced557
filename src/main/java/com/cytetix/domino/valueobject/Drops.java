/*
 * Each instance is one grid cell holding a drop whose state_level selects a row of the shared
 * sprite sheet, and drawDrops is called once per frame to animate it. Levels other than 5 play a
 * short wobble through the sheet's columns. Level 5 is a burst: it scores once and updates shared
 * counters in MySurfaceView and GameActivity, then drawFly sends four pieces outward and raises
 * the level of the first live drop each piece enters in the same row or column. set re-arms the
 * burst flags before a drop is reused, and when all four pieces are gone the cell drops to level
 * 0.
 */
package com.cytetix.domino.valueobject;

import android.graphics.Canvas;
import android.util.Log;

import com.cytetix.domino.controler.GameControler;
import com.cytetix.domino.gamespace.GameActivity;
import com.cytetix.domino.view.MySurfaceView;

public class Drops {
	// the drop position; state level
	public int coordinate_x;
	public int coordinate_y;
	public int state_level;
	/**
	 * The level the animation counters were last reset for; -1 forces a restart on the next draw.
	 */
	public int drawn_state;

	/**
	 * Column of the sprite sheet currently shown; bm_counter_controler is the frame index that
	 * drives it.
	 */
	private int bm_counter;
	private int bm_counter_controler;

	// frames the four pieces have flown
	public int flyCounter = 0;

	/**
	 * Start positions of the four burst pieces: left and right sit just outside the cell's sides
	 * at height middleY, up and down just above and below it at middleX.
	 */
	public int leftStartX;
	public int upStartY;
	public int middleX;
	public int middleY;
	public int rightStartX;
	public int downStartY;
	/**
	 * 1 while that piece is still flying, 0 once it has left the play area or hit a drop.
	 */
	public int upTag = 1;
	public int downTag = 1;
	public int rightTag = 1;
	public int leftTag = 1;
	/**
	 * Stays 1 until the burst's scoring and counters have run once.
	 */
	public int changeFiveTag = 1;
	// for the score effect use
	public boolean showBurstScore = true;

	public ScoreEffect mScore;

	public Drops(int x, int y) {
		this.coordinate_x = x;
		this.coordinate_y = y;

		leftStartX = x - GameActivity.bm_drop_5_left.getWidth();
		// Centres the vertical pieces, e.g. x 100, side 60, bitmap width 20 gives 100 + 30 - 10 =
		// 120.
		middleX = x + GameActivity.drop_side_length / 2 - GameActivity.bm_drop_5_up.getWidth() / 2;
		rightStartX = x + GameActivity.drop_side_length;
		upStartY = y - GameActivity.bm_drop_5_up.getHeight();
		middleY = y + GameActivity.drop_side_length / 2 - GameActivity.bm_drop_5_left.getHeight() / 2;
		downStartY = y + GameActivity.drop_side_length;

		// Score text is anchored two fifths of the way into the cell.
		mScore = new ScoreEffect(coordinate_x + GameActivity.drop_side_length * 2 / 5, coordinate_y
				+ GameActivity.drop_side_length * 2 / 5);
	}

	/**
	 * Re-arms every burst flag so a reused drop can burst again; drawn_state -1 restarts the
	 * animation.
	 */
	public void set(int level) {
		this.state_level = level;
		drawn_state = -1;
		upTag = 1;
		downTag = 1;
		rightTag = 1;
		leftTag = 1;
		changeFiveTag = 1;
		showBurstScore = true;
	}

	public void drawDrops(Canvas mCanvas) {
		if (state_level != drawn_state) {
			drawn_state = state_level;
			// A level change restarts the animation from the first column.
			bm_counter = bm_counter_controler = 0;
		}
		if (state_level != 5) {
			mCanvas.save();
			mCanvas.clipRect(coordinate_x, coordinate_y, coordinate_x + GameActivity.drop_side_length, coordinate_y
					+ GameActivity.drop_side_length);
			// Shifting the bitmap left and up makes the clip window show column bm_counter of row
			// state_level - 1.
			mCanvas
					.drawBitmap(GameActivity.bm_drops, coordinate_x - bm_counter * GameActivity.drops_width / 6,
							coordinate_y - (state_level - 1) * GameActivity.drops_height / 6, null);
			mCanvas.restore();
			// Frames 1-5 show columns 0-4, 6-9 go back 3-0, 10 shows 5, 11-13 show 0-2, 14-15 show
			// 1-0; after that it holds column 0 until the level changes.
			if (bm_counter_controler < 16) {
				bm_counter_controler++;
				if (bm_counter_controler < 6) {
					bm_counter = bm_counter_controler - 1;
				} else if (bm_counter_controler < 10) {
					bm_counter = 9 - bm_counter_controler;
				} else if (bm_counter_controler == 10) {
					bm_counter = 5;
				} else if (bm_counter_controler < 14) {
					bm_counter = bm_counter_controler - 11;
				} else if (bm_counter_controler < 16) {
					bm_counter = 15 - bm_counter_controler;
				}
			}
		} else {
			if (changeFiveTag == 1) {
				MySurfaceView.addDropCounter++;
				MySurfaceView.flyingDrops++;
				// Message 3 goes out only when this is the one drop flying.
				if(MySurfaceView.flyingDrops == 1 ){
					GameActivity.viewHandler.sendEmptyMessage(3);
				}
				changeFiveTag = 0;
				GameActivity.multiHit++;
				// With multiHit raised to 3 the gain is BASE_SCORE + 15.
				GameActivity.currScore = GameActivity.currScore + GameActivity.BASE_SCORE + 5 * GameActivity.multiHit;
				if (showBurstScore)
					this.mScore.set(GameActivity.BASE_SCORE + 5 * GameActivity.multiHit);
				// if this is the three drops added
				if (MySurfaceView.addDropCounter == 3) {
					// play the three bricks's sound
					GameActivity.mSoundPool.play(GameActivity.soundPoolMap.get(1), GameActivity.volume,
							GameActivity.volume, 1, 0, 1f);
					// reset the counter
					MySurfaceView.addDropCounter = 0;
					// add one drop to the left drops count
					MySurfaceView.leftDrops++;
					// Claims the first free slot of twelve; the return skips drawing for this
					// frame.
					for (int i = 0; i < 12; i++) {
						if (!GameControler.mEffect[i].isUse) {
							Log.e("", "draw effect .....");
							GameControler.mEffect[i].set(DropsAddEffect.ID++);
							return;
						}
					}
				}
			}
			// bm_counter was reset to 0 on the level change, so columns 1-3 of the level-5 row
			// show for three frames before the pieces fly.
			if (bm_counter > 2) {
				drawFly(mCanvas);
			} else {
				bm_counter++;
				mCanvas.save();
				mCanvas.clipRect(coordinate_x, coordinate_y, coordinate_x + GameActivity.drop_side_length, coordinate_y
						+ GameActivity.drop_side_length);
				mCanvas
						.drawBitmap(GameActivity.bm_drops, coordinate_x - bm_counter * GameActivity.drops_width / 6,
								coordinate_y - (state_level - 1) * GameActivity.drops_height / 6, null);
				mCanvas.restore();
			}
		}
	}

	private void drawFly(Canvas mCanvas) {
		flyCounter++;
		// Pieces move move_speed pixels per frame from their start positions.
		int flyDistance = flyCounter * MySurfaceView.move_speed;
		if (upTag == 1)
			mCanvas.drawBitmap(GameActivity.bm_drop_5_up, middleX, upStartY - flyDistance, null);
		if (downTag == 1)
			mCanvas.drawBitmap(GameActivity.bm_drop_5_down, middleX, downStartY + flyDistance, null);
		if (rightTag == 1)
			mCanvas.drawBitmap(GameActivity.bm_drop_5_right, rightStartX + flyDistance, middleY, null);
		if (leftTag == 1)
			mCanvas.drawBitmap(GameActivity.bm_drop_5_left, leftStartX - flyDistance, middleY, null);
		/**
		 * if it is out of the edge.
		 */
		if (upStartY - flyDistance < GameControler.startLine)
			if (upTag == 1)
				upTag = 0;
		// Up stops above startLine, down below endLine, left and right at the surface edges; these
		// tests only clear tags.
		if (downStartY + flyDistance > GameControler.endLine)
			if (downTag == 1)
				downTag = 0;
		if (leftStartX - flyDistance < 0)
			if (leftTag == 1)
				leftTag = 0;
		if (rightStartX + flyDistance > MySurfaceView.mSurfaceViewWidth) {
			if (rightTag == 1)
				rightTag = 0;
		}

		// Only drops in the same column (for up and down) or the same row (for left and right) can
		// be hit, skipping empty (0) and bursting (5) cells; a piece hits when its leading edge is
		// strictly inside the target cell, and clearing its tag limits it to one hit.
		for (Drops tempDrop : GameControler.dropSet) {
			if (tempDrop.state_level == 0 || tempDrop.state_level == 5)
				continue;
			if (tempDrop.coordinate_x == coordinate_x && tempDrop.coordinate_y != coordinate_y) {
				if ((upStartY - flyDistance) > tempDrop.coordinate_y && upTag == 1
						&& (upStartY - flyDistance) < tempDrop.coordinate_y + GameActivity.drop_side_length
				) {
					GameActivity.mSoundPool.play(GameActivity.soundPoolMap.get(2), GameActivity.volume,
							GameActivity.volume, 1, 0, 1f);
					upTag = 0;
					// Level 6 is not raised, and resetting drawn_state replays its animation; any
					// other level goes up, and reaching 5 makes that drop burst too.
					if (tempDrop.state_level == 6) {
						tempDrop.drawn_state = -1;
					} else
						tempDrop.state_level++;
				} else if (((downStartY + flyDistance) > tempDrop.coordinate_y) && downTag == 1
						&& (downStartY + flyDistance) < tempDrop.coordinate_y + GameActivity.drop_side_length
				) {
					GameActivity.mSoundPool.play(GameActivity.soundPoolMap.get(2), GameActivity.volume,
							GameActivity.volume, 1, 0, 1f);
					downTag = 0;
					if (tempDrop.state_level == 6) {
						tempDrop.drawn_state = -1;
					} else
						tempDrop.state_level++;
				}
			} else if (tempDrop.coordinate_y == coordinate_y && tempDrop.coordinate_x != coordinate_x) {
				if ((leftStartX - flyDistance) > tempDrop.coordinate_x && leftTag == 1
						&& (leftStartX - flyDistance) < (tempDrop.coordinate_x + GameActivity.drop_side_length)
				) {
					GameActivity.mSoundPool.play(GameActivity.soundPoolMap.get(2), GameActivity.volume,
							GameActivity.volume, 1, 0, 1f);
					leftTag = 0;
					if (tempDrop.state_level == 6) {
						tempDrop.drawn_state = -1;
					} else
						tempDrop.state_level++;
				} else if ((rightStartX + flyDistance) > tempDrop.coordinate_x && rightTag == 1
						&& (rightStartX + flyDistance) < (tempDrop.coordinate_x + GameActivity.drop_side_length)
				) {
					GameActivity.mSoundPool.play(GameActivity.soundPoolMap.get(2), GameActivity.volume,
							GameActivity.volume, 1, 0, 1f);
					rightTag = 0;
					if (tempDrop.state_level == 6) {
						tempDrop.drawn_state = -1;
					} else
						tempDrop.state_level++;
				}
			}

		}

		// Once all four pieces are done the cell empties, and the shared counts fall by one each.
		if (upTag == 0 && downTag == 0 && leftTag == 0 && rightTag == 0) {
			MySurfaceView.flyingDrops--;
			MySurfaceView.liveDrops--;
			this.state_level = 0;
			// Reset so a later burst starts at distance zero.
			flyCounter = 0;
			if(MySurfaceView.flyingDrops == 0 ){
				// Message 4 when no drop is still flying, message 2 when no drop is left alive.
				GameActivity.viewHandler.sendEmptyMessage(4);
			}
			if (MySurfaceView.liveDrops == 0) {
				GameActivity.viewHandler.sendEmptyMessage(2);
			}
		}
	}

	public boolean isTouched(int x, int y) {
		// Bounds are strict, so a touch exactly on the cell border misses.
		if (x > coordinate_x && x < coordinate_x + GameActivity.drop_side_length && y > coordinate_y
				&& y < coordinate_y + GameActivity.drop_side_length) {
			return true;
		}
		return false;
	}
}
