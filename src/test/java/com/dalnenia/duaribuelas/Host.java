package com.dalnenia.duaribuelas;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Runs the services as Android would: here the tests are their host. */
final class Host {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Hands the intent to onStartCommand, then waits for the worker thread and the broadcasts. */
    static <T extends IntentService> T start(T service, Intent intent) throws Exception {
        service.onStartCommand(intent, 0, 1);
        // mServiceLooper is private, so it is read by reflection; onHandleIntent runs on that
        // looper, not on the main one.
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        shadowOf((Looper) looper.get(service)).idle();
        // Then the main looper delivers the broadcasts that the worker sent.
        idle();
        return service;
    }

    /** Runs the next service that the code under test started, as the host would. */
    static IntentService runNextStarted() throws Exception {
        // Throws NullPointerException when nothing was started.
        Intent intent = shadowOf(app()).getNextStartedService();
        // Throws ClassCastException when the started service is not an IntentService.
        Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(IntentService.class);
        return start(Robolectric.buildService(type, intent).create().get(), intent);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Records the local broadcasts of the given actions. */
    static class Recorder extends BroadcastReceiver {
        final List<Intent> received = new ArrayList<>();

        Recorder(String... actions) {
            IntentFilter filter = new IntentFilter();
            for (String action : actions) filter.addAction(action);
            // Intents without categories match any filter; this also lets those that carry
            // CATEGORY_DEFAULT match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app()).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }

        List<String> actions() {
            List<String> actions = new ArrayList<>();
            for (Intent intent : received) actions.add(intent.getAction());
            return actions;
        }

        /** The last broadcast of the action, or null. */
        Intent last(String action) {
            Intent found = null;
            // Keeps scanning, so the latest matching broadcast wins.
            for (Intent intent : received) if (action.equals(intent.getAction())) found = intent;
            return found;
        }
    }
}
