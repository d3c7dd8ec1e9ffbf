package unnamed;

/**
 * Item lying on a map tile, with the power, armour and recovery bonuses it gives when equipped.
 */
public final class Creature extends Bullet
{
    // Item bonuses with a small random offset
    public int bonusA, bonusB, bonusC;

    public Creature(GameMap map, int kind, int tileX, int tileY) throws Exception
    {
        super(map,kind,tileX,tileY);
        
        // Only tiers 0 and 1 get bonuses here; for other kinds the bonus fields stay 0.
        if (StoryData.getDifficultyTier(kind) == 0 || StoryData.getDifficultyTier(kind) == 1) 
        {
                int randomX = Timing.randomRange(-2, 2);
                int randomY = Timing.randomRange(-2, 2);
                int randomZ = Timing.randomRange(-2, 2);
                bonusA = StoryData.transitionTable[kind][0] + randomX;
                bonusB = StoryData.transitionTable[kind][1] + randomY;
                bonusC = StoryData.transitionTable[kind][2] + randomZ;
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
