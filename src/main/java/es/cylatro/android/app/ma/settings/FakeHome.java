/*
 * An empty activity that the settings screen enables only while it starts the home intent.
 */
package es.cylatro.android.app.ma.settings;

import android.app.Activity;

public class FakeHome extends Activity {

	public FakeHome() {
	}
}
