/*
 * Builds DescriptionFilesVisitor instances by combining services injected once into this factory
 * with the per-list arguments of each createVisitor call. The factory keeps no state besides those
 * final references, so every call yields a new visitor that shares the same service objects with
 * the others.
 */
package com.bridato.syncdrive.android.ui.description.visitor;

import android.content.res.Resources;

import com.bridato.syncdrive.android.model.adapters.paging.PagingAdapter;
import com.bridato.syncdrive.android.model.appenrich.Appenrich;
import com.bridato.syncdrive.android.model.application.ThumbnailCacheManagerProvider;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.gui.description.GroupDescriptionItemManager;
import com.bridato.syncdrive.android.model.gui.description.dto.AbstractDescriptionItem;
import com.bridato.syncdrive.android.model.timeline.DateHelper;
import com.bridato.syncdrive.android.model.tv.TVSessionState;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.ToastFactory;
import com.bridato.syncdrive.android.model.visitor.LocalCacheValidatorFactory;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.util.PlayableUrlHelper;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * As a javax.inject Singleton, one instance is kept per injector that scopes it, so the services
 * held below are shared by every visitor it builds.
 */
@Singleton
public class DescriptionFilesVisitorFactoryImpl implements DescriptionFilesVisitorFactory {

    /**
     * Held only to be forwarded to each new visitor; none is used by the factory itself.
     */
    private final Log log;
    private final GroupDescriptionItemManager groupDescriptionItemManager;
    private final ThumbnailCacheManagerProvider thumbnailCacheManagerProvider;
    private final LocalCacheValidatorFactory localCacheValidatorFactory;
    private final ApiConfigManager apiConfigManager;
    private final Converter converter;
    private final Resources resources;
    private final ToastFactory toastFactory;
    private final DateHelper dateHelper;
    private final PlayableUrlHelper playableUrlHelper;
    private final Appenrich appenrich;
    private final TVSessionState tvSessionState;
    private final BaseActivityUtils baseActivityUtils;

    /**
     * The constructor's parameter order differs from the order used when building a visitor, so
     * both lists must be checked when adding a dependency.
     */
    @Inject
    public DescriptionFilesVisitorFactoryImpl(Log log, GroupDescriptionItemManager groupDescriptionItemManager,
            ThumbnailCacheManagerProvider thumbnailCacheManagerProvider,
            LocalCacheValidatorFactory localCacheValidatorFactory, ApiConfigManager apiConfigManager, Converter converter,
            Resources resources, ToastFactory toastFactory, BaseActivityUtils baseActivityUtils, DateHelper dateHelper,
            TVSessionState tvSessionState, Appenrich appenrich, PlayableUrlHelper playableUrlHelper) {
        this.log = log;
        this.groupDescriptionItemManager = groupDescriptionItemManager;
        this.thumbnailCacheManagerProvider = thumbnailCacheManagerProvider;
        this.localCacheValidatorFactory = localCacheValidatorFactory;
        this.apiConfigManager = apiConfigManager;
        this.converter = converter;
        this.resources = resources;
        this.toastFactory = toastFactory;
        this.baseActivityUtils = baseActivityUtils;
        this.dateHelper = dateHelper;
        this.tvSessionState = tvSessionState;
        this.appenrich = appenrich;
        this.playableUrlHelper = playableUrlHelper;
    }

    /**
     * Nothing is cached or validated: each call forwards its arguments, nulls included, to a new
     * visitor.
     */
    @Override
    public final DescriptionFilesVisitor createVisitor(final PagingActivity activity, final int typeList,
            final int ownerNotVisibility, final PagingAdapter<? extends AbstractDescriptionItem> pAdapter) {
        // Arguments are positional, and typeList and ownerNotVisibility are both int, so swapping
        // them would still compile; the order must match the DescriptionFilesVisitor constructor.
        return new DescriptionFilesVisitor(log, groupDescriptionItemManager, thumbnailCacheManagerProvider,
                localCacheValidatorFactory, apiConfigManager, converter, resources, toastFactory, baseActivityUtils,
                dateHelper, tvSessionState, appenrich, playableUrlHelper, activity, typeList, ownerNotVisibility,
                pAdapter);
    }
}
