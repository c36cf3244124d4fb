/*
 * Carries the parameters for loading one item: its Path, an optional display name, size, screen
 * dimensions, content token, transcoded path, MIME type, share and server details, and flags for
 * preview, progressive, forced re-download, original link and playlist sharing. Callers fill it
 * through setters, and nothing is checked or derived except in three places. getFileName falls
 * back to the Path's file path while no name is set. isShareItem depends only on the share uid,
 * and equality depends only on the Path.
 */
package com.bridato.syncdrive.android.model.gui.description.dto.query;

import android.text.TextUtils;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;

public class ItemQueryDto extends QueryDto {

    private DescriptionItem mDescriptionItem;
    private Path mPath;
    private int mScreenWidth;
    private int mScreenHeight;
    private String mName;
    private long mSize;
    /**
     * The content token and transcoded path start as empty strings rather than null, so their
     * getters return "" until a setter replaces them.
     */
    private String mContentToken = "";
    private String mTranscodedPath = "";
    private String mMimeType;
    private boolean mOnlyPreview;
    private boolean mIsProgressive;
    private boolean mForceReDownload;
    private boolean mIsOriginalLink;
    /**
     * A null share uid means not shared, and so does an empty one, because isShareItem tests with
     * TextUtils.isEmpty.
     */
    private String mShareUid = null;
    private String mServer = null;
    private boolean mIsPlaylistItemShareByMe = false;

    /**
     * The four flags are set to false here, which is also their Java default; the playlist-share
     * flag gets its false default at the field instead.
     */
    public ItemQueryDto() {
        mOnlyPreview = false;
        mIsProgressive = false;
        mForceReDownload = false;
        mIsOriginalLink = false;
    }

    public String getTranscodedPath() {
        return mTranscodedPath;
    }

    public void setTranscodedPath(String transcodedPath) {
        this.mTranscodedPath = transcodedPath;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public void setMimeType(String mimeType) {
        this.mMimeType = mimeType;
    }

    public void setIsProgressive(boolean isProgressive) {
        this.mIsProgressive = isProgressive;
    }

    public boolean getIsProgressive() {
        return mIsProgressive;
    }

    public Path getPath() {
        return mPath;
    }

    public void setPath(Path path) {
        this.mPath = path;
    }

    public int getScreenWidth() {
        return mScreenWidth;
    }

    public void setScreenWidth(int screenWidth) {
        this.mScreenWidth = screenWidth;
    }

    public int getScreenHeight() {
        return mScreenHeight;
    }

    public void setScreenHeight(int screenHeight) {
        this.mScreenHeight = screenHeight;
    }

    /**
     * @return the filename of the associated
     *         {@link com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path}, or the mName value if
     *         overriden by the client (actual file name)
     */
    public String getFileName() {
        // The explicit name wins whenever it is non-null. Example: with no setFileName call, the
        // result is getPath().getFilePath(), so the Path must be set first; after
        // setFileName("a.jpg") the result is "a.jpg". Passing null to setFileName brings the
        // fallback back.
        return mName == null ? getPath().getFilePath() : mName;
    }

    public void setFileName(String fileName) {
        this.mName = fileName;
    }

    public void setSize(long size) {
        this.mSize = size;
    }

    public long getSize() {
        return mSize;
    }

    public String getContentToken() {
        return mContentToken;
    }

    public void setContentToken(String contentToken) {
        this.mContentToken = contentToken;
    }

    public boolean isOnlyPreview() {
        return mOnlyPreview;
    }

    public void setOnlyPreview(boolean onlyPreview) {
        this.mOnlyPreview = onlyPreview;
    }

    public void setOriginalLink(boolean isOriginalLink) {
        this.mIsOriginalLink = isOriginalLink;
    }

    public boolean isOriginalLink() {
        return mIsOriginalLink;
    }

    /**
     * Returns the mForceReDownload
     *
     * @return the mForceReDownload
     */
    public boolean isForceReDownload() {
        return mForceReDownload;
    }

    /**
     * Sets the value to the mForceReDownload
     *
     * @param forceReDownload the forceReDownload to set
     */
    public void setForceReDownload(boolean forceReDownload) {
        this.mForceReDownload = forceReDownload;
    }

    @Override
    public boolean equals(Object obj) {
        boolean value = false;
        if (obj instanceof ItemQueryDto) {
            final ItemQueryDto query = (ItemQueryDto) obj;
            // Only the Path is compared, so two queries for the same Path with different screen
            // sizes, tokens or flags are equal. The receiver's mPath is dereferenced, so it has to
            // be set before equals is called.
            value = this.mPath.equals(query.getPath());
        }

        return value;
    }

    public DescriptionItem getDescriptionItem() {
        return mDescriptionItem;
    }

    public void setDescriptionItem(DescriptionItem item) {
        this.mDescriptionItem = item;
    }

    public void setShareUid(String shareUid) {
        this.mShareUid = shareUid;
    }

    public String getShareUid() {
        return this.mShareUid;
    }

    public boolean isShareItem() {
        // TextUtils.isEmpty treats null and "" the same way, so both leave the item counted as not
        // shared.
        return !TextUtils.isEmpty(mShareUid);
    }

    public void setServer(String server) {
        this.mServer = server;
    }

    public String getServer() {
        return mServer;
    }

    public void setPlaylistItemShareByMe(boolean isPlaylistItemShareByMe) {
        this.mIsPlaylistItemShareByMe = isPlaylistItemShareByMe;
    }

    public boolean isPlaylistItemShareByMe() {
        return mIsPlaylistItemShareByMe;
    }
}
