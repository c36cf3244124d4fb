/*
 * Stores share metadata in a set of content-provider tables, reads it back as description items
 * for the UI, and deletes it again. insertShare splits one Share into rows for shares, owners,
 * resource summary groups, resources, links and members, tied together by share_uid and, except
 * for members, by direction. queryShareDescriptions pages through share rows for one direction and
 * rebuilds each item by querying the related tables per share. The mark, pending and delete
 * methods act on those same keys, and the "inbound", "unviewed" and "dirty" directions share the
 * viewed-state handling. Dates are stored as text in one fixed format and parsed back on read.
 */
package com.bridato.syncdrive.android.model.cs.db.dao;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.bridato.lcc.cs.model.Link;
import com.bridato.lcc.cs.model.Member;
import com.bridato.lcc.cs.model.Resource;
import com.bridato.lcc.cs.model.ResourceSummaryGroup;
import com.bridato.lcc.cs.model.Share;
import com.bridato.lcc.cs.model.User;
import com.bridato.syncdrive.android.model.cs.db.provider.CsDbSchema;
import com.bridato.syncdrive.android.model.cs.db.provider.CsDbSchema$Links;
import com.bridato.syncdrive.android.model.cs.db.provider.CsDbSchema$Members;
import com.bridato.syncdrive.android.model.cs.db.provider.CsDbSchema$Owners;
import com.bridato.syncdrive.android.model.cs.db.provider.CsDbSchema$ResourceSummaryGroups;
import com.bridato.syncdrive.android.model.cs.db.provider.CsDbSchema$Resources;
import com.bridato.syncdrive.android.model.cs.db.provider.CsDbSchema$Shares;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareMemberDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareResourceDescriptionItem;
import com.bridato.syncdrive.android.model.util.Log;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class CsDaoOperation {

    /**
     * One formatter writes and parses every stored date. Its pattern gives fixed-width text for
     * four-digit years, so string order matches time order, which the BETWEEN filter on
     * last_modified_date depends on; it is static and so shared by all callers.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS",
                                                             Locale.US);
    private final Context context;
    protected Log log;
    /**
     * The resolver is taken from the context once in the constructor, and every insert, query,
     * update and delete in this class goes through it.
     */
    private final ContentResolver contentResolver;
    private ArrayList<ContentProviderOperation> pendingOperations = null;

    @Inject
    public CsDaoOperation(Context context, Log log) {
        this.context = context;
        this.log = log;
        this.contentResolver = this.context.getContentResolver();
    }

    /**
     * Insert order is the share row, then the owner row, then summary groups with their sample
     * resources, then members, then the listed resources. A null item writes nothing, and a null
     * group, member or resource vector skips only that part. Locking on the instance keeps the
     * inserts of one call from interleaving with another insertShare or queryShareDescriptions.
     */
    public final synchronized void insertShare(String shareDirection, Share item) {
        if (item != null) {
            ContentValues values = new ContentValues();
            String shareUid = item.getUid();
            values.put("share_uid", shareUid);
            // Dates are formatted here and parsed back by queryShareDescriptions with the same
            // pattern, so both sides must keep using dateFormat.
            values.put("creation_date", dateFormat
                            .format(item.getCreationDate()));
            values.put("expires_in", item.getExpiresIn());
            values.put("last_modified_date", dateFormat
                            .format(item.getLastModifiedDate()));
            values.put("direction", shareDirection);
            values.put("inbound_last_modified", dateFormat.format(item.getInboundLastModifiedDate()));
            values.put("visibility", item.getVisibility());
            // The is_viewed flag only matters for the directions that show viewed state. A null
            // Boolean from the share is stored as false rather than left unset.
            if (isViewableDirection(shareDirection)) {
                values.put("is_viewed", item.getViewedSinceShareLastModified() != null && item.getViewedSinceShareLastModified());
            }

            // The same ContentValues object is reused for every row in this call. It is cleared
            // after each insert, so one table's columns never spill into the next insert.
            contentResolver.insert(CsDbSchema$Shares.CONTENT_URI, values);
            values.clear();

            if (isViewableDirection(shareDirection)) {
                // the owner row is only written when an owner is present
                User owner = item.getOwner();
                if (owner != null) {
                    values.put("share_uid", shareUid);
                    values.put("direction", shareDirection);
                    values.put("first_name", owner.getFirstName());
                    values.put("last_name", owner.getLastName());
                    values.put("email_address", owner.getEmail());
                    values.put("phone_number", owner.getPhoneNumber());
                    contentResolver.insert(CsDbSchema$Owners.CONTENT_URI, values);
                    values.clear();
                }
            }

            // Each summary group can carry a sample resource, and that sample is also written to
            // the resources table so the query side can find it again by resource_id.
            Vector<ResourceSummaryGroup> resourceSummaryGroupList = item
                            .getResourceSummaryGroups();
            if (resourceSummaryGroupList != null) {
                insertResourceSummaryGroups(shareDirection, shareUid,
                                resourceSummaryGroupList, values);
            }

            // Member rows are keyed by share_uid only, with no direction column, which is why
            // later deletes and updates by direction leave them alone.
            Vector<Member> memberVector = item.getMembers();
            if (memberVector != null) {
                insertMembers(shareUid, memberVector, values);
            } else {
                log.debug("CsDaoOperation", "memberVector NULL ");
            }

            // Resources listed on the share are written after the summary-group samples. A
            // resource that is both a sample and in this list is inserted twice.
            Vector<Resource> resourceVector = item.getResources();
            if (resourceVector != null) {
                insertResources(shareDirection, shareUid, resourceVector,
                                values);
            } else {
                log.debug("CsDaoOperation", "resourceVector NULL ");
            }
        }
    }

    /**
     * The three directions for which viewed state and owner rows are written and read. insertShare
     * and queryShareDescriptions both test through this method, so the two stay in step.
     */
    private static boolean isViewableDirection(String direction) {
        return "inbound".equals(direction) ||
               "unviewed".equals(direction) ||
               "dirty".equals(direction);
    }

    /**
     * Writes one summary-group row per entry. The optional columns resource_id, count and subtype
     * are only put when present, so they stay unset in the row otherwise.
     */
    private void insertResourceSummaryGroups(String shareDirection,
                    String shareUid,
                    Vector<ResourceSummaryGroup> resourceSummaryGroupList,
                    ContentValues values) {
        for (ResourceSummaryGroup rsg : resourceSummaryGroupList) {
            // The sample's resource_id is the link between this group row and the resource row
            // that queryShareDescriptions later loads as the group's sample.
            if (rsg.getSample() != null) {
                values.put("resource_id", rsg.getSample().getResourceId());
            }
            values.put("share_uid", shareUid);
            values.put("direction", shareDirection);
            if (rsg.getCount() != null) {
                values.put("count", rsg.getCount());
            }
            values.put("type", rsg.getType());
            if (rsg.getSubType() != null) {
                values.put("subtype", rsg.getSubType());
            }

            contentResolver.insert(CsDbSchema$ResourceSummaryGroups.CONTENT_URI,
                            values);
            // Clearing before insertResource matters because insertResource fills the same
            // ContentValues and expects it empty.
            values.clear();

            if (rsg.getSample() != null) {
                insertResource(shareDirection, shareUid, rsg.getSample(), values);
            }
        }
    }

    /**
     * Thin loop that writes each resource, along with its links, through insertResource using the
     * shared ContentValues.
     */
    private void insertResources(String shareDirection, String shareUid,
                    Vector<Resource> resourceList, ContentValues values) {
        for (Resource resource : resourceList) {
            insertResource(shareDirection, shareUid, resource, values);
        }
    }

    /**
     * Writes one resource row and then one links row per link. Every link row carries the
     * resource's resource_id, not its uid, and is tagged with source "resources". Those are the
     * exact keys the links query in queryShareDescriptions and the cleanup in
     * deleteResourcesOfShare use.
     */
    private void insertResource(String shareDirection, String shareUid,
                    Resource resource, ContentValues values) {
        values.put("resource_uid", resource.getUid());
        values.put("share_uid", shareUid);
        values.put("direction", shareDirection);
        values.put("name", resource.getName());
        values.put("type", resource.getType());
        values.put("subtype", resource.getSubType());
        values.put("mime_type", resource.getMimeType());
        values.put("resource_id", resource.getResourceId());
        values.put("location", resource.getLocation());
        // Stored with the shared pattern so it can be parsed back into the item's last-modified
        // date on read.
        values.put("resource_last_modified_date",
                        dateFormat.format(resource.getLastModifiedDate()));
        values.put("content_token", resource.getContentToken());

        // Size is left unset when unknown. On read, getLong on that column then yields whatever
        // the cursor returns for a null column.
        if (resource.getSize() != null) {
            values.put("size", resource.getSize());
        }

        contentResolver.insert(CsDbSchema$Resources.CONTENT_URI, values);
        values.clear();

        // Links are written after the resource row and the values are cleared between rows, so
        // each link row holds only the six link columns.
        Vector<Link> resourceLinks = resource.getLinks();
        for (Link link : resourceLinks) {
            values.put("share_uid", shareUid);
            values.put("direction", shareDirection);
            values.put("resource_id", resource.getResourceId());
            // The constant "resources" marks where the link came from; the read side filters on
            // source=? with this same value.
            values.put("source", "resources");
            values.put("rel", link.getRel());
            values.put("href", link.getHref());

            contentResolver.insert(CsDbSchema$Links.CONTENT_URI, values);
            values.clear();
        }
    }

    /**
     * Writes one member row per member, keyed by the share uid and the member's own uid stored in
     * the "_uid" column. deleteMembers later matches on that pair.
     */
    private void insertMembers(String shareUid, Vector<Member> memberVector,
                    ContentValues values) {
        for (Member member : memberVector) {
            values.put("_uid", member.getUid());
            values.put("share_uid", shareUid);
            values.put("first_name", member.getFirstName());
            values.put("last_name", member.getLastName());
            values.put("email_address", member.getEmail());
            values.put("phone_number", member.getPhoneNumber());
            values.put("invite_key", member.getInviteKey());
            values.put("membership_status", member
                            .getMembershipStatus());
            // Stored as given; on read a stored value of 1 is taken as viewed and anything else as
            // not viewed.
            values.put("is_viewed", member.getViewedSinceShareLastModified());
            values.put("contact_guid", member.getContactId());
            values.put("group_guid", member.getGroupGuid());
            contentResolver.insert(CsDbSchema$Members.CONTENT_URI, values);
            values.clear();
        }
    }

    /**
     * Returns up to numberOfItems share items for one direction, optionally limited to one share
     * uid and a date range. Each item is filled with owner (viewable directions), members
     * (outbound), summary groups and their sample resources with links. Returns null if the share
     * cursor is null, and otherwise the list built so far, even if an exception stops the loop
     * early.
     */
    public final synchronized List<ShareDescriptionItem> queryShareDescriptions(
                    final String shareDirection, final Date fromDate,
                    final Date toDate, final Integer numberOfItems,
                    boolean isFetchBackwardSync, String prevUid, String uid) {
        Cursor shareCursor = null;
        Cursor ownersCursor = null;
        Cursor rsgSummaryGrpCursor = null;
        Cursor resrcCursor = null;
        Cursor memberCursor = null;
        Cursor linksCursor = null;

        log.debug("CsDaoOperation", "getShareMeta : %s, prevUid: %s", shareDirection, prevUid);
        // The where clause grows step by step, and selectionArgs must get values in the same order
        // as the placeholders: direction, then uid, then the two dates.
        String whereClauseStr = "direction=?";
        List<String> selectionArgs = new ArrayList<String>();
        selectionArgs.add(shareDirection);
        String orderBy = null;
        // A non-empty uid narrows the query to one share. getPendingShare uses this to fetch a
        // single share by uid.
        if (!TextUtils.isEmpty(uid)) {
            whereClauseStr += " AND share_uid=?";
            selectionArgs.add(uid);
        }

        List<ShareDescriptionItem> shareDescriptionItemList = null;

        try {
            // The date filter applies only when both bounds are given. BETWEEN takes the lower
            // bound first, and toDate is bound first here, so the earlier of the two dates has to
            // be passed as toDate for any row to match.
            if (fromDate != null && toDate != null) {
                whereClauseStr += " AND (last_modified_date BETWEEN ? AND ?)";
                selectionArgs.add(dateFormat.format(toDate));
                selectionArgs.add(dateFormat.format(fromDate));
            }

            // Newest-first ordering is only requested for a positive page size. With no order,
            // rows come back in whatever order the provider gives.
            if (numberOfItems != null && numberOfItems > 0) {
                orderBy = "last_modified_date DESC ";
            }

            this.log.debug("CsDaoOperation", "selection : %s, movingBack: %b",
                           whereClauseStr, isFetchBackwardSync);
            this.log.debug("CsDaoOperation", "sortOrder : %s", orderBy);

            shareCursor = contentResolver.query(CsDbSchema$Shares.CONTENT_URI,
                            null, whereClauseStr,
                            selectionArgs.toArray(new String[selectionArgs.size()]), orderBy);
            // The list is created only once a cursor exists, which is why a null cursor leads to a
            // null return instead of an empty list.
            if (shareCursor != null) {
                log.debug("CsDaoOperation", "Records count : %s", shareCursor.getCount());

                shareDescriptionItemList = new ArrayList<ShareDescriptionItem>();

                if (isFetchBackwardSync) {
                    // Moving to the last row and then one past it leaves the cursor after the end.
                    // The first moveToPrevious in the loop then lands on the last, oldest row, so
                    // backward paging walks from oldest toward newest.
                    shareCursor.moveToLast();
                    shareCursor.moveToNext();
                }

                int pageCount = 0;
                // Counts only items actually added. Example: numberOfItems 2 with rows A, B, C
                // where A is prevUid: A is skipped and pageCount goes back down, so B and C are
                // returned. With numberOfItems 0 the loop never runs and the list is empty.
                while (pageCount++ < numberOfItems) {
                    boolean moveSuccess = false;
                    if (isFetchBackwardSync) {
                        moveSuccess = shareCursor.moveToPrevious();
                    } else {
                        moveSuccess = shareCursor.moveToNext();
                    }
                    if (!moveSuccess) {
                        break;
                    }

                    ShareDescriptionItem item = new ShareDescriptionItem();

                    String cursorUid = shareCursor.getString(shareCursor
                            .getColumnIndex("share_uid"));

                    // prevUid is the last item of the page the caller already has, so it is left
                    // out and the page is filled from the next rows.
                    if (TextUtils.equals(cursorUid, prevUid)) {
                        log.debug("CsDaoOperation", "item to exclude: %s, movingBack: %b", cursorUid, isFetchBackwardSync);
                        //skip the prevUid
                        pageCount--;
                        continue;
                    }

                    // The item's content token is the share uid, and the uid is what later keys
                    // every related-table query for this item.
                    item.setContentToken(cursorUid);
                    item.setVisibility(shareCursor.getString(shareCursor
                            .getColumnIndex("visibility")));
                    item.setExpiresIn(shareCursor.getInt(shareCursor
                            .getColumnIndex("expires_in")));

                    String expirationDate = shareCursor.getString(shareCursor
                            .getColumnIndex("expiration_date"));
                    // Each date column is parsed only when non-empty. A ParseException from a bad
                    // stored value drops into the outer catch and ends the whole loop.
                    if (!TextUtils.isEmpty(expirationDate)) {
                        item.setExpirationDate(dateFormat.parse(expirationDate));
                    }

                    String creationDate = shareCursor.getString(shareCursor
                            .getColumnIndex("creation_date"));
                    if (!TextUtils.isEmpty(creationDate)) {
                        item.setCreationDate(dateFormat.parse(creationDate));
                    }

                    String inboundLastModifiedDate = shareCursor
                            .getString(shareCursor.getColumnIndex("inbound_last_modified"));
                    if (!TextUtils.isEmpty(inboundLastModifiedDate)) {
                        item.setInboundLastModifiedDate(dateFormat.parse(inboundLastModifiedDate));
                    }

                    String lastModifiedDate = shareCursor
                        .getString(shareCursor.getColumnIndex("last_modified_date"));
                    if (!TextUtils.isEmpty(lastModifiedDate)) {
                        item.setLastModifiedDate(dateFormat.parse(lastModifiedDate));
                    } else {
                        log.debug("CsDaoOperation", "lastModified is null, uid: %s", cursorUid);
                    }

                // Viewed state and the sharer are only read for the three viewable directions,
                // which are the same ones insertShare writes them for.
                if (isViewableDirection(shareDirection)) {
                        boolean isViewed = false;
                        // A failure reading is_viewed is printed and the item is still marked not
                        // viewed, so one bad column does not end the page.
                        try {
                            isViewed = shareCursor.getInt(shareCursor.getColumnIndex("is_viewed")) == 1;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        item.setViewedSinceShareLastModified(isViewed);

                        // Owner rows are matched on both uid and direction, since
                        // markShareAsViewed moves owner rows from "unviewed" to "dirty" along with
                        // the share.
                        ownersCursor = contentResolver.query(CsDbSchema$Owners.CONTENT_URI, null,
                                                                "share_uid=? AND direction=?",
                                                                new String[] {cursorUid, shareDirection}, null);
                        if (ownersCursor != null) {
                            while (ownersCursor.moveToNext()) {
                                com.bridato.syncdrive.android.model.cs.dto.User sharer =
                                                new com.bridato.syncdrive.android.model.cs.dto.User();
                                sharer.setFirstName(ownersCursor.getString(ownersCursor
                                            .getColumnIndex("first_name")));
                                sharer.setLastName(ownersCursor.getString(ownersCursor
                                            .getColumnIndex("last_name")));
                                sharer.setPhoneNumber(ownersCursor.getString(ownersCursor
                                            .getColumnIndex("phone_number")));
                                sharer.setEmail(ownersCursor.getString(ownersCursor
                                            .getColumnIndex("email_address")));
                                // Each matching owner row replaces the sharer, so if several rows
                                // match, the last one read is the one kept.
                                item.setSharer(sharer);
                            }
                        }

                }

                    // Members are only loaded for outbound shares. The member query has no
                    // direction term because member rows have no direction.
                    if (shareDirection.equalsIgnoreCase("outbound")) {
                        memberCursor = contentResolver.query(CsDbSchema$Members.CONTENT_URI, null,
                                     "share_uid=?", new String[] {cursorUid}, null);

                        if (memberCursor != null) {

                        List<ShareMemberDescriptionItem> memberDescriptionList =
                                new ArrayList<ShareMemberDescriptionItem>();
                            while (memberCursor.moveToNext()) {
                                ShareMemberDescriptionItem shareMemberDescriptionItem =
                                        new ShareMemberDescriptionItem();

                            shareMemberDescriptionItem.setFirstName(memberCursor
                                        .getString(memberCursor.getColumnIndex("first_name")));

                            shareMemberDescriptionItem.setLastName(memberCursor
                                        .getString(memberCursor.getColumnIndex("last_name")));

                            shareMemberDescriptionItem.setMembershipStatus(memberCursor
                                        .getString(memberCursor
                                        .getColumnIndex("membership_status")));

                            shareMemberDescriptionItem.setPhoneNumber(memberCursor.getString(memberCursor
                                        .getColumnIndex("phone_number")));
                            shareMemberDescriptionItem.setEmail(memberCursor
                                        .getString(memberCursor.getColumnIndex("email_address")));
                            shareMemberDescriptionItem.setInviteKey(memberCursor
                                        .getString(memberCursor.getColumnIndex("invite_key")));

                            shareMemberDescriptionItem.setViewedSinceShareLastModified(
                                memberCursor.getInt(memberCursor.getColumnIndex("is_viewed")) == 1);

                            shareMemberDescriptionItem.setUid(memberCursor
                                        .getString(memberCursor.getColumnIndex("_uid")));

                            shareMemberDescriptionItem.setContactId(memberCursor
                                        .getString(memberCursor.getColumnIndex("contact_guid")));
                            shareMemberDescriptionItem.setGroupId(memberCursor
                                        .getString(memberCursor.getColumnIndex("group_guid")));

                            memberDescriptionList.add(shareMemberDescriptionItem);
                        }
                        // The member list is attached only when non-empty, so an outbound share
                        // with no member rows keeps whatever default member value the item has.
                        if (memberDescriptionList.size() > 0) {
                            item.setMember(memberDescriptionList);
                        }
                    }
                }

                // These lists are new for each share item. sampleList gathers the sample resource
                // of every summary group of this share.
                List<com.bridato.syncdrive.android.model.cs.dto.ResourceSummaryGroup> rsgList =
                        new ArrayList<com.bridato.syncdrive.android.model.cs.dto.ResourceSummaryGroup>();
                List<ShareResourceDescriptionItem> sampleList = new
                        ArrayList<ShareResourceDescriptionItem>();
                // Sum of the count column over all summary groups of the share. Example: groups
                // with counts 3 and 2 give a total of 5, set on the item only if at least one
                // group was read.
                int resourceCount = 0;

                // Summary groups are matched on uid and direction, the same keys
                // insertResourceSummaryGroups wrote.
                rsgSummaryGrpCursor = contentResolver.query(CsDbSchema$ResourceSummaryGroups.CONTENT_URI, null,
                    "share_uid=? AND direction=?",
                    new String[] {cursorUid, shareDirection}, null);

                if (rsgSummaryGrpCursor != null) {
                    while (rsgSummaryGrpCursor.moveToNext()) {
                        com.bridato.syncdrive.android.model.cs.dto.ResourceSummaryGroup resourceSummaryGroup =
                                new com.bridato.syncdrive.android.model.cs.dto.ResourceSummaryGroup();

                        resourceSummaryGroup.setCount(rsgSummaryGrpCursor
                                        .getInt(rsgSummaryGrpCursor.getColumnIndex("count")));
                        resourceCount = resourceCount + resourceSummaryGroup.getCount();

                        resourceSummaryGroup.setType(rsgSummaryGrpCursor
                                        .getString(rsgSummaryGrpCursor.getColumnIndex("type")));
                        resourceSummaryGroup.setSubType(rsgSummaryGrpCursor
                            .getString(rsgSummaryGrpCursor.getColumnIndex("subtype")));

                    // This resource_id is how the group finds its sample resource row, written
                    // together with the group by insertShare.
                    String resource_id = rsgSummaryGrpCursor.
                        getString(rsgSummaryGrpCursor.getColumnIndex("resource_id"));

                        try {
                            // The chained assignment also stores the cursor in resrcCursor, so the
                            // method's outer finally can close it if an error escapes this block.
                            Cursor sampleResourceCursor = resrcCursor =
                                contentResolver.query(CsDbSchema$Resources.CONTENT_URI, null,
                                    "share_uid=? AND direction=? AND resource_id=?",
                                                      new String[] {cursorUid, shareDirection, resource_id},
                                                      null);

                            // A null cursor only logs a warning. The group is still added below,
                            // just without a sample.
                            if (sampleResourceCursor == null) {
                                log.warning("CsDaoOperation", "no sample for rsg: %s",
                                            resourceSummaryGroup);
                            } else if (sampleResourceCursor.moveToNext()) {
                                // Only the first matching resource row is used as the group's
                                // sample.
                                ShareResourceDescriptionItem shareResourceDescriptionItem =
                                        new ShareResourceDescriptionItem();
                                shareResourceDescriptionItem.setUid(sampleResourceCursor
                                        .getString(sampleResourceCursor.getColumnIndex("resource_uid")));
                                shareResourceDescriptionItem.setName(sampleResourceCursor
                                        .getString(sampleResourceCursor.getColumnIndex("name")));
                                shareResourceDescriptionItem.setType(sampleResourceCursor
                                        .getString(sampleResourceCursor.getColumnIndex("type")));
                                shareResourceDescriptionItem
                                        .setSubType(sampleResourceCursor
                                                .getString(sampleResourceCursor
                                                .getColumnIndex("subtype")));
                                shareResourceDescriptionItem
                                        .setMimeType(sampleResourceCursor
                                                .getString(sampleResourceCursor
                                                .getColumnIndex("mime_type")));
                                shareResourceDescriptionItem.setLocation(sampleResourceCursor
                                        .getString(sampleResourceCursor.getColumnIndex("location")));
                                shareResourceDescriptionItem
                                        .setContentToken(sampleResourceCursor.getString(sampleResourceCursor
                                        .getColumnIndex("content_token")));

                                shareResourceDescriptionItem.setResourceId(sampleResourceCursor
                                        .getString(sampleResourceCursor.getColumnIndex("resource_id")));

                                shareResourceDescriptionItem.setSize(sampleResourceCursor
                                        .getLong(sampleResourceCursor.getColumnIndex("size")));

                                String resourceLastModifiedDate = sampleResourceCursor
                                        .getString(sampleResourceCursor.getColumnIndex("resource_last_modified_date"));
                                if (!TextUtils.isEmpty(resourceLastModifiedDate)) {
                                    shareResourceDescriptionItem.setLastModifiedDate(dateFormat
                                                .parse(resourceLastModifiedDate));
                                }
                                try {
                                    // Links are fetched with the sample's resource_id and source
                                    // "resources", which are the keys insertResource wrote. A
                                    // failure here is logged and the sample is still kept, without
                                    // links.
                                    linksCursor =
                                        contentResolver.query(CsDbSchema$Links.CONTENT_URI,
                                                          new String[] {
                                                              "rel", "href"},
                                                          "share_uid=? AND source=? AND "
                                                              + "resource_id=? AND direction=?",
                                                          new String[] {
                                                              cursorUid, "resources",
                                                              shareResourceDescriptionItem.getResourceId(),
                                                              shareDirection},
                                                          null);

                                    if (linksCursor != null) {
                                        log.debug("CsDaoOperation", "link count: %d",
                                                  linksCursor.getCount());

                                        List<com.bridato.syncdrive.android.model.
                                            cs.dto.Link> linkList =
                                            new ArrayList<com.bridato.syncdrive.android.model.
                                                cs.dto.Link>();
                                        while (linksCursor.moveToNext()) {
                                            // Columns are read by position because the projection
                                            // asks for exactly rel then href.
                                            String rel = linksCursor.getString(0);
                                            String href = linksCursor.getString(1);
                                            linkList.add(new com.bridato.syncdrive.android.model.
                                                    cs.dto.Link(rel, href));
                                        }
                                        if (linkList.size() > 0) {
                                            shareResourceDescriptionItem.setLinks(linkList);
                                        }
                                    }
                                } catch (Exception e) { //NOSONAR
                                    log.warningWithThrowable("CsDaoOperation",
                                                             "error, loading links: %s", e);
                                } finally {
                                    if (linksCursor != null) {
                                        linksCursor.close();
                                    }
                                }

                            // The same sample object goes both into the share's resource list and
                            // onto its summary group.
                            sampleList.add(shareResourceDescriptionItem);
                            resourceSummaryGroup.setSample(shareResourceDescriptionItem);
                        }

                            // The resource list is set again after each group. It is always the
                            // same list object, so the item ends up holding all samples gathered
                            // so far.
                            if (sampleList.size() > 0) {
                                item.setResources(sampleList);
                            }
                        } catch (Exception e) { // NOSONAR
                            log.warningWithThrowable("CsDaoOperation",
                                                     "error, loading sample resources: %s", e);
                        } finally {
                            // The resource cursor is closed and nulled after each group, so the
                            // outer finally does not close it a second time.
                            if (resrcCursor != null) {
                                resrcCursor.close();
                                resrcCursor = null;
                            }
                        }

                    // Each group is added whether or not its sample was found or its sample
                    // loading failed.
                    rsgList.add(resourceSummaryGroup);
                    }
                } else {
                    log.warning("CsDaoOperation", "rsgCursor is null");
                }

                // Closed and nulled once this share's groups are read, so the next share can reuse
                // the variable and the outer finally skips it.
                if (rsgSummaryGrpCursor != null) {
                    rsgSummaryGrpCursor.close();
                    rsgSummaryGrpCursor = null;
                }

                // Groups and their total count are set only when at least one group was read;
                // otherwise both stay at the item's defaults.
                if (rsgList.size() > 0) {
                    item.setResourcesSummaryGroup(rsgList);
                    item.setTotalResourceCount(resourceCount);
                }

                // A share with no summary groups is only logged. It is still returned in the list.
                if (item.getResourceSummaryGroupCount()==0) {
                    log.debug("CsDaoOperation", "empty share");
                }

                shareDescriptionItemList.add(item);
            }

                // items were collected from the bottom up when moving back
                if (isFetchBackwardSync) {
                    // Backward paging read the oldest rows first, so reversing puts the page back
                    // in newest-first order like a forward page.
                    Collections.reverse(shareDescriptionItemList);
                }

                for (ShareDescriptionItem share : shareDescriptionItemList) {
                    log.debug("CsDaoOperation", "share: %s", share.getLastModifiedDate());
                }
        }
        } catch (Exception e) {
            // Any failure is printed and swallowed. The items collected before the failure are
            // still returned.
            e.printStackTrace();
        } finally {
            // Closes whatever cursors are still open. The resource and summary-group cursors are
            // already nulled once they have been closed on the normal path.
            if (shareCursor != null) {
                shareCursor.close();
            }
            if (memberCursor != null) {
                memberCursor.close();
            }
            if (ownersCursor != null) {
                ownersCursor.close();
            }
            if (resrcCursor != null) {
                resrcCursor.close();
            }
            if (rsgSummaryGrpCursor != null) {
                rsgSummaryGrpCursor.close();
            }

        }

        if (shareDescriptionItemList != null) {
            log.debug("CsDaoOperation", "shareDescriptionItemList SIZE : %d", shareDescriptionItemList.size());
        }

        // May be null, as described above, so callers must check before use.
        return shareDescriptionItemList;
    }

    /**
     * Does two separate things for one share. Inbound share rows get is_viewed set, and "unviewed"
     * rows in five tables are moved to direction "dirty". Members are not touched because their
     * rows have no direction. A null uid does nothing.
     */
    public final void markShareAsViewed(String shareUid) {
        if (shareUid != null) {
            int updateCount = 0;

            // One where clause serves both steps. Only its direction argument changes between the
            // inbound update and the unviewed move.
            String whereClause = "share_uid=? AND direction=?";
            String[] whereArgs = new String[] {shareUid, "inbound"};

            ContentValues shareValues = new ContentValues();
            // Only the shares table is updated here; no other table in this class stores an
            // is_viewed value per inbound share.
            shareValues.put("is_viewed", true);

            updateCount = contentResolver.update(CsDbSchema$Shares.CONTENT_URI, shareValues, whereClause, whereArgs);

            log.debug("CsDaoOperation", "markShareAsViewed, updatedCount: %d", updateCount);

            // Second step: rows still in "unviewed" get their direction rewritten.
            whereArgs = new String[] {shareUid, "unviewed"};

            shareValues.clear();
            // The values are cleared first so the later updates change only the direction and do
            // not also write is_viewed.
            shareValues.put("direction", "dirty");

            int updateShareCount = contentResolver.update(CsDbSchema$Shares.CONTENT_URI,
                            shareValues, whereClause, whereArgs);
            // The same direction change is applied to resources, owners, links and summary groups,
            // so queries keyed on share_uid plus "dirty" still find all the share's rows
            // afterwards.
            int updateResourceCount = contentResolver.update(CsDbSchema$Resources.CONTENT_URI,
                            shareValues, whereClause, whereArgs);
            int updateOwnerCount = contentResolver.update(CsDbSchema$Owners.CONTENT_URI,
                            shareValues, whereClause, whereArgs);
            int updateLinkCount = contentResolver.update(CsDbSchema$Links.CONTENT_URI,
                            shareValues, whereClause, whereArgs);
            int updateRsgCount = contentResolver.update(CsDbSchema$ResourceSummaryGroups.CONTENT_URI,
                            shareValues, whereClause, whereArgs);

            log.debug("CsDaoOperation", "markShareAsViewed, updated{share: %d, resource: %d, owner: %d, link: %d, rsg: %d}",
                      updateShareCount,
                      updateResourceCount,
                      updateOwnerCount,
                      updateLinkCount,
                      updateRsgCount);
        }
    }

    /**
     * Looks up one share by uid, trying "inbound", then "dirty", then "unviewed", and returns the
     * first hit. Returns null if none of the three has it.
     */
    public final ShareDescriptionItem getPendingShare(String shareUid) {
        ShareDescriptionItem share = null;
        // A page size of 1 with no dates and no prevUid fetches just the share with this uid in
        // the given direction.
        List<ShareDescriptionItem> shareDescriptionItemList = queryShareDescriptions(
                            "inbound", null, null, 1, false, null, shareUid);

        if (shareDescriptionItemList != null && shareDescriptionItemList.size() > 0) {
            share = shareDescriptionItemList.get(0);
        } else {
            // Reached when the inbound lookup returns null or an empty list, for example after
            // markShareAsViewed has moved the share to "dirty".
            shareDescriptionItemList = queryShareDescriptions(
                            "dirty", null, null, 1, false, null, shareUid);
            if (shareDescriptionItemList != null && shareDescriptionItemList.size() > 0) {
                share = shareDescriptionItemList.get(0);
            } else {
                shareDescriptionItemList = queryShareDescriptions(
                                "unviewed", null, null, 1, false, null, shareUid);
                if (shareDescriptionItemList != null && shareDescriptionItemList.size() > 0) {
                    share = shareDescriptionItemList.get(0);
                }
            }
        }

        return share;
    }

    /**
     * Removes one share's rows from the five direction-keyed tables for the given direction, and
     * its member rows. A null uid only logs and deletes nothing.
     */
    public final void deleteShareMeta(String shareUid, String shareDirection) {
        log.debug("CsDaoOperation", "deleteShareMeta, ShareUid : %s, direction: %s",
                  shareUid, shareDirection);
        if (shareUid != null) {
            String shareRelatedWhereClause = "share_uid=? AND direction=?";
            String[] shareRelatedWhereArgs = new String[] {shareUid, shareDirection};
            // Members are matched on uid alone, so deleting one direction of a share also removes
            // members that rows in another direction may share.
            String shareExclusiveWhereClause = "share_uid=?";
            String[] shareExclusiveWhereArgs = new String[] {shareUid};

            // Each delete is independent and not done as one batch. Counts are only logged, so a
            // partial failure is not reported to the caller.
            int shareMetaDeleteCount = contentResolver.delete(CsDbSchema$Shares.CONTENT_URI,
                    shareRelatedWhereClause, shareRelatedWhereArgs);
            int resourcesDeleteCount = contentResolver.delete(CsDbSchema$Resources.CONTENT_URI,
                    shareRelatedWhereClause, shareRelatedWhereArgs);
            int ownerDeleteCount = contentResolver.delete(CsDbSchema$Owners.CONTENT_URI,
                    shareRelatedWhereClause, shareRelatedWhereArgs);
            int linkDeleteCount = contentResolver.delete(CsDbSchema$Links.CONTENT_URI,
                    shareRelatedWhereClause, shareRelatedWhereArgs);
            int rsgDeleteCount = contentResolver.delete(CsDbSchema$ResourceSummaryGroups.CONTENT_URI,
                    shareRelatedWhereClause, shareRelatedWhereArgs);
            // members are removed for the share regardless of direction
            int memberDeleteCount = contentResolver.delete(CsDbSchema$Members.CONTENT_URI,
                    shareExclusiveWhereClause, shareExclusiveWhereArgs);

            log.debug("CsDaoOperation", "deleteShareMeta, deleted{share: %d, resource: %d, owner: %d, link: %d, rsg: %d, member: %d}",
                      shareMetaDeleteCount,
                      resourcesDeleteCount,
                      ownerDeleteCount,
                      linkDeleteCount,
                      rsgDeleteCount,
                      memberDeleteCount);
        }
    }

    /**
     * Deletes each listed member of the share by matching share_uid and "_uid". A null uid or a
     * null or empty array does nothing.
     */
    public final void deleteMembers(String shareUid, String[] memberUids) {
        log.debug("CsDaoOperation", "deleteShareMeta:ShareUid : %s", shareUid);

        if (shareUid != null && memberUids != null && memberUids.length > 0) {
            for (String uids : memberUids) {
                // One delete per uid. A uid with no matching row simply deletes nothing.
                String whereClause = "share_uid=? AND _uid=?";
                contentResolver.delete(CsDbSchema$Members.CONTENT_URI,
                        whereClause, new String[] {shareUid, uids});
            }
        }
    }

    /**
     * Deletes each listed resource of the share in one direction, together with the links and
     * summary-group rows that point at it. A null uid or a null or empty array does nothing.
     */
    public final void deleteResourcesOfShare(String shareUid, String direction,
                                       String[] resourcesArray) {
        log.debug("CsDaoOperation", "deleteShareMeta:ShareUid : %s", shareUid);
        if (shareUid != null && resourcesArray != null && resourcesArray.length > 0) {
            for (String resourceUidToDelete : resourcesArray) {
                String[] whereArgs = new String[] {shareUid, resourceUidToDelete, direction};
                String whereClause = "share_uid=? AND resource_uid=? AND direction=?";
                String resourceId = null;
                // The resource_id must be read before the resource row is deleted. Links and
                // summary groups are keyed by resource_id, not resource_uid, and after the delete
                // there is no row left to look it up from.
                Cursor idCursor = contentResolver.query(CsDbSchema$Resources.CONTENT_URI,
                        new String[] {"resource_id"}, whereClause, whereArgs, null);
                if (idCursor != null) {
                    try {
                        if (idCursor.moveToFirst()) {
                            resourceId = idCursor.getString(0);
                        }
                    } finally {
                        idCursor.close();
                    }
                }
                // The resource row is deleted even when no resource_id was found; the link and
                // group cleanup then just does not run.
                contentResolver.delete(CsDbSchema$Resources.CONTENT_URI,
                        whereClause, whereArgs);

                // Removing the summary-group row too means a group whose sample was deleted no
                // longer appears in query results.
                if (resourceId != null) {
                    String[] idWhereArgs = new String[] {shareUid, resourceId, direction};
                    //also delete links of the resource
                    String whereClauseLinks = "share_uid=? AND resource_id=? AND direction=?";
                    contentResolver.delete(CsDbSchema$Links.CONTENT_URI,
                            whereClauseLinks, idWhereArgs);

                    String whereClauseRsg = "share_uid=? AND resource_id=? AND direction=?";
                    contentResolver.delete(CsDbSchema$ResourceSummaryGroups.CONTENT_URI,
                            whereClauseRsg, idWhereArgs);
                }
            }
        }
    }

    /**
     * With a direction, finds every share uid in that direction and removes each through
     * deleteShareMeta, which also clears their members. With null, empties all six tables
     * outright.
     */
    private void deleteAllShareMetaByDirection(String direction) {
        Cursor shareCursor = null;
        log.debug("CsDaoOperation", "deleteAllShareMetaHelper.started, direction: %s", direction);

        if (direction != null) {
            try {
                String shareWhereClause = "direction=?";

                // Only share_uid is projected, so the uid is read from column 0.
                shareCursor = contentResolver.query(CsDbSchema$Shares.CONTENT_URI,
                                new String[] {"share_uid"},
                                shareWhereClause,
                                new String[] {direction},
                                null);

                if (shareCursor != null) {
                    while (shareCursor.moveToNext()) {
                        String shareUid = shareCursor.getString(0);
                        // Errors during the per-share deletes are printed and stop the loop.
                        // Shares not yet reached are left in place.
                        deleteShareMeta(shareUid, direction);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (shareCursor != null) {
                    shareCursor.close();
                }
            }
        } else {
            // delete all
            contentResolver.delete(CsDbSchema$Shares.CONTENT_URI, null, null);
            // Unlike the per-direction path, this also removes member rows that belong to no share
            // row.
            contentResolver.delete(CsDbSchema$Members.CONTENT_URI, null, null);
            contentResolver.delete(CsDbSchema$Resources.CONTENT_URI, null, null);
            contentResolver.delete(CsDbSchema$Owners.CONTENT_URI, null, null);
            contentResolver.delete(CsDbSchema$Links.CONTENT_URI, null, null);
            contentResolver.delete(CsDbSchema$ResourceSummaryGroups.CONTENT_URI, null, null);
        }
        log.debug("CsDaoOperation", "deleteAllShareMetaHelper.end");
    }

    /**
     * Clears one direction, or every table when shareDirection is null.
     */
    public final void deleteAllShareMeta(String shareDirection) {
        deleteAllShareMetaByDirection(shareDirection);
        // Clearing inbound or outbound also clears "dirty", the direction markShareAsViewed moves
        // shares into. A null direction already deleted everything, so it needs no second pass.
        if ("inbound".equals(shareDirection)
                || "outbound".equals(shareDirection)) {
            deleteAllShareMetaByDirection("dirty");
        }
    }
}
