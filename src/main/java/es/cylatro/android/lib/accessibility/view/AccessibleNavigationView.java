package es.cylatro.android.lib.accessibility.view;

/**
 * Accessible views implementing this interface provide support for navigation mode feature
 *
 */
public interface AccessibleNavigationView {
	/**
	 * Toggles the navigation mode. The speech client will speak the text feedback indicating the new mode.
	 */
	public void toggleNavigationMode();
}
