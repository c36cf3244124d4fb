/*
 * Takes the PIN the user types, authenticates with the server using it, and on success waits for
 * the media in a background thread before moving to the content transfer screen. Pressing Enter
 * applies the PIN as the encryption key and starts authentication. The outcome arrives as a
 * broadcast on the same action name and is handled by the receiver registered in onResume and
 * unregistered in onPause. A true result records the access point BSSID and starts
 * retrievalThread, which polls waitForMediaRetrieval, runs a bandwidth test and switches screens
 * on the UI thread; a false result shows an invalid PIN dialog. onDestroy interrupts that thread
 * so it stops polling and skips any later screen change.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;

import javax.inject.Inject;
import com.bridato.syncdrive.android.ui.R;

public class ClientPinEntryActivity extends MctBaseActivity implements Constants {

  private BroadcastReceiver receiver;
  private Thread retrievalThread;
  @Inject
  DialogFactory mDialogFactory;
  /**
   * Counts the retrieveContent calls in the current waitForMediaRetrieval run; it is reset to 0 at
   * the start of each run and shown in the progress message.
   */
  int attemptCount = 0;

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.pin_entry);
    setHeaderText(R.string.p2p_pin_entry_header);
    final EditText et = (EditText) findViewById(R.id.edit_text_pin_entry);
    et.setOnKeyListener(new View.OnKeyListener() {
      public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
        // Only the key-down of Enter triggers authentication, so one press starts it once;
        // returning true consumes that event, and other keys pass through.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
          if (keyCode == KeyEvent.KEYCODE_ENTER) {
            final String pin = et.getText().toString();
            // The PIN is set as the encryption key before authenticate is called with it; the
            // action string passed to authenticate matches the filter registered in onResume.
            mobileContentTransfer.applyEncryptionKey(pin);
            mobileContentTransfer.authenticate(10000, pin,
                "com.minonia.p2p.PIN_AUTH_INTENT");
            return true;
          }
        }
        return false;
      }
    });
    if (hasActionBar()) {
      // show home as up, with title and custom view
      getSupportActionBar().setDisplayOptions(
          ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setDisplayShowHomeEnabled(true);
      getSupportActionBar().setIcon(R.drawable.icon);
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // the media retrieval ends with the screen
    if (retrievalThread != null) {
      retrievalThread.interrupt();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    mClientAnalytics.trackState("TargetAccessCodeView");
    // Built once and reused, so onPause unregisters the same instance that was registered.
    if (receiver == null) {
      receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
          // A missing "result" extra counts as a wrong PIN.
          final boolean result = intent.getBooleanExtra("result", false);
          if (result) {
            showProgress(R.string.p2p_preparing_for_download);

            final WifiManager wiFiManager;
            wiFiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wiFiManager.getConnectionInfo();
            // With no connection info, nothing is stored under macAddress.
            if (info != null) {
              dataCollectionWrapper.getDataCollection().getNpValues()
                  .putValue("macAddress", info.getBSSID());
            }
            // Polling sleeps between attempts, so it runs off the UI thread; every view change is
            // posted back with runOnUiThread.
            retrievalThread = new Thread(new Runnable() {
              public void run() {
                if (waitForMediaRetrieval()) {
                  runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                      setDefaultProgressMessage(R.string.p2p_waiting_for_files);
                    }
                  });
                  mobileContentTransfer.testBandwidth(524288, 1.4, 5);
                  // An interrupt from onDestroy during the bandwidth test stops the thread before
                  // it opens the next screen for a destroyed activity.
                  if (Thread.currentThread().isInterrupted()) return;
                  runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                      dismissProgressDialog();
                      startActivity(new Intent(getApplicationContext(),
                          ClientContentTransferActivity.class));
                    }
                  });

                } else if (!Thread.currentThread().isInterrupted()) {
                  // Reached after 100 failed attempts; when the loop ended because of an interrupt
                  // instead, the else-if skips this warning.
                  mLog.error(getLogTag().toString(), "Content cannot be downloaded");
                  runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                      dismissProgressDialog();
                      showWarning(getString(R.string.p2p_file_download_failed_message));
                    }
                  });
                }
              }
            });
            retrievalThread.start();
          } else {
            // On a false result no thread is started, so the user can correct the PIN and press
            // Enter again.
            DialogDetails details = new DialogDetails(ClientPinEntryActivity.this, DialogDetails.MessageType.ERROR,
                getString(R.string.p2p_invalid_pin_title),
                getString(R.string.p2p_invalid_pin_message),
                getString(R.string.button_ok), null, null, null);
            AlertDialog alertDialog = mDialogFactory.createDialog(details);
            alertDialog.setOwnerActivity(ClientPinEntryActivity.this);
            alertDialog.show();
          }
        }
      };
    }
    SyncDrive.registerAppReceiver(this, receiver, new IntentFilter("com.minonia.p2p.PIN_AUTH_INTENT"));

  }

  @Override
  public void onPause() {
    super.onPause();
    unregisterReceiver(receiver);
  }

  /**
   * Calls retrieveContent until it returns true, at most 100 times, updating the progress text and
   * sleeping 6000 ms after each failure. Example: if the content is never ready, the loop ends
   * after 100 calls and about 600 s of sleep and returns false. An interrupt ends the loop sooner,
   * and the result is also false unless the last call succeeded.
   */
  final boolean waitForMediaRetrieval() {
    boolean ready = false;
    attemptCount = 0;
    while (!ready && attemptCount < 100 && !Thread.currentThread().isInterrupted()) {
      ready = mobileContentTransfer.retrieveContent(40000, 0, false);
      attemptCount++;
      mLog.debug(TAG, "mediaRetrievalCountAttempt: " + String.valueOf(attemptCount));
      if (!ready) {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            setProgressMessage(getString(R.string.p2p_waiting_for_media, attemptCount));
          }
        });
        // wait before the next attempt
        try {
          Thread.sleep(6000L);
        } catch (final InterruptedException e) {
          // Sleep clears the interrupt flag when it throws; setting it again lets both the loop
          // condition and the caller see the interrupt.
          Thread.currentThread().interrupt();
        }
      }
    }
    return ready;
  }

  @Override
  protected final Object getLogTag() {
    return "MCT_PinEntryTarget";
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    // Only the home (up) button finishes the screen, and true is returned for every item.
    switch (id) {
      case android.R.id.home: {
        finish();
      }
    }
    return true;
  }
}
