/*
 * Contract for a view the review cursor can explore: it supplies its review list and is told when
 * the cursor enters, moves over it, leaves, moves it to a position, and is deactivated.
 */
package es.cylatro.android.lib.accessibility.reviewcursor;

/**
 * A view the review cursor can explore; coordinates are window coordinates.
 */
public interface AccessibleReviewCursorElement {
	public AccessibleReviewList getReviewList();

	public void onReviewCursorEnter();

	public void onReviewCursorMove(int x, int y);

	public void onReviewCursorLeave();

	public void onReviewMoveToPosition(int x, int y);

	public void onReviewCursorDeactivated();
}
