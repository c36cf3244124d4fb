/*
 * Holds a serializable name and MIME type with optional width and height, and renders them as
 * comma-separated fields.
 */
package com.bridato.syncdrive.android.model.util;

import java.io.Serializable;

public class Recipe implements Serializable {

	private static final long serialVersionUID = -2428921544148981092L;

	private String mName;
	private String mMimeType;
	private Integer mWidth;
	private Integer mHeight;
	
	/**
	 * Width and height stay null until their setters are called.
	 */
	public Recipe(String name, String mimeType) {
		mName = name;
		mMimeType = mimeType;
	}
	
	public String getName() {
		return mName;
	}
	
	public String getMimeType() {
		return mMimeType;
	}
	
	@Override
	public String toString() {
		// Width and height appear only when set; e.g. name a, type image/png, width 100 gives
		// "name = a,mimeType = image/png,width = 100," with a trailing comma.
		StringBuilder builder = new StringBuilder();
		builder.append("name = ").append(mName).append(",");
		builder.append("mimeType = ").append(mMimeType).append(",");
		if (mWidth != null) {
			builder.append("width = ").append(mWidth).append(",");
		}
		if (mHeight != null) {
			builder.append("height = ").append(mHeight).append(",");
		}
		return builder.toString();
	}

	public void setWidth(Integer width) {
		mWidth = width;
	}

	public Integer getWidth() {
		return mWidth;
	}

	public void setHeight(Integer height) {
		mHeight = height;
	}

	public Integer getHeight() {
		return mHeight;
	}
	
}
