package es.cylatro.android.lib.accessibility.view;

/*
 * Listens for WebView page loading updates: progress, progress bar visibility, page completion and address bar display
 */
public interface AccessibleWebViewListener
{
	/**
	 * Returns a boolean whose meaning is left to each implementation.
	 */
	public boolean updateProgress(int progress);

	public void showProgressBar();

	public void hideProgressBar();

	public void onWebPageCompleted();

	public void showAddressBar();
}
