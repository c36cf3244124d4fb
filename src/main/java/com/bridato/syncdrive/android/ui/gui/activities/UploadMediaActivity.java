/*
 * Shows the upload picker by placing UploadMediaFragment in a single-fragment layout. The
 * "use_dialog_theme" extra chooses between a dialog-style look and the full screen with its
 * sliding menu and title. The back key and the home button leave for MainMenuActivity. Most
 * PagingActivity methods here return null, do nothing, or finish the screen.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;
import com.bridato.syncdrive.android.model.gui.nativeintegration.IntentActivityManager;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.gui.fragments.UploadMediaFragment;

import javax.inject.Inject;

public final class UploadMediaActivity extends BaseActivity implements PagingActivity, Constants {

   private UploadMediaFragment uploadMediaFragment;

   @Inject
   protected IntentActivityManager mIntentActivityManager;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // super.onCreate may already have ended the screen, and then no layout is set.
      if (getExited()) {
         return;
      }

      setContentView(R.layout.activity_singlefragment);
      Intent intent = getIntent();

      boolean usingDialogTheme = intent.getBooleanExtra("use_dialog_theme", false);
      // The dialog theme keeps the action bar but swaps its logo; otherwise the sliding menu and
      // the title are set up.
      if (usingDialogTheme) {
         if (hasActionBar()) {
            getSupportActionBar().setLogo(R.drawable.ic_upload_dark);
         }
      } else {
         enableSlidingMenu(R.layout.sliding_menu_activity);
         setActionBarTitle(R.string.title_upload);
      }

      // Adds the fragment only on a first creation with the container present; on recreation the
      // fragment manager brings back the fragment it had.
      if ((findViewById(R.id.fragment_container) != null) && (savedInstanceState == null)) {
         Bundle fragArguments = new Bundle();
         // The fragment receives the same flag under the same key.
         fragArguments.putBoolean("use_dialog_theme", usingDialogTheme);

         uploadMediaFragment = new UploadMediaFragment();
         uploadMediaFragment.setArguments(fragArguments);
         getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, uploadMediaFragment).commit();
      }
   }

   @Override
   protected void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      if (uploadMediaFragment != null && intent != null && intent.getExtras() != null) {
         Bundle extras = intent.getExtras();
         // An intent carrying this extra brings the fragment back to its previous view.
         boolean shouldShowUploadManager = extras.getBoolean("start_perv_view_after_reinsert", false);
         if (shouldShowUploadManager) {
            uploadMediaFragment.showPreviousView();
         }
      }
   }

   public String getPageTitle() {
      return null;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean retVal = true;

      if (item.getItemId() == android.R.id.home) {
         // Home first tries the sliding menu; only when toggleSlidingMenu returns false does the
         // screen close and leave for the main menu.
         if (!toggleSlidingMenu()) {
            finish();
            openMainMenu();
         }
      } else {
         retVal = super.onOptionsItemSelected(item);
      }

      return retVal;
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      boolean retVal = false;
      if (keyCode == KeyEvent.KEYCODE_BACK) {
         finish();
         openMainMenu();
         retVal = true;
      } else {
         retVal = super.onKeyDown(keyCode, event);
      }
      return retVal;
   }

   private void openMainMenu() {
      Intent intent = new Intent(this, MainMenuActivity.class);
      // SINGLE_TOP reuses the main menu if it is already on top instead of stacking another one.
      intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      startActivity(intent);
   }

   @Override
   public void refresh() {
      finish();
   }

   @Override
   public Activity getActivity2() {
      return this;
   }

   @Override
   public String getUrl() {
      return null;
   }

   @Override
   public QueryDto createQuery(String searchPhrase) {
      return null;
   }

   @Override
   public void showProgress() {}

   @Override
   protected void onDestroy() {
      super.onDestroy();
   }

   @Override
   public void setRefreshing(boolean isRefreshing) {}

   @Override
   public boolean isLoading() {
      return true;
   }

   @Override
   public String getActionTag() {
      // The dialog-themed screen keeps the base tag, while the full screen reports the upload
      // action.
      return getIntent().getBooleanExtra("use_dialog_theme", false)?super.getActionTag():mIntentActivityManager.getUploadAction();
   }
}
