/*
 * Handles the reset event in one of two modes, chosen by whether it carries "resettoken", and
 * ignores all other event names. Both modes first send a getAccounts event and read the reply from
 * that event's parent once sendEvent returns; they go on only when the reply's priority is 0. The
 * token mode strips three token keys from each account's preferences and blanks two token strings
 * in "ch_prefs". The full mode stores each account's session and resets its contacts database,
 * then clears preferences and stored account properties and reloads the session. checkSessionEvent
 * turns a failed session reply into an exception.
 */
package com.torsavio.android.handler;

import android.content.Context;
import android.content.SharedPreferences;

import com.torsavio.android.SimpleDb.Treasure;
import com.torsavio.android.exceptions.SyncplatformServiceException;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.syncml.sdk.database.Database;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.DatabaseFactory;

import java.util.Hashtable;
import java.util.Vector;

public class ConfigHandler extends AbstractAMHandler {

  private Context context;

  private static final String TAG = ConfigHandler.class.getSimpleName();

  /**
   * This topic string is the handler's only constructor argument to its superclass.
   */
  public ConfigHandler() {
    super("sp/action/configHandler/complete");
  }

  public void handleEventInternal(Event event, ServiceReference serviceReference) throws SyncplatformServiceException, DatabaseException {
    if ("sp/action/reset".equals(event.getName())) {
      if (event.getProperties().containsKey("resettoken")) {
        log.debug(TAG, "resetToken deleting account name ");
        this.context = (Context) this.fContext.getService(Context.class.getName());
        Event listAccountsEvent = new Event("sp/action/getAccounts", null, null, event.getAttachment());
        this.fContext.sendEvent(listAccountsEvent);
        // Logs the reply priority; no later step runs unless it is 0.
        log.debug(TAG, "resetToken listAccountsEvent is %d", new Object[] {Integer.valueOf(listAccountsEvent.getParent().getPriority())});
        if (listAccountsEvent.getParent().getPriority() == 0) {
          Vector<String> accounts = (Vector<String>) listAccountsEvent.getParent().getProperty("getAccountResult");
          // A null account list skips both the per-account removals and the "ch_prefs" blanking.
          if (accounts != null) {
            for(int index = 0; index < accounts.size(); ++index) {
              String accountName = accounts.elementAt(index);
              //deleting nabToken from shared preference
              removeFromAccountPeferences("nabToken", accountName);
              //deleting dvToken from shared preference
              removeFromAccountPeferences("dvToken", accountName);
              //deleting refreshToken from  shared preference
              removeFromAccountPeferences("refreshToken", accountName);
            }
            SharedPreferences prefs = this.context.getSharedPreferences("ch_prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // The two tokens are set to empty strings rather than removed, so the keys stay
            // present with the value "".
            editor.putString("sl_token", "");
            editor.putString("refresh_token", "");
            editor.commit();
          }
        }
      } else {
        Event listAccountsEvent = new Event("sp/action/getAccounts", null, null, event.getAttachment());
        this.fContext.sendEvent(listAccountsEvent);
        log.debug(TAG, "reset listAccountsEvent is %d", new Object[] {Integer.valueOf(listAccountsEvent.getParent().getPriority())});
        if (listAccountsEvent.getParent().getPriority() == 0) {
          Vector<String> accounts = (Vector<String>) listAccountsEvent.getParent().getProperty("getAccountResult");
          if (accounts != null) {

            for(int index = 0; index < accounts.size(); ++index) {
              String accountName = accounts.elementAt(index);
              // Cleared for each account before the store event, so the tablet flag and phone
              // number read below fall back to false and "" unless the store step writes them.
              this.fPreferences.clear();
              Hashtable<String, Object> payload = new Hashtable<String, Object>();
              payload.put("accountName", accountName);
              Event result = new Event("sp/action/sessionManagement/store", null, payload, event.getAttachment());
              this.fContext.sendEvent(result);
              // A failed store throws with status 11, which ends the loop and skips the remaining
              // accounts and all later cleanup.
              checkSessionEvent(result, "ConfigHandler: SESSION_EVENT_STORE failed!", 11);
              boolean isTablet = fPreferences.getBoolean("device_tablet_type", false);
              // A non-tablet always uses this fixed database id. A tablet uses the account name,
              // or the "phoneNumber" preference when the name is null.
              String sId = "Backup Assistant";
              if (isTablet) {
                sId = accountName;
                if (sId == null) {
                  sId = fPreferences.getString("phoneNumber","");
                }
              }
              DatabaseFactory dbFactory = (DatabaseFactory) this.fContext.getService(DatabaseFactory.class.getName());
              Database tmpDatabase = dbFactory.getDatabase("contacts", sId);
              // A null database is skipped, so a missing database does not stop the loop.
              if (tmpDatabase != null) {
                tmpDatabase.reset();
                tmpDatabase.close();
              }
            }
          }
          // Remove all VOBS prefs also.
          fPreferences.clear();
          log.debug(TAG, "remove VOBS prefs with AuthType also");
          this.context = (Context) this.fContext.getService(Context.class.getName());
          SharedPreferences prefs = this.context.getSharedPreferences("ch_prefs", Context.MODE_PRIVATE);
          SharedPreferences.Editor editor = prefs.edit();
          // These four keys are removed outright, unlike the token branch, which blanks its keys.
          editor.remove("client_status_code");
          editor.remove("linkaccountsuccess");
          editor.remove("authtype");
          editor.remove("lobIndicator");
          editor.commit();

          //clear the properties stored into Treasure
          Treasure.getDocumentStore(this.context, null).removeObject("account_properties");
          // The load event reuses the reset event's own properties, and a failed load throws with
          // status 11.
          Event result = new Event("sp/action/sessionManagement/load", null, event.getProperties(), event.getAttachment());
          this.fContext.sendEvent(result);
          checkSessionEvent(result, "ConfigHandler: SESSION_EVENT_LOAD failed!", 11);
        }
      }
    }
  }

  /**
   * Throws the given status and message when the sent event has no parent or the parent's priority
   * is not 0, and returns quietly otherwise.
   */
  private static void checkSessionEvent(Event result, String message, int status) throws SyncplatformServiceException {
    if (result.getParent() == null || result.getParent().getPriority() != 0)
      throw new SyncplatformServiceException(status, message);
  }
}
