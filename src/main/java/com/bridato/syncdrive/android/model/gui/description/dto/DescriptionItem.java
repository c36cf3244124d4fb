/*
 * Holds the display and transfer metadata for one remote content item. This covers identifiers,
 * paths, server and share data, thumbnail and preview links, permission flags and the transfer
 * state with its progress. Several getters prefer an optional builder object (id, uri, download
 * URL, thumbnail) over the stored string whenever a builder is set, so callers get a computed
 * value without knowing which source filled the item. Identity in equals and hashCode comes from
 * getIdPathFile. Views are filled by passing the item and a ViewHolder to a DescriptionVisitor,
 * and each subclass overrides acceptVisitor to reach its own visit overload.
 */
package com.bridato.syncdrive.android.model.gui.description.dto;

import android.text.TextUtils;

import com.bridato.syncdrive.android.model.adapters.helpers.ViewHolder;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.ContentType;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Link;
import com.bridato.syncdrive.android.model.datalayer.conn.dto.SortInfoDto;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.visitor.DescriptionVisitor;

import java.util.Date;

public class DescriptionItem extends AbstractDescriptionItem {

    private static final long serialVersionUID = 1L;

	/**
	 * Transfer progress as a percentage. The state helpers below reset it to 0 or set it to 100,
	 * and setProgress stores any value unchecked.
	 */
	protected int mProgress = 0;
    
    /**
     * -1 until setId assigns an id.
     */
    protected long mId = -1;

    protected DescriptionItemState mState = DescriptionItemState.UNDEFINED;
    
 

	private String mAdapterType;
    
    private String mChecksum;

    private String mTranscodedPath = "";

    private String mCiComplete = null;

    private boolean mLinkFound = false;

    private String mLocalFilePath;

    private IdUrlBuilder mIdUrlBuilder;

    /**
     * Cache for getFormattedSize. Null means it must be recomputed, and setSize clears it.
     */
    private String mFormattedSize = null;

    private boolean mIsNewSizeFound;

    private boolean mIsManualUpload = false;

    private String mDownloadUrl = null;

    private UriBuilder mUriBuilder;

    /**
     * Captured once when the object is created and returned by getItemCreatedTimeStamp.
     */
    private long mTimeStamp = System.currentTimeMillis();

    private DownloadUrlBuilder mDownloadUrlBuilder;

    private String mShareUid = null;

    private String mServer;
    
    private boolean mContentAccessible = true;
    
    private boolean mIsPublicShare;
    
    private String mShareMediaServer = null;
    
    private String mDvServer = null;
    
    protected String mGroupUid = "";
    
    protected String mResourceUid = "";

    protected ThumbnailLinkBuilder mThumbnailLinkBuilder;

    private String mThumbnailUrl = null;

    /**
     * -1 marks the thumbnail width or height as unknown, so the getters try to compute them lazily
     * from the thumbnail builder.
     */
    private int mThumbnailWidth = -1;
    
    private int mThumbnailHeight = -1;

    private String mPreviewUrl = null;
	
	private String mCollectionName;
	
	private Date mCaptureDate;
	private Date mUploadDate;


    protected String mParentFolderPath;
    

	    public DescriptionItem() {
	        // Starts the inherited content token empty, so the last fallback of getItemUid is an
	        // empty string unless something else sets it.
	        mContentToken = "";
        }

	    public void setAdapterType(String adapterType) {
			this.mAdapterType = adapterType;
		}
	    
	    public String getAdapterType() {
			return mAdapterType;
		}
	    
        public String getChecksum() {
            return mChecksum;
        }

        public void setChecksum(String mChecksum) {
            this.mChecksum = mChecksum;
        }
    
    public DescriptionItemState getState() {
        return mState;
    }
    
    public void setManualUpload(boolean isManualUpload) {
    	this.mIsManualUpload = isManualUpload;
    }
    
    public boolean isManualUpload() {
    	return mIsManualUpload;
    }
    
    public void setState(DescriptionItemState state) {
        this.mState = state;
    }
    
    /**
     * Changes state and progress together under the object lock, so a synchronized reader sees a
     * matching pair. A failed or pending item restarts at 0 percent.
     */
    public synchronized void setFailed() {
        mState = DescriptionItemState.FAILED;
        mProgress = 0;
    }
    
    public synchronized void setPending() {
        mState = DescriptionItemState.PENDING;
        mProgress = 0;
    }
    
    /**
     * A finished transfer always reports 100 percent together with its final state.
     */
    public synchronized void setDownloaded() {
    	mState = DescriptionItemState.DOWNLOADED;
    	mProgress = 100;
    }
    
    public synchronized void setUploaded() {
    	mState = DescriptionItemState.UPLOADED;
    	mProgress = 100;
    }
    
    public void setId(long id) {
        mId = id;
    }
    
    public long getId() {
        return mId;
    }
    
    
    public void setProgress(int progress) {
    	this.mProgress = progress;
    }
    
    /**
     * Reads the size from the content type, which is separate from the mSize value set through
     * setSize.
     */
    public long getFileSize() {
        return mContentType.getSize();
    }

    public String getGroupUID() {
        return mGroupUid;
    }
    
    public void setGroupUID(String groupUid) {
        mGroupUid = groupUid;
    }
    
    /**
     * The base item has no parent path and returns an empty string. FolderDescriptionItem
     * overrides this with its own stored value.
     */
    public String getParentPath() {
    	return "";
    }

    private String mThumbNailFileName = "";

    private String mThumbNailFolderPath = "";

    public void setThumbNailFileName(String thumbNailFileName) {
        // A null argument is ignored, so the previous name (initially empty) is kept.
        if (thumbNailFileName != null) {
            mThumbNailFileName = thumbNailFileName;
        }
    }

    public String getThumbNailFileName() {
        return mThumbNailFileName;
    }

    public void setThumbNailFolderPath(String thumbNailFolderPath) {
        if (thumbNailFolderPath != null) {
            mThumbNailFolderPath = thumbNailFolderPath;
        }
    }

    public String getThumbNailFolderPath() {
        return mThumbNailFolderPath;
    }
    
    /**
     * @param downloadUrl the downloadUrl to set
     */
    public void setDownloadUrl(String downloadUrl) {
        mDownloadUrl = downloadUrl;
    }
    
    public void setDownloadUrlBuilder(DownloadUrlBuilder urlBuilder) {
        mDownloadUrlBuilder = urlBuilder;
    }
    
    public String getDownloadUrl(ApiConfigManager configManager) {
        // When a builder is set it wins, even if a plain URL was also stored. With no builder, the
        // stored URL is returned and may be null.
        if(mDownloadUrlBuilder != null) {
            return mDownloadUrlBuilder.getDownloadUrl(configManager);
        }
        return mDownloadUrl;
    }

    /**
     * Placeholder title for the base type. The document and folder subclasses return the real
     * title instead.
     */
    public String getDisplayedTitle() {
        return "Loading...";
    }

    @Override
    public boolean equals(Object o) {
        // Two items match only when both are DescriptionItems with non-empty, equal id paths. Any
        // other object, or an item whose id path is null or empty, compares unequal.
        if (o instanceof DescriptionItem) {
            DescriptionItem di = (DescriptionItem)o;
            if (!TextUtils.isEmpty(this.getIdPathFile()) && !TextUtils.isEmpty(di.getIdPathFile())) {
                return this.getIdPathFile().equals(di.getIdPathFile());
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        String idPathFile = getIdPathFile();
        // Hashes the id path when it is non-null, so an empty path hashes like any empty string. A
        // null path falls back to the identity hash.
        if(idPathFile != null) {
            return idPathFile.hashCode();
        }
        return super.hashCode();
    }

	/**
     * @return the mExtension
     */
    public String getExtension() {
        return mExtension;
    }

    
    public void setExtension(String mExtension) {
        this.mExtension = mExtension;
    }
    
    protected String mExtension = "";
	
	/**
     * @return the mAuthor
     */
    public String getAuthor() {
        return mAuthor;
    }

    
    /**
     * @param mAuthor the mAuthor to set
     */
    public void setAuthor(String mAuthor) {
        this.mAuthor = mAuthor;
    }

    protected String mAuthor = "";

    
    /**
     * @return the mIdPathFile
     */
    public String getIdPathFile() {
        // A set IdUrlBuilder takes precedence over the stored path.
        if(mIdUrlBuilder != null) {
            return mIdUrlBuilder.getIdPathFile();
        }
        return mIdPathFile;
    }

    
    /**
     * @param mIdPathFile the mIdPathFile to set
     */
    public void setIdPathFile(String mIdPathFile) {
        this.mIdPathFile = mIdPathFile;
    }

    protected String mIdPathFile = "";
    
    
    /**
     * @param uri the mUri to set
     */
    public void setUri(String uri) {
        this.mUri = uri;
    }
    
    /**
     * @param uriBuilder the mUriBuilder to set
     */
    public void setUriBuilder(UriBuilder uriBuilder) {
        this.mUriBuilder = uriBuilder;
    }
    
    public String getUri(Converter converter) {
        // A set UriBuilder takes precedence over the stored uri.
        if(mUriBuilder != null) {
            return mUriBuilder.getUri(converter);
        }
        return mUri;
    }
    
    protected String mUri = "";

    public void setResourceUid(String resourceUid) {
        mResourceUid = resourceUid;
    }

    public String getResourceUid() {
        return mResourceUid;
    }

    public void setIdUrlBuilder(IdUrlBuilder idUrlBuilder) {
        mIdUrlBuilder = idUrlBuilder;
    }

    public ContentType getContentType() {
        return mContentType;
    }

    public String getMimeType() {
        return mContentType.getType();
    }

    public void setContentType(ContentType type) {
        mContentType = type;
    }

    /**
     * Starts as a content type built from an empty string and zero, so getMimeType and getFileSize
     * have an object to read before setContentType is called.
     */
    protected ContentType mContentType = new ContentType("", 0);

    protected String mFileType = "";

    public String getFileType() {
        return mFileType;
    }

    /**
     * Double dispatch: the visitor's overload for this static type fills the holder. The call is
     * synchronized on the item.
     */
    public synchronized void acceptVisitor(DescriptionVisitor visitor, ViewHolder holder) {
        visitor.visit(this, holder);
    }

    public void acceptVisitor(DescriptionVisitor visitor, ViewHolder holder, boolean noDownload) {
        // Delegates to the two-argument form, so a subclass override of that form is used here as
        // well.
        acceptVisitor(visitor, holder);
    }
	
 
    public String getCollectionName() {
		return mCollectionName;
	}
	
	/**
	 * The base item reports no elements.
	 */
	public int getNumberOfElements() {
		return 0;
	}

	public void setNumberOfElements(int numberOfElements) {
	
	}

    public void setCollectionName(String collectionName) {
		this.mCollectionName = collectionName;
	}
	
	public void setCaptureDate(Date capturedDate) {
		this.mCaptureDate = capturedDate;
	}

    public void setUploadDate(Date uploadDate) {
        mUploadDate = uploadDate;
    }
	
    public Date getCaptureDate() {
		return mCaptureDate;
	}

    public Date getUploadDate() {
        return mUploadDate;
    }
	
	public String getFormattedCreationDate(Converter converter) {
		 // Formats the inherited creation date on first use and caches the text. If the converter
		 // returns an empty string, the formatting is retried on every call.
		 if(TextUtils.isEmpty(mFormattedCreationDate)) {
			 mFormattedCreationDate = converter.formatDate(mCreationDate);
		 }
		 return mFormattedCreationDate;
	}

	private String mFormattedCreationDate = "";
	
	/**
     * @return the mRepoName
     */
    public String getRepoName() {
        return mRepoName;
    }

    /**
     * Set the item's repository. If the value is a path containing "/repository/",
     * only the segment following it is kept.
     * @param mRepoName the mRepoName to set
     */
    public void setRepoName(String mRepoName) {
        // A null argument leaves the current name untouched. The literal "/repository/" is 12
        // characters long, so the segment starts at reposIndex+12 and ends at the next slash or at
        // the end of the string. For example, "/user/u1/repository/photos/files" gives "photos"
        // and "/user/u1/repository/photos" also gives "photos". Because the test is reposIndex >
        // 0, a value that begins with "/repository/" is stored whole.
        if(mRepoName != null) {
            int reposIndex = mRepoName.indexOf("/repository/");
            if (reposIndex > 0) {
                int endIndex = mRepoName.indexOf("/", reposIndex+12);
                this.mRepoName = endIndex < 0 ? mRepoName.substring(reposIndex+12)
                        : mRepoName.substring(reposIndex+12, endIndex);
            } else {
                this.mRepoName = mRepoName;
            }
        }
    }

    protected String mRepoName = "";

    private ContentPermission mContentPermission = new ContentPermission();
	
    public boolean getCopyrighted() {
		return mContentPermission.isCopyrigthed();
	}
    
    public void setContentPermission(ContentPermission contentPermission) {
		this.mContentPermission = contentPermission;
	}
    
    public ContentPermission getContentPermission() {
		return mContentPermission;
	}
    public boolean getVirus() {
		return mContentPermission.isVirus();
	}
    public boolean getShareForbidden() {
		return mContentPermission.isShareForbidden();
	}
    public boolean getBlockPending() {
		return mContentPermission.isBlockPending();
	}
    public boolean getPending() {
		return mContentPermission.isPending();
	}
    
    public String getTranscodedPath() {
        return mTranscodedPath;
    }

    public void setTranscodedPath(String mTranspcodedPath) {
        this.mTranscodedPath = mTranspcodedPath;
    }

    protected String mFileName;

    public void setFileName(String name) {
        mFileName = name;
    }

    public String getFileName() {
        return mFileName;
    }

    private boolean mBackedUp = false;
    
    /**
     * @return the mBackedUp
     */
    public boolean isBackedUp() {
        return mBackedUp;
    }

    /**
     * @param backup the mBackedUp to set
     */
    public void setBackup(boolean backup) {
        mBackedUp = backup;
    }

    public String getLocalFilePath() {
        return mLocalFilePath;
    }

    public void setLocalFilePath(String localFilePath) {
        mLocalFilePath = localFilePath;
    }
    
    public void setCiComplete(String ciComplete) {
        mCiComplete = ciComplete;
    }
    
    public String getCiComplete() {
        return mCiComplete;
    }

    public void setLinkFound(boolean linkFound) {
        mLinkFound = linkFound;
    }
    
    public boolean getLinkFound() {
        return mLinkFound;
    }
    
    private long mSize = -1;
    
    public long getSize() {
    	return mSize;
    }
    
    public String getFormattedSize(Converter converter) {
    	// Formats the stored size once and caches it until setSize changes the size. The default
    	// size of -1 is formatted the same way.
    	if (mFormattedSize == null) {
        	mFormattedSize = Converter.formatSize(mSize).toString();
        }
    	return mFormattedSize;
    }
    
    public void setSize(long size) {
        mSize = size;
        mFormattedSize = null;
    }

    public void setThumbnailLinkBuilder(ThumbnailLinkBuilder thumbLinkBuilder) {
        mThumbnailLinkBuilder = thumbLinkBuilder;
    }

    public ThumbnailLinkBuilder getThumbnailLinkBuilder() {
        return mThumbnailLinkBuilder;
    }
    
    public boolean isThumbnailUrlSet(){
        return  !TextUtils.isEmpty(mThumbnailUrl);
    }
    
    public String getThumbnailUrl(ApiConfigManager apiConfigManager) {
        // With a thumbnail builder, the URL is the path of the link the builder creates. Otherwise
        // the URL set through setThumbnailUrl or setThumbnailProperties is returned.
        if (mThumbnailLinkBuilder != null) {
            return mThumbnailLinkBuilder.getThumbnailLink(apiConfigManager, false).getPath();
        }
        return mThumbnailUrl;
    }

    public int getThumbnailWidth(ApiConfigManager apiConfigManager) {
        // Computed once from the builder and then cached. A non-positive width falls back to the
        // height, so width 0 with height 120 gives 120. A result of -1 leaves the cache unset, so
        // the next call asks again.
        if (mThumbnailWidth == -1 && mThumbnailLinkBuilder != null) {
            mThumbnailWidth = (mThumbnailLinkBuilder.getWidth(apiConfigManager) > 0) ? mThumbnailLinkBuilder.getWidth(apiConfigManager)
                    : mThumbnailLinkBuilder.getHeight(apiConfigManager);
        }
        return mThumbnailWidth;
    }

    public int getThumbnailHeight(ApiConfigManager apiConfigManager) {
        // Mirrors getThumbnailWidth: a non-positive height falls back to the width, and the value
        // is cached once it is no longer -1.
        if (mThumbnailHeight == -1 && mThumbnailLinkBuilder != null) {
            mThumbnailHeight = (mThumbnailLinkBuilder.getHeight(apiConfigManager) > 0) ? mThumbnailLinkBuilder.getHeight(apiConfigManager)
                    : mThumbnailLinkBuilder.getWidth(apiConfigManager);
        }
        return mThumbnailHeight;
    }

    public void setThumbnailUrl(String path, int width, int height) {
        // Stores the values as given, without the width and height fallback that
        // setThumbnailProperties applies.
        mThumbnailUrl = path;
        mThumbnailWidth = width;
        mThumbnailHeight = height;
    }

    public void setThumbnailProperties(Link link) {
        // Applies the same fallback as the getters, so a link of width 200 and height 0 gives 200
        // by 200. A null link clears the URL and restores the -1 markers.
        if (link != null) {
            mThumbnailUrl = link.getPath();
            mThumbnailWidth = (link.getIntWidth() > 0) ? link.getIntWidth() : link.getIntHeight();
            mThumbnailHeight = (link.getIntHeight() > 0) ? link.getIntHeight() : link.getIntWidth();
        } else {
            mThumbnailUrl = null;
            mThumbnailWidth = -1;
            mThumbnailHeight = -1;
        }    
    }

    public String getPreviewUrl(ApiConfigManager apiConfigManager, int width, int height) { 
        // The width and height are used only by the builder. Without a builder, the stored preview
        // URL is returned.
        if (mThumbnailLinkBuilder != null) {
        	return mThumbnailLinkBuilder.getPreviewLink(apiConfigManager, width, height).getPath();
        }
        return mPreviewUrl;
    }

    public void setPreviewProperties(Link link) {
        // A null link keeps the previous preview URL.
        if (link != null) {
        	mPreviewUrl = link.getPath();
        }
    }
	
	public long getItemCreatedTimeStamp() {
		return mTimeStamp;
	}
	
    public String getDetailTitle() {
        return mDetailTitle;
    }

    protected String mDetailTitle = "info";
    
    public boolean getIsNewSizeFound() {
        return mIsNewSizeFound;
    }
    
    public void setIsNewSizeFound(boolean value) {
        mIsNewSizeFound = value;
    }

	public int getProgress() {
		return mProgress;
	}


	public String getSingleDescriptionItemRepoPath() {
        // Builds "repo:path/name". With repository "photos", parent "/trips" and file "a.jpg" the
        // result is "photos:/trips/a.jpg". A parent of "/", or a null or blank parent, gives
        // "photos:/a.jpg".
        String repoPath;
        if ("/".equals(mParentFolderPath)) {
            repoPath = getRepoName() + ":/" + getFileName();
        } else {
            repoPath = getRepoName() + ":" + getParentFolderPath() + "/" + getFileName();
        }
        return repoPath;
    }

    /**
     * @param parentFolderPath the parentFolderPath to set
     */
    public void setParentFolderPath(String parentFolderPath) {
        this.mParentFolderPath = parentFolderPath;
    }

    /**
     * @return the parentFolderPath
     */
    public String getParentFolderPath() {
        // A null or whitespace-only parent path is returned as "", so string concatenation never
        // sees null.
        if(mParentFolderPath==null||mParentFolderPath.trim().length()==0){
            return "";
        }else{
            return mParentFolderPath;
        }
    }
    
    private SortInfoDto mSortInfoDto;
    
    public void setSortInfo(SortInfoDto sortInfo){
        this.mSortInfoDto = sortInfo;
    }
    
    public SortInfoDto getSortInfo(){
        return mSortInfoDto;
    }

	private boolean mFavorite;

	/**
	 * @return the favorite
	 */
	public boolean isFavorite() {
		return mFavorite;
	}

	/**
	 * @param favorite the favorite to set
	 */
	public void setFavorite(boolean favorite) {
		this.mFavorite = favorite;
	}

	    

	@Override
	public Date getLastModifiedDate() {
		return null;
	}
	
	public void setShareUid(String shareUid) {
        this.mShareUid = shareUid;
    }
    
    public String getShareUid() {
        return mShareUid;
    }
    
    public void setServer(String server) {
        this.mServer = server;
    }
    
    public String getServer() {
        return mServer;
    }
    
    public void setContentAccessible(boolean contentAccessible){
    	this.mContentAccessible = contentAccessible;
    }
    
    public boolean getContentAccessible() {
    	return mContentAccessible;
    }
    
    public void setPublicShare(boolean isPublicShare){
    	this.mIsPublicShare = isPublicShare;
    }
    
    public boolean isPublicShare() {
    	return mIsPublicShare;
    }

    /**
     * @param shareMediaServer the shareMediaServer to set
     */
    public void setShareMediaServer(String shareMediaServer) {
        this.mShareMediaServer = shareMediaServer;
    }
    
    /**
     * @return the shareMediaServer
     */
    public String getShareMediaServer() {
        return mShareMediaServer;
    }
    
    /**
     * @param device Device server (source)
     */
    public void setDvServer(String device) {
        this.mDvServer = device;
    }
    
    /**
     * @return the dvServer
     */
    public String getDvServer() {
        return mDvServer;
    }
    
    @Override
    public String getItemUid() {
        // Priority order: for a shared item (non-empty share uid) the checksum is used, then the
        // raw uri field. After that comes the resource uid, and finally the inherited content
        // token. The uri is read from the field directly, not from the UriBuilder.
        if (!TextUtils.isEmpty(mShareUid)) {
            if (!TextUtils.isEmpty(mChecksum)) {
                return mChecksum;
            } 
            if (!TextUtils.isEmpty(mUri)) {
                return mUri;
            } 
        } 
        if (!TextUtils.isEmpty(mResourceUid)) {
            return mResourceUid;
        } 
        return mContentToken;
    }

    /**
     * The state starts as UNDEFINED. FAILED, PENDING, DOWNLOADED and UPLOADED have helper setters
     * that also adjust progress, while the other states are set only through setState.
     */
    public enum DescriptionItemState {
    	UNDEFINED,
    	UPLOADED,
    	DOWNLOADED,
    	SKIPPED, 
    	OVERRIDEN,
    	INTERRUPTED,
        FAILED,
        PENDING;
    }

}
