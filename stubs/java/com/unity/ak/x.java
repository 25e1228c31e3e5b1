// Stand-in for an outside library that is not to be had; only this call is known, and it does nothing.
package com.unity.ak;

import android.app.Activity;

public class x {
	public static void r(Activity activity) {
	}
}
