/*
 * Runs the main menu screen: five image buttons share one touch handler that swaps pressed and
 * normal artwork, and one click handler that plays a click sound and then opens the game, the help
 * image, the rank list or the settings dialog, or finishes the activity. Sound and player-name
 * preferences live in the private "DOMINO" SharedPreferences. mSoundOn is read once at startup,
 * and after that the settings dialog keeps it in step with the store. The banner ad follows the
 * activity lifecycle and is reloaded when the game screen returns. clickPlayer is created during
 * setup and released in onDestroy, and all click handlers use it between those two points.
 */
package com.cytetix.domino.startluncher;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.cytetix.domino.gamespace.GameActivity;
import com.cytetix.domino.globalrank.RankListActivity;

public class DominoDropsActivity extends Activity 
	implements OnTouchListener, OnClickListener{
	
	private final boolean mAdEnable = true;
	
	private ImageButton mBtnPlay;
	private ImageButton mBtnHelp;	
	private ImageButton mBtnRank;	
	private ImageButton mBtnSettings;	
	private ImageButton mBtnQuit;
	
	private AdView adView;
		 
	private Intent intent;	
	private SharedPreferences settings;
	
	private boolean mMusicOn;	
	/**
	 * In-memory copy of "SoundKey" that gates most click sounds; the settings toggle updates this
	 * field and the stored value together.
	 */
	private boolean mSoundOn;
	
	/**
	 * One player is shared by every click sound on the menu and in its dialogs.
	 */
	private MediaPlayer clickPlayer;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);   
        
        // Must be assigned before initContentView, which reads the sound and music flags from it.
        settings = getSharedPreferences("DOMINO", Activity.MODE_PRIVATE);
 
        initContentView();
		// Looked up after initContentView; onResume, onPause, onDestroy and onActivityResult all
		// dereference it without a null check.
		adView = findViewById(R.id.adView);
	    adView.loadAd(new AdRequest.Builder().build());

    }

    private void initContentView(){
    	// A single Intent is reused for both launches; setClass overwrites the target component
    	// each time.
    	intent = new Intent();

    	mBtnPlay = this.findViewById(R.id.menu_play);    	    	
    	mBtnPlay.setOnClickListener(this);
    	mBtnPlay.setOnTouchListener(this);
    	
    	mBtnHelp = this.findViewById(R.id.menu_help);   	
    	mBtnHelp.setOnClickListener(this);
    	mBtnHelp.setOnTouchListener(this);
    	
    	mBtnRank = this.findViewById(R.id.menu_rank);    	    	
    	mBtnRank.setOnClickListener(this);
    	mBtnRank.setOnTouchListener(this);
    	
    	mBtnSettings = this.findViewById(R.id.menu_settings);   	
    	mBtnSettings.setOnClickListener(this);
    	mBtnSettings.setOnTouchListener(this);
    	    	
    	mBtnQuit = this.findViewById(R.id.menu_quit);    	    	
    	mBtnQuit.setOnClickListener(this);
    	mBtnQuit.setOnTouchListener(this);
   	
    	// Both flags default to true, so sound is on until the user turns it off in settings.
    	mMusicOn = settings.getBoolean("MusicKey", true);
    	mSoundOn = settings.getBoolean("SoundKey", true); 
    	
    	clickPlayer = MediaPlayer.create(this,R.raw.sound_click);
    }
    
    @Override
	protected void onResume() {
		super.onResume();
		adView.resume();
	}

	@Override
	protected void onPause() {
		// The ad is paused before the superclass handles the pause.
		adView.pause();
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	} 
	
	@Override
	protected void onDestroy() {
		// The player is released once here and nulled so it is not released a second time.
		if(clickPlayer != null) {
			clickPlayer.release();
			clickPlayer=null;
		 }
		
		adView.destroy();	
		super.onDestroy();
	}	
	
    @Override
    public boolean onTouch(View v, MotionEvent event) {
    	int   action   =  event.getAction(); 	

    	// ACTION_DOWN shows the pressed drawable and ACTION_UP restores the normal one; other
    	// actions leave the image unchanged.
    	if(action == MotionEvent.ACTION_DOWN) {
    		
	    	switch(v.getId()){
	    	case R.id.menu_play:
	    		((ImageButton)v).setImageResource(R.drawable.menu_play_pressed);
	    		break;
	    	case R.id.menu_help:
	    		((ImageButton)v).setImageResource(R.drawable.menu_help_pressed);
	    		break;
	    	case R.id.menu_rank:
	    		((ImageButton)v).setImageResource(R.drawable.menu_rank_pressed);
	    		break;
	    	case R.id.menu_settings:
	    		((ImageButton)v).setImageResource(R.drawable.menu_settings_pressed);
	    		break;
	    	case R.id.menu_quit:
	    		((ImageButton)v).setImageResource(R.drawable.menu_quit_pressed);
	    		break;
	    	}    	
    	} else if(action == MotionEvent.ACTION_UP) {
    		
    		switch(v.getId()){
	    	case R.id.menu_play:
	    		((ImageButton)v).setImageResource(R.drawable.menu_play_normal);
	    		break;
	    	case R.id.menu_help:
	    		((ImageButton)v).setImageResource(R.drawable.menu_help_normal);
	    		break;
	    	case R.id.menu_rank:
	    		((ImageButton)v).setImageResource(R.drawable.menu_rank_normal);
	    		break;
	    	case R.id.menu_settings:
	    		((ImageButton)v).setImageResource(R.drawable.menu_settings_normal);
	    		break;
	    	case R.id.menu_quit:
	    		((ImageButton)v).setImageResource(R.drawable.menu_quit_normal);
	    		break;
	    	}    	
		} 	
    	// Returning false leaves the event unconsumed, so the button's OnClickListener still
    	// receives the click.
    	return false;
    }

	@Override
	public void onClick(View v) {
    	// Quit is left out because the activity finishes straight away.
    	if(mSoundOn && v.getId()!=R.id.menu_quit){ 
			clickPlayer.start();
        }

		switch(v.getId()){
		case R.id.menu_play:
            intent.setClass(this, GameActivity.class);
            // Request code 0 makes onActivityResult run when the game returns, which reloads the
            // ad; the rank screen is started without a result, so returning from it does not
            // reload the ad.
            startActivityForResult(intent,0);

            // The transition override applies to the activity start that was just requested, so it
            // must follow that start.
            overridePendingTransition(R.anim.fade,R.anim.hold); 
			
			break;
		case R.id.menu_help:
	    	showHelp();
			break;
		case R.id.menu_rank:
			intent.setClass(this, RankListActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.fade,R.anim.hold); 
	        
			break;
		case R.id.menu_settings:
	    	showSettings();
			break;
		case R.id.menu_quit:
			finish();
			
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// super is not called, so Back never closes the menu directly; the quit dialog decides
		// instead.
		confirmQuit();

	}

   /**
    * Shows a yes, no or rate dialog. All three buttons share one click listener and one touch
    * listener, which switch on the view id.
    */
   private void confirmQuit(){
	    final Dialog dl = new Dialog(this, R.style.myDialogTheme);
	    dl.setContentView(R.layout.quit_dialog);
	    
	    OnClickListener clickListener = new OnClickListener(){
	    	public void onClick(View v){
	    		
	    		// Only "no" plays the click sound; "yes" and "rate" both end the activity.
	    		if(mSoundOn && v.getId()==R.id.btn_quit_no){
	    			clickPlayer.start();
	            }

	    		// The dialog is dismissed before any branch finishes the activity, so it is not
	    		// left attached to a finishing window.
	    		dl.dismiss();
	    		switch(v.getId()){
	    		case R.id.btn_quit_yes:
	    			finish();
	    			break;
	    		case R.id.btn_quit_rate:
	    			// Opens this app's store listing through the market scheme, then finishes the
	    			// menu.
	    			Uri uri = Uri.parse("market://details?id=com.cytetix.domino.startluncher");  

	    	        Intent it = new Intent(Intent.ACTION_VIEW, uri);  
	    	        startActivity(it);
	    	        
	    	        finish();
	    	        
	    			break;	   
	    			
	    		}
	    		
	    	}
	    };
	    
	    OnTouchListener touchListener = new OnTouchListener(){
	    	public boolean onTouch(View v, MotionEvent event){
	    	    	int   action   =  event.getAction(); 	

	    	    	if(action == MotionEvent.ACTION_DOWN) {
	    	    		
	    		    	switch(v.getId()){
	    		    	case R.id.btn_quit_yes:
	    		    		((ImageButton)v).setImageResource(R.drawable.btn_yes_pressed);
	    		    		break;
	    		    	case R.id.btn_quit_rate:
	    		    		((ImageButton)v).setImageResource(R.drawable.btn_rate_pressed);
	    		    		break;
	    		    	case R.id.btn_quit_no:
	    		    		((ImageButton)v).setImageResource(R.drawable.btn_no_pressed);
	    		    		break;
	    		    	}    	
	    	    	} else if(action == MotionEvent.ACTION_UP) {
	    	    		
	    	    		switch(v.getId()){
	    		    	case R.id.btn_quit_yes:
	    		    		((ImageButton)v).setImageResource(R.drawable.btn_yes_normal);
	    		    		break;
	    		    	case R.id.btn_quit_rate:
	    		    		((ImageButton)v).setImageResource(R.drawable.btn_rate_normal);
	    		    		break;
	    		    	case R.id.btn_quit_no:
	    		    		((ImageButton)v).setImageResource(R.drawable.btn_no_normal);
	    		    		break;
	    		    	}    	
	    			} 	
	    	    	// Returns false, so the click listener still runs after the artwork swaps.
	    	    	return false;
	    	}
	    };    
	    
	    ImageButton btn_yes = dl.findViewById(R.id.btn_quit_yes);
	    btn_yes.setOnClickListener(clickListener);
	    btn_yes.setOnTouchListener(touchListener);
	    
	    ImageButton btn_no = dl.findViewById(R.id.btn_quit_no);
	    btn_no.setOnClickListener(clickListener);
	    btn_no.setOnTouchListener(touchListener);
	    
	    ImageButton btn_rate = dl.findViewById(R.id.btn_quit_rate);
	    btn_rate.setOnClickListener(clickListener);
	    btn_rate.setOnTouchListener(touchListener);

	    dl.show();
	    
   }
   
   /**
    * Shows the help image in a full-size dialog; the first touch-down on the image dismisses it.
    */
   private void showHelp(){
	    ImageView image = new ImageView(this);  
	    final Dialog dl = new Dialog(this, R.style.myDialogTheme);
	    LinearLayout layout = new LinearLayout(this);  
	    layout.setOrientation(LinearLayout.VERTICAL);  
	    
	    
	    // Both dimensions use MATCH_PARENT, so the layout fills the dialog.
	    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(  
	    		ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	    
	    layout.setLayoutParams(params);
	    image.setImageResource(R.drawable.help_instruction);  
	    layout.addView(image);
	    dl.setContentView(layout);  
	    
	    image.setOnTouchListener(new OnTouchListener(){
	    	public boolean onTouch(View v, MotionEvent event){
	    		if(event.getAction()==MotionEvent.ACTION_DOWN){
	    			
	    			if(mSoundOn){
	    				clickPlayer.start();
		            }
	    			dl.dismiss();
	    		}
	    		return false;
	    	}
	    });
	    
	    dl.show();  
   }
   
   /**
    * Builds the settings dialog, which holds a sound toggle, a player-name field and an OK button.
    * The current sound state and the stored name are shown when the dialog opens.
    */
   private void showSettings(){
	    final Dialog dl = new Dialog(this, R.style.myDialogTheme);
	    
	    View layout = getLayoutInflater().inflate(R.layout.settings, null);  
	    
	    final ImageButton soundOn = layout.findViewById(R.id.btn_settings_sound);
	    final ImageButton btnOK = layout.findViewById(R.id.btn_settings_ok);
	    
	    final EditText editName = layout.findViewById(R.id.btn_settings_name);
	    
	    // The stored "player" value is shown only when "hasName" is set; otherwise the field keeps
	    // its layout default.
	    if (settings.getBoolean("hasName", false) == true) {
	    	String nameText = settings.getString("player", "");
	    	editName.setText(nameText);	
	    }
	    
	    if(mSoundOn)
	    	soundOn.setImageResource(R.drawable.sound_on);
	    else
	    	soundOn.setImageResource(R.drawable.sound_off);
	    
	    View.OnTouchListener handleTouch = new View.OnTouchListener(){
			public boolean onTouch(View v,  MotionEvent event) {
				int   action   =  event.getAction(); 	

		    	if(action == MotionEvent.ACTION_DOWN) {
		    		
			    	switch(v.getId()){	    		 
			    	case R.id.btn_settings_ok:
			    		((ImageButton)v).setImageResource(R.drawable.btn_ok_pressed);
			    		break;
			    	}    	
		    	} else if(action == MotionEvent.ACTION_UP) {
		    		
		    		switch(v.getId()){
			    	case R.id.btn_settings_ok:
			    		((ImageButton)v).setImageResource(R.drawable.btn_ok_normal);
			    		break;
			    	}    	
				} 	
		    	return false;
			}  
	    };

	    View.OnClickListener handleClick = new View.OnClickListener() {

			public void onClick(View v) {
				switch(v.getId()){
				case R.id.btn_settings_sound:
					
					// The sound is played before the flag is checked, so it sounds whether sound
					// is being turned on or off.
					clickPlayer.start();
					
					// Each press flips both mSoundOn and "SoundKey"; commit writes the change
					// synchronously before the handler returns.
					if(mSoundOn){
						soundOn.setImageResource(R.drawable.sound_off);
						mSoundOn = false;
						settings.edit().putBoolean("SoundKey", false).commit();
		
					} else {
						soundOn.setImageResource(R.drawable.sound_on);
						mSoundOn = true;
						settings.edit().putBoolean("SoundKey", true).commit();
					}					
					
					break;
				case R.id.btn_settings_ok:
					if(mSoundOn){
						clickPlayer.start();
					}
					
					String nameText = editName.getText().toString();
					// An empty field leaves the stored name and flags untouched.
					if(nameText.length() <=0){
						Log.w("gameover", "EditText is black, do not change.");
					}else if(nameText.length()>10){
						// cut and save
						nameText = nameText.substring(0, 10);
						settings.edit().putString("player", nameText)
							.putBoolean("hasName", true)
							.putBoolean("successedUpload", false).commit();
						
						Log.w("gameover", "EditText too long, cut it to " + nameText);
						
					}else if(nameText.contentEquals(settings.getString("player", ""))){
						Log.i("gameover", "Player name un-changed :" + nameText);
						
					}else{
						Log.i("gameover", "name changed from " + settings.getString("player", "")
								+ " to " + nameText);
						// A new name of 1 to 10 characters is stored, "hasName" is set, and
						// "successedUpload" is reset to false.
						settings.edit().putString("player", nameText)
							.putBoolean("hasName", true)
							.putBoolean("successedUpload", false).commit();
					}
					// The dialog closes after all four name cases, including the empty one.
					dl.dismiss();
					break;	   		    			
				}						
			}};

		// The sound button gets no touch listener; its artwork changes only in the click handler.
		soundOn.setOnClickListener(handleClick);
	    btnOK.setOnClickListener(handleClick);
	    btnOK.setOnTouchListener(handleTouch);

	    dl.setContentView(layout);
	    dl.show();
    
   }
   

   @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
    	// reload the banner ad after returning from another screen
	    adView.loadAd(new AdRequest.Builder().build());

    	// Only the play button uses startActivityForResult, so this runs after the game screen
    	// returns.
    	Log.i("gameover", "onActivityResult, requestCode: "
    					+ requestCode + ", resultCode: " + resultCode);
    	super.onActivityResult(requestCode, resultCode, data);

    }
    

}
