package unnamed;

/**
 * Creature placed on a map tile with an optional jittered spawn point.
 */
public final class Creature extends Bullet
{
    // Spawn position with a small random offset
    public int spawnX, spawnY, spawnZ;

    public Creature(GameMap map, int kind, int tileX, int tileY) throws Exception
    {
        super(map,kind,tileX,tileY);
        
        // Only tiers 0 and 1 get a spawn point; for other kinds the spawn fields stay 0.
        if (StoryData.getDifficultyTier(kind) == 0 || StoryData.getDifficultyTier(kind) == 1) 
        {
                int randomX = Timing.randomRange(-2, 2);
                int randomY = Timing.randomRange(-2, 2);
                int randomZ = Timing.randomRange(-2, 2);
                spawnX = StoryData.transitionTable[kind][0] + randomX;
                spawnY = StoryData.transitionTable[kind][1] + randomY;
                spawnZ = StoryData.transitionTable[kind][2] + randomZ;
        }
                this.map = map;
                this.kind = kind;
                this.gridX = tileX;
                this.gridY = tileY;
                
                setActive(true);
    }

    /**
     * Makes this the item with the given id (what a pick-up reads with getKind).
     */
    public final void setSlot(int item)
    {
        this.kind = item;
    }

    /**
     * Shows the item with the given id: the Label's frame table holds one animation per item.
     */
    public final void setLevel(int item) throws Exception
    {
        playFrom(item);
    }
}
