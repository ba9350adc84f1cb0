/*
 * Prepares and tears down the app's environment around each Robolectric test. before copies the
 * stubs/data tree into a fresh temporary folder and points the URLs in its storage database at
 * that copy. It then publishes the copy's path in a system property and clears static state left
 * by earlier tests. During a test, runServices and waitFor hand start intents to services and run
 * queued main-thread work. after lets the remaining service work finish, then removes the property
 * and the folder.
 */
package com.calronix.app;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as a device would for a test: the Firebase stand-in reads and writes a copy of the
 * stand-in data, started services run, and background work is waited for.
 */
public class AppTestRule extends ExternalResource {
    public final TemporaryFolder folder = new TemporaryFolder();
    /**
     * Root of this test's copy of the data; tests edit files here, such as database.json, before
     * starting an activity.
     */
    public File dataDir;
    /**
     * One controller per service component, so repeated start intents reach the same running
     * instance.
     */
    private final Map<ComponentName, ServiceController<? extends Service>> m_services = new HashMap<>();

    @Override
    protected void before() throws Throwable {
        folder.create();
        dataDir = folder.newFolder("data");
        Path source = new File("stubs/data").toPath();
        // Files.walk lists a directory before its contents, so each directory exists before files
        // are copied into it. The source root relativizes to the empty path and maps onto dataDir
        // itself.
        try (Stream<Path> paths = Files.walk(source)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = dataDir.toPath().resolve(source.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // The file database names its files by URLs relative to the project; here they become
        // absolute, so that Picasso can load them too.
        Path fileDb = dataDir.toPath().resolve("storage/db.json");
        String json = new String(Files.readAllBytes(fileDb), StandardCharsets.UTF_8);
        Files.write(fileDb, json.replace("file:stubs/data/", dataDir.toURI().toString()).getBytes(StandardCharsets.UTF_8));
        // The property is cleared again in after, once the test's work has ended.
        System.setProperty("firebase.stub.dir", dataDir.getPath());

        // A new process: the singletons of the previous test's application go.
        reset("com.calronix.app.content.SettingsManager", "m_instance", null);
        reset("com.calronix.app.services.DataService", "g_fileDb", null);
        reset("com.torbetia.alexandrov.library.services.DataService", "g_appInfo", null);
        reset("com.torbetia.alexandrov.library.ad.LibraryAdManager", "m_instance", null);
        reset("com.torbetia.alexandrov.library.ad.OfflineAdChannel", "m_instance", null);
        reset("com.torbetia.alexandrov.library.manager.StyleManager", "m_instance", null);
        reset("com.torbetia.alexandrov.library.manager.NetworkManager", "m_instance", null);
        reset("com.torbetia.alexandrov.library.GlobalProgress", "m_active", false);
        reset("com.torbetia.alexandrov.library.manager.BrightnessManager", "m_brightness", -1);
    }

    /**
     * Sets a static field, private or not, through reflection. Primitive fields take the unboxed
     * value, so false and -1 work for boolean and int fields. Throws if the class or field does
     * not exist.
     */
    private static void reset(String className, String fieldName, Object value) throws Exception {
        Field field = Class.forName(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * The test's background work ends with it, so none reaches the next test.
     */
    @Override
    protected void after() {
        try {
            // Gives started services up to five seconds to stop themselves, running main-looper
            // work between checks. At the limit the wait simply ends; it does not fail the test.
            long end = System.currentTimeMillis() + 5000;
            while (!servicesIdle() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag, and the cleanup below still runs.
            Thread.currentThread().interrupt();
        }
        System.clearProperty("firebase.stub.dir");
        // The folder is deleted only after the wait, so work still finishing finds its files.
        folder.delete();
    }

    /**
     * True when every service that ran has stopped itself, its work done.
     */
    public boolean servicesIdle() {
        // When no service was started the map is empty and the result is true.
        for (ServiceController<? extends Service> controller : m_services.values()) {
            if (!shadowOf(controller.get()).isStoppedBySelf()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Hands each started service its intent, as the system would.
     */
    @SuppressWarnings("unchecked")
    public void runServices() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        Intent intent;
        // Repeats until no started-service intent is left, including intents that a service
        // started while handling an earlier one.
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            ServiceController<? extends Service> controller = m_services.get(intent.getComponent());
            // A service that stopped itself is replaced by a fresh instance, built and created
            // from the intent, as a new start would be.
            if (controller == null || shadowOf(controller.get()).isStoppedBySelf()) {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()), intent).create();
                m_services.put(intent.getComponent(), controller);
            }
            // Every command is delivered with flags 0 and start id 1.
            controller.withIntent(intent).startCommand(0, 1);
        }
    }

    /**
     * Runs the main looper and the services until the condition holds.
     */
    public void waitFor(Callable<Boolean> condition) throws Exception {
        // Fails the test with "timed out" after 20 seconds. The condition is checked first, so one
        // that already holds returns at once. Each pass delivers pending service starts, runs
        // queued main-thread work, then sleeps 10 ms so other threads can move on.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            runServices();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
