/*
 * Records the answer, end and silence requests made to TelecomManager as words in one shared list,
 * in the order they were made, instead of acting on any call.
 */
package es.cylatro.android.app.ma;

import android.telecom.TelecomManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelecomManager;

/** The phone's telecom service, as far as the call screens use it: what was asked of the ringing or active call. */
@Implements(TelecomManager.class)
public class ShadowCallTelecom extends ShadowTelecomManager {
    /**
     * The list is static and nothing here clears it, so entries pile up across every use within
     * the process.
     */
    static final List<String> asked = new ArrayList<>();

    @Implementation
    @Override
    protected void acceptRingingCall() {
        asked.add("answer");
    }

    @Implementation
    @Override
    public boolean endCall() {
        asked.add("end");
        // Reports the end as done to the caller.
        return true;
    }

    @Implementation
    @Override
    protected void silenceRinger() {
        asked.add("silence");
    }
}
