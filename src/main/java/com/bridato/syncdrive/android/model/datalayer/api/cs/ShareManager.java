/*
 * Wraps the sharing service's REST operations: each public method builds a request model (Share,
 * Members, Resources or Notification), gets a new CSOperationFactory and hands the operation to
 * doRequest. doRequest picks a user or share token, runs the operation, retries at most once and
 * turns failures into ModelException. After a server success several methods mirror the change
 * into the local store through CsDaoOperation, and getShares writes listed shares there.
 * loadShares serves pages from that store and calls getShares to fill it when a page is empty or
 * short, skipping listings already known to be empty until MARK_ALL_DIRTY clears that record.
 */
package com.bridato.syncdrive.android.model.datalayer.api.cs;

import android.content.Context;
import android.text.TextUtils;

import com.bridato.lcc.LCCException;
import com.bridato.lcc.LCCObject;
import com.bridato.lcc.LCCOperation;
import com.bridato.lcc.cs.CSOperationFactory;
import com.bridato.lcc.cs.model.Count;
import com.bridato.lcc.cs.model.Errors;
import com.bridato.lcc.cs.model.Link;
import com.bridato.lcc.cs.model.Member;
import com.bridato.lcc.cs.model.Members;
import com.bridato.lcc.cs.model.Notification;
import com.bridato.lcc.cs.model.Resource;
import com.bridato.lcc.cs.model.Resources;
import com.bridato.lcc.cs.model.Share;
import com.bridato.lcc.cs.model.Shares;
import com.bridato.rest.RESTException;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.Client;
import com.bridato.syncdrive.android.model.cs.CsHelper;
import com.bridato.syncdrive.android.model.cs.CsOperationResult;
import com.bridato.syncdrive.android.model.cs.ShareErrorCode;
import com.bridato.syncdrive.android.model.cs.db.dao.CsDaoOperation;
import com.bridato.syncdrive.android.model.cs.dto.CsDtoBuilder;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.MovieDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareResourceDescriptionItem;
import com.bridato.syncdrive.android.model.gui.sendview.ContactData;
import com.bridato.syncdrive.android.model.gui.sendview.GroupData;
import com.bridato.syncdrive.android.model.gui.sendview.SendDataType;
import com.bridato.syncdrive.android.model.share.ContactsDescriptionItem;
import com.bridato.syncdrive.android.model.share.GroupsDescriptionItem;
import com.bridato.syncdrive.android.model.share.ShareStateManager;
import com.bridato.syncdrive.android.model.share.ShareUnsyncHandler;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestHelper;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.ObjectArray;

import java.net.HttpURLConnection;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.zip.CRC32;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import lombok.SneakyThrows;

@Singleton
public class ShareManager {

	private static final String TAG = "datalayer.api.cs.ShareManager";
	/**
	 * Format for the entry log of loadShares; it takes seven arguments in this order: until, its
	 * millis, since, its millis, count, direction and loading type.
	 */
	private static final String LOG_BODY_SHORT = "until: %s[%d], since: %s[%d], count: %d, direction: %s, Loading type: %s";

	private final Context context;

	private final ApiConfigManager apiConfig;

	private final AuthenticationManager authManager;

	private final Log log;

	private final Converter converter;

	private final Client client;

	private final HttpRequestHelper httpHelper;

	private final CsDtoBuilder dtoBuilder;

	private final CsDaoOperation daoOperation;

	private final ShareUnsyncHandler unsyncHandler;

	/**
	 * Checksums of getShares keys that came back empty; a later identical request returns
	 * GET_SHARE_UNDER_PROCESSING instead of hitting the server. Cleared only on MARK_ALL_DIRTY.
	 */
	private final List<Long> issuedRequestIds;
	/**
	 * Shared scratch state for key hashing; only touched inside the synchronized getShares.
	 */
	private final CRC32 checksum;
	/**
	 * Reused for every dedup key, so it is reset with setLength(0) both before building a key and
	 * after hashing it.
	 */
	private final StringBuilder keyBuilder;

    /**
     * Fetched fresh from the provider on every doRequest call, so this field holds whichever
     * instance the last request used.
     */
    private ShareStateManager stateManager;
    /**
     * Field-injected rather than passed to the constructor; doRequest reads it at the start of
     * every call, so no request can run before injection has set it.
     */
    @Inject
    Provider<ShareStateManager> shareStateManagerProvider;

	@Inject
	public ShareManager(Context context, ApiConfigManager apiConfig, AuthenticationManager authManager, Log log,
			Converter converter, Client client, HttpRequestHelper httpHelper, CsDtoBuilder dtoBuilder,
			CsDaoOperation daoOperation, ShareUnsyncHandler unsyncHandler) {
		super();
		this.context = context;
		this.apiConfig = apiConfig;
		this.authManager = authManager;
		this.log = log;
		this.converter = converter;
		this.client = client;
		this.httpHelper = httpHelper;
		this.dtoBuilder = dtoBuilder;
		this.daoOperation = daoOperation;
		this.unsyncHandler = unsyncHandler;
		// The dedup set and the hashing scratch objects live as long as this singleton, so
		// recorded empty listings persist across loadShares calls until MARK_ALL_DIRTY clears
		// them.
		issuedRequestIds = new ArrayList<Long>();
		checksum = new CRC32();
		keyBuilder = new StringBuilder();
	}


    /**
     * Builds a private share with status 0 from the recipients and items and sends it with the
     * user token; returns doRequest's result, so failures other than a repeated 401/403 arrive as
     * ModelException rather than false.
     */
    public final boolean createShare(String shareName, List<Object> recipients, List<DescriptionItem> resources) throws ModelException {
		/* create share */
		log.debug(TAG, "> createShare()");
		Share share = new Share();
		share.setVisibility("private");
		share.setName(shareName);
		share.setStatus(0);

		share.getMembers().addAll(buildMembers(recipients));
		share.getResources().addAll(buildResources(resources));

		CSOperationFactory factory = createFactory();
		CsOperationResult result = new CsOperationResult();
		final LCCOperation creatingShare = factory.createShare(share, null, result);
        boolean hasResponse = doRequest(factory, result, creatingShare, false, null);

		log.debug(TAG, "<<<<< createShare(): %b ", hasResponse);
		return hasResponse;
	}

    /**
     * Same as createShare but public and without members; returns the DTO of the Share the server
     * echoes back, or null when the request did not succeed or the response object is not a Share.
     */
    public final ShareDescriptionItem createPublicShare(List<DescriptionItem> resources) throws ModelException {
	    log.debug(TAG, "> createPublicShare()");
	    Share share = new Share();
	    share.setVisibility("public");
	    share.setStatus(0);

	    share.getResources().addAll(buildResources(resources));

	    CSOperationFactory factory = createFactory();
	    CsOperationResult result = new CsOperationResult();
	    final LCCOperation creatingShare = factory.createShare(share, null, result);
	    boolean isSucceed = doRequest(factory, result, creatingShare, false, null);

	    ShareDescriptionItem item = null;
	    log.debug(TAG, " createPublicShare(): %b ", isSucceed);
	    if (isSucceed) {
	        LCCObject data = result.getResponse().getObject();
	        if (data instanceof Share) {
	            item = dtoBuilder.buildShare((Share) data);
	        }
	    }
	    return item;
	}

	/**
	 * Converts GUI recipients to Member models: a ContactData gives one member, and a GroupData
	 * gives one member per contact in it. Any other object type is skipped, and an empty list
	 * gives an empty result.
	 */
	private static List<Member> buildMembers(List<Object> recipients) {
	    List<Member> members = new ArrayList<Member>();
	    Member member = null;
	    for(Object o : recipients) {
	        if(o instanceof ContactData) {
        		member = new Member();
        		member.setName(((ContactData)o).getName());
        		member.setDisplayName(((ContactData)o).getDisplayName());
        		// A contact is addressed by exactly one channel: the phone number when its send
        		// type is NUMBER, otherwise the email.
        		if(SendDataType.NUMBER.equals(((ContactData)o).getSendDataType())) {
    				member.setNumber(((ContactData)o).getPhoneNumber());
        		} else {
            		member.setEmail(((ContactData)o).getEmail());
        		}
	            members.add(member);
	        } else if(o instanceof GroupData) {
	        	for (ContactData aMember : ((GroupData)o).getContactDataList()) {
	        		// Each group member carries the group's name rather than the contact's, plus
	        		// the group guid and both email and phone number, so one entry per contact is
	        		// sent under the group's identity.
	        		member = new Member();
	        		member.setName(((GroupData)o).getGroupName());
	        		member.setContactId(aMember.getContactId());
	        		member.setEmail(aMember.getEmail());
                    member.setNumber(aMember.getPhoneNumber());
	                member.setGroupGuid(((GroupData)o).getGroupGuid());
	        		members.add(member);
		        }
	        }
	    }
	    return members;
	}

	/**
	 * Converts description items to Resource models. Contact and group items are sent by name and
	 * item URI only; all other items also carry content token, MIME type, subtype, size and a
	 * content URI.
	 */
	private List<Resource> buildResources(List<DescriptionItem> resources) {
		List<Resource> wrappList = new ArrayList<Resource>();
		for(DescriptionItem item : resources) {
      Resource resource = new Resource();
      resource.setType(CsDtoBuilder.getItemTypeName(item));
      if(item instanceof ContactsDescriptionItem) {
      	resource.setName(((ContactsDescriptionItem)item).getName());
      	resource.setItemUri(item.getUri(null));
      } else if(item instanceof GroupsDescriptionItem) {
      	resource.setName(((GroupsDescriptionItem)item).getGroupName());
      	// Contact and group URIs are built with a null converter, unlike the content URI below,
      	// which is built with the injected converter.
      	resource.setItemUri(item.getUri(null));
      } else {
      	// A movie whose title is the placeholder "Unknown Title" is named by its file name, so the
      	// share shows something more useful than the placeholder.
      	if(item instanceof MovieDescriptionItem && "Unknown Title".equals(item.getTitle())) {
      		resource.setName(item.getFileName());
      	} else {
      		resource.setName(item.getTitle());
      	}
      	
        // Runs after the title choice above and overrides it: an item with an empty title, a movie
        // included, is named by its collection name instead.
        if (TextUtils.isEmpty(item.getTitle())) {
            resource.setName(item.getCollectionName());
        }
        resource.setContentToken(item.getContentToken());
        resource.setMimeType(item.getMimeType());
        resource.setSubType(CsDtoBuilder.getItemSubTypeName(item));
        resource.setSize(item.getFileSize());
        resource.setContentUri(item.getUri(converter));
      }
  		wrappList.add(resource);
		}
		return wrappList;
	}

	/**
	 * Runs the operation; retries once after a 401/403, or after a 503 when the share token is used.
	 */
    @SneakyThrows
    private boolean doRequest(CSOperationFactory factory, CsOperationResult result, LCCOperation csOperation, boolean shouldUseShareToken, String share) {
        // The state manager is taken from the provider once per call and kept for both attempts,
        // so a retry asks the same instance for the share token.
        stateManager = shareStateManagerProvider.get();
        log.debug(TAG, "< doRequest(): useShareToken : %s , ShareStateManager : %s", shouldUseShareToken, stateManager);
		// At most two attempts. Only an LCC 401/403, or a REST 503 on the first attempt with the
		// share token, starts the second; every other failure throws.
		for (int tryCount = 0; tryCount < 2; tryCount++) {
			boolean useShareToken = shouldUseShareToken;

			// The factory's user uid and token are set before each run because the operation reads
			// them from the factory when it executes.
			factory.setUserUid(authManager.getUserUid());
			String tempToken = null;
			// With the share token, the first attempt calls getShareToken(share, false) and the
			// retry calls it with true. The user-token branch refreshes the auth token if needed
			// and keeps the short-lived token in tempToken for the auth-error checks below, which
			// get null in share-token mode.
			if(shouldUseShareToken) {
			    if(tryCount != 0) {
			        factory.setToken(stateManager.getShareToken(share, true));
                } else {
				    String token = stateManager.getShareToken(share, false);
				    log.debug(TAG, "< doRequest(): Token : %s", token != null ? "<hidden>" : null);
				    factory.setToken(token);
			    }
			} else {
				authManager.refreshAuthTokenIfNeeded();
		        tempToken = authManager.getShortLivedToken();
		        factory.setToken(tempToken);
			}
			// The operation fills result; success is judged only by result holding a response.
			csOperation.run();
			boolean isSuccess = result.hasResponse();
			if(isSuccess) {
				return isSuccess;
			}
			Throwable error = result.getError();
			// No response and no recorded error is treated as an I/O failure.
			if(error == null) {
				throw new ModelException("err_io");
			}
			boolean shouldRetry = false;
			if(error instanceof LCCException) {
				LCCException lccException = (LCCException) error;

				if (httpHelper != null) {
					httpHelper.checkLccAuthError(lccException,tempToken, true);
				}

				// For an LCCException, only 401 and 403 lead to another attempt; any other status
				// becomes a ModelException carrying that status code. If both attempts end with
				// 401/403 the loop ends and the method returns false.
				switch (lccException.getStatusCode()) {
				case HttpURLConnection.HTTP_UNAUTHORIZED:
				case HttpURLConnection.HTTP_FORBIDDEN:
					shouldRetry = true;
					break;
				default:
					log.error(TAG, "< doRequest(): ModelException(%d)", lccException.getStatusCode());
					throw new ModelException(lccException.getStatusCode());
				}
			} else if(error instanceof RESTException) {
				RESTException restException = (RESTException) error;
				int error_code = -1;
				String error_message = "";
				String error_details = "";

				if (httpHelper != null) {
					httpHelper.checkRestAuthError(restException,tempToken, true);
					// After the REST auth check, the auth token is fetched again, but only when
					// httpHelper is present.
					authManager.getAuthToken();
				}

				// Every server error entry is appended to error_details for the log, while
				// error_code and error_message keep only the last entry; with no Errors body they
				// stay at -1 and "".
				LCCObject object = restException.getObject();
				if (object instanceof Errors) {
					/* get the error code and error message from RESTException */
					String nl = "\n";
					Errors errors = (Errors) object;
					Iterator<com.bridato.lcc.cs.model.Error> it = errors.getErrors().iterator();

					while (it.hasNext()) {
						com.bridato.lcc.cs.model.Error serverError = it.next();
						error_details += String.format("%sError code: %d, Error message: %s", nl, serverError.getCode(),
								serverError.getMessage());
						error_code = serverError.getCode();
						error_message = serverError.getMessage();
					}
				}
				// A 503 on the first share-token attempt skips all error handling and goes
				// straight to the second attempt, which asks for the share token with the true
				// flag.
				if (tryCount == 0 && useShareToken && restException.getStatusCode() == HttpURLConnection.HTTP_UNAVAILABLE) { // retry once with the share token
					log.debug(TAG, "RESTException %s, use shareToken, retry once again", restException);
					continue;
				}

				restException.printStackTrace();
				log.error(TAG, "< doRequest(): RESTException: %d %s\n%s", restException.getStatusCode(),
						restException.getMessage(), error_details);
				// share-related error: unsync the local copy
				if (ShareErrorCode.isShareError(error_code)) {
					ModelException modelException = new ModelException("err_share_not_found", error_message,
							restException);
					unsyncHandler.scheduleUnsync(share, modelException);
					throw modelException;
				}
				// Other REST failures carry the numeric code as a string, for example "-1" when
				// the response held no Errors body.
				throw new ModelException(String.valueOf(error_code), error_message, restException);
			} else if (error instanceof Exception) {
				Exception exception = (Exception) error;
				log.error(TAG, "< doRequest(): Exception: %s", exception.getMessage());
				exception.printStackTrace();
				throw new ModelException("err_io", exception.getMessage(), exception);
			} else {
				throw new ModelException("err_io");
			}
			if (!shouldRetry) {
				break;
			}
		}
		// Reached only when both attempts failed with 401/403.
		return false;
	}

	/**
	 * Lists shares from the server for one direction and time window and stores each Share locally
	 * with daoOperation.insertShare. When checkAdditionAndReturnTrue is set, a listing already
	 * known to be empty is not requested again, and a new empty result is recorded.
	 */
	private synchronized GetShareResult getShares(String direction, Date fromTime, Date toTime, Integer count,boolean checkAdditionAndReturnTrue) {
	    long checksumValue = 0L;
        // The dedup key is direction, until millis, since millis and count joined by '$'; for
        // example direction "inbound", until 2000, since 1000 and count 20 give
        // "inbound$2000$1000$20", whose CRC32 is the stored id. count is unboxed here, so a null
        // count fails before any request.
        if (checkAdditionAndReturnTrue) {
            StringBuilder keyBuilderParam = keyBuilder;
            String contentToken = direction;
            Date until = fromTime;
            Date since = toTime;
            int count_int = count.intValue();
            keyBuilderParam.setLength(0);
            keyBuilderParam.append(contentToken);
            keyBuilderParam.append('$');
            keyBuilderParam.append(until.getTime());
            keyBuilderParam.append('$');
            keyBuilderParam.append(since.getTime());
            keyBuilderParam.append('$');
            keyBuilderParam.append(count_int);
            checksum.reset();
            checksum.update(keyBuilder.toString().getBytes());
            // Only this hash is kept, not the key text, so two different keys with equal CRC32
            // values count as the same request.
            checksumValue = checksum.getValue();
            keyBuilder.setLength(0);
            if (issuedRequestIds.contains(checksumValue)) {
                log.debug(TAG, "same request already issued in this session, return true");
                // A hit returns UNDER_PROCESSING, which loadShares treats like fresh content and
                // answers from the local store.
                return GetShareResult.GET_SHARE_UNDER_PROCESSING;
            }
        }
		CSOperationFactory factory = createFactory();
		CsOperationResult result = new CsOperationResult();
		final LCCOperation listSharesOperation = factory.listShares(direction, fromTime, toTime, count, null, result);
        final boolean doRequestResult = doRequest(factory, result, listSharesOperation, false, null);

		log.debug(TAG, "< getShares() isSuccess: %b for %s", doRequestResult,direction);

        // doRequestResult true with a null response falls through to SUCCEED_WITH_CONTENT without
        // storing anything.
        if (doRequestResult) {
            if (result.getResponse() != null) {
                Shares shares = (Shares) result.getResponse().getObject();
                Vector<Object> sharesList = shares.getShares();
                if (sharesList == null || sharesList.size() == 0) {
                    // Only empty listings are recorded, and only in dedup mode; checksumValue
                    // stays 0 otherwise, and a key that hashes to exactly 0 is never recorded.
                    if (checkAdditionAndReturnTrue) {
                        if (checksumValue != 0L) {
                            if (!issuedRequestIds.contains(checksumValue)) {
                                issuedRequestIds.add(checksumValue);
                            }
                        }
                    }
                    log.debug(TAG, "getShares, empty for %s", direction);
                    return GetShareResult.GET_SHARE_SUCCEED_WITHOUT_CONTENT;
                } else {
                    // process description list here;
                    for (Object descriptionrecords : sharesList) {
                        if (descriptionrecords instanceof Share) {
                            // List entries that are not Share objects are ignored.
                            daoOperation.insertShare(direction, (Share) descriptionrecords);
                        }
                    }
                }
            }
        }
		return doRequestResult ? GetShareResult.GET_SHARE_SUCCEED_WITH_CONTENT : GetShareResult.GET_SHARE_FAILED;
	}

	/**
	 * Fetches one share by uid with the user token and returns its DTO; returns null when
	 * doRequest returns false or there is no response, and throws for all other failures.
	 */
	public final ShareDescriptionItem getShare(String shareUid) throws ModelException {
		log.debug(TAG, "> getShare()");
		// /* get share */
		CSOperationFactory factory = createFactory();
		CsOperationResult result = new CsOperationResult();
		final LCCOperation getShareOperation = factory.getShare(shareUid, null, result);
        final boolean isSuccess = doRequest(factory, result, getShareOperation, false, null);

		log.debug(TAG, "< getShare() isSuccess: %b ", isSuccess);
		ShareDescriptionItem item = null;
        if (isSuccess) {
            if (result.getResponse() != null) {
                Share share = (Share) result.getResponse().getObject();
                // Create share description.
                item = dtoBuilder.buildShare(share);
            }
        }
		return item;
	}

    /**
     * Asks the server for the share a content token names and returns the share's uid; null when
     * the request fails.
     */
    public final String syncByContentToken(String contentToken, boolean useShareToken) {
        log.debug(TAG, "> syncByContentToken()");
        String shareUid = null;
        try {
            CSOperationFactory factory = createFactory();
            CsOperationResult result = new CsOperationResult();
            final LCCOperation getShareOperation = factory.getShare(contentToken, null, result);
            // The content token serves as both the getShare id and the share key for the token
            // lookup. All exceptions, ModelException from doRequest included, are caught and
            // logged, so callers only ever see a uid or null.
            if (doRequest(factory, result, getShareOperation, useShareToken, contentToken) && result.getResponse() != null
                    && result.getResponse().getObject() instanceof Share) {
                shareUid = ((Share) result.getResponse().getObject()).getUid();
            }
        } catch (Exception e) {
            log.error(TAG, "< syncByContentToken(): %s", e.getMessage());
        }
        return shareUid;
    }

    /**
     * Sends the members built from the recipients for this share with the user token; the local
     * store is not changed.
     */
    public final boolean addMembersToShare(String shareUid, List<Object> recipients) throws ModelException {
		/* add members */
		Members members = new Members();
		members.getMembers().addAll(buildMembers(recipients));
		CSOperationFactory factory = createFactory();
		CsOperationResult result = new CsOperationResult();
		final LCCOperation addMembersOperation = factory.updateMembers(shareUid, members, null, result);
        final boolean isSuccess = doRequest(factory, result, addMembersOperation, false, null);

		log.debug(TAG, "< addMembersToShare() isSuccess: %b ", isSuccess);
		return isSuccess;
	}

    /**
     * Synchronized on this instance, the same monitor as loadShares, getShares and setShareViewed.
     * After the server accepts, the same member ids are deleted from the local store; a failure
     * leaves the store untouched.
     */
    public final synchronized boolean removeMembersFromShare(String shareUid, String[] Members) throws ModelException {
		// /* remove members */
		CSOperationFactory factory = createFactory();
		CsOperationResult result = new CsOperationResult();

		LCCOperation addMembers = factory.addMembers(shareUid, Members, null, result);
        boolean doRequestResult = doRequest(factory, result, addMembers, false, null);

        log.debug(TAG, "<<< removeMembersFromShare() isSuccess: %b ", doRequestResult);

        if (doRequestResult) {
            daoOperation.deleteMembers(shareUid, Members);
        }
        return doRequestResult;
	}

    /**
     * Sends the built resources for the share with the user token; the local store is not updated
     * here.
     */
    public final boolean addResourcesToShare(String shareUid, List<DescriptionItem> resources) throws ModelException {
        /* add resources */
        Resources rsrc = new Resources();
        rsrc.getResources().addAll(buildResources(resources));
        CSOperationFactory factory = createFactory();
        CsOperationResult result = new CsOperationResult();
        LCCOperation updateResources = factory.updateResources(shareUid, rsrc, null, result);
        boolean doRequestResult = doRequest(factory, result, updateResources, false, null);

		log.debug(TAG, "< addResourcesToShare() isSuccess: %b ", doRequestResult);
		return doRequestResult;
	}

    /**
     * The resource ids go to the server as an array, and the same array removes the matching local
     * resources of the share under the "outbound" direction once the server accepts.
     */
    public final boolean removeResourcesFromShare(String shareUid, List<String> resources) throws ModelException {
		/* remove resources */
		String[] rourceIds = resources.toArray(new String[resources.size()]);
		CSOperationFactory factory = createFactory();
		CsOperationResult result = new CsOperationResult();
		LCCOperation removeResources = factory.removeResources(shareUid, rourceIds, null, result);
        boolean doRequestResult = doRequest(factory, result, removeResources, false, null);

		log.debug(TAG, "< removeResourcesFromShare() isSuccess: %b ",doRequestResult);
        if (doRequestResult) {
            daoOperation.deleteResourcesOfShare(shareUid, "outbound", rourceIds);
        }
        return doRequestResult;
	}

    /**
     * Fills shareResourceDescriptionItems and returns the paging cursors, or null when there is no
     * response. The share token is used when shouldUseShareToken is false. Failures are thrown by
     * doRequest, not returned.
     */
    public final String[] getResourcesOfShare(String shareUid, String contentToken, String direction, String last, int count,
            List<ShareResourceDescriptionItem> shareResourceDescriptionItems, boolean shouldUseShareToken) throws ModelException {
        log.debug(TAG, "> getResourcesOfShare()");
        /* get resources */
		CSOperationFactory factory = createFactory();
		CsOperationResult result = new CsOperationResult();
        // Stays null when there is no response; otherwise a two-slot array whose unmatched slots
        // stay null.
        String[] nextPrevLinks = null;
        final LCCOperation addResources = factory.addResources(shareUid, contentToken, direction,
                TextUtils.isEmpty(last) ? null : last, String.valueOf(count), null, result);
        final boolean isSuccess = doRequest(factory, result, addResources, !shouldUseShareToken, shareUid);
		log.debug(TAG, "< getResourcesOfShare() isSuccess: %b ", isSuccess);
        // Parsing depends only on a response being present, not on isSuccess.
        if (result.getResponse() != null) {
			Resources resp = (Resources) result.getResponse().getObject();
			Vector<Object> resourceList = resp.getResources();
			Vector<Object> links = resp.getLinks();
			// index 0: next cursor, index 1: previous cursor
			nextPrevLinks = new String[2];
			for (Object link : links) {
				if (link instanceof Link) {
					if ("next".equalsIgnoreCase(((Link) link).getRel())) {
						String nextLink = ((Link) link).getHref();
						if (!TextUtils.isEmpty(nextLink)) {
							// The cursor is everything after "cursor=" (7 characters), including
							// any later query text; for example "x?cursor=ab12" gives "ab12". A
							// link without that marker leaves its slot null.
							int indexOfNextPrev = nextLink.indexOf("cursor=");
							if (indexOfNextPrev != -1) {
								nextPrevLinks[0] = nextLink
                                        .substring(indexOfNextPrev
                                                + 7);
							}
						}
					} else if ("previous".equalsIgnoreCase(((Link) link).getRel())) {
						String prevLink = ((Link) link).getHref();
						if (!TextUtils.isEmpty(prevLink)) {
							int indexOfNextPrev = prevLink.indexOf("cursor=");
							if (indexOfNextPrev != -1) {
								nextPrevLinks[1] = prevLink
                                        .substring(indexOfNextPrev + 7);
							}
						}
					}
				}
			}
			log.debug(TAG, "%s succeeded, count: %d, cursor: %s, nextPrevLinks: %s", shareUid, resourceList.size(),
					contentToken, new ObjectArray(nextPrevLinks));

			for (Object data : resourceList) {
				if (data instanceof Resource) {
                    ShareResourceDescriptionItem item = dtoBuilder.buildResource((Resource) data);
                    // Resources the builder cannot turn into an item are logged and skipped, so
                    // the list can grow by fewer items than the server returned.
                    if (item != null) {
                        shareResourceDescriptionItems.add(item);
                    } else {
                        log.debug(TAG, "can't build share dto: %s", data);
                    }
				}
			}
		}
		return nextPrevLinks;
	}

    /**
     * Sends the operation built by getUserShare with the user token, and on success removes the
     * share's "outbound" metadata from the local store.
     */
    public final boolean deleteShare(String shareUid) throws ModelException {
		log.debug(TAG, ">>> deleteShare()");
		/* delete share */
		CSOperationFactory factory = createFactory();
		CsOperationResult result = new CsOperationResult();
		LCCOperation deleteShare = factory.getUserShare(shareUid, null, result);
        boolean doRequestResult = doRequest(factory, result, deleteShare, false, null);
		log.debug(TAG, "< deleteShare() isSuccess: %b ", doRequestResult);

        if (doRequestResult) {
            daoOperation.deleteShareMeta(shareUid, "outbound");
        }
        return doRequestResult;
	}

    /**
     * Leaving uses the share token for this uid; on success the share's "inbound" metadata is
     * removed locally.
     */
    public final boolean leaveShare(String shareUid) throws ModelException {
		/* leave share */
		log.debug(TAG, "> leaveShare()");
		CSOperationFactory factory = createFactory();
		CsOperationResult result = new CsOperationResult();
		LCCOperation leaveShare = factory.leaveShare(shareUid, null, result);
        boolean doRequestResult = doRequest(factory, result, leaveShare, true, shareUid);

		log.debug(TAG, "< leaveShare() isSuccess: %b ", doRequestResult);

        if (doRequestResult) {
            daoOperation.deleteShareMeta(shareUid, "inbound");
        }
        return doRequestResult;
	}

    public final synchronized boolean setShareViewed(String shareUid, boolean isViewed) throws ModelException {
		/* mark share as viewed */
		log.debug(TAG, "> setShareViewed()");
		CSOperationFactory factory = createFactory();
		CsOperationResult result = new CsOperationResult();
		// isViewed chooses between the view and preview operations, but either success marks the
		// share as viewed in the local store.
		final LCCOperation rcvViewOperation = isViewed ? factory.viewShare(shareUid, null, result) : factory.previewShare(
              shareUid, null, result);
        boolean doRequestResult = doRequest(factory, result, rcvViewOperation, true, shareUid);

		log.debug(TAG, "< setShareViewed() isSuccess: %b ", doRequestResult);
        if (doRequestResult) {
            daoOperation.markShareAsViewed(shareUid);
        }
        return doRequestResult;

	}

    public final boolean sendShareNotification(String shareUid, String[] recipients, String text) throws ModelException {
		/* send notification for a given share */
		boolean isSuccess = false;
		// Null or empty recipients send nothing and return false.
		if (recipients != null && recipients.length > 0) {
			Notification notification = new Notification();
			notification.setMessage(text);
			
			for (String destinationAddr : recipients) {
				notification.getRecipients().addElement(destinationAddr);
			}
			CSOperationFactory factory = createFactory();
			CsOperationResult result = new CsOperationResult();
			LCCOperation sendNotification = factory.sendNotification(shareUid, notification, null, result);
            isSuccess = doRequest(factory, result, sendNotification, false, null);
		}
		log.debug(TAG, "<<<<<<<<<< sendShareNotification() isSuccess: %b ", isSuccess);
		return isSuccess;
	}

	/**
	 * A new factory per operation, so the uid and token doRequest sets on it never carry over to
	 * another request.
	 */
	private CSOperationFactory createFactory() {
		return CsHelper.createOperationFactory(context, apiConfig, log, client);
	}

	/**
	 * Returns a page of share descriptions according to the loading type, reading from the local
	 * store and refilling it from the server when needed. A null def returns null, and an unknown
	 * loading type throws err_generic.
	 */
	public final synchronized List<ShareDescriptionItem> loadShares(ShareDefinitionParameters def) throws ModelException {
        List<ShareDescriptionItem> shareDescriptionItems = null;

        if (def != null) {
            final String direction = def.getDirection();
            final Integer count = def.getCount();
            Date until;
            Date since;
            // Orders the window so until is the later bound; for example until 1000 and since 2000
            // become until 2000 and since 1000. New Date copies are made because the short-page
            // branch moves until with setTime, which would otherwise change def's own dates.
            if (def.getUntil().getTime() > def.getSince().getTime()) {
                until = new Date(def.getUntil().getTime());
                since = new Date(def.getSince().getTime());
            } else {
                until = new Date(def.getSince().getTime());
                since = new Date(def.getUntil().getTime());
            }
            log.debug(TAG, ">>>>" + LOG_BODY_SHORT, until, until.getTime(), since, since.getTime(),
                    def.getCount(), direction, def.getLoadingType());
            switch (def.getLoadingType()) {
            // An empty local page triggers a deduplicated server fetch followed by a second query.
            // SUCCEED_WITHOUT_CONTENT leaves the empty or null local result as it was, and FAILED
            // throws.
            case RELOAD_CURRENT_PAGE_IF_REQUIRED: {
                shareDescriptionItems = daoOperation.queryShareDescriptions(direction, until, since, count,
                        def.isMovingTowardsTop(), def.getPrevUid(), def.getFilterUid());

                if (shareDescriptionItems == null || shareDescriptionItems.size() == 0) {
                    log.debug(TAG, "shareDescriptionItems: %s", shareDescriptionItems);
                    final GetShareResult result = getShares(direction, until, since, count, true);
                    if (result == GetShareResult.GET_SHARE_SUCCEED_WITH_CONTENT
                            || result == GetShareResult.GET_SHARE_UNDER_PROCESSING) {
                        shareDescriptionItems = daoOperation.queryShareDescriptions(direction, until, since,
                                count, def.isMovingTowardsTop(), def.getPrevUid(), def.getFilterUid());
                    } else if (result != GetShareResult.GET_SHARE_SUCCEED_WITHOUT_CONTENT) {
                        if (result == GetShareResult.GET_SHARE_FAILED) {
                            throw new ModelException("err_generic");
                        }
                    }
                } else if (shareDescriptionItems.size() < count.intValue()) {// some of the items get deleted locally;
                    log.debug(TAG, "getShare, some of the items get deleted locally, existing size: %d", shareDescriptionItems.size());
                    until.setTime(shareDescriptionItems.get(shareDescriptionItems.size() - 1).getLastModifiedDate()
                            .getTime());
                    final int extra = count.intValue() - shareDescriptionItems.size();
                    String prevUid = shareDescriptionItems.get(shareDescriptionItems.size() - 1).getContentToken();
                    // The top-up fetch skips dedup, so it always reaches the server and never
                    // records its key.
                    final GetShareResult result = getShares(direction, until, since, extra, false);
                    if (result == GetShareResult.GET_SHARE_SUCCEED_WITH_CONTENT
                            || result == GetShareResult.GET_SHARE_UNDER_PROCESSING) {
                        List<ShareDescriptionItem> extraShareDescriptionItems = daoOperation
                                .queryShareDescriptions(direction, until, since, extra, def.isMovingTowardsTop(),
                                        prevUid, def.getFilterUid());
                        log.debug(TAG, "getShare, extra size: %d", extraShareDescriptionItems.size());
                        shareDescriptionItems.addAll(extraShareDescriptionItems);
                    } else if (result != GetShareResult.GET_SHARE_SUCCEED_WITHOUT_CONTENT) {
                        if (result == GetShareResult.GET_SHARE_FAILED) {
                            throw new ModelException("err_generic");
                        }
                    }
                }
            }
                break;

            // Reads the local store only and never contacts the server.
            case CACHE_ONLY:
                shareDescriptionItems = daoOperation.queryShareDescriptions(direction, until, since, count,
                        def.isMovingTowardsTop(), def.getPrevUid(), def.getFilterUid());
                break;

            // Clears local metadata for the direction and the dedup record, then fetches without
            // dedup. On SUCCEED_WITHOUT_CONTENT the method returns null rather than an empty list.
            case MARK_ALL_DIRTY: {
                // marking data store stale -->
                daoOperation.deleteAllShareMeta(direction);
                // once that we have started the loading process, flush the keys of the issued requests
                issuedRequestIds.clear();
                // now directly refresh the data store
                final GetShareResult result = getShares(direction, until, since, count, false);
                if (result == GetShareResult.GET_SHARE_SUCCEED_WITH_CONTENT
                        || result == GetShareResult.GET_SHARE_UNDER_PROCESSING) {
                    // Get data
                    shareDescriptionItems = daoOperation.queryShareDescriptions(direction, until, since, count,
                            def.isMovingTowardsTop(), def.getPrevUid(), def.getFilterUid());
                } else if (result != GetShareResult.GET_SHARE_SUCCEED_WITHOUT_CONTENT) {
                    if (result == GetShareResult.GET_SHARE_FAILED) {
                        throw new ModelException("err_generic");
                    }
                }
            }
                break;

            default:
                throw new ModelException("err_generic");
            }
        }

        return shareDescriptionItems;
    }

    /**
     * Asks the server for the share count in one direction; returns -1 when the request returned
     * false, the response is missing, or it holds no count value.
     */
    public final int getShareCount(String direction) throws ModelException {
        log.debug(TAG, "> getShareCount(%s)", direction);
        CSOperationFactory factory = createFactory();
        CsOperationResult result = new CsOperationResult();
        final LCCOperation shareCountOperation = factory.getShareCount(direction, null, null, null, result);
        final boolean isSuccess = doRequest(factory, result, shareCountOperation, false, null);
        log.debug(TAG, "< getShareCount(%s) isSuccess: %b ", direction, isSuccess);

        int shareCount = -1;
        if (isSuccess && result.getResponse() != null) {
            final Count countObject = ((Count) result.getResponse().getObject());
            if (null != countObject) {
                Integer countInt = countObject.getValue();
                if (null != countInt) {
                    shareCount = countInt.intValue();
                }
            }
        }
        log.debug(TAG, "getShareCount(%s) returns %d", direction, shareCount);
        return shareCount;
    }

}
