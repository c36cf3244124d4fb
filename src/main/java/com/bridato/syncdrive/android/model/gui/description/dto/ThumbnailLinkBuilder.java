/*
 * Builds links to thumbnails, album art and previews for one content token on the configured media
 * server. A thumbnail request first looks for a configuration recipe, cached on first lookup, and
 * otherwise uses the constructor's width and height. Album art uses the configured album-art size,
 * and previews choose a path by media type. Token, size and media type define both equality and a
 * hash cached per instance; the hash is built through getContents, which subclasses extend and
 * which writes into one static buffer guarded by a static lock.
 */
package com.bridato.syncdrive.android.model.gui.description.dto;

import android.text.TextUtils;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Link;
import com.bridato.syncdrive.android.model.util.Recipe;

import java.io.Serializable;

public class ThumbnailLinkBuilder implements ThumbnailLink, Serializable {

    public enum MediaType{VIDEO, AUDIO, PHOTO}
    
    private static final long serialVersionUID = 1L;

    protected final int mWidth;
    protected final int mHeight;
    protected final MediaType mMediaType;
    protected final String mContentToken;
    /**
     * contentsLock guards sharedContents, a single buffer reused by every instance to build hash
     * input. getContents must run only while this lock is held, as it is in hashCode, because
     * concurrent calls would overwrite each other's text.
     */
    private static final Object contentsLock = new Object();
    private static StringBuilder sharedContents = new StringBuilder(128);
    /**
     * Filled lazily by resolveRecipe and reused from then on; if the configuration returns a null
     * recipe, it is asked again on the next call.
     */
    protected Recipe mThumbnailRecipe;
    /**
     * A value of -1 means the hash is not yet computed. The field is volatile so that a hash
     * stored under the lock is visible to other threads, and a real hash of -1 is recomputed on
     * every call.
     */
    protected volatile int mHashCode = -1;

    public ThumbnailLinkBuilder(final String contentToken, final int width, final int height, final MediaType mediaType) {
        this.mContentToken = contentToken;
        this.mWidth = width;
        this.mHeight = height;
        this.mMediaType = mediaType;
    }

    @Override
    public Link getThumbnailLink(ApiConfigManager configManager, boolean isAlbumArt) {
        // For album art, both dimensions come from getAlbumArtSize and the stored width and height
        // are ignored; a null configuration gives null.
        if(isAlbumArt){
            return configManager != null ? new Link(configManager.getMediaServerUrl() + "thumbnail/" + mContentToken //$NON-NLS-1$
                            + "?" + configManager.getThumbWidth() + "=" + configManager.getAlbumArtSize() + "&" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                            + configManager.getThumbHeight() + "=" + configManager.getAlbumArtSize(), //$NON-NLS-1$
                    "content.alternate", "image/jpeg", String.valueOf(configManager.getAlbumArtSize()), String.valueOf(configManager.getAlbumArtSize())) : null; //$NON-NLS-1$ //$NON-NLS-2$
        }
        Link link = null;
        if(configManager != null){
            // A recipe takes priority, giving alternate/T/recipe-name with the recipe's own mime
            // type and dimensions.
            Recipe currentRecipe = resolveRecipe(configManager);
            if (currentRecipe != null) {
                link = new Link(configManager.getMediaServerUrl() + "alternate/" + mContentToken + "/" + currentRecipe.getName(), //$NON-NLS-1$ //$NON-NLS-2$
                    "content.alternate", currentRecipe.getMimeType(), String.valueOf(currentRecipe.getWidth()), String.valueOf(currentRecipe.getHeight())); //$NON-NLS-1$
            }else{
                // Without a recipe, server S, token T, size 120 by 80 and parameter names W and Ht
                // give S followed by thumbnail/T?W=120&Ht=80, as image/jpeg.
                link = new Link(configManager.getMediaServerUrl() + "thumbnail/" + mContentToken + //$NON-NLS-1$
                        "?" + configManager.getThumbWidth() + "=" + mWidth + "&" + //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
                        configManager.getThumbHeight() + "=" + mHeight, "content.alternate", "image/jpeg",//$NON-NLS-1$ //$NON-NLS-2$
                        String.valueOf(mWidth), String.valueOf(mHeight)); 
            }
        }
        
        return link;
    }

    /**
     * The first non-null recipe is kept on the instance, so after that any configuration passed in
     * is not asked for a recipe again.
     */
    private Recipe resolveRecipe(ApiConfigManager configManager) {
        if(mThumbnailRecipe == null){
            mThumbnailRecipe = configManager.getRecipe();
        }
        return mThumbnailRecipe;
    }

    /**
     * Video and audio map to alternate paths with the configured transcode recipe. Photos use the
     * thumbnail path with the width and height passed in, not the stored ones. A null
     * configuration or media type gives null.
     */
    Link getPreviewLink(final ApiConfigManager configManager, final int width, final int height) {
        if (configManager != null) {
            if (mMediaType == MediaType.VIDEO) {
                return new Link(configManager.getMediaServerUrl() + "alternate/" + mContentToken + "/" + configManager.getVideoTranscodeRecipe(), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        "content.alternate", "video/mp4"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            else if (mMediaType == MediaType.PHOTO) {
                return new Link(configManager.getMediaServerUrl() + "thumbnail/" + mContentToken + //$NON-NLS-1$
                        "?" + configManager.getThumbWidth() + "=" + width + "&" + //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
                        configManager.getThumbHeight() + "=" + height, "content.alternate", "image/jpeg"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            else if (mMediaType == MediaType.AUDIO) {
                return new Link(configManager.getMediaServerUrl() + "alternate/" + mContentToken + //$NON-NLS-1$
                        "/" + configManager.getAudioTranscodeRecipe(), //$NON-NLS-1$
                        "content.alternate", "audio/mpeg"); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        return null;
    }

    int getWidth(ApiConfigManager configManager) {
        // Once resolveRecipe has filled the cache, the width comes from the cached recipe; with no
        // configuration or no recipe, the stored width is returned.
        return configManager != null && resolveRecipe(configManager) != null ? mThumbnailRecipe.getWidth().intValue() : mWidth;
    }

    int getHeight(ApiConfigManager configManager) {
        return configManager != null && resolveRecipe(configManager) != null ? mThumbnailRecipe.getHeight().intValue() : mHeight;

    }
    
    @Override
    public boolean isValid() {
        // Only the content token is checked; size and media type are not.
        return !TextUtils.isEmpty(mContentToken);
    }
    
    @Override
    public int hashCode() {
        if (mHashCode == -1) {
            // Two threads may both see -1; the lock makes them run one after another, and each
            // stores the same value.
            synchronized (contentsLock) {
                final StringBuilder contents = getContents();
                final int length = contents.length();
                int hashCode = 0;
                for (int i = 0; i < length; ++i) {
                    // Uses the same base-31 polynomial as String.hashCode over the buffer text;
                    // for example, token a at 10 by 20 as PHOTO hashes the text a@10@20@PHOTO.
                    hashCode = 31 * hashCode + contents.charAt(i);
                }
                mHashCode = hashCode;
                
                // setLength(128) pads the buffer with NUL characters, or truncates it, to 128
                // characters, and trimToSize then holds its capacity at 128 between uses; the next
                // getContents clears the padding.
                contents.setLength(128);
                contents.trimToSize();
            }
        }
        return mHashCode;
    }
    
    protected StringBuilder getContents() {
        // The buffer is cleared first so that text from an earlier call does not end up in this
        // hash input.
        sharedContents.setLength(0);
        sharedContents.append(mContentToken).append('@')
                .append(mWidth).append('@')
                .append(mHeight).append('@')
                .append(mMediaType);
        return sharedContents;
    }
    
    @Override
    public boolean equals(final Object object) {
        // Subclasses are accepted too, but only the four base fields are compared; through
        // TextUtils.equals, a null token equals only another null token.
        if (object instanceof ThumbnailLinkBuilder) {
            final ThumbnailLinkBuilder thumbnailLinkBuilder = (ThumbnailLinkBuilder) object;
            return TextUtils.equals(mContentToken, thumbnailLinkBuilder.mContentToken) && mWidth == thumbnailLinkBuilder.mWidth
                    && mHeight == thumbnailLinkBuilder.mHeight
                    && mMediaType == thumbnailLinkBuilder.mMediaType;
        }
        
        return false;
    }
}
