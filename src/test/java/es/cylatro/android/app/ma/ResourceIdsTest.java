/*
 * Reads the R.java that aapt wrote under target/aapt-r, finds each inner class and its int fields
 * with regular expressions, and checks each value by reflection against the compiled R class of
 * the same name.
 */
package es.cylatro.android.app.ma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Every resource that aapt builds must carry the id that the project's R.java gives it.
 */
public class ResourceIdsTest {
    @Test
    public void aaptIdsMatchRJava() throws Exception {
        String generated = new String(Files.readAllBytes(Paths.get("target/aapt-r/R.java")), "UTF-8");
        // The body group excludes braces, so only inner classes with no braces inside them match.
        Matcher type = Pattern.compile("class (\\w+) \\{([^{}]*)\\}").matcher(generated);
        int checked = 0;
        while (type.find()) {
            // Reads only fields written as int name=0x followed by lower-case hex, with no spaces,
            // as in int ma_icon=0x7f010001;.
            Matcher field = Pattern.compile("int (\\w+)=(0x[0-9a-f]+);").matcher(type.group(2));
            while (field.find()) {
                String name = type.group(1) + "." + field.group(1);
                Class<?> rClass = Class.forName("es.cylatro.android.app.ma.R$" + type.group(1));
                int expected = rClass.getField(field.group(1)).getInt(null);
                // Compared as hex text: Integer.toHexString(0x7f010001) gives 7f010001, which is
                // the matched value without its 0x prefix.
                assertEquals(name, Integer.toHexString(expected), field.group(2).substring(2));
                checked++;
            }
        }
        // Fails when the patterns matched nothing at all, which would otherwise pass with no field
        // checked.
        assertTrue("no resources were read", checked > 0);
    }
}
