/*
 * Passes each search through: whether the search creates the screen or arrives as a new intent, it
 * is re-sent to the target screen named in the app data, and this screen then finishes without
 * showing anything. Subclasses choose the mode used when the app data names none.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * The app's searchable screen. The system hands it the search the user typed; it passes the
 * search on to the screen it was started from, named by "return_search_query_to_activity" in the
 * search's app data (the screen reads the query and its own settings back from there), and closes.
 */
public class SearchActivity extends RootActivity {

    private static final String TAG = "gui.activities.SearchActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        forwardSearch(getIntent());
        // Finishes even when nothing was forwarded, so this screen never stays on top.
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        forwardSearch(intent);
        finish();
    }

    /**
     * The mode of the content searched when the search's app data names none: the cloud.
     */
    protected int getDefaultMode() {
        return 1;
    }

    private void forwardSearch(Intent intent) {
        // Intents that are not searches, such as a plain launch, are ignored.
        if (intent == null || !Intent.ACTION_SEARCH.equals(intent.getAction())) {
            return;
        }
        Bundle appData = intent.getBundleExtra(SearchManager.APP_DATA);
        String query = intent.getStringExtra(SearchManager.QUERY);
        if (appData == null) {
            mLog.debug(TAG, "forwardSearch: no app data, search \"%s\" dropped", query);
            return;
        }
        String target = appData.getString("return_search_query_to_activity");
        if (TextUtils.isEmpty(target)) {
            mLog.debug(TAG, "forwardSearch: no screen to return the search \"%s\" to", query);
            return;
        }
        // An explicit MODE from the caller wins. Only a missing key takes the default, for example
        // 2 in SearchActivityLocal.
        if (!appData.containsKey("MODE")) {
            appData.putInt("MODE", getDefaultMode());
        }
        Intent search = new Intent(Intent.ACTION_SEARCH);
        // setClassName with this context uses this app's package, so the target must be a screen
        // of this app.
        search.setClassName(this, target);
        search.putExtra(SearchManager.QUERY, query);
        search.putExtra(SearchManager.APP_DATA, appData);
        // The app data goes both as the APP_DATA bundle and flattened into the extras, so the
        // target can read its settings either way. The query is put again afterwards so that a
        // QUERY key inside the app data cannot replace the typed search.
        search.putExtras(appData);
        search.putExtra(SearchManager.QUERY, query);
        mLog.debug(TAG, "forwardSearch(\"%s\") to %s", query, target);
        startActivity(search);
    }
}
