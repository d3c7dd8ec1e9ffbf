/*
 * Draws one piece of debris as a short streak. The head is at the debris position. The tail is
 * half a cell behind it, opposite its direction. Call update before paint: it projects the head,
 * the tail and their ground-level shadow to screen coordinates through the MapRenderer. paint then
 * picks its output from the debris state. In the default state it draws the shadow line, the
 * streak, a 3x3 tail block and a 1-pixel head. In the active state it draws four random spark
 * lines around the head.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SpriteView extends Widget2 {
	private Debris debris;
	private MapRenderer renderer;
	private int tailX;
	private int tailY;
	private int tailWorldX;
	private int tailWorldZ;
	private int shadowHeadX;
	private int shadowHeadY;
	private int shadowTailX;
	private int shadowTailY;
	private int halfCellWidth;

	public SpriteView( MapRenderer anchor, Debris debris ) throws Exception {
		this.renderer = anchor;
		this.debris = debris;
		// Cached once, because it is the tail distance and the default tail height.
		this.halfCellWidth = this.renderer.world.halfCellWidth;
	}
	
	// ground-level projection of the head and the tail
	private void computeShadow() throws Exception {
		this.shadowHeadX = this.renderer.toScreenX(this.debris.getX());
		// Height 0 puts the shadow points on the ground under the head and tail.
		this.shadowHeadY = this.renderer.toScreenY(this.debris.getZ(), 0L);
		this.shadowTailX = this.renderer.toScreenX(this.tailWorldX);
		this.shadowTailY = this.renderer.toScreenY(this.tailWorldZ, 0L);
	}

	@Override
	public int getWidth() {
		return super.height;
	}

	@Override
	public int getHeight() {
		return super.depth;
	}

	private void computePositions( MapRenderer toPaint ) throws Exception {
		this.screenX = toPaint.toScreenX(this.debris.getX());
		// Unlike the shadow, the head is projected at the debris height y.
		this.screenY = toPaint.toScreenY(this.debris.getZ(),
				this.debris.getY());
		// The tail lies along the opposite angle, so it trails behind the direction of motion.
		int angle = GeometryUtil.oppositeDegrees(this.debris.direction);
		this.tailWorldX = GeometryUtil.polarX(angle, this.debris.getX(),
				this.halfCellWidth);
		this.tailWorldZ = GeometryUtil.polarY(angle, this.debris.getZ(),
				this.halfCellWidth);
		// Default tail height: halfCellWidth 16 gives 4. Once the debris y is above 0, the tail
		// takes the height the head had one tick before (y - dy), so it follows the trajectory.
		int tailHeight = this.halfCellWidth / 4;
		int aboveGround = this.debris.getY() - this.debris.dy;
		if (this.debris.getY() > 0) {
			tailHeight = aboveGround;
		}
		this.tailX = toPaint.toScreenX(this.tailWorldX);
		this.tailY = toPaint.toScreenY(this.tailWorldZ, tailHeight);
	}

	public final void update() throws Exception {
		this.computePositions(this.renderer);
		this.computeShadow();
		super.width = this.debris.posZ;
	}

	@Override
	public final void paint(Graphics g) throws Exception {
		if (this.debris.state == StoryData.defaultMode) {
			// The shadow is drawn only inside the map and where the point is not blocked by terrain.
			if (this.debris.getMap().isInBounds(this.debris.getX(), this.debris.getZ())) {
				if (!this.debris.getMap().isBlockedByTerrain(this.debris.getX(), this.debris.getZ(),
						0, 0, 0)) {
					this.paintShadow(g);
				}
			}
			// World-projected screen points become canvas points: subtract the view origin, then
			// add the viewport origin.
			final int headX = this.screenX - this.renderer.viewX + this.renderer.viewportX;
			final int headY = this.screenY - this.renderer.viewY + this.renderer.viewportY;
			final int endX = this.tailX - this.renderer.viewX + this.renderer.viewportX;
			final int endY = this.tailY - this.renderer.viewY + this.renderer.viewportY;
			g.setColor(14723700);
			g.drawLine(headX, headY, endX, endY);
			g.setColor(9841740);
			g.fillRect(endX, endY, 3, 3);
			g.setColor(16777215);
			g.fillRect(headX, headY, 1, 1);
		} else if (this.debris.state == StoryData.activeMode) {
			// New random offsets each paint make the sparks flicker. Example: offsets 3 and -2
			// start a line at (3, -2) from the head and end it at (6, -4).
			for (int sparkIndex = 0; sparkIndex < 4; ++sparkIndex) {
				int randomX = Timing.randomRange(-5, 5);
				int randomY = Timing.randomRange(-5, 5);
				int startX = this.screenX + randomX - this.renderer.viewX + this.renderer.viewportX;
				int startY = this.screenY + randomY - this.renderer.viewY + this.renderer.viewportY;
				int endX = startX + randomX;
				int endY = startY + randomY;
				g.setColor(14723700);
				g.drawLine(startX, startY, endX, endY);
			}
		}
	}
	
	private void paintShadow(Graphics g) {
		final int headX = this.shadowHeadX - this.renderer.viewX + this.renderer.viewportX;
		final int headY = this.shadowHeadY - this.renderer.viewY + this.renderer.viewportY;
		final int endX = this.shadowTailX - this.renderer.viewX + this.renderer.viewportX;
		final int endY = this.shadowTailY - this.renderer.viewY + this.renderer.viewportY;
		// The shadow line uses the renderer's bgColor, the same color Sprite uses for its shadow
		// ellipse.
		g.setColor(this.renderer.bgColor);
		g.drawLine(headX, headY, endX, endY);
	}
}
