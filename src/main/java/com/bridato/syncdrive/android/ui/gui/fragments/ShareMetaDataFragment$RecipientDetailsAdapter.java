/*
 * Holds the chosen share recipients, a mix of ContactData and GroupData. When collapsed it shows
 * the first three plus a "more" label row; when expanded it shows all of them plus a "view less"
 * row. allItems is the full list, and visibleItems is rebuilt from it by refreshVisibleItems after
 * every add or remove, with a null entry standing for the label row. Adding and removing also keep
 * the fragment's groupGuids list in step, keyed by email, phone number, contact id or group guid.
 * Each refresh asks the fragment to redraw its recipients section and its done button.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.gui.sendview.ContactData;
import com.bridato.syncdrive.android.model.gui.sendview.GroupData;
import com.bridato.syncdrive.android.model.gui.sendview.SendDataType;
import com.bridato.syncdrive.android.model.nab.Util.NabUtil;
import com.bridato.syncdrive.android.ui.R;

import java.util.ArrayList;
import java.util.List;

public class ShareMetaDataFragment$RecipientDetailsAdapter extends ArrayAdapter<Object> {
    /**
     * Full recipient list in insertion order; contains, indexOf and remove rely on the items'
     * equals.
     */
    List<Object> allItems;
    /**
     * When false, only three recipients plus the label row are shown; getView and
     * refreshVisibleItems both read it.
     */
    boolean expanded = false;
    final ShareMetaDataFragment fragment;
    private Context context;
    private LayoutInflater layoutInflater;
    /**
     * This is the list object passed to the constructor, edited in place, so the caller's list
     * changes too; a null entry marks the label row.
     */
    private List<Object> visibleItems;
    private String viewLessLabel = "view less";
    /**
     * Only its length is used, to place the underline on the "more" label.
     */
    private String viewAllLabel = "(view all)";

    /**
     * Uses the same keys as addRecipient: the email for EMAIL, the phone number for NUMBER,
     * otherwise the contact id. For a group it removes each member's contact id, then the group
     * guid. When groupGuids is null, only the lists change.
     */
    void removeRecipient(Object object) {
        if (this.fragment.groupGuids != null) {
            if (object instanceof ContactData) {
                if (((ContactData) object).getSendDataType().equals(SendDataType.EMAIL)) {
                    this.fragment.groupGuids.remove(((ContactData) object).getEmail());
                } else if (((ContactData) object).getSendDataType().equals(SendDataType.NUMBER)) {
                    this.fragment.groupGuids.remove(((ContactData) object).getPhoneNumber());
                } else {
                    this.fragment.groupGuids.remove(((ContactData) object).getContactId());
                }
            } else if (object instanceof GroupData) {
                for (ContactData cData : ((GroupData) object).getContactDataList()) {
                    this.fragment.groupGuids.remove(cData.getContactId());
                }
                this.fragment.groupGuids.remove(((GroupData) object).getGroupGuid());
            }
        }
        this.allItems.remove(object);
        refreshVisibleItems();
    }

    /**
     * The list becomes visibleItems and is copied into allItems. With more than three entries it
     * is cut to the first three plus a null label slot, so five recipients give [r0, r1, r2,
     * null].
     */
    public ShareMetaDataFragment$RecipientDetailsAdapter(ShareMetaDataFragment fragment, Context context, int textViewResourceId, List<Object> list) {
        super(context, R.layout.share_meta_data_fragment_0047);
        this.fragment = fragment;
        this.context = context;
        this.visibleItems = list;
        this.layoutInflater = LayoutInflater.from(context);
        this.allItems = new ArrayList<>();
        this.allItems.addAll(list);
        if (this.allItems.size() > 3) {
            this.visibleItems.clear();
            int i = 0;
            while (i < 3) {
                this.visibleItems.add(this.allItems.get(i));
                i++;
            }
            this.visibleItems.add(null);
        }
    }

    /**
     * There are three row kinds. Position 3 while collapsed is the "more" label, and position
     * allItems.size() while expanded is the "view less" label. Every other position is a recipient
     * taken from visibleItems.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        View v = convertView;
        TextView labelView;
        if (position == 3 && !this.expanded) {
            // A recycled view is treated as a label row if it is a TextView and as a recipient row
            // otherwise, and it is inflated fresh when the kind does not match.
            if (v == null || !(v instanceof TextView)) {
                v = this.layoutInflater.inflate(R.layout.share_meta_data_fragment_recipient_details_adapter_0105, parent, false);
            }
            labelView = (TextView) v.findViewById(R.id.label_view_0380);
            // The number shown is the recipients beyond the first three, so five recipients show
            // 2.
            String labelStr = String.format(this.fragment.getString(R.string.share_recipients_more_format), new Object[]{Integer.valueOf(this.allItems.size() - 3)});
            SpannableString spannableString = new SpannableString(labelStr);
            // If the text ends with "(view all)" (10 chars) and is 30 chars long, the span runs
            // from 21 to 29 and underlines "view all" without the parentheses.
            spannableString.setSpan(new UnderlineSpan(), (labelStr.length() - this.viewAllLabel.length()) + 1, labelStr.length() - 1, 0);
            labelView.setText(spannableString);
            labelView.setOnClickListener(new ShareMetaDataFragment$RecipientDetailsAdapter$1(this));
        } else if (position != this.allItems.size() || !this.expanded) {
            if (v == null || (v instanceof TextView)) {
                v = this.layoutInflater.inflate(R.layout.share_meta_data_fragment_0047, parent, false);
            }
            TextView nameTv = (TextView) v.findViewById(R.id.name_tv_0119);
            imageView = (ImageView) v.findViewById(R.id.image_view_0118);
            TextView msisdnTv = (TextView) v.findViewById(R.id.msisdn_tv_011a);
            // Text style, visibility and the icon margin are set on every bind, so a recycled view
            // never keeps another row's values.
            nameTv.setTextAppearance(this.context, android.R.style.TextAppearance_Medium);
            msisdnTv.setVisibility(View.VISIBLE);
            if (imageView != null) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                params.setMargins((int) this.fragment.getResources().getDimension(R.dimen.dimen_0056), params.topMargin, params.rightMargin, params.bottomMargin);
                imageView.setLayoutParams(params);
            }
            ImageButton removeButton = (ImageButton) v.findViewById(R.id.remove2_011b);
            if (this.visibleItems.get(position) instanceof ContactData) {
                ContactData contactData = (ContactData) this.visibleItems.get(position);
                // Without a photo URI, newer APIs and contacts with no id get the default icon;
                // otherwise the stored device photo is loaded by the id parsed as a long.
                if (contactData.getPhotoUri() == null || contactData.getPhotoUri().length() <= 0) {
                    if (this.fragment.apiVersionGreater || TextUtils.isEmpty(contactData.getContactId())) {
                        imageView.setImageResource(R.drawable.ic_00b4);
                    } else {
                        Bitmap bm = NabUtil.loadContactPhoto(this.fragment.getActivity().getContentResolver(), Long.parseLong(contactData.getContactId()));
                        if (bm != null) {
                            imageView.setImageBitmap(bm);
                        } else {
                            imageView.setImageResource(R.drawable.ic_00b4);
                        }
                    }
                } else if (this.fragment.isNativeContacts()) {
                    this.fragment.imageLoader.load(contactData.getPhotoUri()).placeholder(R.drawable.ic_00b4).fit().into(imageView);
                } else {
                    // Cloud photos use the same address scheme as the search rows: base + wsgId +
                    // "/picture/" + photo URI.
                    this.fragment.imageLoader.load((this.fragment.cloudBaseUrl + contactData.getWsgId()) + "/picture/" + contactData.getPhotoUri()).placeholder(R.drawable.ic_00b4).fit().into(imageView);
                }
                if (TextUtils.isEmpty(contactData.getName())) {
                    nameTv.setText("");
                } else {
                    String name = contactData.getName();
                    // A previously shared contact's name is underlined.
                    if (contactData.isPreviouslyShared()) {
                        SpannableString spannableString2 = new SpannableString(name);
                        spannableString2.setSpan(new UnderlineSpan(), 0, name.length(), 0);
                        nameTv.setText(spannableString2);
                    } else {
                        nameTv.setText(name);
                    }
                }
                // The second line shows the phone number or the email, chosen by send type. The
                // already-shared note is appended only when the contact is previously shared and
                // has a status note. Other send types leave the line empty.
                String msisdn = "";
                if (SendDataType.NUMBER.equals(contactData.getSendDataType()) && !TextUtils.isEmpty(contactData.getPhoneNumber())) {
                    if (contactData.isPreviouslyShared() && contactData.hasStatusNote()) {
                        msisdn = contactData.getPhoneNumber() + ", " + this.fragment.getString(R.string.share_recipient_already_shared);
                    } else {
                        msisdn = contactData.getPhoneNumber();
                    }
                } else if (SendDataType.EMAIL.equals(contactData.getSendDataType()) && !TextUtils.isEmpty(contactData.getEmail())) {
                    if (contactData.isPreviouslyShared() && contactData.hasStatusNote()) {
                        msisdn = contactData.getEmail() + ", " + this.fragment.getString(R.string.share_recipient_already_shared);
                    } else {
                        msisdn = contactData.getEmail();
                    }
                }
                // Unlike the name, this line is underlined only when the contact is not previously
                // shared.
                if (contactData.isPreviouslyShared()) {
                    msisdnTv.setText(msisdn);
                } else {
                    SpannableString spannableString3 = new SpannableString(msisdn);
                    spannableString3.setSpan(new UnderlineSpan(), 0, msisdn.length(), 0);
                    msisdnTv.setText(spannableString3);
                }
                // A previously shared recipient cannot be removed here, so its remove button is
                // hidden.
                if (contactData.isPreviouslyShared()) {
                    removeButton.setVisibility(View.GONE);
                    this.fragment.mLog.debug("ShareMetaDataFragment", "setting remove gone");
                } else {
                    removeButton.setVisibility(View.VISIBLE);
                    this.fragment.mLog.debug("ShareMetaDataFragment", "setting remove visible");
                }
                // A new listener is set on every bind, so a recycled button always removes the
                // item this row now shows.
                removeButton.setOnClickListener(new ShareMetaDataFragment$RecipientDetailsAdapter$3(this, contactData));
            } else if (this.visibleItems.get(position) instanceof GroupData) {
                // The group name is always underlined and shown with a fixed group icon.
                GroupData groupData = (GroupData) this.visibleItems.get(position);
                String sName = groupData.getGroupName();
                SpannableString spannableString4 = new SpannableString(sName);
                spannableString4.setSpan(new UnderlineSpan(), 0, sName.length(), 0);
                nameTv.setText(spannableString4);
                imageView.setImageDrawable(this.fragment.getResources().getDrawable(R.drawable.ic_014f));
                if (groupData.isPreviouslyShared()) {
                    removeButton.setVisibility(View.GONE);
                } else {
                    removeButton.setVisibility(View.VISIBLE);
                }
                removeButton.setOnClickListener(new ShareMetaDataFragment$RecipientDetailsAdapter$4(this, groupData));
            }
        } else {
            if (v == null || !(v instanceof TextView)) {
                v = this.layoutInflater.inflate(R.layout.share_meta_data_fragment_recipient_details_adapter_0105, parent, false);
            }
            labelView = (TextView) v.findViewById(R.id.label_view_0380);
            // The "view less" label is fully underlined; its click listener is attached just
            // below.
            String labelStr2 = this.viewLessLabel;
            SpannableString spannableString5 = new SpannableString(labelStr2);
            spannableString5.setSpan(new UnderlineSpan(), 0, labelStr2.length(), 0);
            labelView.setText(spannableString5);
            labelView.setOnClickListener(new ShareMetaDataFragment$RecipientDetailsAdapter$2(this));
        }
        return v;
    }

    /**
     * The count includes the null label slot, so five recipients collapsed give 4 rows.
     */
    public int getCount() {
        if (this.visibleItems != null) {
            return this.visibleItems.size();
        }
        return 0;
    }

    /**
     * A previously shared contact always counts as a change; any other contact counts only if its
     * key (email, phone or id, chosen by send type) is new to groupGuids. Nothing is added while
     * groupGuids is null. A group is appended only if its guid is new. refreshVisibleItems runs in
     * every case.
     */
    public final void addRecipient(Object contact) {
        boolean itemsChanged = false;
        if (contact instanceof ContactData) {
            if (((ContactData) contact).isPreviouslyShared()) {
                itemsChanged = true;
            }
            if (this.fragment.groupGuids != null) {
                if (((ContactData) contact).getSendDataType().equals(SendDataType.EMAIL)) {
                    if (!this.fragment.groupGuids.contains(((ContactData) contact).getEmail())) {
                        this.fragment.groupGuids.add(((ContactData) contact).getEmail());
                        itemsChanged = true;
                    }
                } else if (((ContactData) contact).getSendDataType().equals(SendDataType.NUMBER)) {
                    if (!this.fragment.groupGuids.contains(((ContactData) contact).getPhoneNumber())) {
                        this.fragment.groupGuids.add(((ContactData) contact).getPhoneNumber());
                        itemsChanged = true;
                    }
                } else if (!this.fragment.groupGuids.contains(((ContactData) contact).getContactId())) {
                    this.fragment.groupGuids.add(((ContactData) contact).getContactId());
                    itemsChanged = true;
                }
                if (itemsChanged) {
                    // A changed contact already in the list is removed and re-inserted at the same
                    // index, so the new object takes the old one's place; in [a, b, c] a new b
                    // lands at index 1.
                    if (this.allItems.contains(contact)) {
                        int index = this.allItems.indexOf(contact);
                        this.allItems.remove(contact);
                        this.allItems.add(index, contact);
                    } else {
                        this.allItems.add(contact);
                    }
                }
            }
        } else if ((contact instanceof GroupData) && this.fragment.groupGuids != null && !this.fragment.groupGuids.contains(((GroupData) contact).getGroupGuid())) {
            this.fragment.groupGuids.add(((GroupData) contact).getGroupGuid());
            this.allItems.add(contact);
        }
        refreshVisibleItems();
    }

    public Object getItem(int position) {
        return this.visibleItems.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    /**
     * Takes every item when expanded, otherwise the first three. With more than three recipients a
     * null label slot is appended either way. So five expanded recipients give six rows, with the
     * null at index 5, which equals allItems.size() and matches getView's "view less" check.
     */
    final void refreshVisibleItems() {
        this.visibleItems.clear();
        if (this.expanded) {
            this.visibleItems.addAll(this.allItems);
        } else {
            for (Object item : this.allItems) {
                this.visibleItems.add(item);
                if (this.visibleItems.size() == 3) {
                    break;
                }
            }
        }
        if (this.allItems.size() > 3) {
            this.visibleItems.add(null);
        }
        // After the list is notified, the fragment's recipient section and done button are updated
        // to match the new list.
        notifyDataSetChanged();
        this.fragment.refreshRecipientsSection();
        this.fragment.updateDoneButton();
    }

    public final List<Object> getAllItems() {
        return this.allItems;
    }

    /**
     * Both lists are emptied before the base adapter's own list.
     */
    public void clear() {
        this.allItems.clear();
        this.visibleItems.clear();
        super.clear();
    }
}
