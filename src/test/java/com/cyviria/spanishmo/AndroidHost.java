package com.cyviria.spanishmo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Plays Android's part for the tests: creates each service once, binds it, delivers started intents, runs the looper. */
public class AndroidHost {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, so each service is created once and every later call gets that same
     * instance.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Counts across all services, so each delivered start gets its own id, starting at 1.
     */
    private int startId;

    public AndroidHost() {
        // the device's external storage is there
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls.getName());
        if (service == null) {
            // Only onCreate runs here; starting and binding are done by the callers.
            service = Robolectric.buildService(cls).create().get();
            services.put(cls.getName(), service);
        }
        return (T) service;
    }

    /** Lets bindService(new Intent(action, null, context, cls)) reach the service's binder. */
    public AndroidHost bindable(String action, Class<? extends Service> cls) {
        ComponentName name = new ComponentName(app, cls);
        // A bindService for this action and component is answered with the service's own
        // onBind(null) binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(action).setComponent(name), name, service(cls).onBind(null));
        return this;
    }

    /** The device's media: every track plays for the given time, ready after a tenth of a second. */
    public AndroidHost media(int durationMs) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(durationMs, 100));
        return this;
    }

    /** The device's media: the tags of a file, an asset path or a URL. */
    public AndroidHost tags(String file, String title, String artist, String album, String year) throws IOException {
        // Descriptor sources are keyed by start offset, so the descriptor opened here and one
        // opened later for the same asset give equal keys.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        DataSource source = DataSource.toDataSource(file);
        // Anything without "://" is taken as an asset path and keyed by its asset descriptor, not
        // by its name.
        if (!file.contains("://")) {
            android.content.res.AssetFileDescriptor asset = app.getAssets().openFd(file);
            source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        }
        ShadowMediaMetadataRetriever.addMetadata(source, android.media.MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, android.media.MediaMetadataRetriever.METADATA_KEY_YEAR, year);
        return this;
    }

    /** Delivers every started intent to its service and runs the main looper until nothing is left. */
    public void pump() {
        Intent intent;
        do {
            // Idles first, since work queued on the main looper may start further services.
            shadowOf(Looper.getMainLooper()).idle();
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                String action = intent.getAction();
                // Started intents for these actions are taken off the queue and never reach
                // onStartCommand.
                if (action != null && action.endsWith(".action.START")) {
                    continue;
                }
                try {
                    // The component must name a Service class: an unknown class fails the test,
                    // and a non-service class throws from asSubclass.
                    Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    service(cls).onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException ex) {
                    throw new AssertionError(ex);
                }
                // Runs what this start posted before the next intent is delivered.
                shadowOf(Looper.getMainLooper()).idle();
            }
        } while (shadowOf(app).peekNextStartedService() != null);
    }

    /** Pumps until the condition holds, letting background threads (downloads, tasks) run meanwhile. */
    public void pumpUntil(BooleanSupplier condition) {
        // A wall-clock limit of 10 seconds; the looper's clock never moves here.
        long deadline = System.currentTimeMillis() + 10000;
        // Always pumps once, even when the condition already holds.
        pump();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            // Gives background threads a turn.
            Thread.yield();
            pump();
        }
    }
}
