/*
 * Runs the screen where the user picks recipients for a share and sees what the share holds. It
 * either builds a new share from the current selection or edits an existing one named by shareUid.
 * onCreate reads the arguments, onCreateView builds a list with a recipient input header, a
 * recipients section, an existing-members section and hidden count rows, and loadShareData then
 * fetches the existing share or the pending selection's metadata. Recipients come from typed text,
 * the autocomplete field or the contact picker, and are resolved against the platform contacts or
 * the cloud contacts provider, chosen by a boolean resource. Share requests run through a
 * ShareRequestTask whose callbacks show the progress dialog, report the outcome and may finish the
 * activity.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.torsavio.android.sync.provider.ContactsCloud;
import com.torsavio.android.sync.provider.Settings$SettingsTable;
import com.torsavio.android.wsgModel.contactsCommonObjects.EmailTypeEnum;
import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.analytics.Analytics;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.cs.db.provider.CsDbSchema$RecipientsFields;
import com.bridato.syncdrive.android.model.cs.dto.CsDtoBuilder;
import com.bridato.syncdrive.android.model.cs.dto.ResourceSummaryGroup;
import com.bridato.syncdrive.android.model.datalayer.api.cs.ShareManager;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.gui.description.TypeRecognized;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareMemberDescriptionItem;
import com.bridato.syncdrive.android.model.gui.sendview.ContactData;
import com.bridato.syncdrive.android.model.gui.sendview.EmailData;
import com.bridato.syncdrive.android.model.gui.sendview.GroupData;
import com.bridato.syncdrive.android.model.gui.sendview.PhoneData;
import com.bridato.syncdrive.android.model.gui.sendview.SendDataType;
import com.bridato.syncdrive.android.model.nab.Util.ContactsInterface;
import com.bridato.syncdrive.android.model.nab.Util.NabUtil;
import com.bridato.syncdrive.android.model.share.ShareRequestParams;
import com.bridato.syncdrive.android.model.share.ShareRequestParams.RequestType;
import com.bridato.syncdrive.android.model.share.ShareRequestResult;
import com.bridato.syncdrive.android.model.share.ShareRequestTask;
import com.bridato.syncdrive.android.model.share.ShareResultHandler;
import com.bridato.syncdrive.android.model.util.SelectionHandler;
import com.bridato.syncdrive.android.model.util.SelectionHandler$SelectionMetaData;
import com.bridato.syncdrive.android.model.util.ToastFactory;
import com.bridato.syncdrive.android.model.util.UrlUtil;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivity;
import com.bridato.syncdrive.android.ui.gui.activities.GroupsContactsListActivity;
import com.bridato.syncdrive.android.ui.gui.activities.ShareActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.CustomAlertDialog;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails.MessageType;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.SelectionDialog;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.SelectionDialog$OnItemSelectionListener;
import com.bridato.syncdrive.android.ui.nab.util.ContactUtil;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;
import com.bridato.syncdrive.android.ui.nab.util.WSGHttpImageDownloader;
import com.bridato.syncdrive.android.ui.util.ShareOptionsHelper;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class ShareMetaDataFragment extends AbstractBaseFragment
implements View.OnClickListener, AdapterView.OnItemClickListener, Constants, ShareResultHandler {
    /**
     * Projection for cloud contact queries. The readers look columns up by name with
     * getColumnIndex, so they depend on these names rather than on their order. The autocomplete
     * adapter in onCreateView gets a cursor with exactly these columns.
     */
    static final String[] contactColumns = new String[] { "display_name", "_id", "photo_uri", "guid", "wsgid" };
    private View groupsRow;
    private View notSupportedRow;
    private View emptyView;
    private Button doneButton;
    /**
     * Image loader built in onCreate around a WSGHttpImageDownloader.
     */
    Picasso imageLoader;
    /**
     * Base URL for cloud contact resources, built in onCreate from the stored server setting and
     * the saved phone number.
     */
    String cloudBaseUrl;
    private ShareDescriptionItem shareItem;
    /**
     * Member picked for removal. onResult drops it from existingAdapter when a REMOVE_MEMBERS
     * request succeeds.
     */
    ContactData removedContact;
    /**
     * Cached result of NabUtil.isApiVersionGreater(). It decides which native projection is
     * queried and whether photo columns are read.
     */
    boolean apiVersionGreater;
    /**
     * Counts of the resources selected for a new share. getSelectionCount treats null as zero, and
     * onResult reads the per-type counts to word its success toast.
     */
    SelectionHandler$SelectionMetaData selection;
    /**
     * Uid of the share being edited. When it is null or empty the fragment creates a new share
     * instead; hasShareUid is the test used throughout.
     */
    protected String shareUid;
    /**
     * Progress dialog created in onCreate, shown by onRequestStarted and dismissed at the start of
     * onResult.
     */
    Dialog dialog;
    /**
     * Autocomplete field for typed recipients. It is cleared only after typed text is accepted as
     * an address or number.
     */
    MultiAutoCompleteTextView recipientsInput;
    /**
     * Adapter for the recipients added in this session, built over the recipients list.
     */
    private ShareMetaDataFragment$RecipientDetailsAdapter recipientsAdapter;
    /**
     * Scratch lists filled while one contact's details load. displayEntries holds the "label:
     * value" strings shown in the detail picker, and the contact is handed these same list
     * objects. resetLists must create them before the load methods add to them.
     */
    List<String> displayEntries;
    List<PhoneData> phones;
    List<EmailData> emails;
    /**
     * Passed on in every bundle built by onClick, so the screens it opens receive it.
     */
    private boolean shareOnClick;
    /**
     * Last share description returned by a GET_SHARE request.
     */
    private ShareDescriptionItem fetchedShare;
    /**
     * Injected collaborators. onCreate already calls mNabUtil, mShareOptionsHelper,
     * mClientAnalytics and mDialogFactory, so injection has to be done before onCreate runs.
     */
    @Inject
    ApiConfigManager mApiConfigManager;
    @Inject
    Analytics mClientAnalytics;
    @Inject
    CsDtoBuilder mCsDtoBuilder;
    @Inject
    DialogFactory mDialogFactory;
    @Inject
    NabUiUtils mNabUiUtils;
    @Inject
    NabUtil mNabUtil;
    @Inject
    PreferencesEndPoint mPep;
    @Inject
    SelectionHandler mSelectionHandler;
    @Inject
    ShareManager mShareManager;
    @Inject
    ShareOptionsHelper mShareOptionsHelper;
    @Inject
    ToastFactory mToastFactory;
    @Inject
    TypeRecognized mTypeRecognized;
    /**
     * Sectioned adapter set on the list view. It holds the recipients section and, for an existing
     * share, the existing-members section, each added under its title string.
     */
    private ShareMetaDataFragment$SeparatedListAdapter sectionAdapter;
    /**
     * Members already on the share, filled by showExistingMembers. onCreateView creates this list
     * only when a share uid is present, so it stays null while a share is being created.
     */
    List<Object> existingRecipients;
    ShareMetaDataFragment$RecipientDetailsAdapter existingAdapter;
    private ListView listView;
    private View contactRow;
    private View pictureRow;
    private View albumRow;
    private View videoRow;
    private View playlistRow;
    private View songRow;
    private View songPlaylistRow;
    private View documentRow;
    private View folderRow;
    /**
     * Starts true and turns false once a result comes back for request code 1, 2 or 3. Its value
     * is sent to the contact picker as the contacts_refresh extra.
     */
    private boolean contactsRefresh = true;
    /**
     * Recipients added in this session. onCreateView refills it from ShareOptionsHelper's pending
     * objects, and onPause stores the adapter's items back there. updateDoneButton and the done
     * click read its size.
     */
    private final List<Object> recipients = new ArrayList<Object>();
    /**
     * Request task currently referenced. createShareTask cancels and drops it before building the
     * next one, so at most one is held.
     */
    protected ShareRequestTask shareTask = null;
    /**
     * Id list that createGroup extends and findOrCreateGroup consults, to decide whether a group
     * entry already exists.
     */
    List<String> groupGuids = new ArrayList<String>();

    /**
     * Splits the given contacts into two groups. Contacts that get a send value now are posted to
     * the UI as they are found; the others are returned to the caller. Native mode goes through
     * resolveNativeContacts. Otherwise collectRecipients is used, where isContact false means the
     * list holds group ids that must be expanded first.
     */
    private ArrayList<Object> checkForRememberedContact(final List<Object> contacts, final boolean isContact) {
        this.mLog.debug("ShareMetaDataFragment", "checkForRememberedContact", contacts.size() + "isContact" + isContact);
        return this.isNativeContacts() ? this.resolveNativeContacts(contacts) : this.collectRecipients(contacts, isContact);
    }

    /**
     * Applies the detail picked at position in the contact's detail list, where phone entries come
     * first and emails follow. Example: with two phones and one email, position 1 picks the second
     * phone, and position 2 picks email index 2 - 2 = 0. The choice is stored before the contact
     * is added: native mode writes the recipients table through saveRecipient, and cloud mode
     * writes the selection columns that resolveRecipient reads back later.
     */
    void selectRecipientDetail(final int position, final ContactData contact) {
        final String contactId = contact.getContactId();
        if (contact.getPhones() != null && contact.getPhones().size() > position) {
            final PhoneData phone = contact.getPhones().get(position);
            // The send type is set before saving because saveRecipient chooses between phone and
            // email from the send type.
            contact.setSendDataType(SendDataType.NUMBER);
            final String number = NabUiUtils.removeSpecialChars(phone.getNumber());
            contact.setPhoneNumber(number);
            contact.setType(phone.getType());
            if (this.isNativeContacts()) {
                this.saveRecipient(contact);
            }
            else {
                // The send type is stored in string form, and resolveRecipient compares it with
                // SendDataType.toString() when it reads the row back.
                this.saveSelection(SendDataType.NUMBER.toString(), contactId, number);
            }
        }
        else {
            // email entries are listed after the phone entries
            int phoneCount = 0;
            if (contact.getPhones() != null) {
                phoneCount = contact.getPhones().size();
            }
            if (contact.getEmails() != null && contact.getEmails().size() > 0) {
                final EmailData email = contact.getEmails().get(position - phoneCount);
                contact.setSendDataType(SendDataType.EMAIL);
                contact.setEmail(email.getAddress());
                contact.setType(email.getType());
                if (this.isNativeContacts()) {
                    this.saveRecipient(contact);
                }
                else {
                    this.saveSelection(SendDataType.EMAIL.toString(), contactId, email.getAddress());
                }
            }
        }
        this.addRecipient(contact);
    }

    /**
     * Asks for confirmation before a previously shared member is removed. The dialog cannot be
     * dismissed with back, so one of its two buttons must be used. The name shown is the display
     * name, or else the phone number or email, depending on the send type.
     */
    void confirmRemoveRecipient(final ContactData contact) {
        final ShareMetaDataFragment$13 onRemove = new ShareMetaDataFragment$13(this, contact);
        final ShareMetaDataFragment$14 onCancel = new ShareMetaDataFragment$14(this);
        final String name = contact.getDisplayName() != null ? contact.getDisplayName()
                : contact.getSendDataType().equals(SendDataType.NUMBER) ? contact.getPhoneNumber()
                : contact.getSendDataType().equals(SendDataType.EMAIL) ? contact.getEmail() : null;
        final DialogDetails details = new DialogDetails(this.getActivity(), DialogDetails.MessageType.WARNING,
                this.getString(R.string.share_recipient_remove), this.getString(R.string.share_recipient_remove_confirm_format, name), this.getString(R.string.share_recipient_remove), onRemove,
                this.getString(R.string.button_cancel), onCancel);
        final AlertDialog alertDialog = DialogFactory.createAlertDialog(details);
        alertDialog.setCancelable(false);
        alertDialog.setOwnerActivity(this.getActivity());
        this.mDialogFactory.showDialog(this.getActivity(), alertDialog);
    }

    /**
     * Lets the user pick which phone or email to use for a contact. With detail entries it opens a
     * multi-select list, preselected at the current email or number, or at the first entry when no
     * send type is set. A contact carrying a group guid gets a dialog that cannot be cancelled.
     * Without entries a warning naming the contact is shown instead, and the contacts list is
     * handed to that dialog's dismiss listener.
     */
    void showRecipientDetailsDialog(final ContactData contact, final List<Object> contacts,
            final SelectionDialog$OnItemSelectionListener listener) {
        final String[] details = contact.getDetailEntries();
        if (details != null && details.length > 0) {
            final SelectionDialog selectionDialog = new SelectionDialog(this.getActivity(), this.mLog);
            selectionDialog.setTitleText(contact.getDisplayName());
            selectionDialog.setItems(details);
            selectionDialog.setOwnerActivity(this.getActivity());
            selectionDialog.setOnItemSelectionListener(listener);
            selectionDialog.setMultiSelect(true);
            if (SendDataType.EMAIL.equals(contact.getSendDataType())) {
                // indexOfDetail maps the saved email back to its position among the detail
                // entries.
                selectionDialog.setInitialSelection(contact.indexOfDetail(contact.getEmail()));
            }
            else if (SendDataType.NUMBER.equals(contact.getSendDataType())) {
                selectionDialog.setInitialSelection(contact.indexOfDetail(contact.getPhoneNumber()));
            }
            else {
                selectionDialog.setInitialSelection(0);
            }
            if (contact.getGroupGuid() != null) {
                selectionDialog.setCancelable(false);
            }
            selectionDialog.show();
        }
        else {
            final ShareMetaDataFragment$4 onOk = new ShareMetaDataFragment$4(this);
            final DialogDetails dialogDetails = new DialogDetails(this.getActivity(), DialogDetails.MessageType.WARNING,
                    this.getString(R.string.share_no_contact_details_title), this.getString(R.string.share_no_contact_details_format, contact.getDisplayName()),
                    this.getString(R.string.button_ok), onOk, null, null);
            final CustomAlertDialog alertDialog = DialogFactory.createAlertDialog(dialogDetails);
            alertDialog.setCancelable(true);
            // Back dismisses the warning, but a touch outside it does not.
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setOwnerActivity(this.getActivity());
            alertDialog.setOnDismissListener(new ShareMetaDataFragment$5(this, contacts));
            this.mDialogFactory.showDialog(this.getActivity(), alertDialog);
        }
    }

    /**
     * Accepts free text as a recipient when it is a valid email, or when it has only digits and is
     * either 10 digits long or 11 digits starting with 1. Example: "5551234567" and "15551234567"
     * pass, while "25551234567" and "555-123-4567" fail. An empty string matches the digit pattern
     * but neither length. Accepted text clears the field; anything else shows a long toast.
     */
    void addTypedRecipient(final String text) {
        final ContactData contact = new ContactData();
        final boolean validEmail = this.mNabUiUtils.isValidEmailValid(text);
        final boolean validNumber = text.matches("^[0-9]*$")
                && (text.length() == 11 && text.startsWith("1") || text.length() == 10);
        if (validEmail) {
            contact.setEmail(text);
            contact.setSendDataType(SendDataType.EMAIL);
            this.addRecipient(contact);
            // The field is cleared only after a successful add, so rejected text stays visible for
            // correction.
            this.recipientsInput.setText("");
        }
        else if (validNumber) {
            contact.setPhoneNumber(NabUiUtils.removeSpecialChars(text));
            contact.setSendDataType(SendDataType.NUMBER);
            this.addRecipient(contact);
            this.recipientsInput.setText("");
        }
        else {
            this.mToastFactory.makeToastFromResId(R.string.share_invalid_recipient_toast, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Rebuilds the existing-members section from a share's members. Each member becomes a
     * ContactData marked as previously shared, with its viewed flag and member uid. When a member
     * has both email and phone, the email is used. Group members are merged into a group entry in
     * existingRecipients and posted; the others are matched against the address book by
     * resolveContact, which posts them. existingRecipients must exist, which is the case only for
     * an existing share.
     */
    void showExistingMembers(final List<ShareMemberDescriptionItem> members) {
        this.existingAdapter.clear();
        String value = null;
        for (final ShareMemberDescriptionItem member : members) {
            final ContactData contact = new ContactData();
            // These flags decide which options onItemClick offers for an existing member.
            contact.setPreviouslyShared(true);
            contact.setViewed(member.isViewedSinceShareLastModified());
            contact.setMemberUid(member.getUid());
            if (member.getEmail() != null) {
                value = member.getEmail();
                contact.setEmail(member.getEmail());
                contact.setSendDataType(SendDataType.EMAIL);
            }
            else if (member.getPhoneNumber() != null) {
                value = member.getPhoneNumber();
                contact.setPhoneNumber(NabUiUtils.removeSpecialChars(member.getPhoneNumber()));
                contact.setSendDataType(SendDataType.NUMBER);
            }
            if (member.getContactId() != null) {
                contact.setContactId(member.getContactId());
            }
            // Group members skip the address book lookup. The group name is taken from the
            // member's first name here and replaced below when the cloud groups table has a title.
            if (member.getGroupId() != null) {
                final GroupData group = this.findOrCreateGroup(contact, this.existingRecipients);
                group.setGroupGuid(member.getGroupId());
                group.setGroupName(member.getFirstName());
                group.setPreviouslyShared(true);
                // The contact is posted without a lookup, so it keeps only what the member entry
                // supplied.
                this.postContactUpdate(contact);
                continue;
            }
            // value holds the email or phone chosen above and serves as the filter text for the
            // lookup.
            this.resolveContact(value, member, contact);
        }
        // Second pass over the group entries: each one gets its name and wsgid from the cloud
        // groups table, matched by the group guid. A group without a row keeps its earlier values
        // and is only logged.
        for (final Object recipient : this.existingRecipients) {
            if (recipient instanceof GroupData) {
                final String[] projection = { "wsgid", "title" };
                final Cursor cursor = this.getActivity().getContentResolver().query(ContactsCloud.Groups.CONTENT_URI,
                        projection, "guid = ? ", new String[] { ((GroupData) recipient).getGroupGuid() }, null);
                if (cursor != null && cursor.getCount() > 0) {
                    try {
                        cursor.moveToFirst();
                        // A null title leaves the name that was taken from the member entry.
                        if (cursor.getString(cursor.getColumnIndex("title")) != null) {
                            ((GroupData) recipient).setGroupName(cursor.getString(cursor.getColumnIndex("title")));
                        }
                        ((GroupData) recipient).setGroupWSGUID(cursor.getString(cursor.getColumnIndex("wsgid")));
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    finally {
                        if (!cursor.isClosed()) {
                            cursor.close();
                        }
                    }
                    // The continue skips the debug log, which therefore runs only when the group
                    // row is missing.
                    continue;
                }
                this.mLog.debug("ShareMetaDataFragment", "group doesn't exist in the address book");
            }
        }
    }

    /**
     * Starts detail resolution for the first contact and passes the whole list to addRecipients
     * with it. A null or empty list does nothing.
     */
    private void addFirstRecipient(final List<Object> contacts) {
        if (contacts != null && contacts.size() > 0) {
            this.addRecipients((ContactData) contacts.get(0), contacts);
        }
    }

    /**
     * Loads a cloud contact's phones, emails and name from the cloud data table into the shared
     * scratch lists and onto the contact. Labels come from ContactUtil's mappings by the type in
     * data2, with the custom label in data3 as fallback. Entries are appended to displayEntries in
     * cursor order. A null contact or contact id does nothing, and resetLists must have created
     * the lists first.
     */
    private void loadCloudContactDetails(final ContactData contact) {
        if (contact != null && contact.getContactId() != null) {
            final Cursor cursor = this.getActivity().getContentResolver().query(ContactsCloud.Data.CONTENT_URI, null,
                    "guid=?", new String[] { contact.getContactId() }, null);
            // The lists are emptied per contact so entries from an earlier contact do not carry
            // over.
            this.clearContactLists();
            while (cursor.moveToNext()) {
                final String mimeType = cursor.getString(cursor.getColumnIndex("mimetype"));
                if (mimeType.equals("vnd.vcast.cursor.item/phone_v2")) {
                    final PhoneData phone = new PhoneData();
                    String label = ContactUtil.phoneMapping.get(cursor.getInt(cursor.getColumnIndex("data2")));
                    if (TextUtils.isEmpty(label)) {
                        label = cursor.getString(cursor.getColumnIndex("data3"));
                    }
                    phone.setLabel(label);
                    phone.setNumber(cursor.getString(cursor.getColumnIndex("data1")));
                    this.phones.add(phone);
                    // The contact is handed the fragment's shared lists again on each row.
                    contact.setPhones(this.phones);
                    this.displayEntries.add(phone.getLabel() + ": " + phone.getNumber());
                    contact.setDetailEntries(this.displayEntries);
                }
                else if (mimeType.equals("vnd.vcast.cursor.item/email_v2")) {
                    final EmailData email = new EmailData();
                    String label = ContactUtil.emailMapping.get(cursor.getInt(cursor.getColumnIndex("data2")));
                    if (TextUtils.isEmpty(label)) {
                        label = cursor.getString(cursor.getColumnIndex("data3"));
                        // A custom label equal to PERSONAL, in any letter case, is replaced by the
                        // mapped label for key 1.
                        if (label != null && label.equalsIgnoreCase(EmailTypeEnum.PERSONAL.toString())) {
                            label = ContactUtil.emailMapping.get(1);
                        }
                    }
                    email.setLabel(label);
                    email.setAddress(cursor.getString(cursor.getColumnIndex("data1")));
                    this.emails.add(email);
                    contact.setEmails(this.emails);
                    this.displayEntries.add(email.getLabel() + ": " + email.getAddress());
                    contact.setDetailEntries(this.displayEntries);
                }
                else if (mimeType.equals("vnd.vcast.cursor.item/name")) {
                    // Name rows carry the given name in data2 and the family name in data3.
                    this.readFirstName(cursor, contact);
                    this.readLastName(cursor, contact);
                }
                // The wsgid and photo uri come from the cloud contacts table by guid. A null photo
                // uri keeps the one already set.
                final Cursor contactCursor = this.getActivity().getContentResolver().query(
                        ContactsCloud.Contacts.CONTENT_URI, new String[] { "wsgid", "photo_uri" }, "guid=?",
                        new String[] { contact.getContactId() }, null);
                if (contactCursor.getCount() > 0) {
                    contactCursor.moveToFirst();
                    contact.setWsgId(contactCursor.getString(contactCursor.getColumnIndex("wsgid")));
                    if (contactCursor.getString(contactCursor.getColumnIndex("photo_uri")) != null) {
                        contact.setPhotoUri(contactCursor.getString(contactCursor.getColumnIndex("photo_uri")));
                    }
                }
            }
        }
    }

    /**
     * Loads a platform contact's phones, emails and name into the shared scratch lists. It makes
     * two passes over one cursor, so every phone entry comes before every email entry in
     * displayEntries, as selectRecipientDetail expects. Phone numbers are stripped of special
     * characters and keep their numeric type. resetLists must have run first.
     */
    private void loadNativeContactDetails(final ContactData contact) {
        if (contact.getContactId() != null) {
            final Cursor cursor = this.getActivity().getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
                    "contact_id=?", new String[] { contact.getContactId() }, null);
            // The lists are emptied per contact so an earlier contact's entries are not mixed in.
            this.clearContactLists();
            while (cursor.moveToNext()) {
                final String mimeType = cursor.getString(cursor.getColumnIndex("mimetype"));
                if (mimeType.equals("vnd.android.cursor.item/phone_v2")) {
                    final PhoneData phone = new PhoneData();
                    // data2 holds the type. The mapped label is used when one exists; otherwise
                    // the custom label in data3 is used.
                    String label = ContactUtil.phoneMapping.get(cursor.getInt(cursor.getColumnIndex("data2")));
                    final int type = cursor.getInt(cursor.getColumnIndex("data2"));
                    if (TextUtils.isEmpty(label)) {
                        label = cursor.getString(cursor.getColumnIndex("data3"));
                    }
                    phone.setLabel(label);
                    phone.setType(type);
                    phone.setNumber(NabUiUtils.removeSpecialChars(cursor.getString(cursor.getColumnIndex("data1"))));
                    this.phones.add(phone);
                    contact.setPhones(this.phones);
                    this.displayEntries.add(phone.getLabel() + ": " + phone.getNumber());
                    contact.setDetailEntries(this.displayEntries);
                    // The continue skips the name check once a row has been handled as a phone.
                    continue;
                }
                if (mimeType.equals("vnd.android.cursor.item/name")) {
                    this.readFirstName(cursor, contact);
                    this.readLastName(cursor, contact);
                }
            }
            // emails are added in a second pass so that they follow all phone entries
            cursor.moveToFirst();
            // A do-while runs its body once even for an empty cursor, which is why the count is
            // checked inside; in that case it only logs.
            do {
                if (cursor.getCount() > 0) {
                    if (cursor.getString(cursor.getColumnIndex("mimetype")).equals("vnd.android.cursor.item/email_v2")) {
                        final EmailData email = new EmailData();
                        // Without a mapped label the data1 column is used, and a value equal to
                        // PERSONAL maps to the label for key 1.
                        String label = ContactUtil.emailMapping.get(cursor.getInt(cursor.getColumnIndex("data2")));
                        final int type = cursor.getInt(cursor.getColumnIndex("data2"));
                        if (TextUtils.isEmpty(label)) {
                            label = cursor.getString(cursor.getColumnIndex("data1"));
                            if (label.equalsIgnoreCase(EmailTypeEnum.PERSONAL.toString())) {
                                label = ContactUtil.emailMapping.get(1);
                            }
                        }
                        // Custom-typed emails always show their own label from data3, overriding
                        // the label chosen above.
                        if (cursor.getInt(cursor.getColumnIndex("data2")) == ContactsContract.CommonDataKinds.BaseTypes.TYPE_CUSTOM) {
                            label = cursor.getString(cursor.getColumnIndex("data3"));
                        }
                        email.setLabel(label);
                        email.setType(type);
                        email.setAddress(cursor.getString(cursor.getColumnIndex("data1")));
                        this.emails.add(email);
                        contact.setEmails(this.emails);
                        // Emails without a label are listed by address alone.
                        if (email.getLabel() != null) {
                            this.displayEntries.add(email.getLabel() + ": " + email.getAddress());
                        }
                        else {
                            this.displayEntries.add(email.getAddress());
                        }
                        contact.setDetailEntries(this.displayEntries);
                    }
                }
                else {
                    this.mLog.debug("ShareMetaDataFragment", "native contact cursor count is 0");
                }
            } while (cursor.moveToNext());
        }
    }

    /**
     * Reads the share arguments, builds the image loader and the cloud contacts base URL, and
     * creates the progress dialog used by share requests. With no share uid the screen is in
     * create mode. A name argument, when present, is saved to ShareOptionsHelper; otherwise the
     * saved name is read back. A ShareActivity then shows that name as its title.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The phone number saved under ch_prefs becomes part of the cloud contacts URL path.
        final String phoneNumber = this.getActivity().getSharedPreferences("ch_prefs", Context.MODE_PRIVATE)
                .getString("phoneNumber", null);
        final Picasso.Builder picassoBuilder = new Picasso.Builder(this.getActivity());
        picassoBuilder.downloader(new WSGHttpImageDownloader(this.getActivity()));
        // The server setting gets a trailing slash before normalizeUrl, and the fixed path with
        // the phone number is appended after it.
        this.cloudBaseUrl = UrlUtil.normalizeUrl(Settings$SettingsTable
                .getStringSetting(this.getActivity().getContentResolver(), "wsg.url") + "/") + "/wsg/public/nab/v1/"
                + phoneNumber + "/ab/contacts/";
        this.imageLoader = picassoBuilder.build();
        this.apiVersionGreater = this.mNabUtil.isApiVersionGreater();
        if (this.getArguments() != null) {
            // share_uid selects edit mode. share_item_dto and share_on_click are kept so they can
            // be passed on when count rows open other screens.
            this.shareUid = this.getArguments().getString("share_uid");
            this.shareItem = (ShareDescriptionItem) this.getArguments().getSerializable("share_item_dto");
            this.shareOnClick = this.getArguments().getBoolean("share_on_click");
            if (!this.hasShareUid()) {
                String name = this.getArguments().getString("name");
                if (name != null && name.length() != 0) {
                    this.mShareOptionsHelper.setShareUid(name);
                }
                else {
                    name = this.mShareOptionsHelper.getShareUid();
                }
                if (this.getActivity() instanceof ShareActivity) {
                    new Bundle().putString("name", name);
                    ((ShareActivity) this.getActivity()).setActionBarTitle(name);
                }
            }
        }
        // Create mode is reported to analytics as the CreateShareScreen state.
        if (!this.hasShareUid()) {
            this.mClientAnalytics.trackState("CreateShareScreen");
        }
        (this.dialog = this.mDialogFactory.createProgressDialog(this.getActivity(), false, null,
                new ShareMetaDataFragment$10(this)))
        .setCanceledOnTouchOutside(false);
        // The dialog ignores both back and outside touches, so it stays up until code dismisses
        // it, as onResult does.
        this.dialog.setCancelable(false);
    }

    /**
     * True when shareUid is neither null nor empty, which means an existing share is being edited.
     */
    private boolean hasShareUid() {
        return !TextUtils.isEmpty(this.shareUid);
    }

    /**
     * Builds the list screen. The recipients input is a non-selectable header, and the count rows
     * go either in a footer on phones or inside the header layout on tablets. Then come the
     * recipients section and, for an existing share, the existing-members section. Returns null
     * when there is no container, so nothing is built in that case.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View header = null;
        if (container == null) {
            return null;
        }
        header = inflater.inflate(R.layout.group_view, null);
        final View recipientsList = inflater.inflate(R.layout.share_recipients_view, null);
        recipientsList.findViewById(R.id.share_add_recipients).setOnClickListener(this);
        final TextView addRecipientsTV = (TextView) recipientsList.findViewById(R.id.share_add_number_user);
        // Older contacts API levels get a different prompt text.
        if (!this.apiVersionGreater) {
            addRecipientsTV.setText(this.getString(R.string.share_add_recipients));
        }
        // The add-number hint is hidden while an existing share is edited.
        if (!TextUtils.isEmpty(this.shareUid) && addRecipientsTV != null) {
            addRecipientsTV.setVisibility(View.GONE);
        }
        this.recipientsInput = (MultiAutoCompleteTextView) recipientsList.findViewById(R.id.share_add_number_text);
        View footer;
        // Tablets keep the additional-items row inside the header layout. Phones inflate it
        // separately and add it below as a list footer.
        if (this.mApiConfigManager.isTablet()) {
            footer = header.findViewById(R.id.share_add_additional_items_row_tablet);
        }
        else {
            footer = inflater.inflate(R.layout.additional_share_items_view, null);
        }
        // The additional-items row opens the add-items selection dialog through onClick.
        footer.findViewById(R.id.share_add_additional_items_row).setOnClickListener(this);
        this.emptyView = footer.findViewById(R.id.share_empty_view);
        // Every count row starts hidden, and setRowCount shows a row once its count is not zero.
        this.contactRow = this.initRow(footer, R.id.share_count_contacts_row, R.drawable.ic_contacts);
        this.pictureRow = this.initRow(footer, R.id.share_count_pictures_row, R.drawable.ic_pictures);
        this.albumRow = this.initRow(footer, R.id.share_count_albums_row, R.drawable.ic_albums);
        this.videoRow = this.initRow(footer, R.id.share_count_videos_row, R.drawable.ic_filetype_video);
        this.playlistRow = this.initRow(footer, R.id.share_count_playlists_row, R.drawable.ic_filetype_playlist);
        this.songRow = this.initRow(footer, R.id.share_count_songs_row, R.drawable.ic_filetype_song);
        this.songPlaylistRow = this.initRow(footer, R.id.share_count_song_playlists_row, R.drawable.ic_filetype_song_playlist);
        this.documentRow = this.initRow(footer, R.id.share_count_documents_row, R.drawable.ic_filetype_text);
        this.folderRow = this.initRow(footer, R.id.share_count_folders_row, R.drawable.ic_filetype_generic);
        this.groupsRow = this.initRow(footer, R.id.share_count_groups_row, R.drawable.ic_contacts);
        this.notSupportedRow = this.initRow(footer, R.id.share_count_not_supported_row, R.drawable.ic_filetype_generic);
        // The count rows must exist before this call, because showShareDescription writes to them
        // when a GET_SHARE result arrives.
        this.loadShareData();
        this.listView = (ListView) header.findViewById(R.id.list);
        // Header and footer are added as not selectable, so they produce no item clicks.
        this.listView.addHeaderView(recipientsList, null, false);
        if (!this.mApiConfigManager.isTablet()) {
            this.listView.addFooterView(footer, null, false);
        }
        try {
            Cursor matchingContacts = null;
            // In native mode the autocomplete cursor comes from the platform contacts filter, with
            // the projection matching the API level. Otherwise it comes from the cloud contacts
            // filter with contactColumns.
            if (isNativeContacts()) {
                // URLEncoder.encode declares the checked UnsupportedEncodingException, which is
                // why this block sits in a try.
                final Uri baseUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI,
                        URLEncoder.encode(" ", "UTF-8"));
                if (this.apiVersionGreater) {
                    matchingContacts = this.getActivity().getContentResolver().query(baseUri,
                            ContactsInterface.NATIVE_CONTACTS_PROJECTION, null, null, null);
                }
                else {
                    matchingContacts = this.getActivity().getContentResolver().query(baseUri,
                            ContactsInterface.NATIVE_CONTACTS_PROJECTION_2X, null, null, null);
                }
            }
            else {
                final Uri baseUri = Uri.withAppendedPath(ContactsCloud.Contacts.CONTENT_FILTER_URI,
                        URLEncoder.encode(" ", "UTF-8"));
                matchingContacts = this.getActivity().getContentResolver().query(baseUri, ShareMetaDataFragment.contactColumns,
                        null, null, null);
            }
            final ShareMetaDataFragment$ContactListAdapter adapter = new ShareMetaDataFragment$ContactListAdapter(this,
                    this.getActivity(), matchingContacts);
            // The adapter wraps the cursor queried above, so its columns follow the projection
            // chosen for the mode.
            this.recipientsInput.setAdapter(adapter);
            this.recipientsInput.setOnEditorActionListener(new ShareMetaDataFragment$1(this));
            this.recipientsInput.setOnItemClickListener(new ShareMetaDataFragment$2(this, adapter));
            // The comma tokenizer lets several recipients be typed in the one field.
            this.recipientsInput.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Clearing first keeps the list from doubling when the view is rebuilt, since the pending
        // objects already hold what onPause saved from this list's adapter.
        this.recipients.clear();
        this.recipients.addAll(this.mShareOptionsHelper.getPendingObjects());
        // The sections adapter has to exist before the refresh methods below add sections to it.
        this.sectionAdapter = new ShareMetaDataFragment$SeparatedListAdapter(this, this.getActivity());
        this.recipientsAdapter = new ShareMetaDataFragment$RecipientDetailsAdapter(this, this.getActivity(), R.layout.share_meta_data_fragment_0047,
                this.recipients);
        // The recipients section is added even when empty; updateDoneButton removes it again when
        // the adapter has no items.
        this.refreshRecipientsSection();
        // The existing-members list and its adapter are created only for an existing share.
        if (this.hasShareUid()) {
            this.existingRecipients = new ArrayList<Object>();
            this.existingAdapter = new ShareMetaDataFragment$RecipientDetailsAdapter(this, this.getActivity(), R.layout.share_meta_data_fragment_0047,
                    this.existingRecipients);
            this.refreshExistingSection();
        }
        this.listView.setAdapter(this.sectionAdapter);
        this.listView.setOnItemClickListener(this);
        (this.doneButton = (Button) inflater.inflate(R.layout.view_actionbar_done_button, null))
        .setOnClickListener(this);
        // The done button was inflated just above, so the action bar can be set up now and the
        // button's enabled state computed.
        this.setupActionBar();
        this.updateDoneButton();
        // The public link row is hidden when editing, so it is offered only while a share is being
        // created.
        if (this.hasShareUid()) {
            header.findViewById(R.id.public_link_row).setVisibility(View.GONE);
        }
        header.findViewById(R.id.public_link_row).setOnClickListener(this);
        return header;
    }

    /**
     * Adds the recipients section under its title and notifies the list. addRecipient calls it
     * after each added recipient.
     */
    final void refreshRecipientsSection() {
        this.sectionAdapter.addSection(this.getResources().getString(R.string.share_recipients_text), this.recipientsAdapter);
        this.sectionAdapter.notifyDataSetChanged();
    }

    /**
     * Adds the existing-members section under its title and notifies the list. It is only called
     * when existingAdapter exists.
     */
    final void refreshExistingSection() {
        this.sectionAdapter.addSection(this.getResources().getString(R.string.share_existing_recipients_title), this.existingAdapter);
        this.sectionAdapter.notifyDataSetChanged();
    }

    /**
     * Stores the adapter's current recipients in ShareOptionsHelper so onCreateView can restore
     * them.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.mShareOptionsHelper.setPendingObjects(this.recipientsAdapter.getAllItems());
    }

    /**
     * Puts the done button into the action bar as a custom view. -2 is WRAP_CONTENT for both
     * sizes, and 21 combines Gravity.RIGHT with CENTER_VERTICAL. This needs a BaseActivity and a
     * done button, which exists only after onCreateView.
     */
    private void setupActionBar() {
        final Activity activity = this.getActivity();
        if (activity instanceof BaseActivity && this.doneButton != null) {
            final ActionBar actionBar = ((BaseActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowCustomEnabled(true);
                final ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(-2, -2, 21);
                actionBar.setCustomView(this.doneButton, layoutParams);
            }
        }
    }

    /**
     * When creating a share, done is enabled only with at least one recipient and at least one
     * selected resource. When editing, one recipient is enough. Example: creating with 2
     * recipients and a selection count of 0 leaves it disabled.
     */
    protected final void updateDoneButton() {
        if (this.doneButton != null) {
            boolean enable = this.recipients.size() != 0 && this.getSelectionCount() != 0;
            if (this.hasShareUid()) {
                enable = (this.recipients.size() != 0);
            }
            this.doneButton.setEnabled(enable);
            // This check runs on every update, so removing the last recipient also drops the
            // recipients section header.
            if (this.recipientsAdapter.getCount() <= 0) {
                this.sectionAdapter.removeSection(this.getResources().getString(R.string.share_recipients_text));
            }
        }
    }

    /**
     * Reinstalls the done button each time the fragment resumes, since onStop removes it.
     */
    @Override
    public void onResume() {
        this.setupActionBar();
        super.onResume();
    }

    /**
     * Removes the custom action bar view, so the done button does not stay on the host's bar after
     * this fragment stops.
     */
    @Override
    public void onStop() {
        final Activity activity = this.getActivity();
        if (activity instanceof BaseActivity) {
            final ActionBar actionBar = ((BaseActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowCustomEnabled(false);
                actionBar.setCustomView(null);
            }
        }
        super.onStop();
    }

    /**
     * Finds a count row in root, sets its icon when the row has one, sends its clicks to onClick
     * and hides it. root must contain layoutId, or findViewById returns null and the first call on
     * it fails.
     */
    private View initRow(final View root, final int layoutId, final int drawableId) {
        final View rowView = root.findViewById(layoutId);
        final ImageView iconView = (ImageView) rowView.findViewById(R.id.listicon);
        if (iconView != null) {
            iconView.setImageResource(drawableId);
        }
        rowView.setOnClickListener(this);
        rowView.setVisibility(View.GONE);
        return rowView;
    }

    /**
     * Resolves the contact's details in the background through AddMultipleRecipientsTask. The
     * contacts list is passed along, and the completion listener is bound to both the contact and
     * the list. A null contact starts nothing.
     */
    void addRecipients(final ContactData contact, final List<Object> contacts) {
        final ShareMetaDataFragment$3 onPostExecuteListener = new ShareMetaDataFragment$3(this, contact, contacts);
        if (contact != null) {
            new ShareMetaDataFragment$AddMultipleRecipientsTask(this, this.mLog, contacts, true, null, contact,
                    onPostExecuteListener).execute(new Void[0]);
        }
    }

    /**
     * Chosen by a boolean resource. True uses the platform contacts provider and the recipients
     * table; false uses the cloud contacts provider and its selection columns.
     */
    final boolean isNativeContacts() {
        return this.getResources().getBoolean(R.bool.useNativeContacts);
    }

    /**
     * Stores the send type and value chosen for a cloud contact on its row in the cloud contacts
     * table, matched by guid. The name parameter carries that value, a number or an address.
     * resolveRecipient reads these columns back to rebuild the contact's send data.
     */
    private void saveSelection(final String type, final String guid, final String name) {
        final ContentValues values = new ContentValues();
        values.put("share_selection_type", type);
        values.put("share_selection_value", name);
        this.getActivity().getContentResolver().update(ContactsCloud.Contacts.CONTENT_URI, values, "guid = ? ",
                new String[] { guid });
    }

    /**
     * Empties the scratch lists that exist and leaves null lists null, so it cannot stand in for
     * resetLists.
     */
    final void clearContactLists() {
        if (this.displayEntries != null && this.displayEntries.size() > 0) {
            this.displayEntries.clear();
        }
        if (this.phones != null && this.phones.size() > 0) {
            this.phones.clear();
        }
        if (this.emails != null && this.emails.size() > 0) {
            this.emails.clear();
        }
    }

    /**
     * Adds a recipient, which must be a ContactData, to the recipients section. A group member is
     * merged into its group entry, and only a newly created group is added. A null from
     * findOrCreateGroup means the entry already existed.
     */
    void addRecipient(final Object recipient) {
        if (((ContactData) recipient).getGroupGuid() != null) {
            final GroupData group = this.findOrCreateGroup((ContactData) recipient, this.recipients);
            if (group != null) {
                this.recipientsAdapter.addRecipient(group);
            }
        }
        else {
            this.recipientsAdapter.addRecipient(recipient);
        }
        this.refreshRecipientsSection();
    }

    /**
     * Returns a new GroupData for the contact's group, unless groupGuids already holds that group
     * guid. In that case it adds the contact to every GroupData in contacts with the same guid and
     * returns null. An empty groupGuids always leads to a new group.
     */
    private GroupData findOrCreateGroup(final ContactData contact, final List<Object> contacts) {
        GroupData group = null;
        if (this.groupGuids != null && this.groupGuids.size() > 0) {
            if (this.groupGuids.contains(contact.getGroupGuid())) {
                for (final Object entry : contacts) {
                    if (entry instanceof GroupData) {
                        if (((GroupData) entry).getGroupGuid().equals(contact.getGroupGuid())) {
                            ((GroupData) entry).addContact(contact);
                        }
                    }
                }
            }
            else {
                group = this.createGroup(contact);
            }
        }
        else {
            group = this.createGroup(contact);
        }
        return group;
    }

    /**
     * Builds a group entry from the contact's group guid. Name and wsgid are copied only for
     * contacts not previously shared, because showExistingMembers sets those itself afterwards.
     * The contact joins the group only when its id is not yet in groupGuids, and that id is then
     * recorded.
     */
    private GroupData createGroup(final ContactData contact) {
        final GroupData group = new GroupData();
        group.setGroupGuid(contact.getGroupGuid());
        if (!contact.isPreviouslyShared()) {
            group.setGroupName(contact.getGroupName());
            group.setGroupWSGUID(contact.getGroupWsgId());
        }
        // The check uses the contact id, so a contact that is already recorded is not added to a
        // second new group.
        if (!this.groupGuids.contains(contact.getContactId())) {
            this.groupGuids.add(contact.getContactId());
            group.addContact(contact);
        }
        return group;
    }

    /**
     * Copies the given name from column data2 of the cursor's current row.
     */
    private void readFirstName(final Cursor cursor, final ContactData contact) {
        if (contact != null) {
            this.isNativeContacts();
            contact.setFirstName(cursor.getString(cursor.getColumnIndex("data2")));
        }
    }

    /**
     * Copies the family name from column data3 of the cursor's current row.
     */
    private void readLastName(final Cursor cursor, final ContactData contact) {
        if (contact != null) {
            this.isNativeContacts();
            contact.setLastName(cursor.getString(cursor.getColumnIndex("data3")));
        }
    }

    /**
     * Starts loading what the screen shows. An existing share gets a GET_SHARE request, whose
     * result reaches onResult. A new share gets the current selection's metadata from
     * ShareOptionsHelper.
     */
    private void loadShareData() {
        if (this.hasShareUid()) {
            this.shareTask = this.createShareTask();
            // createShareTask cancels any earlier request before this one is built.
            this.shareTask.execute(new ShareRequestParams[] { ShareRequestParams.getShare(this.shareUid) });
        }
        else {
            this.mShareOptionsHelper.getSelectionMetaData(this.getActivity(), new ShareMetaDataFragment$6(this, this.mLog), true);
        }
    }

    /**
     * Shows a fetched share: its members go to AddMultipleRecipientsTask, and its resource summary
     * groups become the count rows. Each group's count is assigned to the first matching type, so
     * a later group of the same type replaces an earlier count. Groups of no known type are
     * skipped.
     */
    private void showShareDescription(final ShareDescriptionItem share) {
        // Members are processed by the background task even when no activity is attached and the
        // count rows are skipped.
        new ShareMetaDataFragment$AddMultipleRecipientsTask(this, this.mLog, share.getMembers(), true).execute(new Void[0]);
        if (this.getActivity() != null) {
            int pcount = 0;
            int acount = 0;
            int vcount = 0;
            int vpcount = 0;
            int scount = 0;
            int spcount = 0;
            int dcount = 0;
            int fcount = 0;
            int ccount = 0;
            int gcount = 0;
            int ncount = 0;
            for (final ResourceSummaryGroup group : share.getResourceSummaryGroups()) {
                if (CsDtoBuilder.isFoldersSummary(group)) {
                    fcount = group.getCount();
                }
                else {
                    if (CsDtoBuilder.isContactsSummary(group)) {
                        ccount = group.getCount();
                    }
                    else if (CsDtoBuilder.isGroupsSummary(group)) {
                        gcount = group.getCount();
                    }
                    else if (CsDtoBuilder.isPicturesSummary(group)) {
                        pcount = group.getCount();
                    }
                    else if (CsDtoBuilder.isVideosSummary(group)) {
                        vcount = group.getCount();
                    }
                    else if (CsDtoBuilder.isSongsSummary(group)) {
                        scount = group.getCount();
                    }
                    else if (CsDtoBuilder.isFilesSummary(group)) {
                        // File groups are split by the share title's extension, not per file: the
                        // text after the last dot decides between document and not supported.
                        // Example: "notes.final.pdf" gives "pdf", while ".profile" and "readme"
                        // give null because the dot index is 0 or -1.
                        final String title = share.getTitle();
                        final int dotIndex = title.lastIndexOf(".");
                        String ext = null;
                        if (dotIndex > 0) {
                            ext = title.substring(dotIndex + 1);
                        }
                        if (this.mTypeRecognized.isDocument(ext)) {
                            dcount = group.getCount();
                        }
                        else {
                            ncount = group.getCount();
                        }
                    }
                    else if (CsDtoBuilder.isAlbumsSummary(group)) {
                        acount = group.getCount();
                    }
                    else if (CsDtoBuilder.isVideoPlaylistsSummary(group)) {
                        vpcount = group.getCount();
                    }
                    else {
                        // Only song playlists are left here; any other group type continues
                        // without touching a count.
                        if (!CsDtoBuilder.isSongPlaylistsSummary(group)) {
                            continue;
                        }
                        spcount = group.getCount();
                    }
                }
            }
            this.updateCountRows(pcount, acount, vcount, vpcount, scount, spcount, dcount, fcount, ccount, gcount, ncount);
        }
    }

    /**
     * Shows the empty view when all eleven counts are zero, then updates every row. Example: 3
     * pictures and nothing else hide the empty view and show only the pictures row.
     */
    protected final void updateCountRows(final int pcount, final int acount, final int vcount, final int vpcount, final int scount, final int spcount, final int dcount, final int fcount, final int ccount, final int gcount, final int ncount) {
        if (pcount + acount + vcount + vpcount + scount + spcount + dcount + fcount + ccount + gcount + ncount == 0) {
            this.emptyView.setVisibility(View.VISIBLE);
        }
        else {
            this.emptyView.setVisibility(View.GONE);
        }
        this.setRowCount(this.pictureRow, R.string.share_count_pictures, pcount);
        this.setRowCount(this.albumRow, R.string.share_count_albums, acount);
        this.setRowCount(this.videoRow, R.string.share_count_videos, vcount);
        this.setRowCount(this.playlistRow, R.string.share_count_playlists, vpcount);
        this.setRowCount(this.songRow, R.string.share_count_songs, scount);
        this.setRowCount(this.songPlaylistRow, R.string.share_count_song_playlists, spcount);
        this.setRowCount(this.documentRow, R.string.share_count_documents, dcount);
        this.setRowCount(this.folderRow, R.string.share_count_folders, fcount);
        this.setRowCount(this.contactRow, R.string.share_count_contacts, ccount);
        this.setRowCount(this.groupsRow, R.string.share_count_groups, gcount);
        this.setRowCount(this.notSupportedRow, R.string.share_count_not_supported, ncount);
    }

    /**
     * Formats the row title with the count and hides rows whose count is zero. An empty format
     * string leaves the row untouched, its visibility included. Example: a format such as "%d
     * pictures" with count 3 gives "3 pictures".
     */
    private void setRowCount(final View row, final int format, final int count) {
        final String text = this.getString(format);
        if (!TextUtils.isEmpty(text)) {
            ((TextView) row.findViewById(R.id.title)).setText(String.format(text, count));
            if (count == 0) {
                row.setVisibility(View.GONE);
            }
            else {
                row.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Matches a share member to an address book entry by its email or phone value, passed in as
     * guid, then fills the contact's id, photo and name and posts it to the UI. A null value runs
     * no query and posts nothing. When nothing matches, the member's own first and last names are
     * used instead.
     */
    private void resolveContact(final String guid, final ShareMemberDescriptionItem recipient, final ContactData contact) {
        Cursor c = null;
        try {
            Uri baseUri = null;
            if (guid != null) {
                if (this.isNativeContacts()) {
                    baseUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI,
                            URLEncoder.encode(guid, "UTF-8"));
                }
                else {
                    baseUri = Uri.withAppendedPath(ContactsCloud.Contacts.CONTENT_FILTER_URI,
                            URLEncoder.encode(guid, "UTF-8"));
                }
            }
            if (baseUri != null && this.getActivity().getContentResolver() != null) {
                if (this.apiVersionGreater && this.isNativeContacts()) {
                    c = this.getActivity().getContentResolver().query(baseUri,
                            ContactsInterface.NATIVE_CONTACTS_PROJECTION, null, null, null);
                }
                else if (this.isNativeContacts() && !this.apiVersionGreater) {
                    // On older API levels the value is looked up through the phone or email
                    // filter, chosen by send type. A member with neither send type gets no cursor
                    // and falls through to the not-found branch.
                    if (SendDataType.NUMBER.equals(contact.getSendDataType())) {
                        baseUri = Uri.withAppendedPath(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI,
                                URLEncoder.encode(guid, "UTF-8"));
                        final String[] projection = {"contact_id", "display_name"};
                        c = this.getActivity().getContentResolver().query(baseUri, projection, null,
                                null, null);
                    }
                    else if (SendDataType.EMAIL.equals(contact.getSendDataType())) {
                        baseUri = Uri.withAppendedPath(
                                ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI,
                                URLEncoder.encode(guid, "UTF-8"));
                        final String[] projection = {"contact_id", "data4"};
                        c = this.getActivity().getContentResolver().query(baseUri, projection, null,
                                null, null);
                    }
                }
                else {
                    c = this.getActivity().getContentResolver().query(baseUri,
                            ShareMetaDataFragment.contactColumns, null, null, null);
                }
                // Only the first matching row is used.
                if (c != null && c.getCount() > 0) {
                    if (c.moveToFirst()) {
                        // Native rows are read by column position, so these positions must line up
                        // with the projection that was queried.
                        if (this.isNativeContacts()) {
                            contact.setContactId(c.getString(0));
                            if (this.apiVersionGreater) {
                                contact.setPhotoUri(c.getString(2));
                            }
                        }
                        else {
                            contact.setContactId(c.getString(c.getColumnIndex("guid")));
                            contact.setWsgId(c.getString(c.getColumnIndex("wsgid")));
                            contact.setPhotoUri(c.getString(c.getColumnIndex("photo_uri")));
                        }
                    }
                    // Native names come from the platform data table, cloud names from the cloud
                    // data table.
                    if (this.isNativeContacts()) {
                        this.loadContactName(contact);
                    }
                    else {
                        this.loadNameFields(contact);
                    }
                }
                else {
                    Log.d("ShareMetaDataFragment", "contact doesn't exist in the address book");
                    contact.setFirstName(recipient.getFirstName());
                    contact.setLastName(recipient.getLastName());
                }
                // The contact is posted whether or not a match was found, so every looked-up
                // member appears in the list.
                this.postContactUpdate(contact);
            }
        }
        catch (UnsupportedEncodingException e) {
            // Both catch blocks print the error, close the cursor and return; finally still closes
            // any cursor left open.
            e.printStackTrace();
            if (c == null || c.isClosed()) {
                return;
            }
            c.close();
            return;
        }
        catch (Exception e2) {
            e2.printStackTrace();
            if (c == null || c.isClosed()) {
                return;
            }
            c.close();
            return;
        }
        finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
    }

    /**
     * Posts the contact to the UI thread through runOnUiThread. getActivity must not be null here.
     */
    private void postContactUpdate(final ContactData contact) {
        this.getActivity().runOnUiThread(new ShareMetaDataFragment$7(this, contact));
    }

    /**
     * Cancels any task still referenced before building a new one. The new task reports back
     * through this fragment as its ShareResultHandler.
     */
    protected final ShareRequestTask createShareTask() {
        if (this.shareTask != null) {
            this.shareTask.cancel(true);
            this.shareTask = null;
        }
        return new ShareMetaDataFragment$8(this, this.mLog, this.mSelectionHandler, this.mShareManager, this);
    }

    /**
     * Dispatches clicks from the header, footer, count rows and done button. Done sends
     * ADD_MEMBERS for an existing share and CREATE_SHARE for a new one; when recipients, or for a
     * new share the selected resources, are missing, it only logs. Any other id is treated as a
     * count row and may open a list screen of that type through openScreen.
     */
    @Override
    public void onClick(final View view) {
        final int id = view.getId();
        this.mLog.debug("ShareMetaDataFragment", "onClick(%s), id: %d", view, id);
        if (id == R.id.share_add_recipients) {
            final Intent selectContactsIntent = new Intent(this.getActivity().getBaseContext(), GroupsContactsListActivity.class);
            // contactsRefresh turns false after the first return from request codes 1 to 3, so
            // later launches pass false here.
            selectContactsIntent.putExtra("contacts_refresh", this.contactsRefresh);
            selectContactsIntent.putExtra("select_recipients", true);
            selectContactsIntent.putExtra("group_name", "");
            selectContactsIntent.putExtra("title", "");
            selectContactsIntent.putExtra("contact_key", "");
            selectContactsIntent.putExtra("monitor_group_screen", "");
            // Request code 2 comes back to case 2 of onActivityResult, which adds the chosen
            // contacts or groups.
            this.startActivityForResult(selectContactsIntent, 2);
        }
        else if (id == R.id.share_add_additional_items_row) {
            this.mLog.debug("ShareMetaDataFragment", "showAddAdditionalItemsSelectionDialog()");
            final SelectionDialog$OnItemSelectionListener onItemSelectionListener = new ShareMetaDataFragment$9(this);
            final SelectionDialog sdialog = new SelectionDialog(this.getActivity(), this.mLog);
            sdialog.setTitle(R.string.share_select_items_to_add);
            sdialog.setItemsFromResource(R.array.share_add_items_options, -1);
            sdialog.setOwnerActivity(this.getActivity());
            sdialog.setOnItemSelectionListener(onItemSelectionListener);
            sdialog.setMultiSelect(true);
            sdialog.show();
        }
        else if (id == R.id.btn_done) {
            this.mLog.debug("ShareMetaDataFragment", "done()");
            // Editing needs only recipients, while creating also needs a selected resource,
            // matching the rule in updateDoneButton.
            if (this.hasShareUid()) {
                if (this.recipients.size() == 0) {
                    this.mLog.debug("ShareMetaDataFragment", "Members were not added");
                }
                else {
                    this.shareTask = this.createShareTask();
                    this.shareTask.execute(new ShareRequestParams[] {
                            ShareRequestParams.addMembers(this.shareUid, this.recipientsAdapter.getAllItems()) });
                }
            }
            else if (this.recipients.size() == 0) {
                this.mLog.debug("ShareMetaDataFragment", "Recipient should not be 0");
            }
            else if (this.getSelectionCount() == 0) {
                this.mLog.debug("ShareMetaDataFragment", "Resources should not be 0");
            }
            else {
                this.mLog.debug("ShareMetaDataFragment", "create share()");
                this.shareTask = this.createShareTask();
                this.shareTask.execute(new ShareRequestParams[] {
                        ShareRequestParams.createShare(null, this.recipientsAdapter.getAllItems(), null, true) });
            }
        }
        else if (id == R.id.public_link_row) {
            // Creating a public link is handed to ShareOptionsHelper.
            this.mShareOptionsHelper.createPublicShare(this.getActivity(), false);
        }
        else {
            // The remaining ids are count rows. Each builds a bundle with the share uid, the share
            // item and the shareOnClick flag for the screen it opens. When several puts use the
            // name key, the last one wins. Example: the pictures row on a new share stores
            // pictures_selected both in putAdapterType and again in its branch below.
            final Bundle bundle = new Bundle();
            if (this.shareItem != null) {
                bundle.putSerializable("share_item_dto", this.shareItem);
            }
            // empty means create mode; it picks the selected-items wording for the names below.
            boolean empty = TextUtils.isEmpty(this.shareUid);
            bundle.putString("share_uid", this.shareUid);
            bundle.putBoolean("share_on_click", this.shareOnClick);
            // Every row except the contacts row opens in MODE 1 with an empty collection name.
            if (id != R.id.share_count_contacts_row) {
                bundle.putInt("MODE", 1);
                bundle.putString("collection_name", "");
            }
            if (id == R.id.share_count_pictures_row) {
                this.putAdapterType(bundle, "PICTURE_SHARE_BY_ME", R.string.pictures, "PICTURE_SELECTED", R.string.pictures_selected);
                bundle.putByte("adapter_view_mode", (byte) 1);
                if (empty) {
                    bundle.putString("name", this.getString(R.string.pictures_selected));
                }
                else {
                    bundle.putString("name", this.getString(R.string.pictures));
                }
                bundle.putInt("options_menu_res_id", R.menu.pictures_list);
            }
            else if (id == R.id.share_count_albums_row) {
                // The albums and video playlists branches override the name only for an existing
                // share, and otherwise keep putAdapterType's title.
                this.putAdapterType(bundle, "PICTURE_ALBUMS_SHARE_BY_ME", R.string.albums, "PICTURE_ALBUMS_SELECTED", R.string.albums_selected);
                if (!empty) {
                    bundle.putString("name", this.getString(R.string.pictures));
                }
                bundle.putByte("adapter_view_mode", (byte) 1);
                bundle.putInt("options_menu_res_id", R.menu.albums_list);
            }
            else if (id == R.id.share_count_videos_row) {
                this.putAdapterType(bundle, "VIDEO_SHARE_BY_ME", R.string.pictures, "VIDEO_SELECTED", R.string.videos_selected);
                bundle.putByte("adapter_view_mode", (byte) 1);
                if (empty) {
                    bundle.putString("name", this.getString(R.string.videos_selected));
                }
                else {
                    bundle.putString("name", this.getString(R.string.videos));
                }
                bundle.putInt("options_menu_res_id", R.menu.videos_list);
            }
            else if (id == R.id.share_count_playlists_row) {
                this.putAdapterType(bundle, "VIDEO_PLAYLIST_SHARE_BY_ME", R.string.videos_playlists, "VIDEO_PLAYLIST_SELECTED", R.string.videos_playlists_selected);
                bundle.putByte("adapter_view_mode", (byte) 1);
                if (!empty) {
                    bundle.putString("name", this.getString(R.string.videos));
                }
                bundle.putInt("options_menu_res_id", R.menu.video_playlist_list);
            }
            else if (id == R.id.share_count_songs_row) {
                this.putAdapterType(bundle, "SONG_SHARE_BY_ME", R.string.songs, "SONG_SELECTED", R.string.songs_selected);
                // Songs, song playlists, documents, not-supported files and folders use view mode
                // 0 and no header view. Pictures, albums, videos and video playlists use mode 1.
                bundle.putByte("adapter_view_mode", (byte) 0);
                bundle.putBoolean("show_header_view", false);
                if (empty) {
                    bundle.putString("name", this.getString(R.string.songs_selected));
                }
                else {
                    bundle.putString("name", this.getString(R.string.songs));
                }
                bundle.putInt("options_menu_res_id", R.menu.song_share_by_me_0020);
            }
            else if (id == R.id.share_count_song_playlists_row) {
                this.putAdapterType(bundle, "SONG_PLAYLIST_SHARE_BY_ME", R.string.songs_playlists, "SONG_PLAYLIST_SELECTED", R.string.songs_playlists);
                bundle.putByte("adapter_view_mode", (byte) 0);
                bundle.putBoolean("show_header_view", false);
                if (!empty) {
                    bundle.putString("name", this.getString(R.string.songs_selected));
                }
                bundle.putInt("options_menu_res_id", R.menu.video_playlist_list);
            }
            else if (id == R.id.share_count_documents_row) {
                this.putAdapterType(bundle, "DOCUMENT_SHARE_BY_ME", R.string.documents, "DOCUMENT_SELECTED", R.string.documents_share_chooser);
                bundle.putByte("adapter_view_mode", (byte) 0);
                bundle.putBoolean("show_header_view", false);
                if (empty) {
                    bundle.putString("name", this.getString(R.string.documents_share_chooser));
                }
                else {
                    bundle.putString("name", this.getString(R.string.documents));
                }
                bundle.putInt("options_menu_res_id", R.menu.documents_list);
            }
            else if (id == R.id.share_count_not_supported_row) {
                this.putAdapterType(bundle, "NOT_SUPPORTED_SHARE_BY_ME", R.string.share_count_other_files, "NOT_SUPPORTED_SELECTED", R.string.share_count_not_supported_selected);
                bundle.putByte("adapter_view_mode", (byte) 0);
                bundle.putBoolean("show_header_view", false);
                if (empty) {
                    bundle.putString("name", this.getString(R.string.share_count_not_supported_selected));
                }
                else {
                    bundle.putString("name", this.getString(R.string.share_count_other_files));
                }
                bundle.putInt("options_menu_res_id", R.menu.files_with_specific_folder_share_by_me_001c);
            }
            else if (id == R.id.share_count_folders_row) {
                this.putAdapterType(bundle, "FOLDERS_SHARE_BY_ME", R.string.folders, "FOLDERS_SELECTED", R.string.folders_selected);
                bundle.putByte("adapter_view_mode", (byte) 0);
                bundle.putBoolean("show_header_view", false);
                if (empty) {
                    bundle.putString("name", this.getString(R.string.folders_selected));
                }
                else {
                    bundle.putString("name", this.getString(R.string.folders));
                }
                bundle.putInt("options_menu_res_id", R.menu.folders_list);
            }
            else {
                // The contacts row opens its own screen and returns early, without the MODE and
                // collection keys set for the other rows.
                if (id == R.id.share_count_contacts_row) {
                    if (empty) {
                        bundle.putString("name", this.getString(R.string.contacts_selected));
                    }
                    else {
                        bundle.putString("name", this.getString(R.string.contacts));
                    }
                    bundle.putBoolean("share_contact_edit", true);
                    bundle.putString("name", this.getString(R.string.contacts_selected));
                    this.openScreen(bundle);
                    return;
                }
                // Any id other than the groups row opens nothing.
                if (id != R.id.share_count_groups_row) {
                    return;
                }
                bundle.putBoolean("share_groups_edit", true);
                if (empty) {
                    bundle.putString("name", this.getString(R.string.contacts_selected));
                }
                else {
                    bundle.putString("name", this.getString(R.string.contacts));
                }
            }
            this.openScreen(bundle);
        }
    }

    /**
     * Picks the list source. An existing share gets the shared-by-me adapter type and title; a new
     * share gets the selected type and title.
     */
    private void putAdapterType(final Bundle bundle, final String shareType, final int shareTitle, final String selectionType, final int selectionTitle) {
        if (this.hasShareUid()) {
            bundle.putString("adapter_type", shareType);
            bundle.putString("name", this.getString(shareTitle));
        }
        else {
            bundle.putString("adapter_type", selectionType);
            bundle.putString("name", this.getString(selectionTitle));
        }
    }

    /**
     * Handles results from launched screens. Request codes 6, 7, 9 and 10 send ADD_RESOURCES for
     * an existing share, and otherwise fall through to codes 1 and 3. Code 2 is the contact
     * picker: it resets the scratch lists and adds the chosen contacts or groups held by
     * ShareOptionsHelper.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
            case 2:
            case 3: {
                // This runs before the result code is checked, so even a cancelled picker turns
                // off contactsRefresh.
                this.contactsRefresh = false;
                break;
            }
        }
        // A cancelled result gets no handling beyond the contactsRefresh update above.
        if (resultCode != Activity.RESULT_CANCELED) {
            switch (requestCode) {
                case 6:
                case 7:
                case 9:
                case 10: {
                    if (this.hasShareUid()) {
                        this.shareTask = this.createShareTask();
                        this.shareTask.execute(new ShareRequestParams[] { ShareRequestParams.addResources(this.shareUid, null, true) });
                        return;
                    }
                    // without a share, falls through to reload the selection
                }
                case 1:
                case 3: {
                    // Reached directly for codes 1 and 3, or by fall-through without a share. An
                    // existing share adds resources; otherwise loadShareData refreshes the
                    // selection.
                    if (this.hasShareUid()) {
                        this.shareTask = this.createShareTask();
                        this.shareTask.execute(new ShareRequestParams[] { ShareRequestParams.addResources(this.shareUid, null, true) });
                    }
                    else {
                        this.loadShareData();
                    }
                    break;
                }
                case 2: {
                    // resetLists runs first so the scratch lists exist before details are loaded
                    // for the chosen contacts.
                    this.resetLists();
                    // data must carry extras here. The CONTACTS or GROUPS marker strings tell
                    // which kind of list ShareOptionsHelper holds.
                    final Bundle groupsExtra = data.getExtras();
                    final String recipientsIdindex = groupsExtra.getString("share_recipient_ids");
                    final String groupIdindex = groupsExtra.getString("share_group_recipient_ids");
                    final List<Object> items = this.mShareOptionsHelper.getShareItems();
                    // The task's third argument is true for contacts and false for groups. An
                    // empty item list starts no task.
                    if (recipientsIdindex != null && recipientsIdindex.equals("CONTACTS") && items.size() > 0) {
                        new ShareMetaDataFragment$AddMultipleRecipientsTask(this, this.mLog, items, true, null, null,
                                null).execute(new Void[0]);
                    }
                    else if (groupIdindex != null && groupIdindex.equals("GROUPS") && items.size() > 0) {
                        new ShareMetaDataFragment$AddMultipleRecipientsTask(this, this.mLog, items, false, null, null,
                                null).execute(new Void[0]);
                    }
                }
            }
        }
    }

    /**
     * Turns group wsgids into member contacts. The group's guid and title come from the cloud
     * groups table. Members are non-deleted cloud contacts whose wsgid appears in group_membership
     * for that group id, each returned as a ContactData with its guid and the group's guid, name
     * and wsgid. A group missing from the groups table still yields its members, with a null group
     * guid and name.
     */
    private ArrayList<Object> expandGroups(final List<Object> recipients) {
        final ArrayList<Object> result = new ArrayList<Object>();
        for (final Object item : recipients) {
            Cursor cursor = null;
            String groupId = null;
            String groupName = null;
            try {
                // The cast requires every item to be a String wsgid.
                cursor = this.getActivity().getContentResolver().query(ContactsCloud.Groups.CONTENT_URI, new String[] { "guid", "title" }, "wsgid=?", new String[] { (String) item }, null);
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    groupId = cursor.getString(cursor.getColumnIndex("guid"));
                    groupName = cursor.getString(cursor.getColumnIndex("title"));
                }
            }
            finally {
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.close();
                }
            }
            // Members are read by guid, column 0, through a subquery on group_membership keyed by
            // the group's wsgid.
            cursor = this.getActivity().getContentResolver().query(ContactsCloud.Contacts.CONTENT_URI, new String[] { "guid" }, "deleted=0 AND wsgid in (SELECT person FROM group_membership WHERE group_id = ?)", new String[] { (String) item }, null);
            if (cursor != null && cursor.getCount() > 0) {
                try {
                    while (cursor.moveToNext()) {
                        final String guid = cursor.getString(0);
                        final ContactData contact = new ContactData();
                        contact.setContactId(guid);
                        contact.setGroupGuid(groupId);
                        contact.setGroupName(groupName);
                        contact.setGroupWsgId((String) item);
                        result.add(contact);
                    }
                }
                finally {
                    cursor.close();
                }
            }
        }
        return result;
    }

    /**
     * Creates the phones, emails and displayEntries lists, or empties the ones that exist. The
     * detail loaders add to these lists and need them non-null.
     */
    final void resetLists() {
        if (this.phones == null) {
            this.phones = new ArrayList<PhoneData>();
        }
        else {
            this.phones.clear();
        }
        if (this.emails == null) {
            this.emails = new ArrayList<EmailData>();
        }
        else {
            this.emails.clear();
        }
        if (this.displayEntries == null) {
            this.displayEntries = new ArrayList<String>();
        }
        else {
            this.displayEntries.clear();
        }
    }

    /**
     * Asks the host activity to swap in the screen described by the bundle. A host that does not
     * implement FragmentsReplaceableInterface ignores the request.
     */
    private void openScreen(final Bundle b) {
        final Activity a = this.getActivity();
        if (a instanceof FragmentsReplaceableInterface) {
            ((FragmentsReplaceableInterface) a).replaceFragment(b);
        }
    }

    /**
     * Handles taps in the list. A previously shared member opens an options dialog: details
     * appears only when the member has not viewed the share, show more is always offered, and the
     * contact entry appears only when a contact id is known. Example: a viewed member with a
     * contact id gets show more and contact. A new recipient with a contact id goes back through
     * addRecipients, and a group opens its member screen.
     */
    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        this.mLog.debug("ShareMetaDataFragment", "onItemClick(%s, %s, %d, %d)", parent, view, position, id);
        // the contacts count row carries its title string resource as item id
        if (id == R.string.share_count_contacts) {
            final Bundle bundle = new Bundle();
            bundle.putString("share_uid", this.shareUid);
            bundle.putBoolean("share_contact_edit", true);
            this.openScreen(bundle);
        }
        else if (parent.getAdapter().getItem(position) != null) {
            // Header and footer rows carry null data, so a null item is ignored here.
            final Object objRecipient = parent.getAdapter().getItem(position);
            if (objRecipient instanceof ContactData) {
                if (((ContactData) objRecipient).isPreviouslyShared()) {
                    final ContactData contact = (ContactData) objRecipient;
                    String[] options = null;
                    if (contact.getContactId() != null && !contact.isViewed()) {
                        options = new String[] { this.getString(R.string.share_recipient_details), this.getString(R.string.share_recipient_show_more), this.getString(R.string.share_recipient_contact) };
                    }
                    else if (contact.getContactId() == null && contact.isViewed()) {
                        options = new String[] { this.getString(R.string.share_recipient_show_more) };
                    }
                    else if (contact.getContactId() == null && !contact.isViewed()) {
                        options = new String[] { this.getString(R.string.share_recipient_details), this.getString(R.string.share_recipient_show_more) };
                    }
                    else {
                        options = new String[] { this.getString(R.string.share_recipient_show_more), this.getString(R.string.share_recipient_contact) };
                    }
                    final SelectionDialog dialogSelection = new SelectionDialog(this.getActivity(), this.mLog);
                    final SelectionDialog$OnItemSelectionListener itemSelectionListener = new ShareMetaDataFragment$12(this, dialogSelection, contact);
                    dialogSelection.setTitleText(this.getString(R.string.share_recipient_options));
                    dialogSelection.setItems(options);
                    dialogSelection.setOwnerActivity(this.getActivity());
                    dialogSelection.setOnItemSelectionListener(itemSelectionListener);
                    dialogSelection.show();
                }
                else if (!TextUtils.isEmpty(((ContactData) objRecipient).getContactId())) {
                    this.addRecipients((ContactData) objRecipient, null);
                }
            }
            else if (objRecipient instanceof GroupData) {
                // The whole GroupData goes into the bundle as group_contacts and reaches the
                // member screen in serialized form.
                final Bundle bundle2 = new Bundle();
                bundle2.putBoolean("share_contact_edit", true);
                bundle2.putString("name", ((GroupData) objRecipient).getGroupName());
                bundle2.putSerializable("group_contacts", (GroupData) objRecipient);
                this.openScreen(bundle2);
            }
        }
    }

    /**
     * Shows the progress dialog while a share request runs.
     */
    @Override
    public final void onRequestStarted() {
        this.mDialogFactory.showDialog(this.getActivity(), this.dialog);
    }

    /**
     * Reports a finished share request. CREATE_SHARE shows a summary toast and finishes the
     * activity. ADD_RESOURCES clears the selection, records a change timestamp and reloads.
     * GET_SHARE shows the share, and ADD_MEMBERS finishes. REMOVE_MEMBERS drops removedContact
     * from the existing list, and RESEND_NOTIFICATION only shows a toast.
     */
    @Override
    public final void onResult(final ShareRequestResult result) {
        // The dialog is dismissed first, for every outcome including a null result.
        this.mDialogFactory.dismissDialog(this.getActivity(), this.dialog);
        boolean finish = false;
        if (result != null) {
            if (result.getRequestType() == ShareRequestParams.RequestType.CREATE_SHARE) {
                this.mClientAnalytics.trackAction("ShareCreated", null);
                String recepientName = null;
                // With several selected resources, more than two recipients get a count message,
                // while one or two are joined with share_create_format. Example: recipients X and
                // Y become format(X, Y), which is then placed in the success message.
                if (this.getSelectionCount() > 1) {
                    if (this.recipientsAdapter.getAllItems().size() > 2) {
                        // The 1 passed as the duration equals Toast.LENGTH_LONG.
                        this.mToastFactory.makeToastFromText(this.getString(R.string.share_success_resources_multiple_recipients_multiple, new Object[] { this.recipientsAdapter.getAllItems().size() }), 1).show();
                    }
                    else {
                        for (final Object recipient : this.recipientsAdapter.getAllItems()) {
                            if (recepientName != null) {
                                recepientName = this.getString(R.string.share_create_format, new Object[] { recepientName, displayNameOf((ContactData) recipient) });
                            }
                            else {
                                recepientName = displayNameOf((ContactData) recipient);
                            }
                        }
                        this.mToastFactory.makeToastFromText(this.getString(R.string.share_success_resources_multiple_recipients, new Object[] { recepientName }), 1).show();
                    }
                }
                else if (this.getSelectionCount() == 1) {
                    String resourceType = null;
                    if (this.selection.pictureCount > 0) {
                        resourceType = this.getString(R.string.share_create_resource_type_pictures);
                    }
                    else if (this.selection.videoCount > 0) {
                        resourceType = this.getString(R.string.share_create_resource_type_videos);
                    }
                    else if (this.selection.notSupportedCount > 0) {
                        resourceType = this.getString(R.string.share_create_resource_type_notsupported);
                    }
                    else if (this.selection.songCount > 0) {
                        resourceType = this.getString(R.string.share_create_resource_type_songs);
                    }
                    else if (this.selection.documentCount > 0) {
                        resourceType = this.getString(R.string.share_create_resource_type_documents);
                    }
                    if (!TextUtils.isEmpty(resourceType)) {
                        // Keeps the first character and lowercases the rest. Example: "PICTURES"
                        // becomes "Pictures".
                        resourceType = resourceType.charAt(0) + resourceType.substring(1).toLowerCase();
                        if (this.recipientsAdapter.getAllItems().size() > 2) {
                            this.mToastFactory.makeToastFromText(this.getString(R.string.share_success_resource_multiple_recipients_multiple, new Object[] { resourceType, this.recipientsAdapter.getAllItems().size() }), 1).show();
                        }
                        else {
                            for (final Object recipient2 : this.recipientsAdapter.getAllItems()) {
                                if (recepientName != null) {
                                    recepientName = this.getString(R.string.share_create_format, new Object[] { recepientName, displayNameOf((ContactData) recipient2) });
                                }
                                else {
                                    recepientName = displayNameOf((ContactData) recipient2);
                                }
                            }
                            this.mToastFactory.makeToastFromText(this.getString(R.string.share_success_resource_multiple_recipients, new Object[] { resourceType, recepientName }), 1).show();
                        }
                    }
                    else {
                        this.mToastFactory.makeToastFromText(this.getString(R.string.share_success_resources_no_resources), 1).show();
                    }
                }
                finish = true;
            }
            else if (result.getRequestType() == ShareRequestParams.RequestType.ADD_RESOURCES) {
                this.mToastFactory.makeToastFromResId(R.string.share_success_add_resources_single, Toast.LENGTH_LONG).show();
                this.mShareOptionsHelper.clearSelection();
                // Stores the current time in preferences under data_change_type_share_timestamp.
                this.mPep.putLong("data_change_type_share_timestamp", System.currentTimeMillis());
                this.loadShareData();
            }
            else if (result.getRequestType() == ShareRequestParams.RequestType.GET_SHARE) {
                this.mLog.debug("ShareMetaDataFragment", "success(), %s", result.share);
                if (result.share != null) {
                    this.showShareDescription((this.fetchedShare = result.share));
                }
            }
            else if (result.getRequestType() == ShareRequestParams.RequestType.ADD_MEMBERS) {
                this.mToastFactory.makeToastFromResId(R.string.share_success_add_members_single, Toast.LENGTH_LONG).show();
                finish = true;
            }
            else if (result.getRequestType() == ShareRequestParams.RequestType.REMOVE_MEMBERS) {
                // existingAdapter is null when no share uid was set.
                if (this.existingAdapter != null) {
                    this.existingAdapter.removeRecipient(this.removedContact);
                }
                this.mToastFactory.makeToastFromResId(R.string.share_success_remove_members_single, Toast.LENGTH_LONG).show();
            }
            else if (result.getRequestType() == ShareRequestParams.RequestType.RESEND_NOTIFICATION) {
                this.mToastFactory.makeToastFromResId(R.string.share_success_member_notification, Toast.LENGTH_LONG).show();
            }
        }
        // The activity is finished after the dialog is dismissed, and only when one is still
        // attached.
        if (finish) {
            final Activity a = this.getActivity();
            if (a != null) {
                a.finish();
            }
        }
    }

    /**
     * Total count of selected resources; zero while no selection metadata has been set.
     */
    private int getSelectionCount() {
        return (this.selection == null) ? 0 : this.selection.getTotalCount();
    }

    /**
     * Clears the pending selection only when an existing share is being edited, then hands the
     * error to the UI thread if an activity is attached.
     */
    @Override
    public final void onError(final ModelException ex) {
        if (this.hasShareUid()) {
            this.mShareOptionsHelper.clearSelection();
        }
        final Activity activity = this.getActivity();
        if (activity != null) {
            activity.runOnUiThread(new ShareMetaDataFragment$11(this, activity, ex));
        }
    }

    /**
     * Returns the display name, or else the phone number for NUMBER, or else the email, which may
     * be null when neither was set.
     */
    private static String displayNameOf(final ContactData recipient) {
        return (recipient.getDisplayName() != null) ? recipient.getDisplayName() : (SendDataType.NUMBER.equals(recipient.getSendDataType()) ? recipient.getPhoneNumber() : recipient.getEmail());
    }

    /**
     * Resolves recipients against the cloud contacts table. Group wsgids, marked by isContact
     * false, are first expanded into member contacts. Contact guids or ContactData entries are
     * resolved as given. Those with a stored choice are posted to the UI by resolveRecipient, and
     * the rest that were found are returned.
     */
    ArrayList<Object> collectRecipients(final List<Object> recipients, final boolean isContact) {
        final ArrayList<Object> collectedRecipients = new ArrayList<Object>();
        if (!isContact) {
            final ArrayList<Object> groupedContacts = this.expandGroups(recipients);
            if (groupedContacts != null && groupedContacts.size() > 0) {
                for (final Object rec : groupedContacts) {
                    this.resolveRecipient(collectedRecipients, rec);
                }
            }
        }
        else {
            for (final Object rec2 : recipients) {
                this.resolveRecipient(collectedRecipients, rec2);
            }
        }
        return collectedRecipients;
    }

    /**
     * Resolves platform contacts; the list must hold only ContactData. Each contact first takes
     * its stored choice from the recipients table through loadRecipient. Without one, its name is
     * loaded and its first mobile number is used, or failing that an email. Contacts that end up
     * with a value are saved and posted; those with neither a phone nor an email are returned.
     */
    @SuppressWarnings("unchecked")
    ArrayList<Object> resolveNativeContacts(final List<Object> recipients) {
        final ArrayList<Object> collectedRecipients = new ArrayList<Object>();
        for (final ContactData contact : (List<ContactData>) (List) recipients) {
            this.loadRecipient(contact);
            // A null send type means loadRecipient restored nothing for this contact.
            if (contact.getSendDataType() == null) {
                this.loadContactName(contact);
                Cursor cursor = this.getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, "contact_id = ?", new String[] { contact.getContactId() }, null);
                if (cursor != null && cursor.getCount() > 0) {
                    fillPhone(contact, cursor);
                }
                // An email is tried only when no mobile number was found.
                if (contact.getPhoneNumber() == null) {
                    cursor = this.getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, "contact_id = ?", new String[] { contact.getContactId() }, null);
                    if (cursor != null && cursor.getCount() > 0) {
                        fillEmail(contact, cursor);
                    }
                }
                // Contacts with neither value are returned to the caller instead of being posted.
                if (TextUtils.isEmpty(contact.getPhoneNumber()) && TextUtils.isEmpty(contact.getEmail())) {
                    collectedRecipients.add(contact);
                }
                else {
                    this.saveAndPost(contact);
                }
            }
            else {
                this.saveAndPost(contact);
            }
        }
        return collectedRecipients;
    }

    /**
     * Saves the recipient's choice to the recipients table on the calling thread, then posts the
     * recipient to the UI thread.
     */
    private void saveAndPost(final Object recipient) {
        this.saveRecipient((ContactData) recipient);
        this.getActivity().runOnUiThread(new ShareMetaDataFragment$15(this, recipient));
    }

    /**
     * Inserts or updates the contact's row in the recipients table, keyed by contact id.
     * mobile_or_email is 0 with the phone number as value for NUMBER, and 1 with the email for any
     * other send type. loadRecipient reads this row back.
     */
    final void saveRecipient(final ContactData contact) {
        final ContentValues values = new ContentValues();
        // The contact id doubles as the key of the recipients table.
        values.put("_id", contact.getContactId());
        values.put("first_name", contact.getFirstName());
        values.put("last_name", contact.getLastName());
        if (contact.getSendDataType() == SendDataType.NUMBER) {
            values.put("mobile_or_email", 0);
            values.put("value", contact.getPhoneNumber());
        }
        else {
            values.put("mobile_or_email", 1);
            values.put("value", contact.getEmail());
        }
        values.put("type", contact.getType());
        values.put("photo_thumbnail_uri", contact.getPhotoUri());
        // The existence query decides between update and insert, so repeated saves keep one row
        // per contact id.
        final Cursor c = this.getActivity().getContentResolver().query(CsDbSchema$RecipientsFields.CONTENT_URI, new String[] { "_id" }, "_id = ? ", new String[] { contact.getContactId() }, null);
        if (c != null && c.getCount() > 0) {
            this.getActivity().getContentResolver().update(CsDbSchema$RecipientsFields.CONTENT_URI, values, "_id = ? ", new String[] { contact.getContactId() });
        }
        else {
            this.getActivity().getContentResolver().insert(CsDbSchema$RecipientsFields.CONTENT_URI, values);
        }
        // The cursor is closed only after the update or insert has run.
        if (c != null && !c.isClosed()) {
            c.close();
        }
    }

    /**
     * Restores a platform contact's stored phone or email from the recipients table and checks it
     * against the platform's current rows of the stored type. A current row equal to the stored
     * value is used and ends the scan. Otherwise each same-type row with a value is taken and
     * saved in turn, and a later exact match still wins. Example: stored type 2 value A, with rows
     * B then A of type 2, sets and saves B, then picks A.
     */
    void loadRecipient(final ContactData contact) {
        final Cursor contacts = this.getActivity().getContentResolver().query(CsDbSchema$RecipientsFields.CONTENT_URI, null, "_id = ? ", new String[] { contact.getContactId() }, null);
        if (contacts != null && contacts.getCount() > 0) {
            try {
                while (contacts.moveToNext()) {
                    contact.setFirstName(contacts.getString(contacts.getColumnIndex("first_name")));
                    contact.setLastName(contacts.getString(contacts.getColumnIndex("last_name")));
                    contact.setPhotoUri(contacts.getString(contacts.getColumnIndex("photo_thumbnail_uri")));
                    final int mobileOrEmail = contacts.getInt(contacts.getColumnIndex("mobile_or_email"));
                    contact.setType(contacts.getInt(contacts.getColumnIndex("type")));
                    if (mobileOrEmail == 0) {
                        final String mobileValue = contacts.getString(contacts.getColumnIndex("value"));
                        final Cursor mobile = this.getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, "contact_id = ?", new String[] { contact.getContactId() }, null);
                        if (mobile != null && mobile.getCount() > 0) {
                            try {
                                while (mobile.moveToNext()) {
                                    final int type = mobile.getInt(mobile.getColumnIndex("data2"));
                                    final String value = mobile.getString(mobile.getColumnIndex("data1"));
                                    if (type == contact.getType()) {
                                        if (mobileValue != null && mobileValue.equals(value)) {
                                            contact.setPhoneNumber(NabUiUtils.removeSpecialChars(mobileValue));
                                            contact.setSendDataType(SendDataType.NUMBER);
                                            break;
                                        }
                                        else if (value != null) {
                                            contact.setPhoneNumber(NabUiUtils.removeSpecialChars(value));
                                            contact.setSendDataType(SendDataType.NUMBER);
                                            // Each fallback is saved at once, so the table follows
                                            // the number now in use.
                                            this.saveRecipient(contact);
                                        }
                                    }
                                }
                            }
                            finally {
                                if (!mobile.isClosed()) {
                                    mobile.close();
                                }
                            }
                        }
                    }
                    else {
                        // Rows whose mobile_or_email is neither 0 nor 1 are skipped.
                        if (mobileOrEmail != 1) {
                            continue;
                        }
                        final String emailValue = contacts.getString(contacts.getColumnIndex("value"));
                        final Cursor emailCursor = this.getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, "contact_id = ?", new String[] { contact.getContactId() }, null);
                        if (emailCursor != null && emailCursor.getCount() > 0) {
                            try {
                                while (emailCursor.moveToNext()) {
                                    final int type = emailCursor.getInt(emailCursor.getColumnIndex("data2"));
                                    final String value = emailCursor.getString(emailCursor.getColumnIndex("data1"));
                                    if (type == contact.getType()) {
                                        if (emailValue != null && emailValue.equals(value)) {
                                            contact.setEmail(emailValue);
                                            contact.setSendDataType(SendDataType.EMAIL);
                                            break;
                                        }
                                        if (value != null) {
                                            contact.setEmail(value);
                                            contact.setSendDataType(SendDataType.EMAIL);
                                            this.saveRecipient(contact);
                                        }
                                    }
                                }
                            }
                            finally {
                                if (!emailCursor.isClosed()) {
                                    emailCursor.close();
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
                // Any failure is printed, and the cursor is still closed in finally.
                e.printStackTrace();
            }
            finally {
                if (!contacts.isClosed()) {
                    contacts.close();
                }
            }
        }
    }

    /**
     * Reads first and last names from the platform's structured name rows for the contact. Each
     * row overwrites the one before, so the last row in sort order wins; with no rows the names
     * stay as they were.
     */
    void loadContactName(final ContactData contact) {
        final String whereClause = "mimetype = ? AND contact_id = ? ";
        final String[] whereArgs = { "vnd.android.cursor.item/name", contact.getContactId() };
        // Rows are sorted by data2, the given name.
        final Cursor contactCursor = this.getActivity().getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, whereClause, whereArgs, "data2");
        if (contactCursor != null && contactCursor.getCount() > 0) {
            try {
                while (contactCursor.moveToNext()) {
                    contact.setFirstName(contactCursor.getString(contactCursor.getColumnIndex("data2")));
                    contact.setLastName(contactCursor.getString(contactCursor.getColumnIndex("data3")));
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                if (!contactCursor.isClosed()) {
                    contactCursor.close();
                }
            }
        }
    }

    /**
     * Picks one email for the contact. The first pass takes the first address of type 1 to 3
     * (home, work or other) and stops on the following row. The second pass falls back to the
     * first custom-typed address, type 0. A contact that already has an email keeps it, and the
     * cursor is closed in finally, also on the early return.
     */
    private static void fillEmail(final ContactData contact, final Cursor emailCursor) {
        int emailType = -1;
        try {
            while (emailCursor.moveToNext()) {
                emailType = emailCursor.getInt(emailCursor.getColumnIndex("data2"));
                final String email = emailCursor.getString(emailCursor.getColumnIndex("data1"));
                // The check comes at the top of each row, so once a row sets the email, the loop
                // ends on the next row or at the end of the cursor.
                if (contact.getEmail() != null) {
                    return;
                }
                switch (emailType) {
                    case 1:
                    case 2:
                    case 3: {
                        contact.setEmail(email);
                        contact.setSendDataType(SendDataType.EMAIL);
                        contact.setType(emailType);
                        break;
                    }
                }
            }
            // fall back to an email of custom type
            if (contact.getEmail() == null) {
                // Rewinds because the first pass left the cursor past the last row.
                emailCursor.moveToFirst();
                do {
                    emailType = emailCursor.getInt(emailCursor.getColumnIndex("data2"));
                    if (emailType == 0) {
                        final String email = emailCursor.getString(emailCursor.getColumnIndex("data1"));
                        contact.setEmail(email);
                        contact.setSendDataType(SendDataType.EMAIL);
                        contact.setType(emailType);
                        break;
                    }
                } while (emailCursor.moveToNext());
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (!emailCursor.isClosed()) {
                emailCursor.close();
            }
        }
    }

    /**
     * Takes the first row of type 2, the platform's mobile phone type, stripped of special
     * characters. Without such a row the contact is unchanged. The cursor is always closed.
     */
    private static void fillPhone(final ContactData contact, final Cursor phoneCursor) {
        try {
            while (phoneCursor.moveToNext()) {
                final int phoneType = phoneCursor.getInt(phoneCursor.getColumnIndex("data2"));
                if (phoneType == 2) {
                    contact.setPhoneNumber(NabUiUtils.removeSpecialChars(phoneCursor.getString(phoneCursor.getColumnIndex("data1"))));
                    contact.setSendDataType(SendDataType.NUMBER);
                    contact.setType(phoneType);
                    break;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (!phoneCursor.isClosed()) {
                phoneCursor.close();
            }
        }
    }

    /**
     * Looks up a recipient, either a cloud contact guid String or a ContactData, in the cloud
     * contacts table. When the row holds a stored selection type and value, the send data is
     * applied and handed to the UI thread: to a new ContactData for a guid, or to the given
     * ContactData. Otherwise the recipient is added to collectedRecipients. Unknown guids and
     * other object types are dropped.
     */
    private void resolveRecipient(final ArrayList<Object> collectedRecipients, final Object recipient) {
        Cursor contactCursor = null;
        try {
            // The projection includes the stored-choice columns that saveSelection writes.
            final String[] projection = { "display_name", "share_selection_type", "share_selection_value", "photo_uri", "wsgid" };
            if (recipient instanceof String) {
                contactCursor = this.getActivity().getContentResolver().query(ContactsCloud.Contacts.CONTENT_URI, projection, "guid = ? ", new String[] { (String) recipient }, null);
            }
            else if (recipient instanceof ContactData) {
                contactCursor = this.getActivity().getContentResolver().query(ContactsCloud.Contacts.CONTENT_URI, projection, "guid = ? ", new String[] { ((ContactData) recipient).getContactId() }, null);
            }
            if (contactCursor != null && contactCursor.getCount() > 0) {
                contactCursor.moveToFirst();
                final String selectionValue = contactCursor.getString(contactCursor.getColumnIndex("share_selection_value"));
                final String selectionType = contactCursor.getString(contactCursor.getColumnIndex("share_selection_type"));
                if (selectionValue != null && selectionType != null) {
                    final ContactData contact = new ContactData();
                    if (recipient instanceof String) {
                        contact.setContactId((String) recipient);
                        this.loadNameFields(contact);
                        if (contactCursor.getString(contactCursor.getColumnIndex("photo_uri")) != null) {
                            contact.setPhotoUri(contactCursor.getString(contactCursor.getColumnIndex("photo_uri")));
                        }
                        contact.setWsgId(contactCursor.getString(contactCursor.getColumnIndex("wsgid")));
                        // The stored type is compared with SendDataType.toString(), which is how
                        // saveSelection wrote it.
                        if (selectionType.equals(SendDataType.EMAIL.toString())) {
                            contact.setSendDataType(SendDataType.EMAIL);
                            contact.setEmail(selectionValue);
                        }
                        else if (selectionType.equals(SendDataType.NUMBER.toString())) {
                            contact.setSendDataType(SendDataType.NUMBER);
                            contact.setPhoneNumber(selectionValue);
                        }
                    }
                    else if (recipient instanceof ContactData) {
                        if (contactCursor.getString(contactCursor.getColumnIndex("photo_uri")) != null) {
                            ((ContactData) recipient).setPhotoUri(contactCursor.getString(contactCursor.getColumnIndex("photo_uri")));
                        }
                        ((ContactData) recipient).setWsgId(contactCursor.getString(contactCursor.getColumnIndex("wsgid")));
                        if (selectionType.equals(SendDataType.EMAIL.toString())) {
                            ((ContactData) recipient).setSendDataType(SendDataType.EMAIL);
                            ((ContactData) recipient).setEmail(selectionValue);
                        }
                        else if (selectionType.equals(SendDataType.NUMBER.toString())) {
                            ((ContactData) recipient).setSendDataType(SendDataType.NUMBER);
                            ((ContactData) recipient).setPhoneNumber(selectionValue);
                        }
                    }
                    // Both the recipient and the new contact are handed over. For a ContactData
                    // recipient the new contact stays as constructed.
                    this.getActivity().runOnUiThread(new ShareMetaDataFragment$16(this, recipient, contact));
                }
                else {
                    // Found but without a stored choice, so the recipient is returned to the
                    // caller.
                    collectedRecipients.add(recipient);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            if (contactCursor != null && !contactCursor.isClosed()) {
                contactCursor.close();
            }
            return;
        }
        finally {
            if (contactCursor != null && !contactCursor.isClosed()) {
                contactCursor.close();
            }
        }
    }

    /**
     * Reads first and last names from the name rows in the cloud data table for the contact's
     * guid. With several name rows, the last one wins.
     */
    private void loadNameFields(final ContactData contact) {
        final Cursor nameCursor = this.getActivity().getContentResolver().query(ContactsCloud.Data.CONTENT_URI, null, "guid = ? ", new String[] { contact.getContactId() }, null);
        if (nameCursor != null && nameCursor.getCount() > 0) {
            try {
                while (nameCursor.moveToNext()) {
                    if (nameCursor.getString(nameCursor.getColumnIndex("mimetype")).equals("vnd.vcast.cursor.item/name")) {
                        this.readFirstName(nameCursor, contact);
                        this.readLastName(nameCursor, contact);
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                if (!nameCursor.isClosed()) {
                    nameCursor.close();
                }
            }
        }
    }

    /**
     * Lists a platform group's members: Data rows whose data1 equals the group id, each turned
     * into a ContactData with its contact id and, on newer API levels, its photo thumbnail uri.
     * Returns an empty list when nothing matches.
     */
    List<Object> groupMembers(final GroupData group) {
        final List<Object> mGroupMembers = new ArrayList<Object>();
        // On older API levels the projection has no photo column, so only the contact id is read.
        final String[] groupMemberProjection = this.apiVersionGreater ? new String[] { "contact_id", "photo_thumb_uri" } : new String[] { "contact_id" };
        final Cursor cursor = this.getActivity().getContentResolver().query(ContactsContract.Data.CONTENT_URI, groupMemberProjection, "data1 = ?", new String[] { group.getGroupId() }, null);
        if (cursor != null && cursor.getCount() > 0) {
            try {
                while (cursor.moveToNext()) {
                    final ContactData contact = new ContactData();
                    contact.setContactId(cursor.getString(cursor.getColumnIndex("contact_id")));
                    if (this.apiVersionGreater) {
                        contact.setPhotoUri(cursor.getString(cursor.getColumnIndex("photo_thumb_uri")));
                    }
                    mGroupMembers.add(contact);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return mGroupMembers;
    }
}
