package es.cylatro.android.lib.accessibility.virtualkeyboard;

import java.util.Vector;

/**
 * Representation of an virtual keyboard key
 * 
 */
public class VKBDKey {

    private String          speak                = "";    // Key name (identifier)
    private String          code                 = "";    // Char code

    private boolean         isDefault            = false; // Is the default key for the layout?

    private int             x                    = 0;     // X coordinate
    private int             y                    = 0;     // Y coordinate
    private int             width                = 0;     // Key width
    private int             height               = 0;     // Key height

    private int             size                 = 1;     // Key size

    private String          target               = "";    // Target (identifier)

    private Vector<VKBDKey> alternativeList      = null;  // Key alternatives

    private boolean         isShifted            = false; // Are we in shifted (caps or shift) state?

    /**
     * Gets the key name
     * 
     * @return Name of the key
     */
    public String getSpeak() {
        // While shifted, the first alternative stands in for this key, so speak and code come from
        // it; with no alternatives the key's own values are used.
        if (isShifted && (alternativeList != null) && (alternativeList.size() != 0)) {
            VKBDKey shiftedKey = alternativeList.get(0);
            return shiftedKey.getSpeak();
        } else {
            return speak;
        }
    }

    /**
     * Changes the key name
     * 
     * @param speak
     *            Name of the key
     */
    public void setSpeak(String speak) {
        this.speak = speak;
    }

    /**
     * Gets the key code
     * 
     * @return Code of the key
     */
    public String getCode() {
        // Same shifted rule as getSpeak: the first alternative supplies the code when shifted and
        // present.
        if (isShifted && (alternativeList != null) && (alternativeList.size() != 0)) {
            VKBDKey shiftedKey = alternativeList.get(0);
            return shiftedKey.getCode();
        } else {
            return code;
        }
    }

    /**
     * Changes the key code
     * 
     * @param code
     *            Code of the key
     */
    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Gets the key data
     * 
     * @return Description of the key
     */
    public String toString() {
        // Reads the fields directly, so the shifted state does not affect this text.
        return "speak: " + speak + "code: " + code;
    }
    
    /**
     * Changes the default flag
     * 
     * @param flag
     */
    public void setIsDefault(boolean flag) {
        isDefault = flag;
    }
    
    /**
     * Becomes true if the key is the default key for the keyboard layout
     */
    public boolean getIsDefault() {
        return isDefault;
    }
    
    /**
     * Changes the size of the key
     * 
     * @param size
     *            Size to set
     */
    public void setSize(int size) {
        this.size = size;
    }

    /**
     * Gets the size of the key
     * 
     * @return Size of the key
     */
    public int getSize() {
        return size;
    }

    /**
     * Changes the position of the key
     * 
     * @param x
     *            X coordinate
     * @param y
     *            Y coordinate
     */
    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setDimensions(int w, int h) {
        width = w;
        height = h;
    }
    
    /**
     * Gets the X coordinate of the key
     * 
     * @return X coordinate
     */
    public int getX() {
        return x;
    }

    /**
     * Gets the Y coordinate of the key
     * 
     * @return Y coordinate
     */
    public int getY() {
        return y;
    }
    
    /**
     * Gets the key width
     * @return Key width
     */
    public int getWidth() {
        return width;
    }
    
    /**
     * Gets the key height
     * @return Key height
     */
    public int getHeight() {
        return height;
    }
    
    /**
     * Checks if the key contains the given coordinates
     * @param _x X position
     * @param _y Y position
     * @return True if contains the position, false otherwise
     */
    public boolean contains(int _x, int _y) {
        // Left and top edges are inside, right and bottom edges are not; a key 10 wide at x=5
        // covers 5 to 14.
        return (_x >= x) && (_x < x + width) && (_y >= y) && (_y < y + height);
    }
    
    /**
     * Adds an alternative key
     * 
     * @param key
     *            Alternative key to add
     */
    public void addAlternativeKey(VKBDKey key) {
        if (key != null) {
            if (alternativeList == null) {
                // The list is created lazily; null arguments are ignored and never stored.
                alternativeList = new Vector<VKBDKey>();
            }
            alternativeList.addElement(key);
        }
    }

    /**
     * Gets a pointer to the next alternative key
     * 
     * @param fromKey
     *            Current key. If NULL, then gets the first key.
     * @return Pointer to the next alternative key, or NULL if there's no
     *         next alternative key.
     */
    public VKBDKey getNextAlternativeKey(VKBDKey fromKey) {
        VKBDKey ret = null;
        if ((alternativeList != null) && (alternativeList.size() > 0)) {
            // With no match for fromKey (or fromKey null), i stays -1 so the step below yields the
            // first entry.
            int i = -1;
            VKBDKey tmp;
            final int count = alternativeList.size();
            
            if (fromKey != null) {
                for (int j = 0; j < count; j++) {
                    tmp = alternativeList.get(j);
                    // Matching is by identity, not equals, so only the instances held in the list
                    // are found.
                    if (tmp == fromKey) {
                        i = j;
                        break;
                    }
                }
            }

            // When fromKey is the last entry, nothing follows and null is returned.
            if (i < count - 1) {
                i++;
                
                // Check we're not in the base key
                if (i == 0 && isShifted) {
                    // Entry 0 is the shifted face of the key, so it is skipped while shifted; a
                    // list of one then gives null.
                    i++;
                }

                if ((i >= 0) && (i < count)) {
                    ret = alternativeList.get(i);
                }
            }
        }
        return ret;
    }

    /**
     * Gets the list of alternative keys
     * 
     * @return List of alternative keys
     */
    public Vector<VKBDKey> getAlternativeList() {
        return alternativeList;
    }

    /**
     * @return The total number of alternative keys, or 0 if there is no
     *         alternative key.
     */
    public int getAlternativeCount() {
        final int ret;
        if (alternativeList == null || alternativeList.size() == 0) {
            ret = 0;
        }
        else if (isShifted) {
            // While shifted, entry 0 is the key itself and is not counted; three alternatives
            // report 2.
            ret = alternativeList.size() - 1;
        }
        else {
            ret = alternativeList.size();
        }
        return ret;
    }
    
    /**
     * Gets the alternative key at the given index
     * @param index. Index of the alternative key.
     * @return Pointer to the alternative key, or NULL if it doesn't exist.
     */
    public VKBDKey getAlternativeAt(int index) {
        VKBDKey ret = null;
        if ((alternativeList != null) && (alternativeList.size() != 0)) {
            if (isShifted) {
                // Indexes are offset by one while shifted, matching getAlternativeCount; index 0
                // then maps to list entry 1.
                index++;
            }
            if ((index >= 0) && (index < alternativeList.size())) {
                ret = alternativeList.get(index);
            }
        }
        return ret;
    }
    
    /**
     * Changes the list of alternative keys
     * 
     * @param list
     *            List of alternative keys to replace the current list
     */
    public void setAlternativeList(Vector<VKBDKey> list) {
        // The given list is stored as is, so later changes by the caller show through; null clears
        // the alternatives.
        alternativeList = list;
    }

    /**
     * Changes the key target
     * 
     * @param target
     *            Key target (identifier)
     */
    public void setTarget(String target) {
        this.target = target;
    }

    /**
     * Gets the key target
     * 
     * @return Target of the key
     */
    public String getTarget() {
        return target;
    }

    /**
     * Changes the 'shifted' state of the key
     * 
     * @param shifted
     */
    public void setIsShifted(boolean shifted) {
        isShifted = shifted;
    }
    
    /**
     * Alternatives are cloned deeply, but the shifted flag is not copied, so the copy starts
     * unshifted.
     */
    public VKBDKey clone() {
        VKBDKey newKey = new VKBDKey();
        newKey.setSpeak(speak);
        newKey.setCode(code);
        newKey.setTarget(getTarget());
        newKey.setPosition(x, y);
        newKey.setDimensions(width, height);
        newKey.setSize(size);
        newKey.setIsDefault(isDefault);
        
        if (alternativeList != null && alternativeList.size() > 0) {
            Vector<VKBDKey> list = new Vector<VKBDKey>();
            
            for(int i = 0; i < alternativeList.size(); i++) {
                VKBDKey alt = alternativeList.get(i);
                list.add(alt.clone());
            }
            newKey.setAlternativeList(list);
        }
        
        return newKey;
    }

    /**
     * Merges the alternative list of the given key at the specified index
     * @param anotherKey: key to merge with.
     * @param index: index
     */
    public void mergeAlternatives(VKBDKey anotherKey, int index) {
        if (anotherKey != null && anotherKey.getAlternativeList() != null) {
            if (alternativeList == null) {
                alternativeList = new Vector<VKBDKey>();
            }
            
            // An index past the end appends; a negative index makes insertElementAt throw.
            if (index > alternativeList.size()) {
                index = alternativeList.size();
            }
            
            // A clone of anotherKey goes first, followed by its alternatives, which are inserted
            // as the same instances, not copies.
            alternativeList.insertElementAt(anotherKey.clone(), index++);
            
            Vector<VKBDKey> list = anotherKey.getAlternativeList();
            for (VKBDKey alt : list) {
                alternativeList.insertElementAt(alt, index++);
            }
        }
    }
}
