/*
 * Turns remote folder listings, searches and single-item lookups into description items for
 * display. collectItems chooses between a folder browse and a search from the list query's item
 * type, calls a manager taken from its provider, and converts the returned subfolders and files
 * through the description factory, numbering media items from the query's start position.
 * getDetailedItem fetches either a folder node or a file node and builds a detail item matching
 * the item type, copying the share uid when the parameters ask for it. Each call keeps the manager
 * it used in a field until releaseResources clears it.
 */
package com.bridato.syncdrive.android.model.mappers.collectors;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFolderManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.SearchManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.FileNode;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.ItemRepositoryQuery;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FileDetailQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FolderDetailQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.FolderNode;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.SearchResult;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.RemoteFolderManagerEx;
import com.bridato.syncdrive.android.model.datalayer.conn.dto.SortInfoDto;
import com.bridato.syncdrive.android.model.gui.description.RemoteDescriptionFactory;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.detail.DetailDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ItemQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.SearchQueryDto;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.Log;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

public class FileCollector {

    /**
     * These four manager fields hold whatever a call last took from a provider; they are
     * reassigned on each call and only nulled by releaseResources.
     */
    SearchManager searchManager;

    RemoteFolderManager remoteFolderManager;

    RemoteFileManager remoteFileManager = null;

    RemoteFolderManagerEx remoteFolderManagerEx;

    private final Provider<RemoteFolderManagerEx> remoteFolderManagerExProvider;

    private final Provider<RemoteFolderManager> remoteFolderManagerProvider;

    private final Provider<SearchManager> searchManagerProvider;

    private final Provider<RemoteFileManager> remoteFileManagerProvider;

    private final Log log;

    private final Converter converter;

    private final RemoteDescriptionFactory descriptionFactory;

    private final ApiConfigManager apiConfigManager;

    /**
     * All four managers come from providers qualified "sync", so nothing is fetched at
     * construction; each request calls get() itself.
     */
    @Inject
    public FileCollector(@Named("sync") Provider<RemoteFolderManagerEx> rfme,
                         @Named("sync") Provider<RemoteFolderManager> rfm,
                         @Named("sync") Provider<SearchManager> searchManagerProvider,
                         @Named("sync") Provider<RemoteFileManager> remoteFileManagerProvider,
                         Log log,
                         Converter converter,
						 RemoteDescriptionFactory descriptionFactory,
                         ApiConfigManager apiConfigManager) {
        this.remoteFolderManagerExProvider = rfme;
        this.remoteFolderManagerProvider = rfm;
        this.searchManagerProvider = searchManagerProvider;
        this.remoteFileManagerProvider = remoteFileManagerProvider;
        this.log = log;
        this.converter = converter;
        this.descriptionFactory = descriptionFactory;
        this.apiConfigManager = apiConfigManager;
    }
    
    /**
     * The returned container always has a result list, possibly empty; the total count is set only
     * when the server returned a node or search result.
     */
    public final DescriptionContainer<DescriptionItem> collectItems(FolderDetailQueryParameters queryParameters,
            ListQueryDto listQueryDto, boolean isToAllowPaging) throws ModelException {
        SearchResult searchResult = null;
        FolderNode folderNode = null;
        DescriptionContainer<DescriptionItem> container = new DescriptionContainer<>();
        List<DescriptionItem> results = new ArrayList<>();
        
        // Since && binds tighter than ||, the browse branch is taken for "ALL" on a non-search
        // query or for any of the three folder-scoped types; getTypeOfItem() is dereferenced here,
        // so the item type must not be null.
        if (listQueryDto.getTypeOfItem().equals("ALL") && !(listQueryDto instanceof SearchQueryDto) 
        		|| "FILES_WITH_SPECIFIC_FOLDER_SHARE_BY_ME".equals(listQueryDto.getTypeOfItem())
        		|| "FILES_WITH_SPECIFIC_FOLDER_SHRE_WITH_ME".equals(listQueryDto.getTypeOfItem())
        		|| "FILE_WITH_SPECIFIC_FOLDER_SELECTED".equals(listQueryDto.getTypeOfItem())) {
            
            queryParameters.setHeaderXTrans("slimBrowseAllFiles");
            List<Path> pathes = queryParameters.getListOfBranches();
            String pathValue = "";
            if (!pathes.isEmpty()) {
                pathValue = pathes.get(0).getPath();
            }
            // A listing counts as root when the first branch's normalized path equals "/" ignoring
            // case; with no branches the empty string is what gets normalized.
            boolean usePathFolder = converter.normalizePath(pathValue).equalsIgnoreCase("/");
            ItemRepositoryQuery query = new ItemRepositoryQuery();
            // The repository name is left off only for a root listing when the config allows it;
            // otherwise the query's repo name is used, falling back to the configured default when
            // it is null or empty.
            if (apiConfigManager.isRepoNameOptionalForRoot() && usePathFolder) {
                // No repository name is required
            } else {
                String repositoryName = listQueryDto.getRepoName();
                query.setRepoName((repositoryName == null || repositoryName.equals("")
                        ? apiConfigManager.getDefaultRepoName() : repositoryName));
            }

            // Root listings go through the extended manager's getFolderNodeEx, every other path
            // through the plain folder manager.
            if (usePathFolder) {
                remoteFolderManagerEx = remoteFolderManagerExProvider.get();
                folderNode = remoteFolderManagerEx.getFolderNodeEx(query, queryParameters);
            } else {
                remoteFolderManager = remoteFolderManagerProvider.get();
                // Writes the path back to the first branch before the request
                if (!pathes.isEmpty()) {
                    pathes.get(0).setPath(pathValue);
                }
                folderNode = remoteFolderManager.getFolderNode(query, queryParameters);
            }
            if (folderNode != null) {
            	
            	// The total comes from the folder node's item count, not from how many entries
            	// were converted, so it can exceed the size of this page.
            	container.setTotalCount(folderNode.getItemCount());
            	
                List<FolderNode> subfolders = folderNode.getSubFolders();
                if (subfolders != null) {
                  
                     // Subfolders are added before files, so folders always come first in the
                     // result list.
                     results.addAll(convertFolderNodes(subfolders));
                  
                }
                List<FileNode> files = folderNode.getFiles();
                if (files != null) {
                    results.addAll(convertFileNodes(listQueryDto, files));
                }
            }
        } else { // Search
            // Picture and movie types use searchFolder and keep whatever transaction header was
            // already set; every other type gets the "slimSearch" header first.
            if (listQueryDto.getTypeOfItem().equals("PICTURE")
                    || listQueryDto.getTypeOfItem().equals("PICTURES_WITH_SPECIFIC_TIMELINE")
                    || listQueryDto.getTypeOfItem().equals("MOVIES_WITH_SPECIFIC_TIMELINE")
                    || listQueryDto.getTypeOfItem().equals("MOVIE")) {
                searchManager = null;
                searchManager = searchManagerProvider.get();
                searchResult = searchManager.searchFolder(queryParameters);
            } else {
                queryParameters.setHeaderXTrans("slimSearch");
                if (listQueryDto.getTypeOfItem().equals("DOCUMENT")) {
                    searchManager = null;
                    searchManager = searchManagerProvider.get();
                    searchResult = searchManager.searchDocuments(null, queryParameters);
                } else {
                    searchManager = searchManagerProvider.get();
                    searchResult = searchManager.search(null, queryParameters);
                }
            }
            if (searchResult != null) {
            	
            	container.setTotalCount(searchResult.getTotalCount());
            	
                List<FileNode> files = searchResult.getFiles();
                if (files != null) {
                    results.addAll(convertFileNodes(listQueryDto, files));
                }
            }
        }
        container.setResultList(results);
        return container;
    }
    
    /**
     * Keeps input order; each folder node becomes one item through the factory.
     */
    private List<DescriptionItem> convertFolderNodes(List<FolderNode> subfolders) {
        List<DescriptionItem> results = new ArrayList<>();
        
        for (FolderNode folder : subfolders) {
            results.add(descriptionFactory.createFolderItem(folder));
        }
        
        return results;
    }
    
    /**
     * Mutates the given item and returns it so it can be added inline; pictures also get the same
     * index as their picture number.
     */
    private static DescriptionItem applyPositionAndSort(DescriptionItem item, int index, ListQueryDto listQuery) {
        item.setContentNumber(index);
        item.setSortInfo(listQuery.getSorting());
        if (item instanceof PictureDescriptionItem) {
            ((PictureDescriptionItem)item).setPictureNumber(index);
        }
        return item;
    }
    
    
    private List<DescriptionItem> convertFileNodes(ListQueryDto listQueryDto, List<FileNode> files) {
        List<DescriptionItem> results = new ArrayList<>();
       
        
        // The start item is treated as 1-based while positions are 0-based: a start of 21 with
        // three songs gives them positions 20, 21 and 22.
        int currentPosition = listQueryDto.getStartItem() - 1;
        // "SONG" must match exactly, while the three song-filter types match ignoring case; the
        // later branches all compare exactly.
        if ("SONG".equals(listQueryDto.getTypeOfItem())
                || listQueryDto.getTypeOfItem().equalsIgnoreCase("SONG_WITH_SPECIFIC_ALBUM")
                || listQueryDto.getTypeOfItem().equalsIgnoreCase("SONG_WITH_SPECIFIC_ARTIST")
                || listQueryDto.getTypeOfItem().equalsIgnoreCase("SONG_WITH_SPECIFIC_GENRE")) {

            // Only song, movie and picture items receive positions and the query's sort info;
            // documents and the fallback file items are left unnumbered.
            for (FileNode file : files) {
                results.add(applyPositionAndSort(descriptionFactory.createSongItem(file), currentPosition, listQueryDto));
                currentPosition++;
            }
        } else if ("MOVIE".equals(listQueryDto.getTypeOfItem())
                || listQueryDto.getTypeOfItem().equals("MOVIES_WITH_SPECIFIC_TIMELINE")) {
            for (FileNode file : files) {
                results.add(applyPositionAndSort(descriptionFactory.createMovieItem(file), currentPosition, listQueryDto));
                currentPosition++;
            }
        } else if ("PICTURE".equals(listQueryDto.getTypeOfItem())
                || listQueryDto.getTypeOfItem().equals("PICTURES_WITH_SPECIFIC_TIMELINE")) {
            for (FileNode file : files) {
                results.add(applyPositionAndSort(descriptionFactory.createPictureItem(file), currentPosition, listQueryDto));
                currentPosition++;
            }
        } else if ("DOCUMENT".equals(listQueryDto.getTypeOfItem())) {
            for (FileNode file : files) {
                results.add(descriptionFactory.createDescriptionItem(file));
            }
        } else {
            for (FileNode file : files) {
                // Any type not matched above, including folder browse results, is built as a
                // generic file item with false passed as the flag.
                results.add(descriptionFactory.createFileItem(file, false));
            }
        }
        
        return results;
    }
    
    
    public static void doNothing() {
    	// Intentionally empty
    }

    /**
     * Drops the managers taken from the providers by earlier requests; the next request takes
     * fresh ones.
     */
    public final void releaseResources() {
        searchManager = null;
        remoteFolderManager = null;
        remoteFileManager = null;
        remoteFolderManagerEx = null;
    }
    
    /**
     * Returns null when the item type matches none of the detail branches below.
     */
    public final DetailDescriptionItem getDetailedItem(FileDetailQueryParameters parameters, QueryDto query) throws ModelException {
        DetailDescriptionItem detailItem = null;

        // The file manager is taken from its provider even when the folder branch ends up being
        // used.
        remoteFileManager = remoteFileManagerProvider.get();
        ItemRepositoryQuery repositoryQuery = new ItemRepositoryQuery();
        // Only an ItemQueryDto supplies a path; for any other query the repository query is sent
        // without a parsed path.
        if (query instanceof ItemQueryDto) {
            repositoryQuery.parsePath(((ItemQueryDto) query).getPath());
        }
        FolderNode folderNode = null;
        FileNode file = null;
        // A substring test chooses the folder fetch, but the detail branch below needs an exact
        // "BROWSE FOLDER", so a type that merely contains it fetches a folder and still returns
        // null.
        if (query.getTypeOfItem() != null && query.getTypeOfItem().contains("BROWSE FOLDER")) {
            RemoteFolderManager remoteFolderManager = this.remoteFolderManagerProvider.get();
            // Builds folder parameters from the file parameters' branches and version: first page
            // of up to 50 entries, type descending then name ascending, deleted entries excluded.
            FolderDetailQueryParameters folderQueryParameters = new FolderDetailQueryParameters();
            folderQueryParameters.setListOfBranches(parameters.getListOfBranches());
            folderQueryParameters.setVersionUid(parameters.getVersionUid());
            folderQueryParameters.setPage(1);
            folderQueryParameters.setCount(50);
            folderQueryParameters.setHeaderXTrans("hsSlimFolderMeta");
            SortInfoDto sort = new SortInfoDto();
            sort.setField("type,name");
            sort.setSortType("desc,asc");
            folderQueryParameters.setSort(sort);
            folderQueryParameters.setShowDeleted(false);
            folderNode = remoteFolderManager.getFolderNode(repositoryQuery, folderQueryParameters);
        } else {
            file = remoteFileManager.getFileNode(repositoryQuery, parameters);
        }
        
        // Constant-first equals keeps a null item type from throwing here; it simply yields null.
        if ("BROWSE FOLDER".equals(query.getTypeOfItem())) {
        	detailItem = descriptionFactory.createFolderDetailItem(folderNode);
        } else if ("PICTURE".equals(query.getTypeOfItem())) {
            detailItem = descriptionFactory.createPictureDetailItem(file);
        } else if ("SONG".equals(query.getTypeOfItem())) {
            detailItem = descriptionFactory.createSongDetailItem(file);
        } else if ("MOVIE".equals(query.getTypeOfItem())) {
        	detailItem = descriptionFactory.createMovieDetailItem(file);
        } else if ("DOCUMENT".equals(query.getTypeOfItem())) {
            String mimeType = descriptionFactory.getMimeType(file);
            // Documents with no mime type or the generic "application/octet-stream" are logged and
            // given a not-supported detail item instead.
            if (mimeType != null && !mimeType.equals("application/octet-stream")) {
            	detailItem = descriptionFactory.createDocumentDetailItem(file);
            } else {
                log.warning("mappers.collectors.FileCollector",
                        "getDetailedItem(): NotSupportedDetailDescriptionItem %s",
                        file != null ? file.getTitle() : null);
                detailItem = descriptionFactory.createNotSupportedDetailItem(file);
            }
        }
        
        
        // The share uid is copied only when a detail item with an inner item exists and the
        // parameters flag it as a share.
        if (detailItem != null && detailItem.getItem() != null) {
            if (parameters.isShareItem()) {
                detailItem.getItem().setShareUid(parameters.getShareUid());
            }
        }
        return detailItem;
    }
}
