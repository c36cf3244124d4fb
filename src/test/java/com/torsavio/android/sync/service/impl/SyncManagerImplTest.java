package com.torsavio.android.sync.service.impl;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.torsavio.android.sync.rpc.IOperation;
import com.torsavio.android.sync.rpc.OperationResult;
import com.torsavio.android.wsgModel.accountProperties.AccountProperties;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * An operation taken by the engine's binder, run on the event bus through the WSG service to a
 * gateway on loopback, and its answer handed back in the operation result.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SyncManagerImplTest {

    private HttpServer gateway;
    private final List<String> requests = new CopyOnWriteArrayList<String>();

    @Before
    public void setUp() throws Exception {
        gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gateway.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
                byte[] body = ("<get-account-properties-response userid=\"15550001\">"
                        + "<property name=\"alerts\"><attribute name=\"code\" value=\"2\"/></property>"
                        + "</get-account-properties-response>").getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        gateway.start();
    }

    @After
    public void tearDown() {
        gateway.stop(0);
    }

    private static OperationResult run(IOperation operation) throws Exception {
        operation.start();
        return operation.join();
    }

    @Test
    public void accountPropertiesComeBackFromTheGateway() throws Exception {
        SyncManagerImpl engine = new SyncManagerImpl(RuntimeEnvironment.getApplication());
        Map<String, Object> settings = new HashMap<String, Object>();
        settings.put("accountName", "15550001");
        settings.put("wsg_connection_url", "http://127.0.0.1:" + gateway.getAddress().getPort());
        assertEquals(0, run(engine.doApplySettings(settings)).getCode());

        Map<String, Object> request = new HashMap<String, Object>();
        request.put("accountName", "15550001");
        OperationResult result = run(engine.doGetAccountProperties(request));

        assertEquals(0, result.getCode());
        assertEquals("[GET /wsg/public/nab/v1/15550001/account/properties?type=alerts]", requests.toString());
        AccountProperties properties = (AccountProperties) result.getExtras().get("account_properties");
        assertEquals(2, properties.getAlert().getAlertLevel());
    }
}
