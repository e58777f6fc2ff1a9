/*
 * A contract for views that speak themselves at a given priority, react to touch scroll gestures
 * by finger count and to touch actions, add options to a quick menu and receive braille commands.
 * Passing FOCUS_NO_SPEAK as the focus direction asks an implementing view to take focus without
 * speaking.
 */
package es.cylatro.android.lib.accessibility.view;

import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;

public interface AccessibleView
{

	public static final int FOCUS_NO_SPEAK = 1234;
	public static final int FOCUS_VIRTUAL = 4567;

	/**
	 * Speaks the view at the given speech priority.
	 */
	public void speak(int priority);

	public boolean onTouchScrollDown(int fingers);

	public boolean onTouchScrollUp(int fingers);

	public boolean onTouchScrollLeft(int fingers);

	public boolean onTouchScrollRight(int fingers);

	public boolean onTouchAction();

	public void populateQuickMenu(AccessibleOptionsMenu menu);

	public boolean onHandleQuickMenuOptionSelected(int id);

	public boolean onBrailleCommand(int id, int type);
}
