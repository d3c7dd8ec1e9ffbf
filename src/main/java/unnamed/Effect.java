package unnamed;

/**
 * View of a scenery object or zone (a Bullet) drawn from sceneryObjects.is. Its frame table has a
 * single animation: the frame of the body's kind, then the frames Game.loadLevelFile flags with
 * that kind (29 also 30-35, 30 also 36).
 */
public final class Effect extends OwnedFrameWidget {
    /** indexEffects spans the object's whole width either side instead of half of it. */
    public boolean useWidth;

    public Effect(ImageCache imageCache, MapRenderer owner, ActorSprite sprite, String frameName, boolean[] fliplist) throws Exception {
        super(imageCache, owner, sprite, frameName, fliplist);
        if (sprite.kind == 29) {
            tileData = new byte[][] {{29, 30, 31, 32, 33, 34, 35}};
        } else if (sprite.kind == 30) {
            tileData = new byte[][] {{30, 36}};
        } else {
            tileData = new byte[][] {{(byte) sprite.kind}};
        }
    }
}
