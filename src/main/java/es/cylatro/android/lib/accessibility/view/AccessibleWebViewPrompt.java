/*
 * A dialog that answers a WebView JavaScript prompt. It shows the message as the title and an edit
 * field seeded with the default value, using a multiline layout when enableCR is true. The editor
 * action and the positive button confirm the typed text and dismiss the dialog. The negative
 * button cancels the dialog, and the cancel listener then calls result.cancel. Dismissing does not
 * trigger that listener, so a confirmed prompt is not also cancelled.
 */
package es.cylatro.android.lib.accessibility.view;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsPromptResult;
import android.widget.TextView;

import es.cylatro.android.lib.accessibility.R;

/*
 * Implements a dialog for WebView's JavaScript prompt(...) requests for user input
 */
public class AccessibleWebViewPrompt extends AccessibleDialog
{

	// Declarations
	private JsPromptResult result = null;
	private AccessibleEditView textField = null;
	private AccessibleButton negativeButton = null;
	private AccessibleButton positiveButton = null;

	public AccessibleWebViewPrompt(Context parentActivity, String message, String defaultValue, boolean isPassword, boolean enableCR, JsPromptResult promptResult)
	{
		super(parentActivity);
		this.result = promptResult;

		// Set title
		this.setTitle(message);

		// Set the view
		if(enableCR == false)
			this.setContentView(R.layout.accessibility_webviewprompt_singleline);

		else
			this.setContentView(R.layout.accessibility_webviewprompt_multiline);

		// Locate components and assign listeners
		this.textField = (AccessibleEditView) this.findViewById(R.id.webviewprompt_textfield);
		this.textField.setText(defaultValue);
		// The clients and preferences come from parentActivity, which is supplied by
		// AccessibleDialog.
		this.textField.setSpeechClient(this.parentActivity.getSpeechClient());
		this.textField.setSharedPreferences(this.parentActivity.getSharedPreferences());
		this.textField.setSoundManager(this.parentActivity.getSoundManager());
		this.textField.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
			{
				// Confirms on any editor action id, so Enter or the keyboard's action key submits
				// the text.
				AccessibleWebViewPrompt.this.result.confirm(AccessibleWebViewPrompt.this.textField.getText().toString());
				AccessibleWebViewPrompt.this.dismiss();

				// Consume
				return true;
			}
		});

		if(isPassword)
			this.textField.setInputType(this.textField.getInputType() | InputType.TYPE_TEXT_VARIATION_PASSWORD);

		this.positiveButton = (AccessibleButton) this.findViewById(R.id.webviewprompt_positivebutton);
		this.positiveButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				AccessibleWebViewPrompt.this.result.confirm(AccessibleWebViewPrompt.this.textField.getText().toString());
				AccessibleWebViewPrompt.this.dismiss();
			}
		});
		this.positiveButton.setSpeechClient(this.parentActivity.getSpeechClient());
		this.positiveButton.setSharedPreferences(this.parentActivity.getSharedPreferences());

		this.negativeButton = (AccessibleButton) this.findViewById(R.id.webviewprompt_negativebutton);
		this.negativeButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				AccessibleWebViewPrompt.this.cancel();
			}
		});

		// Every cancel path, whether the negative button or a dialog cancel, reports the prompt as
		// cancelled through result.cancel.
		this.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				AccessibleWebViewPrompt.this.result.cancel();
			}
		});

		this.negativeButton.setSpeechClient(this.parentActivity.getSpeechClient());
		this.negativeButton.setSharedPreferences(this.parentActivity.getSharedPreferences());
	}
}
