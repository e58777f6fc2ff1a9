/*
 * Swaps System.out for an in-memory stream on construction and puts the saved stream back on
 * close, so that spoken lines can be read back in between.
 */
package es.cylatro.android.app.ma;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/** Captures standard output, where the engine stand-in writes what it says, until closed. */
public final class SpokenOutput {
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final PrintStream stdout = System.out;

	public SpokenOutput() {
		System.setOut(new PrintStream(out, true));
	}

	public void close() {
		System.setOut(stdout);
	}

	/** What was spoken since the last call. */
	public List<String> spoken() {
		List<String> lines = new ArrayList<>();
		// Only lines tagged "[speech] " count, and the 9 characters of that tag are cut off, so
		// "[speech] Hello" yields "Hello".
		for (String line : out.toString().split("\n"))
			if (line.startsWith("[speech] "))
				lines.add(line.substring(9));
		// Resetting means each call returns only what came after the previous one. Untagged output
		// is dropped along with it.
		out.reset();
		return lines;
	}
}
