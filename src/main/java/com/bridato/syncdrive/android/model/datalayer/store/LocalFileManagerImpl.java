/*
 * Streams a remote file's content into a local file through a random-access writer, keeping
 * per-download state so an interrupted transfer can continue where it stopped. saveFile reads 32
 * KiB chunks, reports progress through the caller's status object and callback, and records the
 * written count in downloadedBytes, which a later resumable call uses as its seek position.
 * pauseDownload, resumeDownload and cancelDownload coordinate with the read loop through volatile
 * flags and this object's monitor, and reset clears the state before reuse.
 */
package com.bridato.syncdrive.android.model.datalayer.store;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.android.os.Build;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.Storage;
import com.bridato.syncdrive.android.model.configuration.storage.HandsetStorageHandler;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.FileContentInfo;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.store.exceptions.LocalFileException;
import com.bridato.syncdrive.android.model.manager.dto.FileCacheInfo;
import com.bridato.syncdrive.android.model.transport.FileTask$Callback;
import com.bridato.syncdrive.android.model.util.DataStorage;
import com.bridato.syncdrive.android.model.util.FileOutputStream;
import com.bridato.syncdrive.android.model.util.FileOutputStreamFactory;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.RandomAccessFile;
import com.bridato.syncdrive.android.model.util.RandomAccessFileFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.ConcurrentModificationException;

import javax.inject.Inject;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Holds the state of one download at a time; counters and flags carry over between saveFile calls,
 * so a retry continues the same transfer until reset clears them.
 */
public class LocalFileManagerImpl implements LocalFileManager {

    private static final String LOG_TAG = "datalayer.store.LocalFileManagerImpl";

    private final Log log;

    private final DataStorage dataStorage;

    private final Storage storage;

    private final FileOutputStreamFactory outputStreamFactory;

    private final ApiConfigManager apiConfigManager;

    private final RandomAccessFileFactory randomAccessFileFactory;
    /**
     * Replaced by the status argument of each saveFile call; the cast makes any other Status
     * implementation fail with ClassCastException.
     */
    private LocalFileManagerImpl$DownloadStatus downloadStatus = null;
    private volatile boolean paused = false;
    private volatile boolean cancelled = false;
    /**
     * Taken from fileContentInfo.isConsumed() on every saveFile call; it decides whether the
     * stored byte count is kept as a seek position and mirrored into offset.
     */
    private boolean resumable;
    public long offset = 0;
    public long availableBytes = 0;
    public long totalBytes = 0;
    /**
     * Bytes of the current file written so far; it survives a short or failed saveFile so the next
     * resumable call seeks past them, and drops to 0 once the full size is reached.
     */
    public long downloadedBytes = 0;
    private String filePath;
    private int downloadState = 0;
    private boolean partialFlag;
    /**
     * Set at the start of saveFile and cleared only by reset, not when saveFile returns.
     */
    private volatile boolean saving;
    /**
     * Fixed at construction from the platform release; when true, a resumable download starting at
     * byte 0 first fills the file with zeros to its full size.
     */
    private final boolean allocateSpace;

    @Inject
    public LocalFileManagerImpl(Build build, Log log, DataStorage dataStorage, Storage storage,
            FileOutputStreamFactory outputStreamFactory,
            RandomAccessFileFactory randomAccessFileFactory, ApiConfigManager apiConfigManager) {
        // Numeric comparison of the dotted parts: "2.2" sorts below "2.2.1", and "10" above it.
        this.allocateSpace =
                compareRelease(Build.getVersion().getRelease(), "2.2.1") < 0;
        this.log = log;
        this.dataStorage = dataStorage;
        this.storage = storage;
        this.outputStreamFactory = outputStreamFactory;
        this.randomAccessFileFactory = randomAccessFileFactory;
        this.apiConfigManager = apiConfigManager;
    }

    /**
     * Compares dotted releases part by part, padding the shorter with zeros: "2.1-update1" against
     * "2.2.1" becomes 2,1,0 against 2,2,1 and returns -1 at the second part.
     */
    private static int compareRelease(String release, String target) {
        String[] a = release.split("\\.");
        String[] b = target.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? leadingNumber(a[i]) : 0;
            int y = i < b.length ? leadingNumber(b[i]) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    /**
     * Reads the leading digits and stops at the first non-digit, so "3rc" gives 3 and a
     * letter-first part gives 0; digits stop once the value reaches 100000, so "1234567" yields
     * 123456.
     */
    private static int leadingNumber(String part) {
        int n = 0;
        for (int i = 0; i < part.length() && Character.isDigit(part.charAt(i)) && n < 100000; i++) {
            n = n * 10 + (part.charAt(i) - '0');
        }
        return n;
    }

    @Override
    public final synchronized int getDownloadState() {
        return downloadState;
    }

    @Override
    public final synchronized void setDownloadState(int downloadState) {
        this.downloadState = downloadState;
    }

    @Override
    public final int getMaxRetries() {
        return 2;
    }

    /**
     * Waits without checking paused, so it has to be waiting already when resumeDownload or
     * cancelDownload calls notify; an earlier notify does not release it.
     */
    @Override
    public final void waitUntilNotified() {
        try {
            log.debug(LOG_TAG, "waitUntilNotified()...");
            synchronized (this) {
                // Only resumeDownload or cancelDownload wake this; an interrupt ends the wait
                // and is logged without being rethrown.
                wait();
            }
            log.debug(LOG_TAG, "waitUntilNotified(): go");
        } catch (InterruptedException e) {
            log.debug(LOG_TAG,
                    "waitUntilNotified(): InterruptedException");
            e.printStackTrace();
        }
    }

    /**
     * Returns the written file's path, or null after a cancel or when no file was generated; an
     * already complete file returns at once, otherwise writing starts at downloadedBytes and
     * stream or file errors surface as LocalFileException.
     */
    @Override
    public final Path saveFile(boolean partialFlag, RemoteFileManager.Status status, FileContentInfo fileContentInfo,
            String fileName, FileTask$Callback<Path> callback, java.io.File[] dest) throws LocalFileException, ModelException {

        saving = true;
        log.debug(LOG_TAG,
                "> saveFile(), this=%s, ALLOCATE_FILE_SPACE = %b", this, allocateSpace);
        if (downloadStatus != status) {
            downloadStatus = (LocalFileManagerImpl$DownloadStatus) status;
        }
        resumable = fileContentInfo.isConsumed();
        this.partialFlag = partialFlag;
        // A cancel still pending from before this call returns null before dest[0] is assigned.
        if (cancelled) {
            log.debug(LOG_TAG, "< saveFile(): null");
            return null;
        }
        if (resumable) {
            offset = downloadedBytes;
        }

        // When generateFile returns null, dest[0] is null, nothing is read or written and the
        // method returns null.
        java.io.File file =
                dataStorage.generateFile(LOG_TAG, fileContentInfo.getName(),
                        fileName, false);
        FileOutputStream openFileOutputStream = null;
        dest[0] = file;

        if (null != file) {
            filePath = file.getAbsolutePath();

            if (resumable && !filePath.contains(storage
                    .getExternalStorageFile(LOG_TAG,
                            HandsetStorageHandler.DetectionReason.READ_WRITE_ACCESS).getAbsolutePath())) {
                dataStorage.unlockDownloadStorage();
            }

            // A file whose stored count equals the content size counts as done: with size 1000 and
            // downloadedBytes 1000, progress reports 1000 of 1000, the count is cleared and the
            // path returned unread.
            if (file.exists()) {
                if ((downloadedBytes != 0)
                        && (downloadedBytes == fileContentInfo.getContentType().getSize())) {
                    long available = fileContentInfo.getContentType().getSize();
                    if (resumable) {
                        offset = available;
                        availableBytes = available;
                    }
                    totalBytes = available;
                    downloadStatus.bytesTransferred = available;
                    downloadStatus.totalBytes = available;
                    callback.onProgressChange(downloadStatus);
                    this.setDownloadedBytes(0);
                    String output = file.getAbsolutePath();
                    log.debug(LOG_TAG, "< saveFile(): %s", output);
                    return new Path(output);
                }
            }

            // One 32 KiB buffer serves both the zero fill, which runs before any read so the
            // buffer still holds zeros, and every stream read.
            InputStream inputStream = fileContentInfo.getContentStream();
            RandomAccessFile randomAccessFile = null;
            final int bufferLength = 32768;
            byte[] buf = new byte[bufferLength];
            try {
                if (!file.exists()) {
                    log.debug(LOG_TAG,
                            "file does not exist, creatin a new one");
                    file.createNewFile();
                } else
                    log.debug(LOG_TAG, "file already exists");

                long available = fileContentInfo.getContentType().getSize();

                log.debug(LOG_TAG,
                        "available = %d, getSum() = %d", available, downloadedBytes);

                if (downloadedBytes == 0) {
                    availableBytes = available;
                    totalBytes = available;
                }

                // Writes the full size in buffer-sized blocks with a shortened last one: 70000
                // bytes become 32768, 32768 and 4464; the append flag is always false because
                // downloadedBytes is 0 here.
                if (allocateSpace) {
                    if (resumable) {
                        if (downloadedBytes == 0) {
                            openFileOutputStream =
                                    outputStreamFactory.openAppendFileStream(file,
                                            downloadedBytes > 0);
                            long sum = 0;
                            log.debug(LOG_TAG,
                                    "filling the file with garbage");
                            while (sum < available) {
                                final long maxOverhang = available - sum;
                                if (maxOverhang >= bufferLength) {
                                    openFileOutputStream.write(buf);
                                    sum += buf.length;
                                } else {
                                    openFileOutputStream.write(buf, 0, (int) (maxOverhang));
                                    sum += maxOverhang;
                                }
                            }
                            openFileOutputStream.close();
                            openFileOutputStream = null;
                        }
                    }
                }

                randomAccessFile = randomAccessFileFactory.open(file, "rw");
                // Without resumable content the transfer restarts at byte 0 and overwrites what an
                // earlier attempt wrote.
                if (!resumable) {
                    this.setDownloadedBytes(0);
                }
                long sum = downloadedBytes;
                // Writing starts at the stored byte count, which is what continues a partial file
                // after a retry of a resumable download; otherwise it starts at 0.
                randomAccessFile.seek(sum);
                int bytesRead = -1;
                log.debug(LOG_TAG, "entering 'while' loop");
                // Progress is reported before each read, and the pause check comes after it, so a
                // chunk read just before a pause is written only after resume.
                do {
                    downloadStatus.bytesTransferred = sum;
                    downloadStatus.totalBytes = available;
                    callback.onProgressChange(downloadStatus);

                    try {
                        bytesRead = inputStream.read(buf);
                    } catch (IOException e1) {
                        log.errorWithThrowable(LOG_TAG,
                                "IOException: %s", e1);
                        e1.printStackTrace();
                        throw e1;
                    }

                    // Waits on this monitor until resumeDownload or cancelDownload notifies; an
                    // interrupt leaves the wait even with paused still true, and the chunk is
                    // written.
                    synchronized (this) {
                        while (paused) {
                            try {
                                wait();
                            } catch (InterruptedException e) {
                                break;
                            }
                        }
                    }

                    // The partial file is deleted and file, dest[0] and randomAccessFile are
                    // nulled, so the method returns null and the finally block skips the close.
                    if (cancelled) {
                        log.warning(LOG_TAG, "cancelled");
                        randomAccessFile.close();
                        file.delete();
                        file = null;
                        dest[0] = null;
                        randomAccessFile = null;
                        break;
                    }
                    // A zero-length read loops again and repeats the progress callback, since the
                    // loop condition is constant true.
                    if (bytesRead == 0) {
                        log.debug(LOG_TAG, "bytesRead==0, continuing loop");
                        continue;
                    }
                    if (bytesRead < 0) {
                        log.debug(LOG_TAG,
                                "EOF(bytesRead==-1), breaking loop");
                        break;
                    }

                    log.debug(LOG_TAG,
                            "bytesRead==%d, continuing loop", bytesRead);

                    randomAccessFile.write(buf, 0, bytesRead);

                    // setDownloadedBytes also moves offset to the new count when the content is
                    // resumable.
                    sum = downloadedBytes + bytesRead;
                    this.setDownloadedBytes(sum);

                } while (true);
                log.debug(LOG_TAG, "after 'while' loop");
                // This report includes the last chunk, which the in-loop report before each read
                // never covers.
                downloadStatus.bytesTransferred = sum;
                downloadStatus.totalBytes = available;
                callback.onProgressChange(downloadStatus);

                if (randomAccessFile != null) {
                    randomAccessFile.close();
                }

                log.debug(LOG_TAG,
                        "after 'while' loop: available = %d, sum = %d", available, sum);

                // A short stream keeps its count for a retry: size 1000 ending at 600 leaves 600
                // as the next seek position; a full transfer clears it and, if resumable, sets
                // offset to the size.
                if (available > downloadedBytes) {
                    this.setDownloadedBytes(sum);
                    log.debug(LOG_TAG,
                            "part of file is missing, available: %d, sum: %d", available, sum);
                } else {
                    this.setDownloadedBytes(0);
                    if (resumable) {
                        offset = available;
                    }
                    log.debug(LOG_TAG,
                            "sum 0 file downloaded successfully");
                }
            } catch (ConcurrentModificationException e) {
                log.error(LOG_TAG, "ConcurrentModificationException: %s",
                        e.getMessage());
                throw new LocalFileException("ERROR_002_LCL_FILE", e.getMessage());
            } catch (SecurityException e) {
                log.error(LOG_TAG, "SecurityException: %s", e.getMessage());
                throw new LocalFileException("ERROR_002_LCL_FILE", e.getMessage());
            } catch (SocketTimeoutException e) {
                log.error(LOG_TAG,
                        "SocketTimeoutException: %s", e.getMessage());
                throw new LocalFileException(("ERROR_002_LCL_FILE"), e.getMessage());
            } catch (IOException e) {
                log.error(LOG_TAG, "I/O Exception: %s", e.getMessage());
                throw new LocalFileException(("ERROR_002_LCL_FILE"), e.getMessage());
            } finally {
                try {
                    log.debug(LOG_TAG, "finally block, shutdown");
                    try {
                        HttpRequestBase fileContentInfoRequest = fileContentInfo.getRequest();
                        if (fileContentInfoRequest != null && !fileContentInfoRequest.isAborted()) {
                            fileContentInfoRequest.abort();
                        } else {
                            log.warning(LOG_TAG,
                                    "fileContentInfo.getHttpRequest(): null or aborted");
                        }
                    } catch (Exception e) {
                        String message = e.getMessage();
                        if (message == null) {
                            message = "No error message attached";
                        }
                        log.debug(LOG_TAG, message);
                        e.printStackTrace();
                    }

                    log.debug(LOG_TAG,
                            "finally block, end of shutdown");
                    IOUtils.closeQuietly(inputStream);
                    IOUtils.closeQuietly(openFileOutputStream);
                    log.debug(LOG_TAG,
                            "finally block, net stream closed");
                    if (randomAccessFile != null) {
                        randomAccessFile.close();
                    }
                    log.debug(LOG_TAG,
                            "end of finally block");
                } catch (IOException ioe) {
                    log.debug(LOG_TAG, "stream is closed");
                }
            }
        }

        if (null != file) {
            String output = file.getAbsolutePath();
            log.debug(LOG_TAG, "< saveFile(): %s", output);
            return new Path(output);
        } else {
            log.debug(LOG_TAG, "< saveFile(): null");
            return null;
        }
    }

    @Override
    public final boolean isPaused() {
        // A pause counts only while saveFile is running.
        return paused && saving;
    }

    /**
     * The loop sees the flag only after its current read returns, so a blocked read delays the
     * pause.
     */
    @Override
    public final void pauseDownload() {
        log.debug(LOG_TAG, "pauseDownload()");
        setDownloadState(0);
        synchronized (this) {
            paused = true;
        }
    }

    @Override
    public final void resumeDownload() {
        log.debug(LOG_TAG, "resumeDownload()");
        synchronized (this) {
            if (paused) {
                // notify wakes one waiter, so only one of saveFile and waitUntilNotified resumes
                // per call.
                notify();
                paused = false;
            }
        }
    }

    @Override
    public final void cancelDownload() {
        synchronized (this) {
            log.debug(LOG_TAG, "cancelDownload()");
            // cancelled stays set until reset, so every later saveFile returns null.
            cancelled = true;
            synchronized (this) {
                notify();
            }
            // Clearing paused while still holding the monitor means a woken saveFile finds it
            // false on reacquiring, leaves its wait loop and then sees cancelled.
            paused = false;
        }
    }

    /**
     * True when contentLength is below the configured KB limit in bytes: a 500 KB limit gives
     * 512000, so 100000 yields true and 512000 false.
     */
    @Override
    public final boolean isBelowMinimumSpace(long contentLength) {
        boolean startFlow = false;

        long maxLimit = apiConfigManager.getSizeLimitKb();
        maxLimit = maxLimit * 1024;

        if ((contentLength - maxLimit) >= 0) {
            startFlow = true;
        }

        return ((!startFlow));
    }

    @Override
    public final Boolean checkWriteAccess(long size) {
        return dataStorage.chooseStorageWithAvailableSpace(LOG_TAG,
                HandsetStorageHandler.DetectionReason.READ_WRITE_ACCESS, size);
    }

    @Override
    public final String getFilePath() {
        return filePath;
    }

    @Override
    public final boolean fileExists(String path) {
        File f = new File(path);
        return f.exists();
    }

    @Override
    public final boolean isFileComplete(FileCacheInfo fileCacheInfo) {
        File f = new File(fileCacheInfo.getPath());
        return f.exists() && f.length() == fileCacheInfo.getSize();
    }

    @Override
    public final long getDownloadedBytes() {
        return downloadedBytes;
    }

    /**
     * offset follows only nonzero counts of resumable content, so clearing the count to 0 leaves
     * offset at its prior value, such as the full size.
     */
    private void setDownloadedBytes(long sum) {
        this.downloadedBytes = sum;
        if ((sum != 0) && (resumable)) {
            this.offset = sum;
        }
    }

    @Override
    public final void setOffset(long offset) {
        this.offset = offset;
    }

    @Override
    public final long getAvailableBytes() {
        return availableBytes;
    }

    @Override
    public final long getTotalBytes() {
        return totalBytes;
    }

    /**
     * Clears counters, flags and the file path for a new download; downloadStatus and partialFlag
     * stay, and downloadState clears only when includeStatus is true.
     */
    @Override
    public final void reset(boolean includeStatus) {
        offset = 0;
        availableBytes = 0;
        totalBytes = 0;
        downloadedBytes = 0;
        paused = false;
        cancelled = false;
        saving = false;
        filePath = null;
        resumable = false;
        if (includeStatus) {
            downloadState = 0;
        }
    }
}
