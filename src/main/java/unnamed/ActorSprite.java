package unnamed;

/**
 * An AnimatedSprite with a map layer and gridX, gridY coordinates.
 */
public abstract class ActorSprite extends AnimatedSprite {
	public GameMap layer;

	public int
		gridX, gridY;
}
