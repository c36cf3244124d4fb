/*
 * Builds a diagnostic list of the rating flow's state and lets the user reset that state. The
 * constructor loads the layout through the AppenrichDialog base and fills the list once with
 * refresh(). It then wires the reset button, which writes the stored config and the manager's
 * screen state and calls refresh() again. refresh() turns each name and value into a row map
 * through addRow, and a SimpleAdapter binds the two map keys to the row layout's two text views.
 */
package com.welmerix.appenrich.android.sdk.rating.view;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.welmerix.appenrich.android.sdk.Appenrich;
import com.welmerix.appenrich.android.sdk.Views;
import com.welmerix.appenrich.android.sdk.config.Config;
import com.welmerix.appenrich.android.sdk.config.ConfigManager;
import com.welmerix.appenrich.android.sdk.rating.RatingManager;
import com.welmerix.appenrich.android.sdk.utils.DateUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows where the rating conditions stand, one name and value a row: the rule, its result, the
 * rating state and every param. "Reset" puts the rating state back to new.
 */
public class DebugDialog extends AppenrichDialog {

    /**
     * NAME and VALUE are the row map keys, and the adapter's from-array uses the same constants,
     * so each entry of a row lands in its matching view.
     */
    private static final String NAME = "name";
    private static final String VALUE = "value";

    private final RatingManager ratingManager;
    private final ListView list;

    public DebugDialog(Activity activity, final RatingManager ratingManager) {
        super(activity, "appenrich_rating_debug_dialog");
        this.ratingManager = ratingManager;
        setText("debug_dialog_title", "appenrich_rating_debug_dialog_title");
        // list must be assigned before refresh(), because refresh() installs the adapter on it.
        list = view("info_list");
        refresh();

        setText("reset", "appenrich_reset").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ConfigManager configManager = Appenrich.getConfigManager();
                configManager.setHasRated(false);
                configManager.setRatingRemindAt(0);
                configManager.save(configManager.get().setRemindLaterCount(0));
                // The stored flags are written first and the screen state last. refresh() then
                // rebuilds the rows, so the list shows the reset values, for example a
                // remind-later count of 0.
                ratingManager.setRatingScreenState(Config.RatingScreenState.NONE);
                refresh();
            }
        });
    }

    /**
     * Reads the config once, queries the rating manager live, and replaces the whole adapter. The
     * fixed rows come first and the params follow in the map's iteration order.
     */
    private void refresh() {
        Config config = Appenrich.getConfigManager().get();
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        addRow(rows, "Rating logic", ratingManager.getRatingLogicExpression());
        addRow(rows, "Conditions meet", ratingManager.doConditionsMeet());
        addRow(rows, "Has rated", config.hasRated());
        addRow(rows, "Screen state", ratingManager.getRatingScreenState());
        addRow(rows, "Remind at", DateUtils.dateToIso8601String(config.getRatingRemindAt()));
        // Shown as a fraction: a count of 1 with a maximum of 3 gives "1 of 3".
        addRow(rows, "Remind later count", config.getRemindLaterCount() + " of " + config.getMaxRemindLaterCount());
        for (Map.Entry<String, String> param : ratingManager.getParams().entrySet()) {
            addRow(rows, param.getKey(), param.getValue());
        }
        list.setAdapter(new SimpleAdapter(activity, rows,
                Views.findLayoutIdByName(activity, "appenrich_rating_debug_info_list_item"),
                new String[] {NAME, VALUE},
                new int[] {Views.findViewIdByName(activity, "info"), Views.findViewIdByName(activity, "infoItem")}));
    }

    private static void addRow(List<Map<String, String>> rows, String name, Object value) {
        Map<String, String> row = new HashMap<String, String>();
        row.put(NAME, name);
        // String.valueOf turns any value into text: a boolean gives "true" or "false", and a null
        // value gives "null".
        row.put(VALUE, String.valueOf(value));
        rows.add(row);
    }
}
