package es.cylatro.android.lib.accessibility.braille;

/**
 * Callback interface to be implemented by braille service
 *           broadcast events to registered clients.
 */

public interface BrailleServerCallback {
    /**
     * Notification of command.
     *
     * @param cmd
     *            the command to be executed (usually a synthesized action, such as clicking, etc.)
     * @param arg
     *            command argument
     */
    void invokeCommand(int cmd, int arg);

    /**
     * Notification of a key. This will usually correspond to a real key
     * coming from the braille display.
     *
     * @param key
     *            key code
     * @param longPress
     *            true if the key was long-pressed
     */
    void simulateKey(int key, boolean longPress);

    /**
     * Notification of a character. This will usually correspond to a real key.
     *
     * @param c
     *            the simulated character which should be added to the end of the text of the edit window
     */
    void simulateChar(char c);

    /**
     * Notification of synthesized text to be added to the current control.
     * @param text
     *          Text to be added
     * @param replaceAll
     *          whether the text should replace current content, or if the text just needs to be added at the caret
     */
    void addTextToCurrentControl(String text, boolean replaceAll);

    /**
     * Notification of the connection of the braille device.
     */
    void onBrailleConnected();

    /**
     * Notification of the disconnection of the braille device.
     */
    void onBrailleDisconnected();

    /**
     * Tap notification
     */
    void tap(int x, int y);

    /**
     * Speak any text
     */
    void speak(String text);

    /**
     * Stop speaking
     */
    void stopSpeech();
}
