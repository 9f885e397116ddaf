// A plain stand-in for the interstitial ad service, not rebuilt: no ad is ever served.
package com.zenjoy.common.ads;

import android.app.Activity;

public class InterstitialAdManager {

	public static boolean sessionActive;
	public static boolean timedOut;
	public static boolean adsDisabled;
	public static boolean adShowing;

	private static Listener listener;

	public interface Listener {
		void onAdLoading();

		void onAdFinished();
	}

	public static void init(Activity activity) {
		remember(activity);
	}

	public static void preload(Activity activity) {
		remember(activity);
	}

	// No ad is served, so the listener hears at once that the ad is over.
	public static void showInterstitial(Activity activity) {
		finished();
	}

	public static void onLoadTimeout() {
		finished();
	}

	private static void remember(Activity activity) {
		if (activity instanceof Listener) {
			listener = (Listener)activity;
		}
	}

	private static void finished() {
		if (listener != null) {
			listener.onAdFinished();
		}
	}
}
