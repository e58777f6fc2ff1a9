/*
 * Takes the input stream of an encrypted list and only releases it: readEncryptedTextFile closes
 * the stream when there is one and always answers null, so callers must treat every list as
 * absent.
 */
package es.cylatro.android.lib.accessibility.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reading of the encrypted text lists of the activation code (test_devices.enc,
 * test_accounts.enc). Those lists and their cipher are not part of this project and no decoder
 * is included, so no list is ever read.
 */
public class EncryptUtils {

	/**
	 * Reads an encrypted text file.
	 *
	 * @param inputStream The encrypted file; it is closed here.
	 * @return The plain text of the list, or null when there is no list to read, which is always
	 * the case here: the stream is closed without being decoded.
	 */
	public static String readEncryptedTextFile(InputStream inputStream) throws IOException {
		// A null stream is accepted and skipped, so the method never throws for it.
		if (inputStream != null)
			inputStream.close();
		return null;
	}
}
