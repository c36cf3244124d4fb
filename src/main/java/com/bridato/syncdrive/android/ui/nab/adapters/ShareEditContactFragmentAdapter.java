/*
 * Lists the contacts being edited for a share, where each entry may be a ContactsDescriptionItem
 * or a ContactData, and highlights the rows the user selects. Rows come from the contactToEdit
 * list passed in, not from the ArrayAdapter's own storage, so getCount and getView read that list
 * directly. The constructor builds a picture base URL from the stored "wsg.url" setting and the
 * phone number saved in the "ch_prefs" preferences. getView appends each item's wsg id and picture
 * path to that base and loads the image with Picasso. Selected positions live in a
 * SparseBooleanArray; toggleSelection, selectView and removeSelection change it and call
 * notifyDataSetChanged so highlights are redrawn.
 */
package com.bridato.syncdrive.android.ui.nab.adapters;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsavio.android.sync.provider.Settings$SettingsTable;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.sendview.ContactData;
import com.bridato.syncdrive.android.model.share.ContactsDescriptionItem;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.UrlUtil;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.nab.util.WSGHttpImageDownloader;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ShareEditContactFragmentAdapter extends ArrayAdapter<DescriptionItem> {
	
	private List<Object> contactToEdit;
    private SparseBooleanArray mSelectedItemsIds;
	private Converter mConverter;
	private LayoutInflater mInflater;
	private Picasso picasso;
	/**
	 * One Picasso instance is shared by all adapters of this class. It is built on first use with
	 * the application context and a WSGHttpImageDownloader, so the static field holds no activity.
	 */
	private static Picasso sPicasso;
	private String baseContactPictureUrl;


	public ShareEditContactFragmentAdapter(Context context, int textViewResourceId, List<Object> contactToEdit , Converter mConverter) {
		super(context, textViewResourceId);
		this.contactToEdit = contactToEdit;
		this.mConverter = mConverter;
		mInflater = LayoutInflater.from(context);
		SharedPreferences sp = context.getSharedPreferences( "ch_prefs",Context.MODE_PRIVATE);
        // If no number is stored, string concatenation puts the text "null" into the URL path.
        String phoneNumber = sp.getString("phoneNumber", null);
		 if (sPicasso == null) {
		    Picasso.Builder builder = new Picasso.Builder(context.getApplicationContext());
		    builder.downloader(new WSGHttpImageDownloader(context.getApplicationContext()));
		    sPicasso = builder.build();
		 }
		    picasso = sPicasso;
		    ContentResolver cr = context.getContentResolver();
		    // Appends a slash, passes the result through UrlUtil.normalizeUrl, and then adds the
		    // contacts path. The base ends in "/ab/contacts/", so getView only has to add
		    // "<wsgId>/picture/<path>".
		    baseContactPictureUrl = UrlUtil.normalizeUrl(Settings$SettingsTable.getStringSetting(cr, "wsg.url") + "/");
		    baseContactPictureUrl += "/wsg/public/nab/v1/" + phoneNumber + "/ab/contacts/";
		    mSelectedItemsIds = new SparseBooleanArray();

	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    // Every row field is set again below, because a recycled row may have shown the other item
	    // type.
	    if (convertView == null) {
	        convertView = mInflater.inflate(R.layout.share_meta_data_fragment_0047, parent, false);
	    }
	    TextView groupName;
	    ImageView groupPhoto;
	    ImageView favouriteStarIcon = null;
	    TextView favoriteText = null;
	    groupName = (TextView) convertView.findViewById(R.id.name_tv_0119);
	    groupPhoto = (ImageView) convertView.findViewById(R.id.group_photo_image_view);
        // For ContactsDescriptionItem rows the star icon marks favourites and the text label is
        // hidden; ContactData rows do the reverse.
        if(contactToEdit.get(position) instanceof ContactsDescriptionItem){
            favouriteStarIcon = (ImageView) convertView.findViewById(R.id.favourite_star_icon);
            ((TextView) convertView.findViewById(R.id.favorite_text_view)).setVisibility(View.INVISIBLE);
            ContactsDescriptionItem cItem = (ContactsDescriptionItem) contactToEdit.get(position);
            groupName.setText(cItem.getName());
            // Only a non-empty picture path starts a download. The placeholder is shown while the
            // image loads and whenever no path exists.
            if (null != cItem.getPictureUri() && cItem.getPictureUri().length() > 0) {
                picasso.load(
                        baseContactPictureUrl + cItem.getWsgId()
                                + "/picture/" + cItem.getPictureUri())
                        .placeholder(R.drawable.ic_00b4).fit().into(groupPhoto);
            } else {

                groupPhoto.setImageResource(R.drawable.ic_00b4);
            }
            favouriteStarIcon
                    .setImageResource(R.drawable.ic_0158);
            // Any non-zero value counts as a favourite.
            if (cItem.getIsFavorite() != 0) {
                favouriteStarIcon
                        .setVisibility(View.VISIBLE);
            } else {
                favouriteStarIcon
                        .setVisibility(View.INVISIBLE);
            }
        }else if(contactToEdit.get(position) instanceof ContactData){
            favoriteText = (TextView) convertView.findViewById(R.id.favorite_text_view);
            ((ImageView) convertView.findViewById(R.id.favourite_star_icon)).setVisibility(View.INVISIBLE);
            ContactData contactData  = (ContactData)contactToEdit.get(position);
            groupName.setText(contactData.getName());
            if (null != contactData.getPhotoUri() && contactData.getPhotoUri().length() > 0) {
                picasso.load(
                        baseContactPictureUrl + contactData.getWsgId()
                                + "/picture/" + contactData.getPhotoUri())
                        .placeholder(R.drawable.ic_00b4).fit().into(groupPhoto);
            } else {
                groupPhoto.setImageResource(R.drawable.ic_00b4);
            }
            if(contactData.isFavorite()){
                favoriteText.setVisibility(View.VISIBLE);
            }else{
                favoriteText.setVisibility(View.INVISIBLE);
            }
        }
	    // The unselected colour is whatever getDrawingCacheBackgroundColor reports for this view.
	    int initialBgColor = convertView.getDrawingCacheBackgroundColor();
	    // SparseBooleanArray.get returns false for missing keys, so any position that was never
	    // selected takes the else branch.
	    if (mSelectedItemsIds.get(position)) {
	        convertView.setBackgroundColor(convertView.getContext().getResources()
	                        .getColor(R.color.color_0060));
	    }else{
	        convertView.setBackgroundColor(initialBgColor);
	    }
	    return convertView;
	}
	 @Override
	 public int getCount() {
		 return contactToEdit.size();
	 }
	 /**
	  * This assigns a new array rather than clearing the old one, so an array obtained earlier
	  * from getSelectedIds keeps its old entries.
	  */
	 public void removeSelection() {
		 	 mSelectedItemsIds = new SparseBooleanArray();
	        notifyDataSetChanged();
	 }
	/**
	 * Selection keys are positions and are not renumbered here, so they still point at the old
	 * indexes after a removal.
	 */
	public void remove(int prevIndex) {
	    if(contactToEdit != null){
	        contactToEdit.remove(prevIndex);
	    }
	    notifyDataSetChanged();
	}
	public void toggleSelection(int position) {
		 
	        selectView(position, !mSelectedItemsIds.get(position));
	 }
	/**
	 * Deselected positions are deleted rather than stored as false, which keeps size() equal to
	 * the number of selected rows.
	 */
	public void selectView(int position, boolean value) {
	        if (value)
	        	mSelectedItemsIds.put(position, value);
	        else
	        	mSelectedItemsIds.delete(position);
	        notifyDataSetChanged();
	}
	
	public int getSelectedCount() {
	        return mSelectedItemsIds.size();
	}

	/**
	 * Returns the adapter's own array, so later toggles show up in it until removeSelection
	 * replaces it.
	 */
	public SparseBooleanArray getSelectedIds() {
	        return mSelectedItemsIds;	
	}
}
