/*
 * Resolves the two account names that AndroidDatabase.open needs: dbAccountName names the storages
 * and statistics, and writeAccountName is what the DAOs open. Callers construct it with the
 * requested account, call resolveAccountNames (which returns this for chaining), then read both
 * getters. Gmail accounts and tablets use the requested name for both. Other devices key storage
 * by the stored phone number and write to the first account the mapping service reports.
 * writeAccountName stays null when that list is empty or the lookup throws.
 */
package com.torsavio.android.sync.glue.database;

import com.torsavio.android.Session;
import com.torsavio.android.sync.glue.dao.AccountToSync;
import com.torsavio.android.sync.glue.dao.AndroidDBMapping;

class AndroidDatabase$GetAppropriateAccountNamesAndTypes {

    private String accountName;
    private String dbAccountName;
    private String writeAccountName;

    public AndroidDatabase$GetAppropriateAccountNamesAndTypes(String tAccountName) {
        this.accountName = tAccountName;
    }

    public final String getDbAccountName() {
        return dbAccountName;
    }

    public final String getWriteAccountName() {
        return writeAccountName;
    }

    public final AndroidDatabase$GetAppropriateAccountNamesAndTypes resolveAccountNames() {
        Session session = ((Session) AndroidDatabase.fBundleContext.
                                getService(Session.class.getName()));            
        // Also refreshes the shared static sessionPrefs that isDeviceTypeTablet and
        // AndroidDatabase's statistics code read, so it has to run before them.
        AndroidDatabase.sessionPrefs = session.getPreferences();
        writeAccountName = null;
        boolean isTheAccountTypeGoogle = AndroidDatabase.isTheAccountTypeGoogle(accountName);
        if(isTheAccountTypeGoogle){
            dbAccountName = accountName;        
            writeAccountName = accountName;
        }else if(AndroidDatabase.isDeviceTypeTablet()){
            dbAccountName = accountName;        
            writeAccountName = accountName;
        }else{
            dbAccountName = AndroidDatabase.sessionPrefs.getString("phoneNumber", "");
            AndroidDBMapping androidDBMapping = (AndroidDBMapping) AndroidDatabase.
                                                 fBundleContext.getService(AndroidDBMapping.class.getName());
            AccountToSync[] accounts = null;
            try {
                accounts = androidDBMapping.getWriteAccounts();
            } catch (Exception e) {
                e.printStackTrace();
            }
                 if (accounts!=null && accounts.length > 0)
                    writeAccountName = accounts[0].getName(); 
        }
        return this;
    }
}
