package unnamed;

/**
 * Extends AssetData with velocity fields and gravity.
 * Resolves moves against the map's tile collision rectangles and actors.
 */
public abstract class MovingSprite extends AssetData {

    // -----------------------------------------------------------------------
    // Velocity fields
    // -----------------------------------------------------------------------
    /** Current X velocity. */
    public int speedX;

    /** Current Y velocity. */
    public int speedY;

    /** Current Z velocity. */
    public int speedZ;

    public int pivotX;

    /** X velocity target that {@link #stepSpeedX} approaches. */
    public int targetSpeedX;

    /** Z velocity target that {@link #stepSpeedZ} approaches. */
    public int targetSpeedZ;

    /** X acceleration per tick. */
    public int accelX;

    /** Z acceleration per tick. */
    public int accelZ;

    /** Pending velocity delta X (applied at start of next update()). */
    public int pendingDx;

    /** Pending velocity delta Y. */
    public int pendingDy;

    /** Pending velocity delta Z. */
    public int pendingDz;

    /** One-time position nudge X applied this tick (cleared after use). */
    public int nudgeX;

    /** One-time position nudge Y applied this tick (cleared after use). */
    public int nudgeY;

    /** One-time position nudge Z applied this tick (cleared after use). */
    public int nudgeZ;

    /** Minimum allowed Z position for boundary clamping. */
    public int minY;

    /** Distance kept from the far Z edge of the map when clamping. */
    public int boundsHeight;

    /** Minimum allowed X position for boundary clamping. */
    public int minX;

    /** Distance kept from the far X edge of the map when clamping. */
    public int boundsWidth;

    /**
     * Creates a sprite backed by the given map.
     *
     * @param map the map
     * @throws Exception on construction error
     */
    public MovingSprite(GameMap map) throws Exception {
        this.map = map;
    }

    /**
     * Resets velocity and boundary fields to defaults.
     * Sets minY=0, boundsHeight=131072, minX=size, boundsWidth=size.
     *
     * @throws Exception on reset error
     */
    public void reset() throws Exception {
        super.reset();
        pendingDx = 0;
        pendingDy = 0;
        pendingDz = 0;
        minY = 0;
        boundsHeight = 131072;
        minX = size;
        boundsWidth = size;
    }

    /**
     * Advances speedX one tick toward {@link #targetSpeedX} using {@link #accelX}.
     * If speedX is below target, adds accelX; if above, subtracts accelX.
     */
    public final void stepSpeedX() {
        // Both checks clamp to the target, so speed never overshoots. With speed 8, target 10 and
        // accel 4, the result is 10, not 12.
        if (speedX < targetSpeedX) {
            speedX = Math.min(targetSpeedX, speedX + accelX);
        }

        if (speedX > targetSpeedX) {
            speedX = Math.max(targetSpeedX, speedX - accelX);
        }
    }

    /**
     * Advances speedZ one tick toward {@link #targetSpeedZ} using {@link #accelZ}.
     * If speedZ is below target, adds accelZ; if above, subtracts accelZ.
     */
    public final void stepSpeedZ() {
        if (speedZ < targetSpeedZ) {
            speedZ = Math.min(targetSpeedZ, speedZ + accelZ);
        }

        if (speedZ > targetSpeedZ) {
            speedZ = Math.max(targetSpeedZ, speedZ - accelZ);
        }
    }

    /**
     * Subtracts the gravity step from speedY.
     * Called each tick when the sprite is airborne.
     */
    public final void applyGravity() {
        // Gravity applies only while posY > 0, since update() checks that first.
        speedY -= 131072;
    }

    /**
     * Returns {@code true} if the sprite's Y position is at the ground level (posY == 0).
     *
     * @return grounded state
     */
    public final boolean isGrounded() {
        if (posY == 0) {
            return true;
        }

        return false;
    }

    /**
     * Clamps posX and posZ to the configured minX/minY/boundsWidth/boundsHeight box.
     * Calls {@link #onMove()} after each corrective clamp.
     *
     * @throws Exception on error from onMove()
     */
    public final void clampToBounds() throws Exception {
        // Far edges are clamped first and near edges last, so if the map is smaller than the
        // margins the min bounds win. onMove may fire up to four times per call.
        if (posX > map.mapWidth - boundsWidth) {
            posX = map.mapWidth - boundsWidth;
            onMove();
        }

        if (posZ > map.mapHeight - boundsHeight) {
            posZ = map.mapHeight - boundsHeight;
            onMove();
        }

        if (posX < minX) {
            posX = minX;
            onMove();
        }

        if (posZ < minY) {
            posZ = minY;
            onMove();
        }
    }

    /**
     * Tests a movement segment against the tile's collision rectangle and then
     * against the map's actors. Returns the corrected [x, z] position if any
     * obstacle is hit, or {@code null}.
     *
     * <p>On a hit, the contact point is moved back along the movement direction.
     *
     * @param fromX         segment start X
     * @param fromZ         segment start Z
     * @param toX           segment end X
     * @param toZ           segment end Z
     * @param terrain       tile value at the end position
     * @return corrected [x, z] position, or {@code null} if no collision
     * @throws Exception on error from collision helpers
     */
    public final int[] resolveMove(int fromX, int fromZ, int toX, int toZ, int terrain)
            throws Exception {
        int[] contact = null;

        // Open terrain skips the tile test. The rect values [x, z, w, h] are offsets from the cell
        // origin of the end point. Actors are tested only when the tile gave no contact.
        if (!map.isOpenTerrain(terrain)) {
            int[] rect = map.layoutRect(GameMap.terrainType(terrain));
            int originX = map.cellX(toX) * map.cellWidth;
            int originZ = map.cellY(toZ) * map.cellHeight;
            contact = GeometryUtil.intersectSegment(fromX, fromZ, toX, toZ,
                    originX + rect[0], originZ + rect[1], rect[2], rect[3]);
        }

        if (contact == null) {
            contact = map.hitTestActor((Actor2) this, fromX, fromZ, toX, toZ);
        }

        // The contact is moved back by multiplyFixed(32768, direction) against the motion, so the
        // corrected position stops short of the obstacle.
        if (contact != null) {
            int[] dir = GeometryUtil.unitVector(fromX, fromZ, toX, toZ);
            int unit = 32768;
            contact[0] += GeometryUtil.multiplyFixed(unit, -dir[0]);
            contact[1] += GeometryUtil.multiplyFixed(unit, -dir[1]);
            return contact;
        }

        return null;
    }

    /**
     * Primary physics tick. Ordered sequence:
     * <ol>
     *   <li>Apply pending velocity deltas (accumulate pendingDx/Dy/Dz into speeds).</li>
     *   <li>Clear pending deltas.</li>
     *   <li>Approach target velocities via {@link #stepSpeedX}/{@link #stepSpeedZ}.</li>
     *   <li>If all speeds are zero and all targets are zero, call {@link #onMove()}.</li>
     *   <li>Apply gravity if posY &gt; 0.</li>
     *   <li>Accumulate position: posX += speedX + nudgeX; posY += speedY + nudgeY;
     *       posZ += speedZ + nudgeZ. Zero the nudge fields.</li>
     *   <li>Ground clamping: if not grounded and posY &le; 0, zero speedY and posY.</li>
     *   <li>If state == 0: clamp to bounds, look up terrain, call
     *       {@link #resolveMove}. On hit, correct position and call {@link #onMove()}.</li>
     * </ol>
     *
     * @throws Exception on error from callbacks
     */
    public void update() throws Exception {
        // The start is captured before any change, so resolveMove tests the whole movement of this
        // tick.
        int prevX = posX;
        int prevZ = posZ;

        // Apply pending deltas, then clear
        speedX += pendingDx;
        speedY += pendingDy;
        speedZ += pendingDz;
        pendingDy = 0;
        pendingDx = 0;
        pendingDz = 0;

        // Approach target velocities
        stepSpeedX();
        stepSpeedZ();

        // Notify when fully at rest
        if ((targetSpeedX == 0) && (targetSpeedZ == 0) && (speedX == 0)
                && (speedZ == 0) && (speedY == 0)) {
            // Fires on every tick spent at rest, not only once.
            onMove();
        }

        // Apply gravity when airborne
        if (posY > 0) {
            applyGravity();
        }

        // Accumulate position with one-time nudges
        posX += speedX + nudgeX;
        posY += speedY + nudgeY;
        posZ += speedZ + nudgeZ;
        nudgeZ = 0;
        nudgeY = 0;
        nudgeX = 0;

        // Ground clamping
        if (!isGrounded() && (posY <= 0)) {
            speedY = 0;
            posY = 0;
        }

        // Collision in state 0, or in state 9 with AI state 5
        if ((state == 0) || ((state == 9) && (((Actor2) this).ai.state == 5))) {
            clampToBounds();

            // Terrain is looked up at the position after clamping.
            int terrain = map.pixelToTile(posX, posZ);
            int[] correction = resolveMove(prevX, prevZ, posX, posZ, terrain);

            if (correction != null) {
                posX = correction[0];
                posZ = correction[1];
                onMove();
            }
        }
    }

    /**
     * Called when the sprite comes to rest or its position is corrected by
     * clamping or a collision.
     *
     * @throws Exception on error in implementations
     */
    public abstract void onMove() throws Exception;
}
