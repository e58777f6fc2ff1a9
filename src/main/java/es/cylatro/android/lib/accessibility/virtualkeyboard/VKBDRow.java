package es.cylatro.android.lib.accessibility.virtualkeyboard;

import java.util.ArrayList;
import java.util.List;

/**
 * Representation of an virtual keyboard row
 * 
 */
public class VKBDRow {

    private List<VKBDKey> keys = new ArrayList<VKBDKey>();

    /**
     * Resets the object data
     */
    public void reset() {
        keys.clear();
    }

    /**
     * Gets the row data
     * 
     * @return Description
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Row contents are not included in this text.
        sb.append("row");
        return sb.toString();
    }

    public void addKey(VKBDKey key) {
        keys.add(key);
    }

    public VKBDKey getKey(int i) {
        // Returns null past the end; a negative index throws.
        return ((keys.size() > i) ? keys.get(i) : null);
    }

    public int keyCount() {
        return keys.size();
    }
}
