/*
 * Declares what a local media description source offers: a list cursor for a query, thumbnail and
 * bitmap loading, mapping cursor rows to description or timeline items, and fetching the latest
 * items. The query-taking methods share ListQueryDto, so one query object can describe both a
 * cursor and the items built from its rows.
 */
package com.bridato.syncdrive.android.model.gui.description.local;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.TimeLineDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;

public interface LocalDescriptionFactory {

    Cursor getListCursor(Context androidCtx,ListQueryDto listQueryDto) throws ModelException;

    /**
     * Declares four reflection-related checked exceptions that each caller must catch or
     * propagate.
     */
    Bitmap loadThumbnail(Uri contentUri, long id, boolean forVideo, String path,
            byte[] initialThumbnailData) throws ClassNotFoundException, IllegalAccessException,
            NoSuchFieldException, NoSuchMethodException;

    Bitmap loadBitmap(String path);

    DescriptionItem createDescriptionItem(Context androidCtx);

    DescriptionItem createDescriptionItemFromCursor(Cursor cursor, ListQueryDto listQueryDto,
            Context androidCtx , boolean isGearS2CircleUi);

    TimeLineDescriptionItem createTimeLineItem(Cursor cursor);

    TimeLineDescriptionItem createTimeLineItemFromCursor(Cursor cursor, ListQueryDto listQueryDto,
            Context androidCtx);

    LatestItemsContainer getLatestItems(Context androidCtx, ListQueryDto listQueryDto)
            throws ModelException;
}
