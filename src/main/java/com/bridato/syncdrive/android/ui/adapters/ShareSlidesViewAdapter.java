/*
 * Supplies slide views for a share's resource groups, one view per ResourceSummaryGroup, each
 * filled by a ShareVisitor. The adapter has two states. It is active after the constructor or
 * reuse set the activity, visitor, groups and share key, and released after startSlideshow drops
 * those references. While released, getCount reports zero and getView does no binding, so a
 * recycled instance shows nothing until reuse hands it new data.
 */
package com.bridato.syncdrive.android.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.adapters.SlidesAdapter;
import com.bridato.syncdrive.android.model.adapters.helpers.ViewHolder;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.cs.dto.ResourceSummaryGroup;
import com.bridato.syncdrive.android.model.util.DescriptionItemHelper;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.visitor.ShareVisitor;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.R;

public class ShareSlidesViewAdapter extends AbstractBaseAdapter implements SlidesAdapter {
    private PagingActivity pagingActivity;
    private ResourceSummaryGroup[] groups;

    private final DescriptionItemHelper descriptionItemHelper;

    private LayoutInflater inflater;

    private ShareVisitor visitor;

    /**
     * True after startSlideshow and false after construction or reuse; getCount, getView and
     * isSlideshowRunning all read it.
     */
    private boolean released = false;

    private String shareKey;

    /**
     * The pagingActivity must be non-null here, since the inflater is taken from its activity's
     * application context right away.
     */
    protected ShareSlidesViewAdapter(Context ctx, Log log, ApiConfigManager apiConfigManager,
                                     ResourceSummaryGroup[] groups, ShareVisitor visitor, String shareKey,
                                     DescriptionItemHelper descriptionItemHelper, PagingActivity pagingActivity) {
        super(ctx, log, apiConfigManager);
        this.pagingActivity = pagingActivity;
        this.groups = groups;
        this.descriptionItemHelper = descriptionItemHelper;
        this.shareKey = shareKey;
        this.visitor = visitor;
        inflater = LayoutInflater.from(this.pagingActivity.getActivity2().getApplicationContext());
    }

    /**
     * Rebinds a released instance to new data and clears the released flag; the
     * descriptionItemHelper and any existing inflater are kept.
     */
    final void reuse(PagingActivity activity, ShareVisitor visitor, ResourceSummaryGroup[] groups, String shareKey) {
        this.pagingActivity = activity;
        this.visitor = visitor;
        this.groups = groups;
        this.shareKey = shareKey;
        if (inflater == null) {
            inflater = LayoutInflater.from(this.pagingActivity.getActivity2().getApplicationContext());
        }
        released = false;
    }

    /**
     * Drops the activity, visitor, groups and share key and marks the adapter released. The
     * factory's recycleAdapter calls this before pooling the adapter.
     */
    @Override
    public final void startSlideshow() {
        released = true;
        pagingActivity = null;
        visitor = null;
        groups = null;
        shareKey = null;
    }

    /**
     * For example, five groups give five slides; a released adapter or null groups give zero.
     */
    @Override
    public int getCount() {
        return released || groups == null ? 0 : groups.length;
    }

    @Override
    public Object getItem(final int position) {
        return position;
    }

    @Override
    public long getItemId(final int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        if (!released && visitor != null) {
            boolean reuse = false;
            ViewHolder holder;
            // A recycled view still shows the previous slide's duration, description and icon tag,
            // so those are cleared before binding.
            if (convertView != null) {
                reuse = true;
                holder = (ViewHolder) convertView.getTag();

                if (holder.getDuration() != null) {
                    holder.getDuration().setText(null);
                }
                if (holder.getIcon() != null) {
                    holder.getIcon().setTag(null);
                }
                if (holder.getDescription() != null) {
                    holder.getDescription().setText(null);
                }
            }

            if (!reuse) {
                holder = new ViewHolder();
                if (inflater == null) {
                    return convertView;
                }

                // Inflated with parent for layout params but not attached, since the adapter view
                // attaches the returned view itself.
                convertView = inflater.inflate(R.layout.gallery_slideshow, parent, false);

                ImageView imageView = (ImageView) convertView.findViewById(R.id.iconImage);
                imageView.setImageResource(R.drawable.loading);
                holder.setIcon(imageView);
                convertView.findViewById(R.id.video_overlay).setVisibility(View.VISIBLE);
                holder.setDuration((TextView) convertView.findViewById(R.id.playtime_text));
                holder.setDescription((TextView) convertView.findViewById(R.id.item_description));
                holder.setThumbnail((ImageView) convertView.findViewById(R.id.thumbimg));

                // Storing the holder as the tag is what lets a later call with this view take the
                // reuse branch above.
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // position must be below getCount, so groups holds an entry at that index.
            ResourceSummaryGroup rsg = groups[position];
            visitor.visit(rsg, holder, shareKey);

            DescriptionItemHelper.updateViewHolder(holder);
        }
        return convertView;
    }

    @Override
    public final String getSlideName() {
        return "SHARE";
    }

    /**
     * Returns the released flag, so it is true between startSlideshow and the next reuse.
     */
    @Override
    public final boolean isSlideshowRunning() {
        return released;
    }
}
