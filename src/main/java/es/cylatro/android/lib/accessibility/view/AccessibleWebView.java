/*
 * Turns a WebView into a reader driven by keys and speech. After each page finishes loading, the
 * translated script runs in it. From then on, keys, quick menu commands and search reach the page
 * as calls to ma* script functions through runScript. The script answers through the MAJS
 * interface: it speaks text, reports the current position and announces the kind of the next
 * prompt, which the chrome client shows as an accessible dialog. Key handlers, the page clients
 * and the script callbacks share the Back history, the current and saved positions, the jump mode
 * and the last load progress.
 */
package es.cylatro.android.lib.accessibility.view;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import es.cylatro.android.lib.accessibility.R;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenuItem;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.util.AccessibilityApplicationBase;
import es.cylatro.android.lib.accessibility.util.AccessibleActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * WebView read element by element: the script from raw/access_web_js is injected into each loaded
 * page and speaks through the "MAJS" interface, using the speech client of the screen that holds
 * the view. Arrows (and swipes, when touch acts as arrows) move through the page in the current
 * jump mode; the center key (or a double tap) activates the current element.
 */
public class AccessibleWebView extends WebView implements AccessibleView, AccessibleNavigationView
{
	/** Jump modes; 50 moves through every element of the page */
	public static final int JUMP_ELEMENTS = 50;
	/**
	 * Each value is sent unchanged as the second argument of maMove, so it must match what the
	 * injected script expects for that mode.
	 */
	public static final int JUMP_LINKS = 51;
	public static final int JUMP_HEADINGS = 52;
	public static final int JUMP_FORMS = 53;
	public static final int JUMP_LISTS = 54;
	public static final int JUMP_TABLES = 55;
	public static final int JUMP_WORDS = 56;
	public static final int JUMP_CHARACTERS = 57;

	/** Order of the navigation mode toggle, and the name spoken for each mode */
	private static final int[] NAVIGATION_MODES = { JUMP_ELEMENTS, JUMP_LINKS, JUMP_HEADINGS, JUMP_FORMS, JUMP_LISTS, JUMP_TABLES, JUMP_WORDS, JUMP_CHARACTERS };
	/**
	 * This array is indexed in parallel with NAVIGATION_MODES. Both arrays must keep the same
	 * length and order, or toggleNavigationMode speaks the wrong name.
	 */
	private static final int[] NAVIGATION_NAMES = { R.string.access_web_jumpparagraph, R.string.access_webview_navitoggle_links, R.string.access_webview_navitoggle_headings,
			R.string.access_webview_navitoggle_forms, R.string.access_webview_navitoggle_lists, R.string.access_webview_navitoggle_tables,
			R.string.access_webview_navitoggle_words, R.string.access_webview_navitoggle_characters };

	/** Quick menu commands of this view */
	public static final int COMMAND_NAVI_TOP = 21001;
	/**
	 * The command ids form one unbroken range from 21001 to 21006. onHandleQuickMenuOptionSelected
	 * stops speech only for ids inside that range, so a new command has to stay inside it.
	 */
	public static final int COMMAND_NAVI_BOTTOM = 21002;
	public static final int COMMAND_READ_FROMTOP = 21003;
	public static final int COMMAND_READ_FROMCURRENTPOSITION = 21004;
	public static final int COMMAND_READ_TITLE = 21005;
	public static final int COMMAND_READ_SUMMARY = 21006;

	/** Prompt types the script announces before calling prompt() */
	private static final int PROMPT_PASSWORD = 1;
	/**
	 * The type is set by the script through setPromptType and read once by onJsPrompt, which then
	 * resets it to 0, a plain single-line prompt.
	 */
	private static final int PROMPT_MULTILINE = 2;

	/**
	 * This agent is sent only while desktop view is forced; setting null restores the WebView's
	 * default agent.
	 */
	private static final String DESKTOP_USER_AGENT = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36";

	/** Translated script, kept for every view of the process */
	private static String translatedScript = null;

	/*
	 * Loads raw/access_web_js and replaces each "@string/name" in it with that string as a JavaScript
	 * literal. The result is kept; forceReload translates the file again.
	 */
	public static synchronized String TranslateJavaScriptFile(Context context, boolean forceReload)
	{
		// The cached script is returned unless a reload is forced. After a failed first
		// translation the value stays null, so every later call tries again.
		if ((translatedScript != null) && (forceReload == false))
			return translatedScript;

		try
		{
			InputStream in = context.getResources().openRawResource(R.raw.access_web_js);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			// The whole raw file is copied into memory. The loop ends when read returns -1 at the
			// end of the stream, and also on a read of 0.
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
			in.close();

			// The bytes are decoded as UTF-8. A name is made only of word characters, so
			// "@string/abc.def" matches just "abc".
			Matcher m = Pattern.compile("@string/(\\w+)").matcher(out.toString("UTF-8"));
			StringBuffer script = new StringBuffer();
			while (m.find())
			{
				int id = context.getResources().getIdentifier(m.group(1), "string", context.getPackageName());
				// An unknown name falls back to its own text. A missing resource therefore leaves
				// the bare name quoted in the script instead of failing the translation.
				String text = (id != 0) ? context.getString(id) : m.group(1);
				// JSONObject.quote wraps the text in double quotes and escapes quotes, backslashes
				// and control characters, so He said "hi" becomes "He said \"hi\"", a valid
				// JavaScript literal. quoteReplacement keeps any '$' or '\' in that literal from
				// being read as group references.
				m.appendReplacement(script, Matcher.quoteReplacement(JSONObject.quote(text)));
			}
			m.appendTail(script);
			translatedScript = script.toString();
		}
		catch (Exception e)
		{
			// On any failure, the earlier cached value (or null) is returned. onPageFinished runs
			// nothing while the result is null.
			Log.e("MAJS", "TranslateJavaScriptFile: " + e);
		}

		return translatedScript;
	}

	/*
	 * Constructor
	 */
	public AccessibleWebView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// The context is kept for strings and for getScreen, which unwraps it to reach the
		// AccessibleActivity that owns the speech client.
		this.context = context;

		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);

		// The injected script can speak, report its position and set the prompt type only through
		// this name, so the name must match the one the script calls.
		addJavascriptInterface(new ScriptInterface(), "MAJS");
		setWebViewClient(new PageClient());
		setWebChromeClient(new ChromeClient());
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	public void setWebListener(AccessibleWebViewListener listener)
	{
		this.listener = listener;
	}

	public void setJavaScriptFile(String script)
	{
		this.javaScriptFile = script;
	}

	/*
	 * Loads an address the user asked for: it is recorded in the view's history
	 */
	public void loadUrlCF(String url)
	{
		// The address is recorded before loading so that Back can return to it. An address equal
		// to the last entry is not added twice.
		addToHistory(url);

		SpeechClient speaker = getSpeaker();
		if (speaker != null)
			speaker.stop(20);

		loadUrl(url);
	}

	@Override
	public void stopLoading()
	{
		// A load counts as active while progress is below 100. onPageStarted sets it to 0 and
		// onPageFinished sets it to 100, so the cancel message is spoken only for a load in
		// flight.
		boolean wasLoading = (progress < 100);
		super.stopLoading();

		SpeechClient speaker = getSpeaker();
		if (wasLoading && (speaker != null))
			speaker.speak(20, context.getString(R.string.access_web_canceldownload));
	}

	/*
	 * Implement AccessibleView: the page title, then the current element
	 */
	public void speak(int speechMode)
	{
		SpeechClient speaker = getSpeaker();
		if (speaker != null)
		{
			String title = getTitle();
			// An empty or missing title falls back to the no-title string; the view's own name is
			// spoken after it.
			speaker.speak(speechMode, ((title != null) && (title.length() > 0)) ? title : context.getString(R.string.access_webview_notitle));
			speaker.speak(speechMode, context.getString(R.string.access_webview_name));
		}
		// The script call runs even without a speaker; whatever the script says comes back through
		// MAJS, which checks for a speaker again.
		runScript("maReadCurrent(false)");
	}

	public void readFromCurrentPosition()
	{
		runScript("maReadFrom(false)");
	}

	public void readCurrentElement()
	{
		runScript("maReadCurrent(false)");
	}

	public int getJumpMode()
	{
		return jumpMode;
	}

	public void setJumpMode(int mode)
	{
		jumpMode = mode;
	}

	/*
	 * Drops the last address of the view's history (a navigation that turned out to be a download)
	 */
	public void removeLastFromHistory()
	{
		// Nothing happens when the history is empty.
		if (history.size() > 0)
			history.removeElementAt(history.size() - 1);
	}

	/*
	 * Element that had the focus when the last link was followed
	 */
	public int getCurrentFocusSaved()
	{
		return currentFocusSaved;
	}

	/*
	 * Moves back to the element saved when the last link was followed
	 */
	public void setCurrentFocusSaved()
	{
		// The Java copy of the position is updated at once instead of waiting for the script to
		// report it through setPosition.
		currentFocus = currentFocusSaved;
		runScript("maSetFocus(" + currentFocusSaved + ")");
	}

	public void startSearch(String text)
	{
		SpeechClient speaker = getSpeaker();
		if (speaker != null)
		{
			speaker.stop(20);
			speaker.speak(20, context.getString(R.string.access_web_searchstarted));
		}
		// The text is quoted as a JavaScript string literal, so quotes and backslashes in the
		// search stay part of the string.
		runScript("maSearch(" + JSONObject.quote(text) + ")");
	}

	public boolean getUseBackButton()
	{
		return useBackButton;
	}

	public void setUseBackButton(boolean use)
	{
		useBackButton = use;
	}

	public void setForceDesktopView(boolean force)
	{
		WebSettings settings = getSettings();
		// When desktop view is turned off, null restores the default agent. Wide viewport and
		// overview mode follow the same flag.
		settings.setUserAgentString(force ? DESKTOP_USER_AGENT : null);
		settings.setUseWideViewPort(force);
		settings.setLoadWithOverviewMode(force);
	}

	@SuppressWarnings("deprecation")
	public void setSingleColumn(boolean singleColumn)
	{
		// SINGLE_COLUMN is a deprecated layout, hence the suppressed warning.
		getSettings().setLayoutAlgorithm(singleColumn ? WebSettings.LayoutAlgorithm.SINGLE_COLUMN : WebSettings.LayoutAlgorithm.NORMAL);
	}

	public void setTouchAsArrows(boolean touchAsArrows)
	{
		this.touchAsArrows = touchAsArrows;
	}

	public void setZoomScale(float scale)
	{
		// Text zoom is a whole percentage: a scale of 1.25 becomes 125, and 0.904 rounds to 90.
		getSettings().setTextZoom(Math.round(scale * 100));
	}

	@Override
	public void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect)
	{
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

		// The view announces itself only on a real focus gain whose direction is not
		// FOCUS_NO_SPEAK, and only while isNonMASystemAccessibilityTouchActive reports false.
		if (gainFocus && (direction != FOCUS_NO_SPEAK) && (AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(context) == false))
		{
			SpeechClient speaker = getSpeaker();
			if (speaker != null)
				speaker.stop(10);
			speak(10);
		}
	}

	/*
	 * The reader owns the arrows, the center key and Enter before the page gets them; Back returns to
	 * the previous address of the view's history while the back button is in use
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Both the down and the up event of the keys handled here are consumed, so the page sees
		// neither; only the down event acts.
		boolean down = (event.getAction() == KeyEvent.ACTION_DOWN);
		switch (event.getKeyCode())
		{
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if (down)
					move(1);
				return true;

			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_LEFT:
				if (down)
					move(-1);
				return true;

			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				if (down)
					runScript("maActivate()");
				return true;

			case KeyEvent.KEYCODE_BACK:
				// Back acts only when the history has more than one address. For example, [a, b,
				// c] drops c and loads b, leaving [a, b]. With a single entry, or while the back
				// button is not in use, the key falls through to the WebView.
				if (down && useBackButton && (history.size() > 1))
				{
					history.removeElementAt(history.size() - 1);
					loadUrl(history.lastElement());
					return true;
				}
				break;
		}

		return super.dispatchKeyEvent(event);
	}

	/*
	 * Touch navigation: with touch as arrows the swipes are left to the input manager, which turns
	 * them into arrow keys; otherwise vertical swipes scroll the page (two fingers: to the end)
	 */
	public boolean onTouchScrollDown(int fingers)
	{
		if (touchAsArrows)
			return false;
		// With one finger the page scrolls by one screen. With two or more fingers, true asks
		// pageDown and pageUp to jump to the bottom or top of the page.
		pageDown(fingers > 1);
		return true;
	}

	public boolean onTouchScrollUp(int fingers)
	{
		if (touchAsArrows)
			return false;
		pageUp(fingers > 1);
		return true;
	}

	public boolean onTouchScrollLeft(int fingers)
	{
		// Horizontal swipes are never handled by this view, whatever the touch setting.
		return false;
	}

	public boolean onTouchScrollRight(int fingers)
	{
		return false;
	}

	/*
	 * A tap is left to the input manager, which sends the center key that activates the element
	 */
	public boolean onTouchAction()
	{
		return false;
	}

	/*
	 * Cycles the jump mode and speaks its name
	 */
	public void toggleNavigationMode()
	{
		int i = 0;
		// The loop finds the index of the current mode. If the mode is not in the list, for
		// example after setJumpMode with another value, i ends at the length and the next step
		// wraps to 0, so JUMP_ELEMENTS is chosen.
		while ((i < NAVIGATION_MODES.length) && (NAVIGATION_MODES[i] != jumpMode))
			i++;
		// The order wraps around: JUMP_CHARACTERS at index 7 gives (7 + 1) % 8 = 0, which is
		// JUMP_ELEMENTS again.
		i = (i + 1) % NAVIGATION_MODES.length;
		jumpMode = NAVIGATION_MODES[i];

		SpeechClient speaker = getSpeaker();
		if (speaker != null)
		{
			speaker.stop(20);
			speaker.speak(20, context.getString(NAVIGATION_NAMES[i]));
		}
	}

	public void populateQuickMenu(AccessibleOptionsMenu menu)
	{
		// Id -1 is used for the two submenu headers. onHandleQuickMenuOptionSelected returns false
		// for it, so only their children act as commands.
		AccessibleOptionsMenuItem navigation = menu.addOption(-1, context.getString(R.string.access_quickmenu_web_navigatiopagename));
		navigation.addOption(COMMAND_NAVI_TOP, context.getString(R.string.access_quickmenu_web_navigatiotop));
		navigation.addOption(COMMAND_NAVI_BOTTOM, context.getString(R.string.access_quickmenu_web_navigatiobottom));
		AccessibleOptionsMenuItem read = menu.addOption(-1, context.getString(R.string.access_quickmenu_web_readpagename));
		read.addOption(COMMAND_READ_FROMTOP, context.getString(R.string.access_quickmenu_web_readfromtop));
		read.addOption(COMMAND_READ_FROMCURRENTPOSITION, context.getString(R.string.access_quickmenu_web_readfromcurrentposition));
		read.addOption(COMMAND_READ_TITLE, context.getString(R.string.access_quickmenu_web_readtitle));
		read.addOption(COMMAND_READ_SUMMARY, context.getString(R.string.access_quickmenu_web_readsummary));
	}

	public boolean onHandleQuickMenuOptionSelected(int id)
	{
		SpeechClient speaker = getSpeaker();
		// Speech is cut only for this view's own commands, so ids meant for other handlers leave
		// current speech untouched.
		if ((speaker != null) && (id >= COMMAND_NAVI_TOP) && (id <= COMMAND_READ_SUMMARY))
			speaker.stop(20);

		switch (id)
		{
			case COMMAND_NAVI_TOP:
				// Position 0 is the first element of the page; -1 asks the script for the last
				// one.
				runScript("maSetFocus(0)");
				break;
			case COMMAND_NAVI_BOTTOM:
				runScript("maSetFocus(-1)");
				break;
			case COMMAND_READ_FROMTOP:
				// true reads from the top of the page, while readFromCurrentPosition passes false
				// to read from the current element.
				runScript("maReadFrom(true)");
				break;
			case COMMAND_READ_FROMCURRENTPOSITION:
				readFromCurrentPosition();
				break;
			case COMMAND_READ_TITLE:
				String title = getTitle();
				if (speaker != null)
					speaker.speak(20, ((title != null) && (title.length() > 0)) ? title : context.getString(R.string.access_webview_notitle));
				break;
			case COMMAND_READ_SUMMARY:
				runScript("maSummary()");
				break;
			default:
				// An unknown id returns false so that another handler can take it.
				return false;
		}
		return true;
	}

	public boolean onBrailleCommand(int id, int type)
	{
		// Braille commands are never handled by this view.
		return false;
	}

	/*
	 * Moves to the next (1) or previous (-1) element of the current jump mode
	 */
	private void move(int direction)
	{
		// For example, moving back by headings sends maMove(-1,52).
		runScript("maMove(" + direction + "," + jumpMode + ")");
	}

	private void runScript(String script)
	{
		// evaluateJavascript exists from KITKAT on; older versions run the code as a javascript:
		// URL instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			evaluateJavascript(script, null);
		else
			loadUrl("javascript:" + script);
	}

	private void addToHistory(String url)
	{
		// Only consecutive duplicates are dropped: a, b, a is kept as three entries, while a, a
		// becomes one.
		if ((history.size() == 0) || !history.lastElement().equals(url))
			history.addElement(url);
	}

	/*
	 * The screen (activity) holding the view, also from a dialog's themed context
	 */
	private Activity getScreen()
	{
		Context c = context;
		// ContextWrapper layers are peeled off until an AccessibleActivity appears. A context that
		// is no wrapper ends the walk and gives null.
		while ((c instanceof ContextWrapper) && !(c instanceof AccessibleActivity))
			c = ((ContextWrapper) c).getBaseContext();
		return (c instanceof AccessibleActivity) ? (Activity) c : null;
	}

	private SpeechClient getSpeaker()
	{
		Activity screen = getScreen();
		// Without such a screen there is no speaker, and every speaking path in the view then
		// stays silent.
		return (screen != null) ? ((AccessibleActivity) screen).getSpeechClient() : null;
	}

	/*
	 * Calls from the injected script (on the script's thread)
	 */
	private class ScriptInterface
	{
		@JavascriptInterface
		public void speak(String text, boolean flush)
		{
			// Calls here do not come on the UI thread. currentFocus and promptType, which these
			// methods write, are volatile so the UI thread sees the new values.
			SpeechClient speaker = getSpeaker();
			if (speaker != null)
			{
				// With flush, current speech is stopped before the new text is spoken.
				if (flush)
					speaker.stop(20);
				speaker.speak(20, text);
			}
		}

		@JavascriptInterface
		public void setPosition(int position)
		{
			// The script reports each move. The value is copied to currentFocusSaved when a link
			// is followed and is reset to 0 when a new page starts.
			currentFocus = position;
		}

		@JavascriptInterface
		public void setPromptType(int type)
		{
			promptType = type;
		}
	}

	private class PageClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// A followed link: remember where the reading was, in case it is a download
			currentFocusSaved = currentFocus;
			// Returning false lets the WebView load the address itself, after it has been added to
			// the Back history.
			addToHistory(url);
			return false;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// A new page starts at progress 0, which makes stopLoading treat it as loading, and
			// reading starts again at the first element.
			progress = 0;
			currentFocus = 0;
			if (listener != null)
				listener.showProgressBar();

			SpeechClient speaker = getSpeaker();
			if (speaker != null)
				speaker.speak(20, context.getString(R.string.access_web_downloadingpage));
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			progress = 100;
			// A script given through setJavaScriptFile takes precedence. Otherwise the shared
			// translation is fetched once and then kept in this view.
			if (javaScriptFile == null)
				javaScriptFile = TranslateJavaScriptFile(context, false);
			// The script is run again after every finished page, because each load replaces the
			// document it was injected into.
			if (javaScriptFile != null)
				runScript(javaScriptFile);

			if (listener != null)
			{
				listener.hideProgressBar();
				listener.onWebPageCompleted();
			}
		}

		@Override
		@SuppressWarnings("deprecation")
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			SpeechClient speaker = getSpeaker();
			// The WebView's own error description is what gets announced.
			if (speaker != null)
				speaker.speakAnnounce(20, description);

			// Let the user type another address
			if (listener != null)
				listener.showAddressBar();
		}
	}

	private class ChromeClient extends WebChromeClient
	{
		@Override
		public void onProgressChanged(WebView view, int newProgress)
		{
			// The listener answers true when loading progress must not be spoken
			if ((listener != null) && (listener.updateProgress(newProgress) == false) && (newProgress < 100) && ((newProgress / 25) > (progress / 25)))
			{
				SpeechClient speaker = getSpeaker();
				if (speaker != null)
					speaker.speak(1, newProgress + "%");
			}
			// Progress is stored even when nothing is spoken, so each call compares with the last
			// reported value. Going from 10 to 30 crosses from quarter 0 to quarter 1 and says
			// "30%"; going from 30 to 45 stays in quarter 1 and is silent. Nothing is spoken
			// without a listener, or at 100.
			progress = newProgress;
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result)
		{
			Activity screen = getScreen();
			// Without an accessible screen, returning false leaves the prompt to the WebView's
			// default handling.
			if (screen == null)
				return false;

			// The dialog is handed the JsPromptResult of the script's prompt() call. The announced
			// type chooses password or multi-line input.
			new AccessibleWebViewPrompt(screen, message, defaultValue, promptType == PROMPT_PASSWORD, promptType == PROMPT_MULTILINE, result).show();
			// promptType is reset so the next prompt is plain unless the script announces a type
			// again.
			promptType = 0;
			return true;
		}
	}

	/*
	 * Member variables
	 */
	private Context context = null;
	/**
	 * The listener gets progress bar, page completion and address bar requests. It may stay null,
	 * and every use checks for that.
	 */
	private AccessibleWebViewListener listener = null;
	/**
	 * This is the script run after each page; it stays null until it is set or first translated.
	 */
	private String javaScriptFile = null;
	/**
	 * The view starts in element mode, which setJumpMode and toggleNavigationMode change.
	 */
	private int jumpMode = JUMP_ELEMENTS;
	private volatile int currentFocus = 0;
	/**
	 * This is a copy of currentFocus taken when a link is followed, read back by
	 * getCurrentFocusSaved and setCurrentFocusSaved.
	 */
	private int currentFocusSaved = 0;
	private volatile int promptType = 0;
	/**
	 * 100 means no load in progress. The field starts there so that stopLoading on a fresh view
	 * says nothing.
	 */
	private int progress = 100;
	private boolean useBackButton = false;
	/**
	 * Touch acts as arrows by default, so vertical swipes are left to the caller until this is
	 * turned off.
	 */
	private boolean touchAsArrows = true;
	/**
	 * The Back history holds addresses with the newest last. Vector synchronizes each addition and
	 * removal.
	 */
	private Vector<String> history = new Vector<String>();
}
