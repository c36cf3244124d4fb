package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.AbstractActivity;
import com.bridato.syncdrive.android.ui.gui.widget.DialogButtons;
import com.bridato.syncdrive.android.ui.gui.widget.DialogTitle;

import java.util.HashMap;

import javax.inject.Inject;

public class AlertActivity extends AbstractActivity
{
    @Inject
    Log mLog;

    /**
     * Shared by every instance and keyed as "<id>_OK" and "<id>_CANCEL". Entries stay until a
     * button of that id is pressed or onPause clears the whole map.
     */
    static HashMap<String, View.OnClickListener> listeners = new HashMap<String, View.OnClickListener>();

    private DialogButtons buttons = null;

    private long startTimeMillis;

    boolean buttonPressed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLog.debug("gui.dialogs.factory.AlertActivity", "onCreate()");

        // onPause uses this to tell a real leave from a pause that comes right after creation.
        startTimeMillis = System.currentTimeMillis();

        buttonPressed = false;

        setContentView(R.layout.alert_activity);

        // Title and message are read as string resource ids. An absent "actionbuttontext" or
        // "cancelbuttontext" reads as 0, and that button is not given text here.
        Bundle bundle = getIntent().getExtras();

        DialogTitle title = (DialogTitle)findViewById(R.id.alert_activity_title);
        title.setTitleText(bundle.getInt("title"));

        TextView message = (TextView)findViewById(R.id.alert_activity_message);
        message.setText(bundle.getInt("message"));

        buttons = (DialogButtons)findViewById(R.id.alert_activity_buttons);

        int actionButtonText = bundle.getInt("actionbuttontext");
        if (actionButtonText != 0) {
            buttons.setActionButton(getString(actionButtonText), null);
        }
        int cancelButtonText = bundle.getInt("cancelbuttontext");
        if (cancelButtonText != 0) {
            buttons.setCancelButton(getString(cancelButtonText), null);
        }

        // An id missing from the extras gives the keys "null_OK" and "null_CANCEL". These match
        // only listeners registered under the same null id.
        String id = bundle.getString("id");
        final String keyOK = id + "_OK";
        final View.OnClickListener listenerOK = listeners.get(keyOK);
        // The wrapper still runs when no listener is registered: it marks the press, drops both
        // keys for this id and finishes.
        buttons.setActionButtonListener(new AlertActivity$1(this, listenerOK, keyOK));

        final String keyCancel = id + "_CANCEL";
        final View.OnClickListener listenerCancel = listeners.get(keyCancel);
        buttons.setCancelButtonListener(new AlertActivity$2(this, listenerCancel, keyCancel));
    }

    /**
     * Call this before the activity starts, because onCreate looks the listeners up only once.
     * Registering the same id again replaces both entries, and either listener may be null.
     */
    public static void registerListeners(String id, View.OnClickListener listenerOK, View.OnClickListener listenerCancel)
    {
        listeners.put(id + "_OK", listenerOK);
        listeners.put(id + "_CANCEL", listenerCancel);
    }

    /**
     * Any pause finishes the activity. A pause after 500 ms with no button pressed also fires one
     * cancel listener and empties the listener map.
     */
    @Override
    protected void onPause() {
        mLog.debug("gui.dialogs.factory.AlertActivity", "onPause()");
        super.onPause();

        long currentTimeMillis = System.currentTimeMillis();
        long deltaTimeMillis = currentTimeMillis - startTimeMillis;
        // Leaving the screen without pressing a button counts as a cancel
        if ((!buttonPressed) && (deltaTimeMillis > 500L)) {
            View.OnClickListener cancelListener = null;
            if ((listeners != null) && (listeners.size() > 0)) {
                // HashMap order is unspecified. When several ids are registered, the cancel
                // listener chosen here may belong to another dialog.
                for (String key : listeners.keySet()) {
                    if ((!TextUtils.isEmpty(key)) && (key.endsWith("_CANCEL"))) {
                        cancelListener = listeners.get(key);
                        break;
                    }
                }
            }
            if (cancelListener != null) {
                // It is passed a null view, so cancel listeners must not rely on their argument.
                cancelListener.onClick(null);
            }
            // This clears the listeners of every id, not only this dialog's.
            listeners.clear();
        }
        finish();
    }
}
