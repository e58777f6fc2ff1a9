/*
 * Callbacks for the outcome of a license check: either valid, or invalid with a status code.
 */
package es.cylatro.android.lib.activation;

public interface ActivationStatusListener
{
	public void	handleValidLicense();
	public void	handleInvalidLicense(int status);
}
