/*
 * Interface for building a DescriptionItemAdapter from an activity, its list and grid views, a
 * list query, the loading flag, the page size and the RAM option.
 */
package com.bridato.syncdrive.android.ui.adapters;

import android.widget.GridView;
import android.widget.ListView;

import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;

public interface DescriptionItemAdapterFactory {
    DescriptionItemAdapter createAdapter(PagingActivity pagingActivity, ListView listView, GridView gridView, ListQueryDto listQueryDto, boolean loadingEnabled, int pageSize, boolean useRam);
}
