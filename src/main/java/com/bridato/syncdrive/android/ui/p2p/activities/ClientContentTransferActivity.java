/*
 * Fills the counts and sizes maps from DbHandler and builds the list rows in CATEGORIES order.
 * categoryIds stays position-aligned with those rows. Every tap recomputes the shown size from the
 * checked rows. Start may detour through TransferSetDefaultSmsAppQuestionActivity and
 * onActivityResult. beginTransfer then writes the final selection into DbHandler,
 * mobileContentTransfer and RestoreDetails before leaving.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Telephony;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.DbHandler;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.MediaTransferableCategory;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.mct.RestoreDetails;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MobileContentTransferUtils;
import com.bridato.syncdrive.android.model.util.sync.DefaultSmsAppUtils;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.TransferSetDefaultSmsAppQuestionActivity;
import com.minonia.p2p.containers.ItemCategory;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

/**
 * The new phone's category selection, after pairing: lists what the old phone offers (the item
 * list retrieved into the transfer database), all checked. Starting sets up the restore with the
 * checked categories (media rows, contacts, call logs and messages flags, the progress totals and
 * the downloads folder) and opens ClientTransferringActivity. Messages need this app as the default
 * SMS app where the system asks for it; refused, they are left out.
 */
public class ClientContentTransferActivity extends MctBaseActivity
{
    /** Restore order, which the list follows. */
    static final String[] CATEGORIES = { "contacts.sync", "photos.sync", "videos.sync", "music.sync",
        "document.sync", "calllogs.sync", "messages.sync" };

    /**
     * Media categories keep their transfer flags in DbHandler rows. Contacts, call logs and
     * messages are instead switched through mobileContentTransfer.
     */
    static final String[] MEDIA_CATEGORIES = { "photos.sync", "videos.sync", "music.sync", "document.sync" };

    /** Contacts, call logs and messages count as 4 MiB each, as the restore reports their progress. */
    static final long NOMINAL_CATEGORY_BYTES = 4 * 1024 * 1024;

    /**
     * Only compared in onActivityResult; it just has to differ from other request codes this
     * activity starts with.
     */
    static final int REQUEST_DEFAULT_SMS_APP = 15631;

    @Inject
    DbHandler mDbHandler;

    @Inject
    RestoreDetails mRestoreDetails;

    @Inject
    DefaultSmsAppUtils mDefaultSmsAppUtils;

    /**
     * Entry i is the category shown in list row i, so the positions from getCheckedItemPositions
     * map straight back to ids. It is filled only by readCategories.
     */
    private final List<String> categoryIds = new ArrayList<String>();
    /**
     * Keyed by category id. These hold every category read, including ones with a count of 0 that
     * get no row. sizes gets an entry wherever counts does.
     */
    private final HashMap<String, Integer> counts = new HashMap<String, Integer>();
    private final HashMap<String, Long> sizes = new HashMap<String, Long>();
    private ListView list;
    private TextView sizeText;

    @Override
    protected final Object getLogTag()
    {
        return "MCT_CategoriesTarget";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // When the base class reports the flow has exited, no layout or listeners are set up, so
        // nothing else in this screen may run.
        if (getExited())
        {
            return;
        }
        setContentView(R.layout.mct_client_categories);
        setHeaderText(R.string.mct_categories_title);
        sizeText = (TextView) findViewById(R.id.mct_categories_size);
        list = (ListView) findViewById(R.id.mct_categories_list);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // readCategories has to run before the checking loop below, since it is what fills
        // categoryIds.
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice,
            readCategories()));
        for (int i = 0; i < categoryIds.size(); i++)
        {
            // Every row starts checked, so the first size shown is the total of all listed media.
            list.setItemChecked(i, true);
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // ListView updates the row's checked state before calling this listener, so the
                // size already reflects the tap.
                showSelectedSize();
            }
        });
        showSelectedSize();

        // The note appears only when at least one contact cannot be transferred; otherwise it is
        // removed from the layout.
        int nonTransferrable = mobileContentTransfer.getNonTransferableContactsCount();
        TextView note = (TextView) findViewById(R.id.mct_categories_note);
        if (nonTransferrable > 0)
        {
            note.setText(getString(R.string.mct_categories_non_transferrable,
                getSyncLabel("contacts.sync.nonTransferrable", false), nonTransferrable));
        }
        else
        {
            note.setVisibility(View.GONE);
        }

        findViewById(R.id.mct_categories_start).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startTransfer();
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        mClientAnalytics.trackState("TargetSelectContentView");
    }

    /**
     * Media categories with their counts and sizes from the media table, contacts, call logs and
     * messages with their counts from the standard table; empty ones are left out.
     */
    private List<String> readCategories()
    {
        // Media categories come with both a count and a byte size from the database, even when the
        // count is 0.
        for (MediaTransferableCategory category : mDbHandler.getCategories(0))
        {
            counts.put(category.getName(), category.getCount());
            sizes.put(category.getName(), category.getSizeInBytes());
        }
        HashMap<String, Integer> pending = mDbHandler.getPendingCounts();
        // A category absent from the pending counts gets no entry at all. A present one gets the
        // nominal size, so 120 pending contacts become count 120 and size 4 MiB.
        for (String id : new String[] { "contacts.sync", "calllogs.sync", "messages.sync" })
        {
            Integer count = pending.get(id);
            if (count != null)
            {
                counts.put(id, count);
                sizes.put(id, NOMINAL_CATEGORY_BYTES);
            }
        }
        List<String> labels = new ArrayList<String>();
        for (String id : CATEGORIES)
        {
            Integer count = counts.get(id);
            // A category missing from counts, or with a count of 0, gets neither a row nor an
            // index in categoryIds.
            if (count != null && count > 0)
            {
                categoryIds.add(id);
                labels.add(getString(R.string.mct_categories_item, getSyncLabel(id, false), count));
            }
        }
        mLog.debug(getLogTag().toString(), "categories offered: %s", categoryIds);
        return labels;
    }

    private List<String> getSelectedCategories()
    {
        List<String> selected = new ArrayList<String>();
        // getCheckedItemPositions can return null, for instance without a multiple choice mode; in
        // that case nothing counts as selected.
        SparseBooleanArray checked = list.getCheckedItemPositions();
        for (int i = 0; i < categoryIds.size(); i++)
        {
            if (checked != null && checked.get(i))
            {
                selected.add(categoryIds.get(i));
            }
        }
        return selected;
    }

    private void showSelectedSize()
    {
        // Only checked media sizes are added. With photos at 300 MB and contacts checked, 300 MB
        // is shown.
        long bytes = 0;
        for (String id : getSelectedCategories())
        {
            if (!isNominal(id))
            {
                // The unboxing cannot meet null here, because every id in categoryIds came from
                // counts and each counts entry was put together with a sizes entry.
                bytes += sizes.get(id);
            }
        }
        sizeText.setText(getString(R.string.mct_categories_size, MobileContentTransferUtils.formatSize(bytes)));
    }

    /**
     * These three carry NOMINAL_CATEGORY_BYTES. They are left out of the size shown here but still
     * added to the restore total in beginTransfer.
     */
    private static boolean isNominal(String id)
    {
        return "contacts.sync".equals(id) || "calllogs.sync".equals(id) || "messages.sync".equals(id);
    }

    private void startTransfer()
    {
        List<String> selected = getSelectedCategories();
        // The question screen is shown only when messages are selected, the system requires a
        // default SMS app, and this app is not already the default. In every other case the
        // transfer starts directly.
        if (selected.contains("messages.sync") && mDefaultSmsAppUtils.isDefaultSmsAppRequired()
            && !getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(this)))
        {
            // remembered so that the default goes back to it when the transfer ends
            mPreferencesEndPoint.putString("previousDefaultSmsApp", Telephony.Sms.getDefaultSmsPackage(this));
            startActivityForResult(new Intent(this, TransferSetDefaultSmsAppQuestionActivity.class),
                REQUEST_DEFAULT_SMS_APP);
            // The transfer continues in onActivityResult with the same request code.
            return;
        }
        beginTransfer(selected);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_DEFAULT_SMS_APP)
        {
            // The selection is read again from the list, which still holds the rows that were
            // checked when Start was pressed.
            List<String> selected = getSelectedCategories();
            if (resultCode != RESULT_OK)
            {
                mLog.debug(getLogTag().toString(), "not the default SMS app, messages are left out");
                // indexOf cannot give -1 here, because messages was selected and so has a row.
                // Unchecking it keeps the list in step with what is handed on.
                list.setItemChecked(categoryIds.indexOf("messages.sync"), false);
                selected.remove("messages.sync");
            }
            beginTransfer(selected);
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Hands the selection to the restore and opens the transfer screen, which begins it.
     */
    private void beginTransfer(List<String> selected)
    {
        mLog.debug(getLogTag().toString(), "beginTransfer(%s)", selected);
        // Only media categories read from the database are written. Unselected ones are written
        // with false rather than skipped.
        for (String id : MEDIA_CATEGORIES)
        {
            if (counts.containsKey(id))
            {
                boolean transfer = selected.contains(id);
                mDbHandler.updateTransferFlag(id, transfer);
                mDbHandler.updateTransferByDays(id, 0, transfer);
            }
        }
        mobileContentTransfer.setContactsTransfer(selected.contains("contacts.sync"));
        mobileContentTransfer.setCallLogsTransfer(selected.contains("calllogs.sync"));
        mobileContentTransfer.setMessagesTransfer(selected.contains("messages.sync"));

        long totalBytes = 0;
        for (String id : selected)
        {
            // Selected nominal categories each add 4 MiB to the total. Photos at 300 MB plus
            // contacts and messages give 300 MB plus 8 MiB.
            long bytes = sizes.get(id);
            // Each selected category starts in RestoreDetails with its full count and byte size;
            // the other arguments are passed as 0.
            mRestoreDetails.putCategory(id, new ItemCategory(id, counts.get(id), 0, 0, bytes, 0));
            totalBytes += bytes;
        }
        mRestoreDetails.setCategoryFilter(selected);
        mRestoreDetails.setTotalBytes(totalBytes);

        // one folder for each transfer session on the external storage
        String session = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // Only the path is worked out and handed on; no folder is created here.
        File folder = new File(Environment.getExternalStorageDirectory(), "ContentTransfer/" + session);
        mobileContentTransfer.setDownloadsFolder(folder.getAbsolutePath());

        launchActivity(ClientTransferringActivity.class);
        // Finishing removes this screen, so Back from the transfer screen does not return to the
        // selection.
        finish();
    }
}
