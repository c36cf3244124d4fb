/*
 * Sync task that fetches the server-side config for the app's API key on a new background thread
 * and merges any returned keys into local config. It then reports success or failure to the
 * callback.
 */
package com.welmerix.appenrich.android.sdk.config;

import com.welmerix.appenrich.android.sdk.Appenrich;
import com.welmerix.appenrich.android.sdk.GlobalInfo;
import com.welmerix.appenrich.android.sdk.sync.SyncTask;
import com.welmerix.appenrich.android.sdk.sync.http.AppenrichHttpClient;
import com.welmerix.appenrich.android.sdk.utils.Log;

import java.util.Map;

public class ConfigSyncTask extends SyncTask {

    private static final long serialVersionUID = 1451079969064605107L;

    public ConfigSyncTask() {
        super();
    }

    @Override
    public void execute(final Callback callback) {

        Runnable run = new Runnable() {
            @Override
            public void run() {
                Log.info("Performing Config Sync...");
                try {

                    // Sync server config to local
                    Map<String, String> configDataFromServer = AppenrichHttpClient.getConfig(GlobalInfo.getInstance().getApiKey());

                    Log.info("configDataFromServer: map: " + configDataFromServer);
                    // An empty server map leaves local config untouched and skips a store that
                    // would otherwise drop the cached Config.
                    if(configDataFromServer.isEmpty() == false) {
                        Appenrich.getConfigManager().addOrUpdate(configDataFromServer);
                    }

                    suceess(callback, "Synced Config with server");
                } catch (Exception e) {
                    // Exceptions, including one from the HTTP fetch, go to failure with false as
                    // the requeue flag, because reQueueOnFailure returns false for this task.
                    failure(callback, e, reQueueOnFailure());
                }
            }
        };

        new Thread(run).start();
    }

    @Override
    public boolean reQueueOnFailure() {
        return false;
    }
}
