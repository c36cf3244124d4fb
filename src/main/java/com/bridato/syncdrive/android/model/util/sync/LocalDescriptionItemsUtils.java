/*
 * Collects local media files as DescriptionItems, walking the media sync types (photos, videos,
 * music, documents) in that order. Photos, videos and music are read from a cursor built from one
 * shared ListQueryDto. Those rows are filtered by the exclude rules and de-duplicated by path.
 * Documents come from a LocalFileBrowser, and that branch ends the walk. When
 * pShouldIncludeExcluded is true, disabled settings, exclude rules and user cancellation are all
 * ignored. Otherwise the rules are loaded first, and a cancellation stops collection and marks the
 * initial sync done through SyncUtils.
 */
package com.bridato.syncdrive.android.model.util.sync;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.ExcludePathsHelper;
import com.bridato.syncdrive.android.model.configuration.ExcludePathsHelper.ContentType;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.CancelHandler;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.LocalFileBrowser;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.LocalFileBrowserFactory;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionFactory;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionHelper;
import com.bridato.syncdrive.android.model.util.FileFactory;
import com.bridato.syncdrive.android.model.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

public class LocalDescriptionItemsUtils {
	private final Log log;
	private final ExcludePathsHelper excludePathsHelper;
	private final SyncConfigurationPrefHelper syncConfigurationPrefHelper;
	private final ApiConfigManager apiConfigManager;
	private final LocalDescriptionFactory localDescriptionFactory;
	private final LocalDescriptionHelper localDescriptionHelper;
	private final FileFactory fileFactory;
	/**
	 * Read by every cancel check here, including the CancelHandler given to the file browser.
	 */
	final SyncState syncState;
	private final LocalFileBrowserFactory localFileBrowserFactory;
	private final SyncUtils syncUtils;
	private final Context context;

	@Inject
	public LocalDescriptionItemsUtils( final Log log,
			final ExcludePathsHelper excludePathsHelper,
			final SyncConfigurationPrefHelper syncConfigurationPrefHelper,
			final ApiConfigManager apiConfigManager,
			final LocalDescriptionFactory localDescriptionFactory,
			final LocalDescriptionHelper localDescriptionHelper,
			final FileFactory fileFactory,
			final SyncState syncState,
			final LocalFileBrowserFactory localFileBrowserFactory,
			final SyncUtils syncUtils,
			final Context context ) {
		this.log = log;
		this.excludePathsHelper = excludePathsHelper;
		this.syncConfigurationPrefHelper = syncConfigurationPrefHelper;
		this.apiConfigManager = apiConfigManager;
		this.localDescriptionFactory = localDescriptionFactory;
		this.localDescriptionHelper = localDescriptionHelper;
		this.fileFactory = fileFactory;
		this.syncState = syncState;
		this.localFileBrowserFactory = localFileBrowserFactory;
		this.syncUtils = syncUtils;
		this.context = context;
	}

	/**
	 * Returns null when no type passes the settings filter, or when the document step ends with
	 * nothing collected. Example: with only photos enabled, the document type is skipped by
	 * continue, and the loop returns the photo list, which may be empty.
	 */
	public final List<DescriptionItem> prepareLocalItems(
			final boolean pShouldIncludeExcluded )
					throws ModelException {
		log.debug( "LocalDescriptionItemsUtils",
				"prepareLocalItems start" );
		final ListQueryDto doItems = new ListQueryDto();
		List<DescriptionItem> itemsToEnqueue = null;
		if ( !pShouldIncludeExcluded ) {
			// The rules must be loaded before addItemsFromCursor calls isExcluded. When excluded
			// items are wanted, isExcluded is never called, so loading is skipped.
			excludePathsHelper.loadRules();
		}
		for ( int i = 0;
				i < SyncConfigurationPrefHelper.mediaSyncTypes.length;
				i++ ) {
			final String type = SyncConfigurationPrefHelper.mediaSyncTypes[i];
			if ( !pShouldIncludeExcluded && !syncConfigurationPrefHelper.isSettingEnabled( type ) ) {
				continue;
			}
			log.debug( "LocalDescriptionItemsUtils",
					"prepareLocalItems - entering for i = %d",
					i );
			// Created lazily, so a null result means no type passed the filter.
			if ( itemsToEnqueue == null ) {
				itemsToEnqueue = new ArrayList<>();
			}

			// Sets the item type on the single query object reused across iterations. The setter
			// runs only when ApiConfigManager has the matching feature enabled.
			if ( "photos.sync".equals( type ) ) {
				if ( apiConfigManager.isPhotosEnabled() ) {
					doItems.setTypeOfItem( "PICTURE" );
				}
			}
			else if ( "videos.sync".equals( type ) ) {
				if ( apiConfigManager.isVideosEnabled() ) {
					doItems.setTypeOfItem( "MOVIE" );
				}
			}
			else if ( "music.sync".equals( type ) ) {
				if ( apiConfigManager.isMusicEnabled() ) {
					doItems.setTypeOfItem( "SONG" );
				}
			}
			else if ( "document.sync".equals( type ) ) {
				if ( apiConfigManager.isDocumentsEnabled() ) {
					doItems.setTypeOfItem( "DOCUMENT" );
				}
			}
			// Document is the last entry of mediaSyncTypes, and this branch returns, so the cursor
			// path below never runs for documents.
			if ( "document.sync".equals( type ) ) {
				log.debug( "LocalDescriptionItemsUtils",
						"getLocalDocs start" );
				final LocalFileBrowser fileBrowser = localFileBrowserFactory
						.create( new CancelHandler() {
							@Override
							public boolean isCancelled() {
								// Cancellation counts only when excluded items are left out, the
								// same condition as the other cancel checks in this class.
								return !pShouldIncludeExcluded
										&& syncState.isCancelled();
							}
						}, true );
				fileBrowser.getFiles();
				List<DescriptionItem> docs = null;
				// Repeats the browser's cancel condition, so the results of a stopped search are
				// not read.
				if ( !pShouldIncludeExcluded && syncState.isCancelled() ) {
					cancelSync();
					log.verbose( "LocalDescriptionItemsUtils",
							"fileBrowser.search() was cancelledByUser" );
				}
				else {
					docs = fileBrowser.getDescriptionItems();
					log.verbose( "LocalDescriptionItemsUtils",
							"all document files count=%d",
							docs.size() );
				}
				if ( docs != null ) {
					itemsToEnqueue.addAll( docs );
				}
				// An empty result is turned into null, so a cancel here with nothing from earlier
				// types also returns null.
				if ( itemsToEnqueue.size() == 0 ) {
					itemsToEnqueue = null;
				}
				return itemsToEnqueue;
			}
			// Maps the sync type to the category that isExcluded checks the path against.
			ContentType contentType = "photos.sync".equals( type ) ? ContentType.PICTURES
					: "videos.sync".equals( type ) ? ContentType.VIDEOS
							: "music.sync".equals( type ) ? ContentType.MUSIC : ContentType.DOCUMENTS;
			addItemsFromCursor( itemsToEnqueue, doItems, contentType, pShouldIncludeExcluded );
		}
		return itemsToEnqueue;
	}

	/**
	 * Appends cursor rows to consumerList, skipping rows with no local path, excluded paths and
	 * local file paths already added in this call. A failed query is only logged and adds nothing.
	 */
	private void addItemsFromCursor( final List<DescriptionItem> consumerList, final ListQueryDto dto,
			ContentType contentType, boolean shouldIncludeExcluded ) {
		Cursor cursor = null;
		try {
			// query for all the desired data to support cursor queries
			cursor = localDescriptionFactory
					.getListCursor( context,
							dto );
		}
		catch ( final ModelException me ) {
			log.debug( "LocalDescriptionItemsUtils",
					"e: %s",
					me.getMessage() );
		}

		try {
			// When the query failed or found no rows, control falls through to the finally, which
			// still calls closeCursor.
			if ( cursor != null && cursor.getCount() > 0 ) {
				// Steps onto the first row. The loop then advances after each row until
				// isAfterLast.
				cursor.moveToNext();
				// De-duplication is by local file path and per call, so files with the same
				// name in different folders are all kept.
				final Set<String> fileNames = new HashSet<>();
				while ( !cursor.isAfterLast() ) {
					// Returning inside the try still runs the finally. Items added before the
					// cancel stay in consumerList.
					if ( !shouldIncludeExcluded && syncState.isCancelled() ) {
						cancelSync();
						return;
					}
					DescriptionItem item = localDescriptionFactory.createDescriptionItemFromCursor( cursor,
							dto,
							context,
							false );
					if ( item != null ) {
						if ( !TextUtils.isEmpty( item.getLocalFilePath() )
								&& ( shouldIncludeExcluded || !excludePathsHelper
										.isExcluded( item.getLocalFilePath(),
												contentType ) ) ) {
							String filePath = item.getLocalFilePath();

							// -1 means the size is unknown. The DTO size is replaced only by a
							// positive length, so a missing or zero-byte file keeps the size the
							// cursor supplied.
							long itemFileSize = -1L;
							File itemFile = fileFactory.create( filePath );
							if ( itemFile.exists() ) {
								itemFileSize = itemFile.length();
							}
							if ( itemFileSize > 0 ) {
								item.getContentType().setSize( itemFileSize );
							}

							String dedupKey = filePath;
							if ( !fileNames.contains( dedupKey ) ) {
								consumerList.add( item );
								fileNames.add( dedupKey );
							}
						}
					}
					cursor.moveToNext();
				}
			}
		}
		finally {
			localDescriptionHelper.closeCursor( cursor );
		}
	}

	/**
	 * Reached on every cancellation path in this class. It logs the cancel and marks the initial
	 * sync done through SyncUtils.
	 */
	final void cancelSync() {
		log.debug( "LocalDescriptionItemsUtils",
				"Sync was cancelled!" );
		syncUtils.markInitialSyncDone();
	}
}
