/*
 * Edits the stored primary email address, prefilled from the settings provider's "email.address"
 * entry. When the device reports addresses, a spinner offers them and keeps in step with the text
 * field: picking an entry writes it into the field, and typing an exact match moves the spinner
 * onto that entry. onOk hands on only a changed value, through the host's settings fragment, whose
 * answer decides whether the editor closes.
 */
package com.bridato.syncdrive.android.ui.nab.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.torsavio.android.sync.provider.Settings$SettingsTable;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.nab.NabSettingsActivity;
import com.bridato.syncdrive.android.ui.nab.adapters.NothingSelectedSpinnerAdapter;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils.EmailAddress;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import com.bridato.syncdrive.android.ui.R;

public class SettingsEmailDialog extends AbsSettingsDialogFragment<NabSettingsActivity> {
    EditText emailAddress;
    @Inject
    BaseActivityUtils mBaseActivityUtils;

    @Inject
    NabUiUtils mNabUiUtils;

    public SettingsEmailDialog() {
        super();
    }

    public SettingsEmailDialog(String title) {
        super(title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.setting_email_menu, container, false);
        final Spinner spin = (Spinner) view.findViewById(R.id.spinner_setting);
        emailAddress = (EditText) view.findViewById(R.id.content_list_item_edittext);
        // Prefills the current stored address; needs mActivity attached, since the lookup uses its
        // content resolver.
        emailAddress.setText(geteEmailId());

        TextView dotName = null;
        // The heading is shown only on large screens; elsewhere dotName stays null and both
        // heading updates below are skipped.
        if (mBaseActivityUtils.isLargeScreen()) {
            dotName = (TextView) view.findViewById(R.id.dot_name_02c3);
            dotName.setVisibility(View.VISIBLE);
        }

        final List<EmailAddress> emails = mNabUiUtils.getEmailAddressAssociatedwithDevice();
        // With no device addresses the spinner is hidden and only typing remains.
        if (emails.isEmpty()) {
            spin.setVisibility(View.GONE);

            if (null != dotName) {
                dotName.setText(getResources().getString(
                        R.string.setting_menu_library_primary_email_id_heading, ""));
            }
        } else {
            emailAddress.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // keep the spinner on the device address matching the typed text
                    for (int i = 0; i < emails.size(); i++) {
                        // Exact, case-sensitive match on the whole text; spinner positions sit one
                        // past list indexes, e.g. the first address (index 0) is selected at
                        // position 1, and text matching no address leaves the spinner as it was.
                        if (emails.get(i).email.equals(s.toString())) {
                            spin.setSelection(i + 1);
                            return;
                        }
                    }
                }
            });
            List<String> spinnerArray = new ArrayList<String>(emails.size());

            for (EmailAddress address : emails) {
                spinnerArray.add(address.email);
            }

            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(mActivity,
                    R.layout.setting_email_spinner_text,
                    spinnerArray);
            // The plain adapter is wrapped in NothingSelectedSpinnerAdapter with its own list row
            // layout; the one-position offset above is applied to positions of this wrapped
            // spinner.
            spin.setAdapter(new NothingSelectedSpinnerAdapter(
                    spinnerArrayAdapter,
                    R.layout.setting_email_spinner_list, mActivity));
            spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
                    Object item = adapter.getItemAtPosition(position);
                    // A position whose item is null leaves the field untouched.
                    if (item != null) {
                        emailAddress.setText(item.toString());
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            if (null != dotName) {
                dotName.setText(getResources().getString(
                        R.string.setting_menu_library_primary_email_id_heading, ""));
            }

        }
        // Embedded mode shows its own footer, whose buttons reach onOk or dismiss through the base
        // onClick.
        if (!getShowsDialog()) {
            view.findViewById(R.id.footer_local_option).setVisibility(View.VISIBLE);
            view.findViewById(android.R.id.button1).setOnClickListener(this);
            view.findViewById(android.R.id.button2).setOnClickListener(this);
        }
        return view;
    }

    @Override
    public void onOk() {
        boolean dismiss = false;
        String email = emailAddress.getText().toString();

        // Without an attached host or a settings fragment nothing is saved and the editor stays
        // open.
        if (mActivity != null && mActivity.getSettingsFragment() != null) {
            // Unchanged text closes straight away in either mode, since dismiss picks the builder
            // or fragment path; nothing is written.
            if (!email.equals(geteEmailId())) {
                // The settings fragment's boolean answer decides closing: false keeps the editor
                // open so the entry can be corrected.
                dismiss = mActivity.getSettingsFragment().onEmailAdressUpdated(email);
            } else {
                dismiss = false;
                dismiss();
            }
        }
        // Embedded mode never closes itself here, even after an accepted change.
        if (dismiss && getShowsDialog()) {
            dismiss();
        }
    }

    /**
     * Used both to prefill the field and, in onOk, to tell whether the text changed.
     */
    private String geteEmailId() {
        return Settings$SettingsTable.getStringSetting(mActivity.getContentResolver(),
                "email.address");
    }
}
