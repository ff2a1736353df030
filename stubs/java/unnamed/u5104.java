/*
 * Stand-in for an outside start-up hook that NeverLandRun calls first in onCreate; it does
 * nothing here.
 */
package unnamed;

import android.app.Activity;

public class u5104 {

	public static void 三(Activity activity) {
	}
}
