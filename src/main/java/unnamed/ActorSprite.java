package unnamed;

/**
 * An AnimatedSprite with a map and gridX, gridY coordinates, plus what every body on the map
 * shares: kind, state, facing (2 = toward lower x, 3 = toward higher x), heading, scale (16.16),
 * size, visible and active.
 */
public abstract class ActorSprite extends AnimatedSprite {
	public GameMap map;

	public int
		gridX, gridY;

	public int kind, state;
	public int facing, heading;
	public int scale, size;
	public boolean visible, active;

	public final int getKind() {
		return kind;
	}

	public final void setSize(int newSize) {
		size = newSize;
	}

	public final void setActive(boolean newActive) {
		active = newActive;
	}

	/**
	 * One tick: advances the current animation. MovingSprite overrides it with its physics tick.
	 */
	public void update() throws Exception {
		advance();
	}
}
