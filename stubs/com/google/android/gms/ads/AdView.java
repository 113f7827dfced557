/*
 * Stand-in for the AdMob SDK's banner AdView (an ad service, not rebuilt here): a plain, empty
 * View, so that layouts inflate it; it has no ads to give, so a load shows nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
	}

	public void resume() {
	}

	public void pause() {
	}

	public void destroy() {
	}
}
