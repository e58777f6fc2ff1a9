/*
 * Receives braille events from the client; each method matches one queued message kind, delivered
 * on the client's handler thread, and nothing arrives while no callback is set.
 */
package es.cylatro.android.lib.accessibility.braille;

public interface BrailleClientCallback {
	public void onBrailleConnected();
	
	
	public void onBrailleDisconnected();
	

	public void onBrailleSimulateKey( int key, boolean isLongPress );
		

	public void onBrailleSimulateChar( char simC );
	

	public void onBrailleInvokeCommand( int commandType, int commandCode );
	
	
	public void onBrailleAddTextToCurrentControl( String text, boolean forceSelectionReplace );
	
	
	public void onBrailleTap( int tapIndex, int tapType );
	
	
	public void onBrailleRefreshContents();
	
}
