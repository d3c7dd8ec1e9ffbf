package unnamed;

public abstract class TileLayer extends Widget2
{
    public AnimatedSprite tileset;

    /**
     * Byte values range from -128 to 127.
     */
    public byte[][] tileData;

    public int width3;
    public int height3;
}
