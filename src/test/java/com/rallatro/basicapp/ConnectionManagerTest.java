/*
 * Exercises ConnectionManager against a local JsonServer and checks what the server received. The
 * tests cover each HTTP verb's method, headers and body, JSON parsing of replies, and the
 * ServiceException codes for HTTP errors, bad JSON and refused connections. They also cover
 * concurrent requests, PUT progress, and stopServices silencing callbacks. call runs one request
 * and waits until its listener reports.
 */
package com.rallatro.basicapp;

import android.os.Looper;
import android.widget.ProgressBar;

import com.google.gson.JsonElement;
import com.rallatro.host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConnectionManagerTest {

    private JsonServer server;
    private String url;
    /**
     * Shared by every request in a test. call clears it, while the concurrent tests add to it
     * directly from their own listeners.
     */
    private final List<Object[]> results = new ArrayList<Object[]>();

    @Before
    public void startServer() throws Exception {
        server = new JsonServer(0);
        // The server is created with 0 and its port is read back, and every request goes to the
        // /items path.
        url = "http://127.0.0.1:" + server.port() + "/items";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs one call and returns what reached its listener: response, error. */
    private Object[] call(Consumer<ConnectionManager.onConnectionCompleteListener> request) throws Exception {
        // Clearing first makes results.get(0) the report of this call.
        results.clear();
        request.accept((response, error) -> {
            // Checks that each callback arrives on the main looper, so UI code can touch views
            // from it.
            assertEquals(Looper.getMainLooper(), Looper.myLooper());
            results.add(new Object[] {response, error});
        });
        // Only the first report is returned; a second report from the same call would go
        // unchecked.
        assertTrue(AppHost.waitFor(() -> !results.isEmpty()));
        return results.get(0);
    }

    private static ConnectionManager manager() {
        return new ConnectionManager(AppCase.context());
    }

    private void delayReplies(long millis) {
        // beforeReply runs before the server answers, so sleeping there delays every reply and
        // keeps requests in flight. An interrupt is passed on by restoring the thread's flag.
        server.beforeReply = () -> {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        };
    }

    private String received() {
        // The raw body bytes are decoded as UTF-8 to compare them with the JSON that was sent.
        return new String(server.received, StandardCharsets.UTF_8);
    }

    @Test
    public void getSendsHeadersAndParsesTheJsonReply() throws Exception {
        server.body = "{\"name\":\"Paella\"}";
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("X-Token", "abc");
        // Custom headers passed to a GET arrive as request headers, and the reply is parsed into a
        // JsonElement.
        Object[] result = call(listener -> manager().createGetConnection(headers, url, listener));
        assertEquals("GET", server.method);
        assertEquals("abc", server.headers.getFirst("X-Token"));
        assertEquals("Paella", ((JsonElement) result[0]).getAsJsonObject().get("name").getAsString());
        assertNull(result[1]);
    }

    @Test
    public void postPatchAndDeleteReachTheServerOnce() throws Exception {
        call(listener -> manager().createPostConnection(url, "{\"a\":1}", listener));
        assertEquals("POST", server.method);
        assertEquals("{\"a\":1}", received());
        assertEquals("application/json", server.headers.getFirst("Content-Type"));

        Object[] patched = call(listener -> manager().createPatchConnection(url, "{\"b\":2}", listener));
        assertNull(patched[1]);
        assertEquals("PATCH", server.method);
        assertEquals("{\"b\":2}", received());
        // A count of two after two calls shows that neither POST nor PATCH sent an extra request.
        assertEquals(2, server.requests);

        call(listener -> manager().createDeleteConnection(url, listener));
        assertEquals("DELETE", server.method);
    }

    @Test
    public void failuresGiveTheirCodes() throws Exception {
        server.status = 404;
        // Null headers are accepted. A 404 gives code 404 with the server's reason phrase as the
        // message.
        ServiceException error = (ServiceException) call(listener -> manager().createGetConnection(null, url, listener))[1];
        assertEquals(404, error.getCode());
        assertEquals("Not Found", error.getMessage());

        server.status = 200;
        // A 200 with truncated JSON gives -1001. So does a connection to port 1, where nothing
        // listens: parse and connection failures share this code.
        server.body = "{\"a\":";
        assertEquals(-1001, ((ServiceException) call(listener -> manager().createGetConnection(null, url, listener))[1]).getCode());
        assertEquals(-1001, ((ServiceException) call(listener ->
                manager().createGetConnection(null, "http://127.0.0.1:1/", listener))[1]).getCode());

        // A 204 reports neither a response nor an error, so listeners must handle two nulls.
        server.status = 204;
        Object[] empty = call(listener -> manager().createDeleteConnection(url, listener));
        assertNull(empty[0]);
        assertNull(empty[1]);
    }

    @Test
    public void requestsRunningTogetherReportToTheirOwnListeners() throws Exception {
        // The 200 ms delay makes the two requests on one manager overlap.
        delayReplies(200);
        ConnectionManager manager = manager();
        manager.createGetConnection(null, url, (response, error) -> results.add(new Object[] {"get", error}));
        manager.createPostConnection(url, "{}", (response, error) -> results.add(new Object[] {"post", error}));
        assertTrue(AppHost.waitFor(() -> results.size() == 2));
        // The different tags show that the GET listener and the POST listener each fired, not one
        // of them twice.
        assertNotEquals(results.get(0)[0], results.get(1)[0]);
        assertNull(results.get(0)[1]);
        assertNull(results.get(1)[1]);
    }

    @Test
    public void putUploadsTheBytesWithProgress() throws Exception {
        // 5000 zero bytes ending in a 7, so a truncated or shifted upload fails assertArrayEquals.
        byte[] image = new byte[5000];
        image[4999] = 7;
        // The horizontal style makes the bar determinate, so it can end at 100.
        ProgressBar progress = new ProgressBar(AppCase.context(), null, android.R.attr.progressBarStyleHorizontal);
        Object[] result = call(listener -> manager().createPutConnection(url, image, progress, listener));
        assertNull(result[1]);
        assertEquals("PUT", server.method);
        assertEquals("image/png", server.headers.getFirst("Content-Type"));
        assertEquals("BlockBlob", server.headers.getFirst("x-ms-blob-type"));
        assertArrayEquals(image, server.received);
        assertEquals(100, progress.getProgress());

        server.status = 403;
        // A null progress bar is accepted, and a 403 on upload is reported with its status.
        result = call(listener -> manager().createPutConnection(url, image, null, listener));
        assertEquals(403, ((ServiceException) result[1]).getCode());
    }

    @Test
    public void stoppedRequestReportsNothing() throws Exception {
        // Replies wait 300 ms. stopServices runs at about 100 ms while the request is in flight,
        // and the test then waits past the reply time and lets queued main-looper work run before
        // checking that nothing was delivered.
        delayReplies(300);
        ConnectionManager manager = manager();
        manager.createGetConnection(null, url, (response, error) -> results.add(new Object[] {response, error}));
        Thread.sleep(100);
        manager.stopServices();
        Thread.sleep(500);
        AppHost.waitFor(() -> true);
        assertTrue(results.isEmpty());
    }
}
