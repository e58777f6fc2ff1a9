/*
 * Callbacks MASMSMessage uses to report send and delivery result codes from its broadcasts.
 */
package es.cylatro.android.app.ma.sms;

public interface MASMSListener
{
	public void onSendSMS(int resultCode);
	public void onDeliverSMS(int resultCode);
}
