package unnamed;

public final class ChildScene extends Actor
{
    public ChildScene(GameMap map, int i) throws Exception {
        super(map,i); 
    }
	    
    /**
     * Does nothing; the child is not stored.
     */
    public final void attachChild(Actor child) throws Exception 
    {
    }

	public final void update() throws Exception {super.update();}
}
