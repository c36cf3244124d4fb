/*
 * Creates a NewAlbumHelper for each Activity while holding the dependencies all helpers share.
 * Being a singleton, it keeps only Activity-independent objects; the Activity arrives per call.
 */
package com.bridato.syncdrive.android.ui.util;

import android.app.Activity;

import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.NewAlbumPlaylistActionFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UpdatePlaylistsAlbumsActionFactory;
import com.bridato.syncdrive.android.ui.util.bundlehelper.BundleHelper;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

@Singleton
public class NewAlbumHelperFactoryImpl implements NewAlbumHelperFactory {

    private final Provider<BundleHelper> bundleHelperProvider;
    private final NewAlbumPlaylistActionFactory playlistActionFactory;
    private final UpdatePlaylistsAlbumsActionFactory updateActionFactory;
    private final Log log;

    @Inject
    public NewAlbumHelperFactoryImpl(Log log, Provider<BundleHelper> bundleHelperProvider, NewAlbumPlaylistActionFactory playlistActionFactory, UpdatePlaylistsAlbumsActionFactory updateActionFactory) {
        this.log = log;
        this.bundleHelperProvider = bundleHelperProvider;
        this.playlistActionFactory = playlistActionFactory;
        this.updateActionFactory = updateActionFactory;
    }

    /**
     * Returns a new helper on every call with nothing cached, so each caller owns its instance and
     * its Activity reference.
     */
    @Override
    public final NewAlbumHelper create(Activity activity) {
        return new NewAlbumHelper(log, bundleHelperProvider, playlistActionFactory, updateActionFactory, activity);
    }
}
