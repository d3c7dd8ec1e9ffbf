/*
 * Moves a piece of debris through a GameMap one tick at a time using fixed-point velocity. Each
 * tick adds dx, dy and dz to the position and keeps y from going below zero before dy changes.
 * stop switches the state and zeroes only the horizontal speeds, so dy keeps falling on later
 * ticks.
 */
package unnamed;

public final class Debris extends AssetData {
	public int direction;
	public Actor owner;
	private int drag;
	private int dx;
	public int dy;
	private int dz;

  public Debris(GameMap world, Actor owner, int kind, int direction, int posX, int posY, int posZ, int dx, int dy, int dz, int drag) throws Exception{
  	this.owner = owner;
  	this.map = world;
  	this.kind = kind;
  	this.direction = direction;
  	this.posX = posX;
  	this.posY = posY;
  	this.posZ = posZ;
  	this.posY = posY;
  	this.posZ = posZ;
  	this.drag = drag;
  	this.dx = dx;
  	this.dy = dy;
  	this.dz = dz;
  	this.state = StoryData.defaultMode;
  	reset();
  }

  public final void reset() throws Exception {
  	super.reset();
  }

  public final int getX() { return posX; }
  public final int getY() { return posY; }
  public final int getZ() { return posZ; }

  public final GameMap getMap(){ return map;	}

  public final void stop(){
  	state = StoryData.activeMode;
  	dx = 0;
  	dz = 0;
  }

  private void move(){
  	posX += dx;
		posY += dy;
		posZ += dz;
		if(posY < 0)
			posY = 0;
  	// Each tick lowers dy by map.gravity scaled by drag in fixed point.
  	dy -= GeometryUtil.multiplyFixed(map.gravity, drag);
  }

  public final void tick() {
  	move();
  }

  public final void expire() throws Exception {
  	update();
  }
}
