/*
 * Stand-in for the Chartboost SDK's CBError (an ad service, not rebuilt here): the error kinds
 * that the game's delegate receives.
 */
package com.chartboost.sdk.Model;

public class CBError {
	public enum CBImpressionError {
		NO_AD_FOUND
	}

	public enum CBClickError {
		URI_INVALID
	}
}
