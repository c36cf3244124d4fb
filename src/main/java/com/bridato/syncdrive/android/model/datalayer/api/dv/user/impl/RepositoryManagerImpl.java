/*
 * Fetches the signed-in user's repository list from the DV server with an HTTP GET, parses the XML
 * answer and keeps the result in memory. getRepositoryItems fills that cache on first use by
 * calling refresh, and getRepositoryItem searches the cached list by name. Both cache methods are
 * synchronized on the instance, and that lock guards the shared repositoryItems field. refresh
 * lets the authentication manager renew its token first. It then sends the request at most twice,
 * going round again on a 401 or 403 while a token is held.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RepositoryManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.ItemRepositoryQuery;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.RepositoryItem;
import com.bridato.syncdrive.android.model.transport.http.HttpRequest;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestData;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestDataFactory;
import com.bridato.syncdrive.android.model.transport.http.HttpResponseData;
import com.bridato.syncdrive.android.model.transport.xml.XmlRepoParserFactory;
import com.bridato.syncdrive.android.model.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParserException;

/**
 * The user's DV repositories, read once and kept until refresh.
 */
@Singleton
public class RepositoryManagerImpl implements RepositoryManager {

    private static final String TAG = "RepositoryManagerImpl";

    private final ApiConfigManager configManager;
    private final AuthenticationManager authManager;
    private final Log log;
    private final HttpRequestDataFactory requestDataFactory;
    private final XmlRepoParserFactory repoParserFactory;
    private final HttpRequest httpRequest;
    /**
     * Cached list; null until a refresh parses an answer, and replaced whole by each later
     * refresh.
     */
    private ArrayList<RepositoryItem> repositoryItems;

    @Inject
    public RepositoryManagerImpl(ApiConfigManager configManager, AuthenticationManager authManager, Log log,
            HttpRequestDataFactory requestDataFactory, XmlRepoParserFactory repoParserFactory,
            HttpRequest httpRequest) {
        this.configManager = configManager;
        this.authManager = authManager;
        this.log = log;
        this.requestDataFactory = requestDataFactory;
        this.repoParserFactory = repoParserFactory;
        this.httpRequest = httpRequest;
    }

    /** The repository named by the query, or null when the user has none of that name. */
    @Override
    public final RepositoryItem getRepositoryItem(ItemRepositoryQuery repositoryQuery) throws ModelException {
        // Goes through the synchronized getter, so the first lookup may send the request and throw
        // ModelException.
        ArrayList<RepositoryItem> items = getRepositoryItems();
        if (items != null && repositoryQuery != null) {
            for (RepositoryItem item : items) {
                // Exact, case-sensitive match: the first item with the name wins, items without a
                // name are skipped, and a null repoName matches nothing.
                if (item.getName() != null && item.getName().equals(repositoryQuery.getRepoName())) {
                    return item;
                }
            }
        }
        return null;
    }

    @Override
    public final synchronized ArrayList<RepositoryItem> getRepositoryItems() throws ModelException {
        // Only a null cache triggers the request, so an empty list counts as loaded. Because both
        // methods lock the instance, concurrent callers wait for one refresh instead of sending
        // two.
        if (repositoryItems == null) {
            refresh();
        }
        // Hands out the cached list object itself, so callers see the same list the field holds.
        return repositoryItems;
    }

    @Override
    public final synchronized void refresh() throws ModelException {
        authManager.refreshAuthTokenIfNeeded();
        // At most two attempts; only the 401/403 case with a token in hand reaches the next pass.
        for (int i = 0; i < 2; i++) {
            // Rebuilt on each pass by plain concatenation of server URL, user path, user uid and
            // repository path, so any separators must come from the configured parts.
            HttpRequestData request = requestDataFactory.create(configManager.getDvServerUrl()
                    + configManager.getUserPath() + authManager.getUserUid() + configManager.getRepositoryPath());
            request.addElement(configManager.getAcceptHeader(), configManager.getDv111Mime());
            // Starts null so the finally block gets null when executeGet throws before an answer
            // exists.
            HttpResponseData response = null;
            try {
                response = httpRequest.executeGet(request);
                // The value from getPriority is what is compared with the HTTP status codes below.
                int status = response.getPriority();
                if (status == HttpURLConnection.HTTP_FORBIDDEN || status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    // Without a token another attempt cannot help, so the login error ends the
                    // refresh at once.
                    if (authManager.getAuthToken() == null) {
                        throw new ModelException("err_cannot_login");
                    }
                    continue;
                }
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new ModelException(status);
                }
                // The parser's result goes straight into the cache; it may be null, which the log
                // line allows for.
                repositoryItems = repoParserFactory.createParser(response.getStream()).parseRepositoryItems();
                log.debug(TAG, "repositories: %d", repositoryItems != null ? repositoryItems.size() : 0);
                return;
            } catch (IOException e) {
                // Transport and parse errors become ModelException with message keys and are not
                // retried.
                throw new ModelException("err_io", e.getMessage());
            } catch (XmlPullParserException e) {
                throw new ModelException("err_xml", e.getMessage());
            } finally {
                // Runs on continue, return and throw alike, so the first attempt's stream is
                // closed before the second request is sent.
                httpRequest.closeResponseStream(response);
            }
        }
    }
}
