/*
 * Installs the call log and SMS content providers and a dynamic proxy that stands in for the
 * system SMS service; Phone.prepare calls install. The proxy answers two methods by name and
 * returns neutral defaults for every other method.
 */
package es.cylatro.android.app.ma;

import android.os.Binder;

import com.android.internal.telephony.ISms;
import com.android.providers.contacts.CallLogProvider;
import com.android.providers.telephony.SmsProvider;

import java.lang.reflect.Proxy;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * Registers what the phone and SMS screens need from the system and Robolectric lacks: the call
 * log and SMS provider stand-ins of stubs/, and the phone's SMS service ("isms"), which
 * SmsManager.divideMessage asks which SIM to use: a phone with one SIM (subscription 1), no IMS.
 * Sending itself is Robolectric's ShadowSmsManager.
 */
public final class PhoneSmsStandIns {
	/**
	 * The subscription id the proxy returns as the preferred SMS subscription.
	 */
	public static final int SIM_SUBSCRIPTION = 1;

	public static void install() {
		Robolectric.setupContentProvider(CallLogProvider.class, "call_log");
		Robolectric.setupContentProvider(SmsProvider.class, "sms");

		// The proxy and this Binder point at each other: asBinder returns the Binder, and
		// attachInterface makes the Binder's queryLocalInterface return the proxy, so a lookup
		// through the Binder reaches the proxy directly, with no IPC.
		final Binder binder = new Binder();
		ISms sms = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] { ISms.class },
				(proxy, method, args) -> {
					if (method.getName().equals("asBinder"))
						return binder;
					if (method.getName().equals("getPreferredSmsSubscription"))
						return SIM_SUBSCRIPTION;
					// Every other method returns false when it returns boolean, 0 when it returns
					// int, and null otherwise, void included.
					Class<?> type = method.getReturnType();
					return type == boolean.class ? Boolean.FALSE : type == int.class ? Integer.valueOf(0) : null;
				});
		binder.attachInterface(sms, ISms.class.getName());
		// Registered under the service name isms.
		ShadowServiceManager.addBinderService("isms", ISms.class, sms);
	}

	private PhoneSmsStandIns() {
	}
}
