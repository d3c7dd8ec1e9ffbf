package unnamed;

public final class ChildScene extends Actor
{
    public ChildScene(GameMap map, int i) throws Exception {
        super(map,i); 
    }
	    
    /**
     * Does nothing; only the player reacts to running into another actor.
     */
    public final void onCollide(Actor child) throws Exception 
    {
    }

	public final void update() throws Exception {super.update();}
}
