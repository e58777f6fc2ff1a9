/*
 * Shows a login dialog with a user id field and OK and Cancel buttons, and records which button
 * closed it. Both buttons close the dialog the same way, through cancel, so a caller can tell the
 * two apart only by reading getExitCode once the dialog is gone, then getUserId for the typed
 * text.
 */
package es.cylatro.android.lib.accessibility.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;

import es.cylatro.android.lib.accessibility.R;
import es.cylatro.android.lib.accessibility.view.AccessibleDialog;
import es.cylatro.android.lib.accessibility.view.AccessibleEditView;

public class AccessibleCloud4AllLoginDialog extends AccessibleDialog
{
	public static final int C4A_LOGINDIALOG_CANCEL = 0;
	public static final int C4A_LOGINDIALOG_OK = 1;
	
	private Activity activity;
	private SharedPreferences sharedPreferences;	
	private AccessibleEditView userIdField = null;
	/**
	 * Starts as cancel, so a dialog closed by the back key or any other cancel reports cancel
	 * unless OK was pressed first.
	 */
	private int exitCode = C4A_LOGINDIALOG_CANCEL;
	
	public AccessibleCloud4AllLoginDialog(Activity parentActivity, SharedPreferences prefs)
	{
		super(parentActivity);
		activity = parentActivity;
		sharedPreferences = prefs;
		
		setContentView(R.layout.accessibility_cloud4all_login);
		

		userIdField = (AccessibleEditView) findViewById(R.id.accessCloud4AllLoginNumber);
		
		Button okDialog = (Button) findViewById(R.id.access_cloud4alllogindlg_ok);
		okDialog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Set before cancel so the exit code is already OK when any cancel handling runs.
				exitCode = C4A_LOGINDIALOG_OK;
				AccessibleCloud4AllLoginDialog.this.cancel();
			}
		});
		Button cancelDialog = (Button) findViewById(R.id.access_cloud4alllogindlg_cancel);
		cancelDialog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				exitCode = C4A_LOGINDIALOG_CANCEL;
				AccessibleCloud4AllLoginDialog.this.cancel();
			}
		});

		
		setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface arg0) {
				//Do nothing
			}
		});
	}

	public int getExitCode()
	{
		return exitCode;
	}
	
	public void setExitCode(int code)
	{
		exitCode = code;
	}
	
	public String getUserId()
	{
		return userIdField.getText().toString();
	}
}
