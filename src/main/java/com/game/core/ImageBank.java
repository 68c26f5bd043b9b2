/*
 * Caches up to 300 images by numeric id, decoding each on first request from names and paths read
 * once from an index when the singleton is built. getImage fills the images array and
 * makeAlphaVariant replaces an entry in place. addRef and releaseRef count users, so the last
 * release drops the cached image and a later getImage reloads it.
 */
package com.game.core;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

public final class ImageBank {
    private static ImageBank instance;
    public Image[] images;
    private String[] names;
    private String[] paths;
    private byte[] refCounts;
    final int capacity = 300;
    PackArchive pkgArchive;

    private ImageBank() {
        this.images = new Image[this.capacity];
        this.names = new String[this.capacity];
        this.paths = new String[this.capacity];
        this.refCounts = new byte[this.capacity];
        this.pkgArchive = new PackArchive("/image.idx", "/image.pkg");
        this.loadIndex();
    }

    public static ImageBank getInstance() {
        if (instance == null) {
            instance = new ImageBank();
        }
        return instance;
    }

    /**
     * Reads a short entry count, then for each entry a short id, a UTF name and a UTF path, where
     * ids index the 300-slot arrays directly. A read failure is printed and keeps the entries read
     * so far.
     */
    private void loadIndex() {
        try {
            DataInputStream in = ResourceUtil.openDataStream("/images.dat");
            short count = in.readShort();
            for (int i = 0; i < count; ++i) {
                short id = in.readShort();
                this.names[id] = in.readUTF();
                String path = in.readUTF();
                // A zero-length path is stored as null, which sends getImage down the pack or .fs
                // branch for that id.
                if (path != null && path.length() == 0) {
                    path = null;
                }
                this.paths[id] = path != null ? "/" + path : null;
            }
            in.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * If loading throws before an image is made, null is stored and returned, so the next call
     * tries again.
     */
    public final Image getImage(int id) {
        Image img = this.images[id];
        if (img == null) {
            String name = this.names[id];
            String path = this.paths[id];
            try {
                if (path == null) {
                    InputStream in;
                    PackArchive pkgArchive = this.pkgArchive;
                    in = pkgArchive.index.containsKey(name) ? pkgArchive.openStream(name) : new ByteArrayInputStream(ResourceUtil.loadEncryptedResource("/" + name.substring(0, name.length() - 4) + ".fs"));
                    img = Image.createImage(in);
                    in.close();
                    this.images[id] = img;
                    return img;
                }
                // With a path, the image comes from ResourceUtil.replacePaletteChunk applied to
                // the pack entry for the name and the raw bytes at that path.
                img = ResourceUtil.replacePaletteChunk(this.pkgArchive.getEntry(name), ResourceUtil.loadResourceBytes(path));
            } catch (Exception ex) {
            }
            this.images[id] = img;
        }
        return img;
    }

    final void makeAlphaVariant(short id, int alpha) {
        Image orig = this.getImage(id);
        int w = orig.getWidth();
        int h = orig.getHeight();
        int[] pixels = new int[w * h];
        orig.getRGB(pixels, w, w, h);
        for (int i = 0; i < pixels.length; ++i) {
            // Pixels equal to 0 stay untouched, and every other pixel keeps its RGB and takes the
            // low byte of alpha, so alpha 128 turns 0xFF112233 into 0x80112233.
            if (pixels[i] == 0) continue;
            pixels[i] = pixels[i] & 0xFFFFFF;
            pixels[i] = pixels[i] | (alpha & 0xFF) << 24;
        }
        Image result = Image.createRGBImage(pixels, w, h);
        this.images[id] = result;
    }

    public final void clearCache() {
        this.images = new Image[this.names.length];
        this.refCounts = new byte[this.capacity];
    }

    public final void addRef(int id) {
        int count = (this.refCounts[id] & 0xFF) + 1;
        this.refCounts[id] = (byte)count;
    }

    public final void releaseRef(int id) {
        int count = (this.refCounts[id] & 0xFF) - 1;
        // Count never goes below zero, and any release ending at zero clears the cached image,
        // even for an id never added.
        if (count < 0) {
            count = 0;
        }
        this.refCounts[id] = (byte)count;
        if (count == 0) {
            this.images[id] = null;
        }
    }
}
