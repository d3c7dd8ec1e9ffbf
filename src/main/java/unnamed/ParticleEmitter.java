/*
 * Keeps four pools of 50 particles, each used as a ring buffer. spawn writes new Particle objects
 * at the pool's index and wraps to slot 0, overwriting the oldest slot once the pool is full.
 * Types 0 and 1 go to flames, 2 and 3 to embers, 4 and 5 to sparks, and 6 to debris. update visits
 * the pools in order (sparks, debris, flames, sparks again, embers), steps live particles and
 * nulls finished flames, embers and sparks. Sparks can also be moved to a new random spot around
 * the player, using helpers that clamp to the map and to one screen around the player.
 */
package unnamed;

public final class ParticleEmitter {
	public Particle[] sparks, flames, embers, debris;
	public int sparkIndex, debrisIndex, flameIndex, emberIndex;
	
	//-----------------------------------------------------

	private Game game;

	//-----------------------------------------------------

	public static int countActive(Particle[] particles) {
		// Counts non-null slots, so the result is between 0 and the pool length.
		int count = 0;
		for (int i = 0; i < particles.length; i++) {
			if (particles[i] != null)
				count++;
		}
		return count;
	}

	/**
	 * Picks a 16.16 x within one canvas width of the player, clamped to 0..mapWidth. For example,
	 * with canvasWidth 240 and posX 100<<16, the range is 0 up to min(340<<16, mapWidth).
	 */
	private int randomSpawnX() {
		return Timing.randomRange(
			Math.max(0,
				game.player.posX - (MainCanvas.canvasWidth << 16)),
			Math.min(game.player.posX + (MainCanvas.canvasWidth << 16),
				game.map.mapWidth));
	}

	private static int randomFallHeight() {
		// The drawn value is shifted into 16.16.
		return Timing.randomRange(300, 400) << 16;
	}
	
	private int randomSpawnY() {
		// The lower bound is the map's offsetY plus its cellHeight.
		return Timing.randomRange(
			Math.max(game.map.offsetY + game.map.cellHeight,
				game.player.posZ - (MainCanvas.halfHeight << 16)),
			Math.min(game.player.posZ + (MainCanvas.halfHeight << 16),
				game.map.mapHeight));
	}
	
	private static int randomStreakLength() {
		return Timing.randomRange(4, 7);
	}
	
	//-----------------------------------------------------
	
	public ParticleEmitter(Game game) {
		// Every index starts at 0, so the first spawns fill each pool from slot 0 upward.
		this.game = game;
		sparkIndex = 
		debrisIndex = 
		emberIndex =
		flameIndex = 0;
		
		initSparks();
		initFlames();
		initEmbers();
		initDebris();
	}
	
	private void initSparks() {
		sparks = new Particle[50];
	}
	
	private void initDebris() {
		debris = new Particle[50];
	}
	
	private void initFlames() {
		flames = new Particle[50];
	}
	
	private void initEmbers() {
		embers = new Particle[50];
	}
	
	public final void spawn(MapRenderer renderer, int type, int quantity, int x, int y, int z) {
		switch (type) {
			case 0: {
				// The cap equals the pool size, so one call never overwrites particles it created
				// itself.
				if (quantity > 50)
					quantity = 50;
				int row = 0;
				int fill = 0x10000;
				int color = 0xFFFF55;
				int state = 1, phase = 0, phaseLength = 0;
				// The spread is 25 in 16.16: x varies by ±range, y goes from 0 to 3*range above y,
				// and z is raised by range.
				int range = 0x190000;
				
			    for (int i = 0; i < quantity; i++) {
			    	int remaining = Timing.randomRange(1, 5);
			    	int speed = Timing.randomRange(12, 17) << 16;
			    	
					// Types 0 and 1 share the flames pool and flameIndex.
					flames[flameIndex] = new Particle(
						renderer,
						type,
						fill,
						color,
						x + Timing.randomRange(-range, range),
						y + Timing.randomRange(0, range * 3),
						z + range,
						state,
						remaining,
						phase,
						speed,
						phaseLength);
			    	
					flameIndex++;
					if (flameIndex >= flames.length)
						flameIndex = 0;
				}
			}
			break;
			
			case 1: {
				if (quantity > 50)
					quantity = 50;
				int range = 0x140000;
				
			    for (int i = 0; i < quantity; i++) {
			    	// One of two colors is picked per particle.
			    	int color = (Timing.randomRange(0, 1) > 0) ? (0xFFD74A) : (0xFFA414);
			    	int vx = Timing.randomRange(-2, 2) << 16;
			    	int vy = Timing.randomRange(5, 9) << 16;
			    	
					flames[flameIndex] = new Particle(
						renderer,
						type,
						655,
						color,
						x + Timing.randomRange(-range, range),
						y + range,
						z,
						1,
						1,
						vx,
						vy,
						0);
			    	
					flameIndex++;
					if (flameIndex >= flames.length)
						flameIndex = 0;
				}
			}
			break;
			
			case 2:
			case 3: {
				if (quantity > 50)
					quantity = 50;
				int row = 0;
				int fill = 0x00;
				int state = 1;
				
				// Types 2 and 3 differ only in color.
				int color = (type == 2) ? (0x0FFFF0) : (0xC62828);
				
				int range = 0x140000;
				
			    for (int i = 0; i < quantity; i++) {
					int vx = Timing.randomRange(-3, 3) << 16;
					int vy = Timing.randomRange(-3, 3) << 16;
					int vz = Timing.randomRange(-3, 3) << 16;
					    
					embers[emberIndex] = new Particle(
						renderer,
						type,
						fill,
						color,
						x + Timing.randomRange(-range, range),
						y + range*3,
						z + range,
						state,
						2,
						vx,
						vy,
						vz);
					
					emberIndex++;
					if (emberIndex >= embers.length)
						emberIndex = 0;
				}
			}
			break;
			
			case 4:
			case 5: {
				if (quantity > 50)
					quantity = 50;
				int row = 0;
				int range = 0xA0000;
				int fill = 0x00;
				int state = 1;
				int time = 0;
				int color = (type == 4) ? (0xAAFFFF) : (0xFF8400);
				
			    for (int i = 0; i < quantity; i++) {
					// The sign comes from one draw, the size from randomRange(1, 2), and the
					// result is shifted to 16.16 below.
					int xDirection = (Timing.randomRange(0, 1) == 0) ? (-Timing.randomRange(1, 2)) : (Timing.randomRange(1, 2));
					sparks[sparkIndex] = new Particle(
						renderer,
						type,
						fill,
						color,
						x + Timing.randomRange(-range, range),
						y + Timing.randomRange(0, range), 
						z,
						state,
						1,
						time,
						xDirection << 16,
						0
					);
					
					sparkIndex++;
					if (sparkIndex >= sparks.length)
						sparkIndex = 0;
				}
				
			}
			break;
			
			case 6: {
				if (quantity > 50)
					quantity = 50;
				
				int range = 0x140000;
			    for (int i = 0; i < quantity; i++) {
					int fill = 1310;
					int frames = 1, phaseLength = 1;
					
					// frames keeps the random value, and phaseLength is drawn again only when that
					// value is 1; update repeats this choice for debris every tick.
					int rand = (frames = Timing.randomRange(1, 2));
					if (rand == 1)
						phaseLength = Timing.randomRange(1, 2);
					
					int color = (Timing.randomRange(0, 1) == 1) ? (0xFFF081) : (0xFFF4D9);
					int vx = Timing.randomRange(2, 3) << 16;
					int vy = Timing.randomRange(-1, 0) << 16;
					int vz = Timing.randomRange(-1, 1) << 16;
					
					debris[debrisIndex] = new Particle(
						renderer,
						type,
						fill,
						color,
						x + Timing.randomRange(-range, range),
						y + Timing.randomRange(-range, range),
						z + Timing.randomRange(-range, range),
						frames,
						phaseLength,
						vx,
						vy,
						vz);
					
					debrisIndex++;
					if (debrisIndex >= debris.length)
						debrisIndex = 0;
				}
				
			}
			break;
		}
	}
	
	public final void update() {
		for (int i = 0; i < sparks.length; i++) {
			if (sparks[i] == null)
				continue;
			
			if (sparks[i].state == 0) {
				// A state-0 spark with nothing remaining switches to state 1 with remaining 0, and
				// the second spark loop below nulls it during the same call.
				if (sparks[i].remaining <= 0) {
					sparks[i].state = 1;
					sparks[i].phase = 2;
					sparks[i].phaseLength = 1;
					sparks[i].speed = 0;
					sparks[i].remaining = 0;
				} else {
					sparks[i].update();
				}
			} else if (sparks[i].state == 1) {
				// A state-1 spark counts phase up until it passes 3. It is then given a new spawn
				// spot, fall height, streak length and negative speed, and set back to state 0.
				if (sparks[i].phase > 3) {
					sparks[i].state = 0;
					sparks[i].spawnX = randomSpawnX();
					sparks[i].remaining = randomFallHeight();
					sparks[i].spawnY = randomSpawnY();
					sparks[i].phase = 1;
					sparks[i].phaseLength = randomStreakLength();
					sparks[i].speed = Timing.randomRange(-15, -5) << 16;
					sparks[i].update();
				} else {
					sparks[i].phase++;
					sparks[i].phaseLength++;
				}
			}
		}
		
		for (int i = 0; i < debris.length; i++) {
			if (debris[i] == null)
				continue;
			
			// Finished debris is zeroed but never nulled, so countActive still counts its slots.
			if (debris[i].remaining <= 0 &&
				debris[i].speed <= 0)
				debris[i].remaining = 0;
			else {
				debris[i].phase = Timing.randomRange(1, 2);
				debris[i].phaseLength =	(debris[i].phase == 1)
					? (Timing.randomRange(1, 2))
					: (1);
				debris[i].update();
			}
		}
		
		for (int i = 0; i < flames.length; i++) {
			if (flames[i] == null)
				continue;
			
			// Flames and embers are freed as soon as either remaining or speed reaches zero or
			// less.
			if (flames[i].remaining <= 0 ||
				flames[i].speed <= 0)
				 flames[i] = null;
			else
				flames[i].update();
			
		}
		
		// Sparks with remaining above zero are updated here as well as in the first loop, so
		// Particle.update runs twice for them per call.
		for (int i = 0; i < sparks.length; i++) {
			if (sparks[i] == null)
				continue;
	        
	        if (sparks[i].remaining <= 0)
	        	sparks[i] = null;
	        else
	        	sparks[i].update();
		}
		
		for (int i = 0; i < embers.length; i++) {
			if (embers[i] == null)
				continue;
	        
	        if (embers[i].remaining <= 0 ||
	        	embers[i].speed <= 0)
	        	embers[i] = null;
	        else
	        	embers[i].update();
		}
	}
}
