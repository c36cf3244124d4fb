/*
 * Inflates the restore scanner layout into this frame and exposes seven text setters, one per
 * label. The first writes the scanner heading and the other six write the action row titles in
 * order. Views are resolved once in the constructor, and each setter replaces that label's text.
 */
package com.bridato.syncdrive.android.ui.gui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;

public class RestoreScannerView extends FrameLayout
{

    private TextView firstText;
    private TextView secondText;
    private TextView thirdText;
    private TextView fourthText;
    private TextView fifthText;
    private TextView sixthText;
    private TextView seventhText;
    private LayoutInflater inflater;

    /**
     * The layout is inflated without a parent and then added as the frame's only child, so layout
     * attributes on the layout's root are not applied.
     */
    public RestoreScannerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View mainView = inflater.inflate(R.layout.restore_scanner_view, null);
        // The numbering is shifted by one: firstText is the heading, so secondText maps to
        // action_button_1_title and seventhText to action_button_6_title.
        firstText = (TextView) mainView.findViewById(R.id.scanner_title);
        secondText = (TextView) mainView.findViewById(R.id.action_button_1_title);
        thirdText = (TextView) mainView.findViewById(R.id.action_button_2_title);
        fourthText = (TextView) mainView.findViewById(R.id.action_button_3_title);
        fifthText = (TextView) mainView.findViewById(R.id.action_button_4_title);
        sixthText = (TextView) mainView.findViewById(R.id.action_button_5_title);
        seventhText = (TextView) mainView.findViewById(R.id.action_button_6_title);

        addView(mainView);
    }

    public final void setFirstText(CharSequence text)
    {
        firstText.setText(text);
    }

    public final void setSecondText(CharSequence text)
    {
        secondText.setText(text);
    }

    public final void setThirdText(CharSequence text)
    {
        thirdText.setText(text);
    }

    public final void setFourthText(CharSequence text)
    {
        fourthText.setText(text);
    }

    public final void setFifthText(CharSequence text)
    {
        fifthText.setText(text);
    }

    public final void setSixthText(CharSequence text)
    {
        sixthText.setText(text);
    }

    public final void setSeventhText(CharSequence text)
    {
        seventhText.setText(text);
    }
}
