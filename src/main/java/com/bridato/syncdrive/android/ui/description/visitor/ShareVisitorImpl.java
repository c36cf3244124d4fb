/*
 * Fills list rows for shares, for the resources inside one share, and for the sample slides of a
 * share's content groups. Share rows record their item under its content token in a map, and the
 * slide click handlers look that map up later, so a share row must be bound before its slides can
 * be tapped. Resource cells go through bindResource, which builds a description item from the
 * factory and hands it to the wrapped item visitor. setActivity must be called before slides can
 * be shown, and reset clears the map and the activity between uses.
 */
package com.bridato.syncdrive.android.ui.description.visitor;

import android.text.TextUtils;
import android.view.View;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.adapters.helpers.ResourceViewHolder;
import com.bridato.syncdrive.android.model.adapters.helpers.ShareViewHolder;
import com.bridato.syncdrive.android.model.adapters.helpers.ViewHolder;
import com.bridato.syncdrive.android.model.cs.dto.CsDtoBuilder;
import com.bridato.syncdrive.android.model.cs.dto.ResourceSummaryGroup;
import com.bridato.syncdrive.android.model.gui.description.RemoteDescriptionFactory;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareResourceDescriptionItem;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.visitor.ShareVisitor;
import com.bridato.syncdrive.android.model.visitor.ShareVisitor$OnResourceClickListener;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.ShareSlidesViewAdapterFactory;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.util.ShareStringsHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * Binds shares and their contents to rows. A share row shows who shared, when, how many items, and
 * a slide per kind of content; a tap on a slide goes to the resource click listener. Resources and
 * slide samples are turned into description items (RemoteDescriptionFactory) and drawn by the list
 * visitor, which loads their thumbnails.
 */
public class ShareVisitorImpl implements ShareVisitor {

    private final Log log;
    private final Converter converter;
    private final ShareStringsHelper shareStringsHelper;
    private final ShareSlidesViewAdapterFactory slidesAdapterFactory;
    private final RemoteDescriptionFactory remoteDescriptionFactory;
    private final CsDtoBuilder csDtoBuilder;
    private final DescriptionVisitorImpl itemVisitor;
    /** The shares drawn so far by content token, so a tap on a slide finds its share. */
    private final Map<String, ShareDescriptionItem> shares = new HashMap<String, ShareDescriptionItem>();

    /**
     * Set by setActivity and cleared by reset; while it is null, share rows hide their slides.
     */
    private PagingActivity activity;
    /**
     * Passed as the uid to the description factory for every resource row bound by the resource
     * visit.
     */
    private String shareUid;
    /**
     * Stays null until it is set, and while it is null slide taps do nothing.
     */
    private ShareVisitor$OnResourceClickListener resourceClickListener;

    @Inject
    public ShareVisitorImpl(Log log, Converter converter, ShareStringsHelper shareStringsHelper,
            ShareSlidesViewAdapterFactory slidesAdapterFactory, RemoteDescriptionFactory remoteDescriptionFactory,
            CsDtoBuilder csDtoBuilder, DescriptionVisitorImpl itemVisitor) {
        this.log = log;
        this.converter = converter;
        this.shareStringsHelper = shareStringsHelper;
        this.slidesAdapterFactory = slidesAdapterFactory;
        this.remoteDescriptionFactory = remoteDescriptionFactory;
        this.csDtoBuilder = csDtoBuilder;
        this.itemVisitor = itemVisitor;
    }

    public final void setActivity(PagingActivity activity) {
        this.activity = activity;
        // The item visitor gets the same activity, so resource cells drawn through it belong to
        // the screen this visitor draws for.
        itemVisitor.setPagingActivity(activity);
    }

    /** The share whose resources are listed. */
    public final void setQuery(String shareUid) {
        this.shareUid = shareUid;
    }

    public final void clearThumbnail(int visibleItems) {
        // Only forwards to the item visitor, which holds the thumbnail bitmaps.
        itemVisitor.clearCachedBitmap(visibleItems);
    }

    @Override
    public final void setOnResourceClickListener(ShareVisitor$OnResourceClickListener resourceClickListener) {
        this.resourceClickListener = resourceClickListener;
    }

    @Override
    public final void visit(ShareDescriptionItem item, ShareViewHolder holder) {
        // Items with a null or empty token are still drawn but not remembered, so their slides can
        // never resolve a tap.
        if (!TextUtils.isEmpty(item.getContentToken())) {
            shares.put(item.getContentToken(), item);
        }
        if (holder.titleView != null) {
            holder.titleView.setText(getSharerName(item));
        }
        if (holder.subtitleView != null) {
            // A share without a content token gets an empty subtitle rather than a description.
            holder.subtitleView.setText(item.getContentToken() != null ? shareStringsHelper.getItemDescription(item) : "");
        }
        if (holder.timeText != null) {
            holder.timeText.setText(item.getCreationDate() != null ? item.getDisplayedCreationDate(converter) : "");
        }
        if (holder.countText != null) {
            // A count of zero or less hides the view: 3 members shows "3", while 0 leaves the text
            // empty and the view gone.
            final int members = item.getTotalMemberCount();
            holder.countText.setText(members > 0 ? String.valueOf(members) : "");
            holder.countText.setVisibility(members > 0 ? View.VISIBLE : View.GONE);
        }
        if (holder.statusIcon != null) {
            // A share changed since the user last looked at it is marked as new.
            holder.statusIcon.setVisibility(item.getContentToken() != null && !item.isViewedSinceShareLastModified()
                    ? View.VISIBLE : View.INVISIBLE);
        }
        if (holder.lockIcon != null) {
            // Any visibility other than exactly "public", including null, shows the lock.
            holder.lockIcon.setVisibility("public".equals(item.getVisibility()) ? View.GONE : View.VISIBLE);
        }
        if (holder.slides != null) {
            final List<ResourceSummaryGroup> groups = item.getResourceSummaryGroups();
            // Without groups or without an activity the slide strip is hidden, because the adapter
            // cannot be built without the activity.
            if (groups != null && !groups.isEmpty() && activity != null) {
                // This visitor and the share's content token go to the adapter; the group visit
                // below treats its row title as that token when it looks the share up.
                holder.slides.setSlidesAdapter(slidesAdapterFactory.obtainAdapter(activity,
                        groups.toArray(new ResourceSummaryGroup[groups.size()]), this, item.getContentToken()));
                holder.slides.setVisibility(View.VISIBLE);
            } else {
                holder.slides.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public final void visit(ShareDescriptionItem item, ViewHolder holder) {
        if (holder.getDescription() != null) {
            holder.getDescription().setText(getSharerName(item));
        }
        final List<ResourceSummaryGroup> groups = item.getResourceSummaryGroups();
        // Only the first group's sample stands for the share in this compact row; with no sample
        // the gray placeholder is shown instead.
        if (groups != null && !groups.isEmpty() && groups.get(0).getSample() != null) {
            bindResource(item.getContentToken(), "public".equals(item.getVisibility()), groups.get(0).getSample(),
                    holder);
        } else if (holder.getIcon() != null) {
            holder.getIcon().setImageResource(R.drawable.ic_gray_nl);
        }
    }

    @Override
    public final void visit(ShareResourceDescriptionItem item, ResourceViewHolder holder) {
        // A resource without a uid is drawn like a row that is still loading.
        if (item.getUid() == null) {
            visit(holder);
            return;
        }
        // A contact or a group has no file behind it: its row shows its name.
        if (CsDtoBuilder.isContacts(item) || CsDtoBuilder.isGroups(item)) {
            holder.getTitleView().setText(item.getName());
            return;
        }
        // Resources inside a share are always bound as not public, using the uid from setQuery.
        bindResource(shareUid, false, item, holder);
    }

    @Override
    public final void visit(final ResourceSummaryGroup group, ViewHolder holder, final String contentRowTitle) {
        // A group without a sample keeps whatever the icon showed before, but still gets its
        // description and click handler.
        if (group.getSample() != null) {
            bindResource(contentRowTitle, false, group.getSample(), holder);
        }
        if (holder.getDescription() != null) {
            holder.getDescription().setText(shareStringsHelper.getGroupDescription(group));
        }
        if (holder.getIcon() != null) {
            // A fresh listener is set on every bind, so a recycled icon always reports the group
            // it shows now.
            holder.getIcon().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The lookup happens at tap time, so a share drawn after the slide was bound
                    // is still found; after reset the map is empty and the tap does nothing.
                    final ShareDescriptionItem share = shares.get(contentRowTitle);
                    if (resourceClickListener != null && share != null && share.getResourceSummaryGroups() != null) {
                        // The index is the group's position among the share's current groups;
                        // indexOf gives -1 when the list no longer holds this group, and that
                        // value is passed on unchanged.
                        resourceClickListener.onResourceClick(share, share.getResourceSummaryGroups().indexOf(group));
                    }
                }
            });
        }
    }

    /** A row whose item has not loaded yet. */
    @Override
    public final void visit(ViewHolder holder) {
        if (holder.getDescription() != null) {
            holder.getDescription().setText(null);
        }
        if (holder.getIcon() != null) {
            // The tag is cleared along with the image, so nothing stored on the recycled icon
            // carries over into this row.
            holder.getIcon().setTag(null);
            holder.getIcon().setImageResource(R.drawable.loading);
        }
    }

    @Override
    public final void reset() {
        // Remembered shares, the item visitor's state and the activity are all dropped, so the
        // visitor can be reused for another screen.
        shares.clear();
        itemVisitor.reset();
        activity = null;
    }

    @Override
    public final void finish() {
        // nothing to do
    }

    private void bindResource(String uid, boolean isPublic, ShareResourceDescriptionItem resource, ViewHolder holder) {
        try {
            final DescriptionItem item = remoteDescriptionFactory.createShareResourceItem(uid, isPublic, resource,
                    csDtoBuilder);
            item.acceptVisitor(itemVisitor, holder);
        } catch (ModelException e) {
            log.debug("ShareVisitorImpl", "resource %s not shown: %s", resource.getUid(), e);
            if (holder.getIcon() != null) {
                holder.getIcon().setImageResource(R.drawable.ic_gray_nl);
            }
        }
    }

    private String getSharerName(ShareDescriptionItem item) {
        // The sharer wins over the owner; with neither, the row shows an empty name.
        if (item.getSharer() != null) {
            return item.getSharer().getDisplayedName("%s", "%s");
        }
        return item.getOwner() != null ? item.getOwner().getDisplayedName("%s", "%s") : "";
    }
}
