/*
 * Abstract ActorSprite subtype carrying two public byte tables: frameBytes and maskBytes.
 */
package unnamed;

public abstract class AssetData extends ActorSprite
{
    public byte[][] frameBytes;

    public byte[][] maskBytes;
}
