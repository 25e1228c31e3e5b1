// Stand-in for the ad SDK's MobileAds, which no registry here serves; ad services are not rebuilt.
// Only the call the app makes is here, and it does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
	/**
	 * Does nothing here, whereas the real ads SDK call starts its initialization.
	 */
	public static void initialize(Context context) {
	}
}
