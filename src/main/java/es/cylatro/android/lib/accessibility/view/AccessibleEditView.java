package es.cylatro.android.lib.accessibility.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.text.Editable;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.TextView;

import es.cylatro.android.lib.accessibility.R;
import es.cylatro.android.lib.accessibility.braille.BrailleClient;
import es.cylatro.android.lib.accessibility.manager.AccessibilityInputManager;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenuItem;
import es.cylatro.android.lib.accessibility.reviewcursor.AccessibleReviewCursorElement;
import es.cylatro.android.lib.accessibility.reviewcursor.AccessibleReviewList;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.speech.SpeechClientListener;
import es.cylatro.android.lib.accessibility.text.TextReaderController;
import es.cylatro.android.lib.accessibility.ui.AccessibilityUIUtils;
import es.cylatro.android.lib.accessibility.util.AccessibilityApplicationBase;
import es.cylatro.android.lib.accessibility.util.SoundManager;

/**An accessible edit field that allows to read text by navigating per character / word / sentence / paragraph */
public class AccessibleEditView
             extends                    EditText
             implements                 AccessibleView, AccessibleReviewCursorElement,
                                        SpeechClientListener, AccessibleNavigationView {

    public enum eNavigationType{
        /** Allows linear navigation between characters (next / prev character) */
        NAVIGATION_CHARACTERS,

        /** Allows linear navigation between words (next / prev word) */
        NAVIGATION_WORDS,

        /** Allows linear navigation between sentences (next / prev sentence) */
        NAVIGATION_SENTENCES,

        /** Allows linear navigation between paragraphs (next / prev paragraph) */
        NAVIGATION_PARAGRAPHS
    }

    /**Keyboard echo mode*/
    public enum KeyboardEcho {
        /**No echo at all*/
        eNone,

        /**Characters only*/
        eCharacters,

        /**Words only*/
        eWords,

        /**both characters (instantaneous) and words*/
        eCharactersAndWords
    }

    /**Secret mode for this field*/
    public enum SecretMode {
        /**Say a star as the user types*/
        eSayStar,

        /**Say each one of the characters typed*/
        eSpeakCharacters,

        /**Input remains silent*/
        eSilent
    }

    /**Requests this view to replace the current selection with the provided text.
     * This will affect cursor position.
     * @param text Text to insert in the current cursor position */
    public void insertText (String text, boolean speakText) {
        // The selection may be backwards, so the smaller end is used as the replace start.
        int selStart = this.getSelectionStart();
        int selEnd = this.getSelectionEnd();
        getText().replace(Math.min(selStart, selEnd), Math.max(selStart, selEnd), text, 0, text.length());
        // Updates the baseline right away so the inserted text is never taken for a deletion
        // source.
        oldText = getText().toString();
        // Collapses the selection to its end, leaving the caret after the inserted text.
        this.setSelection(this.getSelectionEnd(), this.getSelectionEnd());
        postInvalidate();
        // Asked to, the whole text is spoken in place of the echo of its last character.
        if (speakText && speaker != null) {
            speaker.stop(20);
            speaker.speak(20, text);
        }
    }

    /**Requests this view to set a custom keyboard echo which
     * overrides any user preference setting
     * @param echo Echo to be set*/
    public void setCustomKeyboardEcho (KeyboardEcho echo) {
        // Custom echo wins over preferences until clearCustomKeyboardEcho is called.
        customKeyboardEcho = echo;
        customKeyboardEchoSet = true;
    }

    /**Clears custom keyboard echo and set the application
     * to take it from user preferences*/
    public void clearCustomKeyboardEcho() {
        customKeyboardEchoSet = false;
    }

    /**Request this view to use provided shared preferences*/
    public void setSharedPreferences (SharedPreferences prefs) {
        preferences = prefs;
    }

    /**Request this view to use provided sound manager*/
    public void setSoundManager (SoundManager soundManager) {
        this.soundManager = soundManager;
    }

    /**Request view to say provided text as a prompt*/
    public void setPrompt (String prompt) {
        this.prompt = prompt;
    }

    private static final int COMMAND_EDIT_SELECTALL         = 20001;
    private static final int COMMAND_EDIT_COPY              = 20002;
    private static final int COMMAND_EDIT_CUT               = 20003;
    private static final int COMMAND_EDIT_PASTE             = 20004;
    private static final int COMMAND_NAVI_TOP               = 20005;
    private static final int COMMAND_NAVI_CHARACTERS        = 20006;
    private static final int COMMAND_NAVI_WORD              = 20007;
    private static final int COMMAND_NAVI_SENTENCES         = 20008;
    private static final int COMMAND_NAVI_BOTTOM            = 20009;
    private static final int COMMAND_READ_FROMTOP           = 20010;
    private static final int COMMAND_READ_FROMCURRENTPOSITION = 20011;
    private static final int COMMAND_READ_CURRENTWORD       = 20012;

    private boolean customKeyboardEchoSet   = false;
    private KeyboardEcho customKeyboardEcho;

    /** Contains the old text. Useful to know which character has been deleted */
    private String                  oldText             = null;

    /** Set to true whenever a del / backspace key is pressed */
    private boolean                 characterDeleted    = false;

    /** Speech client to use for text review */
    private SpeechClient             speaker             = null;

    /** Last line spoken when in review mode */
    private int                     reviewPreviousLine  = -1;

    /** Current navigation type */
    private eNavigationType         navigationType      = eNavigationType.NAVIGATION_CHARACTERS;
    private TextView.OnEditorActionListener actionListener;

    /** Synch identifier issued for the last thing passed to the TTS engine during active reading */
    private String                  speakSynchId        = null;

    /** Context this view is running in */
    private Context                 context             = null;

    /** Shared preferences to read user settings from */
    private SharedPreferences       preferences         = null;

    /** Whether this view allows or not to navigate around the text */
    private boolean                 navigationAllowed   = true;

    /** Prompt to be read when focus is received */
    private String                  prompt              = null;

    /** Sound manager to interact with when operating with accessibility */
    private SoundManager            soundManager        = null;

    private boolean                 supportsInsertText  = true;

    private boolean                 bOnKeyDown = false;

    private class EditTextWatcher implements TextWatcher {

        private EditTextWatcher () {}

        public void afterTextChanged(Editable s) {}

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    };

    /**Constructor
     * @param context Context this control is running into
     * @param attr Attributes set to the EditText field in the layout*/
    public AccessibleEditView (Context context, AttributeSet attr) {
        super(context, attr);
        this.context = context;
        this.addTextChangedListener(new EditTextWatcher());
    }

    /**Focus change callback. This is called when the user uses the TAB or DPAD keys to change focus.
     *
     * Note that it is dropped whenever the Accessibility system is using touch to emulate the keyboard.*/
    @Override
    public void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // All focus speech and the reset are skipped while touch accessibility emulates the
        // keyboard.
        if (!AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(context)) {
            // 1234 is the direction passed by requestFocus(1234) when the review cursor moves
            // focus here. Those callers speak for themselves or stay silent, so nothing is spoken
            // here.
            if (focused && direction != FOCUS_NO_SPEAK) { //1234: focus requested by the review cursor
                if (speaker != null) {
                    // Arrow-key focus moves stop speech with 20, and any other focus change stops
                    // it with 10. The view is then spoken with 10 in both cases.
                    if (direction == View.FOCUS_DOWN || direction == View.FOCUS_LEFT || direction == View.FOCUS_UP || direction == View.FOCUS_RIGHT) {
                        speaker.stop(20);
                    }else
                        speaker.stop(10);
                    speak(10);
                }
            }else if (!focused){
                //When the view loses focus, reset navigation mode
                navigationType = eNavigationType.NAVIGATION_CHARACTERS;
            }
        }
    }

    /**Speaks the contents of this view.
     * This speaks the prompt (or hint), the role of this control
     * and then the text.
     *
     * For a password field, what is spoken depends on the active secret mode.
     * For a single line field with selected text, the selected range is spoken.
     * For a multiple line field, the number of lines and the current line are spoken. */
    @Override
    public void speak (int queue) {
        if (speaker != null) {
            this.getInputType();
            boolean bSingleLine = isSingleLineField();
            String text = this.getText().toString();
            int selStart = this.getSelectionStart();
            int selEnd = this.getSelectionEnd();
            if (prompt != null) //If control has a prompt, speak that
                speaker.speak(queue, prompt);
            else {
                CharSequence hint = this.getHint(); //If control has a placeholder text (hint), speak that
                if (hint != null && hint.length() > 0)
                    speaker.speak(queue, hint.toString());
            }
            if (isPasswordField())
                speaker.speak(queue, context.getString(R.string.access_passwordedit_name));
            else
                speaker.speak(queue, context.getString(R.string.access_edit_name));

            //Describe the edit box on the braille display
            if (brailleClient != null) {
                int flags = 0;
                if (!this.isEnabled())
                    flags = 256; //Disabled state
                brailleClient.setBrailleStartPosition(1);
                brailleClient.appendControl(null, 1, -1, -1, flags, -1, -1, -1, -1, -1);
            }

            // Say-star and silent password fields never speak the text itself. For say star,
            // speakCurrentCharacter speaks one "*" if a character follows the cursor, and silent
            // mode speaks nothing.
            if (isPasswordField() && getSecretMode() != SecretMode.eSpeakCharacters) {
                //Password field in say star or silent mode
                speakCurrentCharacter(queue, 0);
                brailleOutLine(-1, true);
            }else if (bSingleLine) {//This is a single line field
                // Selection start may be after the end when selecting backwards, hence the min/max
                // before substring.
                if (selStart != selEnd) {//If it contains selected text, speak accordingly
                    speaker.speak(queue, this.context.getString(R.string.access_edit_selection));
                    speaker.speak(queue, text.substring(Math.min(selStart, selEnd), Math.max(selStart, selEnd)));
                }else
                    speaker.speak(queue, text);
                brailleOutLine(-1, true);
            }else {//This is a multiple line field
                //Create a runnable so that lines can be obtained once the layout is ready.
                //Speak the number of lines contained in the text field
                final class MultiLineSpeaker implements Runnable {
                    private int     priority    = 0;
                    private boolean moveTop     = false;

                    MultiLineSpeaker (int priority, boolean moveTop) { this.priority = priority; this.moveTop = moveTop;}
                    public void run() {
                        int nLines = getLineCount();
                        String text = getText().toString();
                        if (text != null) {
                            // An empty field or a zero line count speaks neither the count nor a
                            // line, but the Braille line is still refreshed.
                            if (0 < nLines && 0 < text.length()) {
                                // For example, with 3 lines this speaks "3" followed by the plural
                                // lines string.
                                speaker.speak(priority, (nLines) + (nLines > 1 ? context.getString(R.string.access_edit_lines) : context.getString(R.string.access_edit_line)));
                                if (moveTop)
                                    moveToTop();
                                speakCurrentLine(this.priority); //Speak current line
                            }
                            brailleOutLine(-1, true);
                        }
                    }
                };

                //If the text has length but getLineCount() tells no
                //lines, post a delayed runnable. If not, just execute it
                if (this.getText().length() > 0 && this.getLineCount() == 0)
                    this.postDelayed(new MultiLineSpeaker(queue, bAutoMoveToTop) , 100);
                else
                    new MultiLineSpeaker(queue, false).run();
            }
            // Stores what was spoken as the baseline for working out which character a later
            // delete removes.
            oldText = text;
        }
    }

    /** Speaks provided character in an appropriate way if it is a PW control:
     * if it is not a password fields, it will speak the character as it is.
     * If it is a PW field, then it will check whether it is in say star mode,
     * in speak characters mode or in silent mode */
    private void speakChar (int queue, char character, SpeechClient.Properties options) {
        if (speaker != null) {
            if (this.isPasswordField()) {//This is a password field
                SecretMode mode = this.getSecretMode();
                if (mode == SecretMode.eSpeakCharacters)//Speak characters
                    speaker.speak(queue, "" + character, options);
                else if (mode == SecretMode.eSayStar)
                    speaker.speak(queue, "*", options);
            }else//This is a normal field.
                speaker.speak(queue, "" + character, options);
        }
        // Password characters are never written to the log.
        if (!this.isPasswordField())
            Log.i("EDIT", "speakChar: " + character);
    }

    /** Speaks the character next to the cursor
     * @param queue Queue to use
     * @param offset Offset to apply to the current position. A negative value will return the
     * previous character, a positive value the next character.
     * The cursor position is not altered */
    public void speakCurrentCharacter (int queue, int offset) {
        if (speaker != null) {
            int curPos = this.getSelectionEnd() + offset;
            String text = this.getText().toString();
            if (text != null && curPos >= 0 && curPos < text.length())
                speakChar(queue, text.charAt(curPos), null);
        }
    }

    /** Speaks the word at the cursor position */
    public void speakCurrentWord (int queue) {
        if (speaker != null) {
            SecretMode mode = getSecretMode();
            if (isPasswordField() && mode == SecretMode.eSayStar)//This is a password field and secret mode is say star, only a star is spoken
                   speaker.speak(queue, "*");
            else if (!isPasswordField() || (isPasswordField() && mode == SecretMode.eSpeakCharacters)) { //This is either a normal field or a PW mode where the user can browse
                 int curPos = this.getSelectionEnd();
                 String text = this.getText().toString();
                 int nPos = TextReaderController.findCurWordPos(text, curPos);
                 if (nPos != -1)
                     speaker.speak(queue, TextReaderController.getCurWord(text, nPos));
            }
        }
    }

    /** Speaks the sentence at the cursor position */
    public void speakCurrentSentence (int queue) {
        if (speaker != null) {
            SecretMode mode = getSecretMode();
            if (isPasswordField() && mode == SecretMode.eSayStar)//This is a password field and secret mode is say star, only a star is spoken
                   speaker.speak(queue, "*");
            else if (!isPasswordField() || (isPasswordField() && mode == SecretMode.eSpeakCharacters)) { //This is either a normal field or a PW mode where the user can browse
                 int curPos = this.getSelectionEnd();
                 String text = this.getText().toString();
                 int nPos = TextReaderController.findCurSentencePos(text, curPos);
                 if (nPos != -1)
                     speaker.speak(queue, TextReaderController.getCurSentence(text, nPos));
            }
        }
    }

    /**Speaks the paragraph at the cursor position */
    public void speakCurrentParagraph (int queue) {
        if (speaker != null) {
            SecretMode mode = getSecretMode();
            if (isPasswordField() && mode == SecretMode.eSayStar)//This is a password field and secret mode is say star, only a star is spoken
                   speaker.speak(queue, "*");
            else if (!isPasswordField() || (isPasswordField() && mode == SecretMode.eSpeakCharacters)) { //This is either a normal field or a PW mode where the user can browse
                 int curPos = this.getSelectionEnd();
                 String text = this.getText().toString();
                 int nPos = TextReaderController.findCurParagraphPos(text, curPos);
                 if (nPos != -1)
                     speaker.speak(queue, TextReaderController.getCurParagraph(text, nPos));
            }
        }
    }

    /** Selects the prev character and returns whether there was a
     * character available to be selected or not
     * @return true if there was something to be selected, false otherwise */
    public boolean moveToPrevCharacter() {
        int curPos = this.getSelectionEnd();
        String text = this.getText().toString();
        boolean ret = false;
        // At offset 0 or with empty text nothing moves and false is returned.
        if (text != null && text.length() != 0 && 0 != curPos) {
            this.setSelection(curPos - 1);
            ret = true;
        }
        return ret;
    }

    /**Selects the prev word and returns whether there was a
     * word available to be selected or not.
     * @return true if there was something to be selected, false otherwise*/
    public boolean moveToPrevWord() {
        boolean ret = false;
        int curPos = this.getSelectionEnd();
        String text = this.getText().toString();
        if (text != null && text.length() != 0 && 0 != curPos) {//There is selectable data
            int nPos = TextReaderController.findPrevWordPos(text, curPos);
            if (nPos != -1) {
                this.setSelection(nPos);
                ret = true;
            }
        }
        return ret;
    }

    /**Selects the prev sentence and returns whether there was a
     * sentence available to be selected or not.
     * @return true if there was something to be selected, false otherwise*/
    public boolean moveToPrevSentence() {
        boolean ret = false;
        int curPos = this.getSelectionEnd();
        String text = this.getText().toString();
        if (text != null && text.length() != 0 && 0 != curPos) {//There is selectable data
            int nPos = TextReaderController.findPrevSentencePos(text, curPos);
            if (nPos != -1) {
                this.setSelection(nPos);
                ret = true;
            }
        }
        return ret;
    }

    /**Selects the prev paragraph and returns whether there was a
     * paragraph available to be selected or not.
     * @return true if there was something to be selected, false otherwise*/
    public boolean moveToPrevParagraph() {
        boolean ret = false;
        int curPos = this.getSelectionEnd();
        String text = this.getText().toString();
        if (text != null && text.length() != 0 && 0 != curPos) {//There is selectable data
            int nPos = TextReaderController.findPrevParagraphPos(text, curPos);
            if (nPos != -1) {
                this.setSelection(nPos);
                ret = true;
            }
        }
        return ret;
    }

    /**Selects the next character and returns whether there was a
     * character available to be selected or not
     * @return true if there was something to be selected, false otherwise */
    public boolean moveToNextCharacter() {
        int curPos = this.getSelectionEnd();
        String text = this.getText().toString();
        Log.i("EDIT", "curPos: " + curPos + " " + text.length());
        boolean ret = false;
        if (text != null && text.length() != 0 && curPos < text.length()) {
            this.setSelection(curPos + 1);
            ret = true;
        }else//There is nothing more to select (or even there is no data), so just move to the very end of the text
            this.setSelection(text.length());
        return ret;
    }

    /**Selects the next word and returns whether there was a
     * word available to be selected or not.
     * @return true if there was something to be selected, false otherwise*/
    public boolean moveToNextWord() {
        int curPos = this.getSelectionEnd();
        String text = this.getText().toString();
        int nPos = TextReaderController.findNextWordPos(text, curPos);
        boolean ret = false;
        // A result at or past the length snaps to the end and counts as nothing found. A -1 keeps
        // the cursor but still returns true.
        if (nPos >= text.length()) {//There is no more data
            this.setSelection(text.length()); //Select the very end
        }else {
            if (nPos > -1)
                this.setSelection(nPos);
            ret = true;
        }
        return ret;
    }

    /**Selects the next sentence and returns whether there was a
     * sentence available to be selected or not.
     * @return true if there was something to be selected, false otherwise*/
    public boolean moveToNextSentence() {
        int curPos = this.getSelectionEnd();
        String text = this.getText().toString();
        int nPos = TextReaderController.findNextSentencePos(text, curPos);
        boolean ret = false;
        if (nPos == -1 || nPos >= text.length()) {//There is no more data
            this.setSelection(text.length()); //Select the very end
        }else {
            this.setSelection(nPos);
            ret = true;
        }
        return ret;
    }

    /**Selects the next paragraph and returns whether there was a
     * paragraph available to be selected or not.
     * @return true if there was something to be selected, false otherwise*/
    public boolean moveToNextParagraph() {
        int curPos = this.getSelectionEnd();
        String text = this.getText().toString();
        int nPos = TextReaderController.findNextParagraphPos(text, curPos);
        boolean ret = false;
        if (nPos == -1 || nPos >= text.length()) {//There is no more data
            this.setSelection(text.length()); //Select the very end
        }else {
            this.setSelection(nPos);
            ret = true;
        }
        return ret;
    }

    /** Moves selection to the top of the text and always returns true
     * (since the top always exists even when there is no text)*/
    public boolean moveToTop() {
        this.setSelection(0);
        return true;
    }

    /**Moves selection to the bottom of the text and always returns true
     * (since the bottom always exists even when there is no text)*/
    public boolean moveToBottom() {
        this.setSelection(this.getText().length());
        return true;
    }

    @Override
    public void setSelection (int index) {
        super.setSelection(index);
    }

    /**Specifies whether the cursor must be moved to the top automatically
     * when a multiline edit field gains focus before its lines are laid out
     * @param set true to force automatic move to top; false otherwise*/
    public void setAutoMoveToTop (boolean set) {bAutoMoveToTop = set;}

    private boolean bAutoMoveToTop  = true;

    /** Speaks the line currently marked as selected.
     * If line number speaking has been enabled by the user, the line num. will be spoken as well.
     * @param queue Queue to use
     * @return true if a speech client is set, false otherwise */
    public boolean speakCurrentLine (int queue) {
        boolean ret = false;
        if (speaker != null) {
            int line = this.getLineFromPos(this.getSelectionEnd());
            // The line number is spoken only when the preference is on and the line is valid. The
            // line text is spoken in any case.
            if (line >= 0 && line < this.getLineCount() && preferences != null && preferences.getBoolean("access_commonprefs_editingspeaklinenumber", false))//Should speak line number
                speaker.speak(queue, context.getString(R.string.access_edit_line) + " " + (line + 1));
            speaker.speak(queue, this.getLineText(line));//Speak current line
            ret = true;
        }
        return ret;
    }

    /** Appends the selected line to the Braille output
     * @param lineNum Indicates which line must be out in the braille display.
     * If it is -1, then the current line is used. Otherwise the value here provided is used
     * @param bAppendPrompt Whether the prompt must be appended or not to the Braille info to be sent out
     * Note: a Braille prompt will only be appended if the right preferences set it to true
     */
    private void appendBrailleLine (int lineNum, boolean bAppendPrompt) {
        if (brailleClient != null) {
            this.getInputType();
            isSingleLineField();
            String prompt = null;
            int selStart = this.getSelectionStart();
            int selEnd = this.getSelectionEnd();
            int textLength = this.getText().length();
            if (this.prompt != null) //If control has a prompt, use that
                prompt = this.prompt;
            else {
                CharSequence hint = this.getHint(); //If control has a placeholder text (hint), use that
                if (hint != null && hint.length() > 0)
                    prompt = hint.toString();
            }
            // The prompt is shown unless the Braille prompts preference is off. When there are no
            // preferences it is always shown.
            if (bAppendPrompt && prompt != null && (preferences == null || preferences.getBoolean("access_commonprefs_brailleshowprompts", true)))
                brailleClient.add(prompt, 3, -1, -1, -1, -1, -1);

            int line;
            if (lineNum == -1)
                line = this.getLineFromPos(this.getSelectionEnd());
            else
                line = lineNum;

            String lineText = getLineText(line);
            if (lineText != null) {
                // The Braille cursor always follows the selection end, whichever way the selection
                // was made.
                int brailleCursor = this.getSelectionEnd(); //Braille cursor only on insertion point
                int lineStart = this.getLineStart(line);
                int selStartOff = Math.max(selStart - lineStart, 0);
                // The end offset is relative to the line, but its bound is lineStart + line
                // length. For example, with line start 10, length 5 and selection 12..14, the
                // offsets are 2 and 4, and the cursor offset is end - 10.
                int selEndOff = Math.min(selEnd - lineStart, lineStart + lineText.length());
                //Check if there is actually a selection to transmit
                if (selStartOff < 0 || selStartOff > textLength) {
                    selStartOff = selEndOff = -1;
                }else if (selEndOff < 0 || selEndOff > textLength) {
                    selStartOff = selEndOff = -1;
                }
                this.brailleClient.add(lineText, 1, -1, -1, Math.min(selStartOff, selEndOff), Math.max(selStartOff, selEndOff), brailleCursor - lineStart);
            }
        }
    }

    /** Flushes Braille text through the hardware if a client is active
     * @param lineNum Indicates which line must be out in the braille display.
     * If it is -1, then the current line is used. Otherwise the value here provided is used
     * @param bAppendPrompt Whether the prompt must be appended or not to the Braille info to be sent out*/
    private void brailleOutLine (int lineNum, boolean bAppendPrompt) {
        if (brailleClient != null) {
            appendBrailleLine(lineNum, bAppendPrompt);
            brailleClient.render();
        }
    }

    /** Establishes provided navigation type
     * @param type Type to be established
     * @param notifyNewType Whether the new navigation type must be spoken to the user */
    public void setNavigationType (eNavigationType type, boolean notifyNewType) {
        navigationType = type;
        if (notifyNewType && speaker != null) {
            switch (type) {
                case NAVIGATION_CHARACTERS:
                    speaker.speak(20, context.getString(R.string.access_edit_navitoggle_characters));
                    break;
                case NAVIGATION_WORDS:
                    speaker.speak(20, context.getString(R.string.access_edit_navitoggle_words));
                    break;
                case NAVIGATION_SENTENCES:
                    speaker.speak(20, context.getString(R.string.access_edit_navitoggle_sentences));
                    break;
                case NAVIGATION_PARAGRAPHS:
                    speaker.speak(20, context.getString(R.string.access_edit_navitoggle_paragraphs));
                    break;
            }
        }
    }

    /** Retrieves current navigation type in use */
    eNavigationType getNativationType() { return navigationType; }

    //Variables storing the last text change (set from onTextChanged)
    private boolean textChanged = false;
    private int textChangedStart = 0;
    private int textChangedBefore = 0;
    private int textChangedAfter = 0;

    @Override
    protected void onTextChanged (CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);

        textChanged = true;
        textChangedStart = start;
        textChangedBefore = lengthBefore;
        textChangedAfter = lengthAfter;

        if (this.hasFocus()) {
            // The index of the last character written by this change is start + lengthAfter - 1.
            // For example, typing "c" after "ab" gives start 2, before 0, after 1, so the index is
            // 2. Pasting "xyz" over the first two characters gives start 0, before 2, after 3, so
            // the index is 2 and points at "z".
            int index = start + lengthBefore + (lengthAfter - lengthBefore - 1);
            // A pure deletion gives an index one before the change, or -1 at position 0. The
            // characterDeleted flag and the range check keep deletions and empty changes from
            // being echoed as typed characters.
            if (!characterDeleted && text != null && index >= 0 && index < text.length() && speaker != null) {
                //Make sure the key is not a del / backspace and speak the recently inserted character. Also do the same for words.
                speaker.stop(20);
                KeyboardEcho echo = getKeyboardEcho();
                char character = text.charAt(index);
                if (echo == KeyboardEcho.eCharactersAndWords || echo == KeyboardEcho.eCharacters)
                    speakChar(20, character, null);
                 if (Character.isSpace(character) && (!this.isPasswordField() || getSecretMode() == SecretMode.eSpeakCharacters)) {//Only words are allowed to be spoken when PW characters are spoken too
                          if (echo == KeyboardEcho.eWords || echo == KeyboardEcho.eCharactersAndWords) { //Real word echo
                               String word = TextReaderController.getCurWord(text.toString(), index);
                               if (word != null && word.length() > 0)
                                   speaker.speak(20, word);
                          }
                 }
            }
            brailleOutLine(-1, false);
        }
    }

    @Override
    protected void onSelectionChanged (int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
    }

    /**Allows navigation inside the text via the dpad arrow keys*/
    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event) {
        boolean ret = true;
        Log.i("EDIT", "onKeyDown: " + keyCode);
        // With a virtual keyboard active the view may not give up focus. Arrow keys at the text
        // edges only play the limit sound, and no focus change is attempted.
        if (!canLeaveControl() && navigationAllowed &&
            ((keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && this.getSelectionStart() >= this.getText().length()) ||
              (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && this.getSelectionStart() == 0) ||
              (keyCode == KeyEvent.KEYCODE_DPAD_UP && (this.getLineFromPos(this.getSelectionEnd()) == 0)) ||
              (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && (this.getLineFromPos(this.getSelectionEnd()) >= (this.getLineCount() - 1)))))
            notifyLimitReached();
        else {
            characterDeleted = (keyCode == KeyEvent.KEYCODE_DEL);//Test if the delete key was pressed
            // DPAD_CENTER goes to onKeyUp so the editor action runs there. Every other key is
            // processed here.
            if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER || actionListener == null) { //Make sure there is no action associated with the control
                // A disabled view, or one with navigation turned off, turns arrows into plain
                // focus moves in that direction.
                if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) && (!isEnabled() || !navigationAllowed)) {
                    //The control is disabled or navigation is not allowed. Simply move the focus
                    View focusControl = null;
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            focusControl = this.focusSearch(View.FOCUS_LEFT);
                            break;
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            focusControl = this.focusSearch(View.FOCUS_RIGHT);
                            break;
                        case KeyEvent.KEYCODE_DPAD_UP:
                                focusControl = this.focusSearch(View.FOCUS_UP);
                            break;
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            focusControl = this.focusSearch(View.FOCUS_DOWN);
                            break;
                    }
                    if (focusControl != null)
                        focusControl.requestFocus();
                }else if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) {
                        textChanged = false;
                        // textChanged is cleared first so that only an onTextChanged fired inside
                        // this super call sets it. That is how a key is told apart as an editing
                        // key or a plain move.
                        ret = super.onKeyDown(keyCode, event); //Run built-in's call: char changed will be notified by the called text change event
                        if (textChanged){//Data was changed
                            textChanged = false; //Reset flag changed
                            CharSequence seq = getText();
                            if (characterDeleted && mustSpeakDelChar()) {//Tells user something has been deleted concretely if instructed to do so
                                if(speaker != null)
                                    speaker.stop(20);
                                Log.i("EDIT", "Speaking deleted character");
                                // textChangedStart is an index into oldText, the text from before
                                // the edit. For example, backspace in "abc" with the cursor at 3
                                // gives start 2, and oldText.charAt(2) is "c", the removed
                                // character. It is spoken with pitch 10 so it sounds different
                                // from typing echo.
                                if (oldText != null && textChangedStart >= 0 && textChangedStart < oldText.length()) {
                                    SpeechClient.Properties props = null;
                                    if (speaker != null) {
                                        props = speaker.getDefaultSpeechProps();
                                        props.pitch = 10;
                                    }
                                    speakChar(20, oldText.charAt(textChangedStart), props);
                                }
                            }
                            if (seq != null) {
                                if (!isPasswordField())
                                    Log.w("EDIT", "Text has changed: " + seq);
                                // Refreshes the baseline after every edit so the next deletion is
                                // measured against the current text.
                                oldText = seq.toString();
                            }
                        }else if ((keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP) && !isPasswordField() && !isSingleLineField()) {
                            //Speak the current line
                            if (speaker != null)
                                speaker.stop(20);
                            speakCurrentLine(20);
                        }
                        brailleOutLine(-1, false);
                }else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && this.getSelectionEnd() == 0 &&
                          (focusSearch(View.FOCUS_LEFT) != null || getNextFocusLeftId() != NO_ID)) {
                    ret = super.onKeyDown(keyCode, event); //At the start of the text: let the framework move the focus
                }else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && this.getSelectionEnd() >= (this.getText().length() - 1) &&
                          (focusSearch(View.FOCUS_RIGHT) != null || getNextFocusRightId() != NO_ID)) {
                    ret = super.onKeyDown(keyCode, event); //At the end of the text: let the framework move the focus
                }else {
                    if (speaker != null)
                        speaker.stop(20);
                    if (navigationType == eNavigationType.NAVIGATION_CHARACTERS) {
                            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) { //Move to previous character
                                if (this.moveToPrevCharacter())
                                    speakCurrentCharacter(20, 0);
                                else
                                    notifyLimitReached();
                            }else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) { //Move to next character
                                // moveToNextCharacter returns true even when it lands exactly at
                                // the end. isCursorAtEnd turns that last step into a limit sound
                                // rather than silence.
                                if (this.moveToNextCharacter() && !isCursorAtEnd())
                                    speakCurrentCharacter(20, 0);
                                else
                                    notifyLimitReached();
                            }
                    }else if (navigationType == eNavigationType.NAVIGATION_WORDS) {
                            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) { //Move to prev word
                                if (this.moveToPrevWord())
                                    speakCurrentWord(20);
                                else
                                    notifyLimitReached();
                            }else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) { //Moves to next word
                                if (this.moveToNextWord() && !isCursorAtEnd())
                                    speakCurrentWord(20);
                                else
                                    notifyLimitReached();
                            }
                    }else if (navigationType == eNavigationType.NAVIGATION_SENTENCES) {
                            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) { //Move to prev sentence
                                if (this.moveToPrevSentence())
                                    speakCurrentSentence(20);
                                else
                                    notifyLimitReached();
                            }else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) { //Moves to next sentence
                                if (this.moveToNextSentence() && !isCursorAtEnd())
                                    speakCurrentSentence(20);
                                else
                                    notifyLimitReached();
                            }
                    }else if (navigationType == eNavigationType.NAVIGATION_PARAGRAPHS) {
                            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) { //Move to prev paragraph
                                // Paragraph mode speaks the sentence at the new position, not the
                                // whole paragraph.
                                if (this.moveToPrevParagraph())
                                    speakCurrentSentence(20);
                                else
                                    notifyLimitReached();
                            }else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) { //Moves to next paragraph
                                if (this.moveToNextParagraph() && !isCursorAtEnd())
                                    speakCurrentSentence(20);
                                else
                                    notifyLimitReached();
                            }
                    }
                    brailleOutLine(-1, false);
                }
            }
        }
        return ret;
    }

    @Override
    public boolean onKeyUp (int keyCode, KeyEvent event) {
        boolean ret = true;
        // Same edge test as onKeyDown, so the key up of a key already refused there does nothing
        // here.
        if (!canLeaveControl() && navigationAllowed &&
            ((keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && this.getSelectionStart() >= this.getText().length()) ||
              (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && this.getSelectionStart() == 0) ||
              (keyCode == KeyEvent.KEYCODE_DPAD_UP && (this.getLineFromPos(this.getSelectionEnd()) == 0)) ||
              (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && (this.getLineFromPos(this.getSelectionEnd()) >= (this.getLineCount() - 1)))))
            {}//Limit reached, already notified at onKeyDown()
        else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {}//Ignore, already handled at onKeyDown()
        else if  ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) && (!isEnabled() || !navigationAllowed)) {
        }else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && actionListener != null) {//If there was an action assigned, execute it now
            // The editor action is sent on key up, with the event's action code as the action id.
            actionListener.onEditorAction(this, event.getAction(), event);
        }else {//Handle del key as it should be
            // When deleted characters are not echoed, the character now before the cursor is
            // spoken instead. The flag is cleared afterwards so only this key up uses it.
            if (keyCode == KeyEvent.KEYCODE_DEL && characterDeleted && !mustSpeakDelChar()) //Deleted character is not spoken: speak the character before the cursor instead
                this.speakCurrentCharacter(20, -1);
            characterDeleted = false;
            ret = super.onKeyUp(keyCode, event);
        }
        return ret;
    }

    public void setSpeechClient (SpeechClient newSpeaker) {
        speaker = newSpeaker;
    }

    public void setBrailleClient (BrailleClient newBrailleClient) {brailleClient = newBrailleClient;}

    @Override
    public boolean onTouchScrollDown(int fingers) {
        boolean ret = true;
        if (fingers > 1 && this.getText().length() > 0) {//When more than one finger is used to scroll down, move to the bottom
            if (speaker != null)
                speaker.stop(20);
            if (this.moveToBottom())
                speakCurrentWord(20);
        }else
            ret = false;
        return ret;
    }

    @Override
    public boolean onTouchScrollUp(int fingers) {
        boolean ret = true;
        if (fingers > 1 && this.getText().length() > 0) {//When more than one finger is used to scroll up, move to the top
            if (speaker != null)
                speaker.stop(20);
            if (this.moveToTop())
                speakCurrentWord(20);
        }else
            ret = false;
        return ret;
    }

    @Override
    public boolean onTouchScrollLeft(int fingers) {
        return false;
    }

    @Override
    public boolean onTouchScrollRight(int fingers) {
        return false;
    }

    @Override
    public boolean onTouchAction() {
        return false;
    }

    @Override
    public AccessibleReviewList getReviewList() {
        return null;
    }

    @Override
    public void onReviewCursorEnter() {
        if (speaker != null){
            speaker.stop(SpeechClient.PRIORITY_REVIEW_CURSOR_ENTER);
            if (prompt != null) //If control has a prompt, speak that
                speaker.speak(SpeechClient.PRIORITY_REVIEW_CURSOR_ENTER, prompt);
            else {
                CharSequence hint = this.getHint(); //If control has a placeholder text (hint), speak that
                if (hint != null && hint.length() > 0)
                    speaker.speak(SpeechClient.PRIORITY_REVIEW_CURSOR_ENTER, hint.toString());
            }
            if (!isPasswordField())
                speaker.speak(SpeechClient.PRIORITY_REVIEW_CURSOR_ENTER, context.getString(R.string.access_edit_review_name));
            else
                speaker.speak(SpeechClient.PRIORITY_REVIEW_CURSOR_ENTER, context.getString(R.string.access_editpassword_review_name));
        }

        //Describe the edit box on the braille display
        if (brailleClient != null) {
            int flags = 0;
            if (!this.isEnabled())
                flags = 256; //Disabled state
            brailleClient.setBrailleStartPosition(1);
            brailleClient.appendControl(null, 1, -1, -1, flags, -1, -1, -1, -1, -1);
            brailleOutLine(-1, true);
        }

        this.reviewPreviousLine = -1;
    }

    @Override
    public void onReviewMoveToPosition (int x, int y) {
        if (soundManager != null)
            soundManager.notifyFocusChangeEvent();
        // The sentinel direction keeps onFocusChanged quiet, because speak(10) follows right
        // after.
        this.requestFocus(FOCUS_NO_SPEAK); //1234: focus requested by the review cursor
        this.speak(10);
    }

    @Override
    public void onReviewCursorLeave() {
    }

    /**What to do when the review cursor is deactivated over this view */
    @Override
    public void onReviewCursorDeactivated() {
        if (speaker != null)
            speaker.stop(SpeechClient.PRIORITY_REVIEW_CURSOR_LEAVE);
        this.requestFocus(FOCUS_NO_SPEAK);
        // Password and single-line fields go to the end of the text without speaking.
        if (isPasswordField() || isSingleLineField())
            this.moveToBottom();//For single line, move to bottom to see end portion of the text
        else if (this.reviewPreviousLine >= 0 && this.reviewPreviousLine < this.getLineCount()) {//Move to the last reviewed line and speak its first word
            this.moveToLine(this.reviewPreviousLine);
            this.speakCurrentWord(SpeechClient.PRIORITY_REVIEW_CURSOR_LEAVE);
        }
    }

    /** Gets the specified line number text
     * @param nLine Line number to obtain
     */
    private String getLineText (int nLine) {
        try {
            if (nLine >= 0 && nLine < this.getLineCount()) {
                Layout layout = this.getLayout();
                if (layout != null){
                    CharSequence text;
                    // Password fields are cut from the editable itself. Other fields use the
                    // layout text, which holds the same characters that were laid out.
                    if (this.isPasswordField())
                        text = this.getText();
                    else
                        text = layout.getText();
                    if (text != null) {
                        int lineStart = layout.getLineStart(nLine);
                        int lineEnd = layout.getLineEnd(nLine);
                        return text.subSequence(lineStart, lineEnd).toString();
                    }
                }
            }
        }catch (Exception e) {
        }
        // Returns null for an invalid line, a missing layout or any exception. appendBrailleLine
        // skips output on null.
        return null;
    }

    /** Gets the starting position of a given line
     * @param nLine Line number to obtain
     */
    private int getLineStart (int nLine) {
        try {
            if (nLine >= 0 && nLine < this.getLineCount()) {
                Layout layout = this.getLayout();
                if (layout != null){
                    CharSequence text = layout.getText();
                    if (text != null) {
                        return layout.getLineStart(nLine);
                    }
                }
            }
        }catch (Exception e) {
        }
        // Falls back to 0 for an invalid line or a missing layout, so offsets become absolute
        // positions.
        return 0;
    }

    /** Returns the line number associated with the provided position
     * @param nPos Position to query
     */
    private int getLineFromPos (int nPos) {
        try {
            int nLines = this.getLineCount();
            Layout layout = this.getLayout();
            // Position 0 is always line 0, and a position at or past the end is the last line.
            // That still gives -1 when the line count is 0.
            if (nPos == 0)
                return 0; //Beginning of the text
            else if (nPos >= this.getText().length())
                return nLines - 1; //End of the text
            else if (layout == null)
                return -1;
            // Each line spans [start, end). A position equal to a line's end belongs to the next
            // line.
            for (int i = 0; i < nLines; i++) {
                int nLineStart = layout.getLineStart(i);
                int nLineEnd = layout.getLineEnd(i);
                if (nPos >= nLineStart && nPos < nLineEnd)
                    return i; //Found it
            }
        }catch (Exception e) {
        }
        // Returns -1 when there is no layout or a layout call throws. Callers must accept -1.
        return -1;
    }

    /** Moves the cursor to the start of the provided line
     * @param nLine Line number to move cursor to
     */
    private void moveToLine (int nLine) {
        Layout layout = this.getLayout();
        if (layout != null) {
            // The caller must pass a line inside the layout's range, because it is not checked
            // here.
            int nLineStart = layout.getLineStart(nLine);
            this.setSelection(nLineStart);
        }
    }

    /** Gets the line associated to the screen point provided as a parameter
     * @param x Window relative x coordinate to test against
     * @param y Window relative y coordinates to test against
     * @return Line index or -1 in the case the given point is outside of a valid position
     * */
    private int getLineFromPosition (int x, int y) {
        int nLines = this.getLineCount();
        // Password fields and empty layouts never map a point to a line, so review over them stays
        // silent.
        if (nLines != 0 && !isPasswordField()) {
            int scrollX = this.getScrollX();
            int scrollY = this.getScrollY();
            int locationInWindow[] = new int[2];
            this.getLocationInWindow(locationInWindow);
            for (int i = 0; i < nLines; i++) {
                Rect rc = new Rect();
                this.getLineBounds(i, rc);
                // getLineBounds is in view coordinates. Removing the scroll and adding the window
                // location gives window coordinates, the same frame as x and y.
                rc.offset(-scrollX + locationInWindow[0], -scrollY + locationInWindow[1]);
                if (rc.contains(x, y)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** Reads the line under the review cursor whenever the user moves over a new line.
      * Nothing is read for password fields.
      * @param posX x position in screen
      * @param posY y position in screen. */
    @Override
    public void onReviewCursorMove (int posX, int posY) {
        int nLine = getLineFromPosition(posX, posY);
        if (nLine != -1) {
            // A line is only spoken when the review cursor enters a different line from the last
            // one. reviewPreviousLine keeps that memory and onReviewCursorEnter resets it to -1.
            if (nLine != this.reviewPreviousLine) {
                if (soundManager != null)
                    soundManager.notifyFocusExploreEvent();
                if (speaker != null) {
                    this.speaker.stop(SpeechClient.PRIORITY_REVIEW_CURSOR_MOVE);
                    speaker.speak(SpeechClient.PRIORITY_REVIEW_CURSOR_MOVE, getLineText(nLine));
                }
                this.reviewPreviousLine = nLine;
            }
        }
    }

    /** Reads from the top of the text to the bottom of the text. */
    public void readFromTop () {
        this.setSelection(0);
        if (speaker != null) {
            speaker.stop(20);
            sendNextTextChunk();
        }
    }

    /**Reads from the current position until the end of the text. */
    public void readFromCurrentPosition() {
        if (speaker != null) {
            speaker.stop(20);
            sendNextTextChunk();
        }
    }

    /** Generates the next text chunk for reading and speaks it.
     * This also takes into account whether the user has muted
     * the speech or not to avoid operations when they are not audible
     * to the user. */
    private void sendNextTextChunk () {
        // The speaker must be set, and only the two read methods call this after checking it.
        if (speaker.isMuted())
            Log.e("EDIT", "Ignoring continuous reading because speech is muted.");
        else {
            String text = getText().toString();
            int nPos = TextReaderController.findNextSentencePos(text, getSelectionEnd());
            // With no further sentence boundary the chunk runs to the end of the text.
            if (nPos == -1)
                nPos = text.length();
            int curPos = getSelectionEnd();
            // An empty or backward range sends nothing, so continuous reading stops there.
            if ((nPos - curPos) > 0) {
                String textChunk = text.substring(curPos, nPos);
                speakSynchId = speaker.speakNotify(20, textChunk, this);
            }
        }
    }

    /** When a given synch object has ended, move to the next chunk */
    @Override
    public void onSpeechCompleted (String textId) {
        // The id is compared by reference, so only the exact String returned by the last
        // speakNotify continues the reading. Ids from earlier chunks or other callers end it.
        if (textId == speakSynchId) {
            // Reading continues one sentence per chunk until moveToNextSentence reports the end.
            if (this.moveToNextSentence())
                sendNextTextChunk();
        }
    }
    /** Gets the keyboard echo setting correctly depending on custom state */
    private KeyboardEcho getKeyboardEcho() {
        // Without preferences, or if none are set, both characters and words are echoed. A custom
        // echo always takes precedence.
        KeyboardEcho echo = KeyboardEcho.eCharactersAndWords; //Default
        if (customKeyboardEchoSet)
            echo = customKeyboardEcho;
        else {
            if (preferences != null) {
                 // The preference is stored as a String. A value that is not a number makes the
                 // Integer constructor throw NumberFormatException. Values 0..2 map to none,
                 // characters and words, and anything else maps to characters and words.
                 int nVal = new Integer(preferences.getString("access_commonprefs_editingkeyboardecho", "3"));
                 if (nVal == 0)
                    echo = KeyboardEcho.eNone;
                 else if (nVal == 1)
                    echo = KeyboardEcho.eCharacters;
                 else if (nVal == 2)
                    echo = KeyboardEcho.eWords;
                 else
                    echo = KeyboardEcho.eCharactersAndWords;
            }
        }
        return echo;
    }

    /** Returns whether to speak the character deleted or not */
    private boolean mustSpeakDelChar() {
        boolean ret = true;
        if (preferences != null)
            ret = preferences.getBoolean("access_commonprefs_editingspeakdelchar", true);
        return ret;
    }

    /** Returns the secret mode for password fields.
     * @return secret mode from user preferences, speak characters if there is none available */
    private SecretMode getSecretMode() {
        SecretMode mode = SecretMode.eSpeakCharacters; //Default
        if (preferences != null) {
            // String preference. 0 is say star, 2 is silent, and anything else, including the
            // default "1", is speak characters.
            int nVal = new Integer(preferences.getString("access_commonprefs_editingsecretmode", "1"));
            if (nVal == 0)
               mode = SecretMode.eSayStar;
            else if (nVal == 2)
               mode = SecretMode.eSilent;
            else
               mode = SecretMode.eSpeakCharacters;
        }
        return mode;
    }

    /** Returns whether this view is a password editbox */
    public boolean isPasswordField() {
        int inputType = getInputType();
        // The password variations of the text and number classes are checked together with their
        // class.
        int classAndVariation = inputType & (EditorInfo.TYPE_MASK_CLASS | EditorInfo.TYPE_MASK_VARIATION);
        return classAndVariation == (EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD)
            || classAndVariation == (EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
            || classAndVariation == (EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_WEB_PASSWORD)
            || classAndVariation == (EditorInfo.TYPE_CLASS_NUMBER | EditorInfo.TYPE_NUMBER_VARIATION_PASSWORD);
    }

    /**Returns whether the field is for numeric values only
     * @return true if this is a numeric field; else otherwise*/
    public boolean isNumericPhoneField() {
        int type = this.getInputType();
        // Both low bits set. Class 3 is the phone class. Note that the number class (2) does not
        // match.
        return ((type & EditorInfo.TYPE_CLASS_PHONE) == EditorInfo.TYPE_CLASS_PHONE); //3: built-in numeric phone / digits type
    }

    /** Returns whether the field is meant for emails
     * @return true if this is a email field; else otherwise*/
    public boolean isEmailField() {
        int type = this.getInputType();
        return ((type & EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) == EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS); //0x20: email address variation
    }

    /**Returns whether this is a single line or multiple line text box / textarea */
    private boolean isSingleLineField() {
        // Single line means the multi-line flag is not set, whatever setSingleLine says.
        return (getInputType() & EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE) == 0;
    }

    /** Notifies a limit has been reached by the cursor */
    private void notifyLimitReached() {
        if (soundManager != null)
            soundManager.notifyLimitReached();
    }

    @Override
    public boolean onBrailleCommand(int code, int position) {
        boolean ret = false;
        boolean bHandled = false;

        switch (code) {
            case 5: //Enter
                // Requires setInputManager to have been called first, because the manager is not
                // checked for null.
                this.inputManager.onEnterKey();
                bHandled = true;
                break;
            case 20: //Previous word
                ret = moveToPrevWord();
                bHandled = true;
                break;
            case 21: //Next word
                ret = moveToNextWord();
                bHandled = true;
                break;
            case 22: //Previous paragraph
                ret = moveToPrevParagraph();
                bHandled = true;
                break;
            case 23: //Next paragraph
                ret = moveToNextParagraph();
                bHandled = true;
                break;
            case 24: //Previous sentence
                ret = moveToPrevSentence();
                bHandled = true;
                break;
            case 25: //Next sentence
                ret = moveToNextSentence();
                bHandled = true;
                break;
            case 30:
                bHandled = true;
                onHandleQuickMenuOptionSelected(COMMAND_NAVI_TOP);
                break;
            case 31:
                bHandled = true;
                onHandleQuickMenuOptionSelected(COMMAND_NAVI_BOTTOM);
                break;
            case 32:
                bHandled = true;
                onHandleQuickMenuOptionSelected(COMMAND_READ_FROMTOP);
                break;
            case 33:
                bHandled = true;
                onHandleQuickMenuOptionSelected(COMMAND_READ_FROMCURRENTPOSITION);
                break;
            case 34: //Extend selection to previous character
            case 35: { //Extend selection to next character
                bHandled = true;
                CharSequence text = this.getText();
                if (text != null && text.length() != 0) {
                    int startPos = this.getSelectionStart();
                    int endPos = this.getSelectionEnd();
                    // Moves only the selection end by one, leaving the anchor. For example, a
                    // selection of 2..5 with code 35 becomes 2..6 and speaks text[5..6].
                    int newPos = endPos + (code == 35 ? 1 : -1);
                    if (newPos > text.length())
                        newPos = text.length();
                    if (newPos < 0)
                        newPos = 0;
                    // A clamped position that did not change means the text edge was hit.
                    if (newPos != endPos) {
                        this.setSelection(startPos, newPos);
                        String sel = text.toString().substring(Math.min(endPos, newPos), Math.max(endPos, newPos));
                        // Moving away from the anchor means "selected", and moving back toward it
                        // means "unselected".
                        boolean bSelected = (code == 35 && newPos > startPos) || (code == 34 && newPos < startPos);
                        if (speaker != null) {
                            speaker.stop(20);
                            speaker.speak(20, sel);
                            speaker.speak(20, context.getString(bSelected ? R.string.access_edit_selected : R.string.access_edit_unselected));
                        }
                    }else
                        notifyLimitReached();
                    brailleOutLine(-1, false);
                }
                break;
            }
            case 36: //Extend selection to previous word
            case 37: { //Extend selection to next word
                bHandled = true;
                CharSequence text = this.getText();
                if (text != null && text.length() != 0) {
                    int startPos = this.getSelectionStart();
                    int endPos = this.getSelectionEnd();
                    int newPos = (code == 37) ? TextReaderController.findNextWordPos(text.toString(), endPos) : TextReaderController.findPrevWordPos(text.toString(), endPos);
                    // -1 from the word search means no further word, which is treated as the
                    // limit.
                    if (newPos == -1)
                        newPos = endPos;
                    else if (newPos > text.length())
                        newPos = text.length();
                    if (newPos < 0)
                        newPos = 0;
                    if (newPos != endPos) {
                        this.setSelection(startPos, newPos);
                        boolean bSelected = (code == 37 && newPos > startPos) || (code == 36 && newPos < startPos);
                        String sel = text.toString().substring(Math.min(endPos, newPos), Math.max(endPos, newPos));
                        if (speaker != null) {
                            speaker.stop(20);
                            speaker.speak(20, sel);
                            speaker.speak(20, context.getString(bSelected ? R.string.access_edit_selected : R.string.access_edit_unselected));
                        }
                    }else
                        notifyLimitReached();
                    brailleOutLine(-1, false);
                }
                break;
            }
            case 38: //Extend selection to previous line
            case 39: { //Extend selection to next line
                bHandled = true;
                CharSequence text = this.getText();
                // Selection.extendUp/Down require the text to be Spannable, and they use the
                // current layout for line movement.
                if (text != null && text.length() != 0 && text instanceof Spannable) {
                    int startPos = this.getSelectionStart();
                    int endPos = this.getSelectionEnd();
                    if (code == 39)
                        Selection.extendDown((Spannable)text, getLayout());
                    else
                        Selection.extendUp((Spannable)text, getLayout());
                    int newStartPos = this.getSelectionStart();
                    int newEndPos = this.getSelectionEnd();
                    if (startPos != newStartPos || endPos != newEndPos) {
                        // The new end relative to the new start decides the wording, as with the
                        // character case.
                        boolean bSelected = (code == 39 && newEndPos > newStartPos) || (code == 38 && newEndPos < newStartPos);
                        if (speaker != null) {
                            speaker.stop(20);
                            speaker.speak(20, context.getString(bSelected ? R.string.access_edit_selected : R.string.access_edit_unselected));
                        }
                    }else
                        notifyLimitReached();
                    brailleOutLine(-1, false);
                }
                break;
            }
            case 40:
                bHandled = true;
                onHandleQuickMenuOptionSelected(COMMAND_EDIT_SELECTALL);
                break;
            case 41: { //Select from the cursor to the end of the text
                bHandled = true;
                CharSequence text = this.getText();
                if (text != null && text.length() != 0) {
                    this.setSelection(this.getSelectionEnd(), text.length());
                    if (speaker != null) {
                        speaker.stop(20);
                        // This announcement is the literal word, not a localized resource.
                        speaker.speak(20, "selected");
                    }
                    brailleOutLine(-1, false);
                }
                break;
            }
            case 89:
                bHandled = true;
                onHandleQuickMenuOptionSelected(COMMAND_READ_CURRENTWORD);
                break;
            case 91: { //Speak the current selection
                bHandled = true;
                int fromPos = this.getSelectionStart();
                int toPos = this.getSelectionEnd();
                CharSequence text = this.getText();
                if (text != null && text.length() != 0) {
                    // toPos is clamped to the text length.
                    if (toPos > text.length())
                        toPos = text.length();
                    if (fromPos < 0)
                        fromPos = 0;
                    String selText = text.toString().substring(Math.min(fromPos, toPos), Math.max(fromPos, toPos));
                    if (selText != null && selText.length() > 0 && speaker != null) {
                        speaker.stop(20);
                        speaker.speak(20, selText);
                    }
                }
                break;
            }
            case 109:
                bHandled = true;
                onHandleQuickMenuOptionSelected(COMMAND_EDIT_CUT);
                break;
            case 110:
                bHandled = true;
                onHandleQuickMenuOptionSelected(COMMAND_EDIT_COPY);
                break;
            case 111:
                bHandled = true;
                onHandleQuickMenuOptionSelected(COMMAND_EDIT_PASTE);
                break;
            case 134: { //Move cursor to the given position of the current line
                bHandled = true;
                // position is a column within the current line. For example, line start 40 and
                // position 3 put the cursor at 43, capped at the text length.
                int selPos = this.getLineStart(this.getLineFromPos(this.getSelectionEnd())) + position;
                int textLen = this.getText().length();
                if (selPos >= 0) {
                    Layout layout = this.getLayout();
                    if (layout != null){
                        if (selPos > textLen)
                            selPos = textLen;
                        this.setSelection(selPos);
                        speakCurrentCharacter(20, 0);
                        brailleOutLine(-1, false);
                    }
                }
                break;
            }
        }
        if (bHandled) {
            // Word, sentence and paragraph moves share their speech here. A true result speaks and
            // refreshes Braille, and false plays the limit sound. Paragraph moves speak the
            // current sentence.
            if (code == 20 || code == 21) {
                if (ret) {
                    this.speakCurrentWord(20);
                    brailleOutLine(-1, false);
                }else
                    notifyLimitReached();
            }else if (code == 24 || code == 25) {
                if (ret) {
                    this.speakCurrentSentence(20);
                    brailleOutLine(-1, false);
                }else
                    notifyLimitReached();
            }else if (code == 22 || code == 23) {
                if (ret) {
                    this.speakCurrentSentence(20);
                    brailleOutLine(-1, false);
                }
                else
                    notifyLimitReached();
            }
        }
        // Reports handled for every known code, even when the action found nothing to do.
        return bHandled;
    }

    public boolean canLeaveControl () {
        return !AccessibilityApplicationBase.isVirtualKeyboardActive(context);
    }

    /** Whether this view supports text insertion. Default is true */
    public boolean supportsInsertText() { return supportsInsertText; }
    public void setSupportsInsertText (boolean flag) { supportsInsertText = flag; }

    /** Returns whether the cursor is at the very end of the text */
    private boolean isCursorAtEnd() {
        // At or past the length counts as the end, and an empty text is always at the end.
        return (getSelectionEnd() >= this.getText().length());
    }

    @Override
    public boolean onCheckIsTextEditor () {
        //If the user asked for the system input method, use the default behavior.
        //Otherwise it is only a text editor under touch accessibility with text insertion support
        boolean bRet = true;
        // The advanced preference hands the decision to EditText. Otherwise the view counts as an
        // editor only while touch accessibility is active and insertion is supported.
        if (preferences != null && preferences.getBoolean("accessibility_commonpref_virtualkeyboard_advanced_usesystemiminsidema", false))
            bRet = super.onCheckIsTextEditor();
        else if (!AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(getContext()) || !supportsInsertText)
            bRet = false;
        return bRet;
    }
    @Override
    public void setOnEditorActionListener (TextView.OnEditorActionListener action) {
        super.setOnEditorActionListener(action);
        // Kept so that DPAD_CENTER can run the action from onKeyUp.
        actionListener = action;
    }

    /**The system InputConnection is returned only if
     * the user has requested this through user preferences */
    @Override
    public InputConnection onCreateInputConnection (EditorInfo outAttrs) {
        // Without the preference no system InputConnection is made, so the system input method
        // cannot edit this view.
        if (this.preferences != null && preferences.getBoolean("accessibility_commonpref_virtualkeyboard_advanced_usesystemiminsidema", false))
            return super.onCreateInputConnection(outAttrs);
        else
            return null;
    }
    /** Populates the accessibility's application quick menu with the
     * edit, navigation and reading options of this view */
    @Override
    public void populateQuickMenu (final AccessibleOptionsMenu menu) {
        AccessibleOptionsMenuItem screenEdit = menu.addOption(-1, context.getString(R.string.access_quickmenu_editor_editpagename));
        screenEdit.addOption(AccessibleEditView.COMMAND_EDIT_SELECTALL, context.getString(R.string.access_quickmenu_editor_editselectall));
        screenEdit.addOption(AccessibleEditView.COMMAND_EDIT_COPY, context.getString(R.string.access_quickmenu_editor_editcopy));
        screenEdit.addOption(AccessibleEditView.COMMAND_EDIT_CUT, context.getString(R.string.access_quickmenu_editor_editcut));
        screenEdit.addOption(AccessibleEditView.COMMAND_EDIT_PASTE, context.getString(R.string.access_quickmenu_editor_editpaste));
        AccessibleOptionsMenuItem screenNavi = menu.addOption(-1, context.getString(R.string.access_quickmenu_editor_navigationpagename));
        screenNavi.addOption(AccessibleEditView.COMMAND_NAVI_TOP, context.getString(R.string.access_quickmenu_editor_navitop));
        // The character, word and sentence options and the read page are left out while touch
        // accessibility is active. Top and bottom are always offered.
        if (!AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(context)) {
            screenNavi.addOption(AccessibleEditView.COMMAND_NAVI_CHARACTERS, context.getString(R.string.access_quickmenu_editor_navicharacters));
            screenNavi.addOption(AccessibleEditView.COMMAND_NAVI_WORD, context.getString(R.string.access_quickmenu_editor_naviwords));
            screenNavi.addOption(AccessibleEditView.COMMAND_NAVI_SENTENCES, context.getString(R.string.access_quickmenu_editor_navisentences));
        }
        screenNavi.addOption(AccessibleEditView.COMMAND_NAVI_BOTTOM, context.getString(R.string.access_quickmenu_editor_navibottom));
        if (!AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(context)) {
            AccessibleOptionsMenuItem screenRead = menu.addOption(-1, context.getString(R.string.access_quickmenu_editor_readpagename));
            screenRead.addOption(AccessibleEditView.COMMAND_READ_FROMTOP, context.getString(R.string.access_quickmenu_editor_readfromtop));
            screenRead.addOption(AccessibleEditView.COMMAND_READ_FROMCURRENTPOSITION, context.getString(R.string.access_quickmenu_editor_readfromcurrentposition));
            screenRead.addOption(AccessibleEditView.COMMAND_READ_CURRENTWORD, context.getString(R.string.access_quickmenu_editor_readcurrentword));
        }
    }

    /** Handles the selection of a quick menu command
     * @return true if the command was handled, false otherwise */
    @Override
    public boolean onHandleQuickMenuOptionSelected(int menuCommand) {
        boolean bHandled = true;
        if (menuCommand == COMMAND_EDIT_SELECTALL) { //Select all text
            this.selectAll();
            if (speaker != null) {
                speaker.stop(20);
                speaker.speakAnnounce(20, context.getString(R.string.access_quickmenu_editor_editselectall));
            }
            brailleOutLine(-1, false);
        }else if (menuCommand == COMMAND_EDIT_COPY) { //Copy selected text into clipboard
            // Success is only spoken if the framework reports that it handled the context menu
            // item.
            if (onTextContextMenuItem(android.R.id.copy)) {
                if (speaker != null) {
                    speaker.stop(20);
                    speaker.speak(20, context.getString(R.string.access_quickmenu_editor_editcopy));
                }
                brailleOutLine(-1, false);
            }
        }else if (menuCommand == COMMAND_EDIT_CUT) { //Cut selected text into clipboard
            if (onTextContextMenuItem(android.R.id.cut)) {
                if (speaker != null) {
                    speaker.stop(20);
                    speaker.speak(20, context.getString(R.string.access_quickmenu_editor_editcut));
                }
                brailleOutLine(-1, false);
            }
        }else if (menuCommand == COMMAND_EDIT_PASTE) { //Paste text in clipboard into current position
            if (onTextContextMenuItem(android.R.id.paste)) {
                if (speaker != null) {
                    speaker.stop(20);
                    speaker.speak(20, context.getString(R.string.access_quickmenu_editor_editpaste));
                }
                brailleOutLine(-1, false);
            }
        }else if (menuCommand == COMMAND_NAVI_TOP) { //Go to top
            if (speaker != null)
                speaker.stop(20);
            if (this.moveToTop()) {
                this.speakCurrentWord(20);
                brailleOutLine(-1, false);
            }
        }else if (menuCommand == COMMAND_NAVI_CHARACTERS) { //Navigate by characters
            if (speaker != null)
                speaker.stop(20);
            this.setNavigationType(eNavigationType.NAVIGATION_CHARACTERS, false);
        }else if (menuCommand == COMMAND_NAVI_WORD) { //Navigate by words
            if (speaker != null)
                speaker.stop(20);
            this.setNavigationType(eNavigationType.NAVIGATION_WORDS, false);
        }else if (menuCommand == COMMAND_NAVI_SENTENCES) { //Navigate by sentences
            if (speaker != null)
                speaker.stop(20);
            this.setNavigationType(eNavigationType.NAVIGATION_SENTENCES, false);
        }else if (menuCommand == COMMAND_NAVI_BOTTOM) { //Go to bottom
            if (speaker != null)
                speaker.stop(20);
            if (this.moveToBottom()) {
                this.speakCurrentWord(20);
                brailleOutLine(-1, false);
            }
        }else if (menuCommand == COMMAND_READ_FROMTOP) { //Read all contents from the top
            if (speaker != null)
                speaker.stop(20);
            this.readFromTop();
        }else if (menuCommand == COMMAND_READ_FROMCURRENTPOSITION) { //Read all contents from the selected position on
            if (speaker != null)
                speaker.stop(20);
            this.readFromCurrentPosition();
        }else if (menuCommand == COMMAND_READ_CURRENTWORD) { //Speak word where cursor is into
            if (speaker != null)
                speaker.stop(20);
            this.speakCurrentWord(20);
        }else
            bHandled = false; //No command handled
        return bHandled;
    }

    /** Toggles current navigation mode between characters, words and sentences */
    @Override
    public void toggleNavigationMode() {
        if (speaker != null)
            speaker.stop(20);
        // Cycles characters, words, sentences and back to characters. Paragraph mode also goes
        // back to characters.
        if (navigationType == eNavigationType.NAVIGATION_CHARACTERS)
            setNavigationType(eNavigationType.NAVIGATION_WORDS, true);
        else if (navigationType == eNavigationType.NAVIGATION_WORDS)
            setNavigationType(eNavigationType.NAVIGATION_SENTENCES, true);
        else
            setNavigationType(eNavigationType.NAVIGATION_CHARACTERS, true);
    }
    /** Set to true to allow navigation around the text, false to avoid it.
     */
    public void setNavigationAllowed (boolean allow) { navigationAllowed = allow; }

    /**The input manager to interact with */
    private AccessibilityInputManager inputManager = null;

    /** Requests this view to use provided input manager*/
    public void setInputManager (AccessibilityInputManager inputManager) { this.inputManager = inputManager; }

    /**Populates the provided AccessibilityEvent using the default accessibility handling,
     * falling back to the superclass implementation */
    @Override
    public boolean dispatchPopulateAccessibilityEvent (AccessibilityEvent event) {
        // Default population is tried first, and super only runs when it returns false.
        return AccessibilityUIUtils.doDefaultPopulateAccessibilityEvent(context, event) || super.dispatchPopulateAccessibilityEvent(event);
    }

    private BrailleClient brailleClient = null;
}
