/*
 * Plain holder for a conversion table returned by the braille engine: its encoded descriptor, raw
 * bytes and buffer length, with nothing tying them together.
 */
package es.cylatro.android.lib.accessibility.braille;

/**
 * Representation of the table information returned from braille engine:
 *  This contains the information of the converter table and its descriptor encoded as parameters string.
 */
public class BrailleTableInfo {
    public int mDescriptor;    /* Encoded parameters */
    public byte[] mData;       /* Information of the table */
    public long mLength;       /* Length of table buffer */
}
