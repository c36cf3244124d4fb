package com.bridato.syncdrive.android.ui.gui.activities;

/**
 * Base of the full screen viewers of one file (a picture, a video): they page through the items
 * of the list they were opened from.
 */
public abstract class AbstractFileActivity extends AbstractLauncherActivity {
}
