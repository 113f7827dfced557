/*
 * Floating "+n" or "-n" score text that grows and drifts up while fading. set picks a shared paint
 * by sign and showScore draws one frame per call until SHOW_TIME ms pass.
 */
package com.cytetix.domino.valueobject;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.cytetix.domino.view.MySurfaceView;

public class ScoreEffect {
	private static final int SHOW_TIME = 2000;
	
	private int counter = 0;
	private int coordinate_x;
	private int coordinate_y;
	private Paint mPaint;
	private int score;
	private String sign;
	public boolean isUse;
	
	public ScoreEffect(int x, int y){
		coordinate_x = x;
		coordinate_y = y;
		isUse = false;
	}
	
	public void set(int plusScore){
		if(plusScore >0){
			// The paints are shared MySurfaceView objects; a score of zero takes the "-" branch.
			this.mPaint = MySurfaceView.mPaint;
			this.sign ="+";
		}else{
			this.mPaint = MySurfaceView.mPaintReduce;
			this.sign ="-";
		}
		this.counter = 0;
		isUse = true;
		score = Math.abs(plusScore);
	}
	
	public void showScore(Canvas mCanvas) {
		
		if ( counter * MySurfaceView.REFRESH_FREQUENCY < SHOW_TIME ) {
			// Alpha falls by 5 per frame from 250, scale grows 0.4% per frame around the anchor,
			// and the text rises one pixel every two frames.
			MySurfaceView.mPaint.setAlpha( ( 50 - counter  ) * 5 );
			mCanvas.save();
			mCanvas.scale(1 + counter * 0.004f, 1 + counter * 0.004f,this.coordinate_x,this.coordinate_y);
			mCanvas.drawText(sign + this.score, coordinate_x, coordinate_y - counter / 2,mPaint );
			mCanvas.restore();
			counter++;
		}
		else {
			// Restores full alpha on the shared paint for its other users.
			MySurfaceView.mPaint.setAlpha(255);
			isUse = false;
			counter = 0;
		}
	}
	
	
}
