/*
 * Runs searches against the server over HTTP GET and turns the XML replies into file lists, totals
 * or summaries. Each public method builds a URL from configuration paths and the user uid, adds
 * headers and query parameters taken from configuration and the caller's filters, and tries at
 * most twice. A 401 or 403 reply closes the response, consults the authentication manager and
 * repeats the loop with a rebuilt request; other non-200 replies become a ModelException. search,
 * searchSummary and searchDocuments send through HttpRequest.executeGet, while searchFolder
 * assembles an Apache HttpGet itself, runs it through ConnectionClient and handles a lost network
 * by notifying the offline manager. The static EXTENSIONS array is filled from configuration by
 * the constructor, shared by all instances and read by buildExtensionQuery.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl;

import android.text.TextUtils;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.SearchManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.FileNode;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.ItemRepositoryQuery;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FolderDetailQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.SearchQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.query.SearchQueryItem;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.SearchResult;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.SummaryResultHolder;
import com.bridato.syncdrive.android.model.gui.nativeintegration.OfflineModeManager;
import com.bridato.syncdrive.android.model.transport.http.ConnectionClient;
import com.bridato.syncdrive.android.model.transport.http.HttpRequest;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestData;
import com.bridato.syncdrive.android.model.transport.http.HttpResponseData;
import com.bridato.syncdrive.android.model.transport.xml.XmlFileParser;
import com.bridato.syncdrive.android.model.transport.xml.XmlFileParserFactory;
import com.bridato.syncdrive.android.model.transport.xml.XmlSummaryParser;
import com.bridato.syncdrive.android.model.transport.xml.XmlSummaryParserFactory;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.WifiStatusProvider;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import javax.inject.Inject;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Keeps no per-call state in fields; every request, response and parser is local to one method
 * call, and the only shared mutable state is the static EXTENSIONS array.
 */
public class SearchManagerImpl implements SearchManager {
    /**
     * Tag passed with every debug and warning message written by this class.
     */
    private final String logTag = "datalayer.api.dv.user.impl.SearchManagerImpl";
    private final ApiConfigManager apiConfigManager;
    private final AuthenticationManager authenticationManager;
    private final OfflineModeManager offlineModeManager;
    private final Log log;
    private final ConnectionClient connectionClient;
    private final Converter converter;
    private final XmlFileParserFactory xmlFileParserFactory;
    private final XmlSummaryParserFactory xmlSummaryParserFactory;
    private final HttpRequest httpRequest;
    private final WifiStatusProvider wifiStatusProvider;

    /**
     * Document extensions split from the comma-separated configuration value, for example
     * "pdf,doc" becomes {"pdf", "doc"}; null until some instance is built while configuration has
     * a value, and never reset afterwards.
     */
    private static String[] EXTENSIONS;

    /**
     * Stores the injected collaborators and, as a side effect, may initialise the static extension
     * list shared by every instance.
     */
    @Inject
    public SearchManagerImpl(ApiConfigManager apiConfigManager, AuthenticationManager authenticationManager, OfflineModeManager offlineModeManager, Log log, ConnectionClient connectionClient, Converter converter, XmlFileParserFactory xmlFileParserFactory, XmlSummaryParserFactory xmlSummaryParserFactory, HttpRequest httpRequest, WifiStatusProvider wifiStatusProvider){
        this.apiConfigManager = apiConfigManager;
        this.authenticationManager = authenticationManager;
        this.offlineModeManager = offlineModeManager;
        this.log = log;
        this.connectionClient = connectionClient;
        this.converter = converter;
        this.xmlFileParserFactory = xmlFileParserFactory;
        this.xmlSummaryParserFactory = xmlSummaryParserFactory;
        this.httpRequest = httpRequest;
        this.wifiStatusProvider = wifiStatusProvider;
        // The null check means the first instance that finds a configured list sets it, and later
        // instances keep that list even if configuration has since changed; if configuration
        // returns null, the array stays null and buildExtensionQuery falls back to plain
        // "file:true".
        if(EXTENSIONS==null && this.apiConfigManager.getDocumentExtensions()!=null){
            EXTENSIONS = this.apiConfigManager.getDocumentExtensions().split(",");
        }
    }

    /**
     * Searches the user's items, or one repository's items when the query names a repository, and
     * returns the parsed files with the server's total count; it returns null when both attempts
     * end in an auth rejection and a token is available.
     */
    @Override
    public final SearchResult search(final ItemRepositoryQuery repositoryQuery, final FolderDetailQueryParameters filters) throws ModelException {
        log.debug(logTag, "> search()");
        // The token is refreshed once before the loop; the retry after a rejection relies on
        // getAuthToken instead.
        authenticationManager.refreshAuthTokenIfNeeded();
        SearchResult ret = null;
        ArrayList<FileNode> files = null;
        int totalCount = 0;
        XmlFileParser parser = null;
        HttpResponseData httpResponse = null;
        int attempt = 0;
        // The loop runs once normally and a second time only after a 401 or 403; every other
        // outcome either breaks with a result or throws.
        while (attempt < 2) {
            String urlString = null;
            // A null query, null repository name or empty name selects the user-level search path;
            // otherwise the repository path and name are inserted before the search path, e.g.
            // name "r1" gives server + userPath + uid + repositoryPath + "r1" + searchPath.
            if ((repositoryQuery == null) || (repositoryQuery.getRepoName() == null) || (repositoryQuery.getRepoName().length() == 0)) {
                urlString = apiConfigManager.getDvServerUrl() + apiConfigManager.getUserPath() + authenticationManager.getUserUid()
                        + apiConfigManager.getSearchPath();
            } else {
                urlString = apiConfigManager.getDvServerUrl() + apiConfigManager.getUserPath() + authenticationManager.getUserUid()
                        + apiConfigManager.getRepositoryPath() + repositoryQuery.getRepoName() + apiConfigManager.getSearchPath();
            }
            HttpRequestData httpRequestData = new HttpRequestData(converter, urlString);
            // Asks the server to leave alternates metadata out of the reply when configuration
            // says so.
            if(apiConfigManager.isAlternatesExcluded()) {
                httpRequestData.addElement("X-Exclude-Metadata", "alternates");
            }
            // The header name comes from configuration but the media type is fixed here, unlike
            // searchDocuments and searchFolder which take it from getDv111Mime.
            httpRequestData.addElement(apiConfigManager.getAcceptHeader(), "application/vnd.bridato.dv-1.5+xml");
            if ((filters.getHeaderXTrans() != null) && (filters.getHeaderXTrans().length() > 0)) {
                httpRequestData.addElement("X-Vault-Response-Transformation", filters.getHeaderXTrans());
            }
            // Paging is passed through as given; no range check is made on page or count here.
            httpRequestData.addIntegerParameter(apiConfigManager.getStartParam(), filters.getPage());
            httpRequestData.addIntegerParameter(apiConfigManager.getCountParam(), filters.getCount());

            SearchQueryItem searchQuery = filters.getSearchQuery();

            if (searchQuery != null) {
                String query = searchQuery.getQuery();
                if ((query != null) && (query.length() > 0)) {
                    // Any query that mentions "file:true" is wrapped in parentheses, e.g.
                    // "file:true name:a" becomes "(file:true name:a)", so it is sent as one
                    // grouped expression.
                    if(query.contains("file:true")){
                        query="(" + query +")";
                    }
                    httpRequestData.addParameter(apiConfigManager.getQueryParam(), query);
                }
            }
            // Set when the sort field holds a comma-separated list of fields rather than one
            // field.
            boolean isSortListForSearch = false;
            if (filters != null) {
                if (filters.getSort() != null) {
                    if (filters.getSort().getField() != null) {
                        String sortFields = filters.getSort().getField();
                        // indexOf must be greater than zero, so a field string starting with a
                        // comma is still sent as a single field.
                        if(sortFields.indexOf(",")>0) {
                            isSortListForSearch = true;
                        }
                        if(!isSortListForSearch) {
                            // A single field is sent as field+type, e.g. "name+asc".
                            httpRequestData.addParameter(apiConfigManager.getSortParam(), filters.getSort().getField()+"+"+ filters
                                .getSort().getSortType());
                        } else {
                            // Fields and sort types are paired by position, so the sort type
                            // string needs at least as many comma-separated entries as the field
                            // string or the loop indexes past the end of sortingList.
                            String []sortEngineeringFields = sortFields.split(",");
                            String []sortingList = filters.getSort().getSortType().split(",");

                            StringBuilder sortStringBuilder = new StringBuilder();
                            for (int i=0;i<sortEngineeringFields.length; i++){
                                // For fields "name,size" and types "asc,desc" the builder holds
                                // "name+asc,size+desc," after the loop.
                                sortStringBuilder.append(sortEngineeringFields[i] + "+" + sortingList[i])
                                        .append(",");

                            }
                            String sortString = sortStringBuilder.toString();
                            // Drops the trailing comma, leaving "name+asc,size+desc" in the
                            // example.
                            sortString = sortString.substring(0, sortString.lastIndexOf(","));
                            httpRequestData.addParameter(apiConfigManager.getSortParam(), sortString);
                        }
                    }
                }

            }
            try {
                // Cancellation is checked before any network traffic, inside the try so the
                // finally block still runs.
                if ((filters != null) && (filters.getCallback() != null)&&filters.getCallback().isCancelled()) {
                    log.debug(logTag, "< search(): ModelException(callback has been cancelled so break the process)");
                    throw new ModelException("err_callback_cancelled");
                }
                // The value returned by getPriority is the one compared against HTTP status codes
                // below.
                httpResponse = httpRequest.executeGet(httpRequestData);
                // On 401 or 403 the response is closed; if no token can be obtained the call fails
                // with err_cannot_login, otherwise control falls through to attempt++ and the
                // request is rebuilt and resent.
                if((httpResponse.getPriority() == HttpURLConnection.HTTP_FORBIDDEN)||(httpResponse.getPriority() == HttpURLConnection.HTTP_UNAUTHORIZED) ) {
                    httpRequest.closeResponseStream(httpResponse);
                    if(authenticationManager.getAuthToken() == null){
                        log.debug(logTag, "interactive auth shown: throw exception");
                        throw new ModelException("err_cannot_login");
                    }
                } else {
                    int statusCode = httpResponse.getPriority();
                    // Any other non-200 status ends the search with a ModelException carrying that
                    // code; no retry is made.
                    if (statusCode != HttpURLConnection.HTTP_OK) {
                        httpRequest.closeResponseStream(httpResponse);
                        log.debug(logTag, "< search(): ModelException(code=%d)", statusCode);
                        throw new ModelException(statusCode);
                    }  else {
                        // Checked again after a 200 so a cancellation that arrived during the
                        // request skips parsing.
                        if((filters!= null) && (filters.getCallback() != null)&&filters.getCallback().isCancelled()) {
                            log.debug(logTag, "< search(): ModelException(callback cancelled, break)");
                            throw new ModelException("err_callback_cancelled");
                        }

                    }
                    // The parser reads the files and then the total count from the response
                    // stream; break leaves the loop with a result, and finally still closes the
                    // stream.
                    parser = xmlFileParserFactory.createParser(httpResponse.getStream());
                    files = parser.parseFiles();
                    totalCount = parser.getTotalCount();
                    ret = new SearchResult();
                    ret.setFiles(files);
                    ret.setTotalCount(totalCount);
                    break;
                }
            } catch (IOException ioe) {
                // Transport failures become err_io and malformed XML becomes err_xml, both keeping
                // the cause.
                ioe.printStackTrace();
                log.debug(logTag, "< search(): IOException");
                throw new ModelException("err_io", ioe.getMessage(), ioe);
            } catch (XmlPullParserException xppe) {
                log.debug(logTag, "< search(): XmlPullParserException");
                xppe.printStackTrace();
                throw new ModelException("err_xml", xppe.getMessage(), xppe);
            }finally {
                // Runs on every path, so a rejected or non-200 response that was already closed
                // above is passed to closeResponseStream a second time.
                httpRequest.closeResponseStream(httpResponse);
            }
            // Reached only after a 401 or 403 for which a token was available.
            attempt++;
        }
        log.debug(logTag,"< search(): ok");
        // ret is null here when the loop ran out of attempts without a 200.
        return ret;
    }

    /**
     * Fetches a summary for the user or for one repository; the holder is created before the loop,
     * so an empty holder rather than null is returned when both attempts end in an auth rejection.
     */
    @Override
    public final SummaryResultHolder searchSummary(final ItemRepositoryQuery repositoryQuery, final SearchQueryParameters filters) throws ModelException {
        log.debug(logTag, "> summary()");
        authenticationManager.refreshAuthTokenIfNeeded();
        SummaryResultHolder ret = new SummaryResultHolder();
        int attempt = 0;
        XmlSummaryParser parser = null;
        HttpResponseData httpResponse = null;
        while (attempt < 2) {
            String urlString = null;
            if ((repositoryQuery == null) || (repositoryQuery.getRepoName() == null) || (repositoryQuery.getRepoName().length() == 0)) {
                urlString = apiConfigManager.getDvServerUrl() + apiConfigManager.getUserPath() + authenticationManager.getUserUid()
                        + apiConfigManager.getSummaryPath();
            } else {
                urlString = apiConfigManager.getDvServerUrl() + apiConfigManager.getUserPath() + authenticationManager.getUserUid()
                        + apiConfigManager.getRepositoryPath() + repositoryQuery.getRepoName() + apiConfigManager.getSummaryPath();
            }
            HttpRequestData httpRequestData = new HttpRequestData(converter, urlString);
            // Fixed media type, as in search; the alternates-exclusion header is not added for
            // summaries.
            httpRequestData.addElement(apiConfigManager.getAcceptHeader(), "application/vnd.bridato.dv-1.5+xml");
            if ((filters.getHeaderXTrans() != null) && (filters.getHeaderXTrans().length() > 0)) {
                httpRequestData.addElement("X-Vault-Response-Transformation", filters.getHeaderXTrans());
            }
            String query = filters.getQuery();
            if ((query != null) && (query.length() > 0)) {
                // Same grouping rule as in search: a query mentioning "file:true" is wrapped in
                // parentheses.
                if(query.contains("file:true")){
                    query="(" + query +")";
                }
                // The query is escaped through the converter only when a range is given and its
                // start value, as rendered by the converter, is not empty.
                if ((filters.getRange() != null) && (!TextUtils.isEmpty(filters.getRange().getStart(this.converter)))) {
                    query = this.converter.escapeSearchText(query, false);
                }

                httpRequestData.addParameter(apiConfigManager.getQueryParam(), query);

                // These two flags are sent only together with a non-empty query.
                httpRequestData.addParameter("alternates", "true");
                httpRequestData.addParameter("altsort", "true");
            }
            if (filters.getRange() != null) {
                // The range writes its own parameters into the request.
                filters.getRange().fillRequest(converter, httpRequestData);
            }
            httpRequestData.addIntegerParameter(apiConfigManager.getStartParam(), filters.getStart());
            httpRequestData.addIntegerParameter(apiConfigManager.getCountParam(), filters.getCount());
            // The field parameter is added whatever value getField returns, with no empty check.
            httpRequestData.addParameter(apiConfigManager.getFieldParam(), filters.getField());

            if ((filters.getSortQueryType() != null) && (filters.getSortQueryType().length() != 0)) {
                // The sort query type is added under the same query parameter name, so a request
                // can carry the query parameter twice.
                httpRequestData.addParameter(apiConfigManager.getQueryParam(), filters.getSortQueryType());
            }
            try {
                // Unlike search, filters is dereferenced here without a null check, so a null
                // filters object ends in a NullPointerException.
                if ((filters.getCallback() != null)&&(filters.getCallback().isCancelled())) {
                    log.debug(logTag, "< summary(): ModelException(callback has been cancelled so break operation)");
                    throw new ModelException("err_callback_cancelled");
                }
                httpResponse = httpRequest.executeGet(httpRequestData);
                // On 401 or 403 the token is requested again but its result is not checked, so
                // unlike search there is no err_cannot_login; the loop just tries once more.
                if((httpResponse.getPriority() == HttpURLConnection.HTTP_FORBIDDEN)||(httpResponse.getPriority() == HttpURLConnection.HTTP_UNAUTHORIZED) ) {
                    httpRequest.closeResponseStream(httpResponse);
                    authenticationManager.getAuthToken();
                } else {
                    int statusCode = httpResponse.getPriority();
                    if (statusCode != HttpURLConnection.HTTP_OK) {
                        httpRequest.closeResponseStream(httpResponse);
                        log.debug(logTag, "< summary(): ModelException(code=%d)", statusCode);
                        throw new ModelException(statusCode);
                    } else {
                        if((filters!= null) && (filters.getCallback() != null)&&(filters.getCallback().isCancelled())) {
                            log.debug(logTag, "< summary(): ModelException(callback has been cancelled so break operation)");
                            throw new ModelException("err_callback_cancelled");
                        }
                        // Total count is read through XmlSummaryParser.getTotalCount, called on
                        // the class and not on the parser just created.
                        parser = xmlSummaryParserFactory.createParser(httpResponse.getStream());
                        ret.setSummaryResults(parser.parseSummary());
                        ret.setTotalCount(XmlSummaryParser.getTotalCount());
                        log.debug(logTag, "< summary(): ok");
                        // Returning from inside the try still runs the finally block, which closes
                        // the stream.
                        return ret;
                    }
                }
            } catch (IOException ioe) {
                // Failures are rethrown without the logging done in search.
                throw new ModelException("err_io", ioe.getMessage(), ioe);
            } catch (XmlPullParserException xppe) {
                throw new ModelException("err_xml", xppe.getMessage(), xppe);
            } finally {
                httpRequest.closeResponseStream(httpResponse);
            }

            attempt++;
        }
        // Reached only when both attempts were rejected with 401 or 403.
        log.debug(logTag, "< summary(): ok");
        return ret;
    }

    /**
     * Searches the user-level search path only, with no repository variant, sending the request
     * through ConnectionClient; filters, its search query and its sort are dereferenced without
     * checks, so none of them may be null.
     */
    @Override
    public final SearchResult searchFolder(final FolderDetailQueryParameters filters) throws ModelException {
        this.log.debug(logTag, "search start");
        this.authenticationManager.refreshAuthTokenIfNeeded();
        int attempt = 0;
        HttpResponse res = null;
        ArrayList<FileNode> files = null;
        int totalCount = 0;
        XmlFileParser xmlFileParser = null;

        while (attempt < 2) {
        	 String urlRequest =
                 apiConfigManager.getDvServerUrl() +
                 apiConfigManager.getUserPath() +
                 authenticationManager.getUserUid() +
                 apiConfigManager.getSearchPath();
            // Logs the attempt number with the URL before parameters are added.
            log.debug(logTag, "%d: search loop urlRequest: %s", attempt, urlRequest);
            final HttpRequestData httpRequestData = new HttpRequestData(converter, urlRequest);
            httpRequestData.addIntegerParameter(apiConfigManager.getStartParam(), filters.getPage());
            httpRequestData.addIntegerParameter(apiConfigManager.getCountParam(), filters.getCount());
            // Exactly one sort field and type are sent here; no comma-separated list handling as
            // in search.
            httpRequestData.addParameter(apiConfigManager.getQueryParam(), filters.getSearchQuery().getQuery());
            httpRequestData.addParameter(apiConfigManager.getSortParam(), filters.getSort().getField()+"+"+
                filters.getSort().getSortType());

            // The full URL with query string is normalized once and used both to find the host and
            // as the GET target.
            String fullRequest = httpRequestData.getUrl()+"?"+ httpRequestData.getQueryString();
            fullRequest = Converter.normalizeUrl(fullRequest);
            log.debug(logTag, "Request to server: %s", fullRequest);

            URI uri = null;
            try {
                // A URL that cannot be parsed fails at once with err_url, before any header is
                // built.
                uri = new URI(fullRequest);
            } catch (URISyntaxException urise) {
                throw new ModelException("err_url", urise.getMessage(), urise);
            }

            HttpHost target = null;
            // The scheme is judged from the base URL; https gets port 443 explicitly, anything
            // else gets an HttpHost built from the host alone.
            if(urlRequest.startsWith("https://")) {
                target = new HttpHost(uri.getHost(), 443, "https");
            } else {
                target = new HttpHost(uri.getHost());
            }

            final HttpGet request = new HttpGet(fullRequest);

            if(apiConfigManager.isAlternatesExcluded()) {
                request.addHeader("X-Exclude-Metadata", "alternates");
            }
            // Unlike search, the Accept value comes from configuration through getDv111Mime.
            request.addHeader(apiConfigManager.getAcceptHeader(), apiConfigManager.getDv111Mime());
            if ((filters.getHeaderXTrans() != null) && (filters.getHeaderXTrans().length() > 0)) {
                request.addHeader("X-Vault-Response-Transformation", filters.getHeaderXTrans());
            }

            /*
             * Adds authentication header.
             */
            httpRequest.addAuthorizationHeader(request);

            /*
             * Adds client headers.
             */
            httpRequest.addClientHeaders(request);

            // This cancellation check sits outside any try, so nothing needs closing when it
            // throws.
            if ((filters != null) && (filters.getCallback() != null)&&(filters.getCallback().isCancelled())) {
                log.debug(logTag, "[search] callback has been cancelled so break operation");
                throw new ModelException("err_callback_cancelled");
            }

            // Reset each attempt so a response from the first attempt is never examined again.
            res = null;
            try {
                 res = connectionClient.execute(target, request);
            } catch (ClientProtocolException cpe) {
                // res is still null here because execute threw before assigning it.
                httpRequest.closeResponse(res);
                throw new ModelException("err_clientprotocol", cpe.getMessage(), cpe);
            } catch (IOException ioe) {
                httpRequest.closeResponse(res);
                // With the network up an IOException fails the call with err_io; with no network
                // the offline manager is notified and res stays null, which breaks the loop below
                // and leads to err_conn.
                if (this.wifiStatusProvider.isNetworkConnected()){
                    throw new ModelException("err_io", ioe.getMessage(), ioe);
                } else {
                    log.debug(logTag, "no network, set app in offline mode!");
                    offlineModeManager.notifyNetworkError(ioe);
                    res = null;
                }
            } finally {
                // Logs the status code only when a response exists.
                if(res != null) {
                    log.debug(logTag, "responseCode = %d", res.getStatusLine().getStatusCode());
                }
            }
            // A null response or any status other than 401 or 403 breaks out; a rejection closes
            // the response and retries unless no token is available, in which case
            // err_cannot_login is thrown.
            if ( (res != null) && ((res.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_FORBIDDEN) || (res.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED)) ) {

                httpRequest.closeResponse(res);
                if(authenticationManager.getAuthToken() == null){
                    log.debug(logTag, "interactive auth shown: throw exception");
                    throw new ModelException("err_cannot_login");
                }
            } else {
                break;
            }
            attempt++;
        }
        // when both attempts were rejected as unauthorized, an empty result is returned
        if (attempt < 2) {
            // A missing response, a missing status line or any status of 400 or more counts as
            // invalid, e.g. a 404 or the null left by a lost network both end in err_conn.
            boolean invalidResponse = ((res == null) || (res.getStatusLine() == null)
                    || (res.getStatusLine().getStatusCode() >= HttpURLConnection.HTTP_BAD_REQUEST));

            if (invalidResponse) {
                log.debug(logTag, "invalid response, throwing ERR_CONN");
                httpRequest.closeResponse(res);
                ModelException me = new ModelException("err_conn");
                // The exception is marked for forced display before being thrown.
                me.setForceDisplay(true);
                throw me;
            } else {
                // Last cancellation point before the body is parsed; the response is closed before
                // throwing.
                if ((filters != null) && (filters.getCallback() != null) && (filters.getCallback().isCancelled())) {
                    log.debug(logTag, "[search] callback has been cancelled so break operation");
                    httpRequest.closeResponse(res);
                    throw new ModelException("err_callback_cancelled");
                }
                try {
					// getContent may throw IllegalStateException, which is mapped to err_io like
					// an IOException.
					xmlFileParser = xmlFileParserFactory.createParser(res.getEntity().getContent());
					files = xmlFileParser.parseFiles();
                    totalCount = xmlFileParser.getTotalCount();
                } catch (IllegalStateException e) {
                	throw new ModelException("err_io", e.getMessage(), e);
				} catch (IOException e) {
					throw new ModelException("err_io", e.getMessage(), e);
				} catch (XmlPullParserException e) {
                	// An XML parsing failure is only printed, so the method goes on to return a
                	// result with whatever files and count were set, null and 0 if parsing failed
                	// in parseFiles.
                	e.printStackTrace();
                } finally {
                    // Closes the response after parsing whatever the outcome.
                    httpRequest.closeResponse(res);
                }
            }
        }

        // Built on every path that gets here, including two auth rejections, when files is null
        // and totalCount is 0.
        SearchResult srchResult = new SearchResult();
        srchResult.setFiles(files);
        srchResult.setTotalCount(totalCount);

        return srchResult;

    }

    /**
     * Builds a query that matches documents by extension; with and-operator A, or-operator O and
     * extensions {"pdf", "doc"} the core is "(file:true" + A + "extension:(pdf" + O + "doc))".
     */
    private String buildExtensionQuery(SearchQueryItem query){

        //is this search on document only?
        boolean docOnly = (query!=null && !TextUtils.isEmpty(query.getQuery()))&& "file:true".equals(query.getQuery());

        // docOnly is true only when the query text is exactly "file:true"; any other text is kept
        // and joined to the document clause with the or-operator.
        String ret = "(file:true"+apiConfigManager.getAndOperator()+"extension:(";
        if(EXTENSIONS!=null&&EXTENSIONS.length>0) {
            for (String ext : EXTENSIONS) {
                ret += ext + apiConfigManager.getOrOperator();
            }
            // Removes the trailing or-operator by its length and closes both parentheses.
            ret = ret.substring(0,ret.length()-apiConfigManager.getOrOperator().length())+"))";
        } else {
            log.warning(logTag, "extensions for docs doesn't get set, something went wrong!");
            // With no configured extensions the document clause falls back to plain "file:true".
            ret = "file:true";
        }

        // In the combined form %s renders the SearchQueryItem through its toString, giving query +
        // O + document clause.
        return docOnly ? ret : String.format("%s%s%s",query,apiConfigManager.getOrOperator(),ret);

    }

    /**
     * Works like search but sends the configured Dv111 media type and replaces any
     * document-related query with the extension query from buildExtensionQuery; returns null when
     * both attempts end in an auth rejection.
     */
    @Override
    public final SearchResult searchDocuments(final ItemRepositoryQuery repositoryQuery, final FolderDetailQueryParameters filters)
            throws ModelException {
        SearchResult ret = null;
        ArrayList<FileNode> files = null;
        int totalCount = 0;
        XmlFileParser parser = null;
        HttpResponseData httpResponse = null;
        // Token refresh happens after the locals are declared but still once, before the loop.
        authenticationManager.refreshAuthTokenIfNeeded();
        String urlString = null;
        HttpRequestData httpRequestData = null;

        int attempt = 0;
        while (attempt < 2) {
            if ((repositoryQuery == null) || (repositoryQuery.getRepoName() == null) || (repositoryQuery.getRepoName().length() == 0)) {
                urlString = apiConfigManager.getDvServerUrl() + apiConfigManager.getUserPath() + authenticationManager.getUserUid()
                + apiConfigManager.getSearchPath();
            } else {
                urlString = apiConfigManager.getDvServerUrl() + apiConfigManager.getUserPath() + authenticationManager.getUserUid()
                        + apiConfigManager.getRepositoryPath() + repositoryQuery.getRepoName() + apiConfigManager.getSearchPath();
            }
            // The request is rebuilt on every attempt from the URL chosen above.
            httpRequestData = new HttpRequestData(converter, urlString);
            if(apiConfigManager.isAlternatesExcluded()) {
                httpRequestData.addElement("X-Exclude-Metadata", "alternates");
            }
            httpRequestData.addElement(apiConfigManager.getAcceptHeader(), apiConfigManager.getDv111Mime());
            if ((filters.getHeaderXTrans() != null) && (filters.getHeaderXTrans().length() > 0)) {
                httpRequestData.addElement("X-Vault-Response-Transformation", filters.getHeaderXTrans());
            }
            httpRequestData.addIntegerParameter(apiConfigManager.getStartParam(), filters.getPage());
            httpRequestData.addIntegerParameter(apiConfigManager.getCountParam(), filters.getCount());

            SearchQueryItem searchQuery = filters.getSearchQuery();

            if (searchQuery != null) {
                String query = searchQuery.getQuery();
                if ((query != null) && (query.length() > 0)) {
                    if(query.contains("file:true")){
                        query="(" + query +")";
                    }
                    // After the wrap, any query mentioning "file:true" or "contentType:" is
                    // replaced by buildExtensionQuery, which reads the unwrapped text from
                    // searchQuery, so a plain "file:true" still counts as document-only there.
                    if(query.contains("file:true") ||
                            query.contains("contentType:")){
                        query = buildExtensionQuery(searchQuery);
                        urlString = urlString.substring(0,urlString.length()-apiConfigManager.getDocumentPath().length());
                    }
                    httpRequestData.addParameter(apiConfigManager.getQueryParam(), query);
                }
            }
            boolean isSortListForSearch = false;
            if (filters != null) {
                if (filters.getSort() != null) {
                    if (filters.getSort().getField() != null) {
                        String sortFields = filters.getSort().getField();
                        // Same rule as in search: only a comma after the first character selects
                        // the list form.
                        if(sortFields.indexOf(",")>0) {
                            isSortListForSearch = true;
                        }
                        if(!isSortListForSearch) {
                            httpRequestData.addParameter(apiConfigManager.getSortParam(), filters.getSort().getField()+"+"+ filters
                                .getSort().getSortType());
                        } else {
                            // Fields and types are paired by position, e.g. "name,size" with
                            // "asc,desc" gives "name+asc,size+desc" after the trailing comma is
                            // cut.
                            String []sortEngineeringFields = sortFields.split(",");
                            String []sortingList = filters.getSort().getSortType().split(",");

                            StringBuilder sortStringBuilder = new StringBuilder();
                            for (int i=0;i<sortEngineeringFields.length; i++){
                                sortStringBuilder.append(sortEngineeringFields[i] + "+" + sortingList[i])
                                        .append(",");

                            }
                            String sortString = sortStringBuilder.toString();
                            sortString = sortString.substring(0, sortString.lastIndexOf(","));
                            httpRequestData.addParameter(apiConfigManager.getSortParam(), sortString);
                        }
                    }
                }

            }
            try {
                // Cancellation is checked before the request is logged or sent.
                if ((filters != null) && (filters.getCallback() != null)&&filters.getCallback().isCancelled()) {
                    log.debug(logTag, "[documentSearch] callback has been cancelled so break operation");
                    throw new ModelException("err_callback_cancelled");
                }
                // This string is built only for the debug log; executeGet receives the request
                // data itself.
                String tmpUrl = httpRequestData.getUrl()+"?"+ httpRequestData.getQueryString();
                tmpUrl = Converter.normalizeUrl(tmpUrl);
                log.debug(logTag, "documentSearch, req: %s",tmpUrl);
                httpResponse = httpRequest.executeGet(httpRequestData);
                // On 401 or 403 the response is closed and a token is requested, with its result
                // unchecked, before the next attempt.
                if ((httpResponse.getPriority() == HttpURLConnection.HTTP_FORBIDDEN)||(httpResponse.getPriority() == HttpURLConnection.HTTP_UNAUTHORIZED)) {
                    httpRequest.closeResponseStream(httpResponse);
                    authenticationManager.getAuthToken();

                } else {
                    int statusCode = httpResponse.getPriority();
                    if (statusCode != HttpURLConnection.HTTP_OK) {
                        httpRequest.closeResponseStream(httpResponse);
                        // Any other non-200 status throws with that code and no log line.
                        throw new ModelException(statusCode);
                    } else {
                        if((filters!= null) && (filters.getCallback() != null)&&filters.getCallback().isCancelled()) {
                            log.debug(logTag, "[documentSearch] callback has been cancelled so break operation");
                            throw new ModelException("err_callback_cancelled");
                        }

                    }
                    // Parses files and total count, then break leaves the loop with the result;
                    // finally closes the stream.
                    parser = xmlFileParserFactory.createParser(httpResponse.getStream());
                    files = parser.parseFiles();
                    totalCount = parser.getTotalCount();
                    ret = new SearchResult();
                    ret.setFiles(files);
                    ret.setTotalCount(totalCount);

                    break;
                }
            } catch (IOException ioe) {
                throw new ModelException("err_io", ioe.getMessage(), ioe);
            } catch (XmlPullParserException xppe) {
                throw new ModelException("err_xml", xppe.getMessage(), xppe);
            }finally {
                // Closes on every path, including responses already closed above.
                httpRequest.closeResponseStream(httpResponse);
            }
            attempt++;
        }
        // ret is null when both attempts were rejected with 401 or 403.
        return ret;
    }
}
