/*
 * Reads a single string one word or one character at a time, driven by left/right key events that
 * a view forwards to it. setText must supply the text before activate can succeed.
 * toggleNavigationMode then cycles the mode None → Words → Characters → None and speaks the new
 * mode. dispatchKeyEvent moves currentTextPos with TextReaderController lookups and speaks the
 * unit found there. Every toggle and every left/right key re-arms a Handler message that calls
 * deactivate after TURNOFF_TIMEOUT milliseconds of no activity. The no-argument Handler binds to
 * the Looper of the thread that builds the helper.
 */
package es.cylatro.android.lib.accessibility.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import es.cylatro.android.lib.accessibility.R;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.text.TextReaderController;

/**
 * Helper implementing the word/character text navigation mode feature
 */
public class AccessibleNavigationHelper {
    enum NavigationMode {
        eNav_None, eNav_Characters, eNav_Words
    }

    /**
     * Idle time in milliseconds before reading mode turns itself off.
     */
    private static final int TURNOFF_TIMEOUT = 5000;
    private static final int MESSAGE_TURNOFF_REVIEW = 1;

    private Context context = null;
    private String reviewText = null;
    private SpeechClient speechClient = null;
    private SharedPreferences	sharedPreferences = null;

    /**
     * Index into reviewText of the unit last spoken. -1 means nothing has been read yet, so the
     * next key reads from index 0.
     */
    private int currentTextPos = -1;
    private boolean isActive = false;
    /**
     * Reset to eNav_None by each activate, so a fresh activation needs one toggle to reach Words.
     */
    private NavigationMode navMode = NavigationMode.eNav_None;

    private Handler mHandler = null;

    AccessibleNavigationHelper(Context context) {
        this.context = context;

        // Set the handler to deactivate the review mode
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MESSAGE_TURNOFF_REVIEW:
                        deactivate();

                        break;
                }
            }
        };
    }

    /**
     * Sets SharedPreferences instance
     * @param sharedPreferences SharedPreferences instance
     */
    public void setSharedPreferences(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
    }

    /**
     * Sets speech client
     *
     * @param speaker Speech client
     */
    public void setSpeechClient(SpeechClient speaker) {
        speechClient = speaker;
    }

    /**
     * Sets text to work with
     *
     * @param text Text to work with
     */
    public void setText(String text) {
        // A null text is ignored, which keeps the previous text and position.
        if (text != null) {
            currentTextPos = -1;

            // Filter extraneous characters
            reviewText = text.replace("\uFFFD,", "");
            reviewText = reviewText.replace("\uFFFD.", "");
        }
    }

    /**
     * Returns activation state
     *
     * @return {@code true} if the support is activate, {@code false} otherwise
     */
    public boolean isActive() {
        return isActive;
    }

    /**
     * Activates the helper
     *
     * @return {@code true} if the helper was successfully activated, {@code false} otherwise
     */
    public boolean activate() {
        // Also returns true when already active, even if no text is set.
        boolean activated = true;

        if (!isActive) {
            // We're not active : check if we can activate it.
            if (reviewText != null) {
                currentTextPos = -1;
                navMode = NavigationMode.eNav_None;
                isActive = true;
            } else {
                activated = false;
            }
        }

        return activated;
    }

    /**
     * Deactivates the helper
     */
    public void deactivate() {
        // Remove all messages
        mHandler.removeMessages(MESSAGE_TURNOFF_REVIEW);
        // Leaves navMode and currentTextPos as they are. activate resets both.
        isActive = false;
    }

    /**
     * Toggles the navigation mode. The speech client will speak the text feedback indicating the new mode.
     */
    public void toggleNavigationMode() {
        // Does nothing while inactive. Each toggle restarts the idle timeout.
        if (isActive) {
            refreshTimeout();

            if (navMode == NavigationMode.eNav_None) {
                navMode = NavigationMode.eNav_Words;
            } else if (navMode == NavigationMode.eNav_Words) {
                navMode = NavigationMode.eNav_Characters;
            } else if (navMode == NavigationMode.eNav_Characters) {
                navMode = NavigationMode.eNav_None;
            }

            if (speechClient != null) {
                // The new mode name replaces any speech in progress, at the same priority 20 used
                // for key moves.
                speechClient.stop(20);

                String speech = null;

                switch (navMode) {
                case eNav_Characters:
                    speech = context.getString(R.string.access_textrev_characters);

                    break;
                case eNav_Words:
                    speech = context.getString(R.string.access_textrev_words);

                    break;
                case eNav_None:
                    speech = context.getString(R.string.access_textrev_off);

                    break;
                }

                if (speech != null) {
                    speechClient.speak(20, speech);
                }
            }
        }
    }

    /**
     * Processes key events
     *
     * @param event Key event
     * @return {@code true} if the event was processed by the accessibility navigation helper, {@code false} otherwise
     */
    public boolean dispatchKeyEvent(final KeyEvent event) {
        // Consumes only left/right in an active, non-None mode, on both down and up, and each one
        // restarts the timeout. Any other key in that state deactivates the helper and returns
        // false so the caller handles it.
        boolean handled = false;

        if (isActive) {
            if (navMode != NavigationMode.eNav_None) {
                int keycode = event.getKeyCode();

                if (keycode == KeyEvent.KEYCODE_DPAD_LEFT || keycode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    // Refresh timeout
                    refreshTimeout();
                    handled = true;

                    int newPos = -1;

                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        String phrase = null;

                        if (navMode == NavigationMode.eNav_Characters) {
                            // The first key in either direction reads the unit at index 0 instead
                            // of moving.
                            if (currentTextPos == -1) {
                                newPos = currentTextPos = 0;
                            } else if (keycode == KeyEvent.KEYCODE_DPAD_LEFT) {
                                newPos = TextReaderController.findPrevCharacterPos(reviewText, currentTextPos);
                            } else if (keycode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                                newPos = TextReaderController.findNextCharacterPos(reviewText, currentTextPos);
                            }

                            // A -1 from the finder means there is no unit in that direction. The
                            // position stays and nothing is spoken.
                            if (newPos != -1) {
                                phrase = TextReaderController.getCharacter(reviewText, newPos);

                                if (phrase != null) {
                                    // The position advances only when a character was actually
                                    // returned for it.
                                    currentTextPos = newPos;
                                }
                            }
                        } else if (navMode == NavigationMode.eNav_Words) {
                            if (currentTextPos == -1) {
                                newPos = currentTextPos = 0;
                            } else if (keycode == KeyEvent.KEYCODE_DPAD_LEFT) {
                                newPos = TextReaderController.findPrevWordPos(reviewText, currentTextPos);
                            } else if (keycode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                                newPos = TextReaderController.findNextWordPos(reviewText, currentTextPos);
                            }

                            Log.v("EDIT", "Nav words: new pos: " + newPos);

                            if (newPos != -1) {
                                phrase = TextReaderController.getWord(reviewText, newPos);

                                if (phrase != null) {
                                    currentTextPos = newPos;
                                }
                            }
                        }

                        if (phrase != null && speechClient != null) {
                            speechClient.stop(20);
                            speechClient.speak(20, phrase);
                        }
                    }
                } else {
                    deactivate();
                }
            }
        }

        return handled;
    }

    private void refreshTimeout() {
        // Cancels the pending turn-off before posting a new one, so only the latest activity sets
        // the deadline.
        mHandler.removeMessages(MESSAGE_TURNOFF_REVIEW);
        Message msg = Message.obtain();
        msg.what = MESSAGE_TURNOFF_REVIEW;
        msg.obj = this;
        mHandler.sendMessageDelayed(msg, TURNOFF_TIMEOUT);
    }
}
