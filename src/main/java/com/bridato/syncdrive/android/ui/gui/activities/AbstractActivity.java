/*
 * Base for secondary screens; it changes only the base class's sliding menu toggle, which here
 * always reports that no menu exists.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

/**
 * Base of the secondary screens (details, alerts, message composing): screens opened from another
 * screen, without a sliding menu, whose action bar home button goes back.
 */
public abstract class AbstractActivity extends BaseActivity {

    @Override
    protected boolean toggleSlidingMenu() {
        // No sliding menu here: home finishes the screen.
        return false;
    }
}
