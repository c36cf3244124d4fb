/*
 * Adapts a sorted contacts cursor to a sectioned list in which a header row precedes each run of
 * contacts sharing an uppercase first letter. The adapter's positions are cursor rows shifted by
 * the number of headers at or before them. buildSectionSequence (or swapCursor) collects the
 * letters, and computeIndexer turns them into per-section offsets and header positions.
 * getSectionForPosition, getPositionForSection, getItemViewType, getItem and getView all depend on
 * those tables. A closed cursor or a failed row bind clears the cursor and asks the listener to
 * reload. Selection is tracked by adapter position.
 */
package com.bridato.syncdrive.android.ui.nab.adapters;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AlphabetIndexer;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.torsavio.android.sync.provider.Settings$SettingsTable;
import com.bridato.syncdrive.android.model.nab.Util.ContactsInterface;
import com.bridato.syncdrive.android.model.util.UrlUtil;
import com.bridato.syncdrive.android.ui.nab.util.WSGHttpImageDownloader;
import com.bridato.syncdrive.android.ui.pulltoRefresh.pinnedheader.PinnedHeaderListView;
import com.squareup.picasso.Picasso;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import com.bridato.syncdrive.android.ui.R;

/**
 * Columns are read by index: column 1 is the name for native contacts; for cloud contacts column 1
 * is the id, column 2 the name, column 3 the photo tag and column 4 the flag that shows the badge.
 */
public class CloudContactsCursorAdapter extends SimpleCursorAdapter implements View.OnClickListener, AbsListView.OnScrollListener, SectionIndexer, ContactsInterface, PinnedHeaderListView.PinnedHeaderAdapter {

    private SectionIndexer mIndexer;
    /**
     * Sorted map from section number to the adapter position of that section's header row, filled
     * by computeIndexer.
     */
    private Map<Integer, Integer> mSectionToPosition;
    /**
     * Section numbers that have at least one contact, in ascending order; its length is the number
     * of header rows added to getCount.
     */
    private int[] mUsedSectionNumbers;
    /**
     * Section number to how many used sections precede it, which is also how many header rows sit
     * before its first contact.
     */
    public SparseIntArray mSectionToOffset;
    /**
     * Selected rows keyed by adapter position; only selected positions are stored, because
     * deselection deletes the key.
     */
    protected SparseBooleanArray mSelectedItemsIds;
    protected Context mContext;
    protected LayoutInflater mInflater;
    private int mPinnedHeaderBackgroundColor;
    protected int mPinnedHeaderTextRawColor;

    private int mPinnedHeaderTextNoAlphaColor;
    private static final int TYPE_NORMAL = 0;
    protected static final int TYPE_HEADER = 1;
    private static final int TYPE_COUNT = 2;
    protected CloudContactsFragmentInterfaceListener mListener;
    /**
     * Set after the first bind failure so a burst of failing rows triggers only one reload; a
     * non-null swapCursor clears it.
     */
    protected boolean catchError;
    private String baseContactPictureUrl;
    protected Picasso picasso;
    /**
     * Shared by all instances so the downloader and its cache are built once per process.
     */
    private static Picasso sPicasso;
    /**
     * Ids filled by selectAll, one per contact row.
     */
    public ArrayList<String> guidList;
    private boolean isMultiSelection;
    private boolean toShowNativeContacts;
    private boolean isApiVersionGreater;

    /**
     * Distinct first letters in cursor order, used as the AlphabetIndexer alphabet; letters is the
     * membership list used to skip repeats.
     */
    StringBuilder sb = new StringBuilder("");
    List<String> letters = new ArrayList<>();

    /**
     * The from/to arrays go to SimpleCursorAdapter, but getView below fills the row views itself
     * and does not call the superclass binding.
     */
    public CloudContactsCursorAdapter(Context context, Cursor cursor, CloudContactsFragmentInterfaceListener listener) {
        this(context, R.layout.cloud_contacts_item, cursor, listener, new String[] { ContactsContract.Contacts.DISPLAY_NAME, "photo_uri" }
                , new int[] {  R.id.title, R.id.cloud_contact_image }, false, false );
    }

    public CloudContactsCursorAdapter(final Context context, final Cursor c, final CloudContactsFragmentInterfaceListener listener, final boolean toShowNativeContacts) {
        this(context, R.layout.cloud_contacts_item, c, listener, new String[] { ContactsContract.Contacts.DISPLAY_NAME, "photo_thumb_uri" }
                , new int[] {  R.id.title, R.id.cloud_contact_image }, toShowNativeContacts, false);
    }

    public CloudContactsCursorAdapter(final Context context, final Cursor c, final CloudContactsFragmentInterfaceListener listener, final boolean toShowNativeContacts, boolean isApiVersionGreater) {
        this(context, R.layout.cloud_contacts_item, c, listener, new String[] { ContactsContract.Contacts.DISPLAY_NAME }
                , new int[] {  R.id.title, R.id.cloud_contact_image }, toShowNativeContacts, isApiVersionGreater);
    }

    /**
     * Flag 0 tells the base adapter not to register a content observer or requery. With a null
     * cursor no indexer or section tables are built, and getCount returns 0 until a cursor is
     * swapped in.
     */
    public CloudContactsCursorAdapter(Context context, int layout, Cursor c, CloudContactsFragmentInterfaceListener listener, String[] columns, int[] from, boolean toShowNativeContacts, boolean isApiVersionGreater) {
        super(context, layout, c, columns, from, 0);
        this.catchError = false;
        mSelectedItemsIds = new SparseBooleanArray();
        mContext = context;
        mListener = listener;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mPinnedHeaderBackgroundColor = mContext.getResources().getColor(R.color.contactBackground);
        mPinnedHeaderTextRawColor = mContext.getResources().getColor(R.color.contactTextColor);
        // Masking with 0xffffff drops the alpha byte so configurePinnedHeader can OR in its own
        // fade alpha.
        mPinnedHeaderTextNoAlphaColor = mPinnedHeaderTextRawColor & 0xffffff;
        this.toShowNativeContacts = toShowNativeContacts;
        this.isApiVersionGreater = isApiVersionGreater;
        if (c != null) {
            buildSectionSequence(c);
            computeIndexer(c);
        }

        initPicassoEngine();

    }

    /**
     * The base picture URL is built from the "wsg.url" setting plus a trailing slash, normalized,
     * then extended with the stored phone number; cloud photo URLs in displayImage append to it.
     */
    protected void initPicassoEngine() {
        SharedPreferences prefs = mContext.getSharedPreferences(
                "ch_prefs", 0);
        String phoneNumber = prefs.getString("phoneNumber", null);

        if (sPicasso == null) {
            Picasso.Builder builder = new Picasso.Builder(mContext.getApplicationContext());
            builder.downloader(new WSGHttpImageDownloader(mContext.getApplicationContext()));
            sPicasso = builder.build();
        }
        this.picasso = sPicasso;
        baseContactPictureUrl = UrlUtil.normalizeUrl(
                Settings$SettingsTable.getStringSetting(mContext.getContentResolver(),
                        "wsg.url")+"/") + "/wsg/public/nab/v1/" + phoneNumber
                + "/ab/contacts/";
    }

    /**
     * Section tables are rebuilt before handing the cursor to the superclass, so they match the
     * new cursor before the list redraws. A null cursor keeps the old tables, but getCount then
     * returns 0.
     */
    @Override
    public Cursor swapCursor(Cursor c) {
        if(c != null) {
            if (picasso == null)
                initPicassoEngine();
            mListener.onHideLoading();
            catchError=false;
            // Same letter scan as buildSectionSequence, reading column 1 for native contacts and
            // column 2 otherwise.
            sb.setLength(0);
            letters.clear();
            // Rewinding to -1 lets moveToNext start at row 0 even if the cursor was already
            // positioned.
            c.moveToPosition(-1);
            String character;
            while (c.moveToNext()) {
                if (toShowNativeContacts)
                    character = c.getString(1);
                else
                    character = c.getString(2);

                // An empty or null name falls into a " " section so every row has a letter.
                if (!TextUtils.isEmpty(character))
                    character = String.valueOf(character.charAt(0)).toUpperCase();
                else
                    character = " ";

                if (!letters.contains(character)) {
                   sb.append(character);
                    letters.add(character);
                }
            }
            // computeIndexer walks positions through the indexer, so the cursor is left on a valid
            // row first.
            c.moveToFirst();
            computeIndexer(c);
        }
        return super.swapCursor(c);
    }

    /**
     * Example: names Anna, Alex, Bob produce the sequence "AB"; a blank name adds " " at the point
     * it first appears.
     */
    private void buildSectionSequence(Cursor c) {
        sb.setLength(0);
        letters.clear();
        c.moveToPosition(-1);
        while (c.moveToNext()) {
            String character = c.getString(toShowNativeContacts ? 1 : 2);
            character = TextUtils.isEmpty(character) ? " " : String.valueOf(character.charAt(0)).toUpperCase();
            if (!letters.contains(character)) {
                sb.append(character);
                letters.add(character);
            }
        }
        c.moveToFirst();
    }

    public void setMultiSelection(boolean isMultiSelection) {
        this.isMultiSelection = isMultiSelection;

    }

    /**
     * Worked example with Anna, Alex, Bob: sections A=0 and B=1 start at cursor rows 0 and 2,
     * offsets are A→0 and B→1, and header positions become A→0 and B→3. The list is then header A,
     * Anna, Alex, header B, Bob.
     */
    protected void computeIndexer(Cursor cursor) {
        if(toShowNativeContacts) {
            mIndexer = getAlphabetIndexer(cursor, 1, sb.toString());
        }
        else {
            mIndexer = getAlphabetIndexer(cursor, 2, sb.toString());
        }
        mSectionToPosition = new TreeMap<Integer, Integer>();
        mSectionToOffset = new SparseIntArray();

        // Walking backwards means each section's entry is overwritten last by its lowest row,
        // leaving the first cursor row of every section.
        for (int position = cursor.getCount() - 1; position >= 0; position--) {
            mSectionToPosition.put(mIndexer.getSectionForPosition(position), position);
        }

        // The TreeMap iterates keys in ascending order, so the offsets and the used list are
        // ordered by section number.
        mUsedSectionNumbers = new int[mSectionToPosition.keySet().size()];

        int index = 0;
        for (Integer section : mSectionToPosition.keySet()) {
            mSectionToOffset.put(section, index);
            mUsedSectionNumbers[index++] = section;
        }
        // Adds the offset to turn the first cursor row into the header's adapter position;
        // replacing values of existing keys does not change the map's structure, so iterating
        // while putting is allowed.
        for (Integer section : mSectionToPosition.keySet()) {
            mSectionToPosition.put(section, mSectionToPosition.get(section) + mSectionToOffset.get(section));
        }


    }

    /**
     * Null or empty words and letters become "" so the base compare always receives non-null
     * strings.
     */
    private AlphabetIndexer getAlphabetIndexer(Cursor cursor, int sectionColumn, String sequence) {
        return new AlphabetIndexer(cursor, sectionColumn, sequence) {
            @Override
            protected int compare(String word, String letter) {
                word = TextUtils.isEmpty(word) ? "" : word;
                letter = TextUtils.isEmpty(letter) ? "" : letter;
                return super.compare(word, letter);
            }

        };
    }

    @Override
    public View getPinnedHeaderView(ViewGroup parent) {
        return mInflater.inflate(R.layout.contacts_pinned_headers, parent, false);
    }

    /**
     * No part of the pinned header handles touches separately.
     */
    @Override
    public View getPinnedHeaderTouchableView(View view) {
        return null;
    }

    /**
     * The header shows the letter of the section containing adapterPosition. At full opacity it
     * uses the separator drawable; while fading, alpha is moved into the top byte of both colors,
     * so alpha 128 yields 0x80 there.
     */
    @Override
    public void configurePinnedHeader(View header,
            View itemView, int adapterPosition, int alpha, PinnedHeaderListView listView) {
        TextView textView = (TextView) header;
        int section = getSectionForPosition(adapterPosition);
        textView.setText((String) getSections()[section]);

        boolean isAllVisible = alpha == 255;
        if (isAllVisible) {
            header.setBackgroundResource(R.drawable.contacts_default_separator);
            textView.setTextColor(mPinnedHeaderTextRawColor);
            header.setPadding(40, 10, 40, 10);
        } else {
            int backgroundColor = mPinnedHeaderBackgroundColor | (alpha << 24);
            int textColor = mPinnedHeaderTextNoAlphaColor | (alpha << 24);
            header.setBackgroundColor(backgroundColor);
            textView.setTextColor(textColor);
            header.setPadding(40, 10, 40, 10);
        }
    }

    /**
     * State 0 hides the header when the list is empty, 2 marks the row just above the next
     * section's header so the pinned header can be pushed up, and 1 pins it normally. For the last
     * section, getPositionForSection returns getCount(), so the list's last row also yields 2.
     */
    @Override
    public int getPinnedHeaderState(int adapterPosition) {
        if(getCount()==0 || adapterPosition<0) {
            return 0;
        }

        int nextSection = getSectionForPosition(adapterPosition) + 1;
        int nextSectionPosition = getPositionForSection(nextSection);
        if (nextSectionPosition != -1 && adapterPosition == nextSectionPosition - 1) {
            return 2;
        }
        return 1;

    }

    @Override
    public int getCount() {
        // Each used section adds one header row: three contacts in two sections give 5.
        return getCursor() == null ? 0 : getCursor().getCount() + mUsedSectionNumbers.length;
    }

    /**
     * Header rows map to no cursor row and return null. For Bob at position 4, section B has
     * offset 1, so cursor row 4 - 1 - 1 = 2.
     */
    @Override
    public Object getItem(int position) {
        int viewType = getItemViewType(position);
        if(viewType==TYPE_NORMAL) {
            int section = getSectionForPosition(position);
            int offset = mSectionToOffset.get(section);
            return super.getItem(position - offset - 1);
        }
        else {

            return null;
        }
    }


    /**
     * Returns the adapter position, not the contact id from the cursor.
     */
    @Override
    public long getItemId(int position){
        return position;
    }

    @Override
    public Object[] getSections() {
        // A single blank section stands in when no cursor has been indexed yet.
        if(mIndexer == null) {
            return new String[] { " " };
        } else {
            return mIndexer.getSections();
        }
    }

    /**
     * Returns the header row's adapter position: the first cursor row of the section plus its
     * offset, e.g. B → 2 + 1 = 3.
     */
    @Override
    public int getPositionForSection(int section) {
        if (mIndexer == null) {
            return -1;
        }
        if(avoidCrash()) {   //cursor is null or closed, a reload has been started
            return 0;
        }

        // A section with no contacts resolves to the next used section above it, or to getCount()
        // when none follows.
        if (mSectionToOffset.indexOfKey(section) < 0) {
            int i = 0;
            int size = mUsedSectionNumbers.length;
            while ((i < size) && (section > mUsedSectionNumbers[i])) {
                i++;
            }
            if (i == size) {
                return getCount();
            }
            section = mUsedSectionNumbers[i];
            return mIndexer.getPositionForSection(section) + mSectionToOffset.get(section);
        }
        return mIndexer.getPositionForSection(section) + mSectionToOffset.get(section);
    }

    /**
     * Walks the used sections while the position is at or past each header and returns the last
     * one passed: position 2 passes A's header at 0 but not B's at 3, giving A. The first header
     * is always at position 0, so non-negative positions return a section.
     */
    @Override
    public int getSectionForPosition(int position) {
        if (mIndexer == null) {
            return -1;
        }
        if(avoidCrash()) {  //cursor is null or closed, a reload has been started
            return 0;
        }
        int i = 0;
        int size = mUsedSectionNumbers.length;
        while (i < size && position >= mSectionToPosition.get(mUsedSectionNumbers[i])) {
            i++;
        }
        return mUsedSectionNumbers[i-1];
    }

    /**
     * A missing or closed cursor is cleared and a reload requested; callers then return 0 so list
     * measurement can continue until the new cursor arrives.
     */
    private boolean avoidCrash() {
        if(getCursor() == null || getCursor().isClosed()) {
            swapCursor(null);
            mListener.restartLoader();
            mListener.onShowLoading();
            return true;
        }
        return false;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Repositions the pinned header on every scroll event.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        if (view instanceof PinnedHeaderListView) {
            ((PinnedHeaderListView) view).configureHeaderView(firstVisibleItem, false);
        }
    }

    /**
     * Header rows are disabled via isEnabled, so not every item is enabled.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * A row is a header exactly when it sits at its own section's header position; the two view
     * types keep recycled header and contact views apart.
     */
    @Override
    public int getItemViewType(int position) {
        int section = getSectionForPosition(position);
        return position == getPositionForSection(section) ? TYPE_HEADER : TYPE_NORMAL;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_COUNT;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) != TYPE_HEADER;
    }

    /**
     * Contact rows are bound directly from the cursor after translating the adapter position to a
     * cursor row the same way getItem does.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            int viewType = getItemViewType(position);
            if(viewType==TYPE_HEADER) {
                return getHeaderView(position, convertView, parent);
            }

            if (convertView == null){
                convertView = mInflater.inflate(R.layout.cloud_contacts_item, parent, false);
            }
            int section = getSectionForPosition(position);
            int offset = mSectionToOffset.get(section);
            int correctPosition = position - offset - 1;

            if (getCursor() == null) {
                return convertView;
            }

            getCursor().moveToPosition(correctPosition);

            TextView title = (TextView)convertView.findViewById(R.id.title);

            if (toShowNativeContacts)
                title.setText(getCursor().getString(1));
            else
                title.setText(getCursor().getString(2));

            ImageView selectedImage = (ImageView)convertView.findViewById(R.id.cloud_contact_check);
            selectedImage.setImageResource(R.drawable.quickcontact_badge);
            // The badge's visibility is set only for cloud contacts, from the flag in column 4.
            if (!toShowNativeContacts) {
                if (getCursor().getInt(4) != 0) {
                    selectedImage.setVisibility(View.VISIBLE);
                } else{
                    selectedImage.setVisibility(View.INVISIBLE);
                }
            }

            displayImage(convertView, title);

            setBackgroundColor(position, convertView);

            return convertView;

        }catch (Exception ex) {

            // Any exception while binding clears the cursor and requests a reload only once, until
            // a new non-null cursor resets catchError.
            if(!catchError){
                swapCursor(null);
                mListener.restartLoader();
                mListener.onShowLoading();
                catchError = true;
            }

            return convertView;
        }
    }

    /**
     * Selection is looked up by adapter position; unselected rows get the view's drawing-cache
     * background color.
     */
    protected void setBackgroundColor(int position, View convertView) {
        int defaultColorBg = convertView.getDrawingCacheBackgroundColor();
        if (mSelectedItemsIds.get(position)){
            convertView.setBackgroundColor(convertView.getContext().getResources().getColor(R.color.title_selected_color));
        }else{
            convertView.setBackgroundColor(defaultColorBg);
        }
    }

    /**
     * Native contacts use the photo URI in column 2 when isApiVersionGreater is set, or the
     * contact id in column 0 with loadContactPhoto otherwise. Cloud contacts build a URL from the
     * id and photo tag. Rows with no photo get the default avatar.
     */
    protected void displayImage(View convertView, TextView title) {
        ImageView image = (ImageView)convertView.findViewById(R.id.cloud_contact_image);

        if (toShowNativeContacts)
        {
            if(isApiVersionGreater && getCursor().getString(2) != null) {
            String picPath = getCursor().getString(2);
            if (picPath != null && picPath.length() > 0) {
                loadImage(image, picPath);
            }
        }
            else if(!isApiVersionGreater){
                // Column 0 must parse as a long contact id; a parse failure is caught by getView's
                // handler.
                Bitmap imageBitmap =loadContactPhoto(mContext.getContentResolver(), Long.parseLong(getCursor().getString(0)));
                if(imageBitmap != null){
                    image.setImageBitmap(imageBitmap);
                }
                else{
                    image.setImageResource(R.drawable.ico_avatar);
                }
            }
            else{
                image.setImageResource(R.drawable.ico_avatar);
            }
        }
        else {
            // The size parameter requests a square picture, e.g. a 48-pixel dimension gives
            // "?size=48x48".
            int dimension = (int) mContext.getResources().getDimension(R.dimen.contact_picture_size);

            final String photoTag = getCursor().getString(3);
            if (photoTag != null && photoTag.length() > 0) {
                loadImage(image, baseContactPictureUrl
                        + getCursor().getString(1) + "/picture/"
                        + photoTag + "?size="
                        + dimension + "x" + dimension);
            } else {
                image.setImageResource(R.drawable.ico_avatar);
            }
        }
    }

    /**
     * Picasso shows the avatar while loading and scales the image to the view's bounds.
     */
    private void loadImage(ImageView image, String picPath) {
        picasso
                .load(picPath)
                .placeholder(R.drawable.ico_avatar)
                .fit()
                .into(image);
    }

    /**
     * Header rows show the section letter in android.R.id.text1, styled like the fully opaque
     * pinned header.
     */
    protected View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null){
            convertView = mInflater.inflate(R.layout.list_item_title_contacts, parent, false);
        }

        TextView title = (TextView)convertView.findViewById(android.R.id.text1);
        title.setText((String) getSections()[getSectionForPosition(position)]);
        title.setTextColor(mPinnedHeaderTextRawColor);
        convertView.setBackgroundResource(R.drawable.contacts_default_separator);
        convertView.setPadding(40, 10, 40, 10);
        return convertView;
    }

    public void toggleSelection(int position) {
        selectView(position, !mSelectedItemsIds.get(position));
    }

    /**
     * Reports whether the position is selected and also triggers a redraw.
     */
    public boolean checkStatus(int position) {
        boolean present = mSelectedItemsIds.get(position);
        notifyDataSetChanged();
        return present;
    }

    /**
     * Deleting on false, rather than storing false, keeps getSelectedCount equal to the number of
     * selected rows.
     */
    public void selectView(int position, boolean value) {
        if (value)
            mSelectedItemsIds.put(position, value);
        else
            mSelectedItemsIds.delete(position);
        notifyDataSetChanged();
    }

    /**
     * Every non-header row is selected, and cursorRow walks the cursor rows in the same order so guidList
     * gets one id per contact. The id comes from column 0 for native contacts and column 1 for
     * cloud contacts. The original cursor position is restored afterwards.
     */
    public void selectAll() {
        Cursor c = getCursor();
        int count = c.getCount();
        int position = c.getPosition();
        int size = getCount();
        int cursorRow = 0;

        guidList = new ArrayList<String>();
        for (int i =0; i < size; i++) {
            if (getItemViewType(i) != TYPE_HEADER) {
                mSelectedItemsIds.put(i, true);

                // The guard keeps the cursor on a valid row even if more non-header rows than
                // cursor rows were counted.
                if(cursorRow < count) {
                    c.moveToPosition(cursorRow);
                }
                if (toShowNativeContacts)
                    guidList.add(c.getString(0));
                else
                    guidList.add(c.getString(1));

                cursorRow++;
            }
        }
        c.moveToPosition(position);
        notifyDataSetChanged();
    }

    /**
     * Replaces the array, so a reference obtained earlier from getSelectedIds keeps the old
     * selection.
     */
    public void removeSelection() {
        mSelectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return mSelectedItemsIds.size();
    }

    /**
     * Returns the adapter's own array, so changes made by the caller affect the adapter.
     */
    public SparseBooleanArray getSelectedIds() {
        return mSelectedItemsIds;
    }
    /**
     * Implemented by the hosting screen: loading callbacks come from swapCursor, avoidCrash and
     * getView, and item clicks come from onClick.
     */
    public interface CloudContactsFragmentInterfaceListener{

         void onItemSelected(int position);

        void onShowLoading();

        void onHideLoading();

        void restartLoader();
    }

    /**
     * The clicked view's tag must hold an Integer position.
     */
    @Override
    public void onClick(View v) {
        mListener.onItemSelected((Integer) v.getTag());
    }

    public boolean getMultiSelection() {
        return isMultiSelection;
    }

    /**
     * A long click switches to multi-selection mode and redraws the rows.
     */
    public void itemLongClick() {
        isMultiSelection = true;
        notifyDataSetChanged();
    }

    /*
    * Loads the photo of the contact with the given id.
    *
    * @param id the contact id
    * @return the photo as a Bitmap, or null if the contact has no photo
    */
    public static Bitmap loadContactPhoto(final ContentResolver cr, long id) {

        //build the contact Uri from the id
        Uri photoUri  = ContactsContract.Contacts.CONTENT_URI;
        // Appends the contact id to the contacts content URI to address that single contact.
        Uri contactUri      = ContentUris.withAppendedId(photoUri, id);
        InputStream input   = ContactsContract.Contacts.openContactPhotoInputStream(cr, contactUri);

        if (input == null) {
            return null;
        }
        // decodeStream returns null for undecodable data, which displayImage shows as the default
        // avatar.
        return BitmapFactory.decodeStream(input);
    }
}
