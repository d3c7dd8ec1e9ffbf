/*
 * Draws one map scene and moves its camera. initialize builds the tile layer and two backdrop
 * layers, then setupGeometry sizes the viewport, spatial grid and overscroll from the tile layer
 * and canvas. Each frame, update eases the camera toward a focus point, scrolls the layers and
 * advances sprites and particles. It then rebuilds drawQueue, sorted by each item's width key,
 * from sprites, labels, projectiles, particles and the effects registered in grid cells near the
 * camera. render paints the gradient backdrop, layers, sprites, debris, aiming beacon and
 * drawQueue in that order, so update must have run once before render.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MapRenderer {

    // Viewport (current window into world)
    public int viewportX, viewportY;
    /**
     * viewportX/Y is the top-left of the drawing window on the canvas and viewportW/H its size;
     * recenter sets all four, and every clip and layer bound follows them.
     */
    public int viewportW, viewportH;

    // Camera position
    public int viewX, viewY;
    /**
     * Tile layer wrap width; an eighth of it becomes the per-update camera step.
     */
    private int mapWidth;
    public int tileRows;
    public int pixelWidth;
    private int pixelHeight;
    /**
     * Map pixel size in 16.16 fixed point, divided by the world's tile counts to get
     * screen-per-world ratios.
     */
    private int fixedWidth, fixedHeight;
    /**
     * One grid cell per viewport-sized block of the map, plus one, so a coordinate clamped to the
     * far edge still has a cell.
     */
    private int gridCols, gridRows;
    /**
     * Grid cell size in pixels, copied from viewportW/viewportH by updateGridMetrics.
     */
    private int tileStepX, tileStepY;

    // Camera targets
    private int targetX, targetY;
    /**
     * Maximum camera movement per update on each axis; both equal mapWidth / 8, so a map narrower
     * than 8 wrap units gives a step of 0 and the camera then moves only by clamping or
     * setViewCenter.
     */
    private int cellWidth, cellHeight;
    /**
     * Pixels the camera may scroll above the map top; approachY lets viewY go as low as
     * -overscroll.
     */
    private int overscroll;

    // Layers
    public TileLayer2 tileLayer;
    /**
     * Both backdrop layers paint only in combat scenes, while their cursors and scroll offsets
     * also feed drawBackground.
     */
    private Layer backLayer;
    private Layer frontLayer;

    // Renderables
    public Sprite[] sprites;
    private Effect[] effects;
    private Label[] labels;

    // Spatial partitioning grid
    private int[][][] gridCells;
    /**
     * Effect indices gathered by markVisibleCells from the cells around the camera, with
     * duplicates removed; gridCells holds such indices into effects for each column and row.
     */
    private int[] visibleCells;
    
    public ParticleEmitter particles;

    // Colors
    public int bgColor;
    private int primaryColor, secondaryColor;
    /**
     * Aim marker sheet drawn by drawBeacon and handed back to imageCache in dispose.
     */
    private SpriteSheet indicatorSprite;
    
    /**
     * Rebuilt on each update by collectDrawables and painted in ascending width-key order, so
     * lower keys end up underneath; null slots stay at the tail when fewer items qualify than the
     * size bound.
     */
    private Widget2[] drawQueue;
    
    private Game game;

    // ════════════════════════════════════════
    // Initialize
    // ══════════════════════════════════════

    public MapRenderer(Game g) throws Exception {
        // Only the game is stored here; layers and arrays stay null until initialize runs, and the
        // other methods dereference them.
        this.game = g;
    }

    /**
     * The layers must exist before setupGeometry, which reads tileLayer geometry. cfg indices 1 to 3
     * select the tile, skyline and pre-skyline files.
     */
    public final void initialize(GameMap world0,
            byte[][] grid, int[] cfg) throws Exception {

        this.world = world0;

        tileLayer = new TileLayer2(game.imageCache,
                StoryData.tileFiles[cfg[1]],
                grid, false);
        backLayer = new Layer(game.imageCache,
                StoryData.skylineFiles[cfg[2]],
                StoryData.characterIndices, true);
        frontLayer = new Layer(game.imageCache,
                StoryData.preSkylineFiles[cfg[3]],
                StoryData.characterIndices, true);

        // Empty arrays rather than null, because the add methods copy from the current array's
        // length.
        sprites = new Sprite[0];
        effects = new Effect[0];
        labels = new Label[0];
        indicatorSprite = game.imageCache.getImage("aim.is");

        setupGeometry(); // init geometry
        // The background color depends only on Game.levelTile and the level id, not on geometry.
        pickBackgroundColor(); // set colors
    }
    
    public final void applyAnimTiles(Sprite sprite) throws Exception {
        AnimSprite anim = sprite.sprite;
        switch (sprite.tileset.getKind()) {
            case 10:
                anim.setPartPixels(Resources.spriteGroupK[0],
                        StoryData.paletteTables[10][2],
                        false);
                anim.setPartPixels(Resources.spriteGroupJ[0],
                        StoryData.paletteTables[10][1],
                        false);
                anim.setPartPixels(Resources.spriteGroupI[0],
                        StoryData.paletteTables[10][3],
                        false);
                anim.setPartPixels(Resources.spriteGroupL[0],
                        StoryData.paletteTables[10][0],
                        false);
                break;
            case 11:
                // On level 20, kind 11 uses palette row 15 with the same column mapping.
                if (Game.getLevelId() != 20) {
                    anim.setPartPixels(Resources.spriteGroupK[0],
                            StoryData.paletteTables[11][2],
                            false);
                    anim.setPartPixels(Resources.spriteGroupJ[0],
                            StoryData.paletteTables[11][1],
                            false);
                    anim.setPartPixels(Resources.spriteGroupI[0],
                            StoryData.paletteTables[11][3],
                            false);
                    anim.setPartPixels(Resources.spriteGroupL[0],
                            StoryData.paletteTables[11][0],
                            false);
                } else {
                    anim.setPartPixels(Resources.spriteGroupK[0],
                            StoryData.paletteTables[15][2],
                            false);
                    anim.setPartPixels(Resources.spriteGroupJ[0],
                            StoryData.paletteTables[15][1],
                            false);
                    anim.setPartPixels(Resources.spriteGroupI[0],
                            StoryData.paletteTables[15][3],
                            false);
                    anim.setPartPixels(Resources.spriteGroupL[0],
                            StoryData.paletteTables[15][0],
                            false);
                }
                break;
        }
    }

    public GameMap world; // map data

    public final void setupGeometry() {
        mapWidth = tileLayer.wrapWidth;
        tileRows = tileLayer.wrapHeight;
        pixelWidth = tileLayer.pixelWidth;
        pixelHeight = tileLayer.pixelHeight;
        // Shifting into 16.16 fixed point means a map 32768 pixels or more across would overflow
        // the int.
        fixedWidth = pixelWidth << 16;
        fixedHeight = pixelHeight << 16;

        // This first recenter uses whatever overscroll was already set; the second one at the end
        // picks up the value computed below, which can change viewportY and viewportH.
        recenter();

        if (StoryData.isCombatAllowed(Game.getLevelId())) {
            // In combat scenes the cursors offset the backdrop layers by one third and two thirds
            // of their own heights; drawBackground and updateLayers read these.
            frontLayer.cursor = frontLayer.pixelHeight / 3;
            backLayer.cursor = 2 * backLayer.pixelHeight / 3;
        } else {
            frontLayer.cursor = 0;
            backLayer.cursor = 0;
        }

        // Level 1 never gets overscroll, and recenter also ignores overscroll on that level.
        if (StoryData.isRestrictedScene(
                Game.getLevelId())
                && Game.getLevelId() != 1)
            computeOverscroll();
        else
            overscroll = 0;

        // Scene type 4 zeroes the back layer's scale, and the enable step below also switches that
        // layer off for the same type.
        if (Game.levelType != 4)
            backLayer.scale = 3276;
        else
            backLayer.scale = 0;
        frontLayer.scale = 22937;

        tileLayer.enabled = true;
        backLayer.enabled = Game.levelType != 4;
        frontLayer.enabled = true;

        cellWidth = cellHeight = mapWidth / 8;
        updateGridMetrics();

        // Every cell starts as an empty array so addToCell and mergeCellEntries can read its
        // length; the sizes come from the viewport as it is at this point, before the final
        // recenter.
        gridCells = new int[gridCols][gridRows][0];
        visibleCells = new int[0];
        particles = new ParticleEmitter(game);

        // The gradient pair must be set before any drawBackground call reads it.
        pickPaletteColors();
        recenter();
    }

    
    
    private void updateGridMetrics() {
        tileStepX = viewportW;
        tileStepY = viewportH;
        // Example: pixelWidth 480 and viewportW 240 give 3 columns, and gridColumnAt(480) returns
        // 2, the last one. A viewportW or viewportH of 0 would divide by zero.
        gridCols = pixelWidth / tileStepX + 1;
        gridRows = pixelHeight / tileStepY + 1;
    }

    public final void recenter() {
        // The map is centred horizontally when the canvas is wider: canvas 240 and map 200 give
        // viewportX 20 and viewportW 200. Otherwise the window starts at 0 and spans the whole
        // canvas.
        viewportX = MainCanvas.canvasWidth <= pixelWidth ? 0
                : (MainCanvas.canvasWidth - pixelWidth) / 2;
        int mh = pixelHeight;
        // Vertical centering counts overscroll as part of the map height, except on level 1.
        if (Game.getLevelId() != 1)
            mh += overscroll;
        viewportY = MainCanvas.canvasHeight <= mh ? 0
                : (MainCanvas.canvasHeight - mh) / 2;

        viewportW = MainCanvas.canvasWidth - 2 * viewportX;
        // The height also loses the status bar's height and gains 2 pixels, so it is not symmetric
        // around viewportY.
        viewportH = MainCanvas.canvasHeight
                - 2 * viewportY
                - game.statusBar.screen.totalHeight
                + 2;

        tileLayer.setBounds(viewportX, viewportY, viewportW, viewportH);
        backLayer.setBounds(viewportX, viewportY, viewportW, viewportH);
        frontLayer.setBounds(viewportX, viewportY, viewportW, viewportH);

        // Grid cells track the viewport size, so their step is refreshed here; gridCells itself is
        // not reallocated.
        updateGridMetrics();
    }

    // ════════════════════════════════════════
    // Colors
    // ══════════════════════════════════════

    private void pickBackgroundColor() {
        // levelTile 0 uses a separate color only for levels 1, 37 and 38, and tile 2 has its own
        // color. Every other value falls back to the same color as tile 0's default.
        switch (Game.levelTile) {
        case 0:
            if (Game.getLevelId() == 1
                    || Game.getLevelId() == 37
                    || Game.getLevelId() == 38)
                bgColor = 0x817E73;
            else
                bgColor = 0x41480D;
            break;
        case 2:
            bgColor = 0x83D37;
            break;
        default:
            bgColor = 0x41480D;
            break;
        }
    }

    private void pickPaletteColors() {
        // Sets the gradient pair used by drawBackground. Types 0 and 4 share a pair, and a type
        // outside 0..6 keeps whatever pair was set before (0 for both on a fresh renderer).
        switch (Game.levelType) {
        case 0:
            primaryColor = 0xFFFFFF;
            secondaryColor = 0x7098A0;
            break;
        case 1:
            primaryColor = 0xF36B3B;
            secondaryColor = 0xFFFC00;
            break;
        case 2:
            primaryColor = 0x2467D2;
            secondaryColor = 0xD7E6FF;
            break;
        case 3:
            primaryColor = 0xFF7E00;
            secondaryColor = 0xFFFFFF;
            break;
        case 4:
            primaryColor = 0xFFFFFF;
            secondaryColor = 0x7098A0;
            break;
        case 5:
            primaryColor = 0x5B1561;
            secondaryColor = 0x62FC3E;
            break;
        case 6:
            primaryColor = 0x13005A;
            secondaryColor = 0xFFA902;
            break;
        }
    }

    // ════════════════════════════════════════
    // Cleanup
    // ════════════════════════════════════

    public final void dispose() {
        // After dispose, render, update and the add methods would dereference null fields; only
        // indexEffects checks for a null effects array.
        sprites = null;
        effects = null;
        labels = null;
        gridCells = null;
        visibleCells = null;
        particles = null;
        drawQueue = null;
        game.imageCache.releaseImage(indicatorSprite);
        indicatorSprite = null;

        tileLayer.dispose();
        backLayer.dispose();
        frontLayer.dispose();
        tileLayer = null;
        backLayer = null;
        frontLayer = null;
    }

    // ════════════════════════════════════════
    // Render
    // ════════════════════════════════════════

    public final void render(Graphics g) throws Exception {
        // Clip to the viewport so the backdrop gradient stays inside it.
        g.setClip(viewportX, viewportY,
                viewportW, viewportH);

        drawBackground(g);

        g.setClip(viewportX, viewportY,
                viewportW, viewportH);

        // The backdrop layers paint before the tile layer so tiles cover them; outside combat
        // scenes they are not painted at all.
        if (StoryData.isCombatAllowed(
                Game.getLevelId())) {
            backLayer.paintAt(g, viewportX);
            frontLayer.paintAt(g, viewportX);
        }
        tileLayer.paintAt(g, viewportX);

        // Draw visible sprites
        for (int i = 0; i < sprites.length; i++)
            if (sprites[i].tileset.visible
                    && !sprites[i].tileset.fast)
                sprites[i].paintArc(g);
        
        for (int i = 0; i < particles.debris.length; i++) 
            if (particles.debris[i] != null) particles.debris[i].draw(g);

        // The beacon goes above sprites and debris but under the queued items.
        drawBeacon(g);
        
        // drawQueue is null until the first update, so render needs update to have run; null tail
        // slots are skipped.
        for (int i = 0; i < drawQueue.length; i++) 
            if (drawQueue[i] != null) drawQueue[i].paint(g);
        
    }

    /**
     * Drawn only while the player's controller is in state 8, aiming from its position to the aim
     * point.
     */
    private void drawBeacon(Graphics g) {
        Inventory p;
        // Each early return skips the whole beacon: no player, an inactive one, or any other
        // controller state.
        if ((p = this.game.player) == null) return;
        if (!p.isActive()) return;
        if (p.ai.state != 8) return;

        // Target marker
        int tx = this.toScreenX(p.aimX) - this.viewX + this.viewportX;
        // Map coordinates become canvas coordinates by subtracting the camera and adding the
        // viewport origin; the aim point is projected at height 0.
        int ty = this.toScreenY(p.aimY, 0) - this.viewY + this.viewportY;
        // Frame 1 is used when firing is enabled, frame 0 otherwise.
        this.indicatorSprite.drawFrame(g, p.fireEnabled ? 1 : 0, tx, ty, 0xFF000003, 0);

        // Origin-to-target connector line
        int ox = this.toScreenX(p.posX) - this.viewX + this.viewportX;
        // The line starts from the player's ground position (posX, posZ), also projected at height
        // 0.
        int oy = this.toScreenY(p.posZ, 0) - this.viewY + this.viewportY;
        g.setColor(p.fireEnabled ? 0xBFA559 : 0x9F8337);
        g.setStrokeStyle(Graphics.DOTTED);
        g.drawLine(ox, oy, tx, ty);
        // Solid strokes are restored so later drawing is not dotted.
        g.setStrokeStyle(Graphics.SOLID);

    }
    
    private void drawBackground(Graphics g) {
        // bgY is the back layer's scroll moved into canvas space and lifted by the front cursor;
        // bgRealTop lifts it further by overscroll.
        int bgY = backLayer.scrollY + viewportY
                - frontLayer.cursor;
        int bgRealTop = bgY - overscroll;
        // With a nonzero front cursor, the gradient top is bgRealTop when that is at or above
        // viewportY, otherwise viewportY; with a zero cursor it is always viewportY.
        int overstretch = frontLayer.cursor != 0
                ? (bgRealTop <= viewportY ? bgRealTop
                        : viewportY)
                : viewportY;
        // Combat scenes fill down to the back layer's top edge, other scenes fill the tile
        // layer's open height.
        int lowerH = StoryData.isCombatAllowed(
                Game.getLevelId())
                        ? backLayer.scrollY
                                - Math.min(overstretch, bgRealTop)
                                + viewportY
                        : tileLayer.openHeight;

        // Alpha is capped at half the gradient height: lowerH 100 gives alpha 50, while lowerH 200
        // keeps 80.
        int alpha = 80;
        int maxAlpha = lowerH / 2;
        if (alpha > maxAlpha) alpha = maxAlpha;

        // Palette 1 flickers: on roughly a quarter of frames alpha drops to 30 and the secondary
        // color toggles. The toggled color stays in effect until pickPaletteColors runs.
        if (Game.levelType == 1)
            if (Timing.randomRange(0, 100) > 75) {
                alpha = 30;
                secondaryColor = secondaryColor == 0xFFB400 ? 0xFFFC00 : 0xFFB400;
            }
     
        // Draw gradient
        GraphicsUtil.fillGradient(
        		g, viewportX, overstretch,
                viewportW, lowerH, alpha,
                primaryColor,
                secondaryColor);
        g.setClip(viewportX, viewportY,
                viewportW, viewportH);
    }

    // Collect visible cell entities
    private void markVisibleCells() {
        // The set is rebuilt from scratch on each call, and only the camera's top-left cell and
        // its neighbours are read.
        visibleCells = new int[0];
        // The camera's top-left point is clamped into the map, so a negative viewY inside the
        // overscroll band maps to row 0.
        int col = gridColumnAt(viewX);
        int row = gridRowAt(viewY);

        // Cells are one viewport in size, so a viewport whose corner lies in (col, row) reaches at
        // most into col + 1 and row + 1. The left column is merged as well, but rows above are
        // not, and each neighbour is guarded against the grid edge.
        mergeCellEntries(col, row);
        if (row < gridCells[0].length - 1)
            mergeCellEntries(col, row + 1);
        if (col < gridCells.length - 1) {
            mergeCellEntries(col + 1, row);
            if (row < gridCells[0].length - 1)
                mergeCellEntries(col + 1, row + 1);
        }
        if (col > 0) {
            mergeCellEntries(col - 1, row);
            if (row < gridCells[0].length - 1)
                mergeCellEntries(col - 1, row + 1);
        }
    }

    private void collectDrawables() throws Exception {
        ProjectileManager projectiles = game.projectiles;

            // The visible set must be current before the queue is sized, because its length is
            // part of the bound.
            markVisibleCells();
            // The size is an upper bound: every sprite, visible effect and label, plus the
            // projectile counts and active particle counts. Unused slots stay null.
            drawQueue = new Widget2[sprites.length + visibleCells.length
                                    + labels.length
                                    + projectiles.countPrimary()
                                    + projectiles.countSecondary()
                                    + ParticleEmitter.countActive(particles.sparks)
                                    + ParticleEmitter.countActive(particles.debris)
                                    + ParticleEmitter.countActive(particles.flames)
                                    + ParticleEmitter.countActive(particles.embers)];
            // Sprites and labels are tested with their screenX/screenY as last set, for example by
            // projectEntity. Visible effects are queued without any on-screen test.
            for (int i = 0; i < sprites.length; i++)
                if (sprites[i].tileset.visible && isOnScreen(sprites[i]))
                    enqueueDrawable(sprites[i]);
            for (int i = 0; i < visibleCells.length; i++) {
                enqueueDrawable(effects[visibleCells[i]]);
            }

            for (int i = 0; i < labels.length; i++)
                if (isOnScreen(labels[i]))
                    enqueueDrawable(labels[i]);
            // A primary view is refreshed and queued only while its matching shot slot is filled;
            // secondary views are checked directly for null.
            for (int i = 0; i < projectiles.primaryViews.length; i++)
                if (projectiles.primaryShots[i] != null) {
                    projectiles.primaryViews[i].update();
                    enqueueDrawable(projectiles.primaryViews[i]);
                }
            for (int i = 0; i < projectiles.secondaryViews.length; i++)
                if (projectiles.secondaryViews[i] != null) {
                    projectiles.secondaryViews[i].update();
                    enqueueDrawable(projectiles.secondaryViews[i]);
                }
            for (int i = 0; i < particles.sparks.length; i++)
                if (particles.sparks[i] != null)
                    enqueueDrawable(particles.sparks[i]);
            for (int i = 0; i < particles.debris.length; i++)
                if (particles.debris[i] != null)
                    enqueueDrawable(particles.debris[i]);
            for (int i = 0; i < particles.flames.length; i++)
                if (particles.flames[i] != null)
                    enqueueDrawable(particles.flames[i]);
            for (int i = 0; i < particles.embers.length; i++)
                if (particles.embers[i] != null)
                    enqueueDrawable(particles.embers[i]);
    }

    public final void setViewCenter(int x, int y) {
        // Setting both the current and target offsets jumps the camera with no easing. No clamping
        // is applied here, so the view can sit outside the map until the next update.
        viewX = targetX = centerOffsetX(x);
        viewY = targetY = centerOffsetY(y);
    }

    // ════════════════════════════════════════
    // Camera control
    // ════════════════════════════════════
    
    private int gridColumnAt(int x) {
        // Clamping into [0, pixelWidth] keeps the column within gridCols: with pixelWidth 480 and
        // tileStepX 240, x 500 gives column 2 and x -10 gives column 0.
        x = x < 0 ? 0 : (x > pixelWidth ? pixelWidth : x);
        return x / tileStepX;
    }

    private int gridRowAt(int y) {
        // Same clamp on the vertical axis, against pixelHeight and tileStepY.
        y = y < 0 ? 0 : (y > pixelHeight ? pixelHeight : y);
        return y / tileStepY;
    }

    private int worldToTileX() {
        // Screen pixels per world unit in 16.16: pixelWidth 480 over 30 tiles gives 16 << 16. A
        // world with zero tiles on either axis would divide by zero.
        return fixedWidth / world.mapWidthTiles;
    }

    private int worldToTileY() {
        return fixedHeight / world.mapHeightTiles;
    }

    public final int toScreenX(long worldX) {
        // The long is cast to int, so world coordinates beyond the int range wrap; the shift by 16
        // drops the fraction of the fixed-point product.
        return GeometryUtil.multiplyFixed((int) worldX,
                worldToTileX()) >> 16;
    }

    public final int toScreenY(long z, long y) {
        // Depth z moves a point down the screen and height y moves it up, both using the vertical
        // ratio; the two scaled terms are summed before the shift.
        return (GeometryUtil.multiplyFixed((int) z,
                worldToTileY())
                + GeometryUtil.multiplyFixed((int) -y,
                        worldToTileY()))
                >> 16;
    }

    public final void projectEntity(TileLayer entity) throws Exception {
        // These screen coordinates are map pixels, not canvas pixels; drawing subtracts
        // viewX/viewY and adds the viewport origin.
        entity.screenX = toScreenX(entity.tileset.posX);
        entity.screenY = toScreenY(entity.tileset.posZ,
                entity.tileset.posY);
    }

    private int centerOffsetX(int x) {
        // Gives the camera left edge that puts x in the middle of the viewport: x 300 with
        // viewportW 240 gives 180.
        return x - viewportW / 2;
    }

    private int centerOffsetY(int y) {
        int worldTop = 0;
        int worldBot = pixelHeight;
        int screenBot = 2 * viewportH / 3;
        int screenTop = viewportH / 2;
        // The point's screen row slides linearly from 2/3 of viewportH at the map top to 1/2 at
        // the bottom. Example: viewportH 300, pixelHeight 600 and y 300 give 200 + 300 * -50 / 600
        // = 175, so the camera top is 125. Multiplying before dividing keeps precision, and
        // pixelHeight must be nonzero.
        return y - (screenBot + (y - worldTop)
                * (screenTop - screenBot)
                / (worldBot - worldTop));
    }

    private void scrollTo(int targetX, int targetY, int xDelta, int yDelta) throws Exception {
        // The two axes move independently, each by at most its own delta.
        approachX(targetX, xDelta);
        approachY(targetY, yDelta);
    }

    private void approachX(int targetX, int delta) {
        // Steps toward the target without overshooting: viewX 100, target 150 and delta 30 give
        // 130, then 150.
        if (viewX != targetX)
            viewX = viewX < targetX
                    ? Math.min(viewX + delta, targetX)
                    : Math.max(viewX - delta, targetX);
        // Then the viewport is kept inside the map. The right-edge check runs first, so a viewport
        // wider than the map can leave viewX negative.
        if (viewX + viewportW > pixelWidth)
            viewX = pixelWidth - viewportW;
        else if (viewX < 0)
            viewX = 0;
    }

    private void approachY(int targetY, int delta) {
        if (viewY != targetY)
            viewY = viewY < targetY
                    ? Math.min(viewY + delta, targetY)
                    : Math.max(viewY - delta, targetY);
        // The bottom edge is checked first, and the top limit is -overscroll rather than 0, which
        // lets the camera rise into the overscroll band.
        if (viewY + viewportH > pixelHeight)
            viewY = pixelHeight - viewportH;
        else if (viewY <= -overscroll)
            viewY = -overscroll;
    }

    // Draw-order key for each sprite; -1 for fast ones
    private void refreshSpriteCulling() {
        // This runs after collectDrawables in update, so each frame's queue orders sprites by the
        // keys set in the previous update; a newly added sprite uses whatever width it already
        // had.
        for (int i = 0; i < sprites.length; i++)
        	if (!sprites[i].tileset.fast) sprites[i].width = sprites[i].tileset.posZ;
        	else sprites[i].width = -1;
    }

    public final void addSprite(Sprite sprite) {
        // Each append copies into a new array one element longer, so any array read before the
        // call does not see the new item.
        sprites = appendSprite(sprite);
    }

    public final void addEffect(Effect effect) {
        // A new effect is not drawn until indexEffects registers it in the grid.
        effects = appendEffect(effect);
    }

    public final void addLabel(Label label) {
        labels = appendLabel(label);
    }

    public final void removeLabel(int index) {
        // index must lie within labels: an empty array fails on the negative array size, and an
        // out-of-range index overruns the copy.
        labels = removeLabelAt(index);
    }

    /**
     * Extra space allowed above the map, equal to the tile layer's open height plus
     * two pixels per tile row.
     */
    public final void computeOverscroll() {
        // viewportY reflects a new value only after the next recenter.
        overscroll = tileLayer.openHeight
                + 2 * tileLayer.wrapHeight;
    }

    private Sprite[] appendSprite(Sprite sprite) {
        Sprite[] copy = new Sprite[sprites.length + 1];
        for (int i = 0; i < sprites.length; i++)
            copy[i] = sprites[i];
        copy[sprites.length] = sprite;
        return copy;
    }

    private Effect[] appendEffect(Effect effect) {
        Effect[] copy = new Effect[effects.length + 1];
        for (int i = 0; i < effects.length; i++)
            copy[i] = effects[i];
        copy[effects.length] = effect;
        return copy;
    }

    private Label[] appendLabel(Label label) {
        Label[] copy = new Label[labels.length + 1];
        for (int i = 0; i < labels.length; i++)
            copy[i] = labels[i];
        copy[labels.length] = label;
        return copy;
    }

    private Label[] removeLabelAt(int index) {
        Label[] copy = new Label[labels.length - 1];
        int dst = 0;
        for (int i = 0; i < labels.length; i++) {
            if (i == index) continue;
            copy[dst++] = labels[i];
        }
        return copy;
    }

    /**
     * Kinds 10 and 11 keep their sheet parts, which applyAnimTiles recolors. For kind 0, the
     * player's passive flag takes precedence over draining. Kinds without a case keep only the
     * sheet parts.
     */
    public final void applySpriteStyle(Sprite sprite) throws Exception {
        AnimSprite anim = sprite.sprite;
        int kind = sprite.tileset.getKind();

        // Every kind except 10 and 11 first has each part of spriteGroupC set to the game sprite
        // at headIndex.
        if (kind != 10
                && kind != 11) {
                for (int i = 0; i < Resources.spriteGroupC.length; i++)
                anim.setPart(Resources.spriteGroupC[i], game.sprites[sprite.headIndex]);
        }
        // Each case writes palette columns 1, 0, 4, 3 and 2 into groups D, E, F, G and B; only
        // kind 0 also writes column 5 into group C.
        switch (kind) {
        case 0:
            // Kind 0 reads game.player, so a player must exist when such a sprite is styled.
            if (game.player.passive) {
                anim.setPartPixels(Resources.spriteGroupD[0],
                        StoryData.paletteTables[14][1],
                        false);
                anim.setPartPixels(Resources.spriteGroupE[0],
                        StoryData.paletteTables[14][0],
                        false);
                anim.setPartPixels(Resources.spriteGroupF[0],
                        StoryData.paletteTables[14][4],
                        false);
                anim.setPartPixels(Resources.spriteGroupG[0],
                        StoryData.paletteTables[14][3],
                        false);
                anim.setPartPixels(Resources.spriteGroupB[0],
                        StoryData.paletteTables[14][2],
                        false);
                anim.setPartPixels(Resources.spriteGroupC[0],
                        StoryData.paletteTables[14][5],
                        false);
            } else if (game.player.draining) {
                anim.setPartPixels(Resources.spriteGroupD[0],
                        StoryData.paletteTables[12][1],
                        false);
                anim.setPartPixels(Resources.spriteGroupE[0],
                        StoryData.paletteTables[12][0],
                        false);
                anim.setPartPixels(Resources.spriteGroupF[0],
                        StoryData.paletteTables[12][4],
                        false);
                anim.setPartPixels(Resources.spriteGroupG[0],
                        StoryData.paletteTables[12][3],
                        false);
                anim.setPartPixels(Resources.spriteGroupB[0],
                        StoryData.paletteTables[12][2],
                        false);
                anim.setPartPixels(Resources.spriteGroupC[0],
                        StoryData.paletteTables[12][5],
                        false);
            } else {
                anim.setPartPixels(Resources.spriteGroupD[0],
                        StoryData.paletteTables[0][1],
                        false);
                anim.setPartPixels(Resources.spriteGroupE[0],
                        StoryData.paletteTables[0][0],
                        false);
                anim.setPartPixels(Resources.spriteGroupF[0],
                        StoryData.paletteTables[0][4],
                        false);
                anim.setPartPixels(Resources.spriteGroupG[0],
                        StoryData.paletteTables[0][3],
                        false);
                anim.setPartPixels(Resources.spriteGroupB[0],
                        StoryData.paletteTables[0][2],
                        false);
                anim.setPartPixels(Resources.spriteGroupC[0],
                        StoryData.paletteTables[0][5],
                        false);
            }
            break;
        // Kinds 1 and 12 share palette row 1; kinds 2 through 9 each use the row with their own
        // number.
        case 1:
        case 12:
            anim.setPartPixels(Resources.spriteGroupD[0],
                    StoryData.paletteTables[1][1],
                    false);
            anim.setPartPixels(Resources.spriteGroupE[0],
                    StoryData.paletteTables[1][0],
                    false);
            anim.setPartPixels(Resources.spriteGroupF[0],
                    StoryData.paletteTables[1][4],
                    false);
            anim.setPartPixels(Resources.spriteGroupG[0],
                    StoryData.paletteTables[1][3],
                    false);
            anim.setPartPixels(Resources.spriteGroupB[0],
                    StoryData.paletteTables[1][2],
                    false);
            break;
        case 2:
            anim.setPartPixels(Resources.spriteGroupD[0],
                    StoryData.paletteTables[2][1],
                    false);
            anim.setPartPixels(Resources.spriteGroupE[0],
                    StoryData.paletteTables[2][0],
                    false);
            anim.setPartPixels(Resources.spriteGroupF[0],
                    StoryData.paletteTables[2][4],
                    false);
            anim.setPartPixels(Resources.spriteGroupG[0],
                    StoryData.paletteTables[2][3],
                    false);
            anim.setPartPixels(Resources.spriteGroupB[0],
                    StoryData.paletteTables[2][2],
                    false);
            break;
        case 3:
            anim.setPartPixels(Resources.spriteGroupD[0],
                    StoryData.paletteTables[3][1],
                    false);
            anim.setPartPixels(Resources.spriteGroupE[0],
                    StoryData.paletteTables[3][0],
                    false);
            anim.setPartPixels(Resources.spriteGroupF[0],
                    StoryData.paletteTables[3][4],
                    false);
            anim.setPartPixels(Resources.spriteGroupG[0],
                    StoryData.paletteTables[3][3],
                    false);
            anim.setPartPixels(Resources.spriteGroupB[0],
                    StoryData.paletteTables[3][2],
                    false);
            break;
        case 4:
            anim.setPartPixels(Resources.spriteGroupD[0],
                    StoryData.paletteTables[4][1],
                    false);
            anim.setPartPixels(Resources.spriteGroupE[0],
                    StoryData.paletteTables[4][0],
                    false);
            anim.setPartPixels(Resources.spriteGroupF[0],
                    StoryData.paletteTables[4][4],
                    false);
            anim.setPartPixels(Resources.spriteGroupG[0],
                    StoryData.paletteTables[4][3],
                    false);
            anim.setPartPixels(Resources.spriteGroupB[0],
                    StoryData.paletteTables[4][2],
                    false);
            break;
        case 5:
            anim.setPartPixels(Resources.spriteGroupD[0],
                    StoryData.paletteTables[5][1],
                    false);
            anim.setPartPixels(Resources.spriteGroupE[0],
                    StoryData.paletteTables[5][0],
                    false);
            anim.setPartPixels(Resources.spriteGroupF[0],
                    StoryData.paletteTables[5][4],
                    false);
            anim.setPartPixels(Resources.spriteGroupG[0],
                    StoryData.paletteTables[5][3],
                    false);
            anim.setPartPixels(Resources.spriteGroupB[0],
                    StoryData.paletteTables[5][2],
                    false);
            break;
        case 6:
            anim.setPartPixels(Resources.spriteGroupD[0],
                    StoryData.paletteTables[6][1],
                    false);
            anim.setPartPixels(Resources.spriteGroupE[0],
                    StoryData.paletteTables[6][0],
                    false);
            anim.setPartPixels(Resources.spriteGroupF[0],
                    StoryData.paletteTables[6][4],
                    false);
            anim.setPartPixels(Resources.spriteGroupG[0],
                    StoryData.paletteTables[6][3],
                    false);
            anim.setPartPixels(Resources.spriteGroupB[0],
                    StoryData.paletteTables[6][2],
                    false);
            break;
        case 7:
            anim.setPartPixels(Resources.spriteGroupD[0],
                    StoryData.paletteTables[7][1],
                    false);
            anim.setPartPixels(Resources.spriteGroupE[0],
                    StoryData.paletteTables[7][0],
                    false);
            anim.setPartPixels(Resources.spriteGroupF[0],
                    StoryData.paletteTables[7][4],
                    false);
            anim.setPartPixels(Resources.spriteGroupG[0],
                    StoryData.paletteTables[7][3],
                    false);
            anim.setPartPixels(Resources.spriteGroupB[0],
                    StoryData.paletteTables[7][2],
                    false);
            break;
        case 8:
            anim.setPartPixels(Resources.spriteGroupD[0],
                    StoryData.paletteTables[8][1],
                    false);
            anim.setPartPixels(Resources.spriteGroupE[0],
                    StoryData.paletteTables[8][0],
                    false);
            anim.setPartPixels(Resources.spriteGroupF[0],
                    StoryData.paletteTables[8][4],
                    false);
            anim.setPartPixels(Resources.spriteGroupG[0],
                    StoryData.paletteTables[8][3],
                    false);
            anim.setPartPixels(Resources.spriteGroupB[0],
                    StoryData.paletteTables[8][2],
                    false);
            break;
        case 9:
            anim.setPartPixels(Resources.spriteGroupD[0],
                    StoryData.paletteTables[9][1],
                    false);
            anim.setPartPixels(Resources.spriteGroupE[0],
                    StoryData.paletteTables[9][0],
                    false);
            anim.setPartPixels(Resources.spriteGroupF[0],
                    StoryData.paletteTables[9][4],
                    false);
            anim.setPartPixels(Resources.spriteGroupG[0],
                    StoryData.paletteTables[9][3],
                    false);
            anim.setPartPixels(Resources.spriteGroupB[0],
                    StoryData.paletteTables[9][2],
                    false);
            break;
        }
    }

    private boolean isOnScreen(TileLayer entity) throws Exception {
        // screenX/screenY is treated as the bottom-centre of the entity, and the test is an
        // inclusive overlap with the camera rectangle. Example: screenX 100 with width 20 spans
        // 90..110, which overlaps a camera at viewX 105.
        int halfW = entity.getWidth() / 2;
        int left = entity.screenX - halfW;
        int top = entity.screenY - entity.getHeight();
        int right = entity.screenX + halfW;
        int bottom = entity.screenY;

        return right >= viewX && left <= viewX + viewportW
                && bottom >= viewY && top <= viewY + viewportH;
    }

    private void addToCell(int entity, int col, int row) {
        boolean missing = true;
        // The index is skipped if this cell already holds it, so re-indexing does not duplicate
        // it.
        if (gridCells[col][row] != null) for (int k = 0; k < gridCells[col][row].length; k++)
            if (entity == gridCells[col][row][k])
                missing = false;
        // Position within the cell does not matter, because enqueueDrawable reorders items by key.
        if (missing)
            gridCells[col][row] =
                    GeometryUtil.insertIntElement(
                            gridCells[col][row],
                            Math.max(0, gridCells[col][row].length - 1),
                            entity);
    }

    private void mergeCellEntries(int col, int row) {
        for (int i = 0; i < gridCells[col][row].length; i++) {
            int id = gridCells[col][row][i];
            // An effect spanning several cells sits in each of them; without this check it would
            // be queued more than once.
            boolean dup = false;
            for (int j = 0; j < visibleCells.length; j++)
                if (visibleCells[j] == id) dup = true;
            if (!dup)
                visibleCells = GeometryUtil.insertIntElement(
                        visibleCells,
                        Math.max(0, visibleCells.length - 1),
                        id);
        }
    }

    private void enqueueDrawable(Widget2 item) {
        try {
            // Insertion sort by width key: the item goes into the first null slot or ahead of the
            // first larger key, and ties go after existing equal keys. Example: [5, 9, null] with
            // 7 becomes [5, 7, 9].
            for (int i = 0; i < drawQueue.length; i++) {
                if (drawQueue[i] == null) {
                    drawQueue[i] = item;
                    break;
                }
                if (item.width < drawQueue[i].width) {
                    // Shifting right overwrites the last slot. When the queue is full, an item
                    // whose key is larger than every entry is not added.
                    for (int j = drawQueue.length - 1; j > i; j--)
                        drawQueue[j] = drawQueue[j - 1];
                    drawQueue[i] = item;
                    break;
                }
            }
        } catch (Exception e) {
        	// Any exception is printed, and the frame continues with the queue as it stands.
        	e.printStackTrace();
        }
    }

    public final void update(int targetX, int targetY)
            throws Exception {
        // The camera moves first, because layer scrolling and the later on-screen tests read
        // viewX/viewY.
        moveTo(targetX, targetY);
        tileLayer.scrollTo(viewX, viewY);
        // Levels 0 and 1 skip backdrop scrolling.
        if (Game.getLevelId() > 1)
            updateLayers(viewX, viewY);

        for (int i = 0; i < sprites.length; i++)
            sprites[i].update();

        particles.update();
        // The queue is built after sprites and particles update, so it sees this frame's particle
        // slots.
        collectDrawables();
        refreshSpriteCulling();
    }

    private void moveTo(int targetX, int targetY)
            throws Exception {
        // The focus point becomes a top-left target through the same offsets setViewCenter uses,
        // and the camera then moves by at most cellWidth and cellHeight.
        this.targetX = centerOffsetX(targetX);
        this.targetY = centerOffsetY(targetY);
        scrollTo(this.targetX, this.targetY, cellWidth, cellHeight);
    }

    private void updateLayers(int viewX, int viewY)
            throws Exception {
        // Front background scrolling
        int frontY = -viewY + tileLayer.openHeight;
        int frontTop = frontY + frontLayer.cursor;
        int frontClampMin = -overscroll + tileLayer.openHeight;
        int frontClampMax = -1 + tileLayer.openHeight;
        frontLayer.setCameraX(viewX);
        frontLayer.interpolate(
                viewY, frontClampMin,
                frontY, frontClampMax, frontTop);
        frontLayer.applyScroll();

        // Back background scrolling
        int backY = -viewY - frontLayer.cursor + tileLayer.openHeight;
        int backTop = backY + backLayer.cursor;
        backLayer.setCameraX(viewX);
        backLayer.interpolate(
                viewY, frontClampMin,
                backY, frontClampMax, backTop);
        backLayer.applyScroll();
    }

    // Registers every effect in each grid cell its extent covers
    public final void indexEffects() throws Exception {
        if (effects == null) return;

        for (int i = 0; i < effects.length; i++) {
            // h holds the half width; extent uses it unless useWidth selects the full width on
            // each side.
            int w = effects[i].getWidth();
            int h = effects[i].getHalfWidth();
            // Rows run from the top (screenY minus height) down to screenY, and columns from
            // screenX minus extent to screenX plus extent. Clamping keeps every span inside the
            // grid. Example: tileStepX 240, screenX 230 and extent 20 give columns 0 and 1.
            int topRow = gridRowAt(
                    effects[i].screenY - effects[i].getHeight());
            int bottomRow = gridRowAt(effects[i].screenY);
            int extent = !effects[i].useWidth ? h : w;
            int leftCol = gridColumnAt(
                    effects[i].screenX - extent);
            int rightCol = gridColumnAt(
                    effects[i].screenX + extent);
            int colSpan = rightCol - leftCol;
            int rowSpan = bottomRow - topRow;

            // Cells from an earlier position are not cleared, so an effect that moved and is
            // re-indexed stays registered where it was as well.
            for (int c = 0; c <= colSpan; c++)
                for (int r = 0; r <= rowSpan; r++)
                    addToCell(i, leftCol + c, topRow + r);
        }
    }

}
