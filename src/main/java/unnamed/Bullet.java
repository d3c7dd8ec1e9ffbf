package unnamed;

public class Bullet extends ActorSprite {
	public Effect sprite;

	/**
	 * reset() runs before the assignments, so these are the values that remain.
	 */
	public Bullet(World world, int kind, int posX, int posY) throws Exception {
		reset();
		this.visible = true;
		this.layer = world;
		this.kind = kind;
		this.posX = posX;
		this.posY = posY;
		// Equals toFixed(1).
		this.scale = 65536;
	}
}
