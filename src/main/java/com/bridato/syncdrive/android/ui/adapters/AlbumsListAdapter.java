/*
 * Lists the albums of one type under a fixed first row titled for photo or video albums. The
 * constructor builds the album query, sorted by versionCreated descending, creates a paging
 * mechanism with this adapter as callback and starts the first load at once. Page and error
 * callbacks just notify the views, and each row after the first maps to mechanism item position
 * minus one. release and releaseMechanism both call onStartLoading on the mechanism, but only
 * releaseMechanism drops it.
 */
package com.bridato.syncdrive.android.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.adapters.helpers.ViewHolder;
import com.bridato.syncdrive.android.model.adapters.paging.PagingAdapter;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.conn.dto.SortInfoDto;
import com.bridato.syncdrive.android.model.gui.description.dto.AbstractDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.util.ResourcesHelper;

public class AlbumsListAdapter extends AbstractBaseAdapter implements PagingAdapter {
    private final ResourcesHelper resourcesHelper;
    private LayoutInflater inflater;
    private DynamicListsPagingMechanism mechanism;
    /**
     * Label for albums with no collection name or not available from the mechanism.
     */
    private String emptyTitle;
    private String albumsTitle;

    /**
     * Needs a non-null activity, whose resources give the titles and the inflater.
     */
    public AlbumsListAdapter(final Context context,
                             final Log log,
                             final ApiConfigManager configMan,
                             final ResourcesHelper resourcesHelper,
                             final DynamicListsPagingMechanismFactory pagingMechanismFactory,
                             final PagingActivity activity,
                             final String typeOfAlbum) {
        super(context, log, configMan);
        this.resourcesHelper = resourcesHelper;

        emptyTitle = activity.getActivity2().getString(R.string.no_data_formatted);

        final ListQueryDto albumsQuery = new ListQueryDto();
        albumsQuery.setTypeOfItem(typeOfAlbum);
        final SortInfoDto albumSorting = new SortInfoDto();
        albumSorting.setField("versionCreated");
        albumSorting.setSortType("desc");
        albumsQuery.setSorting(albumSorting);
        albumsQuery.setMode(1);

        inflater = LayoutInflater.from(activity.getActivity2().getApplicationContext());
        // Only the exact value PICTURE_ALBUMS picks the photo title; any other, null included,
        // picks the video title.
        albumsTitle = activity.getActivity2().getString(
                ("PICTURE_ALBUMS".equals(typeOfAlbum) ? R.string.title_photos_albums
                        : R.string.title_videos_albums));
        mechanism = pagingMechanismFactory.createDynamicListsPagingMechanism(activity, this, albumsQuery, false,
                true, false);
        mechanism.disableAutoReload(false);
        mechanism.reload();
    }

    @Override
    public final void onPageLoaded(final boolean fromCache, final int start, final DescriptionContainer p,
            final boolean punted) {
        notifyDataSetChanged();
    }

    @Override
    public final void reload() {
        log.debug("AlbumsListAdapter", "dataSetChanged()");
        notifyDataSetChanged();
    }

    /** Stops the paging and lets go of the screen. */
    public final void release() {
        // Unlike releaseMechanism it keeps the reference and does not check it for null.
        mechanism.onStartLoading();
    }

    public final void refreshList() {
        log.debug("AlbumsListAdapter", "refreshList()");
        mechanism.onRefreshStarted();
        mechanism.reload();
    }

    @Override
    public final void onLoadError(final Exception ex, final boolean showMessage) {
        log.debug("AlbumsListAdapter", "dataSetNotProvided()");
        notifyDataSetChanged();
    }

    /**
     * The fixed first row is counted on top of the album total, so 5 albums give 6 rows; the
     * mechanism must still be set, as there is no null check.
     */
    @Override
    public int getCount() {
        //  Add "All " view
        return mechanism.getTotalNumber() + 1;
    }

    /**
     * Ids come from the file type of the peeked item: three types have their own fixed id, and the
     * first row, unavailable rows and any other type share a fourth.
     */
    @Override
    public long getItemId(final int pos) {
        if (pos == 0) {
            return 2131558414L;
        }
        final DescriptionItem item = mechanism.peekItem(pos - 1);
        if (item != null) {
            if ("PICTURE".equals(item.getFileType())) {
                return 2131558410L;
            } else if ("MOVIE".equals(item.getFileType())) {
                return 2131558411L;
            } else if ("SONG".equals(item.getFileType())) {
                return 2131558412L;
            }
        }
        return 2131558414L;
    }

    /**
     * Position 0 yields a fresh empty item on each call, not a stored one.
     */
    public final DescriptionItem getItemAt(final int position) {
        return position == 0 ? new DescriptionItem() : mechanism.getItem(position - 1);
    }

    /**
     * For position 0 the type title; for others the collection name, or emptyTitle when the item
     * or its name is null.
     */
    @Override
    public Object getItem(final int pos) {
        String text;
        if (pos == 0) {
            text = albumsTitle;
        } else {
            final DescriptionItem item = mechanism.getItem(pos - 1);
            if (item != null) {
                text = item.getCollectionName();
                if (text != null) {
                    return text;
                }
            }
            text = emptyTitle;
        }
        return text;
    }

    /**
     * Inflates a row only when there is no view to reuse or it has no holder tag; otherwise the
     * tagged holder supplies the icon and the name text view, the latter kept in the holder's
     * duration slot. Icon size and side padding are set from dimensions once, at inflation.
     */
    @Override
    public View getView(final int pos, final View convertView, final ViewGroup parent) {
        ViewHolder vh;
        View cv = convertView;
        if (convertView == null || convertView.getTag() == null) {
            cv = inflater.inflate(R.layout.album_item_layout, null);
            vh = new ViewHolder();
            vh.setIcon((ImageView) cv.findViewById(R.id.album_item_icon));
            vh.setDuration((TextView) cv.findViewById(R.id.album_item_name));
            final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(resourcesHelper
                    .getDimensionPixelSize(R.dimen.album_item_icon_size), resourcesHelper
                    .getDimensionPixelSize(R.dimen.dimen_0027));
            lp.setMargins(resourcesHelper.getDimensionPixelSize(R.dimen.album_icon_left_padding), 0, resourcesHelper
                    .getDimensionPixelSize(R.dimen.album_icon_right_padding), 0);
            vh.icon.setLayoutParams(lp);
            cv.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        if (pos == 0) {
            if(vh.getDuration() != null) {
                vh.getDuration().setText(albumsTitle);
            }
            if(vh.getIcon() != null) {
                vh.getIcon().setImageResource(R.drawable.ic_cloud_stack);
            }
        } else {
            // An unavailable item leaves a reused row showing its old text and icon.
            final DescriptionItem i = mechanism.getItem(pos - 1);
            if (i != null) {
                vh.getDuration().setText(i.getDisplayedTitle());
                vh.getIcon().setImageResource(R.drawable.ic_albums_no_thumb);
            }
        }

        return cv;
    }

    /**
     * Stops and drops the mechanism; a second call finds null and does nothing.
     */
    public final void releaseMechanism() {
        if (mechanism != null) {
            mechanism.onStartLoading();
            mechanism = null;
        }
    }

    /**
     * Page names, removal and lookup by item are not supported: null, no-op and -1.
     */
    @Override
    public final String[] getPageNames(final int range) {
        return null;
    }

    @Override
    public final void removeItem(final int position) {
    }

    @Override
    public final int indexOf(final AbstractDescriptionItem item) {
        return -1;
    }

}
