/*
 * Shows a full-screen, read-only list of detail rows for one item, taken from the parcelable
 * "response_singular" intent extra. onCreate titles the dialog with the item's name and has
 * populateDetails turn each entry of the details map into a header/detail row. The rows are bound
 * through a SimpleAdapter that disables all of them, and the dialog's first button is wired to
 * onClick, which closes the activity.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.filedetails;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.bridato.syncdrive.android.model.gui.description.dto.query.ItemQueryDto;
import com.bridato.syncdrive.android.ui.description.visitor.DetailDescriptionVisitorImpl;
import com.bridato.syncdrive.android.ui.gui.activities.AbstractActivity;
import com.bridato.syncdrive.android.ui.gui.widget.DialogButtons;
import com.bridato.syncdrive.android.ui.gui.widget.DialogTitle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import com.bridato.syncdrive.android.ui.R;

public class DetailsActivity extends AbstractActivity implements View.OnClickListener {

    protected int mode;
    protected ItemQueryDto itemQuery = new ItemQueryDto();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The launching intent must carry extras; with none, getExtras returns null and this
        // getInt call throws.
        Bundle extras = getIntent().getExtras();
        mode = extras.getInt("MODE");

        setContentView(R.layout.dummy_activity_layout);

        final ListView listView = (ListView) findViewById(R.id.listView);
        // The extra must be a DetailDescriptionVisitorImpl; any other parcelable fails this cast
        // with a ClassCastException.
        DetailDescriptionVisitorImpl description = (DetailDescriptionVisitorImpl) getIntent().getParcelableExtra(
                "response_singular");
        String itemName = description.getItemName();

        DialogTitle dialogTitle = (DialogTitle) findViewById(R.id.details_title);
        dialogTitle.setTitle(itemName);

        ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
        populateDetails(data);

        // The "header" and "detail" keys written by populateDetails map, in that order, onto each
        // row's label and detail_text views.
        SimpleAdapter adapter = new SimpleAdapter(this, data, R.layout.details_loading_row, new String[] { "header",
                "detail" }, new int[] { R.id.label, R.id.detail_text }) {

            // Returning false for every position stops rows from being clicked or highlighted, so
            // the list only displays data.
            @Override
            public boolean isEnabled(int position) {
                return false;
            }

            @Override
            public boolean areAllItemsEnabled() {
                return false;
            }
        };

        listView.setAdapter(adapter);

        DialogButtons dialogButton = (DialogButtons) findViewById(R.id.dialog_buttons);
        dialogButton.setFirstButtonListener(this);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Reads the same extra again and appends one row per details entry, so rows follow the map's
     * own iteration order; an empty map leaves the list empty.
     */
    private void populateDetails(ArrayList<HashMap<String, String>> data) {
        DetailDescriptionVisitorImpl description = (DetailDescriptionVisitorImpl) getIntent().getParcelableExtra(
                "response_singular");
        Map<String, String> details = description.getDetails();
        Set<Entry<String, String>> set = details.entrySet();
        for (Map.Entry<String, String> me : set) {
            Map<String, String> detailsMap = new HashMap<String, String>();
            detailsMap.put("header", me.getKey());
            detailsMap.put("detail", me.getValue());
            data.add((HashMap<String, String>) detailsMap);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onClick(View v) {
        finish();
    }
}
