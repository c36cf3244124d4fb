/*
 * Shows a short toast saying that a download has started, with the local-device location name
 * filled into the format string. Files.showItem posts it only outside picker mode.
 */
package com.bridato.syncdrive.android.ui.gui.views;

import android.widget.Toast;
import com.bridato.syncdrive.android.ui.R;

class Files$5 implements Runnable {
    final Files files;

    Files$5(Files files) {
        this.files = files;
    }

    @Override
    public void run() {
        String message = String.format(files.pagingActivity.getActivity2().getString(
                R.string.download_started_toast_format),
                files.pagingActivity.getActivity2().getString(R.string.local_device_location));

        Toast downloading = files.toastFactory.makeToastFromText(message,
                Toast.LENGTH_SHORT);
        downloading.show();
    }
}
