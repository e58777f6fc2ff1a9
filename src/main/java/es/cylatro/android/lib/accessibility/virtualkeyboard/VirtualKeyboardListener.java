/*
 * Declares callbacks for keyboard events: exploring or selecting a VKBDKey, enter, back, space and
 * arrow keys, navigation-mode toggling, state and sentence changes, exploration start and stop,
 * and close requests.
 */
package es.cylatro.android.lib.accessibility.virtualkeyboard;

public interface VirtualKeyboardListener {
    public void onExploringNewKey(VKBDKey key, boolean isShiftDown);
	public void onKeySelected(VKBDKey key);
	public void onEnterKey();
	public void onBackKey();
	public void onSpaceKey();
	public void onArrowKey(int direction);
	public void onToggleNativationMode();
	public void onStateChanged(String state, String sentence);
	public void onStartExploring();
	public void onStopExploring();
	public void onRequestClose();
}
