/*
 * Accumulates timing and byte totals for an upload session and turns them into an estimate of
 * seconds remaining. Callers call reset() at the start of a session and feed running totals
 * through the add methods while chunks are sent. They call updateEstimate() on each progress
 * event, and it recomputes at most once every 4 seconds unless no positive estimate exists yet.
 * The active flag is volatile so that stop() and isActive() can be called from different threads.
 */
package com.bridato.syncdrive.android.model.transport;

import com.bridato.syncdrive.android.model.util.Log;

public class SessionTransferData {

    private long lastUpdateTime = 0;

    private long totalEstimate = -1;

    private long elapsedTime = -1;

    private long remainingTime = -1;

    private long startTime = -1;

    private long existingCallTime = 0;

    private long realTransferTime = 0;

    private long idleTime = 0;

    private long realUploadedSize = 0L;

    private volatile boolean active = false;

    public final long getRemainingTime() {
        return remainingTime;
    }

    public final void addExistingCallTime(long time) {
        existingCallTime += time;
    }

    public final void addIdleTime(long time) {
        idleTime += time;
    }

    public final void addRealUploadedSize(long size) {
        realUploadedSize += size;
    }

    public final void addRealTransferTime(long time) {
        realTransferTime += time;
    }

    /**
     * Marks the session active and clears every counter; the new startTime is what elapsedTime is
     * later measured against.
     */
    public final void reset() {
        active = true;
        lastUpdateTime = 0;
        totalEstimate = -1;
        elapsedTime = -1;
        remainingTime = -1;
        existingCallTime = 0;
        realTransferTime = 0;
        idleTime = 0;
        realUploadedSize = 0;
        startTime = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        // A -1 in any of the three fields means no estimate has been computed since reset().
        if (totalEstimate == -1 || elapsedTime == -1 || remainingTime == -1 ) return "N/A";
        else {
            return String.format("remainingTime: %ds, elapsedTime: %ds, totalEstimate: %ds, existingCallTime: %ds, realTransferTime: %ds, idleTime: %ds",
                    remainingTime,elapsedTime, totalEstimate, existingCallTime / 1000,realTransferTime, idleTime);
        }
    }

    /**
     * True only once a recomputation has run at least one whole second after reset() and has
     * produced a non-negative remaining time.
     */
    public final boolean hasEstimate() {
        return elapsedTime > 0 && remainingTime >= 0;
    }

    public final boolean isActive() {
        return active;
    }

    public final void stop() {
        active = false;
    }

    public final void updateEstimate(Log log, int chunkNo, int totalChunkNo, long uploadedCurrentFileSize, long startByteIndex, long filesize, long existingTransferTime) {
        long now = System.currentTimeMillis();
        // lastUpdateTime starts at 0, so the first call always recomputes; a zero or negative
        // remainingTime also bypasses the 4-second throttle.
        if (now - lastUpdateTime >= 4000 || remainingTime <= 0) {
            elapsedTime = (now - startTime) / 1000;
            if (elapsedTime <= -1) {
                elapsedTime = -1;
            }

            long uploadTime = realTransferTime + existingTransferTime;
            if (uploadTime > 0) {
                // Throughput counts bytes of the current file plus bytes added through
                // addRealUploadedSize, over transfer time recorded here and passed in.
                double avg = (double) (uploadedCurrentFileSize + realUploadedSize) / uploadTime;
                // Per-chunk call overhead for the chunks still to send, plus the remaining bytes
                // over the measured throughput. Example: existingCallTime 8000, chunkNo 2,
                // totalChunkNo 5 gives 4*3=12; 400000 bytes over uploadTime 2000 gives avg 200;
                // 900000 bytes left gives 4500, so remainingTime is 4512.
                remainingTime = (long) (((double) existingCallTime / (1000 * (chunkNo > 0 ? chunkNo : 1)))*(totalChunkNo - chunkNo)) +
                        (long)((filesize - startByteIndex - uploadedCurrentFileSize) / avg);
                if (log != null) {
                    log.debug("SessionTransferData", "getSessionUploadData, bytesPerSec: %.2f, remainingSize: %d, uploadedCurrentFileSize: %d, realUploadedSize: %d",
                            avg, (filesize - startByteIndex), uploadedCurrentFileSize, realUploadedSize);
                }
            } else {
                // With no transfer time recorded, the byte rate is derived from average call time
                // and clamped to 221184..1048576. Example: existingCallTime 20000, chunkNo 4,
                // totalChunkNo 10 gives avg 5.0 and 30, and 409600/5=81920 is raised to 221184, so
                // 2211840 bytes left adds 10, giving 40.
                double avg = ((double) existingCallTime/(1000*chunkNo)); //avg(sec/chunckSize);
                remainingTime = (long)(avg*(totalChunkNo - chunkNo)) +
                        (long)((filesize - startByteIndex - uploadedCurrentFileSize)/
                                Math.max(Math.min(((double)204800*2)/avg,1024*1024), 1024*216));
            }
            totalEstimate = elapsedTime + remainingTime;
            lastUpdateTime = now;
            if (log != null) {
                log.debug("SessionTransferData", "SessionTransferData, %s", this.toString());
            }
        }
    }
}
