/*
 * Lets a screen take part in its quick menu: onQuickMenuShow adds the options and may veto the
 * menu, onQuickMenuOptionSelected receives the id of the chosen option, and onQuickMenuDismissed
 * is called when the menu closes.
 */
package es.cylatro.android.lib.accessibility.optionsmenu;

/**
 * Told when the quick menu of a screen opens, when one of its options is chosen and when it closes.
 */
public interface AccessibleQuickMenuListener {
	/** Adds the screen's options; false keeps the menu from showing. */
	public boolean onQuickMenuShow(AccessibleOptionsMenu menu);

	public void onQuickMenuOptionSelected(int id);

	public void onQuickMenuDismissed();
}
