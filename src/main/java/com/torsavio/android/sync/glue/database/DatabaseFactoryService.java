/*
 * Looks up the registered Database service whose source property equals cloudAccountName, gets its
 * instance for platformAccountName and opens it with both names before returning it.
 */
package com.torsavio.android.sync.glue.database;

import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.syncml.sdk.database.Database;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.DatabaseFactory;

public class DatabaseFactoryService
implements BundleActivator,
DatabaseFactory {
    private BundleContext fContext;
    public static final String SOURCE = "source";

    /**
     * Returns null when cloudAccountName is null or empty or no service matches. Only the first
     * match is used, and it is opened again on every call.
     */
    public Database getDatabase(String cloudAccountName, String platformAccountName) throws DatabaseException {
        Database database = null;
        if (cloudAccountName != null && cloudAccountName.length() != 0) {
            for (ServiceReference fServiceReference : this.fContext.getServiceReferences(Database.class.getName())) {
                if (!cloudAccountName.equals(fServiceReference.getProperty(SOURCE))) continue;
                database = (Database)fServiceReference.getServiceInstance(platformAccountName);
                database.open(cloudAccountName, platformAccountName);
                break;
            }
        }
        return database;
    }

    public void start(BundleContext context) {
        this.fContext = context;
    }

    public void stop(BundleContext context) {
    }
}
