/*
 * Inflates the restore action layout into this frame and keeps references to seven rows of labels,
 * each with a title and a subtitle. The first six rows also have a checkbox; the seventh is text
 * only. All lookups happen once in the constructor. After that, callers fill the labels through
 * per-row setters, attach one shared click listener to the six checkboxes, and read, clear or
 * disable each box. Checked state is never cached, so it always comes straight from the checkbox.
 */
package com.bridato.syncdrive.android.ui.gui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;

public class RestoreActionView extends FrameLayout
{

    /**
     * Row fields follow the layout ids by number: first maps to action_button_1, second to
     * action_button_2, and so on up to seventh, which has a title and subtitle but no checkbox.
     */
    private TextView firstTitle;
    private TextView firstSubtitle;
    private CheckBox firstCheckBox;
    private TextView secondTitle;
    private TextView secondSubtitle;
    private CheckBox secondCheckBox;
    private TextView thirdTitle;
    private TextView thirdSubtitle;
    private CheckBox thirdCheckBox;
    private TextView fourthTitle;
    private TextView fourthSubtitle;
    private CheckBox fourthCheckBox;
    private TextView fifthTitle;
    private TextView fifthSubtitle;
    private CheckBox fifthCheckBox;
    private TextView sixthTitle;
    private TextView sixthSubtitle;
    private CheckBox sixthCheckBox;
    private TextView seventhTitle;
    private TextView seventhSubtitle;
    /**
     * Used only for the single inflation in the constructor.
     */
    private LayoutInflater inflater;

    /**
     * Inflates restore_action_view without a parent, resolves every row view by id, then adds the
     * inflated tree as this frame's child. Because no parent is given at inflation, layout
     * attributes on the layout's root are not applied, and the child gets the frame's default
     * layout parameters. This is the only constructor, so the view is created from XML.
     */
    public RestoreActionView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View mainView = inflater.inflate(R.layout.restore_action_view, null);
        firstTitle = (TextView) mainView.findViewById(R.id.action_button_1_title);
        firstSubtitle = (TextView) mainView.findViewById(R.id.action_button_1_subtitle);
        firstCheckBox = (CheckBox) mainView.findViewById(R.id.action_button_1_checkbox);

        secondTitle = (TextView) mainView.findViewById(R.id.action_button_2_title);
        secondSubtitle = (TextView) mainView.findViewById(R.id.action_button_2_subtitle);
        secondCheckBox = (CheckBox) mainView.findViewById(R.id.action_button_2_checkbox);

        thirdTitle = (TextView) mainView.findViewById(R.id.action_button_3_title);
        thirdSubtitle = (TextView) mainView.findViewById(R.id.action_button_3_subtitle);
        thirdCheckBox = (CheckBox) mainView.findViewById(R.id.action_button_3_checkbox);

        fourthTitle = (TextView) mainView.findViewById(R.id.action_button_4_title);
        fourthSubtitle = (TextView) mainView.findViewById(R.id.action_button_4_subtitle);
        fourthCheckBox = (CheckBox) mainView.findViewById(R.id.action_button_4_checkbox);

        fifthTitle = (TextView) mainView.findViewById(R.id.action_button_5_title);
        fifthSubtitle = (TextView) mainView.findViewById(R.id.action_button_5_subtitle);
        fifthCheckBox = (CheckBox) mainView.findViewById(R.id.action_button_5_checkbox);

        sixthTitle = (TextView) mainView.findViewById(R.id.action_button_6_title);
        sixthSubtitle = (TextView) mainView.findViewById(R.id.action_button_6_subtitle);
        sixthCheckBox = (CheckBox) mainView.findViewById(R.id.action_button_6_checkbox);

        seventhTitle = (TextView) mainView.findViewById(R.id.action_button_7_title);
        seventhSubtitle = (TextView) mainView.findViewById(R.id.action_button_7_subtitle);

        addView(mainView);
    }

    /**
     * Registers the same listener on all six checkboxes, so the listener must tell rows apart by
     * the clicked view, for example by its id. The seventh row has no checkbox and gets no
     * listener. Passing null removes the listener from all six.
     */
    public final void setItemClickListeners(View.OnClickListener output)
    {
        firstCheckBox.setOnClickListener(output);
        secondCheckBox.setOnClickListener(output);
        thirdCheckBox.setOnClickListener(output);
        fourthCheckBox.setOnClickListener(output);
        fifthCheckBox.setOnClickListener(output);
        sixthCheckBox.setOnClickListener(output);
    }

    public final void setFirstTitle(CharSequence text)
    {
        firstTitle.setText(text);
    }

    public final void setFirstSubtitle(CharSequence text)
    {
        firstSubtitle.setText(text);
    }

    /**
     * Clears the first checkbox on every call, whatever the argument.
     */
    public final void uncheckFirst(boolean uncheck)
    {
        firstCheckBox.setChecked(false);
    }

    /**
     * Greys out the first checkbox and stops it taking clicks. Nothing in this class re-enables
     * it, so it stays disabled for the life of the view.
     */
    public final void disableFirst(boolean disable)
    {
        firstCheckBox.setEnabled(false);
    }

    /**
     * Reports the checkbox's live state, including changes the user made by tapping.
     */
    public final boolean isFirstChecked()
    {
        return firstCheckBox.isChecked();
    }

    public final void setSecondTitle(CharSequence text)
    {
        secondTitle.setText(text);
    }

    public final void setSecondSubtitle(CharSequence text)
    {
        secondSubtitle.setText(text);
    }

    /**
     * Clears the second checkbox on every call, whatever the argument.
     */
    public final void uncheckSecond(boolean uncheck)
    {
        secondCheckBox.setChecked(false);
    }

    /**
     * Disables the second checkbox; nothing here re-enables it.
     */
    public final void disableSecond(boolean disable)
    {
        secondCheckBox.setEnabled(false);
    }

    public final boolean isSecondChecked()
    {
        return secondCheckBox.isChecked();
    }

    public final void setThirdTitle(CharSequence text)
    {
        thirdTitle.setText(text);
    }

    public final void setThirdSubtitle(CharSequence text)
    {
        thirdSubtitle.setText(text);
    }

    /**
     * Clears the third checkbox on every call, whatever the argument.
     */
    public final void uncheckThird(boolean uncheck)
    {
        thirdCheckBox.setChecked(false);
    }

    public final void disableThird(boolean disable)
    {
        thirdCheckBox.setEnabled(false);
    }

    public final boolean isThirdChecked()
    {
        return thirdCheckBox.isChecked();
    }

    public final void setFourthTitle(CharSequence text)
    {
        fourthTitle.setText(text);
    }

    public final void setFourthSubtitle(CharSequence text)
    {
        fourthSubtitle.setText(text);
    }

    /**
     * Clears the fourth checkbox on every call, whatever the argument.
     */
    public final void uncheckFourth(boolean uncheck)
    {
        fourthCheckBox.setChecked(false);
    }

    public final void disableFourth(boolean disable)
    {
        fourthCheckBox.setEnabled(false);
    }

    public final boolean isFourthChecked()
    {
        return fourthCheckBox.isChecked();
    }

    public final void setFifthTitle(CharSequence text)
    {
        fifthTitle.setText(text);
    }

    public final void setFifthSubtitle(CharSequence text)
    {
        fifthSubtitle.setText(text);
    }

    /**
     * Clears the fifth checkbox on every call, whatever the argument.
     */
    public final void uncheckFifth(boolean uncheck)
    {
        fifthCheckBox.setChecked(false);
    }

    public final void disableFifth(boolean disable)
    {
        fifthCheckBox.setEnabled(false);
    }

    public final boolean isFifthChecked()
    {
        return fifthCheckBox.isChecked();
    }

    public final void setSixthTitle(CharSequence text)
    {
        sixthTitle.setText(text);
    }

    public final void setSixthSubtitle(CharSequence text)
    {
        sixthSubtitle.setText(text);
    }

    /**
     * Clears the sixth checkbox on every call, whatever the argument.
     */
    public final void uncheckSixth(boolean uncheck)
    {
        sixthCheckBox.setChecked(false);
    }

    public final void disableSixth(boolean disable)
    {
        sixthCheckBox.setEnabled(false);
    }

    public final boolean isSixthChecked()
    {
        return sixthCheckBox.isChecked();
    }

    /**
     * The seventh row has only these two text setters; there is no checkbox to read, clear or
     * disable.
     */
    public final void setSeventhTitle(CharSequence text)
    {
        seventhTitle.setText(text);
    }

    public final void setSeventhSubtitle(CharSequence text)
    {
        seventhSubtitle.setText(text);
    }
}
