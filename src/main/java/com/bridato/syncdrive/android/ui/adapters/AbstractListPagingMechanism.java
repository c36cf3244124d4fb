/*
 * Pages a large list for a screen by mapping 0-based adapter positions onto containers that hold
 * 1-based item ranges; missing or stale pages are requested through abstract query hooks. getItem
 * finds the covering container. When none is usable it calls refreshList, which builds a query
 * with createQuery and hands it to executeQuery, and results are merged by addContainer, which
 * replaces, purges or appends. containers is re-sorted after each append and keyStack tracks
 * access order over the same members. Selection is kept per item and reapplied to new pages by
 * content token. Without a host from setActivity, strings come back empty and dialogs and warnings
 * are skipped.
 */
package com.bridato.syncdrive.android.ui.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AlignmentSpan;
import android.widget.Toast;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.adapters.paging.PagingAdapter;
import com.bridato.syncdrive.android.model.configuration.Storage;
import com.bridato.syncdrive.android.model.configuration.storage.HandsetStorageHandler.DetectionReason;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractListGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.EndPoint;
import com.bridato.syncdrive.android.model.gui.description.dto.AbstractDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.nativeintegration.OfflineModeManager;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.ToastFactory;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.gui.activities.ActivityRuntimeState;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivity;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.gui.activities.MainMenuActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.CardRemovalWarningActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbstractListPagingMechanism<T extends AbstractDescriptionItem> implements Constants {
    /**
     * The container getItem last resolved; lookups try it first. reload and removeContainer clear
     * it, and updateContainer swaps it when a replacement has the same start item.
     */
    protected DescriptionContainer<T> currentContainer;
    protected final Log log;
    protected PagingAdapter<T> adapter;
    protected int pageSize;
    protected PagingActivity pagingActivity;
    /**
     * Holds the same containers as containers, ordered by access: getItem moves each hit to the
     * end, so the most recently read page is last. updateContainer replaces entries in place, and
     * removeContainer logs an error when the two lists disagree.
     */
    protected final ArrayList<DescriptionContainer<T>> keyStack;
    /**
     * Loaded containers, re-sorted with Collections.sort after each append in addContainer. The
     * loop indices there refer to this list, and position lookups scan it front to back and take
     * the first match.
     */
    protected final ArrayList<DescriptionContainer<T>> containers;
    /**
     * Selected items in selection order without duplicates; the methods that change it are
     * synchronized on this mechanism.
     */
    protected final Vector<T> selectedItems;
    protected ListQueryDto queryDto;
    /**
     * Known item count, 0 until setTotalNumber runs. At 0 the null container skips clamping its
     * end, and the cancel listener may ask the host to refresh.
     */
    protected int totalNumber;
    protected Dialog dialog;
    protected final BaseActivityUtils activityUtils;
    private final Storage storage;
    private final AuthenticationStorage authenticationStorage;
    protected final OfflineModeManager offlineModeManager;
    private final ToastFactory toastFactory;
    private final WarningFactory warningFactory;
    /**
     * Holds the total from before the latest setTotalNumber call; the object also serves as the
     * lock under which both totals change together.
     */
    private AtomicInteger previousTotal;
    private final ActivityRuntimeState runtimeState;
    /**
     * Page index of the last getItem position; it feeds only the jump guard in getItem and the
     * prefetch log lines.
     */
    protected int currentPageNumber;
    protected final DialogFactory dialogFactory;
    protected EndPoint<T> endPoint;
    /**
     * Begun by refreshList. While it reports processing, getItem and refreshIfStale start no
     * further refreshes, and getItem accepts a null container that covers the position.
     */
    protected final AbstractListPagingMechanism$ProcessingMonitor longMonitor;
    /**
     * Begun by prefetchPages, which returns null without prefetching while this monitor reports
     * processing.
     */
    protected final AbstractListPagingMechanism$ProcessingMonitor shortMonitor;
    /**
     * Only written by setLoading in this class.
     */
    protected boolean loading;
    /**
     * Enables the progress dialog in refreshList, where the dialog is shown only while no
     * container is loaded.
     */
    protected final boolean showProgress;
    /**
     * When false, refreshList also requires offlineModeManager.shouldDeferAuth() to be false
     * before showing the dialog.
     */
    protected final boolean showProgressWhenEmpty;

    /**
     * pageSize is left at 0 here, and the paging arithmetic divides by it, so it must be assigned
     * before any position lookup or prefetch.
     */
    protected AbstractListPagingMechanism(final Log log, final Storage storageManager, final AuthenticationStorage authenticationHandler, final OfflineModeManager offlineModeManager, final ToastFactory toastFactory, final WarningFactory warningFactory, final BaseActivityUtils activityUtils, final ActivityRuntimeState runtimeState, final DialogFactory dialogFactory, final boolean showProgress, final boolean showProgressWhenEmpty) {
        this.totalNumber = 0;
        this.previousTotal = new AtomicInteger(0);
        this.dialog = null;
        this.keyStack = new ArrayList<DescriptionContainer<T>>();
        this.containers = new ArrayList<DescriptionContainer<T>>();
        this.selectedItems = new Vector<T>();
        this.currentPageNumber = 0;
        this.loading = false;
        this.log = log;
        this.storage = storageManager;
        this.authenticationStorage = authenticationHandler;
        this.offlineModeManager = offlineModeManager;
        this.toastFactory = toastFactory;
        this.warningFactory = warningFactory;
        this.activityUtils = activityUtils;
        this.runtimeState = runtimeState;
        this.longMonitor = new AbstractListPagingMechanism$ProcessingMonitor(this, 500L);
        this.shortMonitor = new AbstractListPagingMechanism$ProcessingMonitor(this, 220L);
        this.dialogFactory = dialogFactory;
        this.showProgress = showProgress;
        this.showProgressWhenEmpty = showProgressWhenEmpty;
    }

    /**
     * Posts message 3 through activityUtils with runOnUiThread, so the message runs on the new
     * host's UI thread whichever thread calls this.
     */
    protected final void setActivity(final PagingActivity pagingActivity) {
        this.pagingActivity = pagingActivity;
        // A progress dialog belongs to the previous host; the next load makes one for this host.
        this.dialog = null;
        final Activity hostActivity = this.getHostActivity();
        if (hostActivity != null) {
            hostActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activityUtils.sendMessage(hostActivity, 3);
                }
            });
        }
    }

    /**
     * Returns null when no PagingActivity is set; the UI helpers below check for null before using
     * the host.
     */
    protected final Activity getHostActivity() {
        Activity result = null;
        if (this.pagingActivity != null) {
            result = this.pagingActivity.getActivity2();
        }
        return result;
    }

    protected final PagingActivity getPagingActivity() {
        return this.pagingActivity;
    }

    /**
     * With no host this returns an empty string, so titles and subtitles built from it come out
     * empty rather than failing.
     */
    protected final String getString(final int id, final Object... formatArgs) {
        String result = "";
        final Activity hostActivity = this.getHostActivity();
        if (hostActivity != null) {
            result = hostActivity.getString(id, formatArgs);
        }
        return result;
    }

    /**
     * The centre alignment span covers the whole text; nothing is shown when there is no host.
     */
    public final void showCenteredToast(final String text) {
        if (this.getHostActivity() != null) {
            final Spannable spannable = new SpannableString(text);
            spannable.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, spannable.length(), 33);
            this.toastFactory.makeToastFromText(spannable, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Picks the empty-list message from queryDto's item type. The song types, MOVIE, DOCUMENT and
     * PICTURE fill their type word into list_empty_message_format, LAST_UPLOAD has its own text,
     * and any other type gets the generic text. For example, SONG_WITH_SPECIFIC_GENRE gives the
     * format filled with list_type_songs. queryDto must be set, or reading its type throws.
     */
    private String buildEmptyMessage() {
        int typeId = -1;
        String emptyMessage;
        if ("SONG".equals(this.queryDto.getTypeOfItem()) || "SONG_FAVORITES".equals(this.queryDto.getTypeOfItem()) || "ALBUMS".equals(this.queryDto.getTypeOfItem()) || "SONG_WITH_SPECIFIC_ALBUM".equals(this.queryDto.getTypeOfItem()) || "SONG_WITH_SPECIFIC_ARTIST".equals(this.queryDto.getTypeOfItem()) || "SONG_WITH_SPECIFIC_GENRE".equals(this.queryDto.getTypeOfItem()) || "SONG_WITH_SPECIFIC_PLAYLIST".equals(this.queryDto.getTypeOfItem())) {
            typeId = R.string.list_type_songs;
        } else if ("MOVIE".equals(this.queryDto.getTypeOfItem())) {
            typeId = R.string.list_type_videos;
        } else if ("DOCUMENT".equals(this.queryDto.getTypeOfItem())) {
            typeId = R.string.list_type_documents;
        } else if ("PICTURE".equals(this.queryDto.getTypeOfItem())) {
            typeId = R.string.list_type_pictures;
        }
        if (typeId != -1) {
            if ("mounted".equalsIgnoreCase(this.storage.getPhoneStorageState("AbstractListPagingMechanism", DetectionReason.READ_ONLY_ACCESS))) {
                emptyMessage = this.getString(R.string.list_empty_message_format, this.getString(typeId, new Object[0]));
            } else {
                emptyMessage = this.getString(R.string.list_empty_message_format, this.getString(typeId, new Object[0]));
            }
        } else if ("LAST_UPLOAD".equals(this.queryDto.getTypeOfItem())) {
            emptyMessage = this.getString(R.string.list_empty_last_upload, new Object[0]);
        } else {
            emptyMessage = this.getString(R.string.list_empty_generic, new Object[0]);
        }
        return emptyMessage;
    }

    public final String getEmptyText() {
        return this.buildEmptyMessage();
    }

    protected final void updateEmptyView() {
        final String emptyMessage = this.buildEmptyMessage();
        "DOCUMENT".equals(this.queryDto.getTypeOfItem());
        // Only a BaseActivity host can show the empty view; any other host shows nothing.
        if (this.getHostActivity() instanceof BaseActivity) {
            ((BaseActivity) this.getHostActivity()).showEmptyView(emptyMessage);
        }
    }

    /**
     * Maps the item type to a title resource, with several types sharing one title; for example,
     * ARTISTS, ALBUMS, SONG and GENRES all give title_music. A type with no mapping leaves resId
     * at 0, and the method then returns null rather than an empty string.
     */
    public final String getTitleText() {
        String text = null;
        int resId = 0;
        if (this.queryDto.getTypeOfItem().equals("PICTURE_FAVORITES")) {
            resId = R.string.title_favorite_pictures;
        } else if (this.queryDto.getTypeOfItem().equals("VIDEO_FAVORITES")) {
            resId = R.string.title_favorite_videos;
        } else if (this.queryDto.getTypeOfItem().equals("SONG_FAVORITES")) {
            resId = R.string.title_favorite_songs;
        } else if (this.queryDto.getTypeOfItem().equals("DOCUMENT_FAVORITES")) {
            resId = R.string.title_favorite_documents;
        } else if (this.queryDto.getTypeOfItem().equals("ALBUM_WITH_SPECIFIC_ARTIST") || this.queryDto.getTypeOfItem().equals("PICTURES_WITH_SPECIFIC_ALBUM")) {
            resId = R.string.title_album;
        } else if (this.queryDto.getTypeOfItem().equals("SONG_WITH_SPECIFIC_PLAYLIST")) {
            resId = R.string.title_playlist;
        } else if (this.queryDto.getTypeOfItem().equals("MOVIES_WITH_SPECIFIC_COLLECTION")) {
            resId = R.string.title_collection;
        } else if (!this.queryDto.getTypeOfItem().equals("PICTURE") && !this.queryDto.getTypeOfItem().equals("MONTH_TIMELINE_IMAGES")) {
            if (!this.queryDto.getTypeOfItem().equals("MOVIE") && !this.queryDto.getTypeOfItem().equals("MONTH_TIMELINE_VIDEOS")) {
                if (!this.queryDto.getTypeOfItem().equals("ALBUMS") && !this.queryDto.getTypeOfItem().equals("ARTISTS") && !this.queryDto.getTypeOfItem().equals("SONG") && !this.queryDto.getTypeOfItem().equals("GENRES")) {
                    if (this.queryDto.getTypeOfItem().equals("DOCUMENT")) {
                        resId = R.string.title_documents;
                    }
                } else {
                    resId = R.string.title_music;
                }
            } else {
                resId = R.string.title_videos;
            }
        } else {
            resId = R.string.title_pictures;
        }
        if (resId != 0) {
            text = this.getString(resId, new Object[0]);
        }
        return text;
    }

    /**
     * In mode 2 the subtitle is the empty-list message. Otherwise the item type is first mapped to
     * a subtitle resource, which then becomes a fixed subtitle, an all-of-type or
     * all-files-in-cloud sentence for top-level types, or a grouped or songs-of-group sentence.
     * ALL returns subtitle_all_files_in_cloud. An unknown type falls to subtitle_all_files, is not
     * top-level, and ends with null.
     */
    public final String getSubtitleText() {
        String text = null;
        // Starts at list_type_playlist because the playlist branch below leaves it unchanged.
        // PLAYLISTS therefore yields the grouped format with list_type_playlists,
        // list_type_playlist and list_type_playlists.
        int groupWordId = R.string.list_type_playlist;
        if (2 == this.queryDto.getMode()) {
            text = this.buildEmptyMessage();
        } else {
            int tmpIdentifier;
            // RECENT and ALL, like any type not matched below, map to subtitle_all_files.
            if (!this.queryDto.getTypeOfItem().equals("RECENT") && !this.queryDto.getTypeOfItem().equals("ALL")) {
                if (this.queryDto.getTypeOfItem().equals("DOCUMENT")) {
                    tmpIdentifier = R.string.subtitle_documents;
                } else if (this.queryDto.getTypeOfItem().equals("ALBUM_WITH_SPECIFIC_ARTIST")) {
                    tmpIdentifier = R.string.subtitle_album_contents;
                } else if (this.queryDto.getTypeOfItem().equals("ALBUMS") || this.queryDto.getTypeOfItem().equals("ARTISTS") || this.queryDto.getTypeOfItem().equals("SONG") || this.queryDto.getTypeOfItem().equals("GENRES")) {
                    tmpIdentifier = R.string.subtitle_music;
                } else if (this.queryDto.getTypeOfItem().equals("PLAYLISTS")) {
                    tmpIdentifier = R.string.list_type_playlist;
                } else if (this.queryDto.getTypeOfItem().equals("SONG_FAVORITES")) {
                    tmpIdentifier = R.string.subtitle_favorite_songs;
                } else if (this.queryDto.getTypeOfItem().equals("PICTURE") || this.queryDto.getTypeOfItem().equals("MONTH_TIMELINE_IMAGES")) {
                    tmpIdentifier = R.string.subtitle_pictures;
                } else if (this.queryDto.getTypeOfItem().equals("PICTURE_FAVORITES")) {
                    tmpIdentifier = R.string.subtitle_favorite_pictures;
                } else if (this.queryDto.getTypeOfItem().equals("PICTURE_ALBUMS")) {
                    tmpIdentifier = R.string.subtitle_picture_albums;
                } else if (this.queryDto.getTypeOfItem().equals("PICTURES_WITH_SPECIFIC_ALBUM")) {
                    tmpIdentifier = R.string.subtitle_album_contents;
                } else if (this.queryDto.getTypeOfItem().equals("SONG_WITH_SPECIFIC_ALBUM")) {
                    tmpIdentifier = R.string.subtitle_album_songs;
                } else if (this.queryDto.getTypeOfItem().equals("SONG_WITH_SPECIFIC_ARTIST")) {
                    tmpIdentifier = R.string.subtitle_artist_songs;
                } else if (this.queryDto.getTypeOfItem().equals("SONG_WITH_SPECIFIC_GENRE")) {
                    tmpIdentifier = R.string.subtitle_genre_songs;
                } else if (this.queryDto.getTypeOfItem().equals("SONG_WITH_SPECIFIC_PLAYLIST")) {
                    tmpIdentifier = R.string.subtitle_playlist_songs;
                } else if (this.queryDto.getTypeOfItem().equals("MOVIE") || this.queryDto.getTypeOfItem().equals("MONTH_TIMELINE_VIDEOS")) {
                    tmpIdentifier = R.string.subtitle_videos;
                } else if (this.queryDto.getTypeOfItem().equals("VIDEO_FAVORITES")) {
                    tmpIdentifier = R.string.subtitle_favorite_videos;
                } else if (this.queryDto.getTypeOfItem().equals("MOVIES_WITH_SPECIFIC_COLLECTION")) {
                    tmpIdentifier = R.string.subtitle_collection_videos;
                } else if (this.queryDto.getTypeOfItem().equals("COLLECTIONS")) {
                    tmpIdentifier = R.string.subtitle_video_collections;
                } else if ("DOCUMENT_FAVORITES".equals(this.queryDto.getTypeOfItem())) {
                    tmpIdentifier = R.string.subtitle_favorite_documents;
                } else if ("SHARE_BY_ME".equals(this.queryDto.getTypeOfItem())) {
                    tmpIdentifier = R.string.subtitle_shared_by_me;
                } else if ("SHRE_WITH_ME".equals(this.queryDto.getTypeOfItem())) {
                    tmpIdentifier = R.string.subtitle_shared_with_me;
                } else {
                    tmpIdentifier = R.string.subtitle_all_files;
                }
            } else {
                tmpIdentifier = R.string.subtitle_all_files;
            }
            // These resources are complete subtitles and are used unchanged; for example, PICTURE
            // maps to subtitle_pictures and is returned directly.
            if (tmpIdentifier == R.string.subtitle_picture_albums || tmpIdentifier == R.string.subtitle_video_collections || tmpIdentifier == R.string.subtitle_favorite_pictures || tmpIdentifier == R.string.subtitle_favorite_videos || tmpIdentifier == R.string.subtitle_favorite_songs || tmpIdentifier == R.string.subtitle_favorite_documents || tmpIdentifier == R.string.subtitle_videos || tmpIdentifier == R.string.subtitle_pictures || tmpIdentifier == R.string.subtitle_documents || tmpIdentifier == R.string.subtitle_music || tmpIdentifier == R.string.subtitle_collection_videos || tmpIdentifier == R.string.subtitle_album_contents || tmpIdentifier == R.string.subtitle_playlist_songs || tmpIdentifier == R.string.subtitle_shared_by_me || tmpIdentifier == R.string.subtitle_shared_with_me) {
                text = this.getString(tmpIdentifier, new Object[0]);
            } else {
                final ListQueryDto queryDto = this.queryDto;
                // For top-level types, subtitle_all_files becomes the cloud sentence and any other
                // identifier is wrapped in subtitle_all_of_type_format.
                if ("PICTURE".equals(queryDto.getTypeOfItem()) || "SONG".equals(queryDto.getTypeOfItem()) || "ALBUMS".equals(queryDto.getTypeOfItem()) || "GENRES".equals(queryDto.getTypeOfItem()) || "ARTISTS".equals(queryDto.getTypeOfItem()) || "MOVIE".equals(queryDto.getTypeOfItem()) || "ALL".equals(queryDto.getTypeOfItem()) || "RECENT".equals(queryDto.getTypeOfItem()) || "DOCUMENT".equals(queryDto.getTypeOfItem()) || "MONTH_TIMELINE_IMAGES".equals(queryDto.getTypeOfItem()) || "MONTH_TIMELINE_VIDEOS".equals(queryDto.getTypeOfItem()) || "SHARE_BY_ME".equals(queryDto.getTypeOfItem()) || "SHRE_WITH_ME".equals(queryDto.getTypeOfItem())) {
                    if (tmpIdentifier == R.string.subtitle_all_files) {
                        text = this.getString(R.string.subtitle_all_files_in_cloud, new Object[0]);
                    } else {
                        text = this.getString(R.string.subtitle_all_of_type_format, this.getString(tmpIdentifier, new Object[0]));
                    }
                } else {
                    // Grouped lists are rewritten as content word, group word and content word for
                    // subtitle_grouped_format, while single-group song lists keep only the group
                    // word for subtitle_songs_of_group_format. For example,
                    // SONG_WITH_SPECIFIC_ARTIST maps to subtitle_artist_songs, then to
                    // list_group_artist, and gives the songs-of-group sentence.
                    int contentWordId;
                    if (tmpIdentifier == R.string.subtitle_picture_groups) {
                        contentWordId = R.string.list_type_pictures;
                        tmpIdentifier = R.string.list_type_pictures;
                        groupWordId = R.string.list_group_album;
                    } else if (tmpIdentifier == R.string.subtitle_video_groups) {
                        tmpIdentifier = R.string.list_type_videos;
                        groupWordId = R.string.list_group_collection;
                        contentWordId = R.string.list_type_videos;
                    } else if (tmpIdentifier == R.string.subtitle_song_groups) {
                        tmpIdentifier = R.string.list_type_songs;
                        groupWordId = R.string.list_group_collection;
                        contentWordId = R.string.list_type_songs;
                    } else if (tmpIdentifier == R.string.subtitle_album_songs) {
                        contentWordId = -1;
                        groupWordId = -1;
                        tmpIdentifier = R.string.list_group_album;
                    } else if (tmpIdentifier == R.string.subtitle_artist_songs) {
                        groupWordId = -1;
                        tmpIdentifier = R.string.list_group_artist;
                        contentWordId = -1;
                    } else if (tmpIdentifier == R.string.subtitle_genre_songs) {
                        groupWordId = -1;
                        tmpIdentifier = R.string.list_group_genre;
                        contentWordId = -1;
                    } else if (tmpIdentifier == R.string.list_type_playlist) {
                        tmpIdentifier = R.string.list_type_playlists;
                        contentWordId = R.string.list_type_playlists;
                    } else {
                        groupWordId = -1;
                        contentWordId = -1;
                    }
                    // Both words must be set for the grouped form; -1 in either skips it, and an
                    // identifier matching neither form leaves text null.
                    if (groupWordId != -1 && contentWordId != -1) {
                        text = this.getString(R.string.subtitle_grouped_format, this.getString(tmpIdentifier, new Object[0]), this.getString(groupWordId, new Object[0]), this.getString(contentWordId, new Object[0]));
                    } else if (tmpIdentifier == R.string.list_group_album || tmpIdentifier == R.string.list_group_artist || tmpIdentifier == R.string.list_group_genre) {
                        text = this.getString(R.string.subtitle_songs_of_group_format, this.getString(tmpIdentifier, new Object[0]));
                    }
                }
            }
        }
        return text;
    }

    /**
     * Opens the card removal warning screen, passing its title, head and body as string resource
     * ids in the extras; nothing happens without a host.
     */
    protected final void showCardRemovalWarning() {
        final Activity activity = this.getHostActivity();
        if (activity != null) {
            final Bundle bundle = new Bundle();
            bundle.putInt("TITLE", R.string.dialog_title_warning_default);
            bundle.putInt("HEAD", R.string.memory_card_missing_head);
            bundle.putInt("BODY", R.string.memory_card_missing_body);
            final Intent intent = new Intent(activity, CardRemovalWarningActivity.class);
            intent.putExtras(bundle);
            activity.startActivity(intent);
        }
    }

    /**
     * Each of the two device-space codes of a ModelException opens its own warning and returns, so
     * neither also produces the connectivity warning.
     */
    protected final void showErrorForException(final Exception exception) {
        final Activity activity = this.getHostActivity();
        if (activity != null) {
            if (exception instanceof ModelException) {
                if ("err_no_tmp_space_on_device".equals(((ModelException) exception).getCode())) {
                    activity.startActivity(this.warningFactory.getWarningIntent((Context) activity, "err_no_tmp_space_on_device"));
                    return;
                }
                if ("err_no_space_on_device".equals(((ModelException) exception).getCode())) {
                    final Intent intent = this.warningFactory.getWarningIntent((Context) activity, "err_no_space_on_device");
                    // BACK_TO_MAIN tells the warning screen where to return.
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    final Bundle bundle = new Bundle();
                    bundle.putBoolean("BACK_TO_MAIN", true);
                    intent.putExtras(bundle);
                    activity.startActivity(intent);
                    return;
                }
            }
            // Any other exception shows the connectivity warning, but only when the runtime state
            // allows it.
            if (runtimeState.isConnectivityWarningAllowed()) {
                final Bundle bundle = new Bundle();
                bundle.putInt("TITLE", R.string.dialog_title_warning_default);
                bundle.putInt("HEAD", R.string.connection_warning_head);
                bundle.putInt("BODY", R.string.connection_warning_body);
                final Intent intent = new Intent(activity, WarningActivity.class);
                // If a WarningActivity is already in the task, CLEAR_TOP with SINGLE_TOP brings
                // that instance forward with the new intent instead of starting a second one.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtras(bundle);
                activity.startActivity(intent);
            }
        }
    }

    /**
     * True only for mode 1 queries whose ModelException code is err_conn, err_io or "503", the
     * text of HTTP_UNAVAILABLE. A null query, another mode, or a non-ModelException (whose code
     * stays null) gives false.
     */
    protected static boolean isNetworkError(final Exception exception, final ListQueryDto query) {
        boolean result = false;
        String errorCode = null;
        if (exception instanceof ModelException) {
            errorCode = ((ModelException) exception).getCode();
        }
        if (query != null && query.getMode() == 1) {
            if ("err_conn".equals(errorCode) || "err_io".equals(errorCode) || String.valueOf(HttpURLConnection.HTTP_UNAVAILABLE).equals(errorCode)) {
                result = true;
            }
        } else {
            result = false;
        }
        return result;
    }

    protected static boolean isShareNotFound(final Exception exception) {
        return exception instanceof ModelException && "err_share_not_found".equals(((ModelException) exception).getCode());
    }

    /**
     * Marks every loaded container for reload instead of removing it, so getItem and peekItem can
     * still return old rows until replacements reach addContainer. It then clears the fast-path
     * container and requests item 1.
     */
    public void reload() {
        final Iterator<DescriptionContainer<T>> iterator = this.containers.iterator();
        while (iterator.hasNext()) {
            iterator.next().setNeedToReload(true);
        }
        this.currentContainer = null;
        this.refreshList(1, (String) null, (String) null);
    }

    public final void refreshListFrom(final int startItem) {
        this.refreshList(startItem, (String) null, (String) null);
    }

    /**
     * Start items are 1-based. The long monitor is begun first so that getItem and refreshIfStale
     * hold back while this load runs. The progress dialog appears only when no container is
     * loaded, so refreshing a populated list shows none.
     */
    public final void refreshList(final int startItem, final String linkNext, final String linkPrevious) {
        this.log.debug("AbstractListPagingMechanism", "refreshList, startItem: %d", Integer.valueOf(startItem));
        this.longMonitor.begin();
        if (this.pagingActivity != null && this.showProgress) {
            // The dialog is made for the current host on first use; cancelling it cancels the load.
            if (this.dialog == null && this.getHostActivity() != null) {
                this.dialog = this.dialogFactory.createProgressDialog(this.getHostActivity(), true, null,
                        new AbstractListPagingMechanism$OnCancelListenerImpl(false, this));
            }
            if (this.showProgressWhenEmpty) {
                if (this.containers.size() == 0) {
                    this.dialogFactory.showProgressDialog(this.getHostActivity(), this.dialog);
                }
            } else if (!this.offlineModeManager.shouldDeferAuth() && this.containers.size() == 0) {
                this.dialogFactory.showProgressDialog(this.getHostActivity(), this.dialog);
            }
        }
        this.getGuiCallback().clearCancelled();
        // createQuery may return null; the request is then logged and dropped, with the long
        // monitor already begun.
        final ListQueryDto query = this.createQuery(startItem, this.pageSize, linkNext, linkPrevious);
        if (query != null) {
            this.executeQuery(query);
        } else {
            this.log.debug("AbstractListPagingMechanism", "noise, ignored, startItem: %d, nextLink: %s, prevLink: %s", startItem, linkNext, linkPrevious);
        }
    }

    /**
     * Replaces oldContainer with a non-null newContainer in both lists and returns the answer from
     * mergeContainers; a null newContainer changes nothing and returns false. The keyStack slot is
     * found with indexOf and may differ from index, which is only logged. If oldContainer is
     * missing from keyStack, neither list changes and false is returned, but the reload flag and
     * currentContainer are still updated.
     */
    private boolean updateContainer(final int index, final DescriptionContainer<T> oldContainer, final DescriptionContainer<T> newContainer) {
        boolean notifyChange = false;
        if (!newContainer.isNull()) {
            final int indexInKeyStack = this.keyStack.indexOf(oldContainer);
            if (indexInKeyStack != index) {
                this.log.debug("AbstractListPagingMechanism", "order changed, get the new one, index: %d, indexInKeyStack: %d", Integer.valueOf(index), Integer.valueOf(indexInKeyStack));
            }
            // Selection flags are copied onto the new items before the new container is placed in
            // the lists.
            this.updateSelectedFlags(newContainer);
            if (indexInKeyStack != -1) {
                this.keyStack.set(indexInKeyStack, newContainer);
                this.containers.set(index, newContainer);
                notifyChange = this.mergeContainers(oldContainer, newContainer);
            } else {
                this.log.error("AbstractListPagingMechanism", "error, data is out of sync!");
            }
            if (oldContainer.needsToReload()) {
                oldContainer.setNeedToReload(false);
            }
            // Matching by start item rather than by reference moves the fast path onto the
            // replacement.
            if (this.currentContainer != null && oldContainer.getStartItem() == this.currentContainer.getStartItem()) {
                this.currentContainer = newContainer;
            }
        }
        return notifyChange;
    }

    /**
     * Marks items in the container whose content token equals a selected item's token. Flags are
     * only set here, never cleared, and items with an empty token are skipped. For example,
     * selected tokens a and b against items a, c and one with an empty token mark one item.
     */
    private void updateSelectedFlags(final DescriptionContainer<T> container) {
        final List<String> selectedUUIDList = new ArrayList<String>();
        for (final AbstractDescriptionItem selectedItem : this.getSelectedItems()) {
            selectedUUIDList.add(selectedItem.getContentToken());
        }
        int updatedCount = 0;
        if (selectedUUIDList != null && !selectedUUIDList.isEmpty()) {
            for (final AbstractDescriptionItem item : container.getResultList()) {
                final String contentToken = item.getContentToken();
                if (!TextUtils.isEmpty(contentToken) && selectedUUIDList.indexOf(contentToken) >= 0) {
                    item.setSelected(true);
                    ++updatedCount;
                }
            }
        }
        this.log.debug("AbstractListPagingMechanism", "updateSelectedFlags set %d items as selected", updatedCount);
    }

    /**
     * After a replacement, removes other containers that start at the same item, end no later than
     * the new end, and are either awaiting reload or null. For a new 1..21, a null 1..21 or a
     * stale 1..11 is removed, while a fresh 1..11 stays.
     */
    private void purgeInvalidContainers(final DescriptionContainer<T> oldContainer, final DescriptionContainer<T> newContainer) {
        for (int loadedCount = 0; loadedCount < this.containers.size(); ++loadedCount) {
            final DescriptionContainer<T> c = this.containers.get(loadedCount);
            if (c != oldContainer && c.getStartItem() == newContainer.getStartItem() && c.getEndItem() <= newContainer.getEndItem() && (c.needsToReload() || c.isNull())) {
                this.removeContainer(c);
                this.log.debug("AbstractListPagingMechanism", "purge invalid container: index: %d", loadedCount);
            }
        }
    }

    /**
     * Removes the container from both lists and logs when either list lacked it; clearing
     * currentContainer keeps getItem from reading a removed page.
     */
    protected final void removeContainer(final DescriptionContainer<T> containerToRemove) {
        final boolean removedStack = this.keyStack.remove(containerToRemove);
        final boolean removedContainer = this.containers.remove(containerToRemove);
        if (!removedStack || !removedContainer) {
            this.log.error("AbstractListPagingMechanism", "removeContainer, oops, data out of sync, containerToRemove: %s, removedStack: %s, removedContainer: %s", containerToRemove, removedStack, removedContainer);
        }
        if (this.currentContainer == containerToRemove) {
            this.currentContainer = null;
        }
    }

    /**
     * Merges a page result under synchronization. A container with the same start and end is
     * replaced, and the merge result is returned. With the same start, a shorter result replaces
     * the old one only if that one awaits reload, and a longer non-null result always replaces it;
     * both return false. A longer null result, or a shorter one against a fresh container, is
     * passed over and the scan continues. If nothing was replaced, the container is appended to
     * both lists, flagged for selection if non-null, reported through both hooks, and false is
     * returned.
     */
    protected final synchronized boolean addContainer(final DescriptionContainer<T> newContainer) {
        this.log.debug("AbstractListPagingMechanism", "mDescriptionContainers.size: %d", this.containers.size());
        for (int i = 0; i < this.containers.size(); ++i) {
            final DescriptionContainer<T> oldContainer = this.containers.get(i);
            if (oldContainer.getStartItem() == newContainer.getStartItem() && oldContainer.getEndItem() == newContainer.getEndItem()) {
                final boolean notifyChange = this.updateContainer(i, oldContainer, newContainer);
                this.purgeInvalidContainers(oldContainer, newContainer);
                return notifyChange;
            }
            if (oldContainer.getStartItem() == newContainer.getStartItem()) {
                if (newContainer.getEndItem() < oldContainer.getEndItem()) {
                    if (oldContainer.needsToReload()) {
                        this.updateContainer(i, oldContainer, newContainer);
                        this.purgeInvalidContainers(oldContainer, newContainer);
                        return false;
                    }
                } else if (newContainer.getEndItem() > oldContainer.getEndItem()) {
                    if (!newContainer.isNull()) {
                        this.log.debug("AbstractListPagingMechanism", "new items are uploading, not null");
                        this.updateContainer(i, oldContainer, newContainer);
                        this.purgeInvalidContainers(oldContainer, newContainer);
                        return false;
                    }
                    this.log.debug("AbstractListPagingMechanism", "new items are uploading, this is the NullDescriptionContainer");
                }
            }
        }
        this.onContainerAdded(newContainer);
        this.keyStack.add(newContainer);
        this.containers.add(newContainer);
        if (!newContainer.isNull()) {
            this.updateSelectedFlags(newContainer);
        }
        this.onContainerLoaded(newContainer);
        // Only appends re-sort; a replacement keeps its existing slot.
        Collections.sort(this.containers);
        return false;
    }

    /**
     * Page numbers are 0-based, so page 3 with pageSize 20 probes position 60. A page counts as
     * cached only when a non-null container covering that position is not awaiting reload, because
     * getContainerForPosition skips null containers.
     */
    private boolean isPageCached(final int pageNumber) {
        final int pageStartPosition = this.pageSize * pageNumber;
        final DescriptionContainer<T> container = this.getContainerForPosition(pageStartPosition);
        return container != null && !container.needsToReload();
    }

    /**
     * A lookup without side effects: it tries currentContainer, then returns the first non-null
     * container in list order that covers the position, or null. Unlike getItem, it neither
     * updates currentContainer nor reorders keyStack.
     */
    protected final DescriptionContainer<T> getContainerForPosition(final int position) {
        if (this.currentContainer == null || this.currentContainer.isNull() || !this.isPositionInContainer(position, this.currentContainer)) {
            final Iterator<DescriptionContainer<T>> iterator = this.containers.iterator();
            DescriptionContainer<T> c;
            do {
                if (!iterator.hasNext()) {
                    return null;
                }
                c = iterator.next();
            } while (!this.isPositionInContainer(position, c) || c.isNull());
            return c;
        }
        return this.currentContainer;
    }

    public final int getTotalNumber() {
        return this.totalNumber;
    }

    public final int getTotalSize() {
        return this.totalNumber;
    }

    public final int getPreviousTotal() {
        return this.previousTotal.get();
    }

    /**
     * Both totals change under the previousTotal lock. For example, setting 55 over a total of 40
     * leaves getPreviousTotal at 40 and getTotalNumber at 55.
     */
    protected final void setTotalNumber(final int totalNumber) {
        synchronized (this.previousTotal) {
            this.previousTotal.set(this.totalNumber);
            this.totalNumber = totalNumber;
        }
    }

    /**
     * Compares a 0-based position with the container's 1-based range: start minus one is inclusive
     * and end minus one is exclusive. A page whose span differs from pageSize uses its result list
     * size instead. With pageSize 20, start 41, end 50 and only 7 results, positions 40 to 46
     * match. A container whose start equals its end matches only position start - 1.
     */
    protected final boolean isPositionInContainer(final int position, final DescriptionContainer<T> container) {
        boolean inContainer = false;
        final int startInclusive = container.getStartItem() - 1;
        int endExclusive = container.getEndItem() - 1;
        if (startInclusive == endExclusive && position == startInclusive) {
            return true;
        }
        if (endExclusive - startInclusive != this.pageSize && container.getResultList() != null) {
            endExclusive = startInclusive + container.getResultList().size();
        }
        if (position >= startInclusive && position < endExclusive) {
            inContainer = true;
        }
        return inContainer;
    }

    /**
     * Requests pages forward for a positive numberOfPages and backward for a negative one; 0
     * returns an empty array. Offsets accumulate, so step i moves i more pages: centre 100,
     * pageSize 20, offset 1 and 2 pages give start positions 120 then 160, which are pages 6 and
     * 8. Positions of 0 or at or beyond totalNumber are skipped and cached pages are not
     * refetched. A null query aborts the whole call with null. The returned array holds every
     * computed start position, skipped ones included.
     */
    public final int[] prefetchPages(final int centerPosition, final int startOffsetInPages, final int numberOfPages) {
        if (this.shortMonitor.isProcessing()) {
            return null;
        }
        this.shortMonitor.begin();
        this.getGuiCallback().clearCancelled();
        int direction = 0;
        final int iterations = Math.abs(numberOfPages);
        if (numberOfPages != 0) {
            // The direction is the sign of numberOfPages, either +1 or -1.
            direction = numberOfPages / iterations;
        }
        final int loopStart = Math.abs(startOffsetInPages);
        final int loopEnd = loopStart + iterations;
        final int loopLength = iterations;
        final int[] prefetchedPages = new int[loopLength];
        int lastPageNumber = centerPosition / this.pageSize;
        int lastStartPosition = centerPosition;
        for (int i = loopStart; i < loopEnd; ++i) {
            lastStartPosition += direction * i * this.pageSize;
            prefetchedPages[i - loopStart] = lastStartPosition;
            lastPageNumber += direction * i;
            final int pageNumber = lastPageNumber;
            if (lastStartPosition > 0 && lastStartPosition < this.totalNumber) {
                if (!this.isPageCached(pageNumber)) {
                    final ListQueryDto query = this.createQuery(lastStartPosition, this.pageSize, null, null);
                    if (query == null) {
                        this.log.debug("AbstractListPagingMechanism", "noise, tryToFetchLists, pageNumber: %d, startPosition: %d, currentPageNumber: %d", pageNumber, lastStartPosition, this.currentPageNumber);
                        return null;
                    }
                    this.log.debug("AbstractListPagingMechanism", "tryToFetchLists, pageNumber: %d, startPosition: %d, currentPageNumber: %d", pageNumber, lastStartPosition, this.currentPageNumber);
                    query.setAllowedCancelQuery(true);
                    this.fetchPage(query, centerPosition);
                    this.executeQuery(query);
                } else {
                    this.log.debug("AbstractListPagingMechanism", "tryToFetchLists, page already cached: %d", pageNumber);
                }
            } else {
                this.log.debug("AbstractListPagingMechanism", "tryToFetchLists, boundary exccced, startPosition: %d, totalNumber: %d", lastStartPosition, this.totalNumber);
            }
        }
        return prefetchedPages;
    }

    /**
     * Returns the 1-based first item of the page holding a 0-based position; position 45 with
     * pageSize 20 gives 41.
     */
    public final int getPageStartPosition(final int position) {
        return position / this.pageSize * this.pageSize + 1;
    }

    public final int getPositionAtOffset(final int currentPosition, final int offsetPages) {
        final int newPageNumber = currentPosition / this.pageSize;
        if (newPageNumber + offsetPages < 0 && newPageNumber + offsetPages >= this.totalNumber / this.pageSize) {
            return (newPageNumber + offsetPages < 0) ? 1 : (this.totalNumber / this.pageSize + 1);
        }
        // Gives the 1-based first item of the page offsetPages away; position 45 with offset 2 and
        // pageSize 20 gives page 4 and item 81.
        return (newPageNumber + offsetPages) * this.pageSize + 1;
    }

    /**
     * Looks at most four pages away in the chosen direction and returns the distance to the first
     * uncached page, or -1 if none is found. The forward scan stops before totalNumber / pageSize,
     * which rounds down. With 50 items and pageSize 20, only page 1 is examined from page 0, so
     * the partial page 2 is never reported.
     */
    public final int findNearestUncachedPage(final int currentPosition, final boolean forward, final int maxDistance) {
        final int currentPage = currentPosition / this.pageSize;
        final int totalPages = this.totalNumber / this.pageSize;
        if (forward) {
            for (int distance = 1; distance < 5; ++distance) {
                if (currentPage + distance >= totalPages) {
                    break;
                }
                if (!this.isPageCached(currentPage + distance)) {
                    return distance;
                }
            }
        } else {
            for (int distance = 1; distance < 5; ++distance) {
                if (currentPage - distance < 0) {
                    break;
                }
                if (!this.isPageCached(currentPage - distance)) {
                    return distance;
                }
            }
        }
        return -1;
    }

    /**
     * Starts a refresh from the container's start item when it awaits reload or is null, unless
     * the long monitor is busy. The same container is returned either way, so callers still read
     * its possibly stale items.
     */
    private DescriptionContainer<T> refreshIfStale(final DescriptionContainer<T> container) {
        if (!this.longMonitor.isProcessing() && container != null && (container.needsToReload() || container.isNull())) {
            this.refreshList(container.getStartItem(), (String) null, (String) null);
        }
        return container;
    }

    /**
     * Resolves a 0-based position and, unlike peekItem, updates paging state. It records the page
     * number, makes the found container current, moves it to the end of keyStack, stamps its
     * access time and refreshes it when stale. When no usable container covers the position and no
     * load is running, the page holding it is requested if isPageAvailable allows. Null is
     * returned until that page arrives.
     */
    public final T getItem(final int position) {
        int newPageNumber = position / this.pageSize;
        // A move to page 0 from more than one page away keeps the previous page number; for
        // example, from page 5, position 3 leaves currentPageNumber at 5.
        if (newPageNumber <= 0 && Math.abs(this.currentPageNumber - newPageNumber) > 1) {
            newPageNumber = this.currentPageNumber;
        }
        this.currentPageNumber = newPageNumber;
        DescriptionContainer<T> container;
        if (this.currentContainer == null || this.currentContainer.isNull() || !this.isPositionInContainer(position, this.currentContainer)) {
            final Iterator<DescriptionContainer<T>> iterator = this.containers.iterator();
            while (true) {
                if (iterator.hasNext()) {
                    container = iterator.next();
                    if (!this.isPositionInContainer(position, container)) {
                        continue;
                    }
                    // A null container is accepted only while a load is running. It then becomes
                    // current, the item lookup below skips it, and null is returned.
                    if (!container.isNull() || this.longMonitor.isProcessing()) {
                        this.keyStack.remove(container);
                        this.keyStack.add(container);
                        this.currentContainer = container;
                        container.updateLastAccessTimeStamp(System.currentTimeMillis());
                        container = this.refreshIfStale(this.currentContainer);
                        break;
                    }
                    continue;
                }
                // No loaded container holds the position (or only a placeholder does): request its page
                if (!this.longMonitor.isProcessing()) {
                    // This equals getPageStartPosition minus nothing further: position 45 with
                    // pageSize 20 requests item 41.
                    final int pageStart = position / this.pageSize * this.pageSize + 1;
                    if (this.isPageAvailable(pageStart)) {
                        this.refreshList(pageStart, (String) null, (String) null);
                    }
                }
                container = null;
                break;
            }
        } else {
            container = this.refreshIfStale(this.currentContainer);
        }
        if (container != null && !container.isNull()) {
            final List<T> list = container.getResultList();
            // Converts the position to an index within the page; start 21 and position 25 give
            // index 4. A negative index is clamped to 0, and an index at or past the list end
            // returns null.
            int index = position - (container.getStartItem() - 1);
            if (index < 0) {
                index = 0;
            }
            if (index < list.size()) {
                return list.get(index);
            }
        }
        return null;
    }

    /**
     * Uses the same item arithmetic as getItem but goes through getContainerForPosition, so it
     * never requests pages or changes currentContainer, keyStack or currentPageNumber.
     */
    public final T peekItem(final int position) {
        final DescriptionContainer<T> container = this.getContainerForPosition(position);
        if (container != null && !container.isNull()) {
            final List<T> list = container.getResultList();
            int index = position - (container.getStartItem() - 1);
            if (index < 0) {
                index = 0;
            }
            if (index < list.size()) {
                return list.get(index);
            }
        }
        return null;
    }

    /**
     * Clears the static main-menu flag only when the host is a MainMenuActivity.
     */
    public void clearMainMenuFlag() {
        if (this.getHostActivity() instanceof MainMenuActivity) {
            MainMenuActivity.mainMenuFlag = false;
        }
    }

    /**
     * Adds or removes the item by equals without storing duplicates, and always sets the item's
     * own flag to match, even when the list did not change.
     */
    public final synchronized void setItemSelected(final T item, final boolean selected) {
        this.log.debug("AbstractListPagingMechanism", "setSelectedItem.called, mSelectedList.size: %d", this.selectedItems.size());
        final boolean contained = this.selectedItems.contains(item);
        if (selected) {
            if (!contained) {
                this.selectedItems.add(item);
            }
        } else if (contained) {
            this.selectedItems.remove(item);
        }
        item.setSelected(selected);
    }

    /**
     * Unflags each stored item before emptying the list.
     */
    public final synchronized void clearSelection() {
        this.log.debug("AbstractListPagingMechanism", "clearSelectedItem.called");
        for (final T item : this.selectedItems) {
            item.setSelected(false);
        }
        this.selectedItems.clear();
    }

    /**
     * Besides answering, this rewrites the item's flag to match list membership; a null item gives
     * false.
     */
    public final boolean isItemSelected(final T item) {
        boolean selected = false;
        if (item != null) {
            if (this.selectedItems.contains(item)) {
                item.setSelected(true);
                selected = true;
            } else {
                item.setSelected(false);
            }
        }
        return selected;
    }

    /**
     * Returns a copy, so callers may change it without touching the selection.
     */
    public final List<T> getSelectedItems() {
        final List<T> items = new ArrayList<T>();
        items.addAll(this.selectedItems);
        return items;
    }

    public final int getSelectedCount() {
        return this.selectedItems.size();
    }

    /**
     * Asks each non-null container in list order and returns the first answer other than -1, or -1
     * when no container knows the item.
     */
    public final int getItemPosition(final T item) {
        int position = -1;
        for (final DescriptionContainer<T> container : this.containers) {
            if (!container.isNull()) {
                position = container.getItemPosition(item);
                if (position != -1) {
                    break;
                }
            }
        }
        return position;
    }

    /**
     * Returns null here; the method is not final, so a subclass can supply links.
     */
    public String[] getPageLinks(final int position) {
        return null;
    }

    public final void setLoading(final boolean loading) {
        this.loading = loading;
    }

    /**
     * Returns LEFT_EDGE for the first position of a page and RIGHT_EDGE for pageStart + pageSize -
     * 2, the page's last 0-based position. With pageSize 20, position 20 is LEFT_EDGE, 39 is
     * RIGHT_EDGE and 30 is OTHER.
     */
    public final AbstractListPagingMechanism.PositionType getPositionType(final int position) {
        final int pageStart = this.getPageStartPosition(position);
        AbstractListPagingMechanism.PositionType type;
        if (pageStart == position + 1) {
            type = AbstractListPagingMechanism.PositionType.LEFT_EDGE;
        } else if (position + 2 - this.pageSize == pageStart) {
            type = AbstractListPagingMechanism.PositionType.RIGHT_EDGE;
        } else {
            type = AbstractListPagingMechanism.PositionType.OTHER;
        }
        return type;
    }

    /**
     * Loads the page holding the position just before the item. An item that is not found (-1) or
     * sits at position 0 gives -1 without loading. An item at position 40 with pageSize 20 loads
     * from 21 and returns 21.
     */
    public final int getPreviousPageStart(final T item) {
        final int position = this.getItemPosition(item) - 1;
        if (position >= 0) {
            return this.loadPageContaining(position);
        }
        return -1;
    }

    /**
     * Refreshes from the page's 1-based start and returns that start; the method is not final, so
     * a subclass may load differently.
     */
    public int loadPageContaining(final int position) {
        final int newPositionStart = this.getPageStartPosition(position);
        this.refreshList(newPositionStart, (String) null, (String) null);
        return newPositionStart;
    }

    /**
     * Where a position sits in its page: first, last, or in between.
     */
    public enum PositionType {
        LEFT_EDGE, RIGHT_EDGE, OTHER
    }

    /**
     * May return null; refreshList then drops the request, and prefetchPages aborts with null.
     */
    protected abstract ListQueryDto createQuery(final int startItem, final int count, final String linkNext, final String linkPrevious);

    protected abstract void executeQuery(final ListQueryDto query);

    protected abstract void fetchPage(final ListQueryDto query, final int position);

    /**
     * Its result becomes the return value of addContainer when a container with the same range is
     * replaced.
     */
    protected abstract boolean mergeContainers(final DescriptionContainer<T> oldContainer, final DescriptionContainer<T> newContainer);

    protected abstract void onContainerAdded(final DescriptionContainer<T> container);

    protected abstract void onContainerLoaded(final DescriptionContainer<T> container);

    /**
     * Gates getItem's automatic request for a page start that no container covers.
     */
    protected abstract boolean isPageAvailable(final int startItem);

    public abstract void onStartLoading();

    public abstract int getLoadedCount();

    public abstract void onLoadStarted();

    public abstract void onLoadFinished();

    public abstract void onRefreshStarted();

    public abstract void onRefreshFinished();

    /**
     * Called by the cancel listener when the progress dialog is cancelled.
     */
    protected abstract void cancelLoad();

    /**
     * Must be non-null whenever refreshList or prefetchPages runs, because both call
     * clearCancelled on it.
     */
    public abstract AbstractListGuiCallback<DescriptionContainer<T>> getGuiCallback();

    public abstract boolean hasMorePages();

    public abstract boolean isListEmpty();
}
