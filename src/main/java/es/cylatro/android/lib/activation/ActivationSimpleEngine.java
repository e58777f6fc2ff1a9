/*
 * Reports the stored activated flag to a single listener, once at start and then on each change.
 * The constructor registers this object on the license status preferences supplied by
 * ActivationEngine. startListening sets the listener and pushes the current value at once by
 * calling the change handler with a null key. stopListening clears the listener, so later changes
 * are ignored.
 */
package es.cylatro.android.lib.activation;

import android.content.Context;
import android.content.SharedPreferences;

public class ActivationSimpleEngine implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private SharedPreferences	sharedPreferences	= null;
	private Context				context				= null;	
	private ActivationSimpleListener	listener		= null;
	
	public ActivationSimpleEngine(Context context)
	{
		this.context	= context;
		this.sharedPreferences	= ActivationEngine.getLicenseStatusPreferences(context);
		this.sharedPreferences.registerOnSharedPreferenceChangeListener(this);		
	}
	
	public void							startListening(ActivationSimpleListener listener)
	{
		this.listener	= listener;
		this.onSharedPreferenceChanged(this.sharedPreferences, null);
	}
	
	public void							stopListening()
	{
		this.listener	= null;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key)
	{
		// A null key means the full refresh that startListening asks for.
		if (this.listener != null && sharedPrefs != null && (key == null || key.compareTo("activated") == 0))
		{
			// A missing flag reads as activated.
			boolean activated	= sharedPrefs.getBoolean("activated", true);
			this.listener.onActivationStatusChanged(activated);
		}
	}

}
