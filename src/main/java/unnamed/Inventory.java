package unnamed;

public final class Inventory extends Actor {
	/**
	 * Static; both slot arrays are sized from it when each Inventory is built.
	 */
	public static int SLOT_COUNT = 12;
	public int [] slotIds;
  public int [] slotCounts;

  public Inventory(World map) throws Exception {
		super(map, 0);
		slotIds = new int[SLOT_COUNT];
		slotCounts = new int[SLOT_COUNT];

		// A loaded save takes priority over Game2's items; mode 0 without a save starts empty.
		if(!SaveStore.saveLoaded){
			if(Game.gameMode == 0){
				clearSlots();
				return;
			}else
			if(Game2.itemIds != null){
				for(int i = 0; i < Game2.itemIds.length; i++)
					slotIds[i] = Game2.itemIds[i];

				for(int i = 0; i < Game2.itemCounts.length; i++)
					slotCounts[i] = Game2.itemCounts[i];
				return;
			}
			clearSlots();
		}else{
			for(int i = 0; i < SaveStore.itemIds.length; i++)
				slotIds[i] = SaveStore.itemIds[i];

			for(int i = 0; i < SaveStore.itemIds.length; i++)
				slotCounts[i] = SaveStore.itemCounts[i];
		}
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
    this.slotIds[slot] = itemId;
    this.slotCounts[slot] += itemCount;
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
    this.charge = Math.min(this.maxCharge, this.charge + amount);
  }

  public final void addBonus(int amount) {
    // amount is a whole number shifted to 16.16, capped at getMaxBonus().
    this.bonus = Math.min(this.getMaxBonus(), this.bonus + (amount << 16));
  }

	/**
	 * 255 marks an empty slot; with none free this returns 0.
	 */
	public final int findFreeSlot() {
    for (int i = 0; i < this.slotIds.length; ++i) {
      if (this.slotIds[i] == 255) {
        return i;
      }
    }
    return 0;
  }

	public final void onCollide(Actor target) throws Exception {
  	// Acts only when passive and the target is on team 2; facing is set before the wall checks.
  	if(passive)
  	if(target.team == 2){
  		sprite.target = target;
      this.direction = (posX < target.posX) ? 3 : 2;
      if(!isBlockedAhead())
      if(!isAtWall())
      if(posY > target.posY)
    		startAction(138, false);
      else
      	startAction(137, false);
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
}
