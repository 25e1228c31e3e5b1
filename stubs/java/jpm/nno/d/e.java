// Stand-in for an outside library that is not to be had; only this call is known, and it does nothing.
package jpm.nno.d;

import android.app.Activity;

public class e {
	public static void a(Activity activity) {
	}
}
