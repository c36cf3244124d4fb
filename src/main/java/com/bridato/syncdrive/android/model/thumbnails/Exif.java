/*
 * Reads a JPEG's rotation angle from its EXIF orientation tag and returns 0 when there is no tag
 * or the data is malformed. getOrientation walks the length-prefixed segments to the EXIF segment,
 * checks the byte-order header and then scans the first directory's entries. readUnsignedValue
 * decodes each 2- or 4-byte field in the byte order that header sets.
 */
package com.bridato.syncdrive.android.model.thumbnails;

import android.media.ExifInterface;

import com.bridato.syncdrive.android.model.util.Log;

/**
 * Retrieves EXIF orientation from JPEG images
 */
public class Exif {
    private final Log log;

    public Exif(Log log) {
        this.log = log;

    }

    /**
     * The byte-order word read at the header start and the directory offset read 4 bytes later
     * both lie inside these 8 bytes.
     */
    final static int TIFF_HEADER_LENGTH = 8;
    /**
     * Each entry holds its tag in its first 2 bytes and its value from byte 8.
     */
    final static int IFD_ENTRY_SIZE = 12;

    /**
     * Looks for orientation EXIF tag
     *
     * @param imageBytes
     *            JPEG image data
     * @return 0/90/180/270
     */
    public final int getOrientation(byte[] imageBytes) {
        int rotation = 0;
        if (imageBytes != null) {
            int i = 0;
            int size = 0;
            // Each pass needs a 0xFF prefix and room for the marker and a 2-byte length. Any other
            // byte ends the scan with size still 0, so 0 is returned.
            while (i + 3 < imageBytes.length && (imageBytes[i++] & 0xFF) == 0xFF) {
                int marker = imageBytes[i] & 0xFF;
                // i is not advanced, so the next pass reads this 0xFF as the prefix of the real
                // marker.
                if (marker == 0xFF) {
                    continue;
                }
                i++;
                // These two markers have no length field, so only the marker byte is skipped.
                if (marker == 0x01 || marker == 0xD8) {
                    continue;
                }
                // The search stops here and leaves size at 0.
                if (marker == 0xD9 || marker == 0xDA) {
                    break;
                }
                // Process the size to skip
                int skipSize = readUnsignedValue(imageBytes, i, 2, false);
                // The length counts its own 2 bytes, so a value under 2 is invalid, and the
                // segment must fit in the array. The identifier checks below need at least 8
                // bytes.
                if (skipSize < 2 || i + skipSize > imageBytes.length) {
                    log.error("Exif", "Invalid length");
                    return rotation;
                }
                // Skip non-exif markers
                if (marker != 0xE1 || skipSize < 8) {
                    i += skipSize;
                    continue;
                }
                // Skip if doesn't contain exif information
                if (readUnsignedValue(imageBytes, i + 2, 4, false) != 0x45786966) {
                    i += skipSize;
                    continue;
                }
                if (readUnsignedValue(imageBytes, i + 6, 2, false) != 0x0000) {
                    i += skipSize;
                    continue;
                }
                // Skip past EXIF header
                i += 8;
                // i now points at the header, and size counts the segment bytes after the
                // identifier. For example, a length of 100 leaves 92.
                size = skipSize - 8;
                break;
            }

            if (size > TIFF_HEADER_LENGTH) {
                int byteOrder = readUnsignedValue(imageBytes, i, 4, false);
                // Check if either big-endian or little-endian
                if (byteOrder != 0x49492A00 && byteOrder != 0x4D4D002A) {
                    log.error("Exif", "Invalid byte order");
                    return rotation;
                }
                boolean littleEndian = false;
                if (byteOrder == 0x49492A00) {
                    littleEndian = true;
                }
                // Move to first entry
                int offset = readUnsignedValue(imageBytes, i + 4, 4, littleEndian) + 2;
                // The stored offset is relative to the header start, and the +2 steps over the
                // entry count, which is read back at i - 2. An offset of 8, right after the
                // header, gives 10, the smallest value accepted. A 4-byte offset with its top bit
                // set reads as negative and is rejected.
                if (offset < 10 || offset > size) {
                    log.error("Exif", "Invalid offset");
                    return rotation;
                }
                i += offset;
                int entryCount = readUnsignedValue(imageBytes, i - 2, 2, littleEndian);
                size -= offset;
                // Stops at the declared count or when fewer than 12 segment bytes remain, so a
                // wrong count cannot read past the segment.
                while (entryCount-- > 0 && size >= IFD_ENTRY_SIZE) {
                    int tag = readUnsignedValue(imageBytes, i, 2, littleEndian);
                    // Only the first orientation entry is used. A value outside the four listed
                    // constants returns 0.
                    if (tag == 0x0112) {
                        int value = readUnsignedValue(imageBytes, i + 8, 2, littleEndian);
                        switch (value) {
                            case ExifInterface.ORIENTATION_NORMAL:
                                return 0;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                return 180;
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                return 90;
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                return 270;
                        }
                        return rotation;
                    }
                    i += IFD_ENTRY_SIZE;
                    size -= IFD_ENTRY_SIZE;
                }
            }
        }
        return rotation;
    }

    // Retrieves one unsigned value from byteArray.
    // length = 2 (unsigned short) or 4 (unsigned int)
    private static int readUnsignedValue(byte[] byteArr, int ofs, int length, boolean littleEndian) {
        // Bytes are shifted in most significant first, so little-endian starts at the last byte
        // and walks backwards. Bytes 0x12 0x34 give 0x1234 big-endian and 0x3412 little-endian. A
        // 4-byte value with its top bit set comes out negative.
        int i = 0;
        int index;
        int step;
        if (littleEndian) {
            index = ofs + length - 1;
            step = -1;
        } else {
            index = ofs;
            step = 1;
        }

        while (length-- > 0) {
            i = (i << 8) | (byteArr[index] & 0xFF);
            index += step;
        }
        return i;
    }
}
