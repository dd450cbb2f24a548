package com.nortetix.fmkit.types;

import com.nortetix.fmkit.JackOutputStream;
import com.nortetix.fmkit.PluginContext;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * A FileMaker container value: a file name and one stream of data with its four-character type (e.g. PNGf).
 * Sent as CONTAINER, the file name, the stream type, an int length and the data.
 */
public class FMBinary extends FMType {
    private final String filename;
    private final String streamType;
    private final byte[] data;

    public FMBinary(String filename, String streamType, byte[] data) {
        this.filename = filename;
        this.streamType = streamType;
        this.data = data;
    }

    /**
     * The image as a PNG container named filename.
     */
    public static FMBinary fmBinaryForImage(BufferedImage image, String filename, PluginContext context) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The whole PNG is encoded into memory and held as one byte array.
        ImageIO.write(image, "png", png);
        return new FMBinary(filename, "PNGf", png.toByteArray());
    }

    @Override
    public String getStringData(PluginContext context) {
        // As text, a container is only its file name.
        return filename;
    }

    @Override
    public void writeTo(JackOutputStream out) throws IOException {
        // The parent reads the fields in exactly this order.
        out.writeShort(CONTAINER);
        out.writeUTF16String(filename);
        out.writeUTF16String(streamType);
        // The length precedes the bytes so the parent knows where the data ends.
        out.writeInt(data.length);
        out.write(data);
    }
}
