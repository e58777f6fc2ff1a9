package es.cylatro.android.app.ma.email;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import es.cylatro.android.app.ma.R;
import es.cylatro.android.lib.accessibility.activity.AccessibleListActivity;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.util.StringUtils;
import es.cylatro.android.lib.accessibility.view.AccessibleDialog;
import es.cylatro.android.lib.accessibility.view.AccessibleWebView;

import java.io.IOException;

import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;

public class MAEmailViewDialog extends AccessibleDialog {
	
	// IDs used to identify the button pressed
	public static final int BUTTON_REPLY = 1;
	public static final int BUTTON_REPLY_ALL = 2;
	public static final int BUTTON_PREVIOUS = 3;
	public static final int BUTTON_NEXT = 4;
	public static final int BUTTON_DELETE = 5;
	public static final int BUTTON_FORWARD = 6;
	
	// Attribute holding the button pressed that launched the dialog dismissed event
	private int button = 0;
	
	private Context context = null;
	private Thread messageComposer = null;

	public MAEmailViewDialog(Context context, Message m) {
		super(context);
		this.context = context;

		setContentView(R.layout.email_view);
    	
    	((Button)findViewById(R.id.email_view_reply_button)).setOnClickListener(new ReplyButtonListener());
    	((Button)findViewById(R.id.email_view_reply_all_button)).setOnClickListener(new ReplyAllButtonListener());
    	((Button)findViewById(R.id.email_view_previous_button)).setOnClickListener(new PreviousMessageButtonListener());
    	((Button)findViewById(R.id.email_view_next_button)).setOnClickListener(new NextMessageButtonListener());
    	// The dialog opens on the message, which the web view reads
    	setFocusOnShow(findViewById(R.id.email_view_webview));
		
    	currentMessage = m;
    	
    	messageComposer = new Thread(new MessageComposer(context, m));
    	messageComposer.start();
	}

	@Override
	public boolean onQuickMenuShow(AccessibleOptionsMenu quickMenu) {
		quickMenu.addOption(MAEmailActivity.COMMAND_REPLY, context.getString(R.string.email_command_reply));
		quickMenu.addOption(MAEmailActivity.COMMAND_REPLY_ALL, context.getString(R.string.email_command_reply_all));
		quickMenu.addOption(MAEmailActivity.COMMAND_MARK_AS, context.getString(R.string.email_command_mark_as) + " " + context.getString(R.string.email_unread));
		quickMenu.addOption(MAEmailActivity.COMMAND_PREVIOUS_EMAIL, context.getString(R.string.email_command_previous));
		quickMenu.addOption(MAEmailActivity.COMMAND_NEXT_EMAIL, context.getString(R.string.email_command_next));
		quickMenu.addOption(MAEmailActivity.COMMAND_DELETE_EMAIL, context.getString(R.string.email_command_delete_email));
    	super.onQuickMenuShow(quickMenu);
		return true;
	}

	@Override
	public void onQuickMenuOptionSelected(int id) {
		switch(id) {
		case MAEmailActivity.COMMAND_REPLY:
			reply();
			break;
		case MAEmailActivity.COMMAND_REPLY_ALL:
			replyAll();
			break;
		case MAEmailActivity.COMMAND_FORWARD:
			forward();
			break;
		case MAEmailActivity.COMMAND_PREVIOUS_EMAIL:
			previousMessage();
			break;
		case MAEmailActivity.COMMAND_NEXT_EMAIL:
			nextMessage();
			break;
		case MAEmailActivity.COMMAND_DELETE_EMAIL:
			deleteMessage();
			break;
		case MAEmailActivity.COMMAND_MARK_AS:
			markAsUnread();
			break;
		}
	}

	@Override
	public void onQuickMenuDismissed() {
	}

	public int getButton() {
		return button;
	}

	public void setButton(int button) {
		this.button = button;
	}

    private class ReplyButtonListener implements View.OnClickListener {
    	@Override
    	public void onClick(View v) {
       		reply();
    	}
    }
    
    void reply() {
    		button = BUTTON_REPLY;
    		dismiss();
    }
    
    private class ReplyAllButtonListener implements View.OnClickListener {
    	@Override
    	public void onClick(View v) {
       		replyAll();
    	}
    }
    
    void replyAll() {
    	button = BUTTON_REPLY_ALL;
    	dismiss();
    }
 
    void forward() {
    	button = BUTTON_FORWARD;
    	dismiss();
    }
    
    private class PreviousMessageButtonListener implements View.OnClickListener {
    	@Override
    	public void onClick(View v) {
       		previousMessage();
    	}
    }
    
    void previousMessage() {
    	button = BUTTON_PREVIOUS;
    	dismiss();
    }

    void markAsUnread() {
    	try {
    		currentMessage.setFlag(Flags.Flag.SEEN, false);
    	} catch (MessagingException e) {
    		e.printStackTrace();
    	}
    }

    void deleteMessage() {
    	button = BUTTON_DELETE;
    	dismiss();
    }
    
    private class NextMessageButtonListener implements View.OnClickListener {
    	@Override
    	public void onClick(View v) {
       		nextMessage();
    	}
    }

    void nextMessage() {
    	button = BUTTON_NEXT;
    	dismiss();
    }
    
    Message currentMessage = null;

    private static String escapeHtml(String text) {
    	if (text == null)
    		return null;
    	return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public final class MessageComposer implements Runnable {
    	private Context context = null;
    	private Message message = null;
    	
		MessageComposer(Context context, Message message) {
			this.context = context;
			this.message = message;
		}
		
		public void run() {
			((AccessibleListActivity)getOwnerActivity()).getSpeechClient().stop(10000);
			((AccessibleListActivity)getOwnerActivity()).getSpeechClient().speak(10000, 
					context.getString(R.string.email_opening_message));

			getOwnerActivity().runOnUiThread(new MAEmailActivity.MAProgressDialog(context, MAEmailActivity.MAProgressDialog.SHOW,
					context.getString(R.string.email_opening_message) + ", " + context.getString(R.string.email_please_wait)));
			
			String data = new String();
			data = "<HTML><HEAD></HEAD>";
			data = data + "<BODY>";
			try {
				data = data + "<table bgcolor=\"#EEEEEE\">";
				data = data + "<tr>";
				data = data + "<td colspan=\"2\">";
				data = data + "<font face=\"verdana\" size=\"2\"><b>";
		    	data = data + context.getString(R.string.email_from) + ": " + escapeHtml(MAEmailUtils.getAddressListString(message.getFrom()));
				data = data + "</b></font>";
				data = data + "<br>";
				data = data + "</td>";
				data = data + "</tr>";
				data = data + "<tr>";
				data = data + "<td>";
				data = data + "<font face=\"verdana\" size=\"2\">";
			    data = data + "<b>" + context.getString(R.string.email_to) + ": </b>";
			    data = data + escapeHtml(MAEmailUtils.getAddressListString(message.getRecipients(Message.RecipientType.TO))); 
				data = data + "</font>";
				data = data + "</td>";
				data = data + "<td>";
				data = data + "<font face=\"verdana\" size=\"2\">";
			    data = data + StringUtils.getEventFriendlyString(context, message.getReceivedDate().getTime());
				data = data + "</font>";
				data = data + "</td>";
				data = data + "</tr>";
				data = data + "<tr>";
				data = data + "<td colspan=\"2\">";
				data = data + "<font face=\"verdana\" size=\"2\">";
			    data = data + "<b>" + context.getString(R.string.email_cc) + ": </b>";
			    data = data + escapeHtml(MAEmailUtils.getAddressListString(message.getRecipients(Message.RecipientType.CC))); 
				data = data + "</font>";
				data = data + "</td>";
				data = data + "</tr>";
				data = data + "<tr>";
				data = data + "<td colspan=\"2\">";
				data = data + "<font face=\"verdana\" size=\"2\"><b>";
		    	data = data + context.getString(R.string.email_subject) + ": " + escapeHtml(message.getSubject());
				data = data + "</b></font>";
				data = data + "<br>";
				data = data + "</td>";
				data = data + "</tr>";
				data = data + "</table>";
				data = data + "<br>";
				try {
					data = data + extractMessageParts(message.getContent());
				} catch(IOException e) {
					e.printStackTrace();
				}
				data = data + "</BODY></HTML>";
				
				// The web view is used only from the UI thread
				final String html = data;
				getOwnerActivity().runOnUiThread(new Runnable() {
					public void run() {
						AccessibleWebView webview = (AccessibleWebView)findViewById(R.id.email_view_webview);
						webview.clearView();
						webview.loadData(html, "text/html; charset=UTF-8", null);
						webview.setSingleColumn(true);
					}
				});
				
				// Mark the message as read
				message.setFlag(Flags.Flag.SEEN, true);			
			} catch (MessagingException e) {
				e.printStackTrace();
			}
			
			getOwnerActivity().runOnUiThread(new MAEmailActivity.MAProgressDialog(context, MAEmailActivity.MAProgressDialog.HIDE, ""));	
		}

		public String extractMessageParts(Object content) {
			String data = "";
			if(content instanceof String) {
				data = (String)content;
			} else if(content instanceof MimeMultipart) {
				MimeMultipart multiPart = (MimeMultipart)content;
					
				try {
					// Sometimes there are multiple BodyParts
					for (int i = 0; i < multiPart.getCount(); i++) {
						BodyPart bodyPart = multiPart.getBodyPart(i);
                           if (bodyPart.isMimeType("text/html")) {
	    					    // This is message body
	    					   String sBodyPart = bodyPart.getContent().toString();
	    					    // Escape '%' first so the escapes added below are not encoded again
	    					    sBodyPart = sBodyPart.replace("%", "%25");
	    					    sBodyPart = sBodyPart.replace("#", "%23");
	    					    sBodyPart = sBodyPart.replace("\\", "%5C");
	    					    sBodyPart = sBodyPart.replace("?", "%3f");
	    					    data = data + sBodyPart;
						} else if (bodyPart.isMimeType("multipart/*")) {
							data = data + extractMessageParts(bodyPart.getContent());						}
					}
				} catch (Exception e) {
					e.printStackTrace();				}			
			}
		    
			return data;
		}
    };
}
