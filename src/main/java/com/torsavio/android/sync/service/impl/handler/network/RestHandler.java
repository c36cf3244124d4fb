/*
 * Runs Apache HttpClient requests through a shared handler and returns each response body as text.
 * Every call builds a fresh client and swaps in a socket factory that registers https on port 8443
 * and takes its sockets from its own SSLContext. It sets 30-second timeouts, then reads the entity
 * into a string. Checked failures are rethrown unchecked through sneakyThrow, so callers see the
 * original exception without a throws clause.
 */
package com.torsavio.android.sync.service.impl.handler.network;

import com.torsavio.android.dsp.log.Log;
import com.torsavio.android.dsp.log.LogImpl;
import com.torsavio.syncml.sdk.utils.BufferedReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.net.Socket;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class RestHandler
{
    /**
     * Both createSocket overrides bypass the superclass's sockets and take them from sslContext's
     * socket factory, so TLS behaviour is whatever that context was initialised with.
     */
    class RestClientSSLSocketFactory extends SSLSocketFactory
    {

        private SSLContext sslContext;

        @Override
        public Socket createSocket()
            throws IOException
        {
            return sslContext.getSocketFactory().createSocket();
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
            throws IOException
        {
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }

        public RestClientSSLSocketFactory(SSLContext sslcontext)
            throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException
        {
            // A null keystore is passed to the superclass, whose own sockets are never used
            // because of the overrides above.
            super((KeyStore)null);
            sslContext = SSLContext.getInstance("TLS");
            // The context created on the line above is replaced at once by the caller's, so the
            // caller's instance is the one initialised and used.
            sslContext = sslcontext;
            // default trust managers validate the server certificate chain
            sslContext.init(null, null, null);
        }
    }


    /**
     * log is assigned only inside getInstance, so logging in the other methods needs getInstance
     * to have run at least once first.
     */
    protected static Log log;
    private static final String LOG_TAG;
    private static RestHandler instance = null;

    public RestHandler()
    {
    }

    public static RestHandler getInstance()
    {
        // The instance is created lazily on the first call and reused after that, together with
        // the logger.
        if(instance == null)
        {
            log = LogImpl.getInstance();
            instance = new RestHandler();
        }
        return instance;
    }

    /**
     * Each string returned by readLine is logged and appended with no separator between them, so
     * lines "a" and "b" come out as "ab"; any exception while reading yields an empty string
     * instead of propagating.
     */
    private static String convertStreamToString(InputStream inputstream)
    {
        String result;
        try
        {
            BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(inputstream));
            StringBuilder stringbuilder = new StringBuilder();
            String line;
            while((line = bufferedreader.readLine()) != null)
            {
                log.info(LOG_TAG, (new StringBuilder()).append("String  ").append(line).toString());
                stringbuilder.append(line);
            }
            result = stringbuilder.toString();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            result = "";
        }
        return result;
    }

    /**
     * The passed client's connection manager and params are reused, and https on port 8443 is
     * registered in that manager's scheme registry before a new DefaultHttpClient is built over
     * them.
     */
    private HttpClient getSslClient(HttpClient httpclient)
    {
        try
        {
            RestClientSSLSocketFactory restclientsslsocketfactory = new RestClientSSLSocketFactory(SSLContext.getInstance("TLS"));
            // The browser-compatible verifier from Apache HttpClient checks that the host name
            // matches the certificate, accepting wildcard names.
            restclientsslsocketfactory.setHostnameVerifier(org.apache.http.conn.ssl.SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            ClientConnectionManager clientconnectionmanager = httpclient.getConnectionManager();
            clientconnectionmanager.getSchemeRegistry().register(new Scheme("https", restclientsslsocketfactory, 8443));
            return new DefaultHttpClient(clientconnectionmanager, httpclient.getParams());
        }
        catch(Throwable throwable)
        {
            // Any failure, checked or not, escapes as the original throwable.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * The method is synchronized on the handler, so requests through the shared instance run one
     * at a time. It returns the body, or null when the response has no entity; the status code is
     * only logged, so error responses still return their body.
     */
    public synchronized String executeRequest(HttpUriRequest httpurirequest, String extra)
    {
        String responseBody;
        try
        {
            HttpClient httpclient = new DefaultHttpClient();
            httpclient = getSslClient(httpclient);
            HttpParams httpparams = httpclient.getParams();
            int connectionTimeout = 30000;
            // Both timeouts are in milliseconds, 30 seconds each, for connecting and for waiting
            // on socket reads.
            HttpConnectionParams.setConnectionTimeout(httpparams, connectionTimeout);
            int socketTimeout = 30000;
            HttpConnectionParams.setSoTimeout(httpparams, socketTimeout);
            try
            {
                HttpResponse httpresponse = httpclient.execute(httpurirequest);
                int statusCode = httpresponse.getStatusLine().getStatusCode();
                String reasonPhrase = httpresponse.getStatusLine().getReasonPhrase();
                HttpEntity httpentity = httpresponse.getEntity();
                responseBody = null;
                log.debug(LOG_TAG, (new StringBuilder()).append("mResponseCode is %d, mResponseMessage is %s").append(statusCode).append("\n mResponseMessage ").append(reasonPhrase).toString());
                if(httpentity != null)
                {
                    InputStream inputstream = httpentity.getContent();
                    responseBody = convertStreamToString(inputstream);
                    // The entity stream is closed only after it has been fully read into a string.
                    inputstream.close();
                }
            }
            catch(ClientProtocolException clientprotocolexception)
            {
                // On protocol or I/O failure, the connection manager is shut down before the
                // exception is rethrown to the outer handler.
                httpclient.getConnectionManager().shutdown();
                log.error(LOG_TAG, (new StringBuilder()).append("mdk.serv.RestClient ,ClientProtocolException when calling executeRequest: ").append(clientprotocolexception.toString()).toString());
                throw clientprotocolexception;
            }
            catch(IOException ioexception)
            {
                httpclient.getConnectionManager().shutdown();
                throw ioexception;
            }
        }
        catch(Throwable throwable)
        {
            throw sneakyThrow(throwable);
        }
        return responseBody;
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T
    {
        // The cast to T is erased at run time, so the original throwable propagates unchanged; the
        // RuntimeException return type only lets callers write throw sneakyThrow(t) so the
        // compiler sees the path end.
        throw (T)throwable;
    }

    static 
    {
        Class handlerClass = RestHandler.class;
        // getSimpleName makes the tag "RestHandler".
        LOG_TAG = handlerClass.getSimpleName();
    }
}
