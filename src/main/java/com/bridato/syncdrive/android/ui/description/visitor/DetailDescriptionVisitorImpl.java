/*
 * Gathers label/value rows describing one item for a detail screen. Each visit overload records
 * the item's uid, then adds rows through addDetail into an insertion-ordered map whose keys are
 * localized label strings. addShareDetails appends sender and last-update rows from the pending
 * share. setMode must run before a movie or picture visit, because addDateDetails reads mode. Only
 * the map, the item name and the placeholder date survive a round trip through a Parcel.
 */
package com.bridato.syncdrive.android.ui.description.visitor;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.cs.db.dao.CsDaoOperation;
import com.bridato.syncdrive.android.model.cs.dto.User;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.detail.CollectionDetailDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.detail.DetailDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.detail.DocumentDetailDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.detail.FolderDetailDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.detail.MovieDetailDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.detail.NotSupportedDetailDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.detail.PictureDetailDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.detail.SongDetailDescriptionItem;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.visitor.DetailDescriptionVisitor;
import com.bridato.syncdrive.android.ui.R;

import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class DetailDescriptionVisitorImpl implements Parcelable, DetailDescriptionVisitor {

    private Activity activity;

    /**
     * Phone-lookup projection that asks only for the contact display name.
     */
    private static final String[] displayNameProjection = new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME};
    /**
     * The configured "unknown" date, or the epoch when no configuration is given. A date equal to
     * it counts as unset.
     */
    protected Date placeholderDate;
    /**
     * Keeps rows in the order they were added. A repeated label replaces the value but keeps its
     * first position.
     */
    HashMap<String, String> details = new LinkedHashMap<String, String>();
    /**
     * Only mode 1 adds the creation date row for movies and pictures.
     */
    private int mode;
    private boolean flagged;
    private String itemName;

    public final void setMode(int mode) {
    	this.mode = mode;
    }

    public DetailDescriptionVisitorImpl(Activity activity, ApiConfigManager apiConfigManager) {
        this.activity = activity;
        long unknownDate = 0;
        if (apiConfigManager != null) {
            unknownDate = apiConfigManager.getUnknownDate();
        }
        placeholderDate = new Date(unknownDate);
    }

    @Override
    public final void reset() {
    }

    @Override
    public final void visit(Converter converter, CsDaoOperation operation, SongDetailDescriptionItem songItem) {
    	// itemName and flagged are overwritten on every visit, so they describe the last item
    	// visited.
    	itemName = songItem.getUid();
    	flagged = songItem.isCopyrighted();
        addDetail(R.string.composer_detail,songItem.getComposer());
        addDetail(R.string.genre_detail,songItem.getGenre());
        addDetail(R.string.title_detail,songItem.getTitle());
        addDetail(R.string.sub_title_artist,songItem.getArtist());
        addDetail(R.string.publisher_detail,songItem.getPublisher());
        addDetail(R.string.album_detail,converter.formatDuration(songItem.getAlbum()));
        addDetail(R.string.file_size_detail, Converter.formatSize(songItem.getItem().getContentType().getSize()).toString());
        addDetail(R.string.file_format, songItem.getItem().getExtension());
        addShareDetails(converter, operation,songItem);
    }

    /**
     * Runs only for items with a share uid that has a pending share. It adds a sender row when a
     * sharer is set and a last-updated row when an inbound modified date exists.
     */
    private void addShareDetails(Converter converter, CsDaoOperation operation,
			DetailDescriptionItem songItem) {
		DescriptionItem item = songItem.getItem();
		if (item != null && item.getShareUid() != null) {
			ShareDescriptionItem itemShareOutbound = operation.getPendingShare(item.getShareUid());
		    if (itemShareOutbound != null) {
		    	boolean isPendingShare = itemShareOutbound.getSharer() != null;
				if (isPendingShare) addDetail(R.string.share_outbound_sender, lookupSharerName(itemShareOutbound));
				if (itemShareOutbound.getInboundLastModifiedDate() != null) {
					addDetail(R.string.share_outbound_last_updated, converter.formatDateTime(itemShareOutbound.getInboundLastModifiedDate()));
				}
		    }
		}
	}

    /**
     * Looks up the sharer's phone number in the device contacts and returns the first match's
     * display name. With no match it returns the phone number itself. A contact named "Unknown"
     * yields the sharer's displayed name built with the localized unknown and ellipsis strings.
     * Any exception or missing number yields null, which addDetail shows as " - ".
     */
    private String lookupSharerName(ShareDescriptionItem item) {
        // Look up contact display name by phone number on the device
    	try {
            User sharer = item.getSharer();
            if (sharer != null) {
                String sharerPhoneNumber = sharer.getPhoneNumber();
                if (sharerPhoneNumber != null) {
	                Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
	                        URLEncoder.encode(sharerPhoneNumber, "UTF-8"));
	                Cursor sharerCursor = activity.getContentResolver().query(lookupUri, displayNameProjection,
	                		null, null, null);
	                // The cursor is closed in finally, so it is released whether the method
	                // returns or throws.
	                try {
	                if (sharerCursor != null && sharerCursor.getCount() > 0) {
	                    sharerCursor.moveToFirst();
	                    int idx = sharerCursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
	                    sharerPhoneNumber = sharerCursor.getString(idx);
	                    if (sharerPhoneNumber.equals("Unknown")) {
	                        return item.getSharer().getDisplayedName(activity.getString(R.string.unknown),
	                                activity.getString(R.string.ellipsis));
	                    }
	                }
	                } finally {
	                    if (sharerCursor != null) {
	                        sharerCursor.close();
	                    }
	                }
	                // Still holds the raw phone number when the lookup found no rows.
	                return sharerPhoneNumber;
                }
            }
        } catch (Exception ignore) {
        }
        return null;
    }

	@Override
    public final void visit(Converter converter, CsDaoOperation operation, MovieDetailDescriptionItem videoItem) {
        itemName = videoItem.getUid();
        flagged = videoItem.isCopyrighted();
    	// True when the item is null or has no share uid. Only such items get the creation date
    	// row.
    	boolean isProductionItem = !(videoItem.getItem() != null && videoItem.getItem().getShareUid() != null);
    	// The show_expiry_date boolean resource decides whether the expiry row appears at all.
    	addDateDetails(converter, videoItem.getExpiryDate(), videoItem.getDate(), activity.getResources().getBoolean(R.bool.show_expiry_date), isProductionItem);
    	addDetail(R.string.video_detail_description, videoItem.getDescription());
    	addDetail(R.string.video_detail_duration,converter.formatDuration(videoItem.getTitle()));
        if (videoItem.getItem() != null) {
            addDetail(R.string.file_size_detail, Converter.formatSize(videoItem.getItem().getContentType().getSize()).toString());
            addDetail(R.string.file_format, videoItem.getItem().getExtension());
        }
        addShareDetails(converter, operation, videoItem);
    }

    @Override
    public final void visit(Converter converter, CsDaoOperation operation, DocumentDetailDescriptionItem documentItem) {
    	// Unlike the song visit, flagged is not updated here and keeps any earlier value.
    	itemName = documentItem.getUid();
		// Only unshared items show the date. A null item skips this and the size and format
		// rows.
		if (documentItem.getItem() != null && documentItem.getItem().getShareUid() == null) {
			addDetail(R.string.date_detail, converter.formatDate(documentItem.getDate()));
		}
        if (documentItem.getItem() != null) {
            addDetail(R.string.file_size_detail, Converter.formatSize(documentItem.getItem().getContentType().getSize()).toString());
            addDetail(R.string.file_format, documentItem.getItem().getExtension());
        }
        addShareDetails(converter, operation, documentItem);
    }

    @Override
    public final void visit(Converter converter, CsDaoOperation operation, NotSupportedDetailDescriptionItem notSupportedItem) {
    	itemName = notSupportedItem.getUid();
    	if(notSupportedItem.getItem() != null && notSupportedItem.getItem().getShareUid() ==  null){
    		addDetail(R.string.date_detail, converter.formatDate(notSupportedItem.getDate()));
    	}
        addDetail(R.string.file_size_detail, Converter.formatSize(notSupportedItem.getItem().getContentType().getSize()).toString());
        addShareDetails(converter, operation, notSupportedItem);
    }

    @Override
    public final void visit(Converter converter, CsDaoOperation operation, FolderDetailDescriptionItem folderItem) {
    	itemName = folderItem.getUid();
        addDetail(R.string.date_detail_modified,converter.formatDate(folderItem.getDate()));
        // The item count fills the size row.
        addDetail(R.string.size_deatil,Integer.toString(folderItem.getCount()));
        addShareDetails(converter, operation, folderItem);
    }

    @Override
    public final void visit(Converter converter, CsDaoOperation operation, PictureDetailDescriptionItem pictureItem) {
    	itemName = pictureItem.getUid();
    	boolean isProductionItem = !(pictureItem.getItem() != null && pictureItem.getItem().getShareUid() != null);
    	// The modified date fills the expiry-date row, which is always shown for pictures.
    	addDateDetails(converter, pictureItem.getModifiedDate(), pictureItem.getDate(), true, isProductionItem);
        addDetail(R.string.file_size_detail, Converter.formatSize(pictureItem.getItem().getContentType().getSize()).toString());
        addDetail(R.string.video_detail_description, pictureItem.getName());
        addDetail(R.string.file_format, pictureItem.getItem().getExtension());
        addShareDetails(converter, operation, pictureItem);
    }

    @Override
    public final void visit(Converter converter, CsDaoOperation operation, CollectionDetailDescriptionItem songGroupItem) {
    	itemName = songGroupItem.getUid();
        // A negative timestamp is shown as "-" in place of a formatted date.
        if (songGroupItem.getDate().getTime() < 0){
        	addDetail(R.string.date_detail_modified, "-");
        }
        else
        {
        	addDetail(R.string.date_detail_modified, converter.formatDate(songGroupItem.getDate()));
        }
        addDetail(R.string.size_deatil, Integer.toString(songGroupItem.getCount()));
        addShareDetails(converter, operation, songGroupItem);
    }

    /**
     * With mode 1 and an unshared item, a set date shows as date and time joined by a space. An
     * unset date shows as "-". The expiry row follows the same rule when shown.
     */
    private void addDateDetails(Converter converter, Date expiryDate, Date date, boolean showExpiryDate, boolean isProductionItem) {
        if (mode == 1) {
            if (isProductionItem) {
                if (!isDateUnset(date)) {
                    addDetail(R.string.date_detail, converter.formatDate(date) + " " + converter.formatTime(date));
                } else {
                    addDetail(R.string.date_detail, "-");
                }
            }
        }
        if (showExpiryDate) {
            if (!isDateUnset(expiryDate)) {
                addDetail(R.string.date_detail_expiry_date, converter.formatDate(expiryDate) + " " + converter.formatTime(expiryDate));
            }
            else {
                addDetail(R.string.date_detail_expiry_date, "-");
            }
        }
    }
    
    /**
     * A date is unset when it is null, equals the placeholder, or lies before the epoch.
     */
    private boolean isDateUnset(Date date) {
    	return date == null || placeholderDate.equals(date) || date.getTime() < 0;
    }

    /**
     * A null or empty value is stored as " - " with spaces, which differs from the "-" used for
     * unset dates.
     */
    private void addDetail(int resourceId, String value) {
        String key = activity.getString(resourceId);
        String finalValue = (value == null || "".equals(value))?" - ":value;
        details.put(key,finalValue);
    }

    /** Parcels **/

	@Override
	public int describeContents() {
		// The parcel holds no file descriptors.
		return 0;
	}

	public static final Creator<DetailDescriptionVisitorImpl> CREATOR = new Creator() {
		@Override
		public Object createFromParcel(Parcel parcel) {
			return new DetailDescriptionVisitorImpl(parcel);
		}

		@Override
		public Object[] newArray(int size) {
			return new DetailDescriptionVisitorImpl[size];
		}
	};

	/**
	 * Restores only the map, the item name and the placeholder date. activity stays null, and mode
	 * and flagged keep their defaults.
	 */
	private DetailDescriptionVisitorImpl(Parcel parcel) {
		readFromParcel(parcel);
	}

	/**
	 * Must read in the same order that writeToParcel writes: the row count, then key/value pairs,
	 * then the item name, then the placeholder time in milliseconds.
	 */
	private void readFromParcel(Parcel in) {
		int size = in.readInt();
		for (int i = 0; i < size; i++) {
			String key = in.readString();
			String value = in.readString();
			details.put(key, value);
		}
		itemName = in.readString();
		placeholderDate =  new Date(in.readLong());
	}

	@Override
	public void writeToParcel(Parcel argDest, int argFlags) {
		// The count is written first so the reader knows how many pairs to read.
		argDest.writeInt(details.size());
		for (Map.Entry<String, String> e : details.entrySet()) {
			argDest.writeString(e.getKey());
			argDest.writeString(e.getValue());
		}
		argDest.writeString(itemName);
		argDest.writeLong(placeholderDate.getTime());
		
	}

	/**
	 * Returns the live map rather than a copy, so a caller's changes affect this visitor.
	 */
	public final HashMap<String, String> getDetails() {
		return details;
	}
	
	public final String getItemName() {
		return itemName;
	}

}
