/*
 * Static holder for asset names, index tables and shared images. The static initializer fills the
 * name arrays and sprite group tables when the class is first used. loadAll must run before
 * anything reads the image fields, since they stay null until then. It also creates the ImageCache
 * that GameScene reads through resourceLoader.
 */
package unnamed;

public final class Resources {
    /**
     * Index 0 names the font that GameScene draws its text with.
     */
    public static final String[] fontNames;
    /** Each font's text colour, beside its name: light, to read on the dark windows and the green bars. */
    public static final int[] fontColours = {0xFFFFFF, 0xFFF0A0};
    public static final String[] musicFiles;
    public static final int[] spriteGroupA;
    public static final int[] spriteGroupB;
    public static final int[] spriteGroupC;
    public static final int[] spriteGroupD;
    public static final int[] spriteGroupE;
    public static final int[] spriteGroupF;
    public static final int[] spriteGroupG;
    public static final int[] spriteGroupH;
    public static final int[] spriteGroupI;
    public static final int[] spriteGroupJ;
    public static final int[] spriteGroupK;
    public static final int[] spriteGroupL;
    public static final int[] spriteGroupM;
    public static final int[] spriteGroupN;
    public static final int[] spriteGroupO;
    public static final int[] spriteGroupP;
    public static ImageCache resourceLoader;
    public static SpriteGrid hudLayer;
    public static SpriteSheet loadingImage;
    public static SpriteSheet logoImage;
    public static SpriteSheet logosImage;
    public static SpriteSheet windowSkinImage;
    public static SpriteSheet alphaGradientImage;


    /**
     * Must run before any GameScene is built. It creates the ImageCache and fills the image
     * fields. load() is called only on the window and gradient skins; the other images are only
     * fetched.
     */
    public static void loadAll() throws Exception {
        resourceLoader = new ImageCache();
        loadingImage = resourceLoader.getImage("loading.is");
        logoImage = resourceLoader.getImage("logoWolf.si");
        logosImage = resourceLoader.getImage("logos.is");
        windowSkinImage = resourceLoader.getImage("windowSkin.is");
        alphaGradientImage = resourceLoader.getImage("alphaGradientSkin.is");
        windowSkinImage.load();
        alphaGradientImage.load();
        hudLayer = new SpriteGrid(loadingImage, 50, 50, true);
    }

    static {
        // Runs when the class is first used, so these tables exist even before loadAll.
        fontNames = new String[]{"font", "fontNumbers"};
        musicFiles = new String[]{"woods.mid", "cemetery.mid", "attack.mid"};
        int[] singleGroup = new int[1];
        singleGroup[0] = 0;
        spriteGroupA = new int[]{2, 6, 23, 25, 26};
        spriteGroupB = new int[]{12, 15};
        spriteGroupC = new int[]{3, 9, 11, 16};
        spriteGroupD = new int[]{13, 14};
        spriteGroupE = new int[]{4, 5};
        spriteGroupF = new int[]{8};
        spriteGroupG = new int[]{7, 10};
        int[] pairGroup = {1, 24};
        spriteGroupH = new int[]{0, 21, 22};
        int[] tripleGroup = {17, 19, 20};
        spriteGroupI = new int[]{0, 6};
        spriteGroupJ = new int[]{3, 4, 7, 8};
        spriteGroupK = new int[]{5};
        spriteGroupL = new int[]{1, 2, 9};
        spriteGroupM = new int[]{4, 1, 7, 5, 9};
        spriteGroupN = new int[]{0, 3, 2, 4, -1};
        spriteGroupO = new int[]{10, 1, 7, 11};
        spriteGroupP = new int[]{0, 3, 2, 4};
    }
}
