/*
 * Shows one device contact as a card: onCreate reads the contact id from the "contact_key" extra
 * and hands a QueryAsyncTask to mAsyncTaskHandler, whose doInBackground queries that contact's
 * Data rows and whose onPostExecute passes the cursor to buildData. buildData sends each row by
 * MIME type to a build method that appends a "label:value" string to a per-kind list or overwrites
 * a single-value field. inflatePhotoAndNameData and inflateData then turn that shared state into
 * row views under the layouts found in onCreate. Phone, email and address rows carry buttons that
 * launch dial, SMS, mail or map intents, each with an enlarged touch area set up after layout. All
 * build calls must finish before the inflate calls, since the views are created from the completed
 * lists.
 */
package com.bridato.syncdrive.android.ui.nab;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.Telephony.Sms;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torsavio.android.wsgModel.contactsCommonObjects.EmailTypeEnum;
import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.nab.Util.AsyncTaskHandler;
import com.bridato.syncdrive.android.model.nab.Util.ContactsInterface;
import com.bridato.syncdrive.android.model.nab.Util.NabUtil;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.ToastFactory;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivity;
import com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher;
import com.bridato.syncdrive.android.ui.nab.util.ContactUtil;
import com.bridato.syncdrive.android.ui.nab.util.WSGHttpImageDownloader;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import com.bridato.syncdrive.android.ui.R;

public class NativeContactCardActivity extends BaseActivity
        implements Constants, ContactsInterface {
    
    private static final String LOG_TAG = ContactCardActivity.class
            .getSimpleName();
    
    /**
     * Injected; onCreate reads nabUtil and mAsyncTaskHandler, mToastFactory is used by the email
     * button and mlog is passed to QueryAsyncTask.
     */
    @Inject
    protected ActivityLauncher mActivityLauncher;
    @Inject
    ToastFactory mToastFactory;
    @Inject
    NabUtil nabUtil;
    @Inject
    AsyncTaskHandler mAsyncTaskHandler;
    @Inject
    Log mlog;
    
    /**
     * Containers that the inflate methods append row views to, one per section; looked up in
     * onCreate.
     */
    private LinearLayout phoneListLayout;
    private LinearLayout emailListLayout;
    private LinearLayout addressListLayout;
    private LinearLayout nickNameListLayout;
    private LinearLayout imListLayout;
    private LinearLayout websiteListLayout;
    private LinearLayout eventsListLayout;
    private LinearLayout photoLayout;
    private LinearLayout notesLayout;
    
    /**
     * Section titles, switched to VISIBLE by the matching inflate method only when its section has
     * entries.
     */
    private TextView phoneHeader;
    private TextView emailHeader;
    private TextView addressHeader;
    private TextView nickNameHeader;
    private TextView imHeader;
    private TextView websiteHeader;
    private TextView eventsHeader;
    private TextView notesHeader;
    
    /**
     * Single-value fields keep only the last row read for their kind, since each build call
     * overwrites them; null means no such row was seen and that section is skipped.
     */
    private String notesData = null;
    /**
     * Each list holds "label:value" strings built from cursor rows, which the getViewFor methods
     * split back apart at a colon; orgList instead holds plain joined text with no label.
     */
    List<String> addressList = new ArrayList<String>();
    List<String> emailList = new ArrayList<String>();
    List<String> phoneList = new ArrayList<String>();
    List<String> orgList = new ArrayList<String>();
    List<String> imList = new ArrayList<String>();
    List<String> websiteList = new ArrayList<String>();
    List<String> eventsList = new ArrayList<String>();
    
    String nicknameData = null;
    String fullNameData = null;
    /**
     * Contact id from the intent extra, used as Data.CONTACT_ID in queryContactData and as
     * Contacts._ID in showContactPicture; the other photo path parses it as a long.
     */
    String contactKey = null;
    /**
     * Set by QueryAsyncTask.doInBackground and read in onPostExecute; stays null when there is no
     * contact key.
     */
    Cursor contactData;
    /**
     * Built in onCreate with a WSGHttpImageDownloader, so thumbnails load through that downloader.
     */
    Picasso picasso;
    /**
     * Copied from nabUtil in onCreate; selects which of the two photo paths showContactPicture
     * takes.
     */
    private boolean isApiVersionGreater = false;
    private String contactImage;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // All setup, including starting the query, runs only when getExited() is false.
        if (!getExited()) {
            setContentView(R.layout.nab_contact_view);
            
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setLogo(R.drawable.actionbar_back);
                actionBar.setTitle(R.string.app_name);
            }
            Picasso.Builder builder = new Picasso.Builder(this);
            builder.downloader(new WSGHttpImageDownloader(this));
            picasso = builder.build();
            
            // Views must be looked up before the query task starts, since buildData writes into
            // them when it completes.
            phoneListLayout = (LinearLayout) findViewById(R.id.phone_list_layout);
            emailListLayout = (LinearLayout) findViewById(R.id.email_list_layout);
            addressListLayout = (LinearLayout) findViewById(R.id.address_list_layout);
            nickNameListLayout = (LinearLayout) findViewById(R.id.nickname_list_layout);
            imListLayout = (LinearLayout) findViewById(R.id.im_list_layout);
            websiteListLayout = (LinearLayout) findViewById(R.id.website_list_layout);
            eventsListLayout = (LinearLayout) findViewById(R.id.events_list_layout);
            photoLayout = (LinearLayout) findViewById(R.id.photo_layout);
            notesLayout = (LinearLayout) findViewById(R.id.notes_list_layout);
            
            phoneHeader = (TextView) findViewById(R.id.phone_header);
            emailHeader = (TextView) findViewById(R.id.email_header);
            addressHeader = (TextView) findViewById(R.id.address_header);
            nickNameHeader = (TextView) findViewById(R.id.nickname_header);
            imHeader = (TextView) findViewById(R.id.im_header);
            websiteHeader = (TextView) findViewById(R.id.website_header);
            eventsHeader = (TextView) findViewById(R.id.events_header);
            notesHeader = (TextView) findViewById(R.id.notes_header);
            
            // May be null or empty, in which case queryContactData returns null and no section,
            // photo or name is added.
            contactKey = getIntent().getStringExtra("contact_key");
            isApiVersionGreater = nabUtil.isApiVersionGreater();
            // The task keeps a reference to this activity and writes its cursor back into
            // contactData.
            NativeContactCardActivity.QueryAsyncTask queryAsyncTask = new NativeContactCardActivity.QueryAsyncTask(
                    NativeContactCardActivity.this, mlog);
            mAsyncTaskHandler.executeAsyncTask(queryAsyncTask);
        }
    }
    
    /**
     * Called once the contact data query has finished; fills the card
     * from the queried data rows.
     */
    final void buildData(Cursor contactData) {
        setActionBarTitle(R.string.contact_list_contact);
        // A fresh cursor sits before its first row, so moveToNext visits each row once; rows whose
        // MIME type matches none of the branches are skipped.
        while (contactData.moveToNext())
        {
            String mimeType = contactData.getString(contactData.getColumnIndex(Data.MIMETYPE));
            if (mimeType.equals(Phone.CONTENT_ITEM_TYPE)) {
                buildPhoneData(contactData);
            } else if (mimeType.equals(Email.CONTENT_ITEM_TYPE)) {
                buildEmailData(contactData);
            } else if (mimeType.equals(Nickname.CONTENT_ITEM_TYPE)) {
                buildNicknameData(contactData);
            } else if (mimeType.equals(Im.CONTENT_ITEM_TYPE)) {
                buildImData(contactData);
            } else if (mimeType.equals(Website.CONTENT_ITEM_TYPE)) {
                buildWebsiteData(contactData);
            } else if (mimeType.equals(Event.CONTENT_ITEM_TYPE)) {
                buildEventsData(contactData);
            } else if (mimeType.equals(StructuredPostal.CONTENT_ITEM_TYPE)) {
                buildAddressData(contactData);
            } else if (mimeType.equals(Organization.CONTENT_ITEM_TYPE)) {
                buildOrgData(contactData);
            } else if (mimeType.equals(StructuredName.CONTENT_ITEM_TYPE)) {
                buildStructuredNameData(contactData);
            } else if (mimeType.equals(Note.CONTENT_ITEM_TYPE)) {
                buildNotesData(contactData);
            }
        }
        // Photo and name go first; they use fullNameData and orgList, which are complete only
        // after the loop. inflateData then adds the list sections.
        inflatePhotoAndNameData();
        inflateData();
    }
    
    /**
     * Builds "label:address" where the label comes from ContactUtil.addressMapping for the TYPE
     * code and falls back to the row's own LABEL text when the mapping has nothing or an empty
     * string for that code.
     */
    private void buildAddressData(Cursor addressData) {
        String addressLabel = null;
        int adressTypeId = addressData.getInt(addressData
                .getColumnIndex(StructuredPostal.TYPE));
        if ((addressLabel = ContactUtil.addressMapping.get(adressTypeId)) == null
                || TextUtils.isEmpty(addressLabel)) {
            addressLabel = addressData.getString(addressData
                    .getColumnIndex(StructuredPostal.LABEL));
        }
        
        // Each non-empty part is followed by one space, in street, PO box, city, region, postcode,
        // country order; e.g. street "1 Main St", city "Springfield" and country "US" give "1 Main
        // St Springfield US " with a trailing space.
        StringBuilder string = new StringBuilder();
        String street = addressData.getString(addressData
                .getColumnIndex(StructuredPostal.STREET));
        if (!TextUtils.isEmpty(street)) {
            string.append(street).append(" ");
        }
        String poBox = addressData.getString(addressData
                .getColumnIndex(StructuredPostal.POBOX));
        if (!TextUtils.isEmpty(poBox)) {
            string.append(poBox).append(" ");
        }
        String city = addressData.getString(addressData
                .getColumnIndex(StructuredPostal.CITY));
        if (!TextUtils.isEmpty(city)) {
            string.append(city).append(" ");
        }
        String state = addressData.getString(addressData
                .getColumnIndex(StructuredPostal.REGION));
        if (!TextUtils.isEmpty(state)) {
            string.append(state).append(" ");
        }
        String post = addressData.getString(addressData
                .getColumnIndex(StructuredPostal.POSTCODE));
        if (!TextUtils.isEmpty(post)) {
            string.append(post).append(" ");
        }
        String country = addressData.getString(addressData
                .getColumnIndex(StructuredPostal.COUNTRY));
        if (!TextUtils.isEmpty(country)) {
            string.append(country).append(" ");
        }
        // The address view later splits only at the first colon, so colons inside the address text
        // stay in the displayed value.
        addressList.add(addressLabel + ":" + string.toString());
    }
    
    private void buildEmailData(Cursor contactData) {
        String emailLabel = null;
        int emailType = contactData.getInt(contactData
                .getColumnIndex(Email.TYPE));
        if ((emailLabel = ContactUtil.emailMapping.get(emailType)) == null
                || TextUtils.isEmpty(emailLabel)) {
            emailLabel = contactData.getString(contactData
                    .getColumnIndex(Email.LABEL));
            // A custom label equal, ignoring case, to EmailTypeEnum.PERSONAL's text is shown with
            // the mapped label for type 1, which is Email.TYPE_HOME in the platform constants.
            if (emailLabel != null && emailLabel
                    .equalsIgnoreCase(EmailTypeEnum.PERSONAL.toString())) {
                emailLabel = ContactUtil.emailMapping.get(1);
            }
        }
        emailList.add(emailLabel + ":"
                + contactData.getString(contactData.getColumnIndex(Email.ADDRESS)));
    }
    
    /**
     * Phone.TYPE picks the label from ContactUtil.phoneMapping; a missing or empty entry uses the
     * row's LABEL text instead.
     */
    private void buildPhoneData(Cursor contactData) {
        String phoneLabel = null;
        int type = contactData.getInt(contactData
                .getColumnIndex(Phone.TYPE));
        if ((phoneLabel = ContactUtil.phoneMapping.get(type)) == null
                || TextUtils.isEmpty(phoneLabel)) {
            phoneLabel = contactData.getString(contactData
                    .getColumnIndex(Phone.LABEL));
        }
        phoneList.add(phoneLabel + ":"
                + contactData.getString(contactData.getColumnIndex(Phone.NUMBER)));
    }
    
    /**
     * Joins company, title, job description and department, skipping empty ones and adding ", "
     * only between parts; e.g. an empty company, title "Engineer" and department "R&D" give
     * "Engineer, R&D". A row with all four empty adds an empty string.
     */
    private void buildOrgData(Cursor cursor) {
        StringBuilder org = new StringBuilder();
        String companyId = cursor.getString(cursor
                .getColumnIndex(Organization.COMPANY));
        if (!TextUtils.isEmpty(companyId)) {
            org.append(companyId);
        }
        String jobTitleId = cursor.getString(cursor
                .getColumnIndex(Organization.TITLE));
        if (!TextUtils.isEmpty(jobTitleId)) {
            if (org.length() != 0)
                org.append(", ");
            org.append(jobTitleId);
        }
        String jobDescriptionId = cursor.getString(cursor
                .getColumnIndex(Organization.JOB_DESCRIPTION));
        if (!TextUtils.isEmpty(jobDescriptionId)) {
            if (org.length() != 0)
                org.append(", ");
            org.append(jobDescriptionId);
        }
        String departId = cursor.getString(cursor
                .getColumnIndex(Organization.DEPARTMENT));
        if (!TextUtils.isEmpty(departId)) {
            if (org.length() != 0)
                org.append(", ");
            org.append(departId);
        }
        orgList.add(org.toString());
    }
    
    /**
     * The label is chosen by IM PROTOCOL rather than TYPE, through ContactUtil.imMapping, with
     * LABEL as fallback; DATA1 supplies the handle after the colon.
     */
    private void buildImData(Cursor contactData) {
        String imLabel = null;
        int imProtocol = contactData.getInt(contactData
                .getColumnIndex(Im.PROTOCOL));
        if ((imLabel = ContactUtil.imMapping.get(imProtocol)) == null
                || TextUtils.isEmpty(imLabel)) {
            imLabel = contactData.getString(contactData
                    .getColumnIndex(Im.LABEL));
        }
        imList.add(imLabel + ":"
                + contactData.getString(contactData.getColumnIndex(Im.DATA1)));
    }
    
    /**
     * Website TYPE maps through ContactUtil.websiteMapping with LABEL fallback; the URL follows
     * the colon.
     */
    private void buildWebsiteData(Cursor contactData) {
        String webLabel = null;
        int webType = contactData.getInt(contactData
                .getColumnIndex(Website.TYPE));
        if ((webLabel = ContactUtil.websiteMapping.get(webType)) == null
                || TextUtils.isEmpty(webLabel)) {
            webLabel = contactData.getString(contactData
                    .getColumnIndex(Website.LABEL));
        }
        websiteList.add(webLabel + ":"
                + contactData.getString(contactData.getColumnIndex(Website.URL)));
    }
    
    /**
     * No LABEL fallback here: the eventsMapping value for TYPE is used as it is, followed by ":".
     */
    private void buildEventsData(Cursor contactData) {
        String eventLabel = ContactUtil.eventsMapping
                .get(contactData
                        .getInt(contactData.getColumnIndex(Event.TYPE)))
                + ":";
        String dateText = contactData.getString(contactData
                .getColumnIndex(Event.START_DATE));
        // Display format comes from the yearly_date string resource in the default locale; both
        // formats are created anew for each event row.
        SimpleDateFormat sdf = new SimpleDateFormat(
                getString(R.string.yearly_date),
                Locale.getDefault());
        // Event START_DATE values are parsed by their date part, e.g. "1990-05-17" (a time part after
        // it is ignored), and re-formatted with the yearly_date resource pattern for display.
        SimpleDateFormat dbSdf = new SimpleDateFormat("yyyy-MM-dd",
                Locale.getDefault());
        try {
            String date = sdf.format(dbSdf.parse(dateText));
            eventsList.add(eventLabel + date);
        } catch (ParseException e) {
            // A START_DATE that does not parse is logged and that row is left out of the events
            // list.
            mLog.errorWithThrowable(LOG_TAG, "Error while parsing the date from cursor", e, new Object[0]);
        }
    }
    
    /**
     * Keeps the DISPLAY_NAME of the last StructuredName row; getViewForPhotoData shows it as the
     * card title.
     */
    private void buildStructuredNameData(Cursor contactData) {
        fullNameData = contactData.getString(contactData
                .getColumnIndex(StructuredName.DISPLAY_NAME));
        
    }
    
    private void buildNicknameData(Cursor contactData) {
        nicknameData = contactData.getString(contactData
                .getColumnIndex(Nickname.NAME));
        
    }
    
    private void buildNotesData(Cursor contactData) {
        notesData = contactData.getString(contactData
                .getColumnIndex(Note.NOTE));
    }
    
    /**
     * Address, email and phone lists are sorted as whole strings, so entries order by label and
     * then by value, e.g. "Home:555" before "Mobile:123"; IM, website and event entries keep
     * cursor order. Sections with no entries are neither inflated nor made visible.
     */
    private void inflateData() {
        if (addressList.size() > 0) {
            Collections.sort(addressList);
            inflateAddressData(addressList);
        }
        if (emailList.size() > 0) {
            Collections.sort(emailList);
            inflateEmailData(emailList);
        }
        if (phoneList.size() > 0) {
            Collections.sort(phoneList);
            inflatePhoneData(phoneList);
        }
        if (imList.size() > 0) {
            inflateImData(imList);
        }
        if (websiteList.size() > 0) {
            inflateWebsiteData(websiteList);
        }
        if (eventsList.size() > 0) {
            inflateEventsData(eventsList);
        }
        if (nicknameData != null) {
            inflateNickNameData(nicknameData);
        }
        if (notesData != null) {
            inflateNotesData(notesData);
        }
    }
    
    /**
     * Each inflate method fetches a LayoutInflater, reveals its header and appends one view per
     * entry in list order.
     */
    private void inflatePhoneData(List<String> phoneList) {
        
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        phoneHeader.setVisibility(View.VISIBLE);
        
        for (String phoneNo : phoneList) {
            
            View v = getViewForPhoneData(phoneNo, this, inflater);
            phoneListLayout.addView(v);
        }
    }
    
    private void inflateEmailData(List<String> emailList) {
        
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        emailHeader.setVisibility(View.VISIBLE);
        for (String email : emailList) {
            View v = getViewForEmailData(email, this, inflater);
            emailListLayout.addView(v);
        }
        
    }
    
    private void inflateAddressData(List<String> addressList) {
        
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        addressHeader.setVisibility(View.VISIBLE);
        
        for (String address : addressList) {
            View v = getViewForAddressData(address, this, inflater);
            addressListLayout.addView(v);
        }
        
    }
    
    private void inflateImData(List<String> imList) {
        
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        imHeader.setVisibility(View.VISIBLE);
        
        for (String im : imList) {
            View v = getViewForImData(im, inflater);
            imListLayout.addView(v);
        }
        
    }
    
    private void inflateWebsiteData(List<String> websiteList) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        websiteHeader.setVisibility(View.VISIBLE);
        
        for (String website : websiteList) {
            View v = getViewForWebsiteData(website, inflater);
            websiteListLayout.addView(v);
        }
    }
    
    private void inflateEventsData(List<String> eventsList) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        eventsHeader.setVisibility(View.VISIBLE);
        
        for (String events : eventsList) {
            View v = getViewForEventsData(events, inflater);
            eventsListLayout.addView(v);
        }
    }
    
    private void inflateNickNameData(String nicknameData) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        nickNameHeader.setVisibility(View.VISIBLE);
        View v = getViewForNickNameData(nicknameData, inflater);
        nickNameListLayout.addView(v);
    }
    
    private void inflateNotesData(String notesData) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        notesHeader.setVisibility(View.VISIBLE);
        View v = getViewForNotesData(notesData, inflater);
        notesLayout.addView(v);
    }
    
    private void inflatePhotoAndNameData() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = getViewForPhotoData(inflater);
        photoLayout.addView(v);
    }
    
    /**
     * Expects "label:number"; data[0] becomes the label text and data[1], the text between the
     * first and second colon, is the number shown and used by both buttons.
     */
    private View getViewForPhoneData(final String phoneNo, final Context context,
                                     LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.nab_phone_data, null);
        View dataLayout = view.findViewById(R.id.data_layout);
        TextView textView = (TextView) view.findViewById(R.id.contact_desc);
        TextView phoneView = (TextView) view.findViewById(R.id.contact_phone);
        final ImageView callButton = (ImageView) view
                .findViewById(R.id.call_button);
        ImageView messageButton = (ImageView) view
                .findViewById(R.id.message_button);
        final String[] data = phoneNo.split(":");
        textView.setText(data[0] + ":");
        phoneView.setText(data[1]);
        
        callButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // ACTION_DIAL only opens the dialer with the number filled in and places no call;
                // resolveActivity returns null when no app handles it, and the click then does
                // nothing.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + data[1]));
                if (intent.resolveActivity(getPackageManager()) != null) {
                    context.startActivity(intent);
                }
            }
        });
        messageButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // On KitKat and later the default SMS app is targeted directly; below that the
                // system chooses among apps handling smsto.
                String packageName = getDefaultSmsPackage();
                Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
                // The number is URI-encoded so characters such as '+' or '#' stay part of the
                // recipient instead of being read as URI syntax.
                sendIntent.setData(Uri.parse("smsto:" + Uri.encode(data[1])));
                if (packageName != null) {
                    sendIntent.setPackage(packageName);
                }
                try {
                    startActivity(sendIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(NativeContactCardActivity.this,
                            R.string.sms_activity_not_found, Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });
        dataLayout.post(new Runnable() {
            @Override
            public void run() {
                // Post in the parent's message queue to make sure the parent
                // lays out its children before we call getHitRect()
                Rect delegateArea = new Rect();
                callButton.getHitRect(delegateArea);
                // Grows the call button's hit rect, in pixels of its parent's coordinates, by 50
                // up, 20 left, 50 right and 50 down; e.g. 48x48 at (100,10) becomes left 80, top
                // -40, right 198, bottom 108.
                delegateArea.top -= 50;
                delegateArea.left -= 20;
                delegateArea.right += 50;
                delegateArea.bottom += 50;
                TouchDelegate touchDelegate = new TouchDelegate(delegateArea,
                        callButton);
                // getParent returns a ViewParent, so it is checked to be a View before the cast; a
                // view holds one TouchDelegate, so setting it replaces any earlier one on that
                // parent.
                if (View.class.isInstance(callButton.getParent())) {
                    ((View) callButton.getParent())
                            .setTouchDelegate(touchDelegate);
                }
            }
        });
        return view;
    }
    
    /**
     * Sms.getDefaultSmsPackage needs API 19, hence the version check and the lint suppression;
     * returns null on older versions so the caller leaves the intent's package unset.
     */
    @SuppressLint("NewApi")
	final String getDefaultSmsPackage() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? Sms
                .getDefaultSmsPackage(this) : null;
    }
    
    /**
     * Same "label:value" split as phone data; data[1] is the address passed to mailto with an
     * empty subject and body.
     */
    private View getViewForEmailData(final String email, final Context context,
                                     LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.nab_email_data,
                null);
        TextView textView = (TextView) view.findViewById(R.id.contact_desc);
        TextView emailView = (TextView) view.findViewById(R.id.contact_email);
        final ImageView emailButton = (ImageView) view
                .findViewById(R.id.email_button);
        View dataLayout = view.findViewById(R.id.data_layout);
        final String[] data = email.split(":");
        textView.setText(data[0] + ":");
        emailView.setText(data[1]);
        
        emailButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setType("message/rfc822");
                intent.setData(Uri.parse("mailto:" + data[1] + "?subject=&body="));
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // When no mail app takes the intent, the toast is built through mToastFactory
                    // from the provider_not_available text.
                    mToastFactory
                            .makeToastFromText(
                                    getText(R.string.provider_not_available),
                                    Toast.LENGTH_SHORT).show();
                }
            }
        });
        dataLayout.post(new Runnable() {
            @Override
            public void run() {
                // Post in the parent's message queue to make sure the parent
                // lays out its children before we call getHitRect()
                Rect delegateArea = new Rect();
                emailButton.getHitRect(delegateArea);
                // The email touch area widens 100 on both sides and 50 vertically, wider
                // horizontally than the call button's.
                delegateArea.top -= 50;
                delegateArea.left -= 100;
                delegateArea.right += 100;
                delegateArea.bottom += 50;
                TouchDelegate touchDelegate = new TouchDelegate(delegateArea,
                        emailButton);
                if (View.class.isInstance(emailButton.getParent())) {
                    ((View) emailButton.getParent())
                            .setTouchDelegate(touchDelegate);
                }
            }
        });
        return view;
    }
    
    /**
     * Splits at the first colon only, unlike the split-based views, so the whole address after the
     * label is kept.
     */
    private View getViewForAddressData(final String address,
                                       final Context context, LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.nab_address_data,
                null);
        
        final TextView textView = (TextView) view
                .findViewById(R.id.address_desc);
        final TextView addressView = (TextView) view
                .findViewById(R.id.address);
        final ImageView mapBtn = (ImageView) view
                .findViewById(R.id.map_button);
        View dataLayout = view.findViewById(R.id.data_layout);
        int separatorIndex = address.indexOf(":");
        String data = address.substring(0, separatorIndex) + ":";
        textView.setText(data);
        
        final String address_data = address.substring(separatorIndex + 1,
                address.length());
        addressView.setText(address_data);
        // The address is stored as the button's tag and read back from the clicked view to build
        // the query.
        mapBtn.setTag(address_data);
        mapBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // A geo URI with 0,0 and a q parameter asks a map app to search for the address
                // text.
                String uri = "geo:0,0?q=" + v.getTag();
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                        .parse(uri)));
                
            }
        });
        dataLayout.post(new Runnable() {
            @Override
            public void run() {
                // Post in the parent's message queue to make sure the parent
                // lays out its children before we call getHitRect()
                Rect delegateArea = new Rect();
                mapBtn.getHitRect(delegateArea);
                // Same enlargement as the email button: 100 to each side and 50 above and below.
                delegateArea.top -= 50;
                delegateArea.left -= 100;
                delegateArea.right += 100;
                delegateArea.bottom += 50;
                TouchDelegate touchDelegate = new TouchDelegate(delegateArea,
                        mapBtn);
                if (View.class.isInstance(mapBtn.getParent())) {
                    ((View) mapBtn.getParent())
                            .setTouchDelegate(touchDelegate);
                }
            }
        });
        return view;
    }
    
    /**
     * Read-only row with no action button: label from data[0] with a colon put back, handle from
     * data[1].
     */
    private View getViewForImData(String imData, LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.nab_im_data, null);
        
        TextView textView = (TextView) view
                .findViewById(R.id.im_desc);
        TextView imView = (TextView) view.findViewById(R.id.im_data);
        
        String[] data = imData.split(":");
        textView.setText(data[0] + ":");
        imView.setText(data[1]);
        
        return view;
    }
    
    private View getViewForWebsiteData(String websiteData, LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.nab_website_data_layout, null);
        
        TextView textView = (TextView) view
                .findViewById(R.id.website_label);
        TextView webView = (TextView) view.findViewById(R.id.website);
        
        // The label keeps its colon and the value is everything after the first colon, so a URL
        // with its own colon after the scheme stays whole.
        String label = websiteData.substring(0, websiteData.indexOf(":") + 1);
        String data = websiteData.substring(websiteData.indexOf(":") + 1,
                websiteData.length());
        textView.setText(label);
        webView.setText(data);
        
        return view;
        
    }
    
    /**
     * Event entries are the mapped label, a colon and the date already formatted in
     * buildEventsData.
     */
    private View getViewForEventsData(String eventsData, LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.nab_events_data,
                null);
        
        TextView textView = (TextView) view
                .findViewById(R.id.events_label);
        TextView dateView = (TextView) view.findViewById(R.id.date);
        
        String[] data = eventsData.split(":");
        textView.setText(data[0] + ":");
        dateView.setText(data[1]);
        
        return view;
    }
    
    private View getViewForNickNameData(String nicknameData,
                                        LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.nab_nickname_data,
                null);
        
        TextView textView = (TextView) view.findViewById(R.id.nickname);
        textView.setText(nicknameData);
        return view;
    }
    
    private View getViewForNotesData(String notesData, LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.nab_notes_data, null);
        
        TextView textView = (TextView) view.findViewById(R.id.notes);
        textView.setText(notesData);
        
        return view;
        
    }
    
    /**
     * Name is the last StructuredName display name, and TextView shows empty text when it is null;
     * organization entries from all rows are joined with ", " under it, each already joined by
     * buildOrgData.
     */
    private View getViewForPhotoData(final LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.nab_photo_data, null);
        
        TextView nameView = (TextView) view
                .findViewById(R.id.contact_name_card);
        TextView desigView = (TextView) view
                .findViewById(R.id.contact_name_des);
        ImageView picView = (ImageView) view
                .findViewById(R.id.contact_pic);
        
        nameView.setText(fullNameData);
        
        StringBuilder desig = new StringBuilder("");
        int index = 0;
        for (String org : orgList) {
            if (index > 0) {
                desig.append(", ");
            }
            desig.append(org);
            index++;
        }
        desigView.setText(desig.toString());
        
        // The picture is set last, after the text, through one of two paths.
        showContactPicture(picView);
        return view;
    }

    /**
     * Shows the contact's picture, or the placeholder when it has none.
     */
    void showContactPicture(ImageView picView) {
        // This path reads PHOTO_THUMBNAIL_URI for the contact whose _ID equals contactKey and
        // hands a non-empty URI to picasso, which shows the placeholder while loading and scales
        // the image to the view with fit; no row or an empty URI shows the placeholder directly.
        if (isApiVersionGreater) {
            Cursor imageCursor = getContentResolver().query(Contacts.CONTENT_URI, new String[]{Contacts.PHOTO_THUMBNAIL_URI}, Contacts._ID + "=?",
                    new String[]{contactKey}, null);
            if (imageCursor.getCount() > 0) {
                imageCursor.moveToFirst();
                contactImage = imageCursor.getString(imageCursor.getColumnIndex(Contacts.PHOTO_THUMBNAIL_URI));
                if (contactImage != null && contactImage.length() > 0) {
                    picasso.load(contactImage).placeholder(R.drawable.contact_no_image).fit().into(picView);
                } else {
                    picView.setImageResource(R.drawable.contact_no_image);
                }
            } else {
                picView.setImageResource(R.drawable.contact_no_image);
            }
            // The cursor is closed here on both branches of this path, once the URI has been read.
            imageCursor.close();
        } else {
            // The other path decodes the photo through NabUtil.loadContactPhoto; contactKey must
            // be a decimal id here, since Long.parseLong throws NumberFormatException otherwise.
            Bitmap bitmap = NabUtil.loadContactPhoto(getContentResolver(),
                    Long.parseLong(contactKey));
            if (bitmap != null) {
                picView.setImageBitmap(bitmap);
            } else {
                picView.setImageResource(R.drawable.contact_no_image);
            }
        }
    }

    /**
     * The data rows of the card's contact, or null without a contact key.
     */
    Cursor queryContactData() {
        // An empty key means no query, so QueryAsyncTask leaves contactData unset and buildData
        // never runs.
        if (TextUtils.isEmpty(contactKey)) {
            return null;
        }
        // A null projection returns all columns, which the build methods need since each reads
        // different ones by name; rows of every MIME type for the contact come back.
        return getContentResolver().query(Data.CONTENT_URI, null, Data.CONTACT_ID + "=?",
                new String[]{contactKey}, null);
    }


    /**
     * Runs queryContactData as the task handed to mAsyncTaskHandler and delivers the cursor
     * through the activity's contactData field rather than through the result value, which is
     * always null.
     */
    class QueryAsyncTask extends AsyncTask {

        final NativeContactCardActivity activity;

        public QueryAsyncTask(NativeContactCardActivity act, Log log) {
            super(log);
            activity = act;
        }

        @Override
        protected Object doInBackground(Object... params) {
            Cursor data = activity.queryContactData();
            if (data != null) {
                activity.contactData = data;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // Checks the field rather than result, since doInBackground stores the cursor there;
            // with no cursor the card is left unbuilt.
            if (activity.contactData != null) {
                activity.buildData(activity.contactData);
            }
        }

    }
}
