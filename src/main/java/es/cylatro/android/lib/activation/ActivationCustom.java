/*
 * Callbacks that let custom code join an ActivationEngine, run a license check and release its
 * resources.
 */
package es.cylatro.android.lib.activation;

import android.content.Context;

public interface ActivationCustom
{
	public void		initialize(Context context, ActivationEngine engine);
	public void		onDestroy();
	public void		checkLicense();
}
