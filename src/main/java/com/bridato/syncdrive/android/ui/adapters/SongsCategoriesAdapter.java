package com.bridato.syncdrive.android.ui.adapters;

import android.app.Activity;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;

/**
 * Music category spinner. Positions index titles, categoryTypes, categoryIds and categoryVisible
 * in parallel.
 */
public class SongsCategoriesAdapter extends SpinnerArrayAdapter implements Constants {

    /**
     * Mode
     */
    protected int mode = 1;

    /**
     * Category types
     */
    protected final String categoryTypes[] = {
            "SONG", "ALBUMS", "ARTISTS",
            "GENRES", "PLAYLISTS", "SONG_FAVORITES"
    };

    /**
     * Category IDs
     */
    protected final byte categoryIds[] = {
            -1, 0, 1,
            2, 3, 4
    };

    /**
     * Category visibility
     */
    protected final boolean categoryVisible[] = {true, false, false, false, false, true};


    /**
     * Category enabled
     */
    protected final boolean categoryEnabled[] = {true, false, false, false, false, true};


    /**
     * Mode 2 has only the first four titles, so getCount() is 4 and later positions of the
     * parallel arrays are never shown.
     */
    protected final String titles[];

    @Override
    public Object getItem(final int position) {
        final String title = titles[position];
        // extraValue -1 means no highlight set; only the highlighted position gets the formatted
        // label.
        if (title != null && extraValue != -1) {
            if (highlightPosition == position) {
                return formatLabel(title, extraValue);
            }
        }
        return title;
    }

    /**
     * super() runs first, so formatTemplate and the highlight defaults are ready before titles is
     * built.
     */
    public SongsCategoriesAdapter(PagingActivity activity, final int mode) {
        super(activity.getActivity2());
        this.mode = mode;
        final Activity ctx = activity.getActivity2();
        if (this.mode == 2) {
            titles = new String[]{
                    ctx.getString(R.string.music_category_songs), ctx.getString(R.string.music_category_albums),
                    ctx.getString(R.string.music_category_artists), ctx.getString(R.string.music_category_genres)
            };
        } else {
            titles = new String[]{
                    ctx.getString(R.string.music_category_songs), ctx.getString(R.string.music_category_albums),
                    ctx.getString(R.string.music_category_artists), ctx.getString(R.string.music_category_genres),
                    ctx.getString(R.string.music_category_playlists),
                    ctx.getString(R.string.music_category_favorites)
            };
        }
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    public final String getCategoryType(final int position) {
        return categoryTypes[position];
    }

    public final byte getCategoryId(final int position) {
        return categoryIds[position];
    }

    @Override
    public final void clearSelection() {
    }

    public final boolean isCategoryVisible(final int position) {
        return categoryVisible[position];
    }
}
