package com.rallavan.androidtiendaalemana;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.BillingServiceStandIn;
import com.rallavan.androidtiendaalemana.service.DownloaderService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Host-side helpers for tests and the start: the stand-in store server on localhost:8080 (started
 * once per JVM when it is not already up), the stand-in Play billing service, and waiting for the
 * app's background work.
 */
public final class LocalStore {
    private static Process server;

    private LocalStore() {
    }

    public static synchronized void ensureServer() throws Exception {
        if (isUp()) {
            return;
        }
        // The server writes users and purchases back to its data, so it runs on a fresh copy.
        File data = new File("target/store-data");
        copy(new File("stubs/server/data"), data);
        server = new ProcessBuilder("java", "stubs/server/StoreServer.java", "8080", data.getPath())
                .redirectErrorStream(true)
                .redirectOutput(new File("target/store-server.log"))
                .start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> server.destroy()));
        for (int i = 0; i < 300 && !isUp(); i++) {
            Thread.sleep(100);
        }
        if (!isUp()) {
            throw new IllegalStateException("stand-in store server did not start, see target/store-server.log");
        }
    }

    private static void copy(File from, File to) throws java.io.IOException {
        to.mkdirs();
        for (File f : from.listFiles()) {
            if (f.isFile()) {
                java.nio.file.Files.copy(f.toPath(), new File(to, f.getName()).toPath(),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private static boolean isUp() {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("localhost", 8080), 200);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Hooks the billing stand-in in as the Play Store's billing service, as a device would have it. */
    public static void installBilling(BillingServiceStandIn service) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.android.vending", BillingServiceStandIn.class.getName()), service.onBind(intent));
    }

    /** The download service started since the last call, or null; the billing binding is skipped. */
    public static Intent startedDownload() {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(DownloaderService.class.getName())) {
                return i;
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds or the time runs out; returns the last answer. */
    public static boolean waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
    }
}
