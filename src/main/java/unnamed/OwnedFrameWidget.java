package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A FrameWidget standing on the owner's map. Scenery and items do not move, so it is projected
 * once when built; it is drawn bottom-centred there, relative to the owner's view.
 */
public class OwnedFrameWidget extends FrameWidget {
    public MapRenderer owner;

    public OwnedFrameWidget(ImageCache imageCache, MapRenderer owner, ActorSprite sprite, String frameName) throws Exception {
        super(imageCache, sprite, frameName);
        this.owner = owner;
        tileset = sprite;
        frames = imageCache.getImage(frameName);
        place();
    }

    public OwnedFrameWidget(ImageCache imageCache, MapRenderer owner, ActorSprite sprite, String frameName, boolean[] fliplist) throws Exception {
        super(imageCache, sprite, frameName, fliplist);
        this.owner = owner;
        tileset = sprite;
        frames = imageCache.getImage(frameName, fliplist);
        place();
    }

    // Screen position, and posZ as the draw-order key MapRenderer also gives its sprites.
    private void place() throws Exception {
        owner.projectEntity(this);
        width = tileset.posZ;
    }

    public void paint(Graphics g) throws Exception {
        drawFrameAnchored(g, tileset.frame, tileset.frameOffset, screenX - owner.viewX + owner.viewportX,
                screenY - owner.viewY + owner.viewportY, 0xFF000021, false);
    }
}
