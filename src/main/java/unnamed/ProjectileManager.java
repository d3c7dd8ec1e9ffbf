/*
 * Keeps two fixed rings of ten projectiles. The primary ring is shown through SpriteView; the
 * secondary ring is shown through ImageSprite with the wizardBall sheet and is animated. spawn
 * writes into the next slot of the ring chosen by type_, overwriting whatever is there, and wraps
 * at 10. update moves each shot or removes it by checking it against the level map, and render
 * visits the secondary ring. Null slots mark free entries, and the count methods tally the rest.
 */
package unnamed;

public final class ProjectileManager {
    /**
     * Primary ring: a shot and its view share an index, and a null shot marks a free slot.
     */
    public Debris[] primaryShots;
    public SpriteView[] primaryViews;
    public Debris[] secondaryShots;
    public ImageSprite[] secondaryViews;
    /**
     * Next slot each ring writes to. spawn overwrites it, so an eleventh spawn replaces the shot
     * written ten spawns earlier.
     */
    public int nextPrimary;
    public int nextSecondary;
    /**
     * Map used by update for bounds and terrain checks; spawn takes its map as an argument
     * instead.
     */
    private GameMap level;
    private ImageCache resources;
    private SpriteSheet wizardBallImage;


    public ProjectileManager(GameMap level_, ImageCache resources_) throws Exception {
        level = level_;
        resources = resources_;
        loadWizardBall();
        nextPrimary = 0;
        nextSecondary = 0;
        initArrays();
    }

    private void loadWizardBall() throws Exception {
        wizardBallImage = resources.getImage("wizardBall.is");
    }

    /**
     * Counts occupied slots out of 10, including primary shots resting at height 0.
     */
    public final int countPrimary() {
        int count = 0;
        int idx = 0;
        while (idx < primaryShots.length) {
            if (primaryShots[idx] != null) {
                ++count;
            }
            ++idx;
        }
        return count;
    }

    public final int countSecondary() {
        int count = 0;
        int idx = 0;
        while (idx < secondaryShots.length) {
            count += secondaryShots[idx] != null ? 1 : 0;
            ++idx;
        }
        return count;
    }

    /**
     * Creates one shot in the ring chosen by type_: 0 for primary, 2 for secondary. 1 and any
     * other value create nothing. dx_ is normalised as degrees first. power_ is shifted right 16
     * bits, then scaled by FixedMath.cos and FixedMath.sin.
     */
    public final void spawn(GameMap ownerLevel_, Actor entity_, MapRenderer renderer_, int type_, int dx_, int power_, int pitch_, int baseX, int baseY_, int baseZ, boolean fromWave) throws Exception {
        dx_ = GeometryUtil.normalizeDegrees(dx_);
        switch (type_) {
            case 0:
                // x speed is power_ >> 16 times the cosine, e.g. 196608 gives 3 before scaling;
                // the z speed uses the sine, negated.
                int vx = power_ >> 16;
                vx *= FixedMath.cos(dx_);
                // Vertical speed is 0 for a wave shot; otherwise it is -70 * 14563 plus pitch_ /
                // 20, e.g. -1019410 for pitch 0.
                int py = fromWave ? 0 : -70 * 14563 + pitch_ / 20;
                int vz = power_ >> 16;
                vz *= FixedMath.sin(dx_);
                vz *= -1;
                // The shot starts four steps of its own speed ahead of the base point in x and z.
                // Its height is cellDepth + halfCellDepth plus three vertical steps. The last
                // argument is 14563 here and 0 for secondaries.
                primaryShots[nextPrimary] = new Debris(ownerLevel_, entity_, type_, dx_, baseX + vx * 4, (ownerLevel_.cellDepth + ownerLevel_.halfCellDepth) + py * 3, baseZ + vz * 4, vx, py, vz, 14563);
                primaryViews[nextPrimary] = new SpriteView(renderer_, primaryShots[nextPrimary]);
                // Wraps the ring index at the array length.
                if (++nextPrimary >= primaryShots.length) {
                    nextPrimary = 0;
                }
                break;
            case 1:
            default:
                break;
            case 2:
                // Kind 10 gets effect variant 2; every other kind gets 3.
                renderer_.particles.spawn(renderer_, entity_.getKind() == 10 ? 2 : 3, 25, baseX, baseY_ + ownerLevel_.cellDepth, baseZ);
                int vx_ = power_ >> 16;
                vx_ *= FixedMath.cos(dx_);
                int py_ = 0;
                int vz_ = power_ >> 16;
                vz_ *= FixedMath.sin(dx_);
                vz_ *= -1;
                // Secondary shots start at cellDepth + halfCellDepth with no vertical speed.
                secondaryShots[nextSecondary] = new Debris(ownerLevel_, entity_, type_, dx_, baseX + vx_ * 4, ownerLevel_.cellDepth + ownerLevel_.halfCellDepth, baseZ + vz_ * 4, vx_, py_, vz_, 0);
                secondaryViews[nextSecondary] = new ImageSprite(renderer_, secondaryShots[nextSecondary], wizardBallImage);
                secondaryViews[nextSecondary].tileData = StoryData.sceneIndexGroups;
                // Frames and colour modes come from StoryData. The cast to AnimatedSprite throws
                // ClassCastException unless the Debris is one.
                secondaryShots[nextSecondary].setFrames(secondaryViews[nextSecondary].tileData);
                ((AnimatedSprite)secondaryShots[nextSecondary]).colors = StoryData.defaultModes;
                secondaryShots[nextSecondary].startAnimation(StoryData.defaultMode, true);
                if (++nextSecondary >= secondaryShots.length) {
                    nextSecondary = 0;
                }
        }
    }

    private void initArrays() {
        primaryShots = new Debris[10];
        primaryViews = new SpriteView[10];
        secondaryShots = new Debris[10];
        secondaryViews = new ImageSprite[10];
    }

    public final void update() throws Exception {
        int idx = 0;
        while (idx < primaryShots.length) {
            if (primaryShots[idx] != null) {
                // A primary shot stops ticking once it reaches y <= 0 and is held at 0. It is
                // removed if it is out of bounds or the terrain there is blocked; otherwise it stays
                // at rest.
                if (primaryShots[idx].getY() <= 0) {
                    primaryShots[idx].posY = 0;
                    if (!level.isInBounds(primaryShots[idx].getX(), primaryShots[idx].getZ()) || level.isBlockedByTerrain(primaryShots[idx].getX(), primaryShots[idx].getZ(), 0, 0, 0)) {
                        primaryShots[idx] = null;
                        primaryViews[idx] = null;
                    }
                } else {
                    primaryShots[idx].tick();
                }
            }
            ++idx;
        }
        idx = 0;
        while (idx < secondaryShots.length) {
            if (secondaryShots[idx] != null) {
                // A secondary shot leaves the ring as soon as it is out of bounds, without a last
                // tick. It also leaves after a tick in which its animation reached its end while
                // its state equals StoryData.activeMode.
                if (level.isInBounds(secondaryShots[idx].getX(), secondaryShots[idx].getZ())) {
                    secondaryShots[idx].tick();
                    if (((AnimatedSprite)secondaryShots[idx]).atEnd && secondaryShots[idx].state == StoryData.activeMode) {
                        secondaryShots[idx] = null;
                        secondaryViews[idx] = null;
                    }
                } else {
                    secondaryShots[idx] = null;
                    secondaryViews[idx] = null;
                }
            }
            ++idx;
        }
    }

    /**
     * Calls expire() on each live secondary shot; primary shots are not visited.
     */
    public final void render() throws Exception {
        int idx = 0;
        while (idx < secondaryShots.length) {
            if (secondaryShots[idx] != null) {
                secondaryShots[idx].expire();
            }
            ++idx;
        }
    }
}
