/*
 * Builds a four-row list of media kinds from two parallel resource arrays and, on a tap, launches
 * a screen listing that kind of local media. Row taps and showPreviousView both go through open,
 * which records the kind in lastOpened. That value survives recreation through the saved state, so
 * showPreviousView can reopen the same screen later.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.bridato.syncdrive.android.model.gui.description.dto.IconItem;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.IconControlAdapterFactory;
import com.bridato.syncdrive.android.ui.gui.activities.GridActivity;
import com.bridato.syncdrive.android.ui.gui.activities.ListActivity;
import com.bridato.syncdrive.android.ui.gui.activities.MusicViewPager;

import java.util.ArrayList;

import javax.inject.Inject;

/**
 * The upload screen: the kinds of media on the phone (photos, videos, music, documents). Picking
 * one opens its local list (MODE 2), where items are chosen and uploaded.
 */
public class UploadMediaFragment extends AbstractBaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Row positions double as indexes into TITLES and ICONS, so these constants and the order of
     * both arrays must stay in step.
     */
    private static final int PHOTOS = 0;
    private static final int VIDEOS = 1;
    private static final int MUSIC = 2;
    private static final int DOCUMENTS = 3;

    /**
     * TITLES and ICONS must have the same length: onCreateView loops over TITLES and indexes ICONS
     * with the same i, so a shorter ICONS would throw.
     */
    private static final int[] TITLES = {R.string.title_photos, R.string.title_videos_screen, R.string.title_music_screen, R.string.title_documents_screen};
    private static final int[] ICONS = {R.drawable.ic_mct_pictures_item, R.drawable.ic_mct_videos_item,
            R.drawable.ic_mct_music_item, R.drawable.ic_mct_document_item};

    @Inject
    IconControlAdapterFactory mIconControlAdapterFactory;

    /** The kind opened last, reopened by showPreviousView; -1 before any. */
    private int lastOpened = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Restores the kind opened before recreation; a missing key gives -1, the same as
            // never opened.
            lastOpened = savedInstanceState.getInt("last_opened", -1);
        }
        final ArrayList<IconItem> items = new ArrayList<IconItem>();
        for (int i = 0; i < TITLES.length; i++) {
            final IconItem item = new IconItem(getString(TITLES[i]));
            item.setIcon(getResources().getDrawable(ICONS[i]));
            items.add(item);
        }
        final ListView listView = new ListView(getActivity());
        listView.setAdapter(mIconControlAdapterFactory.createIconControlAdapter(items));
        listView.setOnItemClickListener(this);
        return listView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("last_opened", lastOpened);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        open(position);
    }

    /**
     * Back to the list that was open before, as after the memory card comes back; nothing when
     * none was opened.
     */
    public final void showPreviousView() {
        if (lastOpened != -1) {
            open(lastOpened);
        }
    }

    private void open(int kind) {
        // Without an attached activity no Intent can be built, so the call is dropped and
        // lastOpened keeps its previous value.
        if (getActivity() == null) {
            return;
        }
        lastOpened = kind;
        final Bundle bundle = new Bundle();
        bundle.putInt("MODE", 2);
        bundle.putString("name", getString(TITLES[kind]));
        final Bundle args = getArguments();
        // Carries over the dialog-theme flag from this fragment's own arguments; with no arguments
        // it is false.
        bundle.putBoolean("use_dialog_theme", args != null && args.getBoolean("use_dialog_theme", false));
        final Intent intent;
        if (kind == MUSIC) {
            intent = new Intent(getActivity(), MusicViewPager.class);
        } else {
            // Every non-music screen gets an empty collection name and an action bar without a
            // spinner; the music pager gets neither.
            bundle.putString("collection_name", "");
            if (kind == DOCUMENTS) {
                bundle.putString("adapter_type", "DOCUMENT");
                intent = new Intent(getActivity(), ListActivity.class);
            } else {
                // Only PHOTOS and VIDEOS reach this branch, so any kind other than 0 is treated as
                // video; for example, open(1) sends MOVIE.
                bundle.putString("adapter_type", kind == PHOTOS ? "PICTURE" : "MOVIE");
                intent = new Intent(getActivity(), GridActivity.class);
            }
            intent.putExtra("is_action_bar_without_spinner", true);
        }
        intent.putExtras(bundle);
        mLog.debug("UploadMediaFragment", "open(%d)", kind);
        startActivity(intent);
    }
}
