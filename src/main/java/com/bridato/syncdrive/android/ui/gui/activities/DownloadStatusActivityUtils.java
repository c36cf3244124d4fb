/*
 * Builds the status texts for the download progress screen on top of the shared upload/download
 * status helper. It picks a one- or two-line battery format and a paused message depending on
 * whether download items exist, and turns raw byte counts into a transfer rate.
 * updateTransferredBytes keeps the previous byte count and time between calls, so it needs
 * successive calls to produce a rate, and getBitRate reads the last computed value. Both methods
 * are synchronized on the instance around that shared state.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import java.text.DecimalFormat;

import android.content.Context;
import android.content.res.Resources;

import com.bridato.syncdrive.android.model.IntentStrings;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.transport.DownloadDescriptionItemHolder;
import com.bridato.syncdrive.android.model.transport.DownloadQueue;
import com.bridato.syncdrive.android.model.transport.UploadQueue;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.ui.R;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DownloadStatusActivityUtils extends UploadDownloadStatusActivityUtils {

    @Inject
    public DownloadStatusActivityUtils(Log log, Context context,
            BaseActivityUtils baseUtils,
            UploadQueue uploadQueue,
            DownloadQueue downloadQueue,
            ApiConfigManager apiConfigManager,
            Resources resources,
            DownloadDescriptionItemHolder downloadItemHolder,
            IntentStrings intentStrings) {
        super(log, context, baseUtils, uploadQueue, downloadQueue, apiConfigManager, resources, downloadItemHolder, intentStrings);
    }

    @Override
    protected final int getBatteryFormatResId() {
        // Defaults to the two-line battery format and drops to the one-line format when there are
        // no download items, the same condition that picks the prefix in getPauseReasonText.
        int batteryFormatResId = R.string.settings_backup_pause_reason_battery_2_line_format;
        if (!hasDownloadItems()) {
            batteryFormatResId = R.string.settings_backup_pause_reason_battery_1_line_format;
        }
        return batteryFormatResId;
    }

    @Override
    protected final String getPauseReasonText() {
    	String pauseString;
    	if (hasDownloadItems()) {
    		pauseString = this.resources.getString(R.string.settings_download_status_paused_1_line_format);
    	} else {
    		pauseString = this.resources.getString(R.string.settings_download_status_paused_no_processing);
    	}
        // The reason bits are tested in this fixed order and only the first match is appended. For
        // example, a code of 0x102 hits the 2 bit first, so neither the low-battery text nor
        // setAdditionalTextBattery is used.
        if ((pauseReasonCode & 0x11) != 0) {
            pauseString += this.resources.getString(R.string.settings_backup_status_paused_roaming);
        } else if ((pauseReasonCode & 0x800) != 0) {
            pauseString += this.resources.getString(R.string.settings_transfer_status_paused_quota);
        } else if ((pauseReasonCode & 2) != 0) {
            pauseString += resources.getString(R.string.settings_backup_paused_wifi_only);
        } else if ((pauseReasonCode & 4) != 0) {
            pauseString += resources.getString(R.string.settings_backup_paused_wifi_off);
        } else if ((pauseReasonCode & 0x100) != 0) {
            pauseString += resources.getString(R.string.settings_backup_paused_low_battery_low_battery);
            setAdditionalTextBattery();
        } else if ((pauseReasonCode & 0x80) != 0) {
            pauseString += resources.getString(R.string.settings_backup_paused_low_battery_battery_saver_mode_on);
        } else if ((pauseReasonCode & 0x400) != 0) {
            pauseString += resources.getString(R.string.settings_backup_status_paused_storagefull);
        } else if (pauseReasonCode == 0) {
            // A zero code replaces the prefix entirely instead of appending to it.
            pauseString = this.resources.getString(R.string.backup_status_line_1_text_paused_end);
        } else {
            // Any other nonzero code, such as 0x8 alone, yields null rather than the bare prefix.
            return null;
        }
        return pauseString;
    }

    /** Bytes and time of the last transfer update, for the transfer rate. */
    private long lastBytes = -1;
    private long lastBytesTime;
    private String lastBitRate;

    @Override
    public final void updateProgress(int progress, String content, String remainingTime) {
        updatePercentProgress(progress, content, remainingTime);
    }

    @Override
    public final String getRemainingText() {
        return getDownloadRemainingTime();
    }

    /**
     * The transfer rate since the previous update, as "1.5 MB/s" (or KB/s), or null before two
     * updates.
     */
    public final synchronized String getBitRate() {
        return lastBitRate;
    }

    /**
     * The bytes transferred of the total; the remaining time shows the estimate, or the transfer
     * rate while there is none.
     */
    public final synchronized void updateTransferredBytes(long transferred, long total, String bitRate) {
        long now = System.currentTimeMillis();
        // A rate is computed only when there is a previous sample, the count grew and the clock
        // moved forward, which also keeps the divisor above zero. An unchanged count keeps the
        // previous rate.
        if (lastBytes >= 0 && transferred > lastBytes && now > lastBytesTime) {
            double bytesPerSecond = (transferred - lastBytes) * 1000.0 / (now - lastBytesTime);
            // Example: 2,097,152 new bytes over 1000 ms give 2,097,152 B/s, at least 1,048,576, so
            // the text is "2 MB/s". 512,000 bytes over 500 ms give 1,024,000 B/s, shown as "1000
            // KB/s".
            lastBitRate = bytesPerSecond >= 1048576
                    ? new DecimalFormat("#.#").format(bytesPerSecond / 1048576) + " MB/s"
                    : Math.round(bytesPerSecond / 1024) + " KB/s";
        } else if (transferred < lastBytes) {
            // A count below the previous one drops the old rate instead of computing a negative
            // one.
            lastBitRate = null;
        }
        lastBytes = transferred;
        lastBytesTime = now;
        // The remaining-time estimate wins. Without one, the computed rate, then the caller's
        // bitRate, is shown in its place.
        String remaining = getDownloadRemainingTime();
        updateProgress(transferred, total, remaining != null ? remaining
                : (lastBitRate != null ? lastBitRate : bitRate));
    }
}
