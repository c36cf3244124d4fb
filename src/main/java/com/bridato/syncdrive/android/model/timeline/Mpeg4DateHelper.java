package com.bridato.syncdrive.android.model.timeline;

import com.bridato.syncdrive.android.model.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.inject.Inject;

import org.apache.commons.io.IOUtils;

/**
 * Not a singleton: earliestDate and atomCount persist across calls, so each instance should parse
 * one file only.
 */
public class Mpeg4DateHelper {

    private final Log log;

    private final SimpleDateFormat dateFormat;

    /**
     * This list contains the atom types for atoms that contain other atoms. We add this list here in order to reduce
     * the parsing to a minimum.
     */
    private final static List<String> containerAtoms = Arrays.asList("moov", "trak", "mdia", "minf", "udta", "stbl");

    /**
     * Earliest date found.
     */
    private long earliestDate = 0;

    /**
     * Number of atoms found. This value will be used to avoid entering into infinite loops.
     */
    private int atomCount = 0;

    /**
     * Maximum number of atoms to be parsed.
     */
    private final int maxAtomCount = 100;

    @Inject
    public Mpeg4DateHelper(Log log) {
        String pattern = "dd. MMMM yyyy HH:mm:ss";
        Locale locale = Locale.US;

        dateFormat = new SimpleDateFormat(pattern, locale);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.log = log;
    }

    /**
     * Throws IllegalArgumentException when no header atom yields a positive date, and IOException
     * when the file cannot be read.
     */
    public final long findEarliestValidDate(final String videoFilePath) throws IOException {
        log.debug("Mpeg4DateHelper", "findEarliestValidDate(%s)", videoFilePath);
        FileInputStream fi = null;
        try {
            fi = new FileInputStream(new File(videoFilePath));
            parseAtoms(fi.getChannel(), 0, 0);
        } finally {
            IOUtils.closeQuietly(fi);
        }

        if (earliestDate <= 0) {
            log.debug("Mpeg4DateHelper", "findEarliestValidDate: No valid date found");
            throw new IllegalArgumentException("No valid date found");
        }
        log.debug("Mpeg4DateHelper", "findEarliestValidDate: Earliest valid date found");
        return earliestDate;
    }

    /**
     * Parses the atoms read from the channel and updates earliestDate and atomCount with the header atoms found.
     * Parsing stops once maxAtomCount atoms were parsed. This method will be called recursively for each container
     * found.
     * 
     * @param channel File channel from which the atoms will be read.
     * @param depth The depth of recursion.
     * @param skipOffset Offset handed on to the containers found.
     * @throws IOException
     */
    private void parseAtoms(final FileChannel channel, int depth, long skipOffset) throws IOException {

        // byte buffers length sizes that vary depending on the type of atom to parse.
        final int LEN_4 = 4;
        final int LEN_8 = 8;
        final int LEN_16 = 16;

        byte[] atomTypeBytes = new byte[LEN_4];
        ByteBuffer atomHead = ByteBuffer.allocate(LEN_8);

        long position;
        long atomSize;
        String atomType;
        while ((channel.size() - channel.position()) > LEN_8) {
            position = channel.position();
            populateBuffer(channel, atomHead);
            atomSize = readUnsignedInt(atomHead);

            // A size of 0 ends the walk at this level.
            if (atomSize <= 0) {
                break;
            } else {
                atomType = readAtomType(atomHead, atomTypeBytes);
                if (containerAtoms.contains(atomType)) {
                    // We use a recursive call to parse each container.
                    parseAtoms(channel, depth + 1, ((position + skipOffset) + 8));
                } else {
                    ByteBuffer buf = ByteBuffer.allocate(LEN_16 + LEN_4);
                    // For mvhd, tkhd and mdhd, the 20 bytes read here are version (1), flags (3),
                    // then creation and modification times. The times take 4 bytes each in version
                    // 0, and 8 bytes each in version 1.
                    if (("mvhd".equals(atomType)) || ("tkhd".equals(atomType)) || ("mdhd".equals(atomType))) {
                        populateBuffer(channel, buf);
                        final int version = readUnsignedByte(buf);
                        int flags = (readUnsignedShort(buf) << 8) + toUnsignedByte(buf.get());
                        long creationTime;
                        long modificationTime;
                        if (version == 1) {
                            creationTime = readVersionedDate(buf);
                            modificationTime = readVersionedDate(buf);
                        } else {
                            creationTime = readUnsignedInt(buf);
                            modificationTime = readUnsignedInt(buf);
                        }
                        earliestDate = mergeEarliestDate(creationTime, earliestDate);
                        earliestDate = mergeEarliestDate(modificationTime, earliestDate);

                    }
                }
            }

            if (atomCount >= maxAtomCount) {
                break;
            } else {
                channel.position(position + atomSize);
                atomCount++;
            }
        }

    }

    private static void populateBuffer(FileChannel fileChannel, final ByteBuffer data) throws IOException {
        try {
            data.clear();
            fileChannel.read(data);
            data.rewind();
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException("error in populateBuffer");
        }
    }

    /**
     * Converts the seconds provided to milliseconds and compares the result with the current value for the earliest
     * date.
     * 
     * @param seconds Number of seconds elapsed since 1/1/1904 (Mp4 base date).
     * @param compareDate An already existing value to compare with.
     * @return Earliest value between seconds and compareDate values.
     */
    private long mergeEarliestDate(final long seconds, final long compareDate) {
        final long secondsThresholdMin = 0;

        long newCreationDate = 0L;
        try {
            newCreationDate = seconds;
            if (newCreationDate > secondsThresholdMin) {
                // 0x7c25b080 seconds lie between 1/1/1904 and 1/1/1970
                newCreationDate = (newCreationDate - 0x7c25b080L >= 0) ? newCreationDate - 0x7c25b080L
                        : newCreationDate;
                // date in milliseconds
                newCreationDate *= 1000L;
            } else {
                newCreationDate = 0L;
                throw new IllegalArgumentException("Invalid seconds value");
            }
            try {
                String date = dateFormat.format(newCreationDate);
                log.debug(Mpeg4DateHelper.class.getSimpleName(), "- date: %s", date);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (IllegalArgumentException e) {
        }

        // An invalid value must not replace an earlier valid date.
        if (newCreationDate == 0L) {
            return compareDate;
        }
        return (compareDate != 0L) ? Math.min(newCreationDate, compareDate) : newCreationDate;
    }

    private static int toUnsignedByte(byte b) {
        int c = b;
        return (c < 0) ? c + 256 : c;
    }

    private int readUnsignedByte(ByteBuffer buf) throws IOException {
        int value = 0;
        try {
            value = toUnsignedByte(buf.get());
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException("buffer read error");
        }
        return value;
    }

    private int readUnsignedShort(ByteBuffer buf) throws IOException {
        int value = 0;
        try {
            value += toUnsignedByte(buf.get()) << 8;
            value += toUnsignedByte(buf.get());
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException("buffer read error");
        }
        return value;
    }

    private static long readUnsignedInt(ByteBuffer buf) throws IOException {
        long value = 0;
        try {
            value = buf.getInt();
            // Adding 2^32 turns a negative int into an unsigned value. For example, -1 becomes
            // 4294967295.
            value = (value < 0) ? value + 4294967296L : value;
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException("buffer read error");
        }
        return value;
    }

    /**
     * Keeps a 64-bit time only when its high 32 bits are 0. Otherwise it returns 0, which
     * mergeEarliestDate ignores.
     */
    private long readVersionedDate(ByteBuffer buf) throws IOException {
        long a = readUnsignedInt(buf);
        long b = readUnsignedInt(buf);
        return (a == 0) ? b : 0;
    }

    private String readAtomType(ByteBuffer buf, byte[] atomTypeBytes) throws IOException {
        try {
            buf.get(atomTypeBytes);
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException("buffer read error");
        }
        return bytesToLatin1(atomTypeBytes);
    }

    /**
     * Latin-1 maps each byte to one character, so a 4-byte type always gives 4 characters.
     */
    private static String bytesToLatin1(byte[] bytes) {
        String ret = null;

        if (bytes != null) {
            try {
                ret = new String(bytes, "ISO-8859-1");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return ret == null ? "" : ret;
    }

}
