/*
 * Replaces Activity.showDialog so that a managed dialog shown again is prepared before it appears.
 */
package es.cylatro.android.app.ma;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import java.lang.reflect.Method;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * Robolectric's showDialog calls onPrepareDialog only when it creates the dialog; Android calls
 * it before every showing, and screens that reuse one managed dialog (the alarm editor) load it
 * there. This shadow prepares a dialog already created, then shows it as Robolectric does.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {
    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        // This is null on a dialog's first showing. No prepare happens here then, because the
        // super call creates the dialog and prepares it itself.
        Dialog dialog = getDialogById(id);
        if (dialog != null) {
            try {
                // onPrepareDialog is protected on Activity, so it is looked up there and invoked
                // reflectively. Virtual dispatch still reaches the screen's own override.
                Method prepare = Activity.class.getDeclaredMethod("onPrepareDialog", int.class, Dialog.class, Bundle.class);
                prepare.setAccessible(true);
                prepare.invoke(activity, id, dialog, args);
            } catch (ReflectiveOperationException e) {
                // A lookup failure, or an exception thrown by the screen's onPrepareDialog, fails
                // the caller instead of letting an unprepared dialog show.
                throw new IllegalStateException(e);
            }
        }
        return super.showDialog(id, args);
    }
}
