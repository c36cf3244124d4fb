/*
 * Tests browsing a vault of two pictures, two videos and two documents through home's tiles, tabs
 * and the sliding menu. It also provides the helpers the video test reuses. homeWithMedia prepares
 * storage and fills the vault before the app launches and signs in, so the app's first listing
 * already sees all six files. The view helpers walk the window's decor view depth first. find
 * returns a shown TextView by its text, and list returns a shown AbsListView with an exact item
 * count. shownList repeats a relayout and a search until a match appears, while tile and tap click
 * and then wait or pump so the next screen can settle.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.nab.NabCloud;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.SignedInApp;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Jobs 2 and 3 from home, over a vault holding two pictures, two videos and two documents: the photos and
 * documents tiles and the menu's "All Files" list what the vault holds; a picture opens full screen (the vault's
 * preview of it) and a swipe shows the next.
 */
@RunWith(RobolectricTestRunner.class)
public class VaultBrowseJobTest {

    /** A picture of one pixel. */
    static final byte[] PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");
    /**
     * Content of both videos; VideoPlayJobTest compares the played stream byte for byte against
     * this array.
     */
    static final byte[] MP4 = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'};

    private SignedInApp app;

    @Before
    public void setUp() throws Exception {
        app = homeWithMedia();
    }

    /** Signed in from the launcher, on home, with the phone's storage ready and the vault's media. */
    static SignedInApp homeWithMedia() throws Exception {
        // The app is started but not yet launched, so the storage and vault setup below is done
        // before any screen asks for it.
        SignedInApp app = SignedInApp.start();
        // the phone's storage: mounted, with room
        Application context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (File root : new File[] {new File("/"), Environment.getExternalStorageDirectory(),
                context.getExternalCacheDir(), context.getExternalFilesDir(null), context.getFilesDir()}) {
            // Registers 100000 blocks, 50000 free and 50000 available, for every path the app
            // might check for space.
            ShadowStatFs.registerStats(root, 100000, 50000, 50000);
        }
        String uid = app.nab.wsg.user(NabCloud.USER).lcid;
        app.vault.addFile(uid, "/Pictures", "beach.jpg", "image/jpeg", PNG);
        // Each file gets its own array object, so the two pictures never share one array.
        app.vault.addFile(uid, "/Pictures", "hills.jpg", "image/jpeg", PNG.clone());
        app.vault.addFile(uid, "/Videos", "party.mp4", "video/mp4", MP4);
        app.vault.addFile(uid, "/Videos", "surf.mp4", "video/mp4", MP4.clone());
        app.vault.addFile(uid, "/Documents", "notes.pdf", "application/pdf", new byte[] {'%', 'P', 'D', 'F'});
        app.vault.addFile(uid, "/Documents", "plan.txt", "text/plain", new byte[] {'h', 'i'});
        // Launch and sign-in come last, so the vault already holds all six files when the app
        // first lists it.
        app.launch();
        app.signIn(NabCloud.PASSWORD);
        app.passSignUpSteps();
        return app;
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void tilesListTheVaultAndAPictureOpensFullScreen() throws Exception {
        tile(app, "Photos");
        AbsListView photos = tab(app, "All photos", 2);
        // Takes the content token of the first vault file under "lcid-" plus the user, then waits
        // until the grid has asked for its thumbnail, so the tap below comes after the grid has
        // loaded.
        String firstToken = app.vault.getFiles("lcid-" + NabCloud.USER).get(0).contentToken;
        app.until(() -> app.vault.getRequests().stream().anyMatch(r -> r.startsWith("GET /dv/thumbnail/" + firstToken)), 20000);
        tap(app, photos, 0);
        app.until(() -> app.top() instanceof PictureViewActivity, 20000);
        PictureViewActivity<?> picture = (PictureViewActivity<?>) app.top();
        String first = picture.serverId;
        // Waits until the shown image view holds a bitmap and the vault has had the 470 by 320
        // preview request for this picture.
        app.until(() -> shownBitmap(picture) && app.vault.getRequests().contains("GET /dv/thumbnail/" + first + "?th=470&tw=320&"), 20000);
        // a swipe to the left shows the next picture
        picture.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 200, 0));
        picture.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 200, 200, 0));
        picture.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 50, 200, 0));
        // Passes only once the picture on screen has a new server id and its own bitmap and
        // preview request.
        app.until(() -> picture.serverId != null && !picture.serverId.equals(first) && shownBitmap(picture)
                && app.vault.getRequests().contains("GET /dv/thumbnail/" + picture.serverId + "?th=470&tw=320&"), 20000);
        // Finishing the picture and then the grid under it brings back home for the next tile.
        picture.finish();
        app.top().finish();

        tile(app, "Documents");
        // The documents list must hold exactly two rows, titled in this order.
        assertEquals("notes.pdf\nplan.txt\n", rows(shownList(app, 2)));
        app.top().finish();

        // the menu's "All Files": the repository, then its folders
        app.until(() -> app.top() instanceof MainMenuActivity, 10000);
        // Clicking the home item opens the sliding menu, whose rows carry their label in
        // duration_label_view.
        shadowOf(app.top()).clickMenuItem(android.R.id.home);
        AbsListView menu = app.top().findViewById(android.R.id.list);
        // There is no break, so every row labelled All Files is tapped.
        for (int i = 0; i < menu.getCount(); i++) {
            if ("All Files".contentEquals(((TextView) menu.getAdapter().getView(i, null, menu)
                    .findViewById(R.id.duration_label_view)).getText())) {
                tap(app, menu, i);
            }
        }
        app.until(() -> app.top() instanceof ListActivity, 10000);
        // Taps the list's only row, the repository; its folders must then appear in this order
        // inside a list of four rows.
        tap(app, shownList(app, 1), 0);
        assertTrue(rows(shownList(app, 4)).contains("Pictures\nVideos\nDocuments\n"));
    }

    /** Taps the home tile with this title. */
    static void tile(SignedInApp app, String title) throws Exception {
        // Waits for home to be on top and resumed, so its tiles can take clicks.
        app.until(() -> app.top() instanceof MainMenuActivity && ((MainMenuActivity) app.top()).isResumed(), 10000);
        View text = find(app.top().getWindow().getDecorView(), title);
        ((View) text.getParent()).findViewById(R.id.snapshot_click_area).performClick();
        // Returns only once another screen has replaced home.
        app.until(() -> !(app.top() instanceof MainMenuActivity), 10000);
    }

    /** Turns to the tab with this title; its grid, once it holds that many items. */
    static AbsListView tab(SignedInApp app, String title, int count) throws Exception {
        // Waits for the tab's title to be shown, since tabs may appear after the screen opens.
        app.until(() -> find(app.top().getWindow().getDecorView(), title) != null, 10000);
        find(app.top().getWindow().getDecorView(), title).performClick();
        return shownList(app, count);
    }

    static AbsListView shownList(SignedInApp app, int count) throws Exception {
        // A lambda can only capture effectively final locals, so this one-slot array carries the
        // found list out of the poll.
        AbsListView[] found = new AbsListView[1];
        app.until(() -> {
            // Requests layout on the whole tree before each search, so lists whose adapters filled
            // since the last poll get laid out and counted.
            relayout(app.top().getWindow().getDecorView());
            return (found[0] = list(app.top().getWindow().getDecorView(), count)) != null;
        }, 20000);
        return found[0];
    }

    static void tap(SignedInApp app, AbsListView list, int position) throws Exception {
        // Builds a fresh row with a null convertView and clicks it with the position's item id, as
        // a tap on that row would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        // Lets the click's handling run before the caller checks what it opened.
        app.pump(300);
    }

    /** The rows' titles, a line each. */
    private static String rows(AbsListView list) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            TextView title = list.getAdapter().getView(i, null, list).findViewById(R.id.title);
            // A row with no title view adds nothing, not even a line break.
            titles.append(title == null ? "" : title.getText() + "\n");
        }
        return titles.toString();
    }

    private static boolean shownBitmap(PictureViewActivity<?> picture) {
        // flipperIndex picks the image view currently shown, out of those the flipper holds.
        Drawable shown = picture.imageViews[picture.flipperIndex].getDrawable();
        return shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap() != null;
    }

    private static AbsListView list(View view, int count) {
        // Requires the list to be shown, so a hidden tab's list with the same count is passed
        // over; the count must be exact, not a minimum.
        if (view instanceof AbsListView && view.isShown() && ((AbsListView) view).getCount() == count) {
            return (AbsListView) view;
        }
        // Descends only into shown groups and returns the first match in child order.
        if (view instanceof ViewGroup && view.isShown()) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AbsListView found = list(((ViewGroup) view).getChildAt(i), count);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // Descends into every group, shown or not; a match still has to be a shown TextView.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A layout pass, as the display's next frame gives it. */
    private static void relayout(View view) {
        // Only requests layout; the layout itself runs when the main looper is next run.
        view.requestLayout();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                relayout(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
