/*
 * Runs a spoken, gesture-driven tutorial that walks the user through seven states held in
 * slideState, from 0 to LAST_TUTORIAL. The activity installs itself as the accessibility input
 * simulator, so each gesture arrives in simulateKey as a key code. The gesture expected by the
 * current state advances through changeSlideState, while any other gesture replaces the text with
 * a retry message through repeatSlideState. The quick menu offers the same forward and backward
 * steps plus exit. Each step stops current speech on the shared SpeechClient and then announces
 * the focused text view's content.
 */
package es.cylatro.android.app.ma.starttutorial;

import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;

import es.cylatro.android.app.ma.R;
import es.cylatro.android.lib.accessibility.activity.AccessibleStandardActivity;
import es.cylatro.android.lib.accessibility.manager.AccessibilityInputSimulator;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.util.AccessibilityApplicationBase;
import es.cylatro.android.lib.accessibility.view.AccessibleTextView;

public class MAStartTutorialActivity extends AccessibleStandardActivity implements AccessibilityInputSimulator {

    // Menu Options
    private static final int COMMAND_TUTORIAL_MSG1 = 1;
    private static final int COMMAND_TUTORIAL_MSG2 = 2;
    private static final int COMMAND_TUTORIAL_BACK = 3;
    private static final int COMMAND_TUTORIAL_NEXT = 4;
    private static final int COMMAND_TUTORIAL_EXIT = 5;

    /**
     * States run from FIRST_TUTORIAL to LAST_TUTORIAL, and the switches below spell each state as
     * FIRST_TUTORIAL plus an offset, so these bounds and those cases must change together.
     */
    private static final int FIRST_TUTORIAL = 0;
    private static final int LAST_TUTORIAL = 6;

    /**
     * The current tutorial state, from 0 to 6, changed only by changeSlideState one step at a time
     * and read by simulateKey, repeatSlideState and the move handlers to choose what is said.
     */
    private int slideState = 0;
    private AccessibleTextView text = null;
    private SpeechClient sc = null;
    /**
     * Created in ActivityBuildUI and reused by moveToTop and moveToBottom to post their delayed
     * announcements, so those must not run before the UI is built.
     */
    Handler readFirst = null;

    /**
     * Finishes at once when a non-MA touch accessibility service is active; onResume repeats the
     * same check each time the activity comes back to the foreground.
     */
    @Override
    protected void ActivityPreInitialize() {
        setInitializationIcon(R.drawable.starttutorial_icon);
        // If a non MA touch accessibility service is active, close this tutorial.
        if (AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(this.getApplicationContext()))
            finish();
    }

    @Override
    protected void ActivityDestroy() {}

    @Override
    protected void ActivityBuildUI() {
        // Build the main UI
        setContentView(R.layout.starttutorial);
        // From here on, gestures reach simulateKey, simulateChar, simulateString and the move
        // methods of this class instead of the default simulator.
        getAccessibilityInputManager().setInputSimulator(this);

        text = (AccessibleTextView) findViewById(R.id.starttutorial_title_text);
        text.setFocusable(true);

        sc = getSpeechClient();
        // Silences any speech still playing so the delayed title announcement below is not talked
        // over.
        sc.stop(10000);

        readFirst = new Handler();
        // Reads the title only after 2200 ms, focusing it first; until then slideState is 0 and
        // the layout's own text is shown.
        readFirst.postDelayed(new Runnable() {
            @Override
            public void run() {
                text.requestFocus();
                sc.speakAnnounce(20, text.getText().toString());
            }
        }, 2200);
    }

    /**
     * Back asks for confirmation instead of leaving, and only the yes button runs the default back
     * action; the no listener is empty, so the tutorial stays on its current slide.
     */
    @Override
    public void onBackPressed() {
        // On back press, prompt a confirmation dialog before exiting the tutorial.
        DialogInterface.OnClickListener yesButtonAction = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // When confirmed, do the default back pressed action
                MAStartTutorialActivity.super.onBackPressed();
            }
        };
        accessibleActivityUtil.messageBox(0, "", this.getString(R.string.starttutorial_backbuttonconfirmationExit), this.getString(android.R.string.yes), this.getString(android.R.string.no), yesButtonAction, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }, true);
    }

    /**
     * Steps one state forward or back and shows the text for the new state: 0 shows 2tap (at first
     * the layout's own text), 1 to 4 show slide1 to slide4, 5 shows 3tap and 6 shows the thanks
     * screen. For example, forward from state 4 sets the 3tap text and makes the state 5. At
     * either end the state stays put and only focus is requested, after which the current text is
     * read again.
     */
    private void changeSlideState(boolean nextState) {
        sc.stop(10000);
        if (nextState) {
            switch (slideState) {
                case FIRST_TUTORIAL:
                    text.setText(getString(R.string.starttutorial_slide1));
                    text.requestFocus();
                    slideState++;
                    break;
                case FIRST_TUTORIAL + 1:
                    text.setText(getString(R.string.starttutorial_slide2));
                    text.requestFocus();
                    slideState++;
                    break;
                case FIRST_TUTORIAL + 2:
                    text.setText(getString(R.string.starttutorial_slide3));
                    text.requestFocus();
                    slideState++;
                    break;
                case FIRST_TUTORIAL + 3:
                    text.setText(getString(R.string.starttutorial_slide4));
                    text.requestFocus();
                    slideState++;
                    break;
                case FIRST_TUTORIAL + 4:
                    text.setText(getString(R.string.starttutorial_3tap));
                    text.requestFocus();
                    slideState++;
                    break;
                case FIRST_TUTORIAL + 5:
                    text.setText(getString(R.string.starttutorial_thanksScreen));
                    text.requestFocus();
                    slideState++;
                    break;
                // In the last state, forward does not move further; the text is left as it is.
                case FIRST_TUTORIAL + 6:
                    text.requestFocus();
                    break;
            }
        } else {
            switch (slideState) {
                // In the first state, back cannot go lower; the text is left as it is.
                case FIRST_TUTORIAL:
                    text.requestFocus();
                    break;
                case FIRST_TUTORIAL + 1:
                    text.setText(getString(R.string.starttutorial_2tap));
                    text.requestFocus();
                    slideState--;
                    break;
                case FIRST_TUTORIAL + 2:
                    text.setText(getString(R.string.starttutorial_slide1));
                    text.requestFocus();
                    slideState--;
                    break;
                case FIRST_TUTORIAL + 3:
                    text.setText(getString(R.string.starttutorial_slide2));
                    text.requestFocus();
                    slideState--;
                    break;
                case FIRST_TUTORIAL + 4:
                    text.setText(getString(R.string.starttutorial_slide3));
                    text.requestFocus();
                    slideState--;
                    break;
                case FIRST_TUTORIAL + 5:
                    text.setText(getString(R.string.starttutorial_slide4));
                    text.requestFocus();
                    slideState--;
                    break;
                case FIRST_TUTORIAL + 6:
                    text.setText(getString(R.string.starttutorial_3tap));
                    text.requestFocus();
                    slideState--;
                    break;
            }
        }
        // Runs for every branch, including the two ends where nothing changed, so each call ends
        // with the focused text being spoken.
        sc.speakAnnounce(20, text.getText().toString());
    }

    /**
     * Shows the retry variant (the NO strings) of the current state's text without changing
     * slideState. State 6 has no case, so its text stays and is only read again.
     */
    private void repeatSlideState() {
        sc.stop(10000);
        switch (slideState) {
            case FIRST_TUTORIAL:
                text.setText(getString(R.string.starttutorial_2tapNO));
                text.requestFocus();
                break;
            case FIRST_TUTORIAL + 1:
                text.setText(getString(R.string.starttutorial_slide1NO));
                text.requestFocus();
                break;
            case FIRST_TUTORIAL + 2:
                text.setText(getString(R.string.starttutorial_slide2NO));
                text.requestFocus();
                break;
            case FIRST_TUTORIAL + 3:
                text.setText(getString(R.string.starttutorial_slide3NO));
                text.requestFocus();
                break;
            case FIRST_TUTORIAL + 4:
                text.setText(getString(R.string.starttutorial_slide4NO));
                text.requestFocus();
                break;
            case FIRST_TUTORIAL + 5:
                text.setText(getString(R.string.starttutorial_3tapNO));
                text.requestFocus();
                break;
        }
        sc.speakAnnounce(20, text.getText().toString());
    }

    /**
     * Stops speech before the menu opens; next and back map to changeSlideState in
     * ActivityQuickMenuOptionSelected.
     */
    @Override
    public boolean ActivityQuickMenuShow(AccessibleOptionsMenu quickMenu) {
        sc.stop(10000);
        quickMenu.addOption(COMMAND_TUTORIAL_MSG1, getString(R.string.starttutorial_COMMAND_MSG1));
        quickMenu.addOption(COMMAND_TUTORIAL_MSG2, getString(R.string.starttutorial_COMMAND_MSG2));
        quickMenu.addOption(COMMAND_TUTORIAL_NEXT, getString(R.string.starttutorial_COMMAND_NextText));
        quickMenu.addOption(COMMAND_TUTORIAL_BACK, getString(R.string.starttutorial_COMMAND_BackText));
        return true;
    }

    /**
     * The exit option is added through this separate hook rather than with the others above;
     * choosing it finishes the activity without the back confirmation dialog.
     */
    @Override
    protected void ActivityQuickMenuShowEnd(AccessibleOptionsMenu quickMenu) {
        quickMenu.addOption(COMMAND_TUTORIAL_EXIT, getString(R.string.starttutorial_COMMAND_Exit));
    }

    /**
     * Menu steps bypass the gesture check in simulateKey, so the user can move between slides
     * without performing each expected gesture.
     */
    @Override
    public void ActivityQuickMenuOptionSelected(int id) {
        switch (id) {
            case COMMAND_TUTORIAL_NEXT:
                changeSlideState(true);
                break;
            case COMMAND_TUTORIAL_BACK:
                changeSlideState(false);
                break;
            case COMMAND_TUTORIAL_EXIT:
                finish();
                break;
        }
    }

    @Override
    protected void onResume() {
        // If a non MA touch accessibility service is active, close this tutorial.
        if (AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(this.getApplicationContext())) {
            finish();
        }
        // super.onResume is still called after finish, as Android requires of every onResume
        // override.
        super.onResume();
    }

    /**
     * Only in the last state does an up move get a spoken hint, posted 150 ms later on readFirst;
     * the method returns false whatever the state.
     */
    @Override
    public boolean moveToTop() {
        if (slideState == LAST_TUTORIAL) {
            this.readFirst.postDelayed(new Runnable() {

                @Override
                public void run() {
                    sc.stop(10000);
                    sc.speakAnnounce(20, getString(R.string.starttutorial_input_doubleup));
                }
            }, 150);
        }
        return false;
    }

    /**
     * Same as moveToTop, but for a down move and its own hint string.
     */
    @Override
    public boolean moveToBottom() {
        if (slideState == LAST_TUTORIAL) {
            this.readFirst.postDelayed(new Runnable() {

                @Override
                public void run() {
                    sc.stop(10000);
                    sc.speakAnnounce(20, getString(R.string.starttutorial_input_doubledown));
                }
            }, 150);
        }
        return false;
    }

    /**
     * Only logged; no tutorial state reacts to this input.
     */
    @Override
    public boolean toggleNavigationMode() {
        Log.i("StartTuto", "toggleNavigationMode");
        return false;
    }

    @Override
    public void simulateChar(char character) {
        Log.i("StartTuto", "simulateChar: " + character);
    }

    /**
     * Volume keys go to the default simulator so volume can still be changed. Any other key is
     * judged against slideState: for example, DPAD_DOWN in state 1 advances to state 2, while
     * DPAD_UP there shows the slide1NO retry text.
     */
    @Override
    public void simulateKey(int keyCode) {
        Log.e("StartTuto", "simulateKey: " + keyCode);
        // If one of the main volume buttons is clicked, just delegate it to the default input
        // simulator to change volume.
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP) || (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN))
            getAccessibilityInputManager().getInputSimulatorDefault().simulateKey(keyCode);
        else {
            // Advance only when the user performs the gesture expected by the current slide.
            switch (slideState) {
                // States 0 to 4 each expect one key, in order center, down, up, right and left;
                // any other key, BACK included, brings up the retry text.
                case FIRST_TUTORIAL:
                    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                        changeSlideState(true);
                    } else {
                        repeatSlideState();
                    }
                    break;
                case FIRST_TUTORIAL + 1:
                    if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
                        changeSlideState(true);
                    else
                        repeatSlideState();
                    break;
                case FIRST_TUTORIAL + 2:
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP)
                        changeSlideState(true);
                    else
                        repeatSlideState();
                    break;
                case FIRST_TUTORIAL + 3:
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
                        changeSlideState(true);
                    else
                        repeatSlideState();
                    break;
                case FIRST_TUTORIAL + 4:
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
                        changeSlideState(true);
                    else
                        repeatSlideState();
                    break;
                // State 5 never advances by gesture: every key shows the 3tapNO retry text, so
                // only the menu's next option moves past it.
                case FIRST_TUTORIAL + 5:
                    repeatSlideState();
                    break;
                // Free practice: each listed key is named aloud, with BACK using the doubleleft
                // string; any other key only stops speech.
                case FIRST_TUTORIAL + 6:
                    sc.stop(10000);
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            sc.speakAnnounce(20, getString(R.string.starttutorial_input_right));
                            break;
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            sc.speakAnnounce(20, getString(R.string.starttutorial_input_left));
                            break;
                        case KeyEvent.KEYCODE_DPAD_UP:
                            sc.speakAnnounce(20, getString(R.string.starttutorial_input_up));
                            break;
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            sc.speakAnnounce(20, getString(R.string.starttutorial_input_down));
                            break;
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                            sc.speakAnnounce(20, getString(R.string.starttutorial_input_double_tap));
                            break;
                        case KeyEvent.KEYCODE_BACK:
                            sc.speakAnnounce(20, getString(R.string.starttutorial_input_doubleleft));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Only logged, like simulateChar.
     */
    @Override
    public void simulateString(String string) {
        Log.i("StartTuto", "simulateString: " + string);
    }
}
