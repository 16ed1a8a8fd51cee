/*
 * Stand-in for the ad tracker: there is no ad service here, so it tracks nothing.
 */
package urvac.adkwn.tracker;

import android.app.Activity;

public class EventSequences {

	public static void runAllSteps(Activity activity) {
	}
}
