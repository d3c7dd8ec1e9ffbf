package unnamed;

public class Bullet extends ActorSprite {
	public Effect sprite;

	/**
	 * reset() runs before the assignments, so these are the values that remain.
	 */
	public Bullet(GameMap world, int kind, int posX, int posZ) throws Exception {
		reset();
		this.visible = true;
		this.map = world;
		this.kind = kind;
		this.posX = posX;
		this.posZ = posZ;
		// Scenery animations run on, each copy from its own phase (see Game.loadMap).
		this.loop = true;
		// Equals toFixed(1).
		this.scale = 65536;
	}
}
