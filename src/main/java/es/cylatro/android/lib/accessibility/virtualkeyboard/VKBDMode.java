package es.cylatro.android.lib.accessibility.virtualkeyboard;

import java.util.ArrayList;
import java.util.List;

/**
 * Representation of an virtual keyboard mode
 * 
 */
public class VKBDMode {

    private List<VKBDRow> rows = new ArrayList<VKBDRow>();
    private String        name;

    /**
     * Gets the mode name
     * 
     * @return Mode name (qwerty, symbols, etc)
     */
    public String getName() {
        return name;
    }

    /**
     * Resets the object data
     */
    public void reset() {
        name = null;
        rows.clear();
    }

    /**
     * Changes the mode name
     * 
     * @param name
     *            Name to set (qwerty, symbols, etc)
     */
    public void setName(String name) {
        // A null name throws here, so a mode element must carry a name attribute.
        this.name = name.trim();
    }

    public void addRow(VKBDRow row) {
        rows.add(row);
    }

    public VKBDRow getRow(int i) {
        // Returns null past the end; a negative index throws.
        return ((rows.size() > i) ? rows.get(i) : null);
    }
    
    public int rowCount() {
        return rows.size();
    }
}
