/*
 * Turns each cloud-share API call into an LCCOperation whose createRESTOperation builds the
 * matching REST resource object and asks it for a RESTOperation. Every resource object shares this
 * factory's dispatcher, HttpUtils, the configured defaultServer, the single content type and the
 * session token. The caller's LCCCallback is wrapped in a CSRESTCallback tied to this factory.
 * Nothing is sent when a factory method returns; the request is assembled later, inside
 * createRESTOperation. The package's standalone operation classes read the same package-private
 * fields directly.
 */
package com.bridato.lcc.cs;

import com.bridato.http.HttpUtils;
import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.LCCObject;
import com.bridato.lcc.LCCOperation;
import com.bridato.lcc.cs.auth.Refresh;
import com.bridato.lcc.cs.model.CSObject;
import com.bridato.lcc.cs.model.Errors;
import com.bridato.lcc.cs.model.Members;
import com.bridato.lcc.cs.model.Notification;
import com.bridato.lcc.cs.model.Resources;
import com.bridato.lcc.cs.model.Share;
import com.bridato.lcc.cs.shares.ShareUid;
import com.bridato.lcc.cs.shares.shareuid.Leave;
import com.bridato.lcc.cs.shares.shareuid.Notifications;
import com.bridato.lcc.cs.shares.shareuid.View;
import com.bridato.lcc.platform.Configuration;
import com.bridato.lcc.platform.DateFormatter;
import com.bridato.lcc.platform.Log;
import com.bridato.lcc.platform.Platform;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;

import java.util.Date;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class CSOperationFactory {
    /**
     * Only one content type is registered: the whole array goes to the dispatcher, and
     * getContentType hands out its first entry for each request.
     */
    private static final String[] contentTypes = new String[]{"application/vnd.bridato.cloud.share-1.0+xml"};
    /**
     * Queried for defaultServer each time an operation's createRESTOperation runs, rather than
     * once at construction.
     */
    Configuration config;
    private Log log;
    /**
     * Built once in the constructor and shared by every request object created here and in the
     * package's operation classes.
     */
    HttpUtils httpUtils;
    RESTDispatcher dispatcher;    
    /**
     * Starts null after construction, so requests built before setToken carry a null token;
     * authenticate and refreshSession also pass whatever value it holds.
     */
    String token;
    /**
     * Read by createShare and getUserShare when their requests are built, so setUserUid must come
     * first.
     */
    String userUid;
    /**
     * Static and non-final, so the pattern is shared by every factory instance; listShares passes
     * it to dateFormatter for each date it formats.
     */
    static String dateFormat = "yyyy-MM-dd'T'HH:mm:ssZ";
    DateFormatter dateFormatter;

    /**
     * Operations already returned but not yet built use the new value, since their
     * createRESTOperation reads the token only when it runs.
     */
    public final void setToken(String token) {
        this.token = token;
    }

    public final void setUserUid(String userUid) {
        this.userUid = userUid;
    }

    public final String getToken() {
        return token;
    }


    /**
     * Package-private so the standalone operation classes send the same content type as the
     * anonymous ones built here.
     */
    static String getContentType() {
        return contentTypes[0];
    }

    /**
     * The log is fetched before createDispatcher runs because the dispatcher is handed that log.
     */
    public CSOperationFactory(Platform platform, Configuration config, String cid, String appId) {
        this.config = config;
        log = platform.getLog();
        log.debug("CSOperationFactory", "CSOperationFactory constructor");
        dispatcher = createDispatcher(platform);
        httpUtils = new HttpUtils(platform);
        dateFormatter = platform.getDateFormatter();
        token = null;
        userUid = null;
    }

    /**
     * Builds the single dispatcher used for every request from the platform's HTTP manager, a
     * CSObject validation object, the Errors class, an XML pull parser factory, the content-type
     * list, the service namespace and the log.
     */
    private RESTDispatcher createDispatcher(Platform platform) {
        RESTDispatcher restDispatcher;
        LCCObject[] validationObjects = new LCCObject[]{new CSObject()};
        XmlPullParserFactory factory = null;
        try {
            factory = platform.getXmlPullParserFactory("xml");
        } catch (XmlPullParserException e) {
            // A parser-factory failure is rethrown unchecked, carrying only its message, so the
            // constructor fails and no factory is produced.
            throw new RuntimeException(e.getMessage());
        }
        restDispatcher = new RESTDispatcher(platform.getHttpManager(), validationObjects,new Errors().getClass(), factory, contentTypes, "http://cloud.share.example/ns/1.0", log);
        return restDispatcher;
    }

    // Auth API
    public final LCCOperation authenticate(String deviceId,
                                       String msisdn,
                                       String apikey,
                                       String antiPhishingToken,
                                       Object context,
                                       LCCCallback callback)
    {
    	// The returned operation builds its Auth request only when createRESTOperation is called,
    	// using the deviceId, msisdn, apikey and antiPhishingToken captured here plus the token
    	// stored at that time.
    	CSOperationFactory$CSLCCOperation lco = new CSOperationFactory$CSLCCOperation(this, callback) {
			@Override
			public final RESTOperation createRESTOperation() {
		        Auth auth = new Auth(dispatcher, httpUtils, config.getStringValue("defaultServer"), null, null);
		        // The qualified CSOperationFactory.this is needed because a bare this would be the
		        // anonymous operation, not the factory the callback expects.
		        CSOperationFactory$CSRESTCallback cb = new CSOperationFactory$CSRESTCallback(CSOperationFactory.this, callback);
		        return auth.createOperation(false, null, cb, token, deviceId, msisdn, apikey, antiPhishingToken, getContentType());
			}
    	};

    	return lco;
    }

    public final LCCOperation refreshSession(String session, Object context, LCCCallback callback)
    {
    	// Sends the given session value together with whatever token is stored when the request is
    	// built.
    	CSOperationFactory$CSLCCOperation lco = new CSOperationFactory$CSLCCOperation(this, callback) {
			@Override
			public final RESTOperation createRESTOperation() {
		        Refresh refresh = new Refresh(dispatcher, httpUtils, config.getStringValue("defaultServer"), null, null);
		        CSOperationFactory$CSRESTCallback cb = new CSOperationFactory$CSRESTCallback(CSOperationFactory.this, callback);
		        return refresh.createOperation(false, null, cb, token, session, getContentType());
			}
    	};    	
    	return lco;
    }

    public final LCCOperation listShares(String userUid,
    								Date fromDate,
    								Date toDate,
    								Integer limit,
    								Object context,
    								LCCCallback callback)
    {
    	// Optional filters are converted to text only when present; any missing filter reaches the
    	// Shares request as null.
    	CSOperationFactory$CSLCCOperation lco = new CSOperationFactory$CSLCCOperation(this, callback) {
			@Override
			public final RESTOperation createRESTOperation() {
				Shares shares = new Shares(dispatcher, httpUtils, config.getStringValue("defaultServer"), null, null);
				CSOperationFactory$CSRESTCallback cb = new CSOperationFactory$CSRESTCallback(CSOperationFactory.this, callback);
				String fd = null;
				String td = null;
				String limitText = null;
    			if(toDate != null)
    				fd = dateFormatter.format(toDate, dateFormat);
    			if(fromDate != null)
    				td = dateFormatter.format(fromDate, dateFormat);				
    			// A non-null limit such as 25 is sent as the text "25".
    			if(limit != null)
    				limitText = limit.toString();
		        return shares.createOperation(false, null, cb, token, null, userUid, fd, td, limitText, null, getContentType());				
			}
    	};    	
    	return lco;
    }

    public final LCCOperation getShare(String shareUid, Object context, LCCCallback callback)
    {
    	// Addresses the share only by shareUid and passes no extra value.
    	CSOperationFactory$CSLCCOperation lco = new CSOperationFactory$CSLCCOperation(this, callback) {
			@Override
			public final RESTOperation createRESTOperation() {
				ShareUid share = new ShareUid(dispatcher, httpUtils, config.getStringValue("defaultServer"), null, null, shareUid);
				CSOperationFactory$CSRESTCallback cb = new CSOperationFactory$CSRESTCallback(CSOperationFactory.this, callback);
				return share.createOperation(false, null, cb, token, null, getContentType());
			}
		};
		return lco;
    }

    public final LCCOperation createShare(Share sharedInfo,
									Object context,
									LCCCallback callback)
    {
    	// The share is created under the factory's stored userUid, not a parameter, and sharedInfo
    	// is passed on unchanged to the user-scoped Shares resource.
    	CSOperationFactory$CSLCCOperation lco = new CSOperationFactory$CSLCCOperation(this, callback) {
			@Override
			public final RESTOperation createRESTOperation() {
				com.bridato.lcc.cs.user.useruid.Shares uuShares = new com.bridato.lcc.cs.user.useruid.Shares(dispatcher, httpUtils, config.getStringValue("defaultServer"), null, null, userUid);
				CSOperationFactory$CSRESTCallback cb = new CSOperationFactory$CSRESTCallback(CSOperationFactory.this, callback);
				return uuShares.createOperation(false, null, cb, token, sharedInfo, getContentType());				
			}
    	};
    	return lco;
    }

    public final LCCOperation getUserShare(String shareUid,
    								Object context,
    								LCCCallback callback)
    {
    	// Addresses the share with both the stored userUid and the given shareUid.
    	CSOperationFactory$CSLCCOperation lco = new CSOperationFactory$CSLCCOperation(this, callback) {
			@Override
			public final RESTOperation createRESTOperation() {
				com.bridato.lcc.cs.user.useruid.shares.ShareUid uuShare = new com.bridato.lcc.cs.user.useruid.shares.ShareUid(dispatcher, httpUtils, config.getStringValue("defaultServer"), null, null, userUid, shareUid);
				CSOperationFactory$CSRESTCallback cb = new CSOperationFactory$CSRESTCallback(CSOperationFactory.this, callback);
				return uuShare.createOperation(false, null, cb, token, getContentType());				
			}    		
    	};
    	return lco;
    }

    public final LCCOperation getShareCount(String userUid,
    								   Date created,
    								   Date since,
    								   Object context,
    								   LCCCallback callback)
    {
    	// Uses fetchCount on the Count resource rather than createOperation, with only userUid
    	// among its filters set.
    	CSOperationFactory$CSLCCOperation lco = new CSOperationFactory$CSLCCOperation(this, callback) {
			@Override
			public final RESTOperation createRESTOperation() {
				com.bridato.lcc.cs.shares.Count count = new com.bridato.lcc.cs.shares.Count(dispatcher, httpUtils, config.getStringValue("defaultServer"), null, null);
				CSOperationFactory$CSRESTCallback cb = new CSOperationFactory$CSRESTCallback(CSOperationFactory.this, callback);
				// the date filters are not sent
				return count.fetchCount(false, null, cb, token, userUid, null, null, null, getContentType());
			}    		
    	};
    	return lco;
    }

    public final LCCOperation updateMembers(String shareUid,
    								   Members members,
    								   Object context,
    								   LCCCallback callback)
    {
    	// Sends a whole Members object through createOperation on the share's Members resource.
    	CSOperationFactory$CSLCCOperation lco = new CSOperationFactory$CSLCCOperation(this, callback) {
			@Override
			public final RESTOperation createRESTOperation() {
				com.bridato.lcc.cs.shares.shareuid.Members shareMembers = new com.bridato.lcc.cs.shares.shareuid.Members(dispatcher, httpUtils, config.getStringValue("defaultServer"), null, null, shareUid);
				CSOperationFactory$CSRESTCallback cb = new CSOperationFactory$CSRESTCallback(CSOperationFactory.this, callback);
				return shareMembers.createOperation(false, null, cb, token, members, getContentType());
			}
    	};    	
    	return lco;
    }

	public final LCCOperation addMembers(String shareUid,
								   String[] membersList,
								   Object context,
								   LCCCallback callback) {
    	// Targets the same Members resource as updateMembers but sends a plain string array
    	// through createOperationFromArray.
    	CSOperationFactory$CSLCCOperation lco = new CSOperationFactory$CSLCCOperation(this, callback) {
			@Override
			public final RESTOperation createRESTOperation() {
				com.bridato.lcc.cs.shares.shareuid.Members shareMembers = new com.bridato.lcc.cs.shares.shareuid.Members(dispatcher, httpUtils, config.getStringValue("defaultServer"), null, null, shareUid);
				CSOperationFactory$CSRESTCallback cb = new CSOperationFactory$CSRESTCallback(CSOperationFactory.this, callback);
				return shareMembers.createOperationFromArray(false, null, cb, token, membersList, getContentType());
			}
    	};    	
    	return lco;		
	}    
    
    public final LCCOperation updateResources(String shareUid,
    									 Resources resources,
    									 Object context,
    									 LCCCallback callback)
    {

    	// Sends a complete Resources object through createOperation on the share's Resources
    	// resource.
    	CSOperationFactory$CSLCCOperation lco = new CSOperationFactory$CSLCCOperation(this, callback) {
			@Override
			public final RESTOperation createRESTOperation() {
				com.bridato.lcc.cs.shares.shareuid.Resources shareResources = new com.bridato.lcc.cs.shares.shareuid.Resources(dispatcher, httpUtils, config.getStringValue("defaultServer"), null, null, shareUid);
				CSOperationFactory$CSRESTCallback cb = new CSOperationFactory$CSRESTCallback(CSOperationFactory.this, callback);
				return shareResources.createOperation(false, null, cb, token, resources, getContentType());
			}
    	};
    	return lco;
    }

    public final LCCOperation addResources(String shareUid,
    									String path,
    									String resourceType,
    									String license,
    									String sortType,
    									Object context,
    									LCCCallback callback)
    {
    	// Builds a single entry from path, resourceType, license and sortType via
    	// createOperationFromValues; the trailing null fills a slot this method does not set.
    	CSOperationFactory$CSLCCOperation lco = new CSOperationFactory$CSLCCOperation(this, callback) {
			@Override
			public final RESTOperation createRESTOperation() {
				com.bridato.lcc.cs.shares.shareuid.Resources shareResources = new com.bridato.lcc.cs.shares.shareuid.Resources(dispatcher, httpUtils, config.getStringValue("defaultServer"), null, null, shareUid);
				CSOperationFactory$CSRESTCallback cb = new CSOperationFactory$CSRESTCallback(CSOperationFactory.this, callback);
				return shareResources.createOperationFromValues(false, null, cb, token, path, resourceType, license, sortType, null, getContentType());
			}
    	};
    	return lco;
    }
    
    public final LCCOperation removeResources(String shareUid,
    									String[] resources,
    									Object context,
    									LCCCallback callback)
    {
    	// Passes the string array to createOperationFromArray on the same Resources resource that
    	// addResources and updateResources use.
    	CSOperationFactory$CSLCCOperation lco = new CSOperationFactory$CSLCCOperation(this, callback) {
			@Override
			public final RESTOperation createRESTOperation() {
				com.bridato.lcc.cs.shares.shareuid.Resources shareResources = new com.bridato.lcc.cs.shares.shareuid.Resources(dispatcher, httpUtils, config.getStringValue("defaultServer"), null, null, shareUid);
				CSOperationFactory$CSRESTCallback cb = new CSOperationFactory$CSRESTCallback(CSOperationFactory.this, callback);
		        return shareResources.createOperationFromArray(false, null, cb, token, resources, getContentType());
			}
    	};
    	return lco;
    }

    public final LCCOperation sendNotification(String shareUid,
    									  Notification notification,
    									  Object context,
    									  LCCCallback callback)
    {
    	// Hands the Notification object to the Notifications resource of shareUid.
    	CSOperationFactory$CSLCCOperation lco = new CSOperationFactory$CSLCCOperation(this, callback) {
			@Override
			public final RESTOperation createRESTOperation() {
				Notifications notify = new Notifications(dispatcher, httpUtils, config.getStringValue("defaultServer"), null, null, shareUid);
				CSOperationFactory$CSRESTCallback cb = new CSOperationFactory$CSRESTCallback(CSOperationFactory.this, callback);		
	        	return notify.createOperation(false, null, cb, token, notification, getContentType());
			}
    	};
    	return lco;
    }

    public final LCCOperation leaveShare(String shareUid,
    								Object context,
            LCCCallback callback)
    {
    	// Builds the Leave request from shareUid alone, with no body value.
    	CSOperationFactory$CSLCCOperation lco = new CSOperationFactory$CSLCCOperation(this, callback) {
			@Override
			public final RESTOperation createRESTOperation() {
				Leave leave = new Leave(dispatcher, httpUtils, config.getStringValue("defaultServer"), null, null, shareUid);
				CSOperationFactory$CSRESTCallback cb = new CSOperationFactory$CSRESTCallback(CSOperationFactory.this, callback);
				return leave.createOperation(false, null, cb, token, getContentType());
			}
    	};
    	return lco;
    }
    
    public final LCCOperation viewShare(String shareUri,
    							   Object context,
    							   LCCCallback callback)
    {
    	// The View resource is given shareUri in the identifier position.
    	CSOperationFactory$CSLCCOperation lco = new CSOperationFactory$CSLCCOperation(this, callback) {
			@Override
			public final RESTOperation createRESTOperation() {
				View view = new View(dispatcher, httpUtils, config.getStringValue("defaultServer"), null, null, shareUri);
				CSOperationFactory$CSRESTCallback cb = new CSOperationFactory$CSRESTCallback(CSOperationFactory.this, callback);
				return view.createOperation(false, null, cb, token, getContentType());
			}
    	};
    	return lco;    	
    }

    public final LCCOperation previewShare(String shareUid,
            Object context,
            LCCCallback callback)
    {
			// Builds the same View request as viewShare, with shareUid in the slot that viewShare
			// fills with shareUri.
			CSOperationFactory$CSLCCOperation lco = new CSOperationFactory$CSLCCOperation(this, callback) {
				@Override
				public final RESTOperation createRESTOperation() {
					View view = new View(dispatcher, httpUtils, config.getStringValue("defaultServer"), null, null, shareUid);
					CSOperationFactory$CSRESTCallback cb = new CSOperationFactory$CSRESTCallback(CSOperationFactory.this, callback);
					return view.createOperation(false, null, cb, token, getContentType());
				}    		
			};
			return lco;
    }
}
