package unnamed;

import javax.microedition.lcdui.Graphics;

/*
 * Sprite of an actor, drawn with an elliptical shadow.
 */
public abstract class Sprite extends AnimatedEntity {
	
	private int shadowHeight;
	private int shadowWidth;
	private int shadowX;
	private int shadowY;
	public int elevation;
	/** Index into Game.sprites of the head sheet drawn on this actor. */
	public int headIndex;

    public Sprite(AnimSprite sprite, MapRenderer anchor, ActorSprite unit) throws Exception {
        super(sprite, anchor, unit);
        // This draw anchor is fixed for all sprites of this kind.
        this.drawAnchor = 0xFF000024;
    }
    
	public final void update() throws Exception {
        this.updateFrame();
        this.anchor.projectEntity(this);
        
    	/* Ellipse for the shadow effect */
        
		if (this.tileset.getKind() != 10 && this.tileset.getKind() != 11) {
			// The divisor is clamped to at least 2, so it is never zero. Kinds 10 and 11 measure a
			// part from spriteGroupK instead of spriteGroupF.
			this.shadowWidth = GeometryUtil.divideFixed(
				this.sprite.getPartWidth(this.tileset.frame, this.tileset.frameOffset, Resources.spriteGroupF[0]) << 1, Math.max(2, this.tileset.posY / 10 >> 16)) >> 16;
		} else {
			this.shadowWidth = GeometryUtil.divideFixed(
				this.sprite.getPartWidth(this.tileset.frame, this.tileset.frameOffset, Resources.spriteGroupK[0]) << 1, Math.max(2, this.tileset.posY / 10 >> 16)) >> 16;
		}
		// The shadow is a flat ellipse a quarter as tall as it is wide; width 24 gives height 6.
		this.shadowHeight = this.shadowWidth / 4;
		this.shadowX = this.anchor.toScreenX(this.tileset.posX);
		// Projected at height 0, so the shadow stays on the ground while posY changes.
		this.shadowY = this.anchor.toScreenY(this.tileset.posZ, 0L);
    }
    
    /* Picks the drawing transform from the actor's facing. */
    private void updateFrame() {
    	// Any other facing keeps the previous transform.
    	if(this.tileset.facing == 2)
    		this.transform = 2;
    	else if(this.tileset.facing == 3)
    		this.transform = 0;
    }
    
    @Override
	public final void paint(Graphics g) throws Exception {
        final int x = this.screenX - this.anchor.viewX + this.anchor.viewportX;
        final int y = this.screenY - this.anchor.viewY + this.anchor.viewportY;
        this.anchor.applySpriteStyle(this);
        this.anchor.applyAnimTiles(this);
        // Mode 2 (wizards) always highlights. Otherwise an engaged actor highlights when it is
        // kind 0 or in mode 1.
        final boolean highlighted = ((Actor) this.tileset).mode == 2
        		|| ((Actor) this.tileset).engaged && (this.tileset.getKind() == 0 || ((Actor) this.tileset).mode == 1);
        super.paint(g, this.tileset.frame, this.tileset.frameOffset, x, y,
        		this.transform == 2, 
        		highlighted
        );
    }
    
    public final void paintArc(Graphics g) {
        // The ellipse is centered on the shadow point and moved into viewport coordinates.
        final int x = this.shadowX - (this.shadowWidth / 2) - this.anchor.viewX + this.anchor.viewportX;
        final int y = this.shadowY - (this.shadowHeight / 2) - this.anchor.viewY + this.anchor.viewportY;
        g.setColor(this.anchor.bgColor);
        g.fillArc(x, y, this.shadowWidth, this.shadowHeight, 0, 360);
    }
}
