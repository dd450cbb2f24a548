package com.nortetix.io;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Some static utils for determining a file type from the uploaded file's contents.
 */
public class FileTypes {
    /**
     * The 512-byte offset of the doc signature plus its 4 bytes. Both stream methods mark and read
     * exactly this many bytes, so reset stays within the mark limit.
     */
    private static final int LONGEST_CHUNK_NEEDED = 516;
    private static final byte PNG_HEADER[] = new byte[]{-119, (byte) 80, (byte) 78, (byte) 71};
    private static final byte PDF_HEADER[] = new byte[]{(byte) 37, (byte) 80, (byte) 68, (byte) 70};
    private static final byte JPEG_HEADER[] = new byte[]{(byte) 255, (byte) 216, (byte) 255};
    private static final byte GIF_HEADER[] = new byte[]{(byte) 71, (byte) 73, (byte) 70, (byte) 56};
    private static final byte TIFF_BIGENDIAN[] = new byte[]{(byte) 77, (byte) 77, (byte) 0, (byte) 42}, TIFF_LITTLEENDIAN[] = new byte[]{(byte) 73, (byte) 73, (byte) 42, (byte) 0};
    private static final byte DOC_BIGENDIAN[] = new byte[]{(byte) 236, (byte) 165, (byte) 193, (byte) 0}, DOC_LITTLEENDIAN[] = new byte[]{(byte) 165, (byte) 236, (byte) 0, (byte) 193};
    private static final byte ZIP_ARCHIVE[] = new byte[]{(byte) 80, (byte) 75, (byte) 3, (byte) 4}, EMPTY_ZIP_ARCHIVE[] = new byte[]{(byte) 80, (byte) 75, (byte) 5, (byte) 6};

    /**
     * Use the contents of the first bytes of the file to determine the file type. A short future mark is needed.
     * If more than {@link #LONGEST_CHUNK_NEEDED} is required, {@link FullScanNeededException} is thrown.
     *
     * @param content The input stream. Will be reset to the mark in a finally block.
     * @return The detected file type if there seems to be only one possible file type with no further scanning needed, or unknown.
     * @throws IOException If there is an error reading the byte array from the given stream.
     */
    public static FileType guessTypeFromHeader(BufferedInputStream content) throws IOException, FullScanNeededException {
        // The mark limit equals the number of bytes read below. Reading further before reset could
        // invalidate the mark.
        content.mark(LONGEST_CHUNK_NEEDED);
        try {
            byte[] firstBytes = new byte[LONGEST_CHUNK_NEEDED];
            int byteCount = content.readNBytes(firstBytes, 0, LONGEST_CHUNK_NEEDED);
            FileType result = guessTypeFromHeader(firstBytes, byteCount);
            // Telling docx, xlsx or pptx apart from a plain zip needs archive entries beyond the
            // marked bytes, so the caller is told to scan further instead.
            if (result == FileType.zip) {
                throw new FullScanNeededException(FileType.zip);
            }
            return result;
        } finally {
            content.reset();
        }
    }

    /**
     * Use the first {@code byteCount} bytes of the array to determine the file type. No future mark is needed.
     * As zip archive parsing is impossible in this case, {@link FileType#zip} is
     * returned as indeterminate, but the file can't be further scanned.
     *
     * @param firstBytes The file bytes.
     * @param byteCount  The actual number of bytes in the array. Usually the length, but may be fewer if the file is shorter
     *                   than {@link #LONGEST_CHUNK_NEEDED} bytes.
     * @return {@link FileType#unknown} if the content could not be determined, or the detected type.
     */
    public static FileType guessTypeFromHeader(byte[] firstBytes, int byteCount) {
        // Signatures are tested only on leading bytes. Fewer than 3 bytes always gives unknown,
        // and the doc check at offset 512 runs only when all 516 bytes were read.
        if (byteCount >= 3) {
            if (Arrays.equals(Arrays.copyOf(firstBytes, 3), JPEG_HEADER)) {
                return FileType.jpeg;
            }
        }
        if (byteCount >= 4) {
            byte[] header = Arrays.copyOf(firstBytes, 4);
            if (Arrays.equals(header, PNG_HEADER)) {
                return FileType.png;
            } else if (Arrays.equals(header, PDF_HEADER)) {
                return FileType.pdf;
            } else if (Arrays.equals(header, GIF_HEADER)) {
                return FileType.gif;
            } else if (Arrays.equals(header, TIFF_BIGENDIAN) || Arrays.equals(header, TIFF_LITTLEENDIAN)) {
                return FileType.tiff;
            } else if (Arrays.equals(header, ZIP_ARCHIVE) || Arrays.equals(header, EMPTY_ZIP_ARCHIVE)) {
                return FileType.zip;
            }
        }
        if (byteCount >= LONGEST_CHUNK_NEEDED) {
            byte[] header = new byte[4];
            System.arraycopy(firstBytes, 512, header, 0, 4);
            if (Arrays.equals(header, DOC_BIGENDIAN) || Arrays.equals(header, DOC_LITTLEENDIAN)) {
                return FileType.doc;
            }
        }
        return FileType.unknown;
    }

    /**
     * Use the contents of the stream to determine the file type, possibly opening zip archives or other streams,
     * but closing the stream when it is completed.
     *
     * @param content The input stream.
     * @return The detected file type or unknown.
     * @throws IOException If there is an error reading the byte array from the given stream.
     */
    public static FileType guessTypeFromContents(InputStream content) throws IOException {
        try {
            // Wrapping reassigns content, so the outer finally closes the wrapper and with it the
            // caller's stream.
            if (!content.markSupported()) {
                content = new BufferedInputStream(content);
            }
            content.mark(LONGEST_CHUNK_NEEDED);
            try {
                byte[] firstBytes = new byte[LONGEST_CHUNK_NEEDED];
                int byteCount = content.readNBytes(firstBytes, 0, LONGEST_CHUNK_NEEDED);
                FileType result = guessTypeFromHeader(firstBytes, byteCount);
                if (result != FileType.zip) {
                    return result;
                }
            } finally {
                // Resetting here lets the ZipInputStream below start at byte 0 of the archive.
                // Non-zip results also leave the stream at its start before it is closed.
                content.reset();
            }
            return guessTypeFromZip(new ZipInputStream(new BufferedInputStream(content, 65536)));
        } finally {
            content.close();
        }
    }

    private static FileType guessTypeFromZip(ZipInputStream zipInputStream) throws IOException {
        // Only the first entry is inspected. An archive whose first entry is not
        // [Content_Types].xml, or that lists none of these parts, is reported as zip. docx is
        // tested first, so a listing with several of these parts yields docx.
        ZipEntry entry = zipInputStream.getNextEntry();
        if (entry != null && "[Content_Types].xml".equals(entry.getName())) {
            String textContents = IOUtils.inputStreamAsString(zipInputStream);
            if (textContents.contains("PartName=\"/word/document.xml\"")) {
                return FileType.docx;
            } else if (textContents.contains("PartName=\"/ppt/presentation.xml\"")) {
                return FileType.pptx;
            } else if (textContents.contains("PartName=\"/xl/workbook.xml\"")) {
                return FileType.xlsx;
            }
        }
        return FileType.zip;
    }
}
