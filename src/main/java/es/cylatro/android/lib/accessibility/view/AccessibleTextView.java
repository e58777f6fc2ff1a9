/*
 * A TextView that voices and brailles its text, falling back to the hint when the text is empty,
 * when it gains focus or when a review cursor enters it. The speech, braille and sound clients and
 * the preferences are injected through setters, and each client use is null-checked, so the view
 * works with any of them missing. Focus-driven output is skipped while
 * AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive returns true. The touch,
 * quick-menu and braille-command methods do nothing and return false, and getReviewList returns
 * null.
 */
package es.cylatro.android.lib.accessibility.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import es.cylatro.android.lib.accessibility.braille.BrailleClient;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.reviewcursor.AccessibleReviewCursorElement;
import es.cylatro.android.lib.accessibility.reviewcursor.AccessibleReviewList;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.ui.AccessibilityUIUtils;
import es.cylatro.android.lib.accessibility.util.AccessibilityApplicationBase;
import es.cylatro.android.lib.accessibility.util.SoundManager;

public class AccessibleTextView extends TextView implements AccessibleView, AccessibleReviewCursorElement
{
	/*
	 * Constructor
	 */
	public AccessibleTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
	}

	public void setSoundManager(SoundManager sm)
	{
		this.soundManager = sm;
	}

	public void setSharedPreferences(SharedPreferences prefs)
	{
		this.preferences = prefs;
	}

	/*
	 * Override focus changed member to speak text
	 */
	@Override
	public void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect)
	{
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

		// super.onFocusChanged has already run, so normal focus handling happens even when this
		// check suppresses speech.
		if(AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(this.context) == false)
		{
			if(gainFocus == true)
			{
				// FOCUS_NO_SPEAK passed as the direction moves focus silently, as
				// onReviewCursorLeave does.
				if(direction != AccessibleView.FOCUS_NO_SPEAK)
				{
					if(this.speaker != null)
					{
						if(this.speaker != null)
						{
							// stop is passed 20 for arrow-key focus moves and 10 for any other
							// direction, and the text is then spoken at 10 in both cases.
							if((direction == FOCUS_RIGHT) || (direction == FOCUS_LEFT) || (direction == FOCUS_UP) || (direction == FOCUS_DOWN))
								this.speaker.stop(20);
							else
								this.speaker.stop(10);

							this.speak(10);
						}
					}
				}
			}
		}
	}

	/*
	 * Implement AccessibleView to speak the current text value of the control
	 * 
	 * @see es.cylatro.android.lib.accessibility.view.AccessibleView#speak (int)
	 */
	public void speak(int speechMode)
	{
		if(this.speaker != null)
		{
			// Speaks the text, or the hint when the text is empty; if both are empty, nothing is
			// spoken.
			String sText = this.getText().toString();

			if((sText != null) && (sText.length() > 0))
				this.speaker.speak(speechMode, sText);

			else
			{
				if(this.getHint() != null)
					this.speaker.speak(speechMode, this.getHint().toString());
			}
		}

		// Runs even when no speech client is set, so braille output does not depend on speech.
		this.brailleOut();
	}

	public void brailleOut()
	{
		if(this.brailleClient != null)
		{
			String sText = this.getText().toString();

			// An empty text with a null hint leaves sText empty, and that empty string is still
			// sent and rendered.
			if(sText.length() == 0)
			{
				if(this.getHint() != null)
					sText = this.getHint().toString();
			}

			// Each call resets the start position and renders the single segment added here.
			this.brailleClient.setBrailleStartPosition(1);
			this.brailleClient.add(sText, 3, -1, -1, -1, -1, -1);
			this.brailleClient.render();
		}
	}

	public AccessibleReviewList getReviewList()
	{
		return null;
	}

	public boolean onBrailleCommand(int id, int type)
	{
		return false;
	}

	public void setSpeechClient(SpeechClient sc)
	{
		this.speaker = sc;
	}

	public void setBrailleClient(BrailleClient bc)
	{
		this.brailleClient = bc;
	}

	/*
	 * Touch navigation events: no-op implementation of AccessibleView touch event interface
	 */
	public boolean onTouchScrollDown(int fingers)
	{
		return false;
	}

	public boolean onTouchScrollUp(int fingers)
	{
		return false;
	}

	public boolean onTouchScrollLeft(int fingers)
	{
		return false;
	}

	public boolean onTouchScrollRight(int fingers)
	{
		return false;
	}

	public boolean onTouchAction()
	{
		return false;
	}

	public void populateQuickMenu(AccessibleOptionsMenu menu)
	{
	}

	public boolean onHandleQuickMenuOptionSelected(int id)
	{
		return false;
	}

	/*
	 * Member variables
	 */
	private Context context = null;
	private SoundManager soundManager = null;
	private SpeechClient speaker = null;
	private BrailleClient brailleClient = null;
	private SharedPreferences preferences = null;

	public void onReviewCursorEnter()
	{
		if(this.speaker != null)
		{
			this.speaker.stop(SpeechClient.PRIORITY_REVIEW_CURSOR_ENTER);
			// Unlike speak, this speaks only the text, with no hint fallback.
			this.speaker.speak(SpeechClient.PRIORITY_REVIEW_CURSOR_ENTER, this.getText().toString());
		}

		if(this.soundManager != null)
			this.soundManager.notifyFocusExploreEvent();

		brailleOut();

	}

	public void onReviewCursorLeave()
	{
		// Leaving the review cursor moves real focus here with FOCUS_NO_SPEAK, so onFocusChanged
		// does not speak the text a second time.
		if(isFocusable())
			this.requestFocus(FOCUS_NO_SPEAK);
	}

	public void onReviewCursorDeactivated()
	{
	}

	public void onReviewCursorMove(int x, int y)
	{
	}

	public void onReviewMoveToPosition(int x, int y)
	{
	}

	@Override
	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event)
	{
		// When AccessibilityUIUtils handles the event and returns true, the default TextView
		// dispatch is skipped.
		if(AccessibilityUIUtils.doDefaultPopulateAccessibilityEvent(context, event))
			return true;

		return super.dispatchPopulateAccessibilityEvent(event);
	}
}
