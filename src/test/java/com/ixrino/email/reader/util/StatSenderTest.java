/*
 * Tests StatSender against a local HTTP server bound to the loopback address on a free port. The
 * single handler records each request's body and Content-Type, counts posts, and answers 500 when
 * refusing is set or the path is /refuse, otherwise 200 with the body ok. The cases are the form
 * built by FirstFormData, URL encoding of values, an exception on a refused post, no request for
 * an empty form, and the retry of a failed sendOnce driven by the main looper's clock.
 */
package com.ixrino.email.reader.util;

import android.app.Application;

import com.ixrino.net.forms.FirstFormData;
import com.ixrino.net.forms.FormField;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.*;

/** Usage stats are posted as a URL-encoded form; a refused post throws, so the sender retries. */
@RunWith(RobolectricTestRunner.class)
public class StatSenderTest {

    private HttpServer server;
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile; posts is
     * atomic for the same reason.
     */
    private volatile String posted;
    private volatile String contentType;
    private volatile boolean refusing;
    private final AtomicInteger posts = new AtomicInteger();

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                InputStream in = exchange.getRequestBody();
                // The \A delimiter makes next() return the whole body as one token; an empty body
                // would throw NoSuchElementException.
                posted = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                contentType = exchange.getRequestHeaders().getFirst("Content-Type");
                posts.incrementAndGet();
                boolean refuse = refusing || exchange.getRequestURI().getPath().equals("/refuse");
                byte[] body = "ok".getBytes("UTF-8");
                // The response length is declared up front as the byte length of ok.
                exchange.sendResponseHeaders(refuse ? 500 : 200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void firstStartFormIsPostedUrlEncoded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FirstFormData form = new FirstFormData();
        form.setContext(app);
        List<FormField> fields = form.getFormData();

        // sendData returns the response body; the form is posted as six pairs with the first
        // field's key first, and the second field's value must appear URL-encoded in UTF-8.
        assertEquals("ok", StatSender.getInstance().sendData(url("/form"), fields));
        assertTrue(contentType.startsWith("application/x-www-form-urlencoded"));
        String[] pairs = posted.split("&");
        assertEquals(6, pairs.length);
        assertTrue(pairs[0].startsWith("entry_757211094="));
        assertTrue(posted, posted.contains("entry_683731527=" + java.net.URLEncoder.encode(fields.get(1).getStatData(), "UTF-8")));
    }

    @Test
    public void refusedPostThrowsAndEmptyFormSendsNothing() throws Exception {
        // Worked encoding: "a b&c" becomes a+b%26c, space to plus and & to %26, so the value
        // cannot split the pair; the body is still recorded even though the 500 answer makes
        // sendData throw IOException.
        List<FormField> fields = Arrays.asList(new FormField("entry_1", "a b&c"));
        try {
            StatSender.getInstance().sendData(url("/refuse"), fields);
            fail("a refused post must throw");
        } catch (IOException expected) {
            assertEquals("entry_1=a+b%26c", posted);
        }
        // posted is reset so that any request for the empty list would show; sendData returns null
        // and nothing is posted.
        posted = null;
        assertNull(StatSender.getInstance().sendData(url("/form"), Arrays.<FormField>asList()));
        assertNull(posted);
    }

    @Test
    public void failedSendIsRetriedTenMinutesLater() {
        // Timeline: the first attempt fails at once, nothing happens through minute 9, the retry
        // at minute 10 succeeds, and the following 20 minutes bring no further post, so a
        // successful retry is not repeated.
        refusing = true;
        StatSender.getInstance().sendOnce(url("/form"), Arrays.asList(new FormField("entry_1", "x")));
        assertEquals(1, posts.get());
        refusing = false;
        ShadowLooper.idleMainLooper(9, TimeUnit.MINUTES);
        assertEquals(1, posts.get());
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        assertEquals(2, posts.get());
        ShadowLooper.idleMainLooper(20, TimeUnit.MINUTES);
        assertEquals(2, posts.get());
    }
}
