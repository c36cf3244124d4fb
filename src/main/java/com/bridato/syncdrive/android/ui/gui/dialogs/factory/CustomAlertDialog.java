/*
 * A replacement AlertDialog that gathers a title, message, detail, extra and link text, a checkbox
 * and up to three buttons through setters, and builds its views only in onCreate from the
 * alert_activity layout. Because onCreate reads the fields once, the setters must be called before
 * the dialog is first shown. Texts left null and resource ids left at -1 keep their views at the
 * layout default or hidden. The message and link text can carry a "##"-delimited part that becomes
 * a coloured, underlined clickable span. Every visible button reports to this dialog's onClick,
 * which calls the stored DialogInterface listener and then dismisses.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.application.InjectedApplication;
import com.bridato.syncdrive.android.model.util.SpanTokensHelper;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.gui.widget.DialogButtons;
import com.bridato.syncdrive.android.ui.gui.widget.DialogTitle;
import com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher;

import javax.inject.Inject;

public class CustomAlertDialog extends AlertDialog
  implements View.OnClickListener
{

    @Inject
    BaseActivityUtils mBaseActivityUtils;
    @Inject
    protected ActivityLauncher mActivityLauncher;
    @Inject
    SpanTokensHelper mSpanTokensHelper;

  protected DialogButtons buttons = null;

  /**
   * A value of -1 means "not set" for every resource id field here, and onCreate checks for
   * exactly that value.
   */
  protected int iconResId = -1;
  protected Drawable icon = null;

  protected int titleResId = -1;
  protected CharSequence title = null;

  // Whether the text between "##" tokens in the message becomes a clickable URL
  private boolean tokenizeMessage = false;

  protected int messageResId = -1;
  protected CharSequence message = null;
  protected CharSequence detailText = null;
  protected CharSequence extraText = null;
  protected CharSequence linkText = null;
  protected CharSequence checkBoxText = null;
  protected boolean checkBoxChecked = false;
  protected TextView linkView = null;

  protected CharSequence positiveText = null;
  protected CharSequence negativeText = null;
  protected CharSequence neutralText =null;

  protected OnClickListener positiveListener = null;
  protected OnClickListener negativeListener = null;
  protected OnClickListener neutralListener = null;
  protected CompoundButton.OnCheckedChangeListener checkedChangeListener = null;

  protected Context context = null;

    /**
     * The application context must be an InjectedApplication, because the cast fails otherwise.
     * Injecting in the constructor makes the helpers available before onCreate runs.
     */
    public CustomAlertDialog( Context context )
    {
        super( context, R.style.CloudAppTheme_Dialog_Progress );
        this.context = context;
        ((InjectedApplication)context.getApplicationContext()).inject(this);
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.alert_activity );

        DialogTitle title = (DialogTitle) findViewById( R.id.alert_activity_title );
        // If both a resource id and a text are set, the text wins because it is applied second.
        // With neither set, the title view is hidden.
        if( this.titleResId != -1 )
        {
            title.setTitleResource( this.titleResId );
        }
        if( this.title != null )
        {
            title.setTitle( this.title );
        }
        if( this.title == null && this.titleResId == -1 )
        {
            title.setVisibility( View.GONE );
        }

        TextView message = (TextView) findViewById( R.id.alert_activity_message );
        // The message follows the same order, so a CharSequence overrides the resource id. Only a
        // CharSequence message can be tokenized.
        if( this.messageResId != -1 )
        {
            message.setText( this.messageResId );
        }
        if( this.message != null )
        {
            message.setText( this.message );
            if(this.tokenizeMessage)
            {
                // Link movement has to be enabled, or the ClickableSpan would never receive taps.
                mSpanTokensHelper.enableLinkMovement(message);
                CharSequence resultMessage = this.message;
                String strURL = (String) mSpanTokensHelper.getTextBetweenTokens(resultMessage, "##");
                // An empty result means no "##" pair was found, and the message keeps its plain
                // text. Otherwise the helper colours and underlines the part and makes it open the
                // extracted URL.
                if(!TextUtils.isEmpty(strURL))
                {
                    resultMessage = mSpanTokensHelper.applySpanBetweenTokens(resultMessage, "##",
                            new ForegroundColorSpan( context.getResources().getColor( R.color.color_text_link )),
                            new UnderlineSpan(),new CustomAlertDialog$2( this, strURL ));
                }
                message.setText(resultMessage);
                message.setVisibility(View.VISIBLE);
            }
        }

        this.linkView = (TextView) findViewById( R.id.alert_activity_link );
        // The null check on linkView covers a layout that has no link view.
        if( this.linkText != null && linkView != null )
        {
            mSpanTokensHelper.enableLinkMovement(linkView);
            CharSequence resultLinkMessage = this.linkText;
            String strURLLatin = (String) mSpanTokensHelper.getTextBetweenTokens(resultLinkMessage, "##");
            // This uses the same "##" scheme as the message, but the extracted text is only tested
            // for emptiness. The span always opens the terms of service through
            // CustomAlertDialog$1.
            if(!TextUtils.isEmpty(strURLLatin))
            {
                resultLinkMessage = mSpanTokensHelper.applySpanBetweenTokens(resultLinkMessage, "##",
                        new ForegroundColorSpan( context.getResources().getColor( R.color.color_text_link )),
                        new UnderlineSpan(),new CustomAlertDialog$1( this ));
            }
            linkView.setText(resultLinkMessage);
            linkView.setVisibility(View.VISIBLE);
        }

        TextView detailMessage = (TextView) findViewById( R.id.alert_activity_detail );
        // The detail and extra views are touched only when their text is set, so otherwise they
        // keep the layout's default visibility.
        if( this.detailText != null )
        {
            detailMessage.setText( this.detailText );
            detailMessage.setVisibility( View.VISIBLE );
        }

        TextView extraMessage = (TextView) findViewById( R.id.alert_activity_extra );
        if( this.extraText != null )
        {
            extraMessage.setText( this.extraText );
            extraMessage.setVisibility( View.VISIBLE );
        }

        CheckBox checkBox = (CheckBox) findViewById( R.id.alert_activity_check_box );
        // setCheckBoxText has already reset the checked state to false. A change listener is
        // attached only if one was supplied.
        if( this.checkBoxText != null )
        {
            checkBox.setText( this.checkBoxText );
            checkBox.setChecked( this.checkBoxChecked );
            checkBox.setVisibility( View.VISIBLE );
            if( this.checkedChangeListener != null ){
                checkBox.setOnCheckedChangeListener( this.checkedChangeListener );
            }
        }

        buttons = (DialogButtons) findViewById( R.id.alert_activity_buttons );
        // A null or empty label leaves that button hidden even if a listener was set through
        // setButton.
        if (!TextUtils.isEmpty(positiveText)) {
          buttons.showFirstButton( this.positiveText, this );
        }
        if (!TextUtils.isEmpty(negativeText)) {
          buttons.showSecondButton( this.negativeText, this );
        }
        if (!TextUtils.isEmpty(neutralText)) {
          buttons.showThirdButton( this.neutralText, this );
        }

        // On large screens a tap outside does not close the dialog. On other screens the
        // AlertDialog default applies.
        if( mBaseActivityUtils.isLargeScreen() == true )
        {
            this.setCanceledOnTouchOutside( false );
        }
    }

    @Override
    /**
     * Stores the icon resource; the layout does not show an icon
     */
    @Deprecated
    public void setIcon( int resId )
    {
        this.iconResId = resId;
    }

    @Override
    /**
     * Stores the icon; the layout does not show an icon
     */
    @Deprecated
    public void setIcon( Drawable icon )
    {
        this.icon = icon;
    }

    @Override
    /**
     * Set the resource of the title string to be displayed
     */
    public void setTitle( int titleId )
    {
        this.titleResId = titleId;
    }

    @Override
    public void setTitle( CharSequence title )
    {
        this.title = title;
    }

    @Override
    public void setMessage( CharSequence message )
    {
        this.message = message;
    }

    /**
     * The link line only appears if the layout has a link view. A "##"-delimited part of this text
     * becomes the terms of service link.
     */
    public final void setLinkText(String linkText){
        this.linkText  = linkText;
    }

    public final void setDetailText( CharSequence text )
    {
        this.detailText = text;
    }

    @Override
    public void setButton( int whichButton, CharSequence text, OnClickListener listener )
    {
        // Unknown button constants are ignored. A later call for the same button replaces both its
        // text and its listener.
        switch( whichButton )
        {
            case BUTTON_POSITIVE:
                this.positiveText = text;
                this.positiveListener = listener;
                break;
            case BUTTON_NEGATIVE:
                this.negativeText = text;
                this.negativeListener = listener;
                break;
            case BUTTON_NEUTRAL:
              this.neutralText = text;
              this.neutralListener = listener;
              break;
            default:
                break;
        }
    }

    /**
     * Whichever button is pressed, the dialog is dismissed after its listener runs. The listener
     * receives the BUTTON_* constant of the button.
     */
    @Override
    public void onClick( View v )
    {
        // Button views are matched by id, so a click from any other view runs no listener but
        // still dismisses the dialog.
        if( v.getId() == R.id.first_button)
        {
            if( this.positiveListener != null )
            {
                this.positiveListener.onClick( this, BUTTON_POSITIVE );
            }
        }
        else if( v.getId() == R.id.second_button )
        {
            if( this.negativeListener != null )
            {
                this.negativeListener.onClick( this, BUTTON_NEGATIVE );
            }
        }
        else if( v.getId() == R.id.third_button )
        {
            // The neutral listener also needs a non-null label. A hidden third button would
            // therefore never call it.
            if( this.neutralListener != null && this.neutralText != null )
            {
                this.neutralListener.onClick( this, BUTTON_NEUTRAL );
            }
        }
        dismiss();
    }

    /**
     * A null text is ignored rather than clearing an earlier one. A non-null text also resets the
     * checkbox to unchecked.
     */
    public final void setCheckBoxText( CharSequence text )
    {
        if( text != null )
        {
            this.checkBoxText = text;
            this.checkBoxChecked = false;
        }
    }

    /**
     * A null listener is ignored, so this method cannot remove a listener once one is set.
     */
    public final void setCheckedChangeListener( CompoundButton.OnCheckedChangeListener listener )
    {
        if( listener != null )
        {
            this.checkedChangeListener = listener;
        }
    }
}
