/*
 * Tests TextProcessor.translate against the punctuation and number-grouping preferences. set
 * stores a preference and then calls onHandleSharedPreferenceChanged itself, so the processor
 * reads the new value before the next translate. The tests rely on that order rather than on a
 * registered listener.
 */
package es.cylatro.android.lib.accessibility.text;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The text normalisation the speech client applies, driven by the common preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class TextProcessorTest {
    private final TextProcessor processor = new TextProcessor();
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        processor.Initialize(app);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    private void set(String key, String value) {
        // commit, not apply, so the value is already stored when the processor is told to reread
        // it.
        prefs.edit().putString(key, value).commit();
        processor.onHandleSharedPreferenceChanged(prefs, key);
    }

    @Test
    public void punctuationLevelDecidesWhichMarksAreSpoken() {
        set("access_commonprefs_punctuation", "0");
        // At level 0 the semicolon and both parentheses become spaces and the final dot stays,
        // giving "a b c ."; level 2 names the parentheses, and level 3 also names the semicolon
        // and the dot.
        assertEquals("a b c .", processor.translate("a;b(c)."));
        set("access_commonprefs_punctuation", "2");
        assertEquals("a b open parenthesis c close parenthesis .", processor.translate("a;b(c)."));
        set("access_commonprefs_punctuation", "3");
        assertEquals("a semicolon b open parenthesis c close parenthesis  dot ", processor.translate("a;b(c)."));
    }

    @Test
    public void eachOfTheNineSymbolsIsSpokenByItsName() {
        String[] names = { "open question mark", "open exclamation mark", "open double angle bracket",
                "close double angle bracket", "paragraph", "pound", "euro", "cent", "middle dot" };
        String symbols = "\u00bf\u00a1\u00ab\u00bb\u00a7\u00a3\u20ac\u00a2\u00b7";
        // Each symbol is translated on its own, and its name is expected with one space on each
        // side; for example, the euro sign gives " euro ".
        for (int i = 0; i < names.length; i++)
            assertEquals(" " + names[i] + " ", processor.translate(symbols.substring(i, i + 1)));
    }

    @Test
    public void longNumbersAreGroupedAsTheNumberSettingSays() {
        set("access_commonprefs_numberprocessing", "3");
        // Setting 3 splits a long run of digits into threes from the left ("1234567" to "123 456
        // 7") but leaves four digits whole. Setting 0 keeps eight digits whole yet spells out nine
        // digits one by one.
        assertEquals("123 456 7", processor.translate("1234567"));
        assertEquals("1234", processor.translate("1234"));
        set("access_commonprefs_numberprocessing", "0");
        assertEquals("12345678", processor.translate("12345678"));
        assertEquals("1 2 3 4 5 6 7 8 9", processor.translate("123456789"));
    }
}
