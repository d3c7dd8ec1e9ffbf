package unnamed;

/**
 * Fixed table of 40 slots. Each slot holds a key, its image and a reference count.
 */
public final class ImageCache {

    private String[] keys;
    private int[] refCounts;
    private SpriteSheet[] images;

    public ImageCache() {
        this(40);
    }

    private ImageCache(int maxImages) {
        keys = new String[maxImages];
        refCounts = new int[maxImages];
        images = new SpriteSheet[maxImages];
    }

    /** Gets the image with the specified filename, passing forceSolid to the loader. */
    public final SpriteSheet getImage(String fileName, boolean[] forceSolid)
            throws Exception {
        return getOrLoad(fileName, fileName, forceSolid);
    }

    /** Gets the image with the specified filename. */
    public final SpriteSheet getImage(String fileName) throws Exception {
        return getOrLoad(fileName, fileName, null);
    }

    /**
     * 
     * @param fileName
     *            PNG filename.
     * @param key
     *            Label of loaded image (usually the same as path).
     * @param forceSolid
     *            Passed to the SpriteSheet constructor when loading.
     * @return SpriteSheet
     */
    private SpriteSheet getOrLoad(String fileName, String key,
            boolean[] forceSolid) throws Exception {
        // A cache hit raises the count, so every getImage call needs a matching releaseImage.
        for (int i = 0; i < images.length; i++) {
            if (keys[i] != null && keys[i].equals(key)) {
                refCounts[i]++;
                return images[i];
            }
        }
        int load = -1;
        for (int i = 0; i < images.length; i++) {
            if (images[i] == null) {
                load = i;
                break;
            }
        }
        if (load < 0) {
            // Nothing is evicted. Once all 40 slots hold images, new loads fail.
            throw new Exception("Images holder is full.");
        }
        images[load] = new SpriteSheet(fileName, forceSolid);
        keys[load] = key;
        refCounts[load] = 1;
        return images[load];
    }

    /** Removes reference to given image. */
    public final void releaseImage(SpriteSheet image) {
        // Images are matched by identity. An image not in the table is ignored, and the slot is
        // freed when its count reaches 0.
        for (int i = images.length; --i >= 0;) {
            if (images[i] == image) {
                refCounts[i]--;
                if (refCounts[i] == 0) {
                    keys[i] = null;
                    images[i] = null;
                }
            }
        }
    }

    /** Removes references. */
    public final void clearImages() {
        // Empties every slot whatever its count.
        for (int i = images.length; --i >= 0;) {
            images[i] = null;
            keys[i] = null;
            refCounts[i] = 0;
        }
    }

}
