/*
 * Lets the user choose which data classes are selected for sync from a checklist, in dialog or
 * embedded mode. onCreateView fetches the data-class array and shares it with the list adapter;
 * the checkbox and row-click callbacks change selected flags in that same array, and onOk hands
 * the whole array to the host's settings fragment. Choices live only in memory until onOk runs.
 */
package com.bridato.syncdrive.android.ui.nab.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.nab.Util.NabUtil;
import com.bridato.syncdrive.android.model.nab.model.SignUpObject;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.CustomAlertDialog;
import com.bridato.syncdrive.android.ui.nab.NabSettingsActivity;
import com.bridato.syncdrive.android.ui.nab.adapters.SelectDataClassesAdapter;
import com.bridato.syncdrive.android.ui.nab.adapters.SelectDataClassesAdapter$DataClasseHolder;
import com.bridato.syncdrive.android.ui.nab.model.DataClass;
import com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;
import com.bridato.syncdrive.android.ui.util.BaInstalledHelper;

import javax.inject.Inject;
import com.bridato.syncdrive.android.ui.R;

public class SettingsDataclassesDialog extends AbsSettingsDialogFragment<NabSettingsActivity>
        implements AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener {
    @Inject
    BaseActivityUtils mBaseActivityUtils;

    @Inject
    NabUtil mNabUtil;

    @Inject
    ApiConfigManager mApiConfigManager;

    @Inject
    BaInstalledHelper mBaInstalledHelper;

    @Inject
    AuthenticationStorage mAuthenticationStorage;

    @Inject
    protected ActivityLauncher mActivityLauncher;

    @Inject
    NabUiUtils mNabUiUtils;

    /**
     * Shared with the adapter, so flags changed here show in the list after notifyDataSetChanged.
     */
    private DataClass[] dataClasses_data;
    private SelectDataClassesAdapter dataclassAdapter;
    private SignUpObject signUpObject;
    CustomAlertDialog alertDialog;
    SharedPreferences sharedpreferences;

    public SettingsDataclassesDialog() {
        super();
    }

    public SettingsDataclassesDialog(String title) {
        super(title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.stream_settings_dataclasses, null);

        // Captured before building the adapter, which receives the mode as a flag.
        boolean dialog = getShowsDialog();
        if (getArguments() != null) {
            // Read only when arguments exist; the no-argument constructor sets none, so the object
            // stays null in that case.
            signUpObject = getArguments().getParcelable("sign_up_object_13_5");
        }

        // Rebuilt on every onCreateView call, so unsaved choices from an earlier view are not
        // carried over.
        dataClasses_data = DataClass.getDataClasses(mActivity, mApiConfigManager, mNabUtil,
                mBaInstalledHelper, mBaseActivityUtils, mAuthenticationStorage);

        dataclassAdapter = new SelectDataClassesAdapter(mActivity, mBaseActivityUtils,
                mNabUtil, R.layout.item_select_dataclass,
                dataClasses_data, this, dialog, false, true, mActivityLauncher,
                signUpObject);

        ListView view = (ListView) rootView.findViewById(android.R.id.list);

        view.setAdapter(dataclassAdapter);
        view.setOnItemClickListener(this);

        // Dialog mode pads only the left edge and hides view id_0123, relying on the builder's
        // buttons; embedded mode shows the footer and routes its OK and Cancel buttons to the base
        // onClick.
        if (getShowsDialog()) {
            view.setPadding(5, 0, 0, 0);
            rootView.findViewById(R.id.id_0123).setVisibility(View.GONE);

        } else {
            view.setPadding(10, 0, 10, 5);
            rootView.findViewById(R.id.footer_local_option).setVisibility(View.VISIBLE);

            rootView.findViewById(android.R.id.button1).setOnClickListener(this);
            rootView.findViewById(android.R.id.button2).setOnClickListener(this);
        }
        return rootView;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The checkbox's tag must hold its DataClass; the cast and field write fail without it.
        DataClass dc = (DataClass) buttonView.getTag();
        dc.selected = isChecked;
        // Unchecking "contacts.sync" also clears every "google.contacts.sync" entry; checking it
        // leaves those entries alone.
        if ("contacts.sync".equals(dc.type) && !isChecked) {
            for (DataClass element : dataClasses_data) {
                if ("google.contacts.sync".equals(element.type)) {
                    element.selected = false;
                }
            }
        }

        // Redraws the rows so any cleared dependent boxes show unchecked.
        dataclassAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object tag = view.getTag();
        // Only rows tagged with the adapter's holder respond; a tap toggles the box and copies its
        // new state into the array entry at the row's position.
        if (tag != null && tag instanceof SelectDataClassesAdapter$DataClasseHolder) {

            ((SelectDataClassesAdapter$DataClasseHolder) tag).cbxSelected.toggle();
            dataClasses_data[position].selected =
                    ((SelectDataClassesAdapter$DataClasseHolder) tag).cbxSelected.isChecked();
        }
    }

    @Override
    public void onOk() {
        // The array is passed whether or not anything changed; without a host settings fragment
        // the choices are not handed on.
        if (mActivity != null && mActivity.getSettingsFragment() != null) {
            mActivity.getSettingsFragment().onDataClassSettingUpdated(dataClasses_data);

        }
        // Embedded mode stays visible after saving.
        if (getShowsDialog()) {
            dismiss();
        }
    }


}
