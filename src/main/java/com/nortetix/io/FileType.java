package com.nortetix.io;

import com.nortetix.shared.StringUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The file types that this program is willing to work with.
 */
public enum FileType {
    /**
     * Both lookups return the first constant in declaration order. So "application/font-sfnt" maps
     * to outlinefont, whose trailing space the constructor trims, rather than truetypefont.
     * Likewise "application/java-archive" maps to jar and "application/x-filemaker" to fp7.
     * Because unknown claims "dat", a file named "x.dat" maps to unknown, not binary.
     */
    unknown("application/unknown", "dat"),
    binary("application/octet-stream", "bin", "exe"),
    png("image/png", true, "png"),
    jpeg("image/jpeg", true, "jpg", "jpeg"),
    gif("image/gif", true, "gif"),
    tiff("image/tiff", "tif", "tiff"),

    mpeg4audio("audio/mp4", true, "m4a"),
    mpeg4video("video/mp4", true, "mp4"),
    mpegVideo("video/mpeg", true, "mpeg"),
    mpeg3(new String[]{"audio/mp3", "audio/mpeg"}, true, "mp3"),
    mov("video/quicktime", true, "mov"),

    html("text/html", "htm", "html"),
    css("text/css", "css"),
    scss("text/x-scss", "scss"),
    javascript("application/javascript", "js"),
    plaintext("text/plain", "txt"),
    json("application/json", "json"),
    map("application/x-navimap","map"),
    markdown("text/markdown","md"),
    csv("text/csv", "csv"),

    pdf("application/pdf", "pdf"),

    doc("application/msword", "doc"),
    docx("application/vnd.openxmlformats-officedocument.wordprocessingml.document", true, "docx", "docm", "dotx", "dotm"),
    xlsx("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", true, "xlsx"),
    pptx("application/vnd.openxmlformats-officedocument.presentationml.presentation", true, "pptx"),

    fp7("application/x-filemaker", "fp7"),
    fmp12("application/x-filemaker", "fmp12"),

    zip("application/zip", true, "zip"),
    gzip(new String[]{"application/gzip", "application/x-gzip"}, true, "gz"),
    jar("application/java-archive", true, "jar"),
    war("application/java-archive", true, "war"),
    rar("application/x-compressed", true, "rar"),

    opentypefont("application/vnd.ms-fontobject", "eot"),
    outlinefont("application/font-sfnt ", "otf"),
    svg("image/svg+xml", "svg"),
    truetypefont("application/font-sfnt", "ttf"),
    woff("application/font-woff", "woff"),
    woff2("font/woff2", "woff2");

    private static final Logger log = Logger.getLogger(FileType.class.getName());
    private final List<String> mimeTypes, extensions;
    private final boolean compressed;

    /**
     * Create file type constant for an uncompressed file type.
     * @param mimeType The standard mime type to recognize
     * @param extensions The standard extensions used for this file type
     */
    FileType(String mimeType, String... extensions) {
        this(mimeType, false, extensions);
    }

    /**
     * Create a file type with the specified attributes and the default extension.
     * @param mimeType The mime type, in lower case.
     * @param compressed True if the file type is already compressed, false if it's not.
     * @param extensions The recognized extensions for this file type.
     */
    FileType(String mimeType, boolean compressed, String... extensions) {
        // Stored lower-cased and trimmed so that fileTypeForMimeType, which lower-cases and trims
        // its input, can match with contains.
        this.mimeTypes = Collections.singletonList(mimeType.toLowerCase().trim());
        this.compressed = compressed;
        // Extensions are compared exactly as given, so they must stay lower case to match the
        // lower-cased suffix in fileTypeForFileName.
        this.extensions = Arrays.asList(extensions);
    }

    /**
     * Create a file type with the specified attributes and the default extension.
     * @param mimeTypes All the recognized mime types for this file type, in lower case, with the default in mimeTypes[0].
     * @param compressed True if the file type is already compressed, false if it's not.
     * @param extensions The recognized extensions for this file type.
     */
    FileType(String[] mimeTypes, boolean compressed, String... extensions) {
        this.mimeTypes = Arrays.stream(mimeTypes).map(eachType -> eachType.toLowerCase().trim()).collect(Collectors.toList());
        this.compressed = compressed;
        this.extensions = Arrays.asList(extensions);
    }

    /**
     * Every file type has a single "primary" extension, the first of its recognized extensions.
     * @return the single preferred extension
     */
    public String getPrimaryExtension() {
        // Every constant lists at least one extension, so this never fails on an empty list.
        return extensions.get(0);
    }

    /**
     * This is the standard mime type for the given type.
     * @return the preferred mime type for this file type.
     */
    public String getMimeType() {
        // For gzip and mpeg3 this is the first entry of the array constructor's list.
        return mimeTypes.get(0);
    }

    /**
     * Get an enum type from a file whose file extension is known, or else return {@link FileType#binary}.
     *
     * @return one of the allowed types in this enum if the extension is known and supported,
     * but never null.
     */
    public @NotNull
    static FileType fileTypeForFileName(String filename) {
        if (!filename.endsWith("/")) {
            // Only the text after the last '.' counts, so "a.tar.gz" gives "gz" (gzip). A name
            // with no '.' is compared whole, so "README" falls through to binary. A name ending in
            // "/" returns binary without logging.
            String suffix = filename.substring(filename.lastIndexOf('.') + 1).toLowerCase();
            for (FileType fileType : values()) {
                if (fileType.extensions.contains(suffix)) {
                    return fileType;
                }
            }
            log.info("Could not determine file type for '" + filename + "'; will use binary");
        }
        return binary;
    }

    /**
     * Get an enum type from a mime type, or else return {@link FileType#unknown}.
     *
     * @param mimeType The type to map to a pre-defined file type
     * @return one of the allowed types in this enum if the mime type is known and supported,
     * but never null.
     */
    public @NotNull
    static FileType fileTypeForMimeType(@Nullable String mimeType) {
        if (!StringUtils.isEmpty(mimeType, true)) {
            String compareTo = StringUtils.textBefore(mimeType.toLowerCase().trim(), ";", true);
            for (FileType value : FileType.values()) {
                if (value.mimeTypes.contains(compareTo)) {
                    return value;
                }
            }
        }
        return FileType.unknown;
    }

    /**
     * Returns true if this is a compressed formtat.
     * @return true if this is a compressed formtat.
     */
    public boolean isCompressed() {
        return compressed;
    }
}
