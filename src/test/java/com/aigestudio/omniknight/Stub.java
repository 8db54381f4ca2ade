/*
 * Shared setup for the omniknight tests: one StubServer serving files from stubs/data, Omni
 * initialized against it, and helpers that wait on Robolectric's main looper. server() creates the
 * server the first time and reuses it afterwards. Each call to server() clears the server's
 * request log, sets omni.server to its address and points the shadow external storage at
 * target/storage. omni() runs server() before Omni.init, then turns the test server on. Result is
 * the Callback that tests pass to fetches; its await drives the main looper until onFinish has run
 * and checks that it ran on the main thread.
 */
package com.aigestudio.omniknight;

import android.os.Looper;

import com.aigestudio.stubs.StubServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The stand-in server on stubs/data, with omni.server pointing at it, and the library set up as an
 * app sets it up.
 */
public final class Stub {
    /**
     * Static and shared by every test; url(), requests() and awaitRequest() read it, so server()
     * must have run first.
     */
    public static StubServer server;

    public static StubServer server() throws IOException {
        // Port 0 is passed as the port, and the address in use is read back later with address().
        if (null == server) server = new StubServer(0, "stubs/data");
        // Clearing the log here makes each test's request counts start from zero.
        server.requests.clear();
        System.setProperty("omni.server", server.address());
        // A device's layout: Downloads inside the external storage, as ADDLService's FileProvider needs
        Path storage = Paths.get("target/storage").toAbsolutePath();
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        return server;
    }

    public static Omni omni(Area area) throws IOException {
        server();
        Omni.getInstance().init(RuntimeEnvironment.getApplication(), area);
        Omni.getInstance().setTestServer(true);
        return Omni.getInstance();
    }

    public static String url(String path) {
        return "http://" + server.address() + path;
    }

    /** Runs the main looper's tasks as they come, one at a time, until done holds. */
    public static void await(BooleanSupplier done) {
        // A 20-second limit turns a callback that never arrives into a failed assertion instead of
        // a hung test.
        long end = System.currentTimeMillis() + 20000;
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Tasks run one at a time so that done is checked after each one; when none are
            // queued, a short sleep lets background threads post theirs.
            if (main.isIdle()) sleep(5);
            else main.runOneTask();
        }
    }

    /** The requests since server() whose path?query starts with prefix. */
    public static List<String> requests(String prefix) {
        return server.requests.stream().filter(line -> line.startsWith(prefix)).collect(Collectors.toList());
    }

    public static void awaitRequest(String line) {
        // The whole request line must match exactly, unlike the prefix match in requests().
        await(() -> server.requests.contains(line));
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt becomes an AssertionError, so the test fails rather than going on
            // early.
            throw new AssertionError(e);
        }
    }

    public static final class Result<T> implements Callback<T> {
        /**
         * volatile makes writes from the callback's thread visible to the polling loop; done is
         * written last, which publishes data and code along with it.
         */
        public volatile boolean done, success, main;
        public T data;
        public int code;

        @Override
        public void onFinish(boolean success, T data, int error, Object attachment) {
            this.success = success;
            this.data = data;
            this.code = error;
            // Records whether onFinish ran on the main looper; await asserts this.
            main = Looper.myLooper() == Looper.getMainLooper();
            done = true;
        }

        public Result<T> await() {
            Stub.await(() -> done);
            assertTrue(main);
            return this;
        }
    }
}
