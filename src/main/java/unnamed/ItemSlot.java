/*
 * Sprite showing the single frame at index from a SpriteSheet.
 */
package unnamed;

public final class ItemSlot extends ImageSprite2 {

    public ItemSlot(SpriteSheet input, int index) throws Exception {
        super(input.getFrame(index));
    }

}
