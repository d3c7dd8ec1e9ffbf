package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class AnimatedEntity extends TileLayer{
    public AnimSprite sprite;
    public  MapRenderer anchor;

    public AnimatedEntity(AnimSprite animSprite , MapRenderer anchor, ActorSprite actor) throws Exception {
        this.anchor =anchor;
        this.tileset = actor;
        sprite = animSprite;
    }

    /**
     * tileset must be both an Actor and an AnimatedSprite, or the casts throw. Mode 2 measures
     * the first part of group K. Otherwise group F's first part is used, tripled when fast.
     */
    public final int getWidth() throws Exception {
        if (((Actor) tileset).mode == 2)
            return sprite.getPartWidth(tileset.frame,
                    tileset.frameOffset, Resources.spriteGroupK[0]);
        if (!tileset.fast)
            return sprite.getPartWidth(tileset.frame,
                    tileset.frameOffset, Resources.spriteGroupF[0]);
        return 3 * sprite.getPartWidth(tileset.frame
                , tileset.frameOffset, Resources.spriteGroupF[0]);
    }

    public final int getHeight() throws Exception {
        if (((Actor) tileset).mode == 2)
            return sprite.getPartHeight(tileset.frame
                    , tileset.frameOffset, Resources.spriteGroupK[0]);
        // The height is twice the group F part height, except for mode 2.
        return 2 * sprite.getPartHeight(tileset.frame
                , tileset.frameOffset, Resources.spriteGroupF[0]);
    }

    public final void paint(Graphics gfx, int animId, int frame,
                            int screenX, int screenY, boolean flipX, boolean reversed)
            throws Exception {
        sprite.paint(gfx, animId, frame, screenX, screenY, flipX, reversed);
    }
}
