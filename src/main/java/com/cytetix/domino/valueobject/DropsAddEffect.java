/*
 * A pooled bitmap effect that rises from a fixed spot and fades out. set arms it with an id and
 * showEffect draws one frame per call until SHOW_TIME ms have passed, then frees the slot.
 */
package com.cytetix.domino.valueobject;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.cytetix.domino.gamespace.GameActivity;
import com.cytetix.domino.view.MySurfaceView;

public class DropsAddEffect implements Comparable<DropsAddEffect>{
	
	private static final int SHOW_TIME = 1000;
	public static int ID = 0;
	
	private int coordinate_x = 0;
	private int coordinate_y = 0;
	private int mBmWidth = 0;
	private int mBmHeight = 0;
	private int counter = 0;
	
	private final int rate;
	public boolean isUse = false;
	private Paint mPaint = null;
	
	public int id = 0 ;
	
	public DropsAddEffect(int x, int y){
		coordinate_x = x;
		coordinate_y = y;
		// Rise speed scales with the surface: 2 px per frame at 480 px height. The constructor
		// also resets the static ID counter to 0.
		rate =MySurfaceView.mSurfaceViewHeight * 2 / 480;
		mPaint = new Paint();
		id = 0 ;
		isUse = false;
		ID = 0 ;
		mBmWidth = GameActivity.dropsAdd.getWidth();
		mBmHeight = GameActivity.dropsAdd.getHeight();
	}
	
	public void set( int id ){
		this.counter = 0;
		this.mPaint.setAlpha(255);
		this.isUse = true;
		this.id = id;
	}
	
	public void showEffect(Canvas mCanvas) {
		
		int curY = this.coordinate_y - this.counter * rate;
		// Elapsed time is counter * REFRESH_FREQUENCY ms; alpha falls by 10 per frame from 250.
		if ( counter * MySurfaceView.REFRESH_FREQUENCY < SHOW_TIME ) {
			mPaint.setAlpha( ( 25 - counter ) * 10 );
			mCanvas.drawBitmap(GameActivity.dropsAdd, this.coordinate_x, curY, mPaint);
			counter++;
		}
		else {
			mPaint.setAlpha(255);
			this.isUse = false;
			counter = 0;
			this.id = -1;
		}
	}

	/**
	 * Orders by id ascending, so freed effects (id -1) sort first.
	 */
	public int compareTo(DropsAddEffect another) {
		return this.id - another.id;
	}
	
	
}
