/*
 * Drives the app from home through the navigation menu's All Files list into the repository, then
 * long-presses the Pictures folder, deletes it and confirms. It seeds one file under /Pictures and
 * one under /Documents, so after deletion the vault keeps one file and the list keeps Documents,
 * which shows that only the chosen folder went. The static helpers shown, row and tap serve the
 * steps. shown relays out the top window and returns its first shown list, row finds a row by the
 * text in one of its views, and tap clicks a row and pumps.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.nab.NabCloud;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.SignedInApp;
import com.bridato.syncdrive.android.ui.gui.activities.ListActivity;
import com.bridato.syncdrive.android.ui.gui.activities.MainMenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 6 for a folder: from home, the menu's "All Files", the repository, a long-pressed folder's Delete, confirmed,
 * removes the folder from the vault and the list.
 */
@RunWith(RobolectricTestRunner.class)
public class FolderDeleteJobTest {

    @Test
    public void allFilesFolderDelete() throws Exception {
        SignedInApp app = SignedInApp.start();
        try {
            String uid = app.nab.wsg.user(NabCloud.USER).lcid;
            app.vault.addFile(uid, "/Pictures", "beach.jpg", "image/jpeg", ManageJobTest.PNG);
            app.vault.addFile(uid, "/Documents", "plan.txt", "text/plain", new byte[] {'h', 'i'});
            app.launch();
            app.signIn(NabCloud.PASSWORD);
            app.passSignUpSteps();
            // Waits until home is both on top and resumed before its options menu is used.
            app.until(() -> app.top() instanceof MainMenuActivity && ((MainMenuActivity) app.top()).isResumed(), 30000);

            // the menu's "All Files", then the repository
            shadowOf(app.top()).clickMenuItem(android.R.id.home);
            // The home menu item opens a navigation list, found here by the platform list id.
            AbsListView menu = app.top().findViewById(android.R.id.list);
            // In this list the labels sit in the duration_label_view view, so row matches "All
            // Files" there.
            tap(app, menu, row(menu, R.id.duration_label_view, "All Files"));
            // A single row is expected here: the repository.
            app.until(() -> app.top() instanceof ListActivity && shown(app) != null && shown(app).getCount() == 1, 30000);
            tap(app, shown(app), 0);
            // Waits until the repository listing has a row titled Pictures.
            app.until(() -> row(shown(app), R.id.title, "Pictures") >= 0, 30000);

            // long-press the folder, Delete, confirmed: gone from the vault and the list
            AbsListView folders = shown(app);
            int position = row(folders, R.id.title, "Pictures");
            folders.getOnItemLongClickListener().onItemLongClick(folders,
                    folders.getAdapter().getView(position, null, folders), position, folders.getItemIdAtPosition(position));
            app.pump(300);
            // The list's long-click listener is the DataViewFragment whose action mode the long
            // press started.
            DataViewFragment list = (DataViewFragment) folders.getOnItemLongClickListener();
            ManageJobTest.menu(list).performIdentifierAction(R.id.menu_item_delete, 0);
            app.pump(500);
            Dialog confirm = ShadowDialog.getLatestDialog();
            confirm.findViewById(R.id.first_button).performClick();
            // With one file seeded per folder, a vault left with one file means only the Pictures
            // folder's file went.
            app.until(() -> app.vault.getFiles(uid).size() == 1, 30000);
            // The request log must hold a DELETE on a /folder? endpoint that names Pictures.
            assertTrue(app.vault.getRequests().stream().anyMatch(r -> r.startsWith("DELETE ") && r.contains("/folder?") && r.contains("Pictures")));
            // Both conditions are required: Pictures must be gone while Documents is still listed.
            app.until(() -> row(shown(app), R.id.title, "Pictures") < 0 && row(shown(app), R.id.title, "Documents") >= 0, 30000);
        } finally {
            app.stop();
        }
    }

    /** The list the top screen shows, after a layout pass. */
    static AbsListView shown(SignedInApp app) {
        View decor = app.top().getWindow().getDecorView();
        // The layout pass comes first because find returns only views that are shown; null results
        // when none is.
        ManageJobTest.relayout(decor);
        return ManageJobTest.find(decor, AbsListView.class);
    }

    /** The position of the row whose view of that id shows the text, or -1. */
    static int row(AbsListView list, int id, String text) {
        // A null list falls through the loop guard to -1. Each row is built afresh through
        // getView, so rows that are off screen are checked too.
        for (int i = 0; list != null && i < list.getCount(); i++) {
            TextView view = list.getAdapter().getView(i, null, list).findViewById(id);
            // contentEquals compares the CharSequence exactly, so "Pictures 2" would not match
            // "Pictures".
            if (view != null && text.contentEquals(view.getText())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Clicks with a freshly built row view and the adapter's id for that position, then pumps 300
     * ms so the click's work runs.
     */
    static void tap(SignedInApp app, AbsListView list, int position) throws Exception {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        app.pump(300);
    }
}
