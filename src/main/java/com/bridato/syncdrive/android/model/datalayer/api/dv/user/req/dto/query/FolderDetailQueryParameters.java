/*
 * Describes one folder listing request: paging, sort, search, deleted-item display, repository and
 * version, plus sharing and server details. hashCode, equals and toString all run through
 * buildHashKey, which packs only the listing-related values into one '#'-separated string; the
 * sharing, server, item type and callback fields stay out of it, so two requests differing only
 * there count as equal. The callback is transient, so it is not serialized with the rest.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query;

import android.text.TextUtils;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.QueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.query.SearchQueryItem;
import com.bridato.syncdrive.android.model.datalayer.conn.dto.SortInfoDto;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.ListGuiCallback;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;

public class FolderDetailQueryParameters extends QueryParameters {

    private static final long serialVersionUID = 5503378989414835904L;

    private boolean mShowDeleted = false;
    private String mRepoName;
    private String mShareUid = null;
    private String mServer = null;
    private String mShareLocation = null;
    private String mSubFolderLinks = null;
    private String mMediaServer = null;
    private SearchQueryItem mSearchQuery;
    private SortInfoDto mSort;
    private Integer mCount;
    private Integer mPage;
    private String mTypeOfItem;
    private String mVersionUid = "";
    private transient ListGuiCallback<DescriptionContainer<DescriptionItem>> callback;

    /**
     * Page and count start at zero rather than null because buildHashKey unboxes both with
     * intValue; setting either to null makes hashing throw a NullPointerException.
     */
    public FolderDetailQueryParameters() {
        mSearchQuery = new SearchQueryItem();
        mShowDeleted = false;
        mSort = new SortInfoDto();
        mCount = 0;
        mPage = 0;
    }

    public String getVersionUid() {
        return mVersionUid;
    }

    public void setVersionUid(String versionUid) {
        this.mVersionUid = versionUid;
    }

    public String getTypeOfItem() {
        return mTypeOfItem;
    }

    public void setTypeOfItem(String typeOfItem) {
        this.mTypeOfItem = typeOfItem;
    }

    /**
     * @param repoName
     *            the repoName to set
     */
    public void setRepoName(String repoName) {
        this.mRepoName = repoName;
    }

    /**
     * @return the showDeleted
     */
    public boolean isShowDeleted() {
        return mShowDeleted;
    }

    /**
     * @param showDeleted
     *            the showDeleted to set
     */
    public void setShowDeleted(boolean showDeleted) {
        this.mShowDeleted = showDeleted;
    }

    /**
     * @return the sort
     */
    public SortInfoDto getSort() {
        return mSort;
    }

    /**
     * @param sort
     *            the sort to set
     */
    public void setSort(SortInfoDto sort) {
        this.mSort = sort;
    }

    /**
     * @return the count
     */
    public Integer getCount() {
        return mCount;
    }

    /**
     * @param count
     *            the count to set
     */
    public void setCount(Integer count) {
        this.mCount = count;
    }

    /**
     * @return the page
     */
    public Integer getPage() {
        return mPage;
    }

    /**
     * @param page
     *            the page to set
     */
    public void setPage(Integer page) {
        this.mPage = page;
    }

    /**
     * @return the searchQuery
     */
    public SearchQueryItem getSearchQuery() {
        return mSearchQuery;
    }

    /**
     * @param searchQuery
     *            the searchQuery to set
     */
    public void setSearchQuery(SearchQueryItem searchQuery) {
        this.mSearchQuery = searchQuery;
    }

    public void setCallback(ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
        this.callback = callback;
    }

    /**
     * @return the callback
     */
    public ListGuiCallback<DescriptionContainer<DescriptionItem>> getCallback() {
        return callback;
    }

    /***
     * Hash built from the parameter values that tell one folder request
     * from another.
     */
    @Override
    public int hashCode() {
        // Folds the key with the multiplier 31, the same formula String.hashCode uses, letting int
        // overflow wrap; for the key "#1" the result is 35 * 31 + 49 = 1134.
        StringBuilder strBuf = buildHashKey();
        int res = 0;
        for (int i = 0; i < strBuf.length(); ++i) {
            res = res * 31 + strBuf.charAt(i);
        }
        return res;
    }

    /**
     * The '#' separators keep each slot in a fixed position, so an empty version uid or repo name
     * still leaves its marker. With page 0, count 20 and deleted items hidden the key starts
     * "#0#20#0#", then the sort text and the further '#'-separated slots follow.
     */
    private StringBuilder buildHashKey() {
        StringBuilder vParam = new StringBuilder(96);

        vParam.append('#');
        vParam.append(mPage.intValue());
        vParam.append('#');
        vParam.append(mCount.intValue());
        vParam.append('#');
        vParam.append(mShowDeleted ? '1' : '0');
        vParam.append('#');

        if (mSort != null) {
            mSort.appendSortInfoDto(vParam);
        }
        vParam.append('#');
        if (!TextUtils.isEmpty(mVersionUid)) {
            vParam.append(mVersionUid);
        }
        vParam.append('#');

        if (mSearchQuery != null) {
            vParam.append(mSearchQuery.toString());
        }

        vParam.append('#');

        // Each branch path is prefixed with '$' and one more '$' closes the list, so branches a
        // and b give "$a$b$"; an empty list gives "$" while a null list adds nothing, which keeps
        // the two cases apart.
        if (mListOfBranches != null) {
            for (Path pt : mListOfBranches) {
                vParam.append('$');
                vParam.append(pt.toString());
            }
            vParam.append('$');
        }
        vParam.append('#');
        if (!TextUtils.isEmpty(mRepoName)) {
            vParam.append(mRepoName);
        }
        return vParam;
    }
    
    @Override
    public String toString() {
        // Returns the same text that hashCode folds, so the printed form shows exactly the values
        // that equality rests on.
        StringBuilder res = buildHashKey();
        return res.toString();
    }

    public void setShareUid(String uid) {
        mShareUid = uid;
    }

    public String getShareUid() {
        return mShareUid;
    }

    public void setShareLocation(String sharedHomeLocation) {
        mShareLocation = sharedHomeLocation;
    }

    public String getShareLocation() {
        return mShareLocation;
    }

    public boolean isShareItem() {
        return !TextUtils.isEmpty(mShareUid);
    }
    
    /**
     * True when the subfolder links string is non-null and non-empty; null and empty both mean not
     * a shared subfolder.
     */
    public boolean isSharedSubFolder() {
        return !TextUtils.isEmpty(mSubFolderLinks);
    }
    
    public void setServer(String server) {
        this.mServer = server;
    }
    
    public String getServer() {
        return mServer;
    }

    public void setSubFolderLinks(String subFolderLinks) {
        this.mSubFolderLinks = subFolderLinks;
    }
    
    public String getSubFolderLinks() {
        return mSubFolderLinks;
    }

    public String getMediaServer() {
        return mMediaServer ;
    }

    public void setMediaServer(String mediaServer) {
        this.mMediaServer = mediaServer;
    }

    @Override
    public boolean equals(Object obj) {
        // Matching rests on the folded hash of the key, not on a comparison of the key text
        // itself.
        return obj instanceof FolderDetailQueryParameters
                && ((FolderDetailQueryParameters)obj).hashCode() == hashCode();
    }
}
