package es.cylatro.android.app.ma.sms;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import es.cylatro.android.app.ma.R;
import es.cylatro.android.lib.accessibility.activity.AccessibleStandardActivity;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.view.AccessibleEditView;
import es.cylatro.android.lib.accessibility.view.AccessibleTextView;

import java.util.ArrayList;

/**
 * This is the modal dialog used to create and send text messages.
 * 
 */
public class MASMSComposeDlg extends AccessibleStandardActivity implements MASMSListener {
	/**
	 * Request code used when starting the Contacts Picker
	 */
	private static final int PHONE_PICK_CONTACT = 100;
	/**
	 * Number input text field
	 */
	private AccessibleEditView addressField = null;
	/**
	 * Message body
	 */
	private AccessibleEditView messageField = null;
	/**
	 * Text field to show the current text length
	 */
	private AccessibleTextView smsCharCount = null;
	/**
	 * Helper class used to send SMS messages
	 */
	private MASMSMessage messageSender = null;
	/**
	 * String representing the number of this contact if passed by other activities
	 */
	private String contactNumber = null;
	/**
	 * String representing the body of the message
	 */
	private String body = null;

	/**
	 * Actions to be taken before activity's UI is built.
	 */
	@Override
	protected void ActivityPreInitialize() {
		// Runs before the layout exists, so the passed number and body are only stored here and
		// copied into the fields later in ActivityBuildUI.
		setInitializationIcon(R.drawable.sms_icon);

		// Were a number and a body passed by the calling activity?
		Bundle extras = getIntent().getExtras();
		// A launch without extras leaves contactNumber and body null, which ActivityBuildUI treats
		// as an empty message.
		if (extras != null) {
			contactNumber = extras.getString("phone_number");
			body = extras.getString("body");
		}
	}

	/**
	 * Actions to be taken before the activity kills itself
	 */
	@Override
	public void ActivityDestroy() {
		// The sender is created only in ActivityBuildUI, so it can still be null if the activity
		// is destroyed before the UI was built.
		if (messageSender != null) {
			messageSender.close();
		}
	}

	/**
	 * Build this activity's user interface.
	 */
	@Override
	public void ActivityBuildUI() {
		// Set the application default layout
		setContentView(R.layout.sms_new_message);

		// Create a new Text Message object
		messageSender = new MASMSMessage(this, this);

		addressField = (AccessibleEditView) findViewById(R.id.sms_entry);
		messageField = (AccessibleEditView) findViewById(R.id.sms_message);
		// Show count of current message characters
		smsCharCount = (AccessibleTextView) findViewById(R.id.sms_txtCount);

		// The picker is started by explicit package and class name, so it only resolves while that
		// contacts activity is installed under exactly these names.
		Button bntContacts = (Button) findViewById(R.id.sms_SelectFromContacts);
		bntContacts.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Bring up Contact Picker
				final Intent contactIntent = new Intent();
				contactIntent.setClassName("es.cylatro.android.app.ma.contacts",
						"es.cylatro.android.app.ma.contacts.MAContactsPickerActivity");

				// Set the filter to look for contacts with Phone Numbers
				contactIntent.putExtra("filter", "phone");

				// The reply comes back to onActivityResult, which acts only on this request code.
				startActivityForResult(contactIntent, PHONE_PICK_CONTACT);
			}
		});

		// Pre-populate if passed a phone number and a message body
		if (contactNumber != null && addressField != null)
			addressField.setText(contactNumber);

		// When no body was passed the field is still set to an empty string, so the counter always
		// starts from the field's real length.
		if (body != null && messageField != null) {
			messageField.setText(body);
			smsCharCount.setText("" + messageField.length());
		} else {
			messageField.setText("");
			smsCharCount.setText("" + messageField.length());
		}

		// This code will update edit counter
		messageField.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The count shown is the raw character count of the whole field, not the number of
				// messages it will be split into.
				smsCharCount.setText("" + messageField.length());
			}
		});

		Button button = (Button) findViewById(R.id.sms_SendBtn);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Set the recipients only if the address fields are not empty
				if (addressField != null) {
					String strAddress = addressField.getText().toString();
					// An empty address field leaves the sender's recipients unchanged, so the
					// check below counts whatever recipients it already holds.
					if (strAddress.length() > 0) {
						messageSender.setRecipients(strAddress);
					}
				}
				
				// If there is any recipient then
				if (messageSender.getValidRecipientCount() > 0 && messageField != null) {
					// Get the message
					String strMsg = messageField.getText().toString();

					// If message length is greater than 0 then send the message
					if (strMsg.length() > 0) {
						// The message has to be set before numberOfSMS2Send, which splits this
						// text into parts.
						messageSender.setMessage(strMsg);

						int nSMS2send = messageSender.numberOfSMS2Send();
						// Only a body that spans two or more parts asks for confirmation; for
						// example 3 parts shows "3" followed by the confirmation string.
						if (nSMS2send > 1) {
							// Confirm with the user to send a multi-page message
							accessibleActivityUtil.messageBox(0,
									getString(R.string.sms_activity_name_sms),
									nSMS2send + " " + getString(R.string.sms_confirm_multismssending),
									getString(android.R.string.ok),
									getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface arg0, int arg1) {
											actionSendSMS();
										}
									}, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface arg0, int arg1) {
											// Nothing to be done
										}
									}, true); // Cancelable
						} else {
							// 1 page send want to just do it
							actionSendSMS();
						}
					}
				}
			}
		});

		// Set the cancel button listener to this.cancel()
		final Button cancelButton = (Button) findViewById(R.id.sms_CancelBtn);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// Set the focus to be the address field
		addressField.requestFocus(1234);
	}

	/**
	 * User wishes to send the SMS
	 */
	private void actionSendSMS() {
		if (messageSender.send()) {
			// Disable the send button
			final Button button = (Button) findViewById(R.id.sms_SendBtn);
			// The button stays disabled after a successful send so a second tap cannot send the
			// same text again while the activity waits for onSendSMS.
			button.setEnabled(false);

			SpeechClient speechClient = getSpeechClient();
			if (speechClient != null) {
				// Stopping channel 1 first makes the sending notice replace any speech already in
				// progress.
				speechClient.stop(1);
				speechClient.speak(1, getString(R.string.sms_message_sending));
			}
		} else {
			SpeechClient speechClient = getSpeechClient();
			if (speechClient != null) {
				speechClient.stop(1);
				speechClient.speak(1, getString(R.string.sms_unable_to_send));
			}
		}
	}

	/**
	 * Add a new recipient to the address field.
	 * 
	 * @param strName
	 *            Name of the recipient if known
	 * @param strNumber
	 *            The number of the recipient
	 */
	public void addMessageRecipient(String strName, String strNumber) {
		if (strNumber != null) {
			// The field is looked up again because this can run from onActivityResult.
			addressField = (AccessibleEditView) findViewById(R.id.sms_entry);

			if (addressField != null) {
				// Get the current address field content
				String text = addressField.getText().toString();

				// If the field is empty, just place the number
				if (text.length() == 0) {
					// Several recipients are kept in one field separated by ";", for example
					// "555;666" after picking two contacts.
					text = strNumber;
				} else {
					// Append the number to the existing recipients
					text += ";" + strNumber;
				}

				// Put the new address content into the field
				addressField.setText(text);
			}
		}
	}

	/**
	 * Implementation of interface for call-backs.
	 */
	// This is called when the message is finished sending.
	@Override
	public void onSendSMS(int result) {
		// Every part and recipient reports through the same broadcast; only the first one counts.
		if (isFinishing())
			return;
		String data = "";

		// Indicate whether or not the message was successfully sent
		if (result != Activity.RESULT_OK) {
			SpeechClient sc = getSpeechClient();
			if (sc != null) {
				// This uses channel 10000, unlike the channel 1 used in actionSendSMS.
				sc.speak(10000, getString(R.string.sms_unable_to_send));
			}
		} else {
			// One sent-box row is written per recipient, each with the same body read from the
			// message field.
			ArrayList<String> allNumbers = messageSender.getRecipients();

			for (String number : allNumbers) {
				Log.v("EDIT", "We add: " + number);
				ContentValues values = new ContentValues();

				values.put("address", number);
				values.put("body", messageField.getText().toString());
				// Rows are stored as already read so sent messages are not counted as unread.
				values.put("read", 1);
				getContentResolver().insert(Uri.parse("content://sms/sent"), values);
			}

			SpeechClient sc = getSpeechClient();
			if (sc != null) {
				sc.speak(10000, getString(R.string.sms_message_sent));
			}
		}

		// Clear the fields
		addressField.setText(data);
		// The fields are cleared before finish so onBackPressed sees no composed text and does not
		// ask to discard.
		messageField.setText(data);

		// Close the windons
		finish();
	}

	// This is called when the message is delivered.
	@Override
	public void onDeliverSMS(int result) {
		// Nothing to do here since we don't listen to delivery confirmations
	}

	/**
	 * Activity returned data. Basically we will be there because we called Contacts activity and passing us back the
	 * user chosen information.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PHONE_PICK_CONTACT) {
			if (resultCode == Activity.RESULT_OK) {
				// Name and number come back under the same keys this activity reads from its own
				// launch extras; a null number adds nothing.
				String strName = data.getStringExtra("contact_name");
				String strPhoneNumber = data.getStringExtra("phone_number");
				addMessageRecipient(strName, strPhoneNumber);
			}
		}
	}

	/**
	 * User pressed back button
	 */
	@Override
	public void onBackPressed() {
		// Define actions to be taken when user pressed yes to discard message
		DialogInterface.OnClickListener yesButtonAction = new DialogInterface.OnClickListener() {
			// Calls the superclass directly, since calling onBackPressed here would show the
			// discard prompt again.
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Exists this activity
				MASMSComposeDlg.super.onBackPressed();
			}
		};

		// Is message composed?
		if (addressField.getText().length() > 0 || messageField.getText().length() > 0) {
			// Message composed, verify with user if should discard
			accessibleActivityUtil.messageBox(0, "",
					getString(R.string.sms_confirm_messagediscard), getString(android.R.string.yes),
					getString(android.R.string.no), yesButtonAction, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Nothing to do here
						}
					}, true);
		} else {
			// Nothing composed, just closes this activity
			super.onBackPressed();
		}
	}
}
