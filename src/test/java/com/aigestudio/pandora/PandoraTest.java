/*
 * Tests Pandora's request builder against a JDK HttpServer on loopback that is started before each
 * test and stopped after it. The setUp method registers one context per behaviour to check: echo,
 * redirect chains, JSON bodies, a slow reply. Each test builds a request with
 * Pandora.obtain().transfer(url) and either reads done() directly or passes a Box to into() to get
 * the result by callback.
 */
package com.aigestudio.pandora;

import android.os.Looper;

import com.aigestudio.omniknight.Stub;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PandoraTest {
    /**
     * Target for the JSON mapping tests: nick is read from the "nick_name" key, and child and
     * items make the mapping recurse into nested objects and arrays.
     */
    @JsonClass
    public static class Model {
        public String name;
        public int count;
        @JsonFieldName("nick_name")
        public String nick;
        public Model child;
        public Model[] items;
        public String[] tags;
    }

    private HttpServer server;
    /**
     * Set only after the server starts, because the port is known only then; the /hop handler
     * builds absolute Location headers from it.
     */
    private String base;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, and backlog 0 asks for the default queue size.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Answers with its method, query and X-Test header
        server.createContext("/echo", exchange -> reply(exchange, 200, exchange.getRequestMethod() + " "
                + exchange.getRequestURI().getRawQuery() + " " + exchange.getRequestHeaders().getFirst("X-Test")));
        // /hop/N redirects N times before it answers
        server.createContext("/hop/", exchange -> {
            // substring(5) drops the five characters of "/hop/", so /hop/3 gives n = 3.
            int n = Integer.parseInt(exchange.getRequestURI().getPath().substring(5));
            // Each hop points at n - 1, so /hop/5 answers 302 five times and then 200 at /hop/0.
            if (n > 0) exchange.getResponseHeaders().add("Location", base + "/hop/" + (n - 1));
            reply(exchange, n > 0 ? 302 : 200, "arrived");
        });
        server.createContext("/json", exchange -> reply(exchange, 200,
                "{\"data\":{\"name\":\"a\",\"count\":2,\"nick_name\":\"n\",\"tags\":[\"x\",\"y\"],"
                        + "\"child\":{\"name\":\"c\"},\"items\":[{\"count\":5}]}}"));
        server.createContext("/nulls", exchange -> reply(exchange, 200,
                "{\"name\":null,\"count\":3,\"child\":null,\"items\":null,\"tags\":null}"));
        // A relative location, resolved against /rel
        server.createContext("/rel", exchange -> {
            exchange.getResponseHeaders().add("Location", "hop/1");
            reply(exchange, 302, "moved");
        });
        server.createContext("/array", exchange -> reply(exchange, 200, "[{\"name\":\"A\"},{\"name\":\"B\"}]"));
        server.createContext("/tree", exchange -> reply(exchange, 200,
                "{\"name\":\"a\",\"child\":{\"name\":\"b\"},\"items\":[{\"count\":3},{\"count\":4}]}"));
        server.createContext("/slow", exchange -> {
            // Sleeps longer than the 200 ms read timeout used in
            // transferGivesNullOnAnyOtherAnswer, so that read times out.
            Stub.sleep(1000);
            reply(exchange, 200, "late");
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The length is the byte count, not the char count, because a character such as é takes
        // two bytes in UTF-8.
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Test
    public void transferSendsParamsHeadersAndMethod() {
        String body = Pandora.obtain().transfer(base + "/echo").addParam("a", "1 2&c=\u00e9")
                .addParams(Collections.singletonMap("b", "3")).addProperty("X-Test", "t").done();
        // Shows the encoding: space becomes +, & becomes %26, = becomes %3D and é becomes %C3%A9.
        // Both params are joined with & in the order they were added, and GET is the method when
        // none is set.
        assertEquals("GET a=1+2%26c%3D%C3%A9&b=3 t", body);
        // Under POST the echoed query is null, so the params are not put in the URL. With no
        // X-Test header set, that part is null too.
        assertEquals("POST null null", Pandora.obtain().transfer(base + "/echo").addParam("a", "1")
                .method("POST").as(String.class).done());
    }

    @Test
    public void transferFollowsFiveRedirectsAtMost() {
        assertEquals("arrived", Pandora.obtain().transfer(base + "/hop/5").done());
        // Six hops go past the five-redirect limit, so done() gives null instead of the last 302
        // body.
        assertNull(Pandora.obtain().transfer(base + "/hop/6").done());
        // The Location "hop/1" is resolved against /rel to give /hop/1, which then takes one more
        // hop to arrive.
        assertEquals("arrived", Pandora.obtain().transfer(base + "/rel").done());
    }

    @Test
    public void transferGivesNullOnAnyOtherAnswer() {
        // Logging is switched on only here so the 404 line reaches ShadowLog under the PANDORA
        // tag, then switched off again.
        Pandora.setLog(true);
        assertNull(Pandora.obtain().transfer(base + "/missing").done());
        assertTrue(ShadowLog.getLogsForTag("PANDORA").stream().anyMatch(l -> l.msg.contains("404")));
        Pandora.setLog(false);
        assertNull(Pandora.obtain().transfer(base + "/slow").setReadTimeout(200).done());
        // A malformed URL also comes back as null rather than an exception.
        assertNull(Pandora.obtain().transfer("not a url").done());
    }

    @Test
    public void jsonMapsOntoTheModel() {
        // The skip node "data" unwraps the outer object before the fields are mapped.
        Model model = Pandora.obtain().transfer(base + "/json").addJsonSkipNode("data").as(Model.class).done();
        assertEquals("a", model.name);
        assertEquals(2, model.count);
        assertEquals("n", model.nick);
        assertArrayEquals(new String[]{"x", "y"}, model.tags);
        // The skip node is walked once, on the top level, so nested objects map too
        assertEquals("c", model.child.name);
        assertEquals(5, model.items[0].count);

        Model tree = Pandora.obtain().transfer(base + "/tree").as(Model.class).done();
        assertEquals("b", tree.child.name);
        assertEquals(2, tree.items.length);
        assertEquals(4, tree.items[1].count);
        Model[] array = Pandora.obtain().transfer(base + "/array").as(Model[].class).done();
        assertEquals("A", array[0].name);
        assertEquals("B", array[1].name);
        // JSON nulls leave the fields at their defaults
        Model nulls = Pandora.obtain().transfer(base + "/nulls").as(Model.class).done();
        assertEquals(3, nulls.count);
        assertNull(nulls.name);
        assertNull(nulls.child);
        // A node that is not there makes the whole answer null
        assertNull(Pandora.obtain().transfer(base + "/tree").addJsonSkipNode("data").as(Model.class).done());
    }

    @Test
    public void intoHandsTheResultToTheCasketOnTheMainThread() {
        Box<String> text = new Box<>();
        Pandora.obtain().transfer(base + "/hop/0").as(String.class).into(text);
        Box<Model> model = new Box<>();
        Pandora.obtain().transfer(base + "/json").addJsonSkipNode("data").as(Model.class).into(model);
        Box<String> missing = new Box<>();
        Pandora.obtain().transfer(base + "/missing").as(String.class).into(missing);
        // The into() calls return before their results arrive, so the test waits in Stub.await
        // until all three boxes have finished.
        Stub.await(() -> text.done && model.done && missing.done);
        assertEquals("arrived", text.result);
        // A successful transfer reports -1 as its error code.
        assertEquals(-1, text.code);
        assertEquals("a", model.result.name);
        assertFalse(missing.success);
        // A 404 reaches the casket as a failure with this code rather than as a null result.
        assertEquals(Error.READ_DATE_FROM_SERVER_FAILED, missing.code);
    }

    /**
     * Records what onFinish hands it. The done flag is volatile so the waiting test thread sees it
     * change.
     */
    private static final class Box<T> extends BaseCasket<T> {
        volatile boolean done, success;
        T result;
        int code;

        @Override
        public void onFinish(boolean success, T result, int errCode) {
            // Fails the callback unless it runs on the main looper.
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            this.success = success;
            this.result = result;
            this.code = errCode;
            // done is written last, so once the test thread reads it as true, the earlier writes
            // to success, result and code are visible too.
            done = true;
        }
    }
}
