/*
 * Builds a dialog for network switching notices or a switch question, choosing its layout and
 * visible widgets from the WifiDialogType. All building happens in the constructor, so the dialog
 * is ready to show as soon as it is created. The question type inflates its own layout and wires
 * the caller's yes and no listeners to its buttons. The two switching types use the terms block
 * layout and show only a centred, larger message, hiding the other views. The cancel listener and
 * owner activity are then set on the dialog.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.ui.R;

public class CustomWifiAlertDialog extends AlertDialog
{

    private final WifiDialogDetails.WifiDialogType dialogType;
    private final Log log;
    private final View.OnClickListener yesListener;
    private final View.OnClickListener noListener;
    private OnCancelListener cancelListener;
    private final Activity ownerActivity;
    private Button yesButton;
    private EditText inputField;
    private TextView messageView;

    public CustomWifiAlertDialog(Context context, Log log, Activity activity,
                                 WifiDialogDetails.WifiDialogType type, View.OnClickListener yesListener, View.OnClickListener noListener, OnCancelListener cancelListener)
    {
        super(context);
        this.log = log;
        this.log.debug( "gui.dialogs.factory.CustomWifiAlertDialog", "CustomWifiAlertDialog(mDialogType=%s)", type);

        this.ownerActivity = activity;
        this.dialogType = type;
        this.yesListener = yesListener;
        this.noListener = noListener;
        this.cancelListener = cancelListener;

        // Inflation uses the owner activity's inflater rather than the context passed to the
        // dialog. The root argument is looked up in the activity's current view hierarchy.
        LayoutInflater inflater = this.ownerActivity.getLayoutInflater();

        View layout;
        if (dialogType == WifiDialogDetails.WifiDialogType.WIFI_SWITCHING_TO_MOBILE_QUESTION) {
            layout = inflater.inflate(com.bridato.syncdrive.android.ui.R.layout.activities_dialog_wifi_to_mobile_question, (ViewGroup) ownerActivity.findViewById(R.id.wifi_msg_layout));
        } else {
            layout = inflater.inflate(com.bridato.syncdrive.android.ui.R.layout.tos_block, (ViewGroup) ownerActivity.findViewById(R.id.tos_msg_layout));
            // These two views are looked up only for the terms block layout. The switching cases
            // below hide them, so those cases depend on this branch having run.
            messageView = (TextView) layout.findViewById(R.id.terms_of_service_info_message);
            inputField = (EditText) layout.findViewById(R.id.wifi_settings_field);
        }
        // The message text and both buttons are found under the same ids in either layout.
        TextView textview = (TextView) layout.findViewById(R.id.wifi_msg_text);
        yesButton = (Button) layout.findViewById(R.id.wifi_msg_yes_btn);
        Button noButton = (Button) layout.findViewById(R.id.wifi_msg_no_btn);
        // A type not listed in this switch keeps the inflated layout unchanged.
        switch (dialogType){
            case WIFI_SWITCHING_TO_WIFI:
                textview.setText(com.bridato.syncdrive.android.ui.R.string.msg_network_switching_to_wifi);
                textview.setGravity(android.view.Gravity.CENTER);
                textview.setTextSize(20);
                messageView.setVisibility(View.GONE);
                inputField.setVisibility(View.GONE);
                yesButton.setVisibility(View.GONE);
                noButton.setVisibility(View.GONE);
                break;
            case WIFI_SWITCHING_TO_MOBILE:
                textview.setText(com.bridato.syncdrive.android.ui.R.string.msg_file_transfer_switched_to_mobile);
                textview.setTextSize(20);
                textview.setGravity(android.view.Gravity.CENTER);
                messageView.setVisibility(View.GONE);
                inputField.setVisibility(View.GONE);
                yesButton.setVisibility(View.GONE);
                noButton.setVisibility(View.GONE);
                break;
            // Only the question type wires its buttons. Each listener receives the clicked button
            // view, and nothing here dismisses the dialog.
            case WIFI_SWITCHING_TO_MOBILE_QUESTION:
                yesButton.setOnClickListener(this.yesListener);
                noButton.setOnClickListener(this.noListener);
                break;
        }
        setView(layout);

        // The caller's cancel listener runs when the dialog is cancelled, for example with the
        // back key. It may be null.
        setOnCancelListener( this.cancelListener );

        setOwnerActivity( this.ownerActivity );
    }

    /**
     * Returning false stops the search key from starting a search while this dialog is showing.
     */
    @Override
    public boolean onSearchRequested()
    {
        return false;
    }
}
