/*
 * Stand-in for the AdMob SDK's InterstitialAd (an ad service, not rebuilt here): it has no ads to
 * give, so every load reports failure to the listener, nothing is ever loaded and show does nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
	private AdListener mListener;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		mListener = listener;
	}

	public void loadAd(AdRequest request) {
		if (mListener != null) {
			mListener.onAdFailedToLoad(3); // no fill: the stand-in has no ads
		}
	}

	public boolean isLoading() {
		return false;
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
