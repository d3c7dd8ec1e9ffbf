package unnamed;

/**
 * A world object placed at a world-space position.
 */
public final class SpawnPoint extends Bullet {


  // Fields.

  public int index;


  // Constructors.

  /**
   * Creates a new `SpawnPoint` of the given kind for the supplied `world` at the given
   * world-space ground position. It starts active: Game clears that once it has run the scene.
   * @throws Exception On failure.
   */
  public SpawnPoint(GameMap world, int kind, int posX, int posZ) throws Exception {
    super(world,kind,posX,posZ);
    setActive(true);
  }

}
