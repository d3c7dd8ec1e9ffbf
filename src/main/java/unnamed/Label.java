package unnamed;

/**
 * View of an item lying on the map (a Creature) drawn from sceneryItems.is. Its frame table has
 * one single-frame animation per item id, so the item shown is the body's animation
 * (Creature.setLevel).
 */
public final class Label extends OwnedFrameWidget {

    public Label(ImageCache imageCache, MapRenderer owner, ActorSprite sprite, String frameName) throws Exception {
        super(imageCache, owner, sprite, frameName);
        tileData = new byte[frames.frameCount][1];
        for (int i = 0; i < tileData.length; i++) {
            tileData[i][0] = (byte) i;
        }
    }
}
