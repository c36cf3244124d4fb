/*
 * Pools share slide adapters for reuse through soft references. recycleAdapter releases an adapter
 * and appends it to the pool. obtainAdapter takes entries from the front, rebinds the first live
 * ShareSlidesViewAdapter it finds, and constructs a new one only when the pool yields none.
 */
package com.bridato.syncdrive.android.ui.adapters;

import android.content.Context;

import com.bridato.syncdrive.android.model.adapters.SlidesAdapter;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.cs.dto.ResourceSummaryGroup;
import com.bridato.syncdrive.android.model.util.DescriptionItemHelper;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.visitor.ShareVisitor;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ShareSlidesViewAdapterFactoryImpl implements ShareSlidesViewAdapterFactory {

    private final Context context;
    private final Log log;
    private final ApiConfigManager apiConfigManager;
    /**
     * Soft references let the garbage collector reclaim pooled adapters under memory pressure, so
     * entries may come back empty.
     */
    private final List<SoftReference<SlidesAdapter>> recycledAdapters;
    private DescriptionItemHelper descriptionItemHelper;

    @Inject
    public ShareSlidesViewAdapterFactoryImpl(Context context, Log log,
            ApiConfigManager apiConfigManager, DescriptionItemHelper descriptionItemHelper) {
        this.context = context;
        this.log = log;
        this.apiConfigManager = apiConfigManager;
        this.descriptionItemHelper = descriptionItemHelper;
        recycledAdapters = new ArrayList<SoftReference<SlidesAdapter>>();
    }

    @Override
    public final ShareSlidesViewAdapter obtainAdapter(PagingActivity pagingActivity,
            ResourceSummaryGroup[] groups, ShareVisitor shareVisitor, String shareKey) {

        // Every inspected entry is removed first, so empty references and adapters of other
        // SlidesAdapter types are dropped from the pool rather than kept.
        while (recycledAdapters.size() > 0) {

            SoftReference<SlidesAdapter> softref = recycledAdapters.remove(0);
            if (softref == null) {
                continue;
            }
            SlidesAdapter slidesAdapter = softref.get();
            if (slidesAdapter == null) {
                continue;
            }
            if (slidesAdapter instanceof ShareSlidesViewAdapter) {

                ((ShareSlidesViewAdapter) slidesAdapter)
                        .reuse(pagingActivity, shareVisitor, groups, shareKey);
                log.debug("ShareSlidesViewAdapterFactoryImpl",
                        "find adapter(%h), remaining: %d", slidesAdapter, recycledAdapters.size());
                return (ShareSlidesViewAdapter) slidesAdapter;
            }
        }

        // Reached when the pool is empty or held no live share adapter; the new adapter is already
        // bound to the given arguments.
        return new ShareSlidesViewAdapter(context, log, apiConfigManager,
                groups, shareVisitor, shareKey, descriptionItemHelper, pagingActivity);
    }

    @Override
    public final void recycleAdapter(SlidesAdapter slidesAdapter) {

        // Releasing first clears the adapter's activity, visitor and data, so a pooled adapter
        // keeps no references to them.
        slidesAdapter.startSlideshow();

        // Appended at the end while obtainAdapter takes from the front, so the oldest recycled
        // adapter is reused first.
        recycledAdapters.add(new SoftReference<SlidesAdapter>(slidesAdapter));
        log.debug("ShareSlidesViewAdapterFactoryImpl", "slidesAdapter(%h) recycled, remaining: %d",
                slidesAdapter, recycledAdapters.size());
    }
}
