/*
 * Reads a large image lazily in rectangular tiles and renders scaled views of any region. The
 * first size or format query opens an ImageIO reader chosen from the name's suffix; tiles() then
 * lays out a row-major grid whose tiles read their own region on demand and keep the pixels behind
 * a soft reference. scaledImage draws only the overlapping tiles into a new RGB image and reports
 * progress to property listeners. Tile size must be set before the grid is built, and close
 * releases the reader stream and the file.
 */
package com.nortetix.misc.image;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * BigImage provides facilities to split up and scale very large images.
 * It processes large images by tiling them.  By default each tile is 1024x1024px
 * so that even images with tens of thousands of pixels can be processed
 * without a massive single buffer.
 *
 */
public class BigImage implements AutoCloseable {

   private final static Logger log = Logger.getLogger(BigImage.class.getName());
   /**
    * Default 1024x1024, read by tiles() and by each Tile.
    */
   Dimension tileSize = new Dimension(1024,1024);

   /**
    * Nothing is read here; the name only picks the reader format in _init.
    */
   public BigImage(RandomAccessFile file, String name) throws IOException {
      this.file = file;
      this.name = name;
   }

   public BigImage(File input) throws IOException {
      this(new RandomAccessFile(input, "r"), input.getName());
   }

   private void _init() throws IOException {
      // Its body runs once; every getter and tiles() call it first, so reader, size and format
      // exist before use.
      if (reader != null) return;
      ImageInputStream iis = ImageIO.createImageInputStream(file);

      // if we dont have a name, then we'll default to JPG
      if (name != null && name.toLowerCase().endsWith(".gif")) {
         formatName = "GIF";
      } else if (name != null && name.toLowerCase().endsWith(".png")) {
         formatName = "PNG";
      } else {
         formatName = "JPG";
      }

      Iterator<ImageReader> allReaders = ImageIO.getImageReadersByFormatName(formatName);
      reader = allReaders.next();
      reader.setInput(iis);
      // Replaced by the reader's own format name, so getFormatName may differ from the label
      // chosen above.
      formatName = reader.getFormatName();

      // these could throw exceptions since they access the underlying stream
      width = reader.getWidth(0);
      height = reader.getHeight(0);
   }
   public int getTileCount() {
      return tiles == null ? 0 : tiles.size();
   }

   public int getWidth() throws IOException {
      _init();
      return width;
   }

   public int getHeight() throws IOException {
      _init();
      return height;
   }

   public String getFormatName() throws IOException {
      _init();
      return formatName;
   }

   public Iterable<Tile> tiles() throws IOException {
      _init();
      if (tiles == null) {
         tiles = new ArrayList<>();
         // Rows and columns round up, e.g. 2500x1500 with 1024 tiles gives columns at 0, 1024,
         // 2048 and rows at 0, 1024: six tiles.
         for (int row = 0; row * tileSize.height < height; row++) {
            for (int col = 0; col * tileSize.width < width; col++) {
               Tile eachTile = new Tile(row, col);
               tiles.add(eachTile);
            }
         }
      }
      return tiles;
   }

   public BufferedImage scaledImage(Rectangle fullResBounds, float scale) throws IOException {
      // Only downscaling is supported: scale must lie in (0, 1].
      if (scale <= 0 || scale > 1f) {
         throw new IllegalStateException("Invalid scale: " + scale);
      }
      _init();
      // Output is the region size times scale, rounded, e.g. 3000x2000 at 0.25 gives 750x500.
      BufferedImage result = new BufferedImage(Math.round(fullResBounds.width * scale),
         Math.round(fullResBounds.height * scale), BufferedImage.TYPE_INT_RGB);
      Graphics2D d = result.createGraphics();

      // stitch images together
      int xOffset = Math.round(fullResBounds.x * scale);
      int yOffset = Math.round(fullResBounds.y * scale);

      // get tiles which intersect a visible rectangle
      ArrayList<Tile> tilesUsedInRendering = new ArrayList<>();
      for (Tile eachTile : tiles()) {
         // Rectangle.intersects needs a shared area, so tiles that only touch the region's edge
         // are skipped.
         if (fullResBounds.intersects(eachTile.getBounds())) {
            tilesUsedInRendering.add(eachTile);
         }
      }

      for (int i = 0; i < tilesUsedInRendering.size(); i++) {
         Tile eachTile = tilesUsedInRendering.get(i);
         int eachX = Math.round(eachTile.getBounds().x * scale);
         int eachY = Math.round(eachTile.bounds.y * scale);
         // Size is rounded up while position is rounded, so neighbours overlap instead of leaving
         // gaps, e.g. at 0.3 a 1024 tile is drawn 308 wide and the next starts at 307.
         d.drawImage(eachTile.getImage(), eachX - xOffset, eachY - yOffset, (int) Math.ceil(eachTile.bounds.width * scale),
            (int) Math.ceil(eachTile.bounds.height * scale), null);
         // stop if the current thread was interrupted
         if (Thread.interrupted()) {
            throw new RuntimeException("Interrupted");
         }
         // Reports the fraction done before and after this tile, e.g. with 4 tiles the third fires
         // 0.5 to 0.75.
         pcs.firePropertyChange("renderProgress", (float)i/tilesUsedInRendering.size(),
            (float)(i+1)/tilesUsedInRendering.size());
      }


      d.dispose();

      return result;
   }


   /**
    * A rectangular piece of the image. Its pixels are read on demand from the
    * master image and held by a soft reference, so they may be re-read after
    * garbage collection.
    */
   public class Tile {
      private final Rectangle bounds;
      private final int row;
      private final int col;

      private Tile(int row, int col) {
         this.row = row;
         this.col = col;

         // configure bounds
         int x = col * tileSize.width;
         int y = row * tileSize.height;
         // Edge tiles are clipped to the image, e.g. width 2500, column 2 gives x 2048 and width
         // 452; width and height are known because tiles are built only after _init.
         int rightEdge = Math.min(width, x + tileSize.width);
         int bottomEdge = Math.min(height, y + tileSize.height);
         bounds = new Rectangle(x, y, rightEdge - x, bottomEdge - y);
      }

      /**
       * Starts empty so the first getImage reads; the collector may clear it later, forcing a
       * re-read.
       */
      SoftReference<BufferedImage> bufferedImageRef = new SoftReference<>(null);
      BufferedImage getImage() throws IOException {
         BufferedImage result = bufferedImageRef.get();
         if (result == null) {
            log.log(Level.INFO, "Reading " + this + " from master image");
            ImageReadParam param = reader.getDefaultReadParam();
            // The region uses the full tile size at the tile's origin, not the clipped bounds.
            Rectangle sourceRegion = new Rectangle(new Point(col * tileSize.width, row * tileSize.height), tileSize);

            param.setSourceRegion(sourceRegion);
            bufferedImageRef = new SoftReference<>(result = reader.read(0, param));
         }
         return result;
      }

      public int getRow() {
         return row;
      }

      public int getCol() {
         return col;
      }

      public Rectangle getBounds() {
         return bounds;
      }

      public String toString() {
         return "Tile{" +
            "bounds=" + bounds +
            ", row=" + row +
            ", col=" + col +
            '}';
      }
   }


   final RandomAccessFile file;
   private String formatName;
   private int width;
   private int height;
   private ArrayList<Tile> tiles;
   private transient PropertyChangeSupport pcs = new PropertyChangeSupport(this);
   private ImageReader reader;
   private String name;

   @Override
   public void close() throws IOException {
      // Drops the grid, closes the reader's stream, disposes the reader, then closes the file; if
      // no reader was opened only the file is closed.
      tiles = null;
      if (reader != null) {
         ((ImageInputStream) reader.getInput()).close();
         reader.dispose();
      }
      file.close();
   }

   public void setTileSize(Dimension tileSize) {
      // The grid is cached and getImage reads tileSize on each read, so the size is fixed once
      // tiles() has run.
      if (tiles != null) {
         throw new IllegalStateException("You must set tile size before tiles are initialized");
      }
      this.tileSize = tileSize;
   }

   public void addPropertyChangeListener(PropertyChangeListener listener) {
      pcs.addPropertyChangeListener(listener);
   }

   public void removePropertyChangeListener(PropertyChangeListener listener) {
      pcs.removePropertyChangeListener(listener);
   }

   public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
      pcs.addPropertyChangeListener(propertyName, listener);
   }

   public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
      pcs.removePropertyChangeListener(propertyName, listener);
   }

}
