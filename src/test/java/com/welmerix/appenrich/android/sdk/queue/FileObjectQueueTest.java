/*
 * Adds three upload tasks to a file-backed queue and removes the head. It then appends a truncated
 * record, as a crash during an add would leave, and reopens the file. The reopened queue must keep
 * the two whole records in order and replay them to a listener through onAdd. A remove made after
 * reopening must also reach the file.
 */
package com.welmerix.appenrich.android.sdk.queue;

import static org.junit.Assert.assertEquals;

import com.welmerix.appenrich.android.sdk.rating.RatingFeedbackUploadTask;
import com.welmerix.appenrich.android.sdk.sync.SyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FileObjectQueueTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void tasksOutliveARestart() throws Exception {
        File file = new File(folder.getRoot(), "sync_task_queue");
        FileObjectQueue<SyncTask> queue = new FileObjectQueue<SyncTask>(file, new SerializedConverter<SyncTask>());
        queue.add(new RatingFeedbackUploadTask("first"));
        queue.add(new RatingFeedbackUploadTask("second"));
        queue.add(new RatingFeedbackUploadTask("third"));
        // The queue is first in, first out, so this drops "first".
        queue.remove();

        // a crash in the middle of an add leaves a record cut short at the end
        FileOutputStream out = new FileOutputStream(file, true);
        // The reopened queue must skip these appended bytes, not fail and not count a third entry.
        out.write(new byte[] {0, 0, 0, 50, 1, 2, 3});
        out.close();

        FileObjectQueue<SyncTask> reopened = new FileObjectQueue<SyncTask>(file, new SerializedConverter<SyncTask>());
        assertEquals(2, reopened.size());
        final List<String> replayed = new ArrayList<String>();
        // Nothing else runs before the check below, so setListener itself replays the current
        // entries through onAdd. onRemove is left empty.
        reopened.setListener(new ObjectQueue.Listener<SyncTask>() {
            @Override
            public void onAdd(ObjectQueue<SyncTask> q, SyncTask entry) {
                replayed.add(((RatingFeedbackUploadTask) entry).getComment());
            }

            @Override
            public void onRemove(ObjectQueue<SyncTask> q) {
            }
        });
        assertEquals(Arrays.asList("second", "third"), replayed);

        reopened.remove();
        // A third open shows that the remove above was written to the file, leaving only "third".
        reopened = new FileObjectQueue<SyncTask>(file, new SerializedConverter<SyncTask>());
        assertEquals(1, reopened.size());
        assertEquals("third", ((RatingFeedbackUploadTask) reopened.peek()).getComment());
    }
}
