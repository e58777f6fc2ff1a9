package es.cylatro.android.lib.accessibility.reviewcursor;

/**
 * The list of elements a review cursor walks through.
 */
public interface AccessibleReviewList {
}
