/*
 * Writes a PNG to a temporary folder, then checks that BigImage reads its size and format, cuts it
 * into fixed-size tiles and renders a scaled region while reporting progress once per tile.
 */
package com.nortetix.misc.image;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BigImageTest {
    @Test
    void tilesAndScaledRendering(@TempDir File dir) throws Exception {
        // 250 x 150: red, with a blue band from x = 225
        BufferedImage source = new BufferedImage(250, 150, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = source.createGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, 250, 150);
        g.setColor(Color.BLUE);
        g.fillRect(225, 0, 25, 150);
        g.dispose();
        File file = new File(dir, "big.png");
        ImageIO.write(source, "png", file);

        try (BigImage image = new BigImage(file)) {
            // With 100 x 100 tiles over 250 x 150 there are 3 columns at x = 0, 100, 200 and 2
            // rows at y = 0, 100, which gives 6 tiles.
            image.setTileSize(new Dimension(100, 100));
            assertEquals(250, image.getWidth());
            assertEquals(150, image.getHeight());
            assertEquals("png", image.getFormatName());
            List<Rectangle> bounds = new ArrayList<>();
            image.tiles().forEach(t -> bounds.add(t.getBounds()));
            assertEquals(6, bounds.size());
            // The last tile is clipped to what is left of the image: 250 - 200 = 50 wide and 150 -
            // 100 = 50 high.
            assertEquals(new Rectangle(200, 100, 50, 50), bounds.get(5));

            List<Object> progress = new ArrayList<>();
            image.addPropertyChangeListener("renderProgress", e -> progress.addAll(List.of(e.getOldValue(), e.getNewValue())));
            BufferedImage scaled = image.scaledImage(new Rectangle(0, 0, 250, 150), 0.5f);
            assertEquals(125, scaled.getWidth());
            assertEquals(75, scaled.getHeight());
            // Scale 0.5 turns 250 x 150 into 125 x 75 and moves the blue band's start to 225 * 0.5
            // = 112.5, so x = 105 samples red and x = 120 samples blue.
            assertEquals(Color.RED.getRGB(), scaled.getRGB(105, 70));
            assertEquals(Color.BLUE.getRGB(), scaled.getRGB(120, 70));
            // Each tile fires one event whose old and new values are the fraction done before and
            // after it, i / 6 then (i + 1) / 6.
            List<Object> expected = new ArrayList<>();
            for (int i = 0; i < 6; i++) {
                expected.addAll(List.of((float) i / 6, (float) (i + 1) / 6));
            }
            assertEquals(expected, progress);
        }
    }
}
