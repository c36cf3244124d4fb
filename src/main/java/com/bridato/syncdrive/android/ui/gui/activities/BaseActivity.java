/*
 * Base activity for the app's screens. It checks the exit state at creation, adds the storage
 * meter, mini music player and message board bars to any layout that has frames for them, and can
 * attach a left sliding menu that the home button, back key and menu key open and close. It also
 * tracks foreground and active state through the lifecycle callbacks and saves screen state on
 * resume. Shared state includes mSlidingMenu, the mode-change listener list and the network
 * listener. enableSlidingMenu looks up R.id.menu_frame, so setContentView must run before it.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.view.ActionMode;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.bridato.syncdrive.android.model.Constants.AuthResponseStage;
import com.bridato.syncdrive.android.model.analytics.Analytics;
import com.bridato.syncdrive.android.model.application.ErrorListener;
import com.bridato.syncdrive.android.model.gui.description.GroupDescriptionItemManager;
import com.bridato.syncdrive.android.model.gui.nativeintegration.OfflineModeManager;
import com.bridato.syncdrive.android.model.gui.nativeintegration.OfflineModeManager.OnAppNetworkChangedListener;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.WifiStatusProvider;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.gui.dialogs.NetworkSwitchingDialogs;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory;
import com.bridato.syncdrive.android.ui.gui.fragments.MessageBoardFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.OnAppModeChangedListener;
import com.bridato.syncdrive.android.ui.gui.fragments.SlidingMenuFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.StorageMeterFragment;
import com.bridato.syncdrive.android.ui.musicplayer.MiniMusicPlayerFragment;
import com.bridato.syncdrive.android.ui.util.ActivityStateHandler;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.SlidingMenu.OnCloseListener;
import com.slidingmenu.lib.SlidingMenu.OnOpenListener;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Subclasses get injected helpers and lifecycle handling, and they override hooks such as
 * getActionTag and showEmptyView. Errors reported through ErrorListener are shown by
 * mWarningFactory.
 */
public abstract class BaseActivity extends RootActivity implements ErrorListener
{
    public static final int RESULT_UNFREEZE_ACTIVITY = 1;

    /**
     * When this extra is true, onCreate keeps the activity even while mApiConfigManager reports
     * that the app is exiting.
     */
    protected static final String IS_APP_ENTRY_ACTIVITY = "is_app_entry_activity";

    private static final String LOG_TAG = "gui.activities.BaseActivity";

    @Inject
    protected BaseActivityUtils mBaseActivityUtils;

    @Inject
    protected Provider<ActivityStateHandler> mActivityStateHandlerProvider;

    protected ActivityStateHandler mActivityStateHandler;
    @Inject
    protected WifiStatusProvider mWifiStatusProvider;
    @Inject
    protected NetworkSwitchingDialogs mNetworkSwitchingDialogs;
    @Inject
    protected AuthenticationStorage mAuthenticationStorage;
    @Inject
    protected GroupDescriptionItemManager mGroupDescriptionItemManager;
    @Inject
    protected OfflineModeManager mOfflineModeManager;
    @Inject
    protected WarningFactory mWarningFactory;
    @Inject
    protected Analytics mClientAnalytics;

    /**
     * Passed to mNetworkSwitchingDialogs.register in onStart, so a subclass must change it before
     * onStart for the change to apply.
     */
    protected boolean mIsListenToWifiInBase = true;
    /**
     * Goes into the SlidingMenuFragment and into the storage meter's "wait_for_config" argument.
     * It must be set before setContentView or enableSlidingMenu, because those read it when they
     * build the fragments.
     */
    protected boolean mNeedsWaitForConfig = false;

    /**
     * Filled with the sliding menu fragment and the storage meter fragment as they are added, and
     * cleared in onDestroy.
     */
    protected List<OnAppModeChangedListener> mOnAppModeChangedListeners =
            new ArrayList<OnAppModeChangedListener>();

    protected SlidingMenu mSlidingMenu;

    /**
     * Set in addMessageBoardBar, registered with mOfflineModeManager there, and removed from it in
     * onDestroy.
     */
    private OfflineModeManager.OnAppNetworkChangedListener mOnAppNetworkChangedListener;

    /**
     * Set and cleared only by the support action mode start and finish callbacks. The menu key
     * handling reads it.
     */
    private boolean mIsActionModeActive = false;

    /**
     * True only for a fresh creation with no saved state. EXTRA_SHOW_DRAWER_MENU then opens the
     * menu once, and the menu does not reopen when the activity is recreated, for example after
     * rotation.
     */
    private boolean mRespectShowDrawerMenu;
    /**
     * Remembers a long press of the menu key during action mode between its DOWN and UP events. It
     * is reset on every UP.
     */
    private boolean mMenuKeyIsLongPress = false;
    /**
     * Along with the next field, holds the sliding menu's enabled flag and touch mode while action
     * mode disables the menu. onSupportActionModeFinished restores them.
     */
    private boolean mSlidingMenuEnabled;
    private int mSlidingMenuTouchModeAbove;

    // add flag to indicate if it is the standalone version
    protected boolean mIsStandAloneVersion = false;
    public static final String EXTRA_SHOW_DRAWER_MENU = "show_drawer_menu";

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // A non-null savedState means recreation, and then the show-drawer extra is ignored.
        mRespectShowDrawerMenu = (savedState == null);

        mLog.debug("gui.activities.BaseActivity", "onCreate(), class name: %s", this.getClass().getName());

        // If the app has already exited, all setup is skipped, and mActivityStateHandler stays
        // null, so onResume saves no state.
        if (!getExited()) {
            mIsStandAloneVersion = getIntent().getBooleanExtra("is_stand_alone_version", false);
            // Setup goes ahead for the app's entry activity, or whenever the app is not exiting.
            // Otherwise the activity finishes at once.
            if (getIntent().getBooleanExtra(IS_APP_ENTRY_ACTIVITY, false) || !mApiConfigManager.isAppExiting()) {
                registerReceiver();
                if (hasActionBar()) {
                    getSupportActionBar().setHomeButtonEnabled(true);
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                }
            } else {
                finish();
            }
            // Obtained from the provider even on the path that called finish().
            mActivityStateHandler = mActivityStateHandlerProvider.get();
        }
    }

    /**
     * Each setContentView overload does the same after the layout is set: it clears the window
     * background and adds the three optional bars. Each add method checks for its own frame id, so
     * a layout without those frames gets no bars.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        getWindow().setBackgroundDrawable(null);
        addStorageMeterBar();
        addMiniMusicPlayer();
        addMessageBoardBar();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        getWindow().setBackgroundDrawable(null);
        addStorageMeterBar();
        addMiniMusicPlayer();
        addMessageBoardBar();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        getWindow().setBackgroundDrawable(null);
        addStorageMeterBar();
        addMiniMusicPlayer();
        addMessageBoardBar();
    }

    /**
     * Reuses an existing SlidingMenu but configures it fresh on each call. Each call also adds
     * another fragment to mOnAppModeChangedListeners and replaces the one in R.id.menu_frame.
     */
    protected void enableSlidingMenu(int selectedMenuItemId) {
        if (mSlidingMenu == null) {
            mSlidingMenu = new SlidingMenu(this);
        }

        mSlidingMenu.setMode(SlidingMenu.LEFT);
        mSlidingMenu.setShadowWidthRes(R.dimen.shadow_width);
        mSlidingMenu.setShadowDrawable(R.drawable.shadow);

        mSlidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);

        mSlidingMenu.setFadeDegree(0.35f);

        // SLIDING_WINDOW attaches the menu to the whole window, so the action bar slides with the
        // content.
        mSlidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);

        // Without a menu_frame in the layout, the menu frame is supplied through
        // bridato_menu_frame; otherwise the layout's own frame is used and a blank View is passed.
        if (findViewById(R.id.menu_frame) == null) {
            // With no inline frame, the menu opens by swiping anywhere over the content, as
            // TOUCHMODE_FULLSCREEN allows.
            mSlidingMenu.setSlidingEnabled(true);

            mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

            mSlidingMenu.setMenu(R.layout.bridato_menu_frame);
        } else {
            // With an inline frame, swiping is off and the blank View only fills the menu slot.
            // toggleSlidingMenu then shows or hides the inline frame by visibility instead.
            mSlidingMenu.setSlidingEnabled(false);
            mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
            mSlidingMenu.setMenu(new View(this));
        }

        mSlidingMenuFragment = SlidingMenuFragment.newInstance(mIsStandAloneVersion, mNeedsWaitForConfig);

        mSlidingMenuFragment.setSlidingMenu(mSlidingMenu);
        mSlidingMenuFragment.setSelectedItemId(selectedMenuItemId);

        mSlidingMenuFragment.setShowShareCount(isNewItemsCountBadgesVisibleOnSlidingMenu());

        // The fragment is registered for app mode changes along with the storage meter.
        mOnAppModeChangedListeners.add(mSlidingMenuFragment);

        // In both branches the fragment goes into the container with id menu_frame.
        getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, mSlidingMenuFragment).commit();

        // The home button now shows the menu icon instead of the up arrow, and a tap on it reaches
        // toggleSlidingMenu through onOptionsItemSelected.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(false);

            actionBar.setIcon(R.drawable.menu_icon);
        }

        Intent intent = getIntent();
        if (intent != null
                && intent.getBooleanExtra(EXTRA_SHOW_DRAWER_MENU, false)
                && mRespectShowDrawerMenu) {
            // Opens without animation, so the screen starts with the drawer already open.
            mSlidingMenu.showMenu(false);
        }
    }

    /**
     * Does nothing without a sliding menu. While action mode is active, the value set here is
     * overwritten when the mode finishes and the saved touch mode is restored.
     */
    public void setTouchModeForSlidingMenu(int mode) {
        if (mSlidingMenu != null) {
            mSlidingMenu.setTouchModeAbove(mode);
        }
    }

    protected void setOnOpenOnCloseSlidingMenuListeners(OnOpenListener onOpenListener,
            OnCloseListener onCloseListener) {
        if (mSlidingMenu != null) {
            mSlidingMenu.setOnOpenListener(onOpenListener);
            mSlidingMenu.setOnCloseListener(onCloseListener);
        }
    }

    /**
     * Returns false when there is no sliding menu or when sliding is not enabled.
     */
    protected boolean isSlidingMenuShowing() {
        // In the inline-frame layout this returns false even while that frame is visible.
        if (mSlidingMenu != null && mSlidingMenu.isSlidingEnabled()) {
            return mSlidingMenu.isMenuShowing();
        } else {
            return false;
        }
    }

    /**
     * Returns true whenever a sliding menu exists, including when the inline frame cannot be found
     * and nothing changes. False means there is no menu, and onOptionsItemSelected then finishes
     * the activity.
     */
    protected boolean toggleSlidingMenu() {
        if (mSlidingMenu != null) {
            if (mSlidingMenu.isSlidingEnabled()) {
                if (!mSlidingMenu.isMenuShowing()) {
                    mSlidingMenu.showMenu();
                } else {
                    mSlidingMenu.showContent();
                }

            } else {
                // In the inline-frame layout, toggling switches the frame between VISIBLE and
                // GONE.
                View standardSlidingMenu = findViewById(R.id.menu_frame);
                if (standardSlidingMenu != null) {
                    if (standardSlidingMenu.getVisibility() == View.VISIBLE) {
                        standardSlidingMenu.setVisibility(View.GONE);
                    } else {
                        standardSlidingMenu.setVisibility(View.VISIBLE);
                    }
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back closes an open menu first, and a second back press goes to the default handling.
        if (mSlidingMenu != null && mSlidingMenu.isMenuShowing()) {
            mSlidingMenu.showContent();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The menu key is consumed with no action while action mode is active, because
     * dispatchKeyEvent and onKeyUp handle it then. When the menu is open, the key closes the menu
     * instead of reaching the options menu.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean retVal = true;

        if ((keyCode == android.view.KeyEvent.KEYCODE_MENU)) {
            if (isActionModeActive()) {
                return retVal;
            }
            if (mSlidingMenu != null && mSlidingMenu.isMenuShowing()) {
                mSlidingMenu.showContent();
                return retVal;
            }
        }

        retVal = super.onKeyDown(keyCode, event);

        return retVal;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean retVal = false;
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU && isActionModeActive()) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.isLongPress()) {
                mMenuKeyIsLongPress = true;
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                if (!mMenuKeyIsLongPress) {
                    retVal = showOverflowMenu();
                } else {
                    retVal = false;
                }
                mMenuKeyIsLongPress = false;
            }
        }
        return retVal ? true : super.dispatchKeyEvent(event);
    }

    /**
     * From API 14, it reads the support action bar wrapper's mActionBar field, then that platform
     * bar's mContextView, and calls its hidden showOverflowMenu. The classes, fields and method
     * are all found by name, so any exception along the chain gives false and a printed stack
     * trace.
     */
    private boolean showOverflowMenuAboveHoneyComb() {
        boolean retVal = true;
        try {
            @SuppressWarnings("rawtypes")
            Class actionBarImplICS;
            actionBarImplICS = Class.forName("android.support.v7.app.ActionBarImplICS");
            ActionBar actionBar = this.getSupportActionBar();
            Field declaredField = actionBarImplICS.getDeclaredField("mActionBar");
            declaredField.setAccessible(true);
            Object wrappedActionBar = declaredField.get(actionBar);
            @SuppressWarnings("rawtypes")
            Class actionBarImpl = Class.forName("com.android.internal.app.ActionBarImpl");
            declaredField = actionBarImpl.getDeclaredField("mContextView");
            declaredField.setAccessible(true);
            Object object = declaredField.get(wrappedActionBar);
            @SuppressWarnings("rawtypes")
            Class actionBarContextView = Class.forName("com.android.internal.widget.ActionBarContextView");
            Method method;
            method = actionBarContextView.getDeclaredMethod("showOverflowMenu");
            method.setAccessible(true);
            method.invoke(object);
        } catch (Exception e) {
            retVal = false;
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Always false. On API 11 to 13 the menu key UP therefore falls through to super and to
     * onKeyUp's openOptionsMenu.
     */
    private boolean showOverflowMenuHoneyComb() {
        boolean retVal = false;
        return retVal;
    }

    /**
     * Below API 11, the support ActionBarImplBase holds mContextView directly, so one field read
     * reaches the context view before showOverflowMenu is called.
     */
    private boolean showOverflowMenuBelowHoneyComb() {
        boolean retVal = true;
        try {
            @SuppressWarnings("rawtypes")
            Class actionBarImpl;
            actionBarImpl = Class.forName("android.support.v7.app.ActionBarImplBase");
            ActionBar actionBar = this.getSupportActionBar();
            Field declaredField = actionBarImpl.getDeclaredField("mContextView");
            declaredField.setAccessible(true);
            Object object = declaredField.get(actionBar);
            @SuppressWarnings("rawtypes")
            Class actionBarContextView = Class.forName("android.support.v7.internal.widget.ActionBarContextView");
            Method method;
            method = actionBarContextView.getDeclaredMethod("showOverflowMenu");
            method.setAccessible(true);
            method.invoke(object);
        } catch (Exception e) {
            retVal = false;
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Picks a variant by SDK level: 14 and up, 11 to 13, or below 11.
     */
    private boolean showOverflowMenu() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? showOverflowMenuAboveHoneyComb()
                : Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? showOverflowMenuHoneyComb() :
                        showOverflowMenuBelowHoneyComb();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean retVal = true;

        if ((keyCode == android.view.KeyEvent.KEYCODE_MENU) && isActionModeActive()) {
            openOptionsMenu();
        } else {
            retVal = super.onKeyUp(keyCode, event);
        }

        return retVal;
    }

    public boolean isActionModeActive() {
        return mIsActionModeActive;
    }

    @Override
    public void onSupportActionModeFinished(ActionMode mode) {
        // Restores the values saved when the mode started, so the menu behaves as it did before
        // action mode.
        mIsActionModeActive = false;
        if (mSlidingMenu != null) {
            mSlidingMenu.setTouchModeAbove(mSlidingMenuTouchModeAbove);
            mSlidingMenu.setEnabled(mSlidingMenuEnabled);
        }
        super.onSupportActionModeFinished(mode);
    }

    @Override
    public void onSupportActionModeStarted(ActionMode mode) {
        // The menu is disabled during action mode so that swipes cannot open the drawer over the
        // contextual bar.
        mIsActionModeActive = true;
        if (mSlidingMenu != null) {
            mSlidingMenuTouchModeAbove = mSlidingMenu.getTouchModeAbove();
            mSlidingMenuEnabled = mSlidingMenu.isEnabled();
            mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
            mSlidingMenu.setEnabled(false);
        }
        super.onSupportActionModeStarted(mode);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;

        if (item.getItemId() == android.R.id.home) {
            if (!toggleSlidingMenu()) {
                finish();
            }
        } else if (item.getItemId() == R.id.menu_lpr_search) {
            onSearchRequested();
        } else {
            retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (mSlidingMenu != null) {
            // The offset resource is read again under the new configuration, because its value can
            // differ by orientation or screen size.
            mSlidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        mLog.debug("gui.activities.BaseActivity", "onSaveInstanceState.called");
        super.onSaveInstanceState(outState);
        invokeFragmentManagerNoteStateNotSaved();
    }

    /**
     * Does nothing below API 11. From there, it walks up the superclasses to the one named
     * "Activity", reads its mFragments field, and invokes noteStateNotSaved on it. Any exception,
     * including the NullPointerException from reaching the top of the hierarchy, is only logged at
     * debug level.
     */
    private void invokeFragmentManagerNoteStateNotSaved() {
        mLog.debug("gui.activities.BaseActivity", "invokeFragmentManagerNoteStateNotSaved.called");
        if(Build.VERSION.SDK_INT <Build.VERSION_CODES.HONEYCOMB){
            return;
        }
        try {
            Class activityClass = getClass();
            do {
                activityClass = activityClass.getSuperclass();
                if("Activity".equals(activityClass.getSimpleName())) {
                    break;
                }
            } while(true);
            Class cls = activityClass;
            Field field = cls.getDeclaredField("mFragments");
            field.setAccessible(true);
            Object fragmentManager = field.get(this);
            cls = fragmentManager.getClass();
            Method method = cls.getDeclaredMethod("noteStateNotSaved");
            method.invoke(fragmentManager);
            mLog.debug("gui.activities.BaseActivity", "noteStateNotSaved.called");
        }
        catch (Exception e) {
            mLog.debug("gui.activities.BaseActivity", "Exception of call noteStateNotSaved: %s", e);
        }
    }

    /**
     * "dismissable" is always true here. "wait_for_config" copies mNeedsWaitForConfig, so set that
     * field first.
     */
    protected void addStorageMeterBar() {
        if (findViewById(R.id.storage_meter_frame) != null) {
            StorageMeterFragment storageMeterFragment = new StorageMeterFragment();
            Bundle args = new Bundle();
            args.putBoolean("dismissable", true);
            args.putBoolean("wait_for_config", mNeedsWaitForConfig);
            storageMeterFragment.setArguments(args);
            mOnAppModeChangedListeners.add(storageMeterFragment);
            getSupportFragmentManager().beginTransaction().replace(R.id.storage_meter_frame, storageMeterFragment)
            .commit();
        }
    }

    /**
     * In quiet offline mode, the message board fragment is both shown and used as the network
     * listener. Otherwise a listener with no UI is used, and it only reacts to a non-null network
     * error by opening the warning screen. Either listener is registered only when the layout has
     * the frame.
     */
    protected void addMessageBoardBar() {
        if (findViewById(R.id.message_board_frame) != null) {
            if (mOfflineModeManager.isQuietOfflineMode()) {
                MessageBoardFragment messageBoardFragment = new MessageBoardFragment();
                Bundle args = new Bundle();
                messageBoardFragment.setArguments(args);
                mOnAppNetworkChangedListener = messageBoardFragment;
                getSupportFragmentManager().beginTransaction().replace(R.id.message_board_frame, messageBoardFragment)
                        .commit();
            } else {
                mOnAppNetworkChangedListener = new OfflineModeManager.OnAppNetworkChangedListener() {
                    @Override
                    public void notifyNetworkConnected(AuthResponseStage status) {
                    }

                    @Override
                    public void notifyNetworkError(Exception exception) {
                        if (exception != null)
                            triggerNetworkErrorWarningActivity();
                    }

                    @Override
                    public void notifyAppOnline() {
                    }
                };
            }
            mOfflineModeManager.addNetworkListener(mOnAppNetworkChangedListener);
        }
    }

    /**
     * Only layouts with the mini player frame get the player fragment, and it takes no arguments.
     */
    protected void addMiniMusicPlayer() {
        if (findViewById(R.id.mini_music_player_frame) != null) {
            MiniMusicPlayerFragment miniMusicPlayerFragmen = new MiniMusicPlayerFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.mini_music_player_frame, miniMusicPlayerFragmen)
            .commit();
        }
    }

    @Override
    protected void onStart() {
        mLog.debug("gui.activities.BaseActivity", "onStart(), class name: %s", this.getClass().getName());
        mNetworkSwitchingDialogs.register(this, mIsListenToWifiInBase);
        super.onStart();
    }

    @Override
    protected void onStop() {
        mLog.debug("gui.activities.BaseActivity", "onStop(), class name: %s", this.getClass().getName());
        mNetworkSwitchingDialogs.unregister(this);
        super.onStop();
    }

    @Override
    protected void onPause() {
        mLog.debug("gui.activities.BaseActivity", "onPause(), class name: %s", this.getClass().getName());
        mApiConfigManager.setAppInForeground(false);
        super.onPause();
    }

    @Override
    protected void onApplicationExitBroadcastReceived() {
        super.onApplicationExitBroadcastReceived();

        if (mGroupDescriptionItemManager != null) {
            mGroupDescriptionItemManager.clear();
        }
    }

    @Override
    protected void onDestroy() {

        mLog.debug("gui.activities.BaseActivity", "onDestroy(), class name: %s", this.getClass().getName());
        mOnAppModeChangedListeners.clear();
        if (mOfflineModeManager != null) {
            mOfflineModeManager.removeNetworkListener(mOnAppNetworkChangedListener);
        }

        unregisterReceiver();

        if (!getExited()) {
            mBaseActivityUtils.resetItemName(null);

            System.gc();
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        mLog.debug("gui.activities.BaseActivity", "onResume(), class name: %s", this.getClass().getName());
        if (!mApiConfigManager.isAppExiting()) {
            mApiConfigManager.setAppInForeground(true);
        }
        super.onResume();

        if (!mApiConfigManager.isAppExiting()) {
            mBaseActivityUtils.setActive(false);
            mApiConfigManager.onActivityResumed(this);
        } else {
            finish();
        }

        // save state of apps
        if (mActivityStateHandler != null && !("").equals(getActionTag())) {
            Bundle bundle = getIntent().getExtras();

            if (bundle != null) {
                bundle.remove(EXTRA_SHOW_DRAWER_MENU);
                bundle.remove("is_picker_for_get_content");
            }

            mActivityStateHandler.saveState(getActionTag(), bundle);
        }
    }

    @Override
    protected void onRestart() {
        mLog.debug("gui.activities.BaseActivity", "onRestart(), class name: %s", this.getClass().getName());
        mBaseActivityUtils.setActive(false);
        super.onRestart();
    }

    @Override
    protected void onUserLeaveHint() {
        mBaseActivityUtils.setActive(true);
        super.onUserLeaveHint();
    }

    /**
     * Leaves the app: every screen closes.
     */
    public void finishAllActivities() {
        // The broadcast goes through the application context. Each activity receiving it handles
        // the exit itself, and this one also finishes directly.
        SyncDrive.sendExitBroadcast(getApplicationContext());
        finish();
    }

    /**
     * Both title setters do nothing when the screen has no action bar.
     */
    public void setActionBarTitle(int resId) {
        if (hasActionBar()) {
            getSupportActionBar().setTitle(resId);
        }
    }

    public void setActionBarTitle(CharSequence title) {
        if (hasActionBar()) {
            getSupportActionBar().setTitle(title);
        }
    }

    @Override
    public void onError(String errorCode) {
        mWarningFactory.showWarning(this, errorCode);
    }

    public void showEmptyView(String message) {
        // empty implementation by default
        // overwrite it to show a relevant view
    }

    /**
     * Whether the screen offers search (its search menu item and the search key): not in the
     * restricted mode of the app.
     */
    protected boolean isShowSearchMenuItem() {
        return !mApiConfigManager.isRestricted();
    }

    /**
     * The tablet layout is chosen only by the large-screen check.
     */
    public boolean showTabletUI() {
        return mBaseActivityUtils.isLargeScreen();
    }

    /**
     * Radio support here means a SIM is present.
     */
    protected boolean hasRadioSupport() {
        return mWifiStatusProvider.hasSim();
    }

    /**
     * Each call to showNabProgressDialog builds a new dialog and replaces this reference. This
     * class never dismisses it.
     */
    protected ProgressDialog progressDialog;

    public void showNabProgressDialog(String message, boolean isCancelable) {
        progressDialog = new ProgressDialog(BaseActivity.this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(isCancelable);
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    /**
     * The empty default makes onResume skip state saving. Screens that need their state saved
     * return their own tag.
     */
    public String getActionTag() {
        return "";
    }

    /**
     * The app counts as being in a warning state while the offline manager defers authentication.
     */
    protected boolean isAppInWarningState() {
        return mOfflineModeManager.shouldDeferAuth();
    }

    /**
     * Runs only while the activity is active. The three arguments are string resource ids.
     * CLEAR_TOP with SINGLE_TOP reuses a WarningActivity already on top of the stack, so repeated
     * errors do not stack copies of it.
     */
    protected void triggerNetworkErrorWarningActivity() {
        if (mActivityRuntimeState.isActive()) {
            Bundle createArgs = new Bundle();
            createArgs.putInt("TITLE", R.string.ui_alertdialog_titile_network_error);
            createArgs.putInt("HEAD", R.string.ui_dialog_no_network_dialog_head);
            createArgs.putInt("BODY", R.string.ui_dialog_no_network_dialog_message);

            Intent intent = new Intent(BaseActivity.this, WarningActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtras(createArgs);
            startActivity(intent);
        }
    }

}
