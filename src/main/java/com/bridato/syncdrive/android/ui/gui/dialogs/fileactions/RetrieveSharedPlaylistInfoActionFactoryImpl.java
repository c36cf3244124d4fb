/*
 * Creates RetrieveSharedPlaylistInfoAction instances for a given activity, passing on the injected
 * dependencies. Each create call gives a new action with its own callback and dialog state, while
 * the injected helpers are shared by all actions from this factory.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions;

import android.app.Activity;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.cs.db.dao.CsDaoOperation;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.PlaylistManager;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.ui.gui.DetailTitleHelper;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Singleton scope gives one factory per injector.
 */
@Singleton
public class RetrieveSharedPlaylistInfoActionFactoryImpl
        implements RetrieveSharedPlaylistInfoActionFactory {
    private final Log log;

    private final ApiConfigManager apiConfigManager;

    private final DialogFactory dialogFactory;

    private final PlaylistManager playlistManager;

    private final DetailTitleHelper detailTitleHelper;

    private final Converter converter;

    private final CsDaoOperation daoOperation;

    /**
     * All dependencies are injected; the activity is the only per-call input.
     */
    @Inject
    public RetrieveSharedPlaylistInfoActionFactoryImpl(Log log, ApiConfigManager apiConfigManager,
            DialogFactory dialogFactory, PlaylistManager playlistManager,
            DetailTitleHelper detailTitleHelper, Converter converter,
            CsDaoOperation daoOperation) {
        this.log = log;
        this.apiConfigManager = apiConfigManager;
        this.dialogFactory = dialogFactory;
        this.playlistManager = playlistManager;
        this.detailTitleHelper = detailTitleHelper;
        this.converter = converter;
        this.daoOperation = daoOperation;
    }

    @Override
    public final RetrieveSharedPlaylistInfoAction create(Activity activity) {
        return new RetrieveSharedPlaylistInfoAction(log, apiConfigManager, dialogFactory,
                playlistManager, detailTitleHelper, converter, daoOperation, activity);
    }
}
