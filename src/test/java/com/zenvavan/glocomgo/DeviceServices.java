package com.zenvavan.glocomgo;

import android.app.IntentService;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The device's service lifecycle, which Robolectric leaves to each test (registered for every test
 * in robolectric.properties): one instance of a service at a time; startService creates it or
 * hands the intent to the running instance's onStartCommand, bindService hands out its real
 * binder, and a service stopped (by itself or by stopService) and no longer bound is destroyed.
 * Each step is posted to the main looper, as Android posts it to the app's main thread.
 */
public final class DeviceServices {

    private static final Map<String, Record> running = new HashMap<>();

    private DeviceServices() {
    }

    private static final class Record {
        final Service service;
        final Set<ServiceConnection> connections = new HashSet<>();
        IBinder binder;
        boolean started;
        int lastStartId;

        Record(Service service) {
            this.service = service;
        }
    }

    private static Record record(String name) {
        Record record = running.get(name);
        return record != null && record.service.getApplication() == RuntimeEnvironment.getApplication() ? record : null;
    }

    private static void post(Runnable step) {
        new Handler(Looper.getMainLooper()).post(step);
    }

    private static Record create(Intent intent) {
        Record record = record(intent.getComponent().getClassName());
        if (record == null) {
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                Service service = Robolectric.buildService(type, intent).create().get();
                record = record(intent.getComponent().getClassName());
                if (record == null) {
                    // A service whose onCreate does not call super's.
                    running.put(service.getClass().getName(), record = new Record(service));
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return record;
    }

    private static void destroyIfIdle(Record record) {
        if (!record.started && record.connections.isEmpty() && running.get(record.service.getClass().getName()) == record) {
            running.remove(record.service.getClass().getName());
            record.service.onDestroy();
        }
    }

    private static void stop(Service service, int startId) {
        post(() -> {
            Record record = record(service.getClass().getName());
            if (record != null && record.service == service && (startId < 0 || startId == record.lastStartId)) {
                record.started = false;
                destroyIfIdle(record);
            }
        });
    }

    /** The app's context: starts, binds and stops services. */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class DeviceContext extends ShadowContextImpl {

        @Implementation
        @Override
        protected ComponentName startService(Intent intent) {
            validateServiceIntent(intent);
            Intent started = new Intent(intent);
            post(() -> {
                Record record = create(started);
                record.started = true;
                record.service.onStartCommand(started, 0, ++record.lastStartId);
            });
            return intent.getComponent();
        }

        @Implementation
        @Override
        protected boolean stopService(Intent intent) {
            validateServiceIntent(intent);
            Record record = record(intent.getComponent().getClassName());
            if (record != null) {
                stop(record.service, -1);
            }
            return record != null;
        }

        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            validateServiceIntent(intent);
            Intent bound = new Intent(intent);
            post(() -> {
                Record record = (flags & Context.BIND_AUTO_CREATE) != 0 ? create(bound) : record(bound.getComponent().getClassName());
                if (record != null) {
                    record.connections.add(connection);
                    if (record.binder == null) {
                        record.binder = record.service.onBind(bound);
                    }
                    connection.onServiceConnected(bound.getComponent(), record.binder);
                }
            });
            return true;
        }

        @Implementation
        @Override
        protected void unbindService(ServiceConnection connection) {
            post(() -> {
                for (Record record : running.values()) {
                    if (record.connections.remove(connection) && record.connections.isEmpty()) {
                        record.service.onUnbind(new Intent(record.service, record.service.getClass()));
                        destroyIfIdle(record);
                        return;
                    }
                }
            });
        }
    }

    /**
     * The app's process, which ends with the test (Robolectric terminates the application): the
     * services still running are destroyed, so none stays connected or subscribed into the next
     * test.
     */
    @Implements(Application.class)
    public static class DeviceApplication extends ShadowApplication {

        @Implementation
        protected void onTerminate() {
            for (Record record : new ArrayList<>(running.values())) {
                running.values().remove(record);
                record.service.onDestroy();
            }
        }
    }

    /** A service: known from its onCreate on, destroyed once stopped. */
    @Implements(Service.class)
    public static class DeviceService extends ShadowService {

        @RealObject
        private Service real;

        @Implementation
        protected void onCreate() {
            running.put(real.getClass().getName(), new Record(real));
        }

        @Implementation
        @Override
        protected void stopSelf() {
            super.stopSelf();
            stop(real, -1);
        }

        @Implementation
        @Override
        protected void stopSelf(int id) {
            super.stopSelf(id);
            stop(real, id);
        }

        @Implementation
        @Override
        protected boolean stopSelfResult(int id) {
            super.stopSelfResult(id);
            Record record = record(real.getClass().getName());
            stop(real, id);
            return record != null && record.lastStartId == id;
        }
    }

    /** An IntentService (the update's download) is such a service too, its work on its own thread. */
    @Implements(IntentService.class)
    public static class DeviceIntentService extends DeviceService {
    }
}
