/*
 * Describes a picture entry. It reports the type "PICTURE" and dispatches to the visitor's picture
 * overload. It carries resolution and orientation strings, pixel width and height, a picture
 * number, sort information and an optional thumbnail. getFormattedSizeAndResolution combines the
 * base size text with the dimensions only when both are known.
 */
package com.bridato.syncdrive.android.model.gui.description.dto;

import android.graphics.Bitmap;

import com.bridato.syncdrive.android.model.adapters.helpers.ViewHolder;
import com.bridato.syncdrive.android.model.datalayer.conn.dto.SortInfoDto;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.visitor.DescriptionVisitor;

public class PictureDescriptionItem extends MediaDescriptionItem {
    private static final long serialVersionUID = 1L;
    /**
     * Transient, so serialization skips the bitmap; after deserialization it is null until set
     * again.
     */
    private transient Bitmap thumbNailBitmap;
    private String mResolution;
    private String mOrientation;

    /**
     * Held here and returned by the overridden sort-info accessors in place of any storage in the
     * base class.
     */
    private SortInfoDto mSortInfoDto;

    /**
     * Zero means the dimension is unknown; the formatted text then shows no dimensions.
     */
    private int mWidth = 0;
    private int mHeight = 0;

    /**
     * Position number stored for the picture; it is only stored and returned here.
     */
    private int mPictureNumber;

    /**
     * @return the mResolution
     */
    public String getResolution() {
        return mResolution;
    }

    /**
     * @param aResolution the mResolution to set
     */
    public void setResolution( final String aResolution ) {
        mResolution = aResolution;
    }

    /**
     * Starts from the size text returned by getFormattedSize and adds the dimensions only if both
     * exceed zero. For example, size "1.2 MB" with 800 by 600 gives "1.2 MB, 800x600", while 800
     * by 0 gives just "1.2 MB".
     */
    public String getFormattedSizeAndResolution(Converter converter) {
        String formattedSizeAndResolution = "";
        formattedSizeAndResolution = getFormattedSize(converter);
        if(mWidth > 0 && mHeight > 0){
            formattedSizeAndResolution += ", " + mWidth + "x" + mHeight;
        }

        return formattedSizeAndResolution;
    }

    /**
     * @param mWidth the mWidth to set
     */
    public void setWidth(int mWidth) {
        this.mWidth = mWidth;
    }

    /**
     * @return the mWidth
     */
    public int getWidth() {
        return mWidth;
    }

    /**
     * @param mHeight the mHeight to set
     */
    public void setHeight(int mHeight) {
        this.mHeight = mHeight;
    }

    /**
     * @return the mHeight
     */
    public int getHeight() {
        return mHeight;
    }

    /**
     * @return the mOrientation
     */
    public String getOrientation() {
        return mOrientation;
    }

    /**
     * @param aOrientation
     *            the mOrientation to set
     */
    public void setOrientation( final String aOrientation ) {
        mOrientation = aOrientation;
    }

    @Override
    public void setSortInfo( SortInfoDto sortInfoDto ) {
        mSortInfoDto = sortInfoDto;
    }

    @Override
    public SortInfoDto getSortInfo() {
        return mSortInfoDto;
    }

    public void setPictureNumber(final int pictureNumber) {
        mPictureNumber = pictureNumber;
    }

    /* (non-Javadoc)
     * @see com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem#getDisplayedTitle()
     */
    @Override
    public String getDisplayedTitle() {
        return getTitle();
    }

    public int getPictureNumber() {
        return mPictureNumber;
    }

    @Override
    public String getFileType() {
        return "PICTURE";
    }

    @Override
    public void acceptVisitor( final DescriptionVisitor visitor, final ViewHolder holder ) {
        // Selects the picture overload of the visitor at compile time.
        visitor.visit( this, holder );
    }

    public void setThumbNailBitmap(Bitmap thumbNailBitmap) {
        this.thumbNailBitmap = thumbNailBitmap;
    }

    public Bitmap getThumbNailBitmap() {
        return thumbNailBitmap;
    }

}
