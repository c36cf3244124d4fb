package com.welmerix.appenrich.android.sdk.rating.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welmerix.appenrich.android.sdk.Appenrich;
import com.welmerix.appenrich.android.sdk.Views;
import com.welmerix.appenrich.android.sdk.config.Config;
import com.welmerix.appenrich.android.sdk.config.ConfigManager;
import com.welmerix.appenrich.android.sdk.rating.RatingManager;
import com.welmerix.appenrich.android.sdk.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Shows where the rating conditions stand: the rule, its result, the rating state and every
 * param. "Reset" puts the rating state back to new; "Info" hides or shows the list.
 */
public class DebugDialog extends Dialog {

    private final RatingManager ratingManager;
    private final ArrayAdapter<String> adapter;

    public DebugDialog(final Activity activity, final RatingManager ratingManager) {
        super(activity);
        this.ratingManager = ratingManager;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(Views.findLayoutIdByName(activity, "appenrich_rating_debug_dialog"));

        final ListView list = (ListView) findViewById(Views.findViewIdByName(activity, "info_list"));
        adapter = new ArrayAdapter<String>(activity,
                Views.findLayoutIdByName(activity, "appenrich_rating_debug_info_list_item"),
                Views.findViewIdByName(activity, "infoItem"), new ArrayList<String>());
        list.setAdapter(adapter);
        refresh();

        findViewById(Views.findViewIdByName(activity, "reset")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ConfigManager configManager = Appenrich.getConfigManager();
                configManager.setHasRated(false);
                configManager.setRatingRemindAt(0);
                configManager.save(configManager.get().setRemindLaterCount(0));
                ratingManager.setRatingScreenState(Config.RatingScreenState.NONE);
                refresh();
            }
        });

        final TextView info = (TextView) findViewById(Views.findViewIdByName(activity, "info"));
        info.setText(Views.findStringByName(activity, "appenrich_hide_info"));
        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean shown = list.getVisibility() == View.VISIBLE;
                list.setVisibility(shown ? View.GONE : View.VISIBLE);
                info.setText(Views.findStringByName(activity, shown ? "appenrich_info" : "appenrich_hide_info"));
            }
        });
    }

    private void refresh() {
        Config config = Appenrich.getConfigManager().get();
        List<String> lines = new ArrayList<String>();
        lines.add("Rating logic: " + ratingManager.getRatingLogicExpression());
        lines.add("Conditions meet: " + ratingManager.doConditionsMeet());
        lines.add("Has rated: " + config.hasRated());
        lines.add("Screen state: " + ratingManager.getRatingScreenState());
        lines.add("Remind at: " + DateUtils.dateToIso8601String(config.getRatingRemindAt()));
        lines.add("Remind later count: " + config.getRemindLaterCount() + " of " + config.getMaxRemindLaterCount());
        for (Map.Entry<String, String> param : ratingManager.getParams().entrySet()) {
            lines.add(param.getKey() + " = " + param.getValue());
        }
        adapter.clear();
        adapter.addAll(lines);
    }
}
