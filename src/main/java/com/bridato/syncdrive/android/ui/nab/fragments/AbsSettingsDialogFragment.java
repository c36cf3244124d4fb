/*
 * Base for settings editors that run either embedded as a plain fragment or as a custom alert
 * dialog. Subclasses supply the body in onCreateView and the save action in onOk; onCreateDialog
 * wraps that body with a title and OK/Cancel buttons, while in embedded mode a subclass wires its
 * own footer buttons to onClick. The no-argument constructor turns dialog mode off, the title
 * constructor leaves it on, and dismiss picks the builder path or the fragment path from that
 * flag.
 */
package com.bridato.syncdrive.android.ui.nab.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.bridato.syncdrive.android.model.application.InjectedApplication;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivity;
import com.bridato.syncdrive.android.ui.nab.util.NabCustomAlertDialogBuilder;

public abstract class AbsSettingsDialogFragment<A extends BaseActivity> extends DialogFragment
        implements View.OnClickListener {
    /**
     * Typed host activity, set in onAttach and cleared in onDetach; subclasses read it while
     * building views and saving, so it is null outside attachment.
     */
    protected A mActivity;
    /**
     * Builder created by the most recent onCreateDialog call; dismiss closes it when in dialog
     * mode.
     */
    protected NabCustomAlertDialogBuilder dialog;

    public AbsSettingsDialogFragment() {
        super();
        // Embedded mode: the fragment's view is placed in the layout instead of being shown as a
        // dialog.
        setShowsDialog(false);
    }

    public AbsSettingsDialogFragment(String title) {
        super();
        // Kept in the arguments so onCreateDialog can read the title back later.
        Bundle bundle = new Bundle(1);
        bundle.putString("title", title);
        setArguments(bundle);
    }

    @Override
    public void onAttach(Activity activity) {
        // The unchecked cast ties the host to the subclass's type parameter; after super.onAttach
        // the application fills the subclass's @Inject fields, before any view is built, which the
        // subclasses' onCreateView relies on.
        this.mActivity = (A) activity;
        super.onAttach(activity);
        ((InjectedApplication) activity.getApplication()).inject(this);
    }

    @Override
    public void onDetach() {
        this.mActivity = null;
        super.onDetach();
    }

    /**
     * Attaches to the given activity and shows the dialog.
     */
    public void show(A activity) {
        // Bypasses the fragment manager: attaches by hand, builds the dialog with no saved state
        // and shows it directly.
        this.onAttach(activity);
        Dialog dialog = this.onCreateDialog(null);
        dialog.show();
    }

    @Override
    public void dismiss() {
        // Dialog mode closes the builder's dialog; embedded mode goes through
        // DialogFragment.dismiss.
        if (getShowsDialog()) {
            dialog.dismiss();
        } else {
            super.dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title;
        title = getArguments().getString("title");

        dialog = new NabCustomAlertDialogBuilder(mActivity);
        // onOk and Cancel dismiss it themselves; a refused entry keeps it open.
        dialog.setDialogCancelable(false);
        if (!TextUtils.isEmpty(title)) {
            // Drops the title's last character, e.g. "Email:" is shown as "Email".
            dialog.setTitle(title.substring(0, title.length() - 1));
        }
        // create the dialog body
        View v = onCreateView(mActivity.getLayoutInflater(), null, null);
        dialog.setView(v);

        dialog.setPositiveButton(mActivity.getString(android.R.string.ok),
                new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onOk();
                    }
                });


        dialog.setNegativeButton(mActivity.getString(android.R.string.cancel),
                new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                });

        return dialog;
    }

    @Override
    public void onClick(View aView) {
        // button1 and button2 are the platform ids for the positive and negative buttons; any
        // other id falls through to the cancel path.
        switch (aView.getId()) {
            case android.R.id.button1:
                // Hides the soft keyboard from the focused view first, when a view has focus.
                if (getActivity().getCurrentFocus() != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                }
                onOk();
                break;
            case android.R.id.button2:
            default:
                if (getActivity().getCurrentFocus() != null) {
                    InputMethodManager imm1 = (InputMethodManager) getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm1.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
                            0);
                }
                dismiss();
                break;
        }

    }

    /**
     * Saves the user's choice; each subclass also decides whether and when to dismiss.
     */
    public abstract void onOk();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Subclasses must override this; reaching the base version throws.
        throw new RuntimeException("You must override onCreateView.");
    }

}
