/*
 * Holds one level's tile grid and the lists of actors, bullets, items and spawn zones placed on
 * it, and answers terrain and proximity queries for them. setTiles must run before any tile or
 * layout query, because computeLayout derives the grid size, cell sizes, gravity and map extent
 * from the array. Values are fixed point, with the whole part above the low 16 bits. Actor queries
 * use posX and posZ as the two plane coordinates. Each add or remove replaces a list with a
 * freshly copied array.
 */
package unnamed;

public final class GameMap {
	public byte [][] tiles;
	public int cols, rows;
	public int cellWidth, cellHeight, cellDepth;
	public int halfCellWidth, halfCellHeight, halfCellDepth;
	public int mapWidth, mapHeight;
	public int mapWidthTiles, mapHeightTiles;
	public int gravity;
	public int baseY;
	public Actor [] actors;
	/**
	 * Static, so every GameMap shares this one value.
	 */
	public static int scale = 1;
	public SpawnPoint [] zones;
	public int offsetX, offsetY;
	public Creature [] items;
	/**
	 * Used to reach the player's bonuses and the shared projectiles.
	 */
	private Game game;
	public int scrollX;
	public Bullet [] bullets;

	public GameMap(Game game) throws Exception {
		this.game = game;
		initArrays();
	}

	/**
	 * Replaces the grid and recomputes every derived size. The array must be non-empty with
	 * equal-length columns indexed first, because computeLayout takes the row count for all
	 * columns from tiles[0].length.
	 */
	public final void setTiles(byte [][] tiles){
		this.tiles = tiles;
  	this.computeLayout();
	}

	/**
	 * Starts every list empty rather than null, so length reads and the append copies work before
	 * anything is added.
	 */
	private void initArrays(){
		actors = new Actor[0];
		bullets = new Bullet[0];
		items = new Creature[0];
		zones = new SpawnPoint[0];
	}

	private void computeLayout() {
		// cols comes from the first index and rows from the second, matching tiles[x][y] in
		// tileAt.
		cols = tiles.length;
		rows = tiles[0].length;
		cellWidth = 3932160;
		cellHeight = 2621440;
		cellDepth = 2621440;
		halfCellWidth = cellWidth / 2;
		halfCellHeight = cellHeight / 2;
		halfCellDepth = cellDepth / 2;
		mapWidth = tiles.length * cellWidth;
		mapHeight = tiles[0].length * cellHeight;
    // Shifting off the low 16 bits keeps the whole part of the fixed-point extents.
    mapWidthTiles = mapWidth >> 16;
    mapHeightTiles = mapHeight >> 16;
    gravity = 131072;
    baseY = 64225;
    offsetX = 0;
    offsetY = 0;
    scrollX = 0;
	}

	public static int toFixed(int value) {
		return value << 16;
	}

	public static int toFixedRaw(int value) {
		return value << 16;
	}

  /**
   * Converts a map position to cell indices and reads that tile. Any exception is printed, and 0
   * is returned in place of a tile.
   */
  public final int pixelToTile(int posX, int posY) {
		try{
		return tileAt(this.cellX(posX), this.cellY(posY));
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return 0;
  }

  public final int tileAt(int cellX, int cellY) {
    // Clamping moves out-of-range cells onto the nearest border cell. With cols 10, cellX -3 reads
    // column 0 and cellX 12 reads column 9, so queries past the edge repeat the border tiles
    // instead of throwing.
    int safeX = Math.min(this.cols - 1, Math.max(0, cellX));
    int safeY = Math.min(this.rows - 1, Math.max(0, cellY));
    return this.tiles[safeX][safeY];
  }

  /**
   * Gives the blocked part of a cell as {x offset, y offset, width, height} from the cell's
   * corner: type 2 is the top half, type 3 the bottom half, and any other type the whole cell.
   * With cellHeight 2621440, type 3 gives {0, 1310720, cellWidth, 1310720}.
   */
  public final int[] layoutRect(int type) {
    switch(type) {
    case 2:
      return new int[] {0, 0, this.cellWidth, this.cellHeight / 2};
    case 3:
      return new int[] {0, this.cellHeight / 2, this.cellWidth, this.cellHeight / 2};
    default:
      return new int[] {0, 0, this.cellWidth, this.cellHeight};
    }
  }

	/**
	 * Type 0 means open terrain (see isOpenTerrain); a levelTile other than 0 or 1 uses the
	 * last table.
	 */
	public static int terrainType(int tile) {
		if(Game.levelTile == 0) {
	    switch (tile) {
	      case 1: //'\001'
	      case 2: //'\002'
	      case 20: //'\024'
	      case 21: //'\025'
	      case 23: //'\027'
	      case 24: //'\030'
	      case 25: //'\031'
	      case 29: //'\035'
	      case 30: //'\036'
	      case 48: //'0'
	      case 49: //'1'
	      case 51: //'3'
	      case 52: //'4'
	      case 53: //'5'
	        return 0;
	    }
	    return 1;
		}else if(Game.levelTile == 1) {
			switch (tile) {
      case 1: //'\001'
      case 8: //'\b'
      case 9: //'\t'
      case 17: //'\021'
      case 23: //'\027'
      case 24: //'\030'
      case 25: //'\031'
      case 27: //'\033'
      case 28: //'\034'
      case 29: //'\035'
      case 30: //'\036'
      case 43: //'+'
      case 50: //'2'
      case 51: //'3'
      case 59: //';'
      case 65: //'A'
      case 66: //'B'
      case 67: //'C'
      case 69: //'E'
      case 71: //'G'
      case 72: //'H'
        return 0;

      case 2: //'\002'
      case 3: //'\003'
      case 18: //'\022'
      case 38: //'&'
      case 39: //'\''
      case 44: //','
      case 45: //'-'
      case 60: //'<'
      case 80: //'P'
      case 81: //'Q'
        return 2;

      case 11: //'\013'
      case 12: //'\f'
      case 31: //'\037'
      case 53: //'5'
      case 54: //'6'
      case 73: //'I'
        return 3;
    }
    return 1;
		}
    switch (tile) {
      case 1: //'\001'
      case 2: //'\002'
      case 3: //'\003'
      case 4: //'\004'
      case 17: //'\021'
      case 18: //'\022'
      case 19: //'\023'
      case 20: //'\024'
        return 0;
    }
    return 1;
	}

	/**
	 * Level types 2 and 3 share one table; any other level type always gives false.
	 */
	public static final boolean isAirborne(int p) {
		// The table is picked by Game.levelType. The first two branches return from their own
		// switches, while the shared table falls through to the final false when no case matches.
		if(Game.levelType == 4) {
      switch (p) {
      case 5: //'\005'
      case 6: //'\006'
      case 33: //'!'
      case 34: //'"'
        return true;
      default:
				return false;
			}
		}else if(Game.levelType == 1) {
    	switch (p) {
      case 3: //'\003'
      case 4: //'\004'
      case 5: //'\005'
      case 6: //'\006'
      case 7: //'\007'
      case 8: //'\b'
      case 9: //'\t'
      case 11: //'\013'
      case 12: //'\f'
      case 13: //'\r'
      case 14: //'\016'
      case 15: //'\017'
      case 16: //'\020'
      case 26: //'\032'
      case 27: //'\033'
      case 28: //'\034'
      case 31: //'\037'
      case 32: //' '
      case 33: //'!'
      case 34: //'"'
      case 35: //'#'
      case 36: //'$'
      case 37: //'%'
      case 39: //'\''
      case 40: //'('
      case 41: //')'
      case 42: //'*'
      case 43: //'+'
      case 44: //','
      case 55: //'7'
      case 56: //'8'
      case 57: //'9'
      	return true;
      default:
      	return false;
    	}
		}else if(Game.levelType == 2 || Game.levelType == 3) {
			switch(p){
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 14:
			case 15:
			case 16:
			case 21:
			case 40:
			case 45:
			case 46:
			case 47:
			case 48:
			case 49:
			case 56:
			case 57:
			case 58:
			case 63:
			case 82:
				return true;
			}
		}
    return false;
	}

	/**
	 * The result serves as a column index in pixelToTile and is multiplied back by cellWidth in
	 * isBlockedByTerrain to find the cell's left edge.
	 */
	public final int cellX(int posX) {
		return GeometryUtil.divideIntByFixed(posX, this.cellWidth);
	}

	public final int cellY(int posY) {
		return GeometryUtil.divideIntByFixed(posY, this.cellHeight);
	}

  /**
   * Each add copies the whole list into an array one longer, so an array reference taken earlier
   * does not see the new element.
   */
  public final void addActor(Actor actor) {
    this.actors = this.appendActor(actor);
  }

  public final void addBullet(Bullet bullet) {
    this.bullets = this.appendBullet(bullet);
  }

  public final void addItem(Creature item) {
    this.items = this.appendItem(item);
  }

  /**
   * slot must index an existing item. Later items shift down by one, so indices obtained before
   * the call, for example from findItemAt, can point at a different item afterwards. An
   * out-of-range slot overruns the shorter array and throws.
   */
  public final void removeItem(int slot) {
    this.items = this.dropItem(slot);
  }

	/**
	 * Both setters take the same type; the bonus values come from the player's slot-A bonuses,
	 * where setupItemUpgrade uses the slot-B ones.
	 */
	public final void setupItem(int item, int type) throws Exception {
		// item must be a real index; the 255 that findItemAt returns for no match would throw
		// here.
		this.items[item].setSlot(type);
		this.items[item].setLevel(type);
		this.items[item].bonusA = this.game.player.attackA;
		this.items[item].bonusB = this.game.player.attackB;
		this.items[item].bonusC = this.game.player.attackC;
	}

	public final void setupItemUpgrade(int item, int type) throws Exception {
    this.items[item].setSlot(type);
    this.items[item].setLevel(type);
    this.items[item].bonusA = this.game.player.defenseA;
    this.items[item].bonusB = this.game.player.defenseB;
    this.items[item].bonusC = this.game.player.defenseC;
  }

	/**
	 * Leaves the bonuses as they were.
	 */
	public final void refreshItem(int item, int type) throws Exception {
    this.items[item].setSlot(type);
    this.items[item].setLevel(type);
  }

  public final void addZone(SpawnPoint zone) {
    // Unlike the other lists, zones is re-created if it was set to null, because appendZone reads
    // its length.
    if (this.zones == null) {
      this.zones = new SpawnPoint[0];
    }
    this.zones = this.appendZone(zone);
  }

	public final boolean isOpenTerrain(int tile) {
    if(terrainType(tile) == 0)
    	return true;
    return false;
	}

  /**
   * Points within width or height of the map edge count as blocked, and y up to depth from the
   * top as well.
   */
  public final boolean isBlockedByTerrain(int posX, int posY, int width, int height, int depth) {
  	// The caller's width, height and depth act as margins against mapWidth and mapHeight from
  	// computeLayout.
  	if(posX < width || posX > this.mapWidth - width || posY <= depth || posY >= this.mapHeight - height)
  		return true;

  	int tile, type;
		if ((type = terrainType((tile = pixelToTile(posX, posY)))) == 0)
			return false;
  	// Past this point the tile is not open, so the point is blocked only inside the part of its cell
  	// given by layoutRect for that type.
  	int rect[] = layoutRect(type);
  	// Worked case: a type 3 tile in cell row 0 with cellHeight 2621440 gives top 1310720 and
  	// bottom 2621440, so posY 1000000 is not blocked while posY 2000000 is. Since rect[2] equals
  	// cellWidth, the x test holds across the whole cell.
  	int left = cellX(posX) * cellWidth;
  	int top = cellY(posY) * cellHeight;
  	left += rect[0];
  	top += rect[1];
  	int right = left + rect[2];
  	int bottom = top + rect[3];

  	if(posX >= left && posX < right && posY >= top && posY < bottom)
  		return true;

  	return false;
  }

  /**
   * Tests the end point (posX, posY) against the box of each active actor other than source,
   * centred on its posX/posZ. The first hit in array order, not the one nearest the start, calls
   * source.onCollide and returns the segment intersection from GeometryUtil. No hit gives null.
   */
  public final int[] hitTestActor(Actor2 source, int startX, int startY, int posX, int posY) throws Exception {
    for (int i = 0; i < this.actors.length; ++i) {
      Actor target = this.actors[i];
      if (source != target && target.isActive()) {
      	int left = target.posX - target.bodyWidth / 2;
        int top = target.posZ - target.bodyLength / 2;
        int width = target.bodyWidth;
        int height = target.bodyLength;
        // Units in AI state 6 get a wider box: UnitAi.spacing on each side with a linked unit.
        if(target.ai != null && target.ai.state == 6){
        	// prevUnit extends the box on the left and nextUnit on the right. With both set, a
        	// body of width w starts at left - spacing and spans w + 2 * spacing.
        	if(target.ai.prevUnit != null) {
            left -= UnitAi.spacing;
            width += UnitAi.spacing;
          }
      		if(target.ai.nextUnit != null)
      			width += UnitAi.spacing;
        }

        if (GeometryUtil.isInsideRect(posX, posY, left, top, width, height)) {
        	source.onCollide(target);
          return GeometryUtil.intersectSegment(startX, startY, posX, posY, left, top, width, height);
        }
      }
    }
    return null;
  }

	/**
	 * Only the other actor's centre point is tested against the given rectangle, so a body partly
	 * inside with its centre outside is not found. The first match in array order wins.
	 */
	public final Actor2 findOverlappingActor(Actor2 actor, int posX, int posY, int width, int height) {
    for (int i = 0; i < this.actors.length; ++i) {
      Actor2 item = this.actors[i];
      if (actor != item && item.isActive()) {
        if (GeometryUtil.isInsideRect(item.posX, item.posZ, posX, posY, width, height)) {
          return item;
        }
      }
    }
    return null;
  }

	/**
	 * column and row are cell indices, with the row counted at twice cellY, so a target matches its
	 * own row and the one above or below.
	 */
	public final Actor2 findActorNear(Actor2 source, int column, int row) {
    for (int i = 0; i < this.actors.length; i++) {
      Actor target = this.actors[i];
      if (source != target && target.isActive()) {
        int x = this.cellX(target.posX);
        // Example: a target whose cellY is 4 has y 8 and matches row 7, 8 or 9.
        int y = this.cellY(target.posZ) * 2;
        // Needs a non-null ai; AI state 6 also matches the neighbouring column, left when
        // facing is 3 and right otherwise.
        if(target.ai.state == 6){
        	int direction = (target.facing == 3) ? -1 : 1;
        	if ((x == column || x == column + direction) && (y == row || y - 1 == row || y + 1 == row))
        		return target;
        }else {
        	if (x == column && (y == row || y - 1 == row || y + 1 == row)) {
        		return target;
        	}
        }
      }
    }
    return null;
  }

  /**
   * Hostile search skips passive actors and those in AI state 6; the fallback includes state 6.
   */
  public final Actor findNearestEnemy(Actor source) {
  	Actor target;
  	if((target = findNearestHostile(source)) == null)
  		return findNearestAny(source);
  	else return target;
  }

	/**
	 * Candidates must be on another team, not passive, active and outside AI state 6, and each
	 * needs a non-null ai once past the active check. The first distance seeds nearestDist, and
	 * the <= comparison lets a later actor at an equal distance replace an earlier one.
	 */
	private Actor findNearestHostile(Actor source) {
    int nearestDist = 0;
    int target = -1;
    boolean searched = false;
    for (int i = 0; i < this.actors.length; ++i) {
      Actor actor = this.actors[i];
      if(actor != source)
      if(actor.team != source.team)
      if(!actor.passive){
        if(actor.isActive()){
          if(actor.ai.state != 6) {
            int dist = GeometryUtil.manhattanDistance(actor.posX, actor.posZ, source.posX, source.posZ);
            if (!searched) {
              nearestDist = dist;
              searched = true;
            }
            if(dist <= nearestDist) {
            	nearestDist = dist;
            	target = i;
            }
          }
        }
      }
    }
    if(target >= 0)
    	return (Actor) this.actors[target];
    return null;
	}

  /**
   * Uses the same selection as findNearestHostile without the AI state test, so it never reads ai.
   * Ties likewise go to the later actor.
   */
  public final Actor findNearestAny(Actor source) {
    int nearestDist = 0;
    int target = -1;
    boolean searched = false;
    for (int i = 0; i < this.actors.length; ++i) {
      Actor actor = this.actors[i];
      if(actor != source)
      if(actor.team != source.team)
      if(actor.isActive())
      if(!actor.passive){
        int dist = GeometryUtil.manhattanDistance(actor.posX, actor.posZ, source.posX, source.posZ);
        if (!searched) {
          nearestDist = dist;
          searched = true;
        }
        if(dist <= nearestDist) {
        	nearestDist = dist;
        	target = i;
        }
      }
    }
    if(target >= 0)
    	return (Actor) this.actors[target];
    return null;
  }

  /**
   * Each item covers a size-by-size square around its posX/posZ. half truncates, so size 5 spans
   * from posX - 2 for 5 units. The actor's centre point is tested, and the first item in array
   * order is returned.
   */
  public final int findItemAt(Actor2 actor, int size) {
    int half = size / 2;
    for (int i = 0; i < this.items.length; ++i) {
      if (GeometryUtil.isInsideRect(actor.posX, actor.posZ, this.items[i].posX - half, this.items[i].posZ - half, size, size)) {
        return i;
      }
    }
    // 255 means no item; check it before indexing items.
    return 255;
  }

  /**
   * Distance is measured from source.aimX/aimY with a strict <; returns the first match in
   * array order, not the nearest.
   */
  public final Actor findActorWithin(Actor source, int radius) {
  	for(int i = 0; i < actors.length; i ++) {
  		Actor target = (Actor) actors[i];
  		if(source != target)
  		if(source.team != target.team)
  		if(target.isActive()) {
    		int dist = GeometryUtil.manhattanDistance(target.posX, target.posZ, source.aimX, source.aimY);
    		if(dist < radius)
    			return target;
    	}
  	}
  	return null;
  }

	/**
	 * The edges themselves count as inside: x equal to mapWidth or y equal to mapHeight returns
	 * true.
	 */
	public final boolean isInBounds(int x, int y) {
    if (x < 0 || x > this.mapWidth || y < 0 || y > this.mapHeight) {
      return false;
    }
    return true;
  }

	/**
	 * Builds a new array one longer with actor at the end. The earlier order is kept, and the
	 * first-match searches and nearest-target ties depend on it.
	 */
	private Actor[] appendActor(Actor actor) {
		Actor[] newActor = new Actor[this.actors.length + 1];
		for(int i = 0; i < actors.length; i ++)
			newActor[i] = this.actors[i];

		newActor[actors.length] = actor;
		return newActor;
	}

	private Bullet[] appendBullet(Bullet bullet) {
    Bullet[] newBullet = new Bullet[this.bullets.length + 1];
    for (int i = 0; i < this.bullets.length; ++i) {
      newBullet[i] = this.bullets[i];
    }
    newBullet[this.bullets.length] = bullet;
    return newBullet;
  }

	private Creature[] appendItem(Creature item) {
    Creature[] newItem = new Creature[this.items.length + 1];
    for (int i = 0; i < this.items.length; ++i) {
      newItem[i] = this.items[i];
    }
    newItem[this.items.length] = item;
    return newItem;
  }

  /**
   * Builds an array one shorter, copying every entry except slot. With an empty list the negative
   * size throws.
   */
  private Creature[] dropItem(int slot) {
    Creature[] newItem = new Creature[this.items.length - 1];
    int offset = 0;
    for (int i = 0; i < this.items.length; ++i) {
      if (i != slot) {
        newItem[offset] = this.items[i];
        ++offset;
      }
    }
    return newItem;
  }

  private SpawnPoint[] appendZone(SpawnPoint zone) {
    SpawnPoint[] newZone = new SpawnPoint[this.zones.length + 1];
    for (int i = 0; i < this.zones.length; ++i) {
      newZone[i] = this.zones[i];
    }
    newZone[this.zones.length] = zone;
    return newZone;
  }

  /**
   * Actors, then the shots.
   */
  public final void update() throws Exception {
    // Live actors run update and then their ai frame if they have one. The projectiles update
    // once, after the whole loop.
    for (int i = 0; i < this.actors.length; ++i) {
    	if(!actors[i].dead){
    		actors[i].update();
    		if(actors[i].ai != null)
    			actors[i].ai.updateFrame();
    	}else{
    		actors[i].setActive(true);
    	}
    }
    this.game.projectiles.update();
  }

  public final void animate() throws Exception {
    for (int i = 0; i < this.actors.length; ++i) {
    	// Non-dead actors need an ai here, though update allows a null one.
    	if(actors[i].dead)
    		actors[i].animate();
      else if (!actors[i].ai.idle)
        if (!actors[i].ai.waiting)
          if (!actors[i].ai.retreating)
            actors[i].animate();
    }
    // Order each frame: actors, bullets, items, spawn zones, then the shots' animations.
    if (this.bullets != null) {
      for (int i = 0; i < this.bullets.length; ++i) {
        this.bullets[i].update();
      }
    }
    if (this.items != null) {
      for (int i = 0; i < this.items.length; ++i) {
        this.items[i].update();
      }
    }
    if(this.zones != null) {
      for (int i = 0; i < this.zones.length; ++i) {
        this.zones[i].update();
      }
    }
    this.game.projectiles.render();
  }
}
