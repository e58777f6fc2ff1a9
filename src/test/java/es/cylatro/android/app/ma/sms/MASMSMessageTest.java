package es.cylatro.android.app.ma.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.telephony.SmsManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class MASMSMessageTest {
	private final List<Integer> sent = new ArrayList<Integer>();

	@Before
	public void setUp() {
		es.cylatro.android.app.ma.PhoneSmsStandIns.install();
	}

	private MASMSMessage newMessage(Application app) {
		return new MASMSMessage(app, new MASMSListener() {
			public void onSendSMS(int resultCode) { sent.add(resultCode); }
			public void onDeliverSMS(int resultCode) { }
		});
	}

	@Test
	public void longTextGoesInPartsToEachRecipientAndReportsReachTheListener() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		MASMSMessage message = newMessage(app);
		assertTrue(message.setRecipients(" 555111; ;555222 "));
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 40; i++)
			text.append("word ").append(i).append(' ');
		message.setMessage(text.toString());
		assertEquals(3, message.numberOfSMS2Send());

		assertTrue(message.send());
		ShadowSmsManager radio = shadowOf(SmsManager.getDefault());
		ShadowSmsManager.TextMultipartParams last = radio.getLastSentMultipartTextMessageParams();
		assertEquals("555222", last.getDestinationAddress());
		assertEquals(3, last.getParts().size());
		last.getSentIntents().get(0).send(app, Activity.RESULT_OK, null);
		last.getSentIntents().get(1).send(app, 1, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(Activity.RESULT_OK, 1), sent);

		message.close();
	}

	@Test
	public void nothingIsSentWithoutRecipientsOrText() {
		MASMSMessage message = newMessage(RuntimeEnvironment.getApplication());
		assertFalse(message.setRecipients(" ; "));
		message.setMessage("hello");
		assertFalse(message.send());
		message.setRecipients("555");
		message.setMessage("");
		assertEquals(0, message.numberOfSMS2Send());
		assertFalse(message.send());
		message.close();
	}
}
