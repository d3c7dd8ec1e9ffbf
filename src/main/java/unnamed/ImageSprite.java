package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * View of a secondary shot drawn from a sheet loaded beforehand: frame
 * tileData[body.frame][body.frameOffset], centred on the body's projected position.
 */
public final class ImageSprite extends TileLayer {
    private MapRenderer renderer;
    private SpriteSheet sheet;

    public ImageSprite(MapRenderer renderer, Debris body, SpriteSheet sheet) {
        this.renderer = renderer;
        this.tileset = body;
        this.sheet = sheet;
    }

    public int getWidth() {
        return sheet.getFrameWidth(tileData[tileset.frame][tileset.frameOffset]);
    }

    public int getHeight() {
        return sheet.getFrameHeight(tileData[tileset.frame][tileset.frameOffset]);
    }

    /** Projects the body to the screen; posZ is the draw-order key, as for SpriteView. */
    public void update() throws Exception {
        renderer.projectEntity(this);
        width = tileset.posZ;
    }

    public void paint(Graphics g) {
        sheet.drawFrame(g, tileData[tileset.frame][tileset.frameOffset],
                screenX - renderer.viewX + renderer.viewportX,
                screenY - renderer.viewY + renderer.viewportY, 0xFF000003, 0);
    }
}
