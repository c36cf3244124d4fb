/*
 * Serves one Activity with the album and playlist UI steps: inflating dialog title views,
 * launching the new-album screen, showing an album picker and running create or update actions.
 * The update methods share one pattern: take a fresh BundleHelper from the provider, build the
 * request Bundle with it, create an update action for the target playlist bound to the same
 * Activity, then execute it with the caller's listener. The Activity is used for resources,
 * intents, action creation and dialogs, so an instance must not outlive it.
 */
package com.bridato.syncdrive.android.ui.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.GroupDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileActionListener;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.ui.adapters.AlbumsListAdapter;
import com.bridato.syncdrive.android.ui.gui.activities.NewAlbumActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.SelectionDialog;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.SelectionDialog$OnItemSelectionListener;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.NewAlbumPlaylistAction;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.NewAlbumPlaylistActionFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UpdatePlaylistsAlbumsActionFactory;
import com.bridato.syncdrive.android.ui.util.bundlehelper.BundleHelper;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Provider;
import com.bridato.syncdrive.android.ui.R;

public class NewAlbumHelper implements Constants {

    /**
     * Context for string lookups, intents, dialogs and created actions; it is also the Activity
     * that receives the new-album result.
     */
    private final Activity activity;
    private final Provider<BundleHelper> bundleHelperProvider;
    private final NewAlbumPlaylistActionFactory playlistActionFactory;
    private final UpdatePlaylistsAlbumsActionFactory updateActionFactory;
    private final Log log;

    /**
     * Normally built through NewAlbumHelperFactoryImpl, which supplies the shared dependencies and
     * a specific Activity.
     */
    @Inject
    public NewAlbumHelper(Log log, Provider<BundleHelper> bundleHelperProvider, NewAlbumPlaylistActionFactory playlistActionFactory, UpdatePlaylistsAlbumsActionFactory updateActionFactory, Activity activity) {
        this.activity = activity;
        this.log = log;
        this.bundleHelperProvider = bundleHelperProvider;
        this.playlistActionFactory = playlistActionFactory;
        this.updateActionFactory = updateActionFactory;
    }

    /**
     * titleType is a string resource id, resolved against the Activity before inflating.
     */
    public final View inflateTitleView(final LayoutInflater inflater, final int titleType) {
        return inflateTitleView(inflater, this.activity.getString(titleType));
    }

    public final View inflateGridTitleView(final GridView gridview, final LayoutInflater inflater, final int titleType) {
        return inflateGridTitleView(gridview, inflater, this.activity.getString(titleType));
    }

    /**
     * Passing the grid as parent with attachToRoot false applies its layout params without adding
     * the view; the caller must attach it.
     */
    private View inflateGridTitleView(final GridView gridviewTitle, final LayoutInflater inflater, final String title) {
        View dialogTitle = inflater.inflate(R.layout.title_main_text, gridviewTitle, false);
        ((TextView) dialogTitle.findViewById(R.id.title)).setText(title);
        return dialogTitle;
    }

    /**
     * With a null parent the root layout parameters of the inflated layout are not applied.
     */
    private View inflateTitleView(final LayoutInflater inflater, final String title) {
        View dialogTitle = inflater.inflate(R.layout.dlg_title_help, null);
        ((TextView) dialogTitle.findViewById(R.id.title)).setText(title);

        return dialogTitle;
    }

    /**
     * Both title and the result request code 4 matter to the caller: title is a resource id
     * resolved to text here, and onActivityResult must check for 4 to pick up the outcome.
     */
    public final void launchNewAlbumActivity(String[] repos_path, int title, String group_query_type, boolean fromAlbumPicker, boolean isAlbum) {
        Intent intent = new Intent(activity, NewAlbumActivity.class);
        intent.putExtra("album_title", activity.getString(title));
        intent.putExtra("is_album", isAlbum);
        intent.putExtra("from_album_picker", fromAlbumPicker);
        intent.putExtra("group_query_type", group_query_type);
        intent.putExtra("repos_path", repos_path);
        activity.startActivityForResult(intent, 4);
    }

    /**
     * Reads playlist_name and repos_path from the given Intent; a missing repos_path becomes an
     * empty array so the Bundle never carries null, and allowed_empty_repos_path is always set to
     * true alongside it.
     */
    public final void runNewPlaylistAction(Intent data, String group_type, FileActionListener actionListener) {
        String name = data.getStringExtra("playlist_name");
        NewAlbumPlaylistAction newalbumplaylistaction = playlistActionFactory.create(this.activity);
        Bundle bundle = new Bundle();
        bundle.putString("name", name);
        bundle.putString("group_type", group_type);
        String repoPaths[] = data.getStringArrayExtra("repos_path");
        if (repoPaths == null) {
            repoPaths = new String[0];
        }
        bundle.putStringArray("repos_path", repoPaths);
        bundle.putBoolean("allowed_empty_repos_path", true);
        newalbumplaylistaction.execute(bundle, actionListener);
    }


    /**
     * Builds a single-item update Bundle; a new BundleHelper is obtained on every call rather than
     * kept in a field.
     */
    public final void updateAlbums(String uriAlbum, DescriptionItem item, GroupDescriptionItem playlist, int action, FileActionListener actionlistener) {
        BundleHelper bundlehelper = bundleHelperProvider.get();
        Bundle data = bundlehelper.createSingleItemUpdateBundle(uriAlbum, item, playlist, 0, action, false);
        updateActionFactory.create(activity, playlist, false).execute(data, actionlistener);
    }

    /**
     * reposPathAllowed is not read; the Bundle always gets refresh_always set to true on top of
     * the repo-path data.
     */
    public final void updateAlbumsWithRepos(String uriAlbum, String[] items, GroupDescriptionItem playlist, int action, FileActionListener actionlistener, boolean reposPathAllowed) {
        BundleHelper bundlehelper = bundleHelperProvider.get();
        Bundle data = bundlehelper.createRepoPathsBundle(uriAlbum, items, playlist, 0, action, true, false);
        data.putBoolean("refresh_always", true);
        updateActionFactory.create(activity, playlist, false).execute(data, actionlistener);
    }

    public final void updateAlbumsWithItems(String uriAlbum, List<DescriptionItem> list, GroupDescriptionItem playlist, int action, FileActionListener actionlistener) {
        BundleHelper bundlehelper = bundleHelperProvider.get();
        Bundle data = bundlehelper.createItemsUpdateBundle(uriAlbum, list, playlist, 0, action, false);
        updateActionFactory.create(activity, playlist, false).execute(data, actionlistener);
    }

    /**
     * The Bundle carries an empty item list and the query's item type in place of a URI; the
     * action is started with the query through startWithQuery instead of execute.
     */
    public final void updateAlbumsFromQuery(ListQueryDto listQuery, GroupDescriptionItem playlist, int action, FileActionListener actionlistener) {
        BundleHelper bundlehelper = bundleHelperProvider.get();
        Bundle data = bundlehelper.createItemsUpdateBundle(listQuery.getTypeOfItem(), new ArrayList<DescriptionItem>(), playlist, 0, action, false);
        data.putInt("updated_item_count", action);
        updateActionFactory.create(activity, playlist, false).startWithQuery(data, listQuery, actionlistener);
    }

    /**
     * Owner is set to the Activity, and picks are reported through the given listener.
     */
    public final void showAlbumSelectionDialog(SelectionDialog$OnItemSelectionListener listener, AlbumsListAdapter adapter, String title) {
        SelectionDialog dialog = new SelectionDialog(activity, log, adapter);
        dialog.setTitleText(title);
        dialog.setOwnerActivity(activity);
        dialog.setOnItemSelectionListener(listener);
        dialog.show();
    }
}
