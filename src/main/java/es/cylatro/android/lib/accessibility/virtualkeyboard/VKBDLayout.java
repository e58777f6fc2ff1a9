package es.cylatro.android.lib.accessibility.virtualkeyboard;

import java.util.ArrayList;
import java.util.List;

/**
 * Representation of an virtual keyboard layout
 * 
 */
public class VKBDLayout {

    private List<VKBDMode> modes    = new ArrayList<VKBDMode>();
    private String         language;

    /**
     * Gets the language for the layout
     * 
     * @return Layout language code
     */
    public String getLanguage() {
        return language;
    }

    /**
     * Resets the object data
     */
    public void reset() {
        language = null;
        modes.clear();
    }

    /**
     * Changes the language for the layout
     * 
     * @param language
     *            Language to set
     */
    public void setLanguage(String language) {
        this.language = language;
    }

    public void addMode(VKBDMode mode) {
        modes.add(mode);
    }

    public int getModeCount() {
        return modes.size();
    }

    public VKBDMode getMode(int i) {
        // Out-of-range indexes above the end give null; a negative index throws.
        return ((modes.size() > i) ? modes.get(i) : null);
    }
}
