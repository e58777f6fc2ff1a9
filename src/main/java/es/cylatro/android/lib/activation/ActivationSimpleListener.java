/*
 * Callback that receives the activated flag when it is first read and each time it changes.
 */
package es.cylatro.android.lib.activation;

public interface ActivationSimpleListener
{
	public void	onActivationStatusChanged(boolean activated);
}
