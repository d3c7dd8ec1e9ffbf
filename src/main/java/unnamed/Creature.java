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
                int randomX = Timing.randomBetween(-2, 2);
                int randomY = Timing.randomBetween(-2, 2);
                int randomZ = Timing.randomBetween(-2, 2);
                spawnX = StoryData.transitionTable[kind][0] + randomX;
                spawnY = StoryData.transitionTable[kind][1] + randomY;
                spawnZ = StoryData.transitionTable[kind][2] + randomZ;
        }
                this.map = map;
                this.kind = kind;
                this.tileX = tileX;
                this.tileY = tileY;
                
                setActive(true);
    }
}
