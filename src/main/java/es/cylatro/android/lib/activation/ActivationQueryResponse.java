/*
 * Holds the result of a license query: a status code, the activation and expiry dates, the
 * activation type and the product version, all in public fields set from outside.
 * daysUntilExpiration turns the expiry date into whole days left from now.
 */
package es.cylatro.android.lib.activation;

import java.util.Date;

public class ActivationQueryResponse
{
	public static final int		EStatus_Unknown			= 0;
	public static final	int		EStatus_Valid			= 1;
	public static final	int		EStatus_InvalidVersion	= 2;
	public static final	int		EStatus_Expired			= 3;
	public static final	int		EEStatus_ReactivationRequired	= 4;
	
	private static final	long	MILLISECS_PER_DAY			= 24 * 60 * 60 * 1000;
	private static final	long	MILLISECS_PER_HOUR			= 60 * 60 * 1000;
	private static final	long	MILLISECS_PER_MINUTE		= 60 * 1000;
	
	public int					status				= EStatus_Unknown;
	public Date					activationDate		= null;
	public Date					activationExpiration=null;
	public int					activationType		= ActivationLib.EActivationType_Unknown;
	/**
	 * Both version parts default to 0xff (255) until set.
	 */
	public int					majorVersion		= 0xff;
	public int					minorVersion		= 0xff;
	
	/**
	 * Returns -1 when the dates and type do not qualify. Otherwise it returns whole days,
	 * truncated toward zero by integer division: 36 hours left gives 1, and an expiry 12 hours
	 * past gives 0.
	 */
	public int					daysUntilExpiration()
	{
		int ret	= -1;
		
		if(this.activationDate != null && this.activationExpiration != null && 
			this.activationType == ActivationLib.EActivationType_Trial ||
			this.activationType == ActivationLib.EActivationType_Subscription)
		{
			Date now		= new Date();

			// The same kind of offset is added to both times, so the offsets cancel unless they
			// differ between the two dates.
			long edate		= this.activationExpiration.getTime() + this.activationExpiration.getTimezoneOffset();
			long cdate		= now.getTime() + now.getTimezoneOffset();
			long diff		= (edate - cdate);
			long days		= diff / MILLISECS_PER_DAY;
			
			ret	= (int) days;
		}
		
		return ret;
	}
}
