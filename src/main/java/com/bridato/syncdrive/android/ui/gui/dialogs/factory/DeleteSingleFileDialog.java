/*
 * Asks the user to confirm deleting one file. Callers fill in the title, message, image source and
 * delete listener through setters before the dialog is shown, and onCreate builds the
 * delete_single_file_dialog layout from them. The image comes from an icon resource if one is set,
 * otherwise from a ThumbnailHelper when a thumbnail path is given, and is hidden if neither
 * applies. Both buttons route to onClick, which calls the delete listener only for the first
 * button and always dismisses.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.application.InjectedApplication;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.gui.widget.DialogButtons;
import com.bridato.syncdrive.android.ui.gui.widget.DialogTitle;
import com.bridato.syncdrive.android.ui.util.ThumbnailHelper;
import com.bridato.syncdrive.android.ui.util.ThumbnailHelperFactory;

import javax.inject.Inject;

public class DeleteSingleFileDialog extends AlertDialog
  implements View.OnClickListener
{
    @Inject
    BaseActivityUtils mBaseActivityUtils;
    @Inject
    Log mLog;
    @Inject
    ThumbnailHelperFactory mThumbnalHelperFactory;

    private int thumbnailWidth;
    private int thumbnailHeight;
    /**
     * A value of -1 means no icon. Any other value takes precedence over a thumbnail path.
     */
    private int iconResId = -1;

    private String title;
    private String message;
    /**
     * This starts empty, so the thumbnail branch is skipped unless setThumbnailPath supplies a
     * non-empty path. TextUtils.isEmpty also treats null as empty.
     */
    private String thumbnailPath = "";
    private String thumbnailUrl;
    private String fileName;
    private String filePath;
    /**
     * This is created in onCreate, and only when the thumbnail branch runs.
     */
    private ThumbnailHelper thumbnailHelper;

    private OnClickListener deleteListener;

    public DeleteSingleFileDialog(Context context)
    {
        super(context, R.style.CloudAppTheme_Dialog_Progress);

        ((InjectedApplication) context.getApplicationContext()).inject(this);
    }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.delete_single_file_dialog_0061);

    DialogTitle dialogTitle = (DialogTitle)findViewById(R.id.title);

    // The title and message are applied as they are, even if they were never set.
    dialogTitle.setTitle(this.title);

    TextView messageView = (TextView)findViewById(R.id.message_view_0178);

    messageView.setText(this.message);

    DialogButtons dialogButtons = (DialogButtons)findViewById(R.id.warning_buttons);

    dialogButtons.setFirstButtonListener(this);
    dialogButtons.setSecondButtonListener( this );

    ImageView imageView = (ImageView)findViewById(R.id.image_view_0192);

    if (this.iconResId != -1)
    {
      imageView.setImageResource(this.iconResId);
    }
    else if ( !TextUtils.isEmpty( this.thumbnailPath ) )
    {
        // The helper is bound to the owner activity and this image view. It receives the URL,
        // thumbnail path, file path and name, with the size passed height first, then width.
        this.thumbnailHelper  = mThumbnalHelperFactory.create( getOwnerActivity(), imageView );
        this.thumbnailHelper.fillImageOrUrl( this.thumbnailUrl, this.thumbnailPath, this.filePath, this.fileName, this.thumbnailHeight, this.thumbnailWidth );
    }
    else
    {
        imageView.setVisibility(View.GONE);
    }

    // On large screens a tap outside does not close the dialog, so the user has to choose a
    // button.
    if( this.mBaseActivityUtils.isLargeScreen() == true )
    {
      setCanceledOnTouchOutside( false );
    }
  }

  /**
   * This is read only in onCreate, so calling it after the first show does not change the shown
   * title.
   */
  public final void setDisplayTitle(String title) {
    this.title = title;
  }

  public final void setDisplayMessage(String message) {
    this.message = message;
  }

  public final void setIconResId(int iconResId) {
    this.iconResId = iconResId;
  }

  public final void setFileInfo(String fileName, String filePath)
  {
    this.fileName = fileName;
    this.filePath = filePath;
  }

  /**
   * Width and height are stored separately and later passed to the thumbnail helper as height,
   * then width.
   */
  public final void setThumbnailSize(int width, int height) {
    this.thumbnailWidth = width;
    this.thumbnailHeight = height;
  }

  public final void setThumbnailUrl(String url) {
    this.thumbnailUrl = url;
  }

  public final void setThumbnailPath(String path) {
    this.thumbnailPath = path;
  }

  /**
   * The listener receives this dialog and the first button's view id as its which argument, not a
   * BUTTON_* constant.
   */
  public final void setDeleteListener(DialogInterface.OnClickListener listener) {
    this.deleteListener = listener;
  }

  @Override
  public void onClick(View view)
  {
    // The second button, or a first button with no listener, only dismisses the dialog.
    if ((view.getId() == R.id.first_button) && (this.deleteListener != null)) {
      this.deleteListener.onClick(this, view.getId());
    }

    dismiss();
  }
}
