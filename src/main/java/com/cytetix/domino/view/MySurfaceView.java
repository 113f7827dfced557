/*
 * Runs the game screen's own render loop on a background thread. When the surface is created it
 * scales the bitmaps to the view, works out the HUD and cup positions, builds a GameControler and
 * starts the thread; surfaceDestroyed stops the thread and joins it. Each frame, draw() paints the
 * background, the play strip, the level, the score, and the cup with its drop count and fill, then
 * hands the canvas to the controller to draw on top. Drop counters, sizes and paints are public
 * static fields shared with other classes. After each frame a game-over condition is checked
 * across consecutive frames before GameActivity's handler is told.
 */
package com.cytetix.domino.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.cytetix.domino.controler.GameControler;
import com.cytetix.domino.gamespace.GameActivity;
import com.cytetix.domino.startluncher.R;

import java.text.DecimalFormat;

public class MySurfaceView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    /**
     * Given in units of a 320-wide reference layout and scaled by BGWidth / realSize when the cup
     * is placed.
     */
    private final static int CUP_LOC_Y = 15;
    /**
     * Scaled the same way and passed to GameControler as a gap size.
     */
    public final static int DROP_GAP = 5;
    public final static int DROP_GAP_R = 2;
    public static final int MOVE_SPEED = 10;
    public static int move_speed;
    public static int bgLocation;
    public static int BGWidth;
    public static int BGHeight;
    public static int mSurfaceViewWidth;
    public static int mSurfaceViewHeight;
    /**
     * Frame period in milliseconds: 40 ms is about 25 frames per second.
     */
    public final static int REFRESH_FREQUENCY = 40;
    private SurfaceHolder mSurfaceHolder;
    public static Paint mPaint, mPaintReduce;
    private Canvas mCanvas;
    private Thread mThread;
    private GameControler mControler;
    /**
     * Written by the UI thread in surfaceDestroyed and read by the render loop, so volatile makes
     * the stop visible to that loop.
     */
    private volatile boolean thread_tag;
    /**
     * Reference width that the pixel constants above are given in.
     */
    public static final int realSize = 320;
    public int gameoverConfirmCount = 0;

    /***********Background Drawing**********/
    private Bitmap background;
    private float screenFactorX;
    private float screenFactorY;
    private Bitmap level;
    private Bitmap digits;
    private Bitmap digits_grey;
    /**
     * One glyph's width, because the digit strip holds ten glyphs (0 to 9) side by side.
     */
    private int number_width;
    private int number_height;
    private int gap;
    private int offset;
    /***********Drawing Score**********/
    private Paint mScorePaint;
    private DecimalFormat mScoreFormat;
    private DecimalFormat mDropsFormat;
    /***********Cup Drawing*********/
    private int cup_location_x;
    private int cup_location_y;
    private int cup_bottom_location_y;
    private int cup_right_location_x;
    private float perDropHeight;
    private int cupHeight;
    private int cupWidth;
    private int drops_location_x;
    private int drops_location_y;

    /***********Level/Score/droplets/*********/
    public static int addDropCounter;
    private int level_location_x;
    private int level_location_y;
    private int level_value_x;
    private int score_location_x;
    private int score_location_y;
    public static int liveDrops;
    public static int flyingDrops;
    public static int leftDrops; // drops left
    private SharedPreferences settings;
    private Context context;

    public MySurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Only leftDrops is read from these preferences, in surfaceCreated.
        settings = this.context.getSharedPreferences("DOMINO", Context.MODE_PRIVATE);
        mSurfaceHolder = getHolder();
        mSurfaceHolder.addCallback(this);

        mPaint = new Paint();
        mPaint.setColor(Color.GREEN);
        mPaintReduce = new Paint();
        mPaintReduce.setColor(Color.RED);
        mPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mPaintReduce.setTypeface(Typeface.DEFAULT_BOLD);

        mScorePaint = new Paint();
        mScorePaint.setColor(Color.MAGENTA);

        // Pads the score to seven digits, e.g. 1234 becomes "0001234"; drawScore type 1 then greys
        // the three leading zeros.
        mScoreFormat = new DecimalFormat("0000000");
        // Two-digit padding for the drop count, e.g. 7 becomes "07".
        mDropsFormat = new DecimalFormat("00");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The view's size is known here, so all layout is computed in this callback rather than in
        // the constructor.
        mSurfaceViewWidth = getWidth();
        mSurfaceViewHeight = getHeight();
        leftDrops = settings.getInt("leftDrops", 10);
        // Three pixels at the 320 reference width, e.g. 6 at a width of 640; offset is likewise 8
        // pixels per 480 of height.
        gap = mSurfaceViewWidth * 3 / realSize;
        offset = mSurfaceViewHeight * 8 / 480;
        /****************Background drawing**********/
        Resources res = this.getResources();
        Bitmap tempBitmap;
        tempBitmap = BitmapFactory.decodeResource(res, R.drawable.background);
        BGWidth = tempBitmap.getWidth();
        BGHeight = tempBitmap.getHeight();
        // Scale factors from the background's native size to the view. The same matrix is reused
        // for the level and digit bitmaps so they keep their size relative to the background.
        screenFactorX = ((float) mSurfaceViewWidth) / BGWidth;
        screenFactorY = ((float) mSurfaceViewHeight) / BGHeight;
        Matrix matrix = new Matrix();
        matrix.postScale(screenFactorX, screenFactorY);
        background = Bitmap.createBitmap(tempBitmap, 0, 0, BGWidth, BGHeight, matrix, true);

        // level picture
        tempBitmap = BitmapFactory.decodeResource(res, R.drawable.level);
        level = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);

        // digits for score drawing
        tempBitmap = BitmapFactory.decodeResource(res, R.drawable.digits);
        digits = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);
        tempBitmap = BitmapFactory.decodeResource(res, R.drawable.digits_grey);
        digits_grey = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);

        mPaint.setTextSize(screenFactorX * 15);
        mPaintReduce.setTextSize(screenFactorX * 15);
        mScorePaint.setTextSize(25 * screenFactorX);

        /*************Common**********/
        move_speed = BGWidth * MySurfaceView.MOVE_SPEED / realSize;
        // Centres GameActivity.bm_bg vertically, then raises it by offset, e.g. (480 / 2) - (200 /
        // 2) - 8 = 132.
        bgLocation = BGHeight / 2 - GameActivity.bm_bg.getHeight() / 2 - offset;
        // cup geometry
        cupHeight = GameActivity.bm_cupFull.getHeight();
        cupWidth = GameActivity.bm_cupFull.getWidth();
        cup_location_y = BGWidth * CUP_LOC_Y / realSize - offset;
        cup_location_x = BGWidth * 5 / 6 - cupWidth / 2;
        cup_bottom_location_y = cup_location_y + cupHeight;
        cup_right_location_x = cup_location_x + cupWidth;
        // With a cupHeight of 100, each drop fills 5 px.
        perDropHeight = ((float) cupHeight) / 20; // the cup can contain 20 drops at most.
        number_width = digits.getWidth() / 10;
        number_height = digits.getHeight();
        // Right-aligns the seven digit slots with a gap margin, e.g. 640 - 20*7 - 6 = 494.
        score_location_x = mSurfaceViewWidth - number_width * 7 - gap;
        score_location_y = bgLocation + GameActivity.bm_bg.getHeight();
        // Centres the level label vertically in the band above bm_bg.
        level_location_y = bgLocation / 2 - level.getHeight() / 2;
        level_location_x = BGWidth / 7 - cupWidth / 2;
        level_value_x = level_location_x + level.getWidth() + gap;
        // Starts one glyph left of the cup's centre, so the two drop digits sit centred in the
        // cup.
        drops_location_x = cup_location_x + cupWidth / 2 - number_width;
        drops_location_y = cup_bottom_location_y - cupHeight / 2 - number_height / 2;
        // The controller receives the strip's top edge and the two gaps scaled to the background
        // width.
        mControler = new GameControler(bgLocation, BGWidth * MySurfaceView.DROP_GAP / realSize, BGWidth * MySurfaceView.DROP_GAP_R / realSize);
        // The flag must be set before start, or run() would exit at once.
        thread_tag = true;
        mThread = new Thread(this);
        mThread.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        thread_tag = false;
        try {
            // Waits until the render thread finishes its last frame, so no lockCanvas happens
            // after this callback returns.
            mThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        long draw_time;
        while (thread_tag) {
            // currentThreadTimeMillis counts this thread's CPU time, so time spent blocked, e.g.
            // in lockCanvas, is not subtracted from the sleep.
            long start_draw = SystemClock.currentThreadTimeMillis();
            draw();
            long end_draw = SystemClock.currentThreadTimeMillis();
            draw_time = end_draw - start_draw;
            // The clamp keeps the sleep argument from going negative. A 15 ms draw sleeps 25 ms; a
            // 50 ms draw is clamped to 40 and sleeps 0.
            if (draw_time > REFRESH_FREQUENCY) {
                draw_time = REFRESH_FREQUENCY;
            }
            try {
                Thread.sleep(REFRESH_FREQUENCY - draw_time);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Draws each character of scoreStr as a glyph from the digit strip, one number_width slot
     * after another. Type 1 greys zeros until the first non-zero digit; type 2 uses normal glyphs
     * throughout. scoreStr must hold only decimal digits, since any other character makes parseInt
     * throw.
     */
    public void drawScore(Canvas canvas, int start_coordinate_x, int y, String scoreStr, int type) {
        Bitmap bitmapNum = null;
        int scoreStrLength = scoreStr.length();
        int i = 0;
        boolean catchZero = true;
        for (; i < scoreStrLength; i++) {
            int digit = Integer.parseInt(scoreStr.charAt(i) + "");
            if (type == 1) {
                // For "0001234", the first three zeros are grey and the rest normal. A zero after
                // a non-zero digit stays normal, and an all-zero string is entirely grey.
                if (digit == 0 && catchZero) {
                    bitmapNum = digits_grey;
                } else {
                    catchZero = false;
                    bitmapNum = digits;
                }
            } else if (type == 2) {
                bitmapNum = digits;
            }
            // Save and restore limit each clip to one digit slot.
            canvas.save();
            canvas.clipRect(i * number_width + start_coordinate_x, y, (i + 1) * number_width + start_coordinate_x, number_height + y);
            // Shifts the whole strip so that glyph digit lands in slot i, and the clip hides the
            // rest. For example, with i=2 and digit=7 the strip starts at x-5w, so glyph 7 begins
            // at x+2w.
            canvas.drawBitmap(bitmapNum, start_coordinate_x - (digit - i) * number_width, y, null);
            canvas.restore();
        }
    }

    private void draw() {
        try {
            // lockCanvas gives null while the surface is unavailable, and that frame is then
            // skipped.
            mCanvas = mSurfaceHolder.lockCanvas();
            if (mCanvas != null) {
                // Clears no flags and adds anti-aliasing and bitmap filtering to every draw on
                // this canvas.
                mCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
                mCanvas.drawBitmap(background, 0, 0, null);
                mCanvas.drawBitmap(GameActivity.bm_bg, 0, bgLocation, null);
                mCanvas.drawBitmap(level, level_location_x, level_location_y, null);

                // The level string is not padded, so type 1 never greys anything here.
                drawScore(mCanvas, level_value_x, level_location_y, GameActivity.currLevel + "", 1);

                drawScore(mCanvas, score_location_x, score_location_y, mScoreFormat.format(GameActivity.currScore), 1);

                // red cup once no drops are left
                if (leftDrops <= 0) {
                    mCanvas.drawBitmap(GameActivity.bm_cupRed, cup_location_x, cup_location_y, null);
                } else {
                    mCanvas.drawBitmap(GameActivity.bm_cupEmpty, cup_location_x, cup_location_y, null);
                }

                // draw the total droplets left
                drawScore(mCanvas, drops_location_x, drops_location_y, mDropsFormat.format(leftDrops), 2);

                mCanvas.save();
                // The filled-cup image is revealed from the bottom up, one perDropHeight per drop.
                // With cupHeight 100 and 10 drops, the bottom 50 px show. At 20 or more drops the
                // whole image shows; at 0 or fewer nothing does.
                mCanvas.clipRect(cup_location_x, cup_bottom_location_y - leftDrops * perDropHeight, cup_right_location_x, cup_bottom_location_y);
                mCanvas.drawBitmap(GameActivity.bm_cupFull, cup_location_x, cup_location_y, null);
                mCanvas.restore();

                // Drawn last, so the controller's content covers the HUD.
                mControler.drawGameSurface(mCanvas);
            }
        } catch (Exception e) {
            // Exceptions are only printed, so the loop keeps running; the finally block still
            // posts the canvas so the surface is not left locked.
            e.printStackTrace();
        } finally {
            if (mCanvas != null) {
                mSurfaceHolder.unlockCanvasAndPost(mCanvas);
                mCanvas = null;
            }
        }

        // Game over once no drops are left and none are flying; confirmed over several frames
        if (leftDrops <= 0
                && flyingDrops == 0
                && GameControler.game_over_tag == 1
                && GameActivity.currScore < 200) {
            // The count climbs to 10 over ten qualifying frames, and the message goes out on the
            // eleventh consecutive one.
            if (gameoverConfirmCount < 10) {
                gameoverConfirmCount++;
            } else {
                gameoverConfirmCount = 0;
                // Clearing the tag before sending stops the message from being sent again on the
                // next frames.
                GameControler.game_over_tag = 0;
                GameActivity.viewHandler.sendEmptyMessage(1);
            }
        } else {
            // Any frame that fails the condition restarts the count from zero.
            if (gameoverConfirmCount != 0)
                Log.e("gameover", "Racing Condition appeared !!! ConfirmCount: " + gameoverConfirmCount);
            gameoverConfirmCount = 0;
        }
    }
}
