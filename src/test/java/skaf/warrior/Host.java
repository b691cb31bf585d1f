package skaf.warrior;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * Plays Android's part around the app inside Robolectric: runs the main looper, hands the services the
 * app starts to one instance each (Robolectric only records them) and collects the activities it starts.
 */
final class Host {

    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    final List<Intent> started = new ArrayList<>();
    private int startId;
    /**
     * One app process at a time, as on a device: a new Host stops the one a test left running and
     * starts a new LocalBroadcastManager, so receivers of screens an earlier test left alive do not
     * answer this test's broadcasts (Robolectric keeps that singleton between tests).
     */
    private static Host current;

    Host() {
        try {
            if (current != null) current.stop();
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        current = this;
    }

    /** Runs the main looper and delivers what the app started meanwhile. */
    void pump() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        while ((intent = app.getNextStartedActivity()) != null) started.add(intent);
    }

    /** Pumps until the app starts an activity of the given class, and answers its intent (null after the time). */
    Intent waitFor(Class<? extends Activity> screen, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            pump();
            for (Intent intent : started) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName())) {
                    started.remove(intent);
                    return intent;
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** Runs the main looper, its clock too (layouts, delayed posts), and hands on what the app started. */
    void settle() throws Exception {
        pump();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Settles until the condition holds; fails after 20 s. */
    void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            settle();
            Thread.sleep(20);
        }
    }

    /** Starts the servers and connects as the app does, then waits for the connection. */
    void connect() throws Exception {
        Servers.start();
        XmppServiceCommand.connect(RuntimeEnvironment.getApplication());
        until(() -> SmackService.isConnected());
    }

    /** Sends an RPC as the app does, from key/value pairs. */
    void rpc(String method, Object... keyValues) {
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) params.put((String) keyValues[i], keyValues[i + 1]);
        XmppServiceCommand.sendRPCMessage(RuntimeEnvironment.getApplication(), params, method);
    }

    /** Disconnects and stops the services, so the next test starts with a new connection. */
    void stop() throws Exception {
        if (services.isEmpty()) return;
        XmppServiceCommand.disconnect(RuntimeEnvironment.getApplication());
        pump();
        // The disconnect runs on SmackService's worker thread and reads the connected flag, which
        // onDestroy clears: destroying first would leave the connection open into the next test.
        long end = System.currentTimeMillis() + 10000;
        while (SmackService.isConnected() && System.currentTimeMillis() < end) Thread.sleep(20);
        for (ServiceController<? extends Service> service : services.values()) {
            // A connection the disconnect missed (the flag belonged to another one) would keep
            // reconnecting under the same resource and replace the next test's connection.
            if (service.get() instanceof SmackService) {
                java.lang.reflect.Field field = SmackService.class.getDeclaredField("mConnection");
                field.setAccessible(true);
                RpcConnection connection = (RpcConnection) field.get(service.get());
                if (connection != null && connection.mConnection != null) connection.mConnection.disconnect();
            }
            service.destroy();
        }
        services.clear();
    }
}
