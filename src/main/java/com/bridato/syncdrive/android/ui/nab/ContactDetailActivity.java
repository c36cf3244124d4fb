/*
 * Shows one contact's details as labelled sections (phone, email, address, nickname, IM, website,
 * events, plus organisation values passed to the photo section), built from a map of numeric field
 * ids to lists of values. Each build method picks its keys from that map and turns every value
 * into a "Type:value" string, and the matching inflate method makes the section header visible and
 * adds one inflated row per string. Each row builder splits the string back into label and value
 * and, for phone, email and address rows, wires buttons that start call, SMS, email or map
 * activities. onCreate must have bound the view fields before buildData runs.
 */
package com.bridato.syncdrive.android.ui.nab;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsavio.syncml.sdk.database.DatabaseField;
import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.util.ToastFactory;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivity;
import com.bridato.syncdrive.android.ui.nab.util.ContactUtil;
import com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.inject.Inject;

/**
 * Extends BaseActivity, which supplies getExited, setActionBarTitle and enableSlidingMenu used
 * below.
 */
public class ContactDetailActivity extends BaseActivity implements Constants {
    /**
     * Each section pairs a container that receives one inflated row per value with a header
     * TextView (photos have no header); all of them are bound in onCreate.
     */
    private LinearLayout phoneListLayout;
    private LinearLayout emailListLayout;
    private LinearLayout addressListLayout;
    private LinearLayout nickNameListLayout;
    private LinearLayout imListLayout;
    private LinearLayout websiteListLayout;
    private LinearLayout eventsListLayout;
    private LinearLayout photoListLayout;

    private TextView phoneHeader, emailHeader, addressHeader, nickNameHeader;
    private TextView imHeader, websiteHeader, eventsHeader;
    @Inject
    ToastFactory mToastFactory;
    @Inject
    ErrorDisplayFactory mErrorDisplayFactory;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When getExited() is true the content view is never set, so every layout and header field
        // stays null and the build and inflate methods must not run afterwards.
        if (!getExited()) {
            setContentView(R.layout.contact_detail_activity_003e);

            // These lookups only work after setContentView; findViewById would return null before
            // it.
            phoneListLayout = (LinearLayout) this.findViewById(R.id.phone_list_layout_00f7);
            emailListLayout = (LinearLayout) this.findViewById(R.id.email_list_layout_00f9);
            addressListLayout = (LinearLayout) this.findViewById(R.id.address_list_layout_0105);
            nickNameListLayout = (LinearLayout) this.findViewById(R.id.nick_name_list_layout_00fd);
            imListLayout = (LinearLayout) this.findViewById(R.id.im_list_layout_00fb);
            websiteListLayout = (LinearLayout) this.findViewById(R.id.website_list_layout_0101);
            eventsListLayout = (LinearLayout) this.findViewById(R.id.events_list_layout_00ff);
            photoListLayout = (LinearLayout) this.findViewById(R.id.photo_list_layout_00f5);

            phoneHeader = (TextView) this.findViewById(R.id.phone_header_00f6);
            emailHeader = (TextView) this.findViewById(R.id.email_header_00f8);
            addressHeader = (TextView) this.findViewById(R.id.address_header_0104);
            nickNameHeader = (TextView) this.findViewById(R.id.nick_name_header_00fc);
            imHeader = (TextView) this.findViewById(R.id.im_header_00fa);
            websiteHeader = (TextView) this.findViewById(R.id.website_header_0100);
            eventsHeader = (TextView) this.findViewById(R.id.events_header_00fe);
        }
    }

    /**
     * Sets the action bar title and sliding menu, then fills each section in a fixed order; rows
     * are only ever added, so calling this twice on the same layout would list every value twice.
     */
    private void buildData(HashMap<Integer, List<Object>> contactDataMap) {
        setActionBarTitle(R.string.title_contact_details);
        enableSlidingMenu(R.string.str_005a);
        buildPhotoData(contactDataMap);
        buildPhoneData(contactDataMap);
        buildEmailData(contactDataMap);
        buildNicknameData(contactDataMap);
        buildImData(contactDataMap);
        buildWebsiteData(contactDataMap);
        buildEventsData(contactDataMap);
        buildAddressData(contactDataMap);
    }

    /**
     * The organisation strings from buildOrgData are handed to inflatePhotoData, which adds
     * nothing to photoListLayout.
     */
    private void buildPhotoData(HashMap<Integer, List<Object>> contactDataMap) {
        List<String> contactData;
        contactData = buildOrgData(contactDataMap);
        inflatePhotoData(contactData);
    }

    private void buildAddressData(HashMap<Integer, List<Object>> contactDataMap) {
        List<String> contactData = new ArrayList<String>();
        // Each home, work and other key may hold several addresses; buildAddress turns each into
        // one string, prefixed here with its label, so key 61 holding two addresses yields
        // "Home:..." twice before any "Work:" entry.
        if (contactDataMap.containsKey(61)) {
            List<StringBuilder> homeAddress = buildAddress(contactDataMap, 61);
            for (StringBuilder addr : homeAddress) {
                contactData.add("Home:" + addr);
            }
        }
        if (contactDataMap.containsKey(60)) {
            List<StringBuilder> workAddress = buildAddress(contactDataMap, 60);
            for (StringBuilder addr : workAddress) {
                contactData.add("Work:" + addr);
            }
        }
        if (contactDataMap.containsKey(62)) {
            List<StringBuilder> otherAddress = buildAddress(contactDataMap, 62);
            for (StringBuilder addr : otherAddress) {
                contactData.add("Other:" + addr);
            }
        }
        // An empty list skips inflation, so the address header stays as the layout left it.
        if (contactData.size() > 0)
            inflateAddressData(contactData);
    }

    private void buildEmailData(HashMap<Integer, List<Object>> contactDataMap) {
        List<String> contactData = new ArrayList<String>();
        // The key set is copied before retainAll, because calling retainAll on emailMap.keySet()
        // directly would remove entries from the shared ContactUtil map.
        Set<Integer> emailKeySet = new HashSet<Integer>(ContactUtil.emailMap.keySet());
        emailKeySet.retainAll(contactDataMap.keySet());
        // Groups come out in HashSet iteration order, not in the order of emailMap; within a
        // group, values keep their list order, e.g. two addresses under one type give "Type:a@x"
        // then "Type:b@x".
        for (Integer emailTypeId : emailKeySet) {
            String emailType = ContactUtil.emailMap.get(emailTypeId);
            for (int i = 0; i < contactDataMap.get(emailTypeId).size(); i++) {
                contactData.add(emailType + ":" + (String) contactDataMap.get(emailTypeId).get(i));
            }
        }
        if (contactData.size() > 0)
            inflateEmailData(contactData);
    }

    private void buildPhoneData(HashMap<Integer, List<Object>> contactDataMap) {
        List<String> contactData = new ArrayList<String>();
        // Same intersection as the email section, against ContactUtil.phoneMap, so the static map
        // is left untouched.
        Set<Integer> phoneKeySet = new HashSet<Integer>(ContactUtil.phoneMap.keySet());
        phoneKeySet.retainAll(contactDataMap.keySet());
        for (Integer phoneTypeId : phoneKeySet) {
            String phoneType = ContactUtil.phoneMap.get(phoneTypeId);
            // Every number stored under a matched type becomes its own "Type:number" row.
            for (int i = 0; i < contactDataMap.get(phoneTypeId).size(); i++) {
                contactData.add(phoneType + ":" + (String) contactDataMap.get(phoneTypeId).get(i));
            }
        }
        if (contactData.size() > 0)
            inflatePhoneData(contactData);
    }

    /**
     * Returns the first value under key 21 followed by every field value of every vector under key
     * 18, e.g. ["Acme", "Sales", "EMEA"]; the list is empty when neither key is present.
     */
    private List<String> buildOrgData(HashMap<Integer, List<Object>> contactDataMap) {
        List<String> contactData = new ArrayList<String>();
        Set<Integer> orgKeySet = new HashSet<Integer>(ContactUtil.orgMap.keySet());
        orgKeySet.retainAll(contactDataMap.keySet());
        if (contactDataMap.containsKey(21)) {
            // Only the first entry of key 21 is used; any further entries are ignored.
            contactData.add((String) contactDataMap.get(21).get(0));
        }
        if (contactDataMap.containsKey(18)) {
            // Each entry under key 18 must be a Vector of DatabaseField whose values are Strings,
            // otherwise the casts throw ClassCastException.
            for (Object department : contactDataMap.get(18)) {
                @SuppressWarnings("unchecked")
                Vector<DatabaseField> departmentFields = (Vector<DatabaseField>) department;
                for (DatabaseField field : departmentFields) {

                    contactData.add((String) field.getValue());

                }
            }
        }
        return contactData;
    }

    private void buildImData(HashMap<Integer, List<Object>> contactDataMap) {
        List<String> contactData = new ArrayList<String>();
        Set<Integer> imKeySet = new HashSet<Integer>(ContactUtil.imMap.keySet());
        imKeySet.retainAll(contactDataMap.keySet());
        // Unlike phone and email, only the first value for each IM type is shown, so one row per
        // matched type at most.
        for (Integer imTypeId : imKeySet) {
            String imType = ContactUtil.imMap.get(imTypeId);
            contactData.add(imType + ":" + (String) contactDataMap.get(imTypeId).get(0));

        }

        if (contactData.size() > 0)
            inflateImData(contactData);
    }

    private void buildWebsiteData(HashMap<Integer, List<Object>> contactDataMap) {
        List<String> contactData = new ArrayList<String>();
        Set<Integer> webisteKeySet = new HashSet<Integer>(ContactUtil.websiteMap.keySet());
        webisteKeySet.retainAll(contactDataMap.keySet());
        for (Integer websiteTypeId : webisteKeySet) {
            String websiteType = ContactUtil.websiteMap.get(websiteTypeId);
            for (int i = 0; i < contactDataMap.get(websiteTypeId).size(); i++) {
                contactData.add(websiteType + ":" + (String) contactDataMap.get(websiteTypeId).get(i));
            }
        }
        if (contactData.size() > 0)
            inflateWebsiteData(contactData);
    }

    private void buildEventsData(HashMap<Integer, List<Object>> contactDataMap) {
        List<String> contactData = new ArrayList<String>();
        Set<Integer> eventsKeySet = new HashSet<Integer>(ContactUtil.eventsMap.keySet());
        eventsKeySet.retainAll(contactDataMap.keySet());
        for (Integer eventId : eventsKeySet) {
            String eventName = ContactUtil.eventsMap.get(eventId);
            for (int i = 0; i < contactDataMap.get(eventId).size(); i++) {
                // Each value is converted with toString and passed through
                // ContactUtil.getFormattedDate before the event name is prepended.
                contactData.add(eventName + ":" + ContactUtil.getFormattedDate((contactDataMap.get(eventId).get(i)).toString()));
            }
        }
        if (contactData.size() > 0)
            inflateEventsData(contactData);
    }

    private void buildNicknameData(HashMap<Integer, List<Object>> contactDataMap) {
        String nickNameData = null;
        // Only the first nickname under key 11 is shown; with no key 11 nothing is inflated.
        if (contactDataMap.containsKey(11)) {
            nickNameData = ((String) contactDataMap.get(11).get(0));
        }
        if (nickNameData != null)
            inflateNickNameData(nickNameData);

    }

    /**
     * Headers become visible only here, i.e. only when their section has at least one row, because
     * the build methods skip this call on empty lists.
     */
    private void inflatePhoneData(List<String> contactData) {

        // The inflater is fetched once per section and reused for every row.
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        phoneHeader.setVisibility(View.VISIBLE);
        for (String data : contactData) {
            View childView = getViewForPhoneData(data, this, inflater);
            phoneListLayout.addView(childView);
        }

    }

    private void inflateEmailData(List<String> contactData) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        emailHeader.setVisibility(View.VISIBLE);
        for (String data : contactData) {

            View childView = getViewForEmailData(data, this, inflater);
            emailListLayout.addView(childView);
        }

    }

    private void inflateAddressData(List<String> contactData) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        addressHeader.setVisibility(View.VISIBLE);
        for (String data : contactData) {

            View childView = getViewForAddressData(data, this, inflater);
            addressListLayout.addView(childView);
        }
    }

    private void inflateImData(List<String> contactData) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imHeader.setVisibility(View.VISIBLE);
        for (String data : contactData) {

            View childView = getViewForImData(data, inflater);
            imListLayout.addView(childView);
        }
    }

    private void inflateWebsiteData(List<String> contactData) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        websiteHeader.setVisibility(View.VISIBLE);
        for (String data : contactData) {

            View childView = getViewForWebsiteData(data, inflater);
            websiteListLayout.addView(childView);
        }
    }

    private void inflateEventsData(List<String> contactData) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        eventsHeader.setVisibility(View.VISIBLE);
        for (String data : contactData) {

            View childView = getViewForEventsData(data, inflater);
            eventsListLayout.addView(childView);
        }
    }

    private void inflateNickNameData(String contactData) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        nickNameHeader.setVisibility(View.VISIBLE);
        View childView = getViewForNickNameData(contactData, inflater);
        nickNameListLayout.addView(childView);
    }

    private void inflatePhotoData(List<String> contactData) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Inflates a phone row with a null root, so the row's own layout parameters are dropped and
     * addView later gives it default LinearLayout parameters.
     */
    private View getViewForPhoneData(String data, final Context context, LayoutInflater inflater) {
        View rowView = inflater.inflate(R.layout.contact_detail_activity_0042, null);
        View rowContainer = rowView.findViewById(R.id.id_00ea);
        TextView phoneType = (TextView) rowView.findViewById(R.id.phone_type_010a);
        TextView phoneNumber = (TextView) rowView.findViewById(R.id.phone_number_010b);
        final ImageView callButton = (ImageView) rowView.findViewById(R.id.call_button_010d);
        ImageView smsButton = (ImageView) rowView.findViewById(R.id.sms_button_010c);
        // "Mobile:5550100" splits into ["Mobile", "5550100"]; the array is final so both click
        // listeners can read the number later.
        final String[] dataArr = data.split(":");
        phoneType.setText(dataArr[0] + ":");
        phoneNumber.setText(dataArr[1]);

        // ACTION_CALL dials directly instead of opening the dialer, which Android allows only when
        // the app holds the CALL_PHONE permission; a number of only spaces starts nothing.
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String contactPhoneNumber = dataArr[1];
                if (contactPhoneNumber != null && contactPhoneNumber.trim().length() != 0) {
                    Intent dial = new Intent(Intent.ACTION_CALL, Uri
                            .parse("tel:" + contactPhoneNumber));
                    context.startActivity(dial);
                }
            }
        });
        // Opens the SMS composer with the number in the "address" extra; this listener calls the
        // activity's own startActivity, the same object as the context passed in.
        smsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String contactPhoneNumber = dataArr[1];
                if (contactPhoneNumber != null && contactPhoneNumber.trim().length() != 0) {
                    Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                    smsIntent.setType("vnd.android-dir/mms-sms");
                    smsIntent.putExtra("address", contactPhoneNumber);
                    // Pinning the intent to the default SMS app sends it straight there; when null
                    // (pre-KitKat or none set) the system resolves the intent itself.
                    String defaultApplication = getDefaultSmsPackage();
                    if (defaultApplication != null) {
                        smsIntent.setPackage(defaultApplication);
                    }
                    startActivity(smsIntent);
                }
            }
        });
        rowContainer.post(new Runnable() {
            @Override
            public void run() {
                // lay the row out again once the button has been measured
                ((View) callButton.getParent()).requestLayout();
            }
        });
        return rowView;
    }

    /**
     * Telephony.Sms.getDefaultSmsPackage exists only from KitKat (API 19), hence the version check
     * and the NewApi suppression.
     */
    @SuppressLint("NewApi")
    final String getDefaultSmsPackage() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return null;
        }
        return Telephony.Sms.getDefaultSmsPackage(this);
    }

    /**
     * Builds an email row in the same way as a phone row, with a single send button.
     */
    private View getViewForEmailData(String data, final Context context, LayoutInflater inflater) {
        View rowView = inflater.inflate(R.layout.contact_detail_activity_003b, null);
        TextView emailType = (TextView) rowView.findViewById(R.id.email_type_00ed);
        TextView emailAddr = (TextView) rowView.findViewById(R.id.email_addr_00ee);
        final ImageView emailBtn = (ImageView) rowView.findViewById(R.id.email_btn_00f0);
        View rowContainer = rowView.findViewById(R.id.id_00ea);
        final String[] dataArr = data.split(":");
        emailType.setText(dataArr[0] + ":");
        emailAddr.setText(dataArr[1]);

        emailBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String emailId = dataArr[1];
                if (emailId != null && emailId.trim().length() != 0) {
                    // ACTION_SENDTO with a mailto: URI is resolved only by apps that handle email
                    // addresses.
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri
                            .parse("mailto:" + emailId));
                    context.startActivity(emailIntent);
                }
            }
        });

        rowContainer.post(new Runnable() {
            @Override
            public void run() {
                // lay the row out again once the button has been measured
                ((View) emailBtn.getParent()).requestLayout();
            }
        });

        return rowView;
    }

    /**
     * Address rows split only at the first colon, so colons inside the address itself stay in the
     * displayed text.
     */
    private View getViewForAddressData(String data, final Context context, LayoutInflater inflater) {
        View rowView = inflater.inflate(R.layout.contact_detail_activity_003a, null);
        TextView addressType = (TextView) rowView.findViewById(R.id.address_type_00e8);
        TextView addressData = (TextView) rowView.findViewById(R.id.address_data_00e9);
        final ImageView mapsButton = (ImageView) rowView.findViewById(R.id.maps_button_00ec);
        View rowContainer = rowView.findViewById(R.id.id_00ea);

        // For "Home:12 Main St Springfield " index is 4, giving label "Home:" and address "12 Main
        // St Springfield " with its trailing space from buildAddress.
        int index = data.indexOf(":");
        addressType.setText(data.substring(0, index) + ":");
        String address = data.substring(index + 1, data.length());
        addressData.setText(address);
        // The address rides on the button's tag so the listener reads it from the clicked view
        // rather than capturing a local.
        mapsButton.setTag(address);
        mapsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final String address = (String) v.getTag();
                // geo:0,0?q= asks a maps app to search for the text; Uri.encode escapes spaces and
                // other reserved characters in the address.
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri
                        .parse("geo:0,0?q=" + Uri.encode(address)));
                context.startActivity(mapIntent);
            }

        });

        rowContainer.post(new Runnable() {
            @Override
            public void run() {
                // lay the row out again once the button has been measured
                ((View) mapsButton.getParent()).requestLayout();
            }
        });

        return rowView;

    }

    /**
     * IM rows are display-only: label and value, no action button.
     */
    private View getViewForImData(String data, LayoutInflater inflater) {
        View rowView = inflater.inflate(R.layout.contact_detail_activity_003d, null);
        TextView imType = (TextView) rowView.findViewById(R.id.im_type_00f3);
        TextView imData = (TextView) rowView.findViewById(R.id.im_data_00f4);
        String[] dataArr = data.split(":");
        imType.setText(dataArr[0] + ":");
        imData.setText(dataArr[1]);

        return rowView;
    }

    private View getViewForWebsiteData(String data, LayoutInflater inflater) {
        View rowView = inflater.inflate(R.layout.contact_detail_activity_0044, null);
        TextView type = (TextView) rowView.findViewById(R.id.type_0111);
        TextView value = (TextView) rowView.findViewById(R.id.value_0112);
        // split only at the first colon so URLs such as "http://..." stay whole
        String[] dataArr = data.split(":", 2);
        type.setText(dataArr[0] + ":");
        value.setText(dataArr[1]);
        return rowView;
    }

    /**
     * Splits on every colon and shows only the first two pieces, so a formatted date that contains
     * a colon would be cut at it.
     */
    private View getViewForEventsData(String data, LayoutInflater inflater) {
        View rowView = inflater.inflate(R.layout.contact_detail_activity_003c, null);
        TextView type = (TextView) rowView.findViewById(R.id.type_00f1);
        TextView value = (TextView) rowView.findViewById(R.id.value_00f2);
        String[] dataArr = data.split(":");
        type.setText(dataArr[0] + ":");
        value.setText(dataArr[1]);
        return rowView;
    }

    /**
     * Shows the nickname as given, without a type label.
     */
    private View getViewForNickNameData(String data, LayoutInflater inflater) {
        View rowView = inflater.inflate(R.layout.contact_detail_activity_003f, null);
        TextView nickNameTxt = (TextView) rowView.findViewById(R.id.nick_name_txt_0106);
        nickNameTxt.setText(data);

        return rowView;
    }

    /**
     * Each entry under the key must be a Vector of DatabaseField with String values; each field is
     * trimmed and followed by one space, so the fields "12 Main St" and " Springfield " become "12
     * Main St Springfield ".
     */
    private List<StringBuilder> buildAddress(HashMap<Integer, List<Object>> contactDataMap, int id) {

        List<Object> addressList = contactDataMap.get(id);
        List<StringBuilder> addressData = new ArrayList<StringBuilder>();
        for (Object o : addressList) {
            StringBuilder data = new StringBuilder();
            @SuppressWarnings("unchecked")
            Vector<DatabaseField> address = (Vector<DatabaseField>) o;
            for (DatabaseField field : address) {
                // An empty vector yields an empty builder, which still produces a row holding only
                // its label.
                data.append(((String) field.getValue()).trim()).append(" ");

            }
            addressData.add(data);

        }
        return addressData;

    }

}
