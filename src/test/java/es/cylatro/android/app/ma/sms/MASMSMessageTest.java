/*
 * Checks that MASMSMessage splits recipients on ';', trims them and drops blanks, and that it
 * sends nothing to the radio when the text or the recipients are missing.
 */
package es.cylatro.android.app.ma.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.SmsManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import es.cylatro.android.app.ma.PhoneSmsStandIns;

/** The recipients rule of sending: ';'-separated, trimmed, blanks dropped; nothing goes out without one or without text. */
@RunWith(RobolectricTestRunner.class)
public class MASMSMessageTest {
	@Test
	public void recipientsAreSplitTrimmedAndNothingIsSentWithoutRecipientOrText() {
		PhoneSmsStandIns.install();
		MASMSMessage message = new MASMSMessage(RuntimeEnvironment.getApplication(), null);
		// The blank middle entry is dropped and the spaces are trimmed, leaving two numbers.
		message.setRecipients(" 555111; ;555222 ");
		assertEquals(Arrays.asList("555111", "555222"), message.getRecipients());

		message.setMessage("");
		assertEquals(0, message.numberOfSMS2Send());
		assertFalse(message.send());
		// A list of blanks only is refused.
		assertFalse(message.setRecipients(" ; "));
		message.setMessage("hello");
		assertFalse(message.send());
		// Neither failed send reached the radio.
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
		message.close();
	}
}
