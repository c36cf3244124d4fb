/*
 * Runs the SDK's sync path against a local HTTP server on a free loopback port. The server records
 * each request's method and path and answers /config with a rating rule, replying OK everywhere
 * else. It keeps the body of the /events request. The test queues tasks through the facade, starts
 * SyncService under Robolectric and pumps the main looper until the queue drains. It then checks
 * the request order, the stored config and the uploaded counters. tearDown stops the server before
 * clearing the SDK statics.
 */
package com.welmerix.appenrich.android.sdk.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.welmerix.appenrich.android.sdk.Appenrich;
import com.welmerix.appenrich.android.sdk.AppenrichTestSupport;
import com.welmerix.appenrich.android.sdk.GlobalInfo;
import com.welmerix.appenrich.android.sdk.config.Config;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class)
public class SyncToServerTest {

    private HttpServer server;
    /**
     * The handler runs on the server's threads while the test thread reads these. The
     * copy-on-write list and the volatile field make the handler's writes visible to the test.
     */
    private final List<String> requests = new CopyOnWriteArrayList<String>();
    private volatile String eventsBody;

    @Before
    public void setUp() throws Exception {
        AppenrichTestSupport.reset();
        // Port 0 lets the system pick a free port, which is read back when the endpoint base is
        // set.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                requests.add(exchange.getRequestMethod() + " " + path);
                // The whole request body is read before the reply on every request, GET included,
                // and only the /events body is kept.
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String answer = "OK";
                if (path.endsWith("/config")) {
                    answer = "{\"ratingLogic\":\"total[ALL] >= 5\"}";
                } else if (path.endsWith("/events")) {
                    eventsBody = body;
                }
                byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        AppenrichTestSupport.reset(); // the SDK's statics would send later apps' events to this server
    }

    @Test
    public void queuedTasksSyncConfigAndEventsWithTheServer() throws Exception {
        Appenrich.init(RuntimeEnvironment.getApplication(), "KEY");
        Appenrich.setServerEndpointBase("http://127.0.0.1:" + server.getAddress().getPort() + "/sdk");
        Appenrich.emitAppEvent("RESTORE");
        Appenrich.syncConfig();
        Appenrich.syncEventDetails();
        SyncTaskQueue queue = SyncTaskQueue.getInstance();
        // Three tasks are queued, yet the server sees exactly two requests. So one of the tasks
        // completes without a request to this server.
        assertEquals(3, queue.size());

        // create and startCommand only start the service. The queued work completes later, which
        // is why the loop below waits.
        Robolectric.buildService(SyncService.class).create().startCommand(0, 1);
        long deadline = System.currentTimeMillis() + 10000;
        // Robolectric runs main-looper work only when the looper is idled, so the loop idles it
        // every 10 ms. The deadline is 10 s; if the queue is still not empty then, the assertion
        // below fails.
        while (queue.size() > 0 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertEquals(0, queue.size());
        String installationId = GlobalInfo.getInstance().getInstallationID();
        // The config GET must come before the events PUT. The key is in both paths, and the
        // installation id is only in the events path.
        assertEquals(List.of("GET /sdk/app/KEY/config", "PUT /sdk/app/KEY/" + installationId + "/events"), requests);
        Config config = Appenrich.getConfigManager().get();
        assertEquals("total[ALL] >= 5", config.getRatingLogic());
        assertTrue(config.getLastEventSyncDate() > 0);
        // Gson maps JSON strings to String and numbers to Double, so these string comparisons pass
        // only if the SDK uploads the counters as JSON strings.
        Map<?, ?> points = new Gson().fromJson(eventsBody, Map.class);
        assertEquals("100", points.get("total[ALL]"));
        assertEquals("1", points.get("count[RESTORE]"));
    }
}
