package unnamed;

public final class Inventory extends Actor {
	/**
	 * Static; both slot arrays are sized from it when each Inventory is built.
	 */
	public static int SLOT_COUNT = 12;
	public int [] slotIds;
  public int [] slotCounts;

	/**
	 * Full health.
	 */
	public int maxHealth = 100;

	/**
	 * 16.16, up to getMaxEnergy(); a full gauge allows the special attack.
	 */
	public int energy;

	/**
	 * The special power is on: energy runs down a unit a frame until empty (Game.updateGauge).
	 */
	public boolean draining;

	public int gold;

	/**
	 * Item ids held in the equipment slots of tier 0, 1 and 2 (StoryData.getDifficultyTier); 255
	 * means empty.
	 */
	public int equipSlot0 = 255, equipSlot1 = 255, equipSlot2 = 255;

	/**
	 * Power, armour and recovery bonuses of the item in slot 0 (attack) and slot 1 (defense); they
	 * come with the item picked up. Slot 2's are its StoryData.transitionTable row.
	 */
	public int attackA, attackB, attackC;
	public int defenseA, defenseB, defenseC;

	/**
	 * Cleared when the aim point is moved by hand.
	 */
	public boolean dirty;

  public Inventory(GameMap map) throws Exception {
		super(map, 0);
		slotIds = new int[SLOT_COUNT];
		slotCounts = new int[SLOT_COUNT];

		// A loaded save takes priority over Game2's items; mode 0 without a save starts empty.
		if(!SaveStore.saveLoaded){
			if(Game.levelType == 0){
				clearSlots();
				return;
			}else
			if(Game2.slotIds != null){
				for(int i = 0; i < Game2.slotIds.length; i++)
					slotIds[i] = Game2.slotIds[i];

				for(int i = 0; i < Game2.slotCounts.length; i++)
					slotCounts[i] = Game2.slotCounts[i];
				setStats(Game2.health, Game2.energy, Game2.attackA, Game2.equipSlot0, Game2.equipSlot1, Game2.equipSlot2,
						Game2.attackB, Game2.attackC, Game2.defenseA, Game2.gold, Game2.defenseB, Game2.defenseC);
				return;
			}
			clearSlots();
		}else{
			for(int i = 0; i < SaveStore.itemIds.length; i++)
				slotIds[i] = SaveStore.itemIds[i];

			for(int i = 0; i < SaveStore.itemIds.length; i++)
				slotCounts[i] = SaveStore.itemCounts[i];
			setStats(SaveStore.health, SaveStore.energy, SaveStore.attackA, SaveStore.equipSlot0, SaveStore.equipSlot1,
					SaveStore.equipSlot2, SaveStore.attackB, SaveStore.attackC, SaveStore.defenseA, SaveStore.gold,
					SaveStore.defenseB, SaveStore.defenseC);
		}
	}

	/**
	 * The values carried from the last stage (Game2.applyParams) or the save (SaveStore), in the
	 * order Game hands them over.
	 */
	private void setStats(int health, int energy, int attackA, int equipSlot0, int equipSlot1, int equipSlot2,
			int attackB, int attackC, int defenseA, int gold, int defenseB, int defenseC) {
		this.health = health;
		this.energy = energy;
		this.attackA = attackA;
		this.equipSlot0 = equipSlot0;
		this.equipSlot1 = equipSlot1;
		this.equipSlot2 = equipSlot2;
		this.attackB = attackB;
		this.attackC = attackC;
		this.defenseA = defenseA;
		this.gold = gold;
		this.defenseB = defenseB;
		this.defenseC = defenseC;
	}

  public final int getSlotId(int slot) {
    return this.slotIds[slot];
  }

  public final int getSlotCount(int slot) {
    return this.slotCounts[slot];
  }

	/**
	 * Adds to the slot already holding itemId; otherwise claims a free slot.
	 */
	public final void addCount(int itemId, int itemCount) {
    for (int i = 0; i < this.slotIds.length; ++i) {
      if (itemId == this.slotIds[i]) {
        this.slotCounts[i] += itemCount;
        return;
      }
    }
    int slot = this.findFreeSlot();
    if (slot < this.slotIds.length) {
      this.slotIds[slot] = itemId;
      this.slotCounts[slot] += itemCount;
    }
  }

  public final void removeCount(int itemId, int itemCount) {
    for (int i = 0; i < this.slotIds.length; ++i) {
      if (itemId == this.slotIds[i]) {
        this.slotCounts[i] -= itemCount;
        // Counts never stay negative; an emptied slot is removed and the rest shift up.
        if (this.slotCounts[i] <= 0) {
          this.slotCounts[i] = 0;
          this.removeSlot(i);
        }
        return;
      }
    }
  }

	/**
	 * Compacts in order: ids [4,7,9,255] with index 1 removed become [4,9,255,255]. unit never
	 * exceeds i, so writing the 255 default at i cannot overwrite an entry already moved down.
	 */
	private void removeSlot(int index) {
    this.slotIds[index] = 255;
    int[] resetList = new int[SLOT_COUNT];
    int[] resetCount = new int[SLOT_COUNT];
    int unit = 0;
    for (int i = 0; i < this.slotIds.length; ++i) {
      resetList[i] = 255;
      resetCount[i] = 0;
      if (this.slotIds[i] != 255) {
        resetList[unit] = this.slotIds[i];
        resetCount[unit] = this.slotCounts[i];
        ++unit;
      }
    }
    for (int i = 0; i < this.slotIds.length; ++i) {
      this.slotIds[i] = resetList[i];
      this.slotCounts[i] = resetCount[i];
    }
  }

  public final boolean hasSlot(int itemId) {
    for (int i = 0; i < this.slotIds.length; ++i) {
      if (itemId == this.slotIds[i]) {
        return true;
      }
    }
    return false;
  }

  public final void addCharge(int amount) {
    this.health = Math.min(this.maxHealth, this.health + amount);
  }

  public final void addBonus(int amount) {
    // amount is a whole number shifted to 16.16, capped at getMaxEnergy().
    this.energy = Math.min(this.getMaxEnergy(), this.energy + (amount << 16));
  }

	/**
	 * 255 marks an empty slot; with none free this returns the slot count, which is also the
	 * number of slots in use.
	 */
	public final int findFreeSlot() {
    for (int i = 0; i < this.slotIds.length; ++i) {
      if (this.slotIds[i] == 255) {
        return i;
      }
    }
    return this.slotIds.length;
  }

	public final void onCollide(Actor target) throws Exception {
  	// Acts only when passive and the target is on team 2; facing is set before the wall checks.
  	if(passive)
  	if(target.team == 2){
  		ai.target = target;
      this.facing = (posX < target.posX) ? 3 : 2;
      if(!isBlockedAhead())
      if(!isAtWall())
      if(posZ > target.posZ)
    		playAnimation(138, false);
      else
      	playAnimation(137, false);
  	}
	}

	private void clearSlots() {
    for (int i = 0; i < slotIds.length; i++) {
      slotIds[i] = 255;
      slotCounts[i] = 0;
    }
  }

	public final void update() throws Exception {
		super.update();
  }

	public final int getMaxEnergy() {
		// 100 units.
		return 100 << 16;
	}

	/**
	 * Own power plus the power bonuses of the equipped items.
	 */
	public final int getPower() {
		return baseValueA + (equipSlot0 != 255 ? attackA : 0) + (equipSlot1 != 255 ? defenseA : 0)
				+ (equipSlot2 != 255 ? StoryData.transitionTable[equipSlot2][0] : 0);
	}

	public final int getArmor() {
		return baseValueB + (equipSlot0 != 255 ? attackB : 0) + (equipSlot1 != 255 ? defenseB : 0)
				+ (equipSlot2 != 255 ? StoryData.transitionTable[equipSlot2][1] : 0);
	}

	/**
	 * Energy regained per second; resting needs it above 0.
	 */
	public final int getRecoveryRate() {
		return baseValueC + (equipSlot0 != 255 ? attackC : 0) + (equipSlot1 != 255 ? defenseC : 0)
				+ (equipSlot2 != 255 ? StoryData.transitionTable[equipSlot2][2] : 0);
	}

	/**
	 * Items carried, counted one by one.
	 */
	public final int getWeight() {
		int weight = 0;
		for (int i = 0; i < slotCounts.length; i++)
			weight += slotCounts[i];
		return weight;
	}

	/**
	 * Bonuses of the item just put in equipment slot 0.
	 */
	public final void snapTo(int bonusA, int bonusB, int bonusC) {
		attackA = bonusA;
		attackB = bonusB;
		attackC = bonusC;
	}

	/**
	 * Bonuses of the item just put in equipment slot 1.
	 */
	public final void snapToAlt(int bonusA, int bonusB, int bonusC) {
		defenseA = bonusA;
		defenseB = bonusB;
		defenseC = bonusC;
	}

	/**
	 * The terrain a body width ahead, on the facing side, is closed.
	 */
	public final boolean isBlockedAhead() {
		return map.isBlockedByTerrain(facing == 3 ? posX + bodyWidth : posX - bodyWidth, posZ, bodyWidth, bodyDepth, bodyHeight);
	}

	/**
	 * At the near or far z edge the actor is kept within.
	 */
	public final boolean isAtWall() {
		return posZ <= minY || posZ >= map.mapHeight - boundsHeight;
	}
}
