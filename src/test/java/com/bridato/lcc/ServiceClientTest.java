/*
 * Runs the DV, MM and CS operation factories end to end against an in-process HTTP server on
 * loopback. Each test sets the reply the server will give and builds a factory over a Robolectric
 * Android platform whose configuration points at the server. It then runs one operation and checks
 * two things: what the server received, kept in seen, and what the callback got, kept in Result.
 * The server is started before and stopped after every test, so each test gets a fresh port and an
 * empty handler state.
 */
package com.bridato.lcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bridato.lcc.cs.CSOperationFactory;
import com.bridato.lcc.cs.model.Member;
import com.bridato.lcc.cs.model.Share;
import com.bridato.lcc.dv.DVOperationFactory;
import com.bridato.lcc.dv.model.Errors;
import com.bridato.lcc.dv.model.File;
import com.bridato.lcc.dv.model.Files;
import com.bridato.lcc.mm.MMOperationFactory;
import com.bridato.lcc.mm.model.MessagesCounts;
import com.bridato.lcc.platform.Configuration;
import com.bridato.lcc.platform.Platform;
import com.bridato.lcc.platform.android.AndroidPlatformFactory;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The service clients against a loopback server: request building, answer parsing, failures. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ServiceClientTest {
    /**
     * Sent as the reply's Content-Type for the DV answers.
     */
    static final String DV = "application/vnd.bridato.dv-1.6+xml";

    HttpServer server;
    /**
     * The server handler fills this with the last request's uri, Authorization header, method and
     * body, one entry per key, for the assertions to read.
     */
    final Map<String, String> seen = new HashMap<String, String>();
    /**
     * The reply the handler sends. The handler reads these fields when the request arrives, so
     * each test sets all three before it runs its operation.
     */
    int status;
    String contentType;
    String body;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which configuration() reads back through
        // server.getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root context matches every path, so the requests of all three services reach this
        // one handler.
        server.createContext("/", exchange -> {
            seen.put("uri", exchange.getRequestURI().toString());
            seen.put("authorization", exchange.getRequestHeaders().getFirst("Authorization"));
            seen.put("method", exchange.getRequestMethod());
            // The whole request body is read and decoded as UTF-8 before the reply is sent, so
            // POST bodies can be checked afterwards.
            seen.put("body", new String(org.apache.commons.io.IOUtils.toByteArray(exchange.getRequestBody()), "UTF-8"));
            byte[] bytes = body.getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // Passing the exact byte count makes the reply go out with that fixed length.
            exchange.sendResponseHeaders(status, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** The settings the app's service configurations carry, with the server on loopback. */
    Configuration configuration(String path) {
        final Map<String, String> settings = new HashMap<String, String>();
        settings.put("defaultServer", "http://127.0.0.1:" + server.getAddress().getPort() + path);
        settings.put("sendAuthorizationHeader", "true");
        settings.put("authorizationHttpHeaderName", "Authorization");
        // The DV test expects {token} in this template to come out as the user uid set on the
        // factory, tok1.
        settings.put("authorizationHttpHeaderValue", "NWB token=\"{token}\" authVersion=\"1.0\"");
        settings.put("disableCookies", "true");
        // The returned configuration answers each key from this map; a key not put here gives
        // null.
        return settings::get;
    }

    Platform platform(Configuration configuration) {
        return AndroidPlatformFactory.createPlatform(RuntimeEnvironment.getApplication(), configuration);
    }

    /**
     * Keeps the last response or failure and ignores onDone. The tests read it right after run(),
     * so they rely on the callback having been called by then.
     */
    static class Result implements LCCCallback {
        LCCResponse response;
        Throwable error;

        @Override
        public void onResponse(LCCResponse response) {
            this.response = response;
        }

        @Override
        public void onFailure(Throwable throwable) {
            error = throwable;
        }

        @Override
        public void onDone() {
        }
    }

    /** As the app's executor sets it: the user's uid as repository uid, the token as user uid. */
    DVOperationFactory dvFactory() {
        Configuration configuration = configuration("/dv");
        DVOperationFactory factory = new DVOperationFactory(platform(configuration), configuration, null, null);
        factory.setRepositoryUid("user 1");
        factory.setUserUid("tok1");
        return factory;
    }

    @Test
    public void fileRequestCarriesPathAndTokenAndTheAnswerIsParsedIntoFiles() {
        status = 200;
        contentType = DV;
        body = "<file xmlns=\"http://dv.bridato.com/ns/1.0\"><name>a b.jpg</name><size>12</size>"
                + "<versionCreated>2012-03-04T05:06:07.000Z</versionCreated></file>";
        Result result = new Result();

        // "user 1" and "/a b.jpg" appear percent-encoded in the uri: the space as %20 and the
        // slash in the query as %2F.
        dvFactory().getFile("photos", new String[] { "/a b.jpg" }, null, null, null, result).run();

        assertEquals(null, result.error);
        assertEquals("/dv/user/user%201/repository/photos/file?path=%2Fa%20b.jpg", seen.get("uri"));
        assertEquals("NWB token=\"tok1\" authVersion=\"1.0\"", seen.get("authorization"));
        Files files = (Files) result.response.getObject();
        File file = (File) files.getFiles().elementAt(0);
        assertEquals("a b.jpg", file.getValue("name"));
        assertEquals(Long.valueOf(12), file.getValue("size"));
        // Compared as epoch milliseconds, so the check does not depend on the JVM's time zone.
        assertEquals(1330837567000L, ((java.util.Date) file.getValue("versionCreated")).getTime());
    }

    @Test
    public void errorAnswerReachesTheCallbackAsLccExceptionWithTheServiceErrors() {
        status = 400;
        contentType = DV;
        body = "<errors xmlns=\"http://dv.bridato.com/ns/1.0\"><error><code>2950</code>"
                + "<message>busy</message></error></errors>";
        Result result = new Result();

        // The query keeps the order name, value, uri, compress. Unlike getFile's path, this path
        // has no user segment.
        dvFactory().getSysattr("Favorite", "true", new String[] { "/u/f.jpg" }, false, null, result).run();

        assertEquals("/dv/repository/sysattr?name=Favorite&value=true&uri=%2Fu%2Ff.jpg&compress=false",
                seen.get("uri"));
        // A 400 reply comes back through onFailure as an LCCException that carries the status code
        // and the parsed list of service errors.
        LCCException e = (LCCException) result.error;
        assertEquals(400, e.getStatusCode());
        Errors errors = (Errors) e.getObject();
        assertEquals(Integer.valueOf(2950), ((com.bridato.lcc.dv.model.Error) errors.getErrors().elementAt(0)).getCode());
    }

    @Test
    public void messageCountsAreReadFromJson() {
        status = 200;
        contentType = "application/vnd.bridato.message-1.0+json";
        body = "{\"messagesCounts\":{\"sms\":3,\"mms\":1,\"call\":2,\"total\":6}}";
        Configuration configuration = configuration("/mm");
        MMOperationFactory factory = new MMOperationFactory(platform(configuration), configuration, null, null);
        factory.setCredentials("u1", "tok2");
        Result result = new Result();

        factory.createCountsOperation(null, result).run();

        // The MM path carries the user id given to setCredentials, u1.
        assertEquals("/mm/user/u1/messages/counts", seen.get("uri"));
        assertTrue(result.response.getObject() instanceof MessagesCounts);
        assertEquals(Integer.valueOf(3), ((MessagesCounts) result.response.getObject()).getSmsCount());
    }

    @Test
    public void shareIsPostedAsXmlAndTheCreatedShareIsRead() {
        // 201 is the created status, and the reply body is the created share, whose uid the test
        // reads back.
        status = 201;
        contentType = "application/vnd.bridato.cloud.share-1.0+xml";
        body = "<share xmlns=\"http://cloud.share.example/ns/1.0\"><uid>s9</uid><name>trip</name></share>";
        Configuration configuration = configuration("/cs");
        CSOperationFactory factory = new CSOperationFactory(platform(configuration), configuration, null, null);
        factory.setUserUid("u1");
        factory.setToken("tok3");
        Share share = new Share();
        share.setName("trip");
        Member member = new Member();
        member.setEmail("a@example.com");
        share.getMembers().addElement(member);
        Result result = new Result();

        factory.createShare(share, null, result).run();

        assertEquals("POST", seen.get("method"));
        assertEquals("/cs/user/u1/shares", seen.get("uri"));
        // Strips namespace prefixes from tags, so "</ns1:name>" becomes "</name>". The checks then
        // hold whether or not the serializer prefixes its elements.
        String xml = seen.get("body").replaceAll("<(/?)\\w+:", "<$1");
        assertTrue(xml, xml.contains("<share ") && xml.contains("<name>trip</name>"));
        assertTrue(xml, xml.contains("<member><email>a@example.com</email></member>"));
        assertEquals("s9", ((Share) result.response.getObject()).getUid());
    }
}
