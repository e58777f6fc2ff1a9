/*
 * Accessible dialog for writing an email: To, CC, BCC, subject and body fields, with buttons and
 * quick-menu options to send, save as a draft, discard, and pick recipients from the contacts
 * picker. Send and SaveAsDraft copy the field text into string fields, record which action ended
 * the dialog in button, and dismiss, so the caller reads getButton and the getters after
 * dismissal. Discard asks for confirmation only when a field has text. setMsgToEdit fills the
 * fields from an existing javax.mail Message, loading only its plain-text body parts.
 */
package es.cylatro.android.app.ma.email;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import es.cylatro.android.app.ma.R;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.util.AccessibleActivityUtil;
import es.cylatro.android.lib.accessibility.view.AccessibleDialog;

import java.io.IOException;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;

public class MAEmailEditDialog extends AccessibleDialog
{
	/**
	 * Values left in button when the dialog closes; 0 means no action has ended it.
	 */
	public static final int BUTTON_SEND           = 1;
	public static final int BUTTON_SAVE_AS_DRAFT  = 2;
	public static final int BUTTON_DISCARD        = 3;

	/**
	 * Request codes for the contacts picker, telling the owner which field a picked address
	 * belongs to.
	 */
	public static final int EMAIL_PICK_CONTACT_RECIPIENT = 1;
	public static final int EMAIL_PICK_CONTACT_CC        = 2;
	public static final int EMAIL_PICK_CONTACT_BCC       = 3;
	
	private int button;
	
	private Context context;
	
	/**
	 * Copies of the field text, filled by the setters and by backupDialogValues; typing in the
	 * fields does not change them until then.
	 */
	private String sTo;
	private String sCC;
	private String sBCC;
	private String sSubject;
	private String sBody;
	
	/**
	 * Message loaded by setMsgToEdit; this class only stores and returns it.
	 */
	private Message msgToEdit;
	/**
	 * Activity utility used to show the discard confirmation
	 */
	private AccessibleActivityUtil accessibleActivityUtil;
	
	/**
	 * Activity that starts the picker and supplies speech; it is cast to MAEmailActivity, so the
	 * dialog must be owned by one.
	 */
	private Activity owner;
	
	public MAEmailEditDialog(Context context, AccessibleActivityUtil accessibleActivityUtil)
	{
		super(context);
		
		button      = 0;
		// The strings start empty, so the getters return "" rather than null before anything is
		// set.
		this.context     = null;
		sTo         = "";
		sCC         = "";
		sBCC        = "";
		sSubject    = "";
		sBody       = "";
		msgToEdit   = null;
		this.accessibleActivityUtil = null;
		owner       = null;
		
		this.accessibleActivityUtil = accessibleActivityUtil;
		
		this.context = context;
		
		setContentView(R.layout.email_edit);
		
		((Button) findViewById(R.id.email_edit_add_recipient_button)).setOnClickListener(new AddRecipientButtonListener());
		((Button) findViewById(R.id.email_edit_add_cc_button)).setOnClickListener(new AddCCButtonListener());
		((Button) findViewById(R.id.email_edit_add_bcc_button)).setOnClickListener(new AddBCCButtonListener());
		((Button) findViewById(R.id.email_edit_send_button)).setOnClickListener(new SendButtonListener());
		((Button) findViewById(R.id.email_edit_save_as_draft_button)).setOnClickListener(new SaveAsDraftButtonListener());
		((Button) findViewById(R.id.email_edit_discard_button)).setOnClickListener(new DiscardButtonListener());
		
		// The dialog opens on the To field, which is spoken
		setFocusOnShow(findViewById(R.id.email_edit_to));
		
		// Read once at construction; SaveAsDraft, Discard and the add buttons use this value, and
		// cast it to MAEmailActivity for speech.
		owner = getOwnerActivity();
	}
	
	@Override
	public boolean onQuickMenuShow(AccessibleOptionsMenu quickMenu)
	{
		// The label follows the CC field: visible offers to remove CC and BCC, hidden offers to
		// add them. Menu.NONE is 0, so option ids equal the command constants.
		int currentVisibility = ((EditText) findViewById(R.id.email_edit_cc)).getVisibility();
		quickMenu.addOption(ContextMenu.NONE + MAEmailActivity.COMMAND_ADD_CC_BCC,
				currentVisibility == View.VISIBLE ? context.getString(R.string.email_command_remove_cc_bcc) : context.getString(R.string.email_command_add_cc_bcc));
		quickMenu.addOption(ContextMenu.NONE + MAEmailActivity.COMMAND_SEND, context.getString(R.string.email_command_send));
		quickMenu.addOption(ContextMenu.NONE + MAEmailActivity.COMMAND_SAVE_AS_DRAFT, context.getString(R.string.email_command_save_as_draft));
		quickMenu.addOption(ContextMenu.NONE + MAEmailActivity.COMMAND_DISCARD, context.getString(R.string.email_command_discard));
		
		super.onQuickMenuShow(quickMenu);
		return true;
	}
	
	@Override
	public void onQuickMenuOptionSelected(int id)
	{
		// Handle item selection
		switch (id)
		{
			case ContextMenu.NONE + MAEmailActivity.COMMAND_ADD_CC_BCC:
			{
				EditText CC      = (EditText) findViewById(R.id.email_edit_cc);
				Button addCC     = (Button) findViewById(R.id.email_edit_add_cc_button);
				EditText BCC     = (EditText) findViewById(R.id.email_edit_bcc);
				Button addBCC    = (Button) findViewById(R.id.email_edit_add_bcc_button);
				
				// CC visibility alone decides the new state, and all four views follow it; GONE
				// also frees their space in the layout.
				int i = CC.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
				
				CC.setVisibility(i);
				addCC.setVisibility(i);
				BCC.setVisibility(i);
				addBCC.setVisibility(i);

				break;
			}
			
			case ContextMenu.NONE + MAEmailActivity.COMMAND_SEND:
				Send();
				break;
			
			case ContextMenu.NONE + MAEmailActivity.COMMAND_DISCARD:
				Discard();
				break;
			
			case ContextMenu.NONE + MAEmailActivity.COMMAND_SAVE_AS_DRAFT:
				SaveAsDraft();
				break;
		}
	}
	
	@Override
	public void onQuickMenuDismissed()
	{
	}
	
	public int getButton()
	{
		return button;
	}
	
	public void setButton(int button)
	{
		this.button = button;
	}
	
	public void setTo(String sTo)
	{
		this.sTo = sTo;
		
		((EditText) findViewById(R.id.email_edit_to)).setText(sTo);
	}
	
	public void appendTo(String sTo)
	{
		// Starts from what is on screen, not from sTo, so typed edits are kept; To entries join
		// with "," while CC and BCC use ", ", so field "a@x" plus "b@y" gives "a@x,b@y".
		this.sTo = ((EditText) findViewById(R.id.email_edit_to)).getText().toString();
		
		if (this.sTo.length() > 0)
			this.sTo += ",";
		
		this.sTo += sTo;
		
		((EditText) findViewById(R.id.email_edit_to)).setText(this.sTo);
	}
	
	public String getTo()
	{
		return sTo;
	}
	
	public void setCC(String sCC)
	{
		this.sCC = sCC;
		
		((EditText) findViewById(R.id.email_edit_cc)).setText(sCC);
	}
	
	public void appendCC(String sCC)
	{
		this.sCC = ((EditText) findViewById(R.id.email_edit_cc)).getText().toString();
		
		if (this.sCC.length() > 0)
			this.sCC += ", ";
		
		this.sCC += sCC;
		
		((EditText) findViewById(R.id.email_edit_cc)).setText(this.sCC);
	}
	
	public String getCC()
	{
		return sCC;
	}
	
	public void setBCC(String sBCC)
	{
		this.sBCC = sBCC;
		
		((EditText) findViewById(R.id.email_edit_bcc)).setText(sBCC);
	}
	
	public void appendBCC(String sBCC)
	{
		this.sBCC = ((EditText) findViewById(R.id.email_edit_bcc)).getText().toString();
		
		if (this.sBCC.length() > 0)
			this.sBCC += ", ";
		
		this.sBCC += sBCC;
		
		((EditText) findViewById(R.id.email_edit_bcc)).setText(this.sBCC);
	}
	
	public String getBCC()
	{
		return sBCC;
	}
	
	public void setSubject(String sSubject)
	{
		this.sSubject = sSubject;
		
		((EditText) findViewById(R.id.email_edit_subject)).setText(sSubject);
	}
	
	public String getSubject()
	{
		return sSubject;
	}
	
	public void setBody(String sBody)
	{
		this.sBody = sBody;
		
		((EditText) findViewById(R.id.email_edit_body)).setText(sBody);
	}
	
	public String getBody()
	{
		return sBody;
	}
	
	private void backupDialogValues()
	{
		// CC and BCC are read only while visible; when hidden, sCC and sBCC keep the values last
		// set or saved, so text in hidden fields is left out of the getters.
		sTo = ((EditText) findViewById(R.id.email_edit_to)).getText().toString();
		
		int currentVisibility = ((EditText) findViewById(R.id.email_edit_cc)).getVisibility();
		
		if (currentVisibility == View.VISIBLE)
		{
			sCC = ((EditText) findViewById(R.id.email_edit_cc)).getText().toString();
			sBCC = ((EditText) findViewById(R.id.email_edit_bcc)).getText().toString();
		}
		
		sSubject = ((EditText) findViewById(R.id.email_edit_subject)).getText().toString();
		sBody = ((EditText) findViewById(R.id.email_edit_body)).getText().toString();
	}
	
	/**
	 * Collects the plain text of a body: a String is returned as is, and a multipart adds each
	 * text/plain part in order and recurses into nested multiparts, skipping HTML and other parts.
	 * Any other content gives an empty string, and a failure partway keeps the text gathered so
	 * far.
	 */
	private String extractBodyText(Object content)
	{
		String bodyText = "";
		
		if (content instanceof String)
		{
			bodyText = (String)content;
		}
		
		else if (content instanceof MimeMultipart)
		{
			MimeMultipart multipart = (MimeMultipart)content;
		
			try
			{
				for (int i = 0; i < multipart.getCount(); i++)
				{
					BodyPart bodyPart = multipart.getBodyPart(i);
					if (bodyPart.isMimeType("text/plain"))
					{
						bodyText += bodyPart.getContent().toString();
					}
					
					else if (bodyPart.isMimeType("multipart/*"))
					{
						bodyText += extractBodyText(bodyPart.getContent());
					}
				}
			}
			
			catch (MessagingException e)
			{
				e.printStackTrace();
			}
			
	        catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		return bodyText;
	}
	
	/**
	 * Only the views change here; sTo and the other copies stay as they were until
	 * backupDialogValues runs. A failure on a header read stops filling the rest, while an I/O
	 * failure on the body leaves the body empty.
	 */
	public void setMsgToEdit(Message msgToEdit)
	{
		this.msgToEdit = msgToEdit;
		
		if (msgToEdit != null)
		{
			try
			{
				((EditText) findViewById(R.id.email_edit_to)).setText(MAEmailUtils.getAddressListString(msgToEdit.getRecipients(Message.RecipientType.TO)));
				((EditText) findViewById(R.id.email_edit_cc)).setText(MAEmailUtils.getAddressListString(msgToEdit.getRecipients(Message.RecipientType.CC)));
				((EditText) findViewById(R.id.email_edit_bcc)).setText(MAEmailUtils.getAddressListString(msgToEdit.getRecipients(Message.RecipientType.BCC)));
				((EditText) findViewById(R.id.email_edit_subject)).setText(msgToEdit.getSubject());

				String data = new String();
				
				try
				{
					// The body is edited as plain text, so only the text/plain parts are loaded.
					data += extractBodyText(msgToEdit.getContent());
				}
				
				catch (IOException e)
				{
					e.printStackTrace();
				}
						
				((EditText) findViewById(R.id.email_edit_body)).setText(data);
			}
			
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Gathers the HTML parts of a body, recursing into nested multiparts and skipping all else,
	 * and percent-encodes %, #, \ and ? in them. In that order "50%#" becomes "50%25#" and then
	 * "50%25%23"; escaping # first would turn its %23 into %2523.
	 */
	public String extractMessageParts(Object o)
	{
		String data = "";
		if (o instanceof String)
		{
			data = (String)o;
		}
		
		else if (o instanceof MimeMultipart)
		{
			MimeMultipart multiPart = (MimeMultipart)o;
			try
			{

				for (int i = 0; i < multiPart.getCount(); i++)
				{
					BodyPart bodyPart = multiPart.getBodyPart(i);

					if (bodyPart.isMimeType("text/html"))
					{
						// Percent-encode characters the editor would otherwise misparse.
						// The % chars are escaped first so the escape sequences added afterwards are not escaped again.
						String sBodyPart = bodyPart.getContent().toString();
						sBodyPart = sBodyPart.replace(new String("%"),new String("%25"));
						sBodyPart = sBodyPart.replace(new String("#"),new String("%23"));
						sBodyPart = sBodyPart.replace(new String("\\"),new String("%5C"));
						// ? is written as lowercase %3f, unlike the uppercase %23 and %5C.
						sBodyPart = sBodyPart.replace(new String("?"),new String("%3f"));
						data += sBodyPart;
					}
					
					else if (bodyPart.isMimeType("multipart/*"))
					{
						data += extractMessageParts(bodyPart.getContent());
					}
				}
			}
			
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		return data;
	}
	
	public Message getMsgToEdit()
	{
		return msgToEdit;
	}
		
	//*****************************************************************************************
	// Send
	//*****************************************************************************************
	private void Send()
	{
		// Values are captured before dismiss, while the fields still hold the typed text; the
		// activity speaks the result of sending.
		backupDialogValues();
		
		// Set before dismiss so whoever reads getButton after the dialog closes sees BUTTON_SEND.
		button = BUTTON_SEND;
		
		dismiss();
	}

	private class SendButtonListener implements Button.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			Send();
		}
	}
	
	//*****************************************************************************************
	// Save As Draft
	//*****************************************************************************************
	private void SaveAsDraft()
	{
    	((MAEmailActivity) owner).getSpeechClient().speak(10000,
			context.getString(R.string.email_saved_as_draft));
		
		// After the confirmation is spoken, these are the same capture-and-close steps as Send,
		// recording BUTTON_SAVE_AS_DRAFT.
		backupDialogValues();
		
		button = BUTTON_SAVE_AS_DRAFT;
		
		dismiss();
	}
	
	private class SaveAsDraftButtonListener implements Button.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			SaveAsDraft();
		}
	}
	
	//*****************************************************************************************
	// Discard
	//*****************************************************************************************
	private void Discard()
	{
		// An empty dialog is discarded at once; with any text, even in hidden CC or BCC fields,
		// the user must confirm. Choosing no leaves the dialog open and unchanged.
		if (hasContent())
		{
			accessibleActivityUtil.messageBox(
				0,
				"",
				context.getString(R.string.email_are_you_sure_to_discard),
				context.getString(android.R.string.yes),
				context.getString(android.R.string.no),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
				    	((MAEmailActivity) owner).getSpeechClient().speak(10000,
							context.getString(R.string.email_discarded));
						
						// Only the yes branch records the discard and closes the dialog.
						button = BUTTON_DISCARD;
						
						dismiss();
					}
				},
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
					}
					
				},
				true
			);
		}
		
		else
		{
	    	((MAEmailActivity) owner).getSpeechClient().speak(10000,
		    	context.getString(R.string.email_discarded));
			
			button = BUTTON_DISCARD;
			
			dismiss();
		}
	}
	
	private class DiscardButtonListener implements Button.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			Discard();
		}
	}
	
	private boolean hasContent()
	{
		return ((EditText) findViewById(R.id.email_edit_to)).getText().length() != 0 ||
			  ((EditText) findViewById(R.id.email_edit_cc)).getText().length() != 0 || 
			  ((EditText) findViewById(R.id.email_edit_bcc)).getText().length() != 0 ||
			  ((EditText) findViewById(R.id.email_edit_subject)).getText().length() != 0 ||
			  ((EditText) findViewById(R.id.email_edit_body)).getText().length() != 0;
	}
	
	//*****************************************************************************************
	// Backbutton listener
	//*****************************************************************************************
	@Override
	public void onBackPressed()
	{
		// Back goes through the same check as the discard button, so back on a filled dialog asks
		// before dropping the text.
		Discard();
	}
	
	/**
	 * The three add listeners differ only in request code: each opens the contacts picker by class
	 * name with filter set to email, and the owner gets the result tagged with that code.
	 */
	private class AddRecipientButtonListener implements Button.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			Intent contactIntent = new Intent();
			contactIntent.setClassName(owner.getPackageName(), "es.cylatro.android.app.ma.contacts.MAContactsPickerActivity");
			contactIntent.putExtra("filter", "email");
			owner.startActivityForResult(contactIntent, EMAIL_PICK_CONTACT_RECIPIENT);
		}
	}
	
	private class AddCCButtonListener implements Button.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			Intent contactIntent = new Intent();
			contactIntent.setClassName(owner.getPackageName(), "es.cylatro.android.app.ma.contacts.MAContactsPickerActivity");
			contactIntent.putExtra("filter", "email");
			owner.startActivityForResult(contactIntent, EMAIL_PICK_CONTACT_CC);
		}
	}
	
	private class AddBCCButtonListener implements Button.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			Intent contactIntent = new Intent();
			contactIntent.setClassName(owner.getPackageName(), "es.cylatro.android.app.ma.contacts.MAContactsPickerActivity");
			contactIntent.putExtra("filter", "email");
			owner.startActivityForResult(contactIntent, EMAIL_PICK_CONTACT_BCC);
		}
	}
}
