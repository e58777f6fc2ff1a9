package es.cylatro.android.lib.accessibility.manager;

/**
 * Sends keys and text to whatever has the input focus.
 */
public interface AccessibilityInputSimulator {
	public boolean moveToTop();

	public boolean moveToBottom();

	public void simulateKey(int keyCode);

	public void simulateChar(char c);

	public void simulateString(String str);

	public boolean toggleNavigationMode();
}
