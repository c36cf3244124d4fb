/*
 * Singleton injected implementation of FavoriteFileActionFactory that holds the log, toast
 * factory, favorite task factory and dialog factory, and passes them with each call's activity,
 * items and flag into a new FavoriteFileAction.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions;

import android.app.Activity;

import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.FavoriteAsyncTaskFactory;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.ToastFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FavoriteFileActionFactoryImpl implements FavoriteFileActionFactory {

    private final Log log;
    private final ToastFactory toastFactory;
    private final FavoriteAsyncTaskFactory favoriteAsyncTaskFactory;
    private final DialogFactory dialogFactory;

    /**
     * The dependencies are kept once and shared by every action this factory creates.
     */
    @Inject
    public FavoriteFileActionFactoryImpl(Log log, ToastFactory toastFactory,
            FavoriteAsyncTaskFactory favoriteAsyncTaskFactory,
                                         DialogFactory dialogFactory) {
        this.log = log;
        this.toastFactory = toastFactory;
        this.favoriteAsyncTaskFactory = favoriteAsyncTaskFactory;
        this.dialogFactory = dialogFactory;
    }

    /**
     * Returns a new action per call, since each one keeps its own progress dialog, listener and
     * arguments.
     */
    @Override
    public final FavoriteFileAction createAction(Activity activity, List<DescriptionItem> descriptionItems, boolean favorite) {
        return new FavoriteFileAction(log, toastFactory,  favoriteAsyncTaskFactory, dialogFactory, activity, descriptionItems, favorite);
    }
}
