/*
 * Builds and runs an about dialog that shows the application's icon, label, version and a
 * read-only EULA text, plus a licence status block for partner-community activation. The
 * constructor wires all views once, and a failure at any step inside its try block is logged and
 * skips the remaining setup. Licence labels are filled by updateLicenseInfo, which runs from the
 * constructor and again whenever the broadcast receiver set up in onStart sees an activation
 * change. onStart and onStop must pair up, because onStop unregisters the receiver that onStart
 * created and cancels any pending progress dialog.
 */
package es.cylatro.android.lib.accessibility.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import es.cylatro.android.lib.accessibility.R;
import es.cylatro.android.lib.accessibility.activity.AccessibleOpenSourceLicensesDialog;
import es.cylatro.android.lib.accessibility.braille.BrailleClient;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.view.AccessibleDialog;
import es.cylatro.android.lib.accessibility.view.AccessibleEditView;
import es.cylatro.android.lib.activation.ActivationEngine;

import java.io.InputStream;

/**
 *
 * This class provides an accessible about dialog 
 *
 */
public class AccessibilityAboutDialog extends AccessibleDialog
{
    /**
     * Created anew in each onStart and unregistered in onStop.
     */
    private BroadcastReceiver        licenseReceiver  = null;
    /**
     * At most one progress dialog is kept, and it is cancelled and nulled before it is replaced or
     * when the dialog stops.
     */
    private ProgressDialog           progressDialog   = null;
    private SpeechClient             speechClient     = null;
    private AccessibleOpenSourceLicensesDialog openSourceDlg=null;
    private BrailleClient brailleClient = null;
    
    AccessibilityAboutDialog(final Context context)
    {
        super(context);
        // Connected here so that isBrailleInstalled can be asked when deciding whether the open
        // source button stays visible.
        brailleClient = new BrailleClient (context);
        brailleClient.connect();

        this.setContentView( R.layout.accessibility_about_dialog );
        this.setTitle( R.string.access_about_quickmenuoption );
        
        // May be null, so every later speak or stop call checks for it first.
        speechClient = parentActivity.getSpeechClient();
        
        try
        {
           // Appends one chunk per pass, each sized by what available() reports at that moment,
           // until available() returns 0.
           String value=""; 
           InputStream i=context.getResources().openRawResource(R.raw.eula);  
            while( i.available() > 0 )
            {
              final byte[] buffer = new byte[i.available()];
              i.read( buffer );
              value+=new String(buffer);
            }     
            
           // The same view is cast to AccessibleEditView in onStart, so the layout must declare it
           // with that type.
           final EditText edit=(EditText)findViewById(R.id.access_about_eula);
           edit.setText(value);
           // Read-only: no key listener, while the multi-line type keeps the line by line reading.
           edit.setKeyListener(null);
           edit.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
           
            PackageManager manager = context.getPackageManager();
            String szPackageName = context.getPackageName();
            // A flags value of 0 is enough here, since only versionName is read from the result.
            PackageInfo info = manager.getPackageInfo( szPackageName, 0 );
            ImageView icon = (ImageView)this.findViewById( R.id.access_about_icon );
            icon.setImageDrawable( manager.getApplicationIcon( szPackageName ) );
            
            TextView label = (TextView)this.findViewById( R.id.access_about_appname );
            label.setText( manager.getApplicationLabel( context.getApplicationInfo() ) );
            label = (TextView)this.findViewById( R.id.access_about_version );
            
            label.setText(info.versionName);
        
            // Must run after setContentView, because it looks up the licence views by id.
            updateLicenseInfo();
            
            Button btn = (Button)this.findViewById( R.id.access_about_close );        
            btn.setOnClickListener( new View.OnClickListener() 
            {
                public void onClick( View v ) 
                {
                    AccessibilityAboutDialog.this.cancel();
                }
    
            } );

            // Requires parentActivity to be an Activity, otherwise the cast throws and the catch
            // block skips the rest of the setup.
            openSourceDlg = new AccessibleOpenSourceLicensesDialog((Activity)parentActivity);
            Button openSourceButton=(Button)this.findViewById( R.id.access_about_opensource );
            openSourceButton.setOnClickListener(new View.OnClickListener() 
            {
              public void onClick( View v ) 
              {
                openSourceDlg.show();
              }
              
            });
            
            // Example: with one licence and no braille installed the button is hidden, and with
            // one licence and braille installed it stays visible.
            if (openSourceDlg.getLicenseCount() < 2 && !brailleClient.isBrailleInstalled()) {
            	openSourceButton.setVisibility(View.GONE);
            }
        }
        catch( Exception e )
        {
           // Anything thrown above, such as a missing resource or package, ends up here with the
           // remaining views left unset.
           Log.e( "EDIT", "AccessibilityAboutDialog EXCEPTION: " + e );
        }
        
    }
    
    public void onStart()
    {
        // Register the broadcast receiver to receive activation changes
        licenseReceiver = new BroadcastReceiver() 
        {
            public void onReceive(final Context context, final Intent intent) 
            {
                // Only the activation change action is handled, and a null intent is ignored.
                if( intent != null && intent.getAction().equals( "es.cylatro.android.ACTIVATION_CHANGE_ACTION" ) )
                {
                    if( progressDialog != null )
                    {
                        progressDialog.cancel();
                        progressDialog = null;
                    }
                    
                    // Labels are refreshed before the status label is read, so the speech below
                    // announces the new status.
                    updateLicenseInfo();
                    
                    if( speechClient != null )
                    {
                       // stop is called before speak with the same first value.
                       speechClient.stop(20);
                       
                       final TextView label = (TextView)findViewById( R.id.access_about_licensestatus );
                       speechClient.speak( 20,label.getText().toString());
                    }
                    
                }
            }
        };
        
        context.registerReceiver( licenseReceiver, new IntentFilter( "es.cylatro.android.ACTIVATION_CHANGE_ACTION" ) );
        
        // Scrolls the EULA back to the top on every start and gives it the focus once the dialog
        // is shown.
        final AccessibleEditView edit=(AccessibleEditView)findViewById(R.id.access_about_eula);
        edit.moveToTop();
        
        setFocusOnShow(edit);
        super.onStart();
   }
    
    public void onStop()
    {
        if( progressDialog != null )
        {
            progressDialog.cancel();
            progressDialog = null;
        }
        
        // Matches the registration in onStart, so onStop must not run without a preceding onStart.
        context.unregisterReceiver( licenseReceiver );
        
        super.onStop();
    }
    
    /**
     * Hides the licence block unless the context is an AccessibleActivity whose activation engine
     * uses partner-community licensing, and otherwise fills the status, serial and update
     * controls.
     */
    private void updateLicenseInfo()
    {
        Log.e( "LicenseChecker", "updateLicenseInfo on About dialog!" );
        View layout = this.findViewById( R.id.LayoutLicenseInfo );
        
        if( !( context instanceof AccessibleActivity ) )
            layout.setVisibility( View.GONE );
        else
        {
            final AccessibleActivity activity = (AccessibleActivity)context;
            final ActivationEngine activationEngine = activity.getAccessibleActivityUtil().getActivationEngine();
            
            if( activationEngine == null || activationEngine.getLicensingType() != ActivationEngine.LicensingType.ePartnerCommunity )
                layout.setVisibility( View.GONE );
            else
            {
                // Refreshed before any of the is or get queries below, so the labels reflect the
                // current activation state.
                activationEngine.refreshActivationInfo();
                final TextView licenseLabel = (TextView)this.findViewById( R.id.access_about_licensestatus );
                final TextView serialLabel = (TextView)this.findViewById( R.id.access_about_serialnumber );
                final Button updateLicenseButton = (Button)this.findViewById( R.id.access_about_updatelicense );
                // The update button is offered only for dealer products, and its listener is set
                // again on each refresh.
                if( !activationEngine.isDealerProduct() )
                     updateLicenseButton.setVisibility( View.GONE );
                else
                {
                    updateLicenseButton.setVisibility( View.VISIBLE );
                    updateLicenseButton.setOnClickListener( new View.OnClickListener() {
                        
                        public void onClick( View v ) {
                            // Both flags are set before startLicenseCheck runs, and the receiver
                            // from onStart cancels the progress dialog shown below when an
                            // activation change broadcast arrives.
                            activationEngine.setFoceLicenseUpdate( true );
                            activationEngine.setQueryLicenseOnly( true );
                            final AccessibleActivity activity = (AccessibleActivity)context;
                            activity.getAccessibleActivityUtil().startLicenseCheck();
                            
                            if( progressDialog != null )
                            {
                                progressDialog.cancel();
                                progressDialog = null;
                            }
                            
                            final String progressText = context.getString( R.string.access_about_updatelicenseprompt );
                            
                            // Shown as indeterminate with an empty title, and the same prompt text
                            // is spoken right after.
                            progressDialog = ProgressDialog.show(context, "", progressText, true);
                            
                            if( speechClient != null )
                            {
                              speechClient.stop(20);
                              speechClient.speak(20, progressText );
                               
                            }
                        }
                    } );
                }
                
                if( activationEngine.isDemoLicense() )
                {
                    // Zero or negative days shows the expired text, and otherwise the prompt, a
                    // space and the count, so 5 days gives the prompt followed by " 5".
                    final int daysLeft = activationEngine.getDemoDaysLeft();
                    if( daysLeft <= 0 )
                        licenseLabel.setText( R.string.access_about_licenseexpired );
                    else
                    {
                        final StringBuilder sb = new StringBuilder();
                        sb.append( context.getString( R.string.access_about_licensedaysprompt ) ).append( " " ).append(  daysLeft );
                        licenseLabel.setText( sb.toString() );
                    }
                }
                else if( activationEngine.isFullLicense() )
                    licenseLabel.setText( R.string.access_about_licensefull );
                else
                    licenseLabel.setText( R.string.access_about_licensenotregistered );
                
                // A null serial shows the unavailable text, and otherwise the prompt, a space and
                // the serial.
                final String serial = activationEngine.getDeviceSerialNumber();
                final StringBuilder sb = new StringBuilder();
                if( serial == null )
                     sb.append( context.getString( R.string.access_about_serialnumerunavailable ) );
                else
                    sb.append( context.getString( R.string.access_about_serialnumberprompt ) ).append( " " ).append( serial );
                
                serialLabel.setText( sb.toString() );
            }
        }
    }
}
