/*
 * Stand-in for the AdMob SDK's AdRequest (an ad service, not rebuilt here): it carries nothing,
 * it only lets the game build the requests that it hands to AdView and InterstitialAd.
 */
package com.google.android.gms.ads;

public class AdRequest {
	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
