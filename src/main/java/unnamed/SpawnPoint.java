package unnamed;

/**
 * A world object placed at a world-space position.
 */
public final class SpawnPoint extends Bullet {


  // Fields.

  public int index;

  /**
   * Every new point starts visible; index stays 0 until assigned.
   */
  public boolean visible = true;


  // Constructors.

  /**
   * Creates a new `SpawnPoint` for the supplied `world` at the given world-space position.
   * @throws Exception On failure.
   */
  public SpawnPoint(World world, int xpos, int ypos, int zpos) throws Exception {
    super(world,xpos,ypos,zpos);
  }

}
