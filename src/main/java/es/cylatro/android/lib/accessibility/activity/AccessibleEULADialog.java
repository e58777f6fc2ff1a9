/*
 * Shows the licence text from a raw resource and stores acceptance in shared preferences under the
 * given key. Accepting writes the key and dismisses the dialog, while any cancel finishes the
 * owning activity. Each time the dialog starts, the text field takes focus silently and a delayed
 * message makes the speech client announce the title and read the text from the top.
 */
package es.cylatro.android.lib.accessibility.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import es.cylatro.android.lib.accessibility.R;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.util.AccessibleActivity;
import es.cylatro.android.lib.accessibility.view.AccessibleDialog;
import es.cylatro.android.lib.accessibility.view.AccessibleEditView;
import es.cylatro.android.lib.accessibility.view.AccessibleView;

import java.io.InputStream;

public class AccessibleEULADialog extends AccessibleDialog 
{
	private String eulaAcceptedKey = null;
	private Activity activity = null;
	private SharedPreferences sharedPreferences = null;
	private Handler handler = null;

	
	AccessibleEULADialog(Activity parentActivity, String eulaAccepted, SharedPreferences prefs) 
	{
		super(parentActivity);
		activity = parentActivity;
		eulaAcceptedKey = eulaAccepted;
		sharedPreferences = prefs;

		// set the view for the dialog
		setContentView(R.layout.accessibility_eula);
		
		Button okButton = (Button) findViewById(R.id.accessibility_eula_okbutton);
		okButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				Log.d("EULADialog", "Ok button, dismissing dialog.");
				// Committed before dismiss, so showEulaDialog finds the key true and does not show
				// the dialog again; dismiss does not run the cancel listener, so the activity
				// stays open.
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putBoolean(eulaAcceptedKey, true);
				editor.commit();

				dismiss();
			}
		});
		
		Button cancelButton = (Button) findViewById(R.id.accessibility_eula_cancelbutton);
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				Log.d("EULADialog", "Cancel button");
				// Goes through cancel rather than dismiss so the cancel listener below finishes
				// the activity.
				cancel();
			}
		});
		
		setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialogInterface)
			{
				Log.d("EULADialog", "Finishing activity");
				activity.finish();
			}
		});

		//Get EULA text
		try
		{
			String eulaText = "";
			InputStream is = context.getResources().openRawResource(R.raw.eula);
			// Reads in chunks sized by available() until it reports zero, decoding each chunk with
			// the platform default charset; if reading fails, no text is set.
			while (is.available() > 0)
			{
				byte []bytes = new byte[is.available()];
				is.read(bytes);
				eulaText += new String(bytes);
			}
			
			EditText edit = (EditText) findViewById(R.id.accessibility_eula_text);
			edit.setText(eulaText);
			// Read-only: no key listener, while the multi-line type keeps the line by line reading.
			edit.setKeyListener(null);
			edit.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		}catch (Exception e){ }
		
		handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				speakContents();
			}
		};
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		((AccessibleEditView) findViewById(R.id.accessibility_eula_text)).requestFocus(AccessibleView.FOCUS_NO_SPEAK);
		
		// Removing a pending message first means a restart within the one second delay queues only
		// one announcement.
		handler.removeMessages(1);
		Message msg = Message.obtain();
		msg.what = 1;
		msg.obj = this;
		handler.sendMessageDelayed(msg, 1000);
	}
	
	private void speakContents()
	{
		// Stops speech at the same priority value it then speaks with, before announcing the
		// title.
		SpeechClient sc = ((AccessibleActivity)activity).getSpeechClient();
		sc.stop(10000);
		sc.speak(10000, activity.getString(R.string.access_eula_title));
		
		this.setTitle(activity.getString(R.string.access_eula_title));
		
		AccessibleEditView edit = (AccessibleEditView) findViewById(R.id.accessibility_eula_text);
		edit.readFromTop();
	}
}
