/*
 * Pairs each service's own binder with the intent its clients bind with, so that bindService under
 * Robolectric reaches a real service instance. register builds the controller, wires in the binder
 * and returns the controller without creating the service. bind and bindSpeechAndBraille do the
 * creating. When services bind each other in onCreate, every one of them must be registered before
 * any is created, or the first onCreate finds no binder for the other.
 */
package es.cylatro.android.app.ma;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import es.cylatro.android.lib.accessibility.braille.BrailleServer;
import es.cylatro.android.lib.accessibility.braille.IBrailleServer;
import es.cylatro.android.lib.accessibility.speech.ISpeechServer;
import es.cylatro.android.lib.accessibility.speech.SpeechServer;

/**
 * Binds the app's real services the way Android would: Robolectric creates no service on
 * bindService, so the service's own binder is registered for the intent its clients bind with
 * (the service class as component, the interface name as action).
 */
public final class Services {
    private Services() {
    }

    /**
     * Registers the binder of a new instance of cls for bindService(component cls, action) and
     * returns its controller, not yet created: services that bind each other in onCreate are all
     * registered first, then created.
     */
    public static <T extends Service> ServiceController<T> register(Application app, Class<T> cls, String action) {
        // The intent carries both the action and the component, matching what a client passes to
        // bindService.
        Intent intent = new Intent(action).setClassName(app.getPackageName(), cls.getName());
        ServiceController<T> controller = Robolectric.buildService(cls, intent);
        // onBind runs on an instance whose onCreate has not run yet, so the binder it returns must
        // not depend on onCreate.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, cls), controller.get().onBind(intent));
        return controller;
    }

    /** Registers and creates one service; returns it. */
    public static <T extends Service> T bind(Application app, Class<T> cls, String action) {
        return register(app, cls, action).create().get();
    }

    /** The speech and braille services, which bind each other; returns them in that order. */
    public static Service[] bindSpeechAndBraille(Application app) {
        ServiceController<SpeechServer> speech = register(app, SpeechServer.class, ISpeechServer.class.getName());
        ServiceController<BrailleServer> braille = register(app, BrailleServer.class, IBrailleServer.class.getName());
        // Both are registered before either is created, so each onCreate can bind the other.
        // Speech is created first, then braille.
        return new Service[] { speech.create().get(), braille.create().get() };
    }
}
