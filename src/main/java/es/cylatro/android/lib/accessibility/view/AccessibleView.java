package es.cylatro.android.lib.accessibility.view;

import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;

public interface AccessibleView
{

	/**
	 * Marker values passed where an Android focus direction is expected; views compare against
	 * them in onFocusChanged.
	 */
	public static final int FOCUS_NO_SPEAK = 1234;
	public static final int FOCUS_VIRTUAL = 4567;

	/**
	 * speechStart is a speech mode, not a position.
	 */
	public void speak(int speechStart);

	public boolean onTouchScrollDown(int absvelocity);

	public boolean onTouchScrollUp(int absvelocity);

	public boolean onTouchScrollLeft(int absvelocity);

	public boolean onTouchScrollRight(int absvelocity);

	public boolean onTouchAction();

	public void populateQuickMenu(AccessibleOptionsMenu menu);

	public boolean onHandleQuickMenuOptionSelected(int id);

	public boolean onBrailleCommand(int id, int type);
}
