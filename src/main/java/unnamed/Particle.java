package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One particle of the ParticleEmitter, drawn as a block of its colour, phase pixels wide and
 * phaseLength high, standing on its projected position. Positions and speeds are 16.16 world
 * units, y being the height. The five trailing constructor values depend on the type:
 * <ul>
 * <li>0 dust (state, remaining, phase, speed, phaseLength): rises by speed, which drops by fill
 * each tick, and grows a pixel each tick while remaining counts down;</li>
 * <li>1 fire, 2 and 3 bursts (state, remaining, vx, vy, vz), 6 motes (phase, phaseLength, vx, vy,
 * vz): move by their velocity; speed starts as |vx|+|vy|+|vz| and drops by fill each tick while
 * remaining counts down;</li>
 * <li>4 and 5 sparks (state, remaining, phase, speed, phaseLength): in state 1 they drift
 * sideways by speed; in state 0 they fall at (spawnX, spawnY) from the height in remaining, which
 * the (negative) speed lowers each tick.</li>
 * </ul>
 */
public final class Particle extends Widget2 {
	public int state, remaining, phase, phaseLength, speed, spawnX, spawnY;
	private MapRenderer renderer;
	private int type, fill, color;
	private int posX, posY, posZ;
	private int vx, vy, vz;

	public Particle(MapRenderer renderer, int type, int fill, int color, int x, int y, int z,
			int a, int b, int c, int d, int e) {
		this.renderer = renderer;
		this.type = type;
		this.fill = fill;
		this.color = color;
		posX = x;
		posY = y;
		posZ = z;
		switch (type) {
			case 0:
			case 4:
			case 5:
				state = a;
				remaining = b;
				phase = c;
				speed = d;
				phaseLength = e;
				break;
			case 6:
				phase = a;
				phaseLength = b;
				vx = c;
				vy = d;
				vz = e;
				speed = Math.abs(c) + Math.abs(d) + Math.abs(e);
				break;
			default:
				state = a;
				remaining = b;
				vx = c;
				vy = d;
				vz = e;
				phase = phaseLength = 2;
				speed = Math.abs(c) + Math.abs(d) + Math.abs(e);
				break;
		}
		project();
	}

	public final void update() {
		switch (type) {
			case 4:
			case 5:
				if (state == 0) {
					posX = spawnX;
					posZ = spawnY;
					posY = remaining;
					remaining += speed;
				} else {
					posX += speed;
				}
				break;
			case 0:
				posY += speed;
				speed -= fill;
				remaining--;
				phase++;
				phaseLength++;
				break;
			default:
				posX += vx;
				posY += vy;
				posZ += vz;
				speed -= fill;
				remaining--;
				break;
		}
		project();
	}

	// Screen position, and posZ as the draw-order key.
	private void project() {
		screenX = renderer.toScreenX(posX);
		screenY = renderer.toScreenY(posZ, posY);
		width = posZ;
	}

	public final int getWidth() {
		return phase;
	}

	public final int getHeight() {
		return phaseLength;
	}

	public final void paint(Graphics g) {
		g.setColor(color);
		g.fillRect(screenX - phase / 2 - renderer.viewX + renderer.viewportX,
				screenY - phaseLength - renderer.viewY + renderer.viewportY, phase, phaseLength);
	}

	/**
	 * Shadow, drawn before the sorted queue: a line as wide as the particle on the ground below
	 * it, in the renderer's shadow colour.
	 */
	public final void draw(Graphics g) {
		g.setColor(renderer.bgColor);
		g.fillRect(screenX - phase / 2 - renderer.viewX + renderer.viewportX,
				renderer.toScreenY(posZ, 0) - renderer.viewY + renderer.viewportY, phase, 1);
	}
}
