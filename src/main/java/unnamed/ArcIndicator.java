/*
 * Concrete Sprite that adds nothing and passes its arguments to Sprite's constructor.
 */
package unnamed;

public final class ArcIndicator extends Sprite {

    public ArcIndicator(AnimSprite animSprite, MapRenderer anchor, Actor2 unit) throws Exception {
    	super(animSprite, anchor, unit);
    }
}
