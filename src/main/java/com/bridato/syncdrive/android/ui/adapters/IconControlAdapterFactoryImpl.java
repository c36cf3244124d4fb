/*
 * Builds IconControlAdapter instances from a list of IconItem. The context, logging,
 * configuration, resources and activity helpers it supplies are stored once in this singleton at
 * injection.
 */
package com.bridato.syncdrive.android.ui.adapters;

import android.content.Context;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.gui.description.dto.IconItem;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.util.ResourcesHelper;

import java.util.ArrayList;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class IconControlAdapterFactoryImpl implements IconControlAdapterFactory {

    private final Log log;
    private final Context context;
    private final ApiConfigManager apiConfigManager;
    private final ResourcesHelper resourcesHelper;
    private final BaseActivityUtils baseActivityUtils;

    @Inject
    public IconControlAdapterFactoryImpl(Context context,
                                         Log log,
                                         ApiConfigManager apiConfigManager,
                                         ResourcesHelper resourcesHelper,
                                         BaseActivityUtils baseActivityUtils) {
        this.context = context;
        this.log = log;
        this.apiConfigManager = apiConfigManager;

        this.resourcesHelper = resourcesHelper;
        this.baseActivityUtils = baseActivityUtils;
    }

    /**
     * Each call makes a new adapter over the given list without copying it here. The adapter
     * records the list's size when built, so the list should be complete before this call.
     */
    @Override
    public final IconControlAdapter createIconControlAdapter(ArrayList<IconItem> iconItems) {
        return new IconControlAdapter(context, log, apiConfigManager, resourcesHelper, baseActivityUtils,
                iconItems);
    }
}
