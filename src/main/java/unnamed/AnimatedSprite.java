/*
 * Holds a 3D position and an animation cursor that counts in 16.16 fixed point. setFrames records
 * how long each frame is. startAnimation or playFrom picks a frame and rewinds to its start. Each
 * advance call adds frameStep to the accumulator and exposes the integer part as frameOffset. When
 * frameOffset passes the frame's length, a looping animation wraps to the start and a non-looping
 * one holds on its last offset, and atEnd is set for that tick. reset restores the default step of
 * one offset per tick.
 */
package unnamed;

public class AnimatedSprite {
	public int posX, posY, posZ;
	
	public boolean fast;
	public int speed, scratchA, scratchB;
	public int maxX, maxY;
	public int[] colors;
	public byte[] frameLengths;
	
	public int frame, frameOffset, frameAccumulator;
	
	public boolean
		loop, // If the animation should loop or not
		running,
		atEnd;
	public int frameStep;
	
	//-----------------------------------------------------
	
	public void reset() throws Exception {
		frame =
		frameOffset =
		frameAccumulator = 0;
		
		running = false;
		atEnd = false;
		fast = false;
		// 0x10000 is 1.0 in 16.16, so each advance moves frameOffset by exactly one; 0x8000 would
		// move it once every two calls.
		frameStep = 0x10000;
	}
	
	public final int remainingTicks() throws Exception {
		// Ticks left in the current frame at the default step; for example, length 6 at offset 4
		// gives 2.
		return frameLengths[frame] - frameOffset;
	}
	
	//-----------------------------------------------------

	public int getMaxX() {
		return maxX;
	}
	
	public void setMaxX(int value) {
		maxX = value;
	}
	
	public final void setPosition(int newPosX, int newPosY, int newPosZ) throws Exception {
		posX = newPosX;
		posY = newPosY;
		posZ = newPosZ;
	}
	
	public final void setPosition2D(int newPosX, int newPosY) throws Exception {
		setPosition(newPosX, newPosY, 0);
	}
	
	//-----------------------------------------------------
	
	public final void setFrames(byte[][] frames) {
		int length = frames.length;
		
		frameLengths = new byte[length];
		for (int i = 0; i < length; i++) {
			// Lengths are stored in a signed byte, so each frame array must have at most 127
			// entries to keep a positive length.
			frameLengths[i] = (byte)frames[i].length;
		}
	}
	
	public final void setFast(boolean newFast) {
		// Speeds are 16.16, and the fast value is exactly twice the normal one.
		if (newFast)
			speed = 0x780000;
		else
			speed = 0x3C0000;
		fast = newFast;
	}
	
	public void placeAndActivate(int x, int y, int z) throws Exception {
		setPosition(x, y, z);
		running = true;
	}
	
	public final void playFrom(int newFrame) throws Exception {
		startAnimation(newFrame, true);
	}
	
	public final void startAnimation(int newFrame, boolean newLoop) throws Exception {
		frame = newFrame;
		frameAccumulator = 0;
		frameOffset = 0;
		loop = newLoop;
		atEnd = false;
	}
	
	public final void setFrameOffset(int newFrameOffset) throws Exception {
		frameOffset = newFrameOffset;
		// The accumulator is kept in step with the offset so the next advance continues from here
		// instead of from a stale fraction.
		frameAccumulator = frameOffset << 16;
	}
	
	public final void advance() {
		// Example with frameStep 0x8000 and a frame length of 3: the offsets go 0, 1, 1, 2, 2, and
		// then 3 reaches the end.
		frameAccumulator += frameStep;
		frameOffset = frameAccumulator >> 16;
		
		if (frameOffset >= frameLengths[frame]) {
			atEnd = true;
			if (loop) {
				frameAccumulator = 0;
				frameOffset = 0;
			} else {
				// A non-looping animation parks on the last valid offset, with the accumulator
				// matching it exactly.
				frameOffset = frameLengths[frame] - 1;
				frameAccumulator = (frameOffset << 16);
			}
		} else
			atEnd = false;
	}
	
	//-----------------------------------------------------
}
