/*
 * Spinner adapter listing albums from a paging mechanism behind one leading entry at position 0.
 * Every paging callback just notifies the spinner, and the paging-only methods are empty or return
 * fixed values.
 */
package com.bridato.syncdrive.android.ui.adapters;

import com.bridato.syncdrive.android.model.adapters.paging.PagingAdapter;
import com.bridato.syncdrive.android.model.gui.description.dto.AbstractDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.util.Log;

public class AlbumsAdapter extends SpinnerArrayAdapter implements PagingAdapter {
    private Log log;
    private DynamicListsPagingMechanism mechanism;
    private DescriptionItem descriptionItem;
    private String fallbackTitle;

    /**
     * Passes null to the spinner base; log, mechanism, descriptionItem and fallbackTitle are not
     * set here, and only some methods check log or mechanism for null.
     */
    protected AlbumsAdapter() {
        super(null);
    }

    @Override
    public final String[] getPageNames(final int range) {
        return null;
    }

    @Override
    public final void onPageLoaded(final boolean fromCache, final int start, final DescriptionContainer p,
            final boolean punted) {
        if (log != null) {
            log.debug("AlbumsAdapter", "dataSetChanged(%b, %d, %s)", fromCache, start, p);
        }
        notifyDataSetChanged();
    }

    @Override
    public final void reload() {
        if (log != null) {
            log.debug("AlbumsAdapter", "dataSetChanged()");
        }
        notifyDataSetChanged();
    }

    @Override
    public final void onLoadError(final Exception ex, final boolean showMessage) {
        if (log != null) {
            log.debug("AlbumsAdapter", "dataSetNotProvided()");
        }
        notifyDataSetChanged();
    }

    /**
     * Without a mechanism the count is 1, the leading entry alone.
     */
    @Override
    public int getCount() {
        //  Add "All " view
        return (mechanism != null ? mechanism.getTotalNumber() : 0) + 1;
    }

    @Override
    public long getItemId(final int pos) {
        return pos;
    }

    /**
     * Position 0 gives descriptionItem; others are shifted down by one, so position 3 is item 2.
     */
    public final DescriptionItem getItemAt(final int position) {
        return position == 0 ? descriptionItem : mechanism.getItem(position - 1);
    }

    /**
     * Label is the leading entry's title or an album's collection name, and fallbackTitle when
     * that is null.
     */
    @Override
    public String getItem(final int pos) {
        String text = null;
        if (pos == 0) {
            //  Position 0 holds the "All" item
            text = descriptionItem != null ? descriptionItem.getTitle() : null;
        } else {
            final DescriptionItem item = mechanism.getItem(pos - 1);
            if (item != null) {
                text = item.getCollectionName();
            }
        }

        if (text != null) {
            // Formats the label only for the highlighted position, and only when extraValue is not -1.
            if (extraValue != -1 && highlightPosition == pos) {
                text = formatLabel(text, extraValue);
            }
        } else {
            text = fallbackTitle;
        }

        return text;
    }

    /**
     * Every label maps to position 0.
     */
    @Override
    public int getPosition(final String item) {
        return 0;
    }

    /**
     * Clearing the selection calls onStartLoading on the mechanism, if any.
     */
    @Override
    public final void clearSelection() {
        if (mechanism != null) {
            mechanism.onStartLoading();
        }
    }

    @Override
    public final void removeItem(final int position) {
    }

    /**
     * Not backed by positions: indexOf always gives -1 and removeItem does nothing.
     */
    @Override
    public final int indexOf(final AbstractDescriptionItem item) {
        return -1;
    }

}
