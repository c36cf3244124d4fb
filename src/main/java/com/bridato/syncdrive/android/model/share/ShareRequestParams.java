/*
 * Describes one share request as a request type plus the fields that type needs; each static
 * factory fills only its own fields and leaves the rest at null or false. ShareRequestTask reads
 * these fields according to the type. When useSelection is set, it replaces resources with the
 * current selection at run time.
 */
package com.bridato.syncdrive.android.model.share;

import com.bridato.syncdrive.android.model.gui.description.dto.AbstractDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareResourceDescriptionItem;

import java.util.ArrayList;
import java.util.List;

public class ShareRequestParams {
    public RequestType requestType;

    /**
     * Holds the share name for CREATE_SHARE and the notification comment for RESEND_NOTIFICATION.
     */
    public String name;

    public List<Object> members;

    public List<DescriptionItem> resources;

    public String shareId;

    public List<String> resourceUids;

    /**
     * When true, ShareRequestTask overwrites resources with the selection for CREATE_SHARE,
     * ADD_RESOURCES and CREATE_PUBLIC_SHARE, so any resources passed in are discarded.
     */
    public boolean useSelection;

    public boolean viewFlag;

    /**
     * Member ids for REMOVE_MEMBERS, and recipient user ids for RESEND_NOTIFICATION.
     */
    public String[] memberIds;

    /**
     * GET_SHARES, GET_SHARE_RESOURCES and ACCEPT_SHARES have no factory here and no branch in
     * ShareRequestTask, which leaves success false for them.
     */
    public static enum RequestType {
        CREATE_SHARE,
        DELETE_SHARE,
        GET_SHARE,
        GET_SHARES,
        GET_SHARE_RESOURCES,
        ADD_RESOURCES,
        REMOVE_RESOURCES,
        LEAVE_SHARE,
        ACCEPT_SHARES,
        ADD_MEMBERS,
        REMOVE_MEMBERS,
        RESEND_NOTIFICATION,
        VIEW_SHARE,
        CREATE_PUBLIC_SHARE
    }

    /**
     * With useSelection true the resources argument may be anything, since it is replaced before
     * the call reaches ShareManager.
     */
    public static ShareRequestParams createShare(String name, List<Object> members, List<DescriptionItem> resources, boolean useSelection) {
        ShareRequestParams params = new ShareRequestParams();
        params.requestType = RequestType.CREATE_SHARE;
        params.name = name;
        params.members = members;
        params.useSelection = useSelection;
        params.resources = resources;
        return params;
    }
    
    public static ShareRequestParams deleteShare(String shareId) {
        ShareRequestParams params = new ShareRequestParams();
        params.requestType = RequestType.DELETE_SHARE;
        params.shareId = shareId;
        return params;
    }
    
    public static ShareRequestParams leaveShare(String shareId) {
        ShareRequestParams params = new ShareRequestParams();
        params.requestType = RequestType.LEAVE_SHARE;
        params.shareId = shareId;
        return params;
    }
    
    public static ShareRequestParams getShare(String shareId) {
        ShareRequestParams params = new ShareRequestParams();
        params.requestType = RequestType.GET_SHARE;
        params.shareId = shareId;
        return params;
    }
    
    public static ShareRequestParams addResources(String shareId, List<DescriptionItem> resources, boolean useSelection) {
        ShareRequestParams params = new ShareRequestParams();
        params.requestType = RequestType.ADD_RESOURCES;
        params.shareId = shareId;
        params.resources = resources;
        params.useSelection = useSelection;
        return params;
    }
    
    /**
     * Reduces the items to uid strings up front. DescriptionItem is tested first and contributes
     * its resource uid, so an item of both types gives that one. A ShareResourceDescriptionItem
     * contributes getUid(), and any other item is skipped: three items, one matching neither type,
     * yield two uids. A null list fails on iteration.
     */
    public static <T extends AbstractDescriptionItem> ShareRequestParams removeResources(String shareId, List<T> uids) {
        ShareRequestParams params = new ShareRequestParams();
        params.requestType = RequestType.REMOVE_RESOURCES;
        params.shareId = shareId;
        params.resourceUids = new ArrayList<String>();
        for (T uid : uids) {
            if (uid instanceof DescriptionItem) {
                params.resourceUids.add(((DescriptionItem)uid).getResourceUid());
            } else if (uid instanceof ShareResourceDescriptionItem) {
                params.resourceUids.add(((ShareResourceDescriptionItem)uid).getUid());
            }
        }
        return params;
    }
    
    /**
     * users is passed untouched to ShareManager.addMembersToShare; its element type is not checked
     * here.
     */
    public static ShareRequestParams addMembers(String shareId, List<Object> users) {
        ShareRequestParams params = new ShareRequestParams();
        params.requestType = RequestType.ADD_MEMBERS;
        params.shareId = shareId;
        params.members = users;
        return params;
    }

    public static ShareRequestParams removeMembers(String shareId, String[] memberIds) {
        ShareRequestParams params = new ShareRequestParams();
        params.requestType = RequestType.REMOVE_MEMBERS;
        params.shareId = shareId;
        params.memberIds = memberIds;
        return params;
    }

    public static ShareRequestParams resendNotification(String shareId, String[] userIds, String comment) {
        ShareRequestParams params = new ShareRequestParams();
        params.requestType = RequestType.RESEND_NOTIFICATION;
        params.shareId = shareId;
        params.memberIds = userIds;
        params.name = comment;
        return params;
    }
    
    /**
     * hasViewed is carried in viewFlag and passed to setShareViewed.
     */
    public static ShareRequestParams viewShare(String shareId, boolean hasViewed) {
        ShareRequestParams params = new ShareRequestParams();
        params.requestType = RequestType.VIEW_SHARE;
        params.shareId = shareId;
        params.viewFlag = hasViewed;
        return params;
    }
    
    /**
     * Carries no shareId or name; only the resources, or the selection when useSelection is true.
     */
    public static ShareRequestParams createPublicShare(List<DescriptionItem> resources, boolean useSelection) {
        ShareRequestParams params = new ShareRequestParams();
        params.requestType = RequestType.CREATE_PUBLIC_SHARE;
        params.resources = resources;
        params.useSelection = useSelection;
        return params;
    }

}
