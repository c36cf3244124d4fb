package com.bridato.syncdrive.android.ui.nab.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import com.bridato.syncdrive.android.model.application.InjectedApplication;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher;

import javax.inject.Inject;

/**
 * Asks for the name of a new contacts group, then opens the contacts list to pick its members; the
 * group is created with them when the picking ends. An empty name creates nothing.
 */
public class CreateGroupDialog {

    @Inject
    ActivityLauncher mActivityLauncher;

    private final Context context;
    private final String title;

    public CreateGroupDialog(Context context, String title) {
        this.context = context;
        this.title = title;
    }

    public void show(final Activity activity) {
        ((InjectedApplication) activity.getApplication()).inject(this);
        final EditText nameText = new EditText(context);
        nameText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        nameText.setSingleLine(true);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setView(nameText);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String groupName = nameText.getText().toString().trim();
                dialog.dismiss();
                if (groupName.length() > 0) {
                    mActivityLauncher.launchContactGroupActivity(activity, groupName);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }
}
