/*
 * Describes one item by id, path, MIME type, status, size and date. It also has a hidden flag and
 * a rank that callers may set after construction.
 */
package com.minonia.p2p.containers;

import java.util.Date;

public class Item {

	private String id;
	private String path;
	private String mimeType;
	private String status;
    private long size;
	private int rank;
    private int position;
	private boolean hidden;
	/**
	 * Package-private, unlike the other fields, so classes in this package can read and write it
	 * directly.
	 */
	Date date;
	
	/**
	 * Delegates with hidden set to false.
	 */
	public Item(final String id, final String path, final String mimeType, final String status, final long size, 
            final Date date) {
		this(id, path, mimeType, status, size, date, false);
	}
	
	public Item(final String id, final String path, final String mimeType, final String status, final long size, 
            final Date date, final boolean hidden) {
		this.id = id;
		this.path = path;
		this.mimeType = mimeType;
		this.status = status;
		this.size = size;
        this.date = date;
		this.hidden = hidden;
	}

	
	public final boolean isHidden(){
		return hidden;
	}
	
    public final String getId() {
        return id;
    }

    public final String getPath() {
        return path;
    }

    public final String getMimeType() {
        return mimeType;
    }

    public final String getStatus() {
        return status;
    }
    
    /**
     * Zero until setRank is called.
     */
    public final int getRank() {
        return rank;
    }

    public final void setRank(int rank) {
        this.rank = rank;
    }

    public final void setPosition(int position) {
        this.position = position;
    }
    
    public final long getSize() {
        return size;
    }
    
    public final Date getDate() {
    	return date;
    }


	/**
	 * Lists only id, path, mimeType, status and size; rank, position, hidden and date are left
	 * out. Example: "id : 7, path : /a.jpg, mimeType : image/jpeg, status : new, size : 1024".
	 */
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("id : ")
		.append(id);
		builder.append(", path : ")
		.append(path);
		builder.append(", mimeType : ")
		.append(mimeType);
		builder.append(", status : ")
		.append(status);
		builder.append(", size : ")
		.append(String.valueOf(size));
		return builder.toString();
	}
}
