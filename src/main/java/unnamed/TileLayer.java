/*
 * Abstract widget holding a tileset sprite, a byte tile grid and drawing settings.
 */
package unnamed;

public abstract class TileLayer extends Widget2
{
    public ActorSprite tileset;

    public byte[][] tileData;

    public int transform;
    public int drawAnchor;

    /** 2 = foreground, 0 otherwise. */
    public int layer;
}
