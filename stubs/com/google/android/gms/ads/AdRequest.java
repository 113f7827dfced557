/*
 * Stand-in for the AdMob SDK's AdRequest (an ad service, not rebuilt here): it carries nothing,
 * it only lets the game build the requests that it hands to AdView and InterstitialAd.
 */
package com.google.android.gms.ads;

public class AdRequest {
	/** A load that failed because no ad was to be had (the stand-in has none). */
	public static final int ERROR_CODE_NO_FILL = 3;

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
