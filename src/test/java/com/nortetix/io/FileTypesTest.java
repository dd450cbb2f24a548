/*
 * Checks guessing a file type from its content and looking types up by file name or MIME type. One
 * helper writes alternating name and content pairs as ZIP entries in memory; the other feeds bytes
 * to the full-content guesser. Office formats are told apart by the part named in the ZIP's
 * content types entry, so the header-only guesser cannot decide them and throws a full-scan
 * exception.
 */
package com.nortetix.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;

class FileTypesTest {
    /**
     * Arguments come as name, content pairs; with none the result is an empty ZIP archive.
     */
    private static byte[] zip(String... namesAndContents) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream finishes the archive, so the bytes are taken only after the try
        // block.
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndContents[i]));
                out.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    private static FileType guess(byte[] content) throws IOException {
        return FileTypes.guessTypeFromContents(new ByteArrayInputStream(content));
    }

    @Test
    void guessesTypesFromTheirFirstBytes() throws IOException {
        // Each case supplies only a few leading bytes of a format.
        assertEquals(FileType.png, guess(new byte[]{-119, 'P', 'N', 'G', 13, 10}));
        assertEquals(FileType.pdf, guess("%PDF-1.4".getBytes(StandardCharsets.US_ASCII)));
        // TIFF is recognized in both byte orders.
        assertEquals(FileType.tiff, guess(new byte[]{'M', 'M', 0, 42, 0, 0}));
        assertEquals(FileType.tiff, guess(new byte[]{'I', 'I', 42, 0, 8, 0}));
        assertEquals(FileType.unknown, guess("hello".getBytes(StandardCharsets.US_ASCII)));
        // The doc case has zeros up to offset 512 and three marker bytes there, so the guesser
        // must read past the first 512 bytes.
        byte[] doc = new byte[600];
        doc[512] = (byte) 0xEC; doc[513] = (byte) 0xA5; doc[514] = (byte) 0xC1;
        assertEquals(FileType.doc, guess(doc));
    }

    @Test
    void officeDocumentsAndOtherZips() throws Exception {
        String types = "<Types><Override PartName=\"/%s\" ContentType=\"x\"/></Types>";
        assertEquals(FileType.docx, guess(zip("[Content_Types].xml", String.format(types, "word/document.xml"))));
        assertEquals(FileType.xlsx, guess(zip("[Content_Types].xml", String.format(types, "xl/workbook.xml"))));
        assertEquals(FileType.pptx, guess(zip("[Content_Types].xml", String.format(types, "ppt/presentation.xml"))));
        assertEquals(FileType.zip, guess(zip("META-INF/MANIFEST.MF", "Manifest-Version: 1.0\n")));
        // An archive with no entries is still a plain zip.
        assertEquals(FileType.zip, guess(zip()));
        byte[] docx = zip("[Content_Types].xml", String.format(types, "word/document.xml"));
        // Reading only the header of a buffered stream, the guesser throws instead of guessing
        // when the answer depends on the ZIP entries.
        assertThrows(FullScanNeededException.class,
                () -> FileTypes.guessTypeFromHeader(new BufferedInputStream(new ByteArrayInputStream(docx))));
    }

    @Test
    void looksUpByNameAndMimeType() {
        // Only the last extension counts and case is ignored; an unknown extension or a name
        // ending in a slash gives binary.
        assertEquals(FileType.gzip, FileType.fileTypeForFileName("backup.tar.gz"));
        assertEquals(FileType.jpeg, FileType.fileTypeForFileName("Photo.JPEG"));
        assertEquals(FileType.binary, FileType.fileTypeForFileName("notes.xyz"));
        assertEquals(FileType.binary, FileType.fileTypeForFileName("folder/"));
        assertEquals(FileType.gzip, FileType.fileTypeForMimeType("application/x-gzip"));
        // MIME lookup tolerates leading space, mixed case and parameters after the semicolon; null
        // gives unknown instead of throwing.
        assertEquals(FileType.html, FileType.fileTypeForMimeType(" Text/HTML; charset=UTF-8"));
        assertEquals(FileType.unknown, FileType.fileTypeForMimeType(null));
        assertEquals("gz", FileType.gzip.getPrimaryExtension());
    }
}
