/*
 * Chooses which menu resource to inflate for a list or a selection, and then shows or hides single
 * items in that menu. The choice rests on lookup-name strings such as "ALBUMS" or
 * "PICTURE_SHARE_BY_ME", on the types of the selected description items, and on flags read from
 * ApiConfigManager. prepareMenu is the main path: it either rebuilds the menu through
 * inflateMenuForItem, or resets visibility and narrows it, passing multi-item selections to
 * applyVisibilityForQuery. Most branches first show or hide everything and then switch single ids
 * on or off. The collection check from canAllowItemActions runs last in each path, so it overrides
 * anything turned on before it.
 */
package com.bridato.syncdrive.android.ui.util;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.gui.description.TypeRecognized;
import com.bridato.syncdrive.android.model.gui.description.dto.AbstractDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DocumentDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.FolderDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.MovieDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.NotSupportedDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.RepositoryDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongGroupsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.VideoCollectionsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.fragments.QueryLogicHelper;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.views.Files;

import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A single shared instance serves every caller and keeps no per-menu state: each method works only
 * on the Menu it is given, the injected helpers and the restriction flag read in the constructor.
 */
@Singleton
public class FragmentMenuHelper {

    // menu item ids whose visibility can be toggled as a group
    private static final int[] allMenuItemIds =
            { R.id.id_0395, R.id.menu_item_delete, R.id.menu_item_remove_from_playlist, R.id.menu_item_download, R.id.menu_item_details, R.id.id_0399, R.id.id_03bd,
                    R.id.id_0398, R.id.id_03bb, R.id.id_03b7, R.id.id_039d, R.id.id_03ba, R.id.id_03c4, R.id.id_03d8,
                    R.id.id_039e, R.id.id_03c9, R.id.id_03c3, R.id.id_03c2, R.id.id_03c7, R.id.id_03c5, R.id.id_039a,
                    R.id.id_03c6 };

    // menu item ids hidden for bulk selections
    private static final int[] hideableMenuItemIds =
            { R.id.id_0395, R.id.menu_item_delete, R.id.menu_item_remove_from_playlist, R.id.id_0399, R.id.id_03bd, R.id.id_0398, R.id.id_03bb,
                    R.id.id_03b7, R.id.id_039d, R.id.id_03c3, R.id.id_03c2, R.id.id_03c7, R.id.id_039a, R.id.id_03c6 };

    /**
     * Sorts lookup names into query families (songs, albums, shared with me and so on); which
     * branch of prepareMenu and applyVisibilityForQuery runs depends on its answers.
     */
    private final QueryLogicHelper queryLogicHelper;

    /**
     * Passed on to the Files viewer checks when a document menu is inflated.
     */
    private final TypeRecognized typeRecognized;

    /**
     * Passed by prepareMenu into inflateMenuForItem, which takes its own context argument.
     */
    private final Context context;

    /**
     * Its share menu, share link and collection flags are read again on every call, so a
     * configuration change takes effect the next time a menu is prepared.
     */
    private final ApiConfigManager apiConfigManager;

    /**
     * Unlike the other flags, this one is read only once, in the constructor; as the class is a
     * singleton, isShareAllowed keeps using that first value for the life of the instance.
     */
    private final boolean shareRestricted;

    @Inject
    public FragmentMenuHelper(QueryLogicHelper queryLogicHelper, TypeRecognized typeRecognized,
            Context context, Log log, ApiConfigManager apiConfigManager) {
        this.queryLogicHelper = queryLogicHelper;
        this.typeRecognized = typeRecognized;
        this.context = context;
        this.apiConfigManager = apiConfigManager;
        // Reads through the field assigned just above, so it has to stay after that assignment or
        // the field would still be null.
        shareRestricted = this.apiConfigManager.isShareRestricted();
    }

    /**
     * Identifies and returns a menu resourceId for specific type of dto One activity can contain
     * multiple types of dto's so we have to modify the menu in order not to allow certain actions
     * for some lists
     * 
     * @param type - the type of selected item dto
     * @return the menu resource id, or -1 if there is none
     */
    public static int getMenuResourceId(String type, int selectedNumber,
            boolean hasAllGenericMenuOptions) {
        // Stays -1 when no branch matches, including for a null type, because every check calls
        // equals on a string literal.
        int menuResourceId = -1;
        // With generic options turned on, the song, album, picture and movie types in this block
        // are skipped and end at -1, since none of them appears in the second chain. For example
        // "PICTURE" gives pictures_with_specific_timeline_0038 when the flag is false but -1 when
        // it is true.
        if (!hasAllGenericMenuOptions) {
            // For the four song types that check the count, any selectedNumber other than 1 leaves
            // -1, so "SONG" with 3 selected items gets no menu; every other type ignores the
            // count.
            if ("SONG".equals(type)) {
                // construct the menu according to the number of selected items
                if (1 == selectedNumber) {
                    menuResourceId = R.menu.song_004d;
                }
            } else if ("SONG_WITH_SPECIFIC_ALBUM".equals(type)) {
                if (1 == selectedNumber) {
                    menuResourceId = R.menu.song_with_specific_album_004b;
                }
            } else if ("SONG_WITH_SPECIFIC_ARTIST".equals(type)) {
                if (1 == selectedNumber) {
                    menuResourceId = R.menu.song_with_specific_artist_004c;
                }
            } else if ("SONG_WITH_SPECIFIC_GENRE".equals(type)) {
                if (1 == selectedNumber) {
                    menuResourceId = R.menu.song_with_specific_genre_004e;
                }
            } else if ("SONG_WITH_SPECIFIC_PLAYLIST".equals(type)) {
                // Playlist songs get a menu whatever the selection count, unlike the song types
                // above.
                menuResourceId = R.menu.song_with_specific_playlist_0050;
            } else if ("ALBUMS".equals(type)) {
                menuResourceId = R.menu.albums_0002;
            } else if ("ARTISTS".equals(type)) {
                menuResourceId = R.menu.artists_0004;
            } else if ("GENRES".equals(type)) {
                menuResourceId = R.menu.genres_0029;
            } else if ("PLAYLISTS".equals(type)) {
                menuResourceId = R.menu.playlists_003c;
            } else if ("SONG_FAVORITES".equals(type)) {
                menuResourceId = R.menu.song_favorites_0023;
            } else if ("PICTURE".equals(type) || "PICTURES_WITH_SPECIFIC_TIMELINE".equals(type)) {
                menuResourceId = R.menu.pictures_with_specific_timeline_0038;
            } else if ("PICTURE_FAVORITES".equals(type)) {
                menuResourceId = R.menu.picture_favorites_0033;
            } else if ("PICTURE_ALBUMS".equals(type)) {
                menuResourceId = R.menu.picture_albums_0030;
            } else if ("PICTURES_WITH_SPECIFIC_ALBUM".equals(type)) {
                menuResourceId = R.menu.pictures_with_specific_album_003a;
            } else if ("MOVIE".equals(type) || "MOVIES_WITH_SPECIFIC_TIMELINE".equals(type)) {
                menuResourceId = R.menu.movies_with_specific_timeline_0059;
            }
        }
        // This chain runs whatever hasAllGenericMenuOptions is; its type strings do not overlap
        // with the first block, so at most one assignment happens per call.
        if ("VIDEO_FAVORITES".equals(type)) {
            menuResourceId = R.menu.video_favorites_0052;
        } else if ("COLLECTIONS".equals(type)) {
            menuResourceId = R.menu.collections_0055;
        } else if ("MOVIES_WITH_SPECIFIC_COLLECTION".equals(type)) {
            menuResourceId = R.menu.movies_with_specific_collection_005c;
        } else if ("MONTH_TIMELINE_IMAGES".equals(type)) {
            menuResourceId = R.menu.month_timeline_images_0036;
        } else if ("MONTH_TIMELINE_VIDEOS".equals(type)) {
            menuResourceId = R.menu.month_timeline_videos_0057;
        } else if ("ALL".equals(type)) {
            menuResourceId = R.menu.all_0026;
        } else if ("DOCUMENT".equals(type)) {
            menuResourceId = R.menu.document_0014;
        } else if ("DOCUMENT_FAVORITES".equals(type)) {
            menuResourceId = R.menu.document_favorites_0012;
        } else if ("PICTURE_SELECTED".equals(type) || "VIDEO_SELECTED".equals(type)
                || "SONG_SELECTED".equals(type) || "DOCUMENT_SELECTED".equals(type)
                || "PICTURE_ALBUMS_SELECTED".equals(type)
                || "VIDEO_PLAYLIST_SELECTED".equals(type)
                || "SONG_PLAYLIST_SELECTED".equals(type) || "FOLDERS_SELECTED".equals(type)) {
            // All eight selected-list types share one menu resource.
            menuResourceId = R.menu.folders_selected_0017;
        } else if ("VIDEO_WITH_SPECIFIC_PLAYLIST_SELECTED".equals(type)) {
            // The three specific "_SELECTED" types reuse a list resource;
            // "SONG_WITH_SPECIFIC_PLAYLIST_SELECTED", for instance, returns the same id as
            // "SONG_WITH_SPECIFIC_PLAYLIST" from the first block.
            menuResourceId = R.menu.movies_with_specific_collection_005c;
        } else if ("PICTURE_WITH_SPECIFIC_ALBUM_SELECTED".equals(type)) {
            menuResourceId = R.menu.pictures_with_specific_album_003a;
        } else if ("SONG_WITH_SPECIFIC_PLAYLIST_SELECTED".equals(type)) {
            menuResourceId = R.menu.song_with_specific_playlist_0050;
        } else if ("PICTURE_SHARE_BY_ME".equals(type) || "VIDEO_SHARE_BY_ME".equals(type)
                || "SONG_SHARE_BY_ME".equals(type) || "DOCUMENT_SHARE_BY_ME".equals(type)
                || "FOLDERS_SHARE_BY_ME".equals(type)
                || "PICTURE_ALBUMS_SHARE_BY_ME".equals(type)
                || "VIDEO_PLAYLIST_SHARE_BY_ME".equals(type)
                || "SONG_PLAYLIST_SHARE_BY_ME".equals(type)
                || "FILES_WITH_SPECIFIC_FOLDER_SHARE_BY_ME".equals(type)
                || "PICTURE_WITH_SPECIFIC_ALBUM_SHARE_BY_ME".equals(type)
                || "VIDEO_WITH_SPECIFIC_PLAYLIST_SHARE_BY_ME".equals(type)
                || "SONG_WITH_SPECIFIC_PLAYLIST_SHARE_BY_ME".equals(type)) {
            // Every share-by-me variant, whether a top-level list or the contents of a folder,
            // album or playlist, maps to this one resource.
            menuResourceId = R.menu.song_with_specific_playlist_share_by_me_001a;
        } else if ("PICTURE_SHRE_WITH_ME".equals(type) || "VIDEO_SHRE_WITH_ME".equals(type)
                || "SONG_SHRE_WITH_ME".equals(type) || "DOCUMENT_SHRE_WITH_ME".equals(type)
                || "FOLDERS_SHRE_WITH_ME".equals(type)
                || "PICTURE_ALBUMS_SHRE_WITH_ME".equals(type)
                || "VIDEO_PLAYLIST_SHRE_WITH_ME".equals(type)
                || "SONG_PLAYLIST_SHRE_WITH_ME".equals(type)
                || "FILES_WITH_SPECIFIC_FOLDER_SHRE_WITH_ME".equals(type)
                || "PICTURE_WITH_SPECIFIC_ALBUM_SHRE_WITH_ME".equals(type)
                || "VIDEO_WITH_SPECIFIC_PLAYLIST_SHRE_WITH_ME".equals(type)
                || "SONG_WITH_SPECIFIC_PLAYLIST_SHRE_WITH_ME".equals(type)) {
            // The shared-with-me variants likewise map to one resource; matching is exact, so only
            // these literal spellings hit this branch.
            menuResourceId = R.menu.song_with_specific_playlist_shre_with_me_0040;
        } else if ("CONTACTS_SHRE_WITH_ME".equals(type)) {
            // Contacts and groups shared with me both map to the same contacts resource.
            menuResourceId = R.menu.contacts_shre_with_me_0016;
        } else if ("GROUPS_SHRE_WITH_ME".equals(type)) {
            menuResourceId = R.menu.contacts_shre_with_me_0016;
        }
        return menuResourceId;
    }

    /**
     * Inflates the menu for a single selected item.
     * 
     * @return false if the item type offers no menu for the given selection number
     */
    @Deprecated
    public final boolean inflateMenuForItem(Log log, String currentLookupName, Context context,
            Files files, Menu menu, MenuInflater menuInflater, DescriptionItem dto,
            int selectedNumber) {
        // The instanceof checks run in this order, so a dto that is an instance of more than one
        // of these types takes the first matching branch.
        if (dto instanceof DocumentDescriptionItem) {
            menuInflater.inflate(R.menu.document_0014, menu);
            // The extension picks the viewer check: a non-empty extension uses
            // hasViewerForMimeType, and a null or empty one uses hasViewerForMimeTypeUnchecked. In
            // both cases configureContextMenu adjusts the document menu only when no viewer is
            // found for the mime type.
            String extension = dto.getExtension();
            if (extension != null && extension.length() > 0) {
                if (!Files.hasViewerForMimeType(log, dto.getMimeType(), context, typeRecognized, false)) {
                    files.configureContextMenu(dto, menu, false);
                }
            } else {
                if (!Files.hasViewerForMimeTypeUnchecked(log, dto.getMimeType(), context,
                        typeRecognized, false)) {
                    files.configureContextMenu(dto, menu, false);
                }
            }
        } else if (dto instanceof SongDescriptionItem) {
            // Only counts 1 and 2 are handled: 1 inflates the menu, 2 returns false, and any other
            // count, such as 0 or 3, inflates nothing yet still returns true. The picture, movie,
            // unsupported and three of the song group branches follow the same pattern.
            if (1 == selectedNumber) {
                menuInflater.inflate(R.menu.song_004d, menu);
            } else if (2 == selectedNumber) {
                return false;
            }
        } else if (dto instanceof FolderDescriptionItem) {
            menuInflater.inflate(R.menu.menu_0028, menu);
        } else if (dto instanceof SongGroupsDescriptionItem) {
            // Song groups are told apart by the lookup name, not by the dto; a lookup name other
            // than these four inflates nothing and returns true, and PLAYLISTS ignores the count.
            if ("ALBUMS".equals(currentLookupName)) {
                if (1 == selectedNumber) {
                    menuInflater.inflate(R.menu.albums_0002, menu);
                } else if (2 == selectedNumber) {
                    return false;
                }
            } else if ("ARTISTS".equals(currentLookupName)) {
                if (1 == selectedNumber) {
                    menuInflater.inflate(R.menu.artists_0004, menu);
                } else if (2 == selectedNumber) {
                    return false;
                }
            } else if ("GENRES".equals(currentLookupName)) {
                if (1 == selectedNumber) {
                    menuInflater.inflate(R.menu.genres_0029, menu);
                } else if (2 == selectedNumber) {
                    return false;
                }
            } else if ("PLAYLISTS".equals(currentLookupName)) {
                menuInflater.inflate(R.menu.playlists_003c, menu);
            }
        } else if (dto instanceof PictureDescriptionItem) {
            if (1 == selectedNumber) {
                menuInflater.inflate(R.menu.playlists_0032, menu);
            } else if (2 == selectedNumber) {
                return false;
            }
        } else if (dto instanceof MovieDescriptionItem) {
            if (1 == selectedNumber) {
                menuInflater.inflate(R.menu.menu_005a, menu);
            } else if (2 == selectedNumber) {
                return false;
            }
        } else if (dto instanceof NotSupportedDescriptionItem) {
            if (1 == selectedNumber) {
                menuInflater.inflate(R.menu.all_0026, menu);
            } else if (2 == selectedNumber) {
                return false;
            }
        } else if (dto != null) {
            menuInflater.inflate(R.menu.menu_0051, menu);
            files.configureContextMenu(dto, menu, true);
        }
        // Also reached when nothing was inflated, so true alone does not tell a caller that the
        // menu has items.
        return true;
    }

    /**
     * The method contains all the logic we need in order to hide/display each menu item in the long
     * press contextual action bar.
     * 
     * @param menu
     * @param dto
     */
    public final <T extends AbstractDescriptionItem> void prepareMenu(Log log, Menu menu,
            String currentLookupName, List<T> dto, MenuInflater menuInflater, Files files,
            int selectedNumber) {
        if (null == menu) {
            return;
        }
        // Nothing changes unless the helper allows this lookup name in offline mode; otherwise the
        // menu is left exactly as the caller built it.
        if (queryLogicHelper.isAllowedInOfflineMode(currentLookupName)) {
            // The three flags are exclusive, and a null list counts as none selected, so
            // dto.size() is never read on null. selectedNumber plays no part in them; it only
            // reaches inflateMenuForItem.
            final boolean noItemSelected = (dto == null || 0 == dto.size());
            final boolean oneItemSelected = (dto != null && 1 == dto.size());
            final boolean moreThanOneItemSelected = (dto != null && dto.size() > 1);
            final boolean isEmptyQuery = "ALL".equals(currentLookupName);
            final boolean isFolderSelectedQuery =
                    "FILE_WITH_SPECIFIC_FOLDER_SELECTED".equals(currentLookupName);

            // For the "ALL" list and a folder's selected files, the menu is rebuilt rather than
            // adjusted; with nothing selected it stays cleared and therefore empty.
            if (isFolderSelectedQuery || isEmptyQuery) {
                menu.clear();
                if (oneItemSelected) {
                    // The cast needs the first element to be a DescriptionItem; any other
                    // AbstractDescriptionItem throws ClassCastException here. The boolean result
                    // is ignored.
                    inflateMenuForItem(log, currentLookupName, context, files, menu, menuInflater,
                            (DescriptionItem) dto.get(0), selectedNumber);
                    // Inside a folder selection id_0398 and id_0399 are hidden every time; in
                    // "ALL" they are hidden only when canAllowItemActions finds a blocking
                    // collection type.
                    if (isFolderSelectedQuery || !canAllowItemActions(dto)) {
                        setItemVisible(menu, R.id.id_0398, false);
                        setItemVisible(menu, R.id.id_0399, false);
                    }
                } else if (moreThanOneItemSelected) {
                    // Several items in "ALL" get the all_0026 menu, then the same per-query rules
                    // as multi-selections elsewhere.
                    menuInflater.inflate(R.menu.all_0026, menu);
                    applyVisibilityForQuery(menu, currentLookupName, dto);
                }
            } else {
                // show all items and then depending on the cases that we have implemented below
                // these are cleared
                for (int i = 0; i < menu.size(); i++) {
                    // Without this reset, items hidden while an earlier selection was handled
                    // would stay hidden, since most branches below only hide; a null entry is
                    // skipped.
                    final MenuItem item = menu.getItem(i);
                    if (item != null) {
                        item.setVisible(true);
                    }
                }
                // With nothing selected every item ends hidden, undoing the reset above.
                if (noItemSelected) {
                    hideAllItems(menu);
                } else if (oneItemSelected) { // single item selected
                    // The two helper checks come first, so the exact string comparisons below are
                    // reached only for lookup names both helpers reject.
                    if (queryLogicHelper.isShareByMeQuery(currentLookupName)) {
                        hideAllItems(menu);
                        // Share-by-me keeps id_03bd and details; the share-with-me branch keeps
                        // details, id_03d0 and id_03bc.
                        setItemVisible(menu, R.id.id_03bd, true);
                        setItemVisible(menu, R.id.menu_item_details, true);
                    } else if (queryLogicHelper.isShareWithMeQuery(currentLookupName)) {
                        hideAllItems(menu);
                        setItemVisible(menu, R.id.menu_item_details, true);
                        setItemVisible(menu, R.id.id_03d0, true);
                        setItemVisible(menu, R.id.id_03bc, true);
                    } else if ("FILES_WITH_SPECIFIC_FOLDER_SHRE_WITH_ME".equals(
                            currentLookupName)) {
                        hideAllItems(menu);
                        setItemVisible(menu, R.id.menu_item_details, true);
                        setItemVisible(menu, R.id.id_03d0, true);
                    } else if ("FILES_WITH_SPECIFIC_FOLDER_SHARE_BY_ME".equals(currentLookupName)
                            || "PICTURE_WITH_SPECIFIC_ALBUM_SHARE_BY_ME".equals(
                                    currentLookupName)
                            || "VIDEO_WITH_SPECIFIC_PLAYLIST_SHARE_BY_ME".equals(
                                    currentLookupName)
                            || "SONG_WITH_SPECIFIC_PLAYLIST_SHARE_BY_ME".equals(
                                    currentLookupName)) {
                        hideAllItems(menu);
                        setItemVisible(menu, R.id.menu_item_details, true);
                    } else if ("VIDEO_WITH_SPECIFIC_PLAYLIST_SELECTED".equals(currentLookupName)) {
                        hideAllItems(menu);
                        setItemVisible(menu, R.id.menu_item_detail, true);
                        setItemVisible(menu, R.id.menu_item_download, true);
                        setItemVisible(menu, R.id.id_0395, true);
                        setItemVisible(menu, R.id.menu_item_remove_from_playlist, true);
                        setItemVisible(menu, R.id.menu_item_details, true);
                        setItemVisible(menu, R.id.menu_item_delete, true);
                    } else if ("PICTURE_WITH_SPECIFIC_ALBUM_SELECTED".equals(currentLookupName)) {
                        hideAllItems(menu);
                        setItemVisible(menu, R.id.menu_item_download, true);
                        setItemVisible(menu, R.id.id_0395, true);
                        setItemVisible(menu, R.id.menu_item_remove_from_playlist, true);
                        setItemVisible(menu, R.id.menu_item_details, true);
                        setItemVisible(menu, R.id.menu_item_delete, true);
                    } else if (!"SONG_WITH_SPECIFIC_PLAYLIST_SELECTED".equals(currentLookupName)) {
                        // In these four lists id_0399 and id_0398 are always hidden. Elsewhere
                        // id_0399 follows the share menu or share link flag and id_0398 the share
                        // link flag alone: share menu on and link off shows id_0399 and hides
                        // id_0398.
                        if ("PICTURES_WITH_SPECIFIC_ALBUM".equals(currentLookupName)
                                || "MOVIES_WITH_SPECIFIC_COLLECTION".equals(currentLookupName)
                                || "SONG_WITH_SPECIFIC_PLAYLIST".equals(currentLookupName)
                                || "ARTISTS".equals(currentLookupName)) {
                            setItemVisible(menu, R.id.id_0399, false);
                            setItemVisible(menu, R.id.id_0398, false);
                        } else {
                            applyItemVisibility(menu, R.id.id_0399);
                            setItemVisibilityByConfig(menu, R.id.id_0398);
                        }
                    }
                    // Runs after every single-item branch, so it can hide id_0399 and id_0398 even
                    // where a branch just made them visible.
                    if (!canAllowItemActions(dto)) {
                        setItemVisible(menu, R.id.id_0399, false);
                        setItemVisible(menu, R.id.id_0398, false);
                    }

                } else if (moreThanOneItemSelected) { // multiple items selected
                    // Here the list holds at least two items.
                    applyVisibilityForQuery(menu, currentLookupName, dto);
                }
            }
        }
    }

    /**
     * The item is shown when either the share menu or share link flag is set. For example, menu off and link on gives
     * visible, and both off gives hidden.
     */
    public final void applyItemVisibility(Menu menu, int itemId) {
        if (apiConfigManager.isShareMenuEnabled() || apiConfigManager.isShareLinkEnabled()) {
            setItemVisible(menu, itemId, true);
        } else {
            setItemVisible(menu, itemId, false);
        }
    }

    /**
     * This always acts on item 2131559320, whatever itemId is passed. Every caller shown passes
     * that id. The item is visible only when the share link flag is set.
     */
    public final void setItemVisibilityByConfig(Menu menu, int itemId) {
        if (apiConfigManager.isShareLinkEnabled()) {
            setItemVisible(menu, R.id.id_0398, true);
        } else {
            setItemVisible(menu, R.id.id_0398, false);
        }
    }

    /**
     * Method for hiding/showing menu items according to specific query types
     * 
     * @param menu
     * @param currentLookupName
     * @param dto
     */
    private <T extends AbstractDescriptionItem> void applyVisibilityForQuery(Menu menu,
            String currentLookupName, List<T> dto) {

        // Branch order matters: the helper family checks run before the exact lookup-name strings,
        // so a name claimed by an earlier family never reaches a later branch. Every branch except
        // the two that call showAllItems starts from a fully hidden menu and switches single items
        // back on.
        if (queryLogicHelper.isAlbumsQuery(currentLookupName)) {
            hideAllItems(menu);
            applyItemVisibility(menu, R.id.id_0399);
            setItemVisibilityByConfig(menu, R.id.id_0398);
            setItemVisible(menu, R.id.id_03c9, true);
            setItemVisible(menu, R.id.id_0395, true);
            setItemVisible(menu, R.id.menu_item_download, true);
        } else if (queryLogicHelper.isSongQuery(currentLookupName)) {
            hideAllItems(menu);
            applyItemVisibility(menu, R.id.id_0399);
            setItemVisibilityByConfig(menu, R.id.id_0398);
            setItemVisible(menu, R.id.id_03d6, true);
            setItemVisible(menu, R.id.id_0397, true);
            setItemVisible(menu, R.id.menu_item_delete, true);
            setItemVisible(menu, R.id.id_0395, true);
            setItemVisible(menu, R.id.id_03bb, true);
            setItemVisible(menu, R.id.id_03b7, true);
            setItemVisible(menu, R.id.menu_item_download, true);
        } else if (queryLogicHelper.isMusicBrowseQuery(currentLookupName)) {
            hideAllItems(menu);
            // For "ARTISTS" id_0399 and id_0398 stay hidden from hideAllItems, matching the
            // single-selection rule for that list in prepareMenu.
            if (!"ARTISTS".equals(currentLookupName)) {
                applyItemVisibility(menu, R.id.id_0399);
                setItemVisibilityByConfig(menu, R.id.id_0398);
            }
            setItemVisible(menu, R.id.id_0397, true);
            setItemVisible(menu, R.id.menu_item_delete, true);
            setItemVisible(menu, R.id.id_03c3, true);
            setItemVisible(menu, R.id.id_0395, true);
            setItemVisible(menu, R.id.menu_item_download, true);
        } else if (queryLogicHelper.isFavoritesQuery(currentLookupName)) {
            hideAllItems(menu);
            setItemVisible(menu, R.id.id_0397, true);
            setItemVisible(menu, R.id.menu_item_delete, true);
            setItemVisible(menu, R.id.menu_item_remove_from_playlist, true);
            setItemVisible(menu, R.id.id_03c3, true);
            setItemVisible(menu, R.id.id_0395, true);
            setItemVisible(menu, R.id.id_03bb, true);
            setItemVisible(menu, R.id.menu_item_download, true);
        } else if ("FILES_WITH_SPECIFIC_FOLDER_SHRE_WITH_ME".equals(currentLookupName)
                || "PICTURE_WITH_SPECIFIC_ALBUM_SHRE_WITH_ME".equals(currentLookupName)
                || "VIDEO_WITH_SPECIFIC_PLAYLIST_SHRE_WITH_ME".equals(currentLookupName)
                || "SONG_WITH_SPECIFIC_PLAYLIST_SHRE_WITH_ME".equals(currentLookupName)) {
            hideAllItems(menu);
            setItemVisible(menu, R.id.id_03d0, true);
        } else if ("FILES_WITH_SPECIFIC_FOLDER_SHARE_BY_ME".equals(currentLookupName)
                || "PICTURE_WITH_SPECIFIC_ALBUM_SHARE_BY_ME".equals(currentLookupName)
                || "VIDEO_WITH_SPECIFIC_PLAYLIST_SHARE_BY_ME".equals(currentLookupName)
                || "SONG_WITH_SPECIFIC_PLAYLIST_SHARE_BY_ME".equals(currentLookupName)) {
            // When reached, several selected share-by-me items inside a folder, album or playlist
            // leave every item hidden.
            hideAllItems(menu);
        } else if (queryLogicHelper.isShareWithMeQuery(currentLookupName)) {
            hideAllItems(menu);
            setItemVisible(menu, R.id.id_03d0, true);
            setItemVisible(menu, R.id.id_03bc, true);
        } else if (queryLogicHelper.isShareByMeQuery(currentLookupName)) {
            hideAllItems(menu);
            setItemVisible(menu, R.id.id_03bd, true);
        } else if ("PICTURE_WITH_SPECIFIC_ALBUM_SELECTED".equals(currentLookupName)
                || "VIDEO_WITH_SPECIFIC_PLAYLIST_SELECTED".equals(currentLookupName)
                || "SONG_WITH_SPECIFIC_PLAYLIST_SELECTED".equals(currentLookupName)) {
            hideAllItems(menu);
            setItemVisible(menu, R.id.menu_item_download, true);
            setItemVisible(menu, R.id.id_0395, true);
            setItemVisible(menu, R.id.menu_item_remove_from_playlist, true);
            setItemVisible(menu, R.id.menu_item_delete, true);
        } else if ("FILE_WITH_SPECIFIC_FOLDER_SELECTED".equals(currentLookupName)) {
            // Unlike the other branches, this one starts with every item visible and removes four.
            showAllItems(menu);
            setItemVisible(menu, R.id.id_0399, false);
            setItemVisible(menu, R.id.id_0398, false);
            setItemVisible(menu, R.id.menu_item_details, false);
            setItemVisible(menu, R.id.menu_item_detail, false);

        } else if ("PICTURES_WITH_SPECIFIC_ALBUM".equals(currentLookupName)
                || "MOVIES_WITH_SPECIFIC_COLLECTION".equals(currentLookupName)) {
            showAllItems(menu);
            setItemVisible(menu, R.id.id_0399, false);
            setItemVisible(menu, R.id.id_0398, false);
            setItemVisible(menu, R.id.menu_item_details, false);
            setItemVisible(menu, R.id.menu_item_detail, false);

        } else {
            // Fallback for any lookup name not matched above.
            hideAllItems(menu);
            setItemVisible(menu, R.id.menu_item_delete, true);
            setItemVisible(menu, R.id.menu_item_remove_from_playlist, true);
            setItemVisible(menu, R.id.id_03c3, true);
            setItemVisible(menu, R.id.id_0395, true);
            setItemVisible(menu, R.id.id_03c2, true);
            // in order to check for the type of files we have to go through each item
            if (queryLogicHelper.isAllQuery(currentLookupName)) {
                boolean isFolderIn = false;
                // The scan stops at the first folder found.
                for (final Object currentItem : dto) {
                    if (currentItem instanceof FolderDescriptionItem) {
                        isFolderIn = true;
                        break;
                    }
                }
                if (!isFolderIn) {
                    setItemVisible(menu, R.id.menu_item_download, true);
                    setItemVisible(menu, R.id.id_03bb, true);
                    setItemVisible(menu, R.id.id_03b7, true);
                }
            } else {
                setItemVisible(menu, R.id.menu_item_download, true);
                setItemVisible(menu, R.id.id_03bb, true);
                setItemVisible(menu, R.id.id_03b7, true);
            }
            // These run last in the fallback, so id_0399, id_03bd and id_0398 are decided by the
            // flags alone, whatever the lines above set.
            applyItemVisibility(menu, R.id.id_0399);
            applyItemVisibility(menu, R.id.id_03bd);
            setItemVisibilityByConfig(menu, R.id.id_0398);
        }
        // Applied after every branch, including the showAllItems ones, so a blocking collection
        // item wins over any earlier choice for id_0399 and id_0398.
        if (!canAllowItemActions(dto)) {
            setItemVisible(menu, R.id.id_0399, false);
            setItemVisible(menu, R.id.id_0398, false);
        }
    }

    /**
     * When collection actions are enabled, this always returns true without reading the list. Otherwise a
     * single folder, a video collection, or a song group of type PLAYLISTS anywhere in the list
     * blocks the actions. The list must be non-null when the flag is off. The callers shown only
     * pass a list with at least one item.
     */
    private <T extends AbstractDescriptionItem> boolean canAllowItemActions(List<T> dto) {
        boolean isAlowed = true;
        if (!apiConfigManager.isCollectionActionsEnabled()) {
            // The scan stops at the first blocking item; an empty list leaves the result true.
            for (final T currentItem : dto) {
                if (currentItem instanceof FolderDescriptionItem
                        || currentItem instanceof VideoCollectionsDescriptionItem
                        || (currentItem instanceof SongGroupsDescriptionItem
                        && "PLAYLISTS".equals(
                                ((SongGroupsDescriptionItem) currentItem).getTypeOfItem()))) {
                    isAlowed = false;
                    break;
                }
            }
        }
        return isAlowed;
    }

    /**
     * When collection actions are disabled and the lookup name is one of the four collection
     * lists, hides id_0399 and id_0398; other names, or the flag set, leave the menu unchanged.
     */
    public final boolean hideCollectionActions(Menu menu, String currentLookupName) {
        boolean isCollections = false;
        if (!apiConfigManager.isCollectionActionsEnabled()) {
            if (("COLLECTIONS".equals(currentLookupName)
                    || "MOVIES_WITH_SPECIFIC_COLLECTION".equals(currentLookupName)
                    || "SONG_WITH_SPECIFIC_PLAYLIST".equals(currentLookupName)
                    || "PLAYLISTS".equals(currentLookupName))) {
                // The return value tells callers whether the collection rule applied. It is always
                // false when collection actions are enabled.
                isCollections = true;
                setItemVisible(menu, R.id.id_0399, false);
                setItemVisible(menu, R.id.id_0398, false);
            }
        }
        return isCollections;
    }

    /**
     * One OR chain evaluated left to right, so the first true part decides and the rest are
     * skipped. A null item returns true, and the null guards in the first two parts keep
     * getContentPermission from running on null. With shareRestricted false every item is allowed.
     * Example: with the restriction on, a non-folder, non-repository item whose permission is not
     * default and whose share-forbidden flag is true returns false.
     */
    public final boolean isShareAllowed(DescriptionItem currentItemToShare) {
        return (currentItemToShare != null
                && currentItemToShare instanceof FolderDescriptionItem
                && currentItemToShare.getContentPermission().isUnknown()) || (currentItemToShare
                != null && currentItemToShare.getContentPermission().isDefault())
                || !shareRestricted
                || currentItemToShare == null
                || currentItemToShare instanceof RepositoryDescriptionItem
                || !currentItemToShare.getShareForbidden();
    }

    /**
     * Walks items by position and hides each one; callers use it directly, and most branches above
     * use it as their starting point.
     */
    public static void hideAllItems(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item != null) {
                item.setVisible(false);
            }
        }
    }

    /**
     * Mirror of hideAllItems, used only by applyVisibilityForQuery.
     */
    private static void showAllItems(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item != null) {
                item.setVisible(true);
            }
        }
    }

    /**
     * show only items with given ids
     * 
     * @param menu
     * @param itemId
     */
    public final void showOnlyItems(Menu menu, int... itemId) {
        // A null or empty id list hides everything, since no item can be among zero ids.
        if ((itemId == null) || (itemId.length == 0)) {
            hideAllItems(menu);
            return;
        }
        // work on a sorted copy so that binary search can be used
        itemId = itemId.clone();
        Arrays.sort(itemId);
        // Items whose id is in the list keep their current state rather than being made visible,
        // so this only narrows. Example: with ids 2 and 5, an item with id 3 is hidden, and a
        // hidden item with id 5 stays hidden.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if ((item != null) && (Arrays.binarySearch(itemId, item.getItemId()) < 0)) {
                item.setVisible(false);
            }
        }
    }

    /**
     * show a given item
     * 
     * @param menu
     * @param itemId
     */
    public final void showItem(Menu menu, int itemId) {
        setItemVisible(menu, itemId, true);
    }

    /**
     * hide a given item
     * 
     * @param menu
     * @param itemId
     */
    public final void hideItem(Menu menu, int itemId) {
        setItemVisible(menu, itemId, false);
    }

    /**
     * set item visible, or not
     * 
     * @param menu
     * @param itemId
     * @param isVisible
     */
    private static void setItemVisible(Menu menu, int itemId, boolean isVisible) {
        // An id absent from this menu is ignored, so callers can name ids from any menu resource
        // without knowing which one was inflated.
        MenuItem item = menu.findItem(itemId);
        if (item != null) {
            item.setVisible(isVisible);
        }
    }

    /**
     * Touches only items listed in allMenuItemIds that are currently visible. hide true hides
     * them; hide false sets visible items to visible, so it never brings a hidden item back. A
     * visible delete item is hidden with hide true; a hidden one stays hidden with either value.
     */
    public static void setOptionalItemsVisibility(Menu menu, boolean hide) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item != null) {
                int id = item.getItemId();
                // Linear scan over the id array, stopping at the first match.
                for (int optionalItemId : allMenuItemIds) {
                    if (id == optionalItemId) {
                        if (item.isVisible()) {
                            item.setVisible(!hide);
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Same walk as setOptionalItemsVisibility, but over hideableMenuItemIds and always hiding;
     * download and details, which appear only in allMenuItemIds, keep their state.
     */
    public static void hideBulkItems(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item != null) {
                int id = item.getItemId();
                for (int optionalItemId : hideableMenuItemIds) {
                    if (id == optionalItemId) {
                        if (item.isVisible()) {
                            item.setVisible(false);
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Acts only for share-with-me related queries and only when visible is false, hiding id_03ca
     * and id_03b3; passing true changes nothing, so this cannot reveal them.
     */
    public final void setDeleteItemsVisibility(Menu menu, ListQueryDto dto, boolean visible) {
        if (null != dto
                && queryLogicHelper.isShareWithMeRelatedQuery(dto.getTypeOfItem())) {
            if (!visible) {
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem item = menu.getItem(i);
                    if (null != item) {
                        if (item.getItemId() == R.id.id_03ca
                                || item.getItemId() == R.id.id_03b3) {
                            item.setVisible(visible);
                        }
                    }
                }
            }
        }
    }

    /**
     * For share-state queries, id_039d, id_03b3 and id_039c are set to the opposite of visible:
     * true hides them and false shows them. Other queries and a null dto leave the menu unchanged.
     */
    public final void setDownloadItemsVisibility(Menu menu, ListQueryDto dto, boolean visible) {
        if (null != dto && queryLogicHelper.isShareStateQuery(dto.getTypeOfItem())) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (null != item
						&& (item.getItemId() == R.id.id_039d
								|| item.getItemId() == R.id.id_03b3
								|| item.getItemId() == R.id.id_039c)) {
                    item.setVisible(!visible);
                }
            }
        }
    }

    /**
     * Hides id_039f, id_03a0 and id_03a1 only when the helper treats the dto as a container query;
     * a null dto leaves the menu alone.
     */
    public final void hideDetailItems(Menu menu, ListQueryDto dto) {
        if (null != dto && queryLogicHelper.isContainerQuery(dto)) {
            setItemVisible(menu, R.id.id_039f, false);
            setItemVisible(menu, R.id.id_03a0, false);
            setItemVisible(menu, R.id.id_03a1, false);
        }
    }

    public static void setItemsVisibilityForType(Menu menu, ListQueryDto dto, boolean visible) {
        if (null == dto) {
            return;
        }
        // Only these three specific-collection list types are affected; any other type returns
        // without changes.
        if ("SONG_WITH_SPECIFIC_PLAYLIST".equals(dto.getTypeOfItem())
                || "MOVIES_WITH_SPECIFIC_COLLECTION".equals(dto.getTypeOfItem())
                || "PICTURES_WITH_SPECIFIC_ALBUM".equals(dto.getTypeOfItem())) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (null != item) {
                    // id_03d7 is always shown here, and id_039b, id_03c3, id_03cb and id_03d9 are
                    // never touched.
                    if (item.getItemId() == R.id.id_03d7) {
                        item.setVisible(true);
                    } else if (item.getItemId() != R.id.id_039b
                            && item.getItemId() != R.id.id_03c3
                            && item.getItemId() != R.id.id_03cb
                            && item.getItemId() != R.id.id_03d9) {
                        // Uses the non-short-circuit & on two booleans: with visible true the item
                        // is hidden, and with visible false it keeps its current state. The call
                        // can therefore only hide these items, never reveal them.
                        item.setVisible(!visible & item.isVisible());
                    }
                }
            }
        }
    }

    public final void showAlbumArtistItems(Menu menu, ListQueryDto dto) {
        if (null == dto) {
            return;
        }
        // Picture and movie album, timeline and collection lists show both id_0399 and id_0398,
        // and "ALBUM_WITH_SPECIFIC_ARTIST" shows only id_0398. Other types change nothing, and
        // nothing is hidden here.
        if ("PICTURES_WITH_SPECIFIC_ALBUM".equals(dto.getTypeOfItem())
                || "PICTURES_WITH_SPECIFIC_TIMELINE".equals(dto.getTypeOfItem())
                || "MOVIES_WITH_SPECIFIC_TIMELINE".equals(dto.getTypeOfItem())
                || "MOVIES_WITH_SPECIFIC_COLLECTION".equals(dto.getTypeOfItem())) {
            setItemVisible(menu, R.id.id_0399, true);
            setItemVisible(menu, R.id.id_0398, true);
        } else if ("ALBUM_WITH_SPECIFIC_ARTIST".equals(dto.getTypeOfItem())) {
            setItemVisible(menu, R.id.id_0398, true);
        }
    }
}
