package es.cylatro.android.app.ma;

import android.app.Application;

import com.android.providers.calendar.CalendarProvider;

import org.robolectric.Robolectric;

import es.cylatro.android.lib.contactsapi.ContactsTestSupport;

/**
 * The phone the suite runs on, for the start and the tests: the app's service binds reach its
 * real services, and the system providers that Robolectric lacks are the stand-ins of stubs/
 * (contacts with the phone's Google account, call log, SMS, calendar with one writable calendar).
 */
public final class Phone {
    private Phone() {
    }

    public static void prepare(Application app) {
        Services.bindSpeechAndBraille(app);
        ContactsTestSupport.setUp();
        PhoneSmsStandIns.install();
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarProvider.AUTHORITY);
        CalendarProvider.addLocalCalendar(app, "Phone", 700);
    }
}
