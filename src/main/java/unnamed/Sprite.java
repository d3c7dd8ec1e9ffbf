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

    public Sprite(AnimSprite sprite, MapRenderer anchor, ActorSprite unit) throws Exception {
        super(sprite, anchor, unit);
        // This draw anchor is fixed for all sprites of this kind.
        this.drawAnchor = 0xFF000024;
    }
    
    @Override
	public final void update() throws Exception {
        this.updateFrame();
        this.anchor.projectEntity((TileLayer)this);
        
    	/* Ellipse for the shadow effect */
        
		if (this.entity.getKind() != 10 && this.entity.getKind() != 11) {
			// The divisor is clamped to at least 2, so it is never zero. Kinds 10 and 11 measure a
			// part from spriteGroupK instead of spriteGroupF.
			this.shadowWidth = GeometryUtil.divideFixed(
				this.sprite.getPartWidth(this.entity.animation, this.entity.frame, Resources.spriteGroupF[0]) << 1, Math.max(2, this.entity.posY / 10 >> 16)) >> 16;
		} else {
			this.shadowWidth = GeometryUtil.divideFixed(
				this.sprite.getPartWidth(this.entity.animation, this.entity.frame, Resources.spriteGroupK[0]) << 1, Math.max(2, this.entity.posY / 10 >> 16)) >> 16;
		}
		// The shadow is a flat ellipse a quarter as tall as it is wide; width 24 gives height 6.
		this.shadowHeight = this.shadowWidth / 4;
		this.shadowX = this.anchor.toScreenX(this.entity.posX);
		// Projected at height 0, so the shadow stays on the ground while posY changes.
		this.shadowY = this.anchor.toScreenY(this.entity.posZ, 0L);
    }
    
    /* Picks the drawing transform from the actor's gridY. */
    private void updateFrame() {
    	// Any other gridY keeps the previous transform.
    	if(((ActorSprite)this.entity).gridY == 2)
    		this.transform = 2;
    	else if(((ActorSprite)this.entity).gridY == 3)
    		this.transform = 0;
    }
    
    @Override
	public final void paint(Graphics g) throws Exception {
        final int x = this.screenX - this.anchor.viewX + this.anchor.viewportX;
        final int y = this.screenY - this.anchor.viewY + this.anchor.viewportY;
        this.anchor.applySpriteStyle(this);
        this.anchor.applyAnimTiles(this);
        // Mode 2 always highlights. Otherwise, unless highlighting is blocked, mode 1 highlights,
        // and so does kind 0 while its timer runs.
        final boolean highlighted = ((Actor) this.entity).highlightMode == 2
        		|| !((Actor) this.entity).highlightBlocked && (this.entity.getKind() == 0 && ((Actor) this.entity).highlightTimer > 0 || ((Actor) this.entity).highlightMode == 1);
        super.paint(g, this.entity.animation, this.entity.frame, x, y,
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
