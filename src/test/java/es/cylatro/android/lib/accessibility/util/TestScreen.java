/*
 * Implements the three hooks that AccessibleStandardActivity calls. Before initialisation it turns
 * About on. The build step lays out two focusable buttons, "First" and "Second", sets the title
 * and finally sets built. The ready check always answers true.
 */
package es.cylatro.android.lib.accessibility.util;

import android.widget.LinearLayout;

import es.cylatro.android.lib.accessibility.activity.AccessibleStandardActivity;
import es.cylatro.android.lib.accessibility.view.AccessibleButton;

/** A minimal accessible screen: a title and two buttons, About and Support in its quick menu. */
public class TestScreen extends AccessibleStandardActivity {
    /**
     * Volatile because AccessibleActivityUtilTest polls it between sleeps while the screen is
     * built.
     */
    volatile boolean built;

    @Override
    protected void ActivityPreInitialize() {
        setShowAbout(true);
    }

    @Override
    protected void ActivityBuildUI() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        for (String label : new String[] { "First", "Second" }) {
            AccessibleButton button = new AccessibleButton(this, null);
            button.setText(label);
            button.setFocusable(true);
            layout.addView(button);
        }
        setContentView(layout);
        setTitle("Test screen");
        built = true;
    }

    @Override
    protected boolean ActivityUIReady() {
        return true;
    }
}
