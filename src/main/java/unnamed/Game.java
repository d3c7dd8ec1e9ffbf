/*
 * Runs one level from loading to its result. step loads the level file twice (the first pass
 * collects unlock flags, the second reads tiles and objects), builds the map, renderer, actors and
 * HUD, then runs one frame per pass until requestFinish sets finished. The field state decides
 * each frame's work: 2 runs a scene script, 3 the walk-in, 1 and 7 normal play (with the tutorial
 * in intro mode), and 5 is the pause that onShow sets. handleKey and handleKeyRelease only record
 * keys, and handleKeys moves them into PendingTable and acts on its rows. A result of 1 passes the
 * player's stats to Game2.applyParams, and getResult frees resources and returns the result code
 * and value.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class Game extends Scene {
    /**
     * Static, so mapEncounterKind and getLevelId can read it. Each constructor call overwrites it,
     * so it holds the level of the most recently constructed Game.
     */
    public static int levelId;
    /**
     * Holds the last key given to handleKey. Unlike pressedKey it is not cleared when handleKeys
     * runs.
     */
    public static int lastKeyCode;
    public static boolean hideGroupH;
    /**
     * Frame mode: 0 while loading, 1 normal play, 2 scene script, 3 walk-in, 5 paused. 7 is
     * updated and drawn the same way as 1. step, updateFrame and draw all branch on it.
     */
    private int state;
    /**
     * True when the level type read from StoryData is 0. It enables the tutorial in
     * updateCutscenes, the button hints in draw, and the fixed start in placeActors and
     * applyStartPositions.
     */
    public static boolean introMode;
    /**
     * Column 0 of the level's stats. Type 5 uses music track 1 as the calm track, and every other
     * type uses track 0.
     */
    public static int levelType;
    /**
     * Only requestFinish sets it. step tests it at the end of each pass, so the frame that sets it
     * still completes.
     */
    private boolean finished;
    /**
     * True from the end of beginLoad until requestFinish.
     */
    public boolean ready;
    public StatusBarView statusBar;
    private GameScreen2 screen;
    public ImageCache imageCache;
    public GameMap map;
    public MapRenderer renderer;
    public Inventory player;
    private ActorBehavior2 playerBehavior;
    private AiTurn[] aiTurns;
    private ScriptRunner scriptRunner;
    private int pressedKey;
    private int releasedKey;
    public ProjectileManager projectiles;
    private String levelFile;
    private String scriptFile;
    /**
     * Tile codes indexed [column][row]. loadLevelFile allocates the array and loadMap replaces it
     * with the filled copy that it hands to the map and renderer.
     */
    private byte[][] tiles;
    /**
     * Each pass sizes it from the record count in the file, but the records themselves are read
     * into local variables.
     */
    private int[][] triggers;
    /**
     * Fade phase: 0 idle, 1 bars shrinking, 2 finished. startFadeOut moves it to 1, updateFade
     * moves it to 2, and initFadeState puts it back to 0.
     */
    private int mapPhase;
    /**
     * Height in pixels of each of the two black bars that drawFade paints.
     */
    private int fadeRemaining;
    /**
     * Amount taken from fadeRemaining on the next fade frame. It grows by fadeAccel after each
     * frame that leaves the bars above zero.
     */
    private int fadeStep;
    private int fadeAccel;
    private int fadeMax;
    public ChoiceDialog choiceDialog;
    private DialogScript dialogScript;
    private InventoryScreen2 inventoryScreen;
    public InventoryScreen inventory;
    /**
     * 0 opens the level with the walk-in, 1 with the script from scriptFile. The constructors set
     * it.
     */
    private int startMode;
    /**
     * 1 when the level ends with a following scene, whose id is in resultValue. 0 after death or a
     * quit from the pause menu. step carries the player's stats over only for 1.
     */
    private int resultCode;
    private int resultValue;
    /**
     * Counts walk-in frames. initSession clears it and updateScriptPlayer resets it when the fade
     * starts.
     */
    private int scanCounter;
    private SpriteSheet buttonsSheet;
    /**
     * Tutorial button hint that draw shows above the player: -1 for none, 0 or 1 for a frame, and
     * 2 for frame 1 drawn with transform 2. updateCutscenes sets it back to -1 every frame.
     */
    private int hintIndex;
    public static int levelFlags;
    public static int levelTile;
    private boolean promptShown;
    private boolean firstAttackDone;
    public boolean secondPhase;
    private boolean thirdPhase;
    private boolean fourthPhase;
    private int hitCountA;
    private int hitCountB;
    private int hitCountC;
    /**
     * One flag for each scenery type id from 0 to 36. loadLevelFile fills it and every Effect
     * built in loadMap receives it.
     */
    private boolean[] unlockedFlags;
    /**
     * Calm track for this level. currentTrack holds either this value or 2, the battle track.
     */
    private int normalTrack;
    /**
     * The state that resumes after the pause menu. onShow records it unless the game is already
     * paused.
     */
    private int prevState;
    private int currentTrack;
    private boolean tutorialShown;
    public Stopwatch timer;
    /**
     * Distance in whole map units inside which an active zone triggers. It is 2 * halfCellWidth,
     * so 24 when halfCellWidth is 12.
     */
    private int viewRange;
    /**
     * Head sprite for each index returned by mapEncounterKind. Those indexes run from 0 to 12, so
     * they fit in the 15 slots.
     */
    public SpriteSheet[] sprites;
    /**
     * onHide sets it, and step clears it after the pause menu has run.
     */
    private boolean exitRequested;

    /**
     * Only stores its arguments, because all loading happens in step. startMode 0 makes the level
     * open with the walk-in.
     */
    public Game(int levelId, String levelFile) throws Exception {
        this.levelFile = levelFile;
        Game.levelId = levelId;
        this.scriptFile = null;
        this.startMode = 0;
    }

    /**
     * Script variant: step starts in state 2 and runs scriptFile before play.
     */
    public Game(int levelId, String levelFile, String scriptFile) throws Exception {
        this(levelId, levelFile);
        this.scriptFile = scriptFile;
        this.startMode = 1;
    }

    /**
     * Stops timing and frees the status bar, renderer and cached images. imageCache is null
     * afterwards, and getResult calls this method, so getResult is meant to run once for each
     * Game.
     */
    public final void dispose() {
        Timing.stop();
        this.statusBar.release();
        this.renderer.dispose();
        this.imageCache.clearImages();
        this.imageCache = null;
    }

    /**
     * Blocks for the whole level: loading, the opening mode, then one frame per pass until
     * finished, and finally the hand-over of the result.
     */
    public final void step() throws Exception {
        beginLoad();
        // startScriptMode needs scriptRunner, and createSceneScript creates it during beginLoad
        // only when startMode is 1.
        if (startMode == 1) {
            startScriptMode();
        } else {
            // The walk-in replaces the state 1 that beginLoad set. initFadeState returns mapPhase
            // to 0, so the bars stay at full height until updateScriptPlayer calls startFadeOut.
            state = 3;
            initFadeState();
        }

        // One update runs before the music starts and the loop begins.
        if (state == 1 || state == 3) {
            updateFrame();
        } else if (state == 2) {
            updateScriptFrame();
        }
        // Level type 5 uses track 1 as its calm music and all other types use track 0. updateMusic
        // switches between this track and 2.
        normalTrack = (levelType == 5) ? 1 : 0;
        currentTrack = normalTrack;
        Timing.playMusic(Resources.musicFiles[currentTrack], true);
        // Each pass ticks timing, updates by state, handles the pause menu, repaints, then
        // animates the map and advances the fade. Script frames wait 100 ms and all others 80 ms.
        do {
            Timing.tick();
            if (state == 1 || state == 3) {
                updateFrame();
            } else if (state == 2) {
                updateScriptFrame();
            }

            // onShow sets state 5 and onHide sets exitRequested. The pause menu runs only when
            // both have happened, and afterwards the state that onShow saved in prevState is
            // restored.
            if (state == 5 && exitRequested) {
                runMessageLoop();
                state = prevState;
                exitRequested = false;
            }

            repaintNow();
            updateActors();
            Timing.waitFrame(state == 2 ? 100 : 80);
        } while (!finished);
        Timing.stop();
        statusBar.visible = false;
        // Health is carried over with a floor of 20, so a player who ends with 7 continues with
        // 20. The other stats pass unchanged.
        if (resultCode == 1) {
            Game2.applyParams(
                    Math.max(player.health, 20),
                    player.energy,
                    player.attackA,
                    player.equipSlot0,
                    player.equipSlot1,
                    player.equipSlot2,
                    player.attackB,
                    player.attackC,
                    player.defenseA,
                    player.gold,
                    player.defenseB,
                    player.defenseC,
                    player.slotIds,
                    player.slotCounts);
        }
        // Clearing saveLoaded lets the next level's beginLoad offer the save prompt again, since
        // the prompt appears only when this flag is false.
        SaveStore.saveLoaded = false;
        // The fade-out uses the same colour as the bars in drawFade.
        new ScreenFade(0x050505).startFadeOut();
    }

    /**
     * GeometryUtil's busy indicator (Resources.hudLayer) runs only while resources and the session
     * are built.
     */
    private void beginLoad() throws Exception {
        // PendingTable is reset before loading and again after the save prompt, so the first play
        // frame starts from a reset key table.
        PendingTable.reset();
        this.state = 0;
        GeometryUtil.runInWorker(Resources.hudLayer);
        this.loadResources();
        this.initSession();
        GeometryUtil.stopWorker(Resources.hudLayer);
        // The save prompt appears on levels above 2 except 4, 10 and 35, and only when the level
        // did not start from a loaded save. For example, level 5 asks and level 10 does not.
        // Saving happens only if runSceneSkipping returns true, with health stored at no less than
        // 20, as in step.
        if (levelId > 2
                && !SaveStore.saveLoaded
                && levelId != 4
                && levelId != 35
                && levelId != 10
                && GameScene.runSceneSkipping(Strings.getString(17), false)) {
            SaveStore.saveState(
                    levelId,
                    Math.max(player.health, 20),
                    player.energy,
                    player.attackA,
                    player.equipSlot0,
                    player.equipSlot1,
                    player.equipSlot2,
                    player.attackB,
                    player.attackC,
                    player.defenseA,
                    player.gold,
                    player.defenseB,
                    player.defenseC,
                    player.slotIds,
                    player.slotCounts);
        }

        PendingTable.reset();
        this.ready = true;
        // Normal play. step may switch it to 2 or 3 straight afterwards.
        this.state = 1;
    }

    /**
     * Order matters here. The map comes before the renderer and projectiles, which take it.
     * clearSprites runs before loadMap, whose loadHeadSprite writes into sprites. loadLevelFile
     * runs before loadMap, whose effects read unlockedFlags.
     */
    private void loadResources() throws Exception {
        this.timer = new Stopwatch();
        this.imageCache = new ImageCache();
        this.statusBar = new StatusBarView(this);
        this.dialogScript = new DialogScript(this);
        this.map = new GameMap(this);
        this.renderer = new MapRenderer(this);
        this.projectiles = new ProjectileManager(this.map, this.imageCache);
        this.clearSprites();
        this.loadLevelFile(this.levelFile);
        this.loadMap(this.levelFile);
        this.inventoryScreen = new InventoryScreen2();
        this.inventory = new InventoryScreen(this);
        this.screen = new GameScreen2();
        // The tutorial button sheet is loaded only for level 0. draw uses it for the hints it
        // shows in intro mode.
        if (levelId == 0) {
            this.buttonsSheet = this.imageCache.getImage("buttonsTutorial.is");
        }
    }

    /**
     * loadMap calls this after the renderer has the tiles. When startMode is 0, scriptRunner stays
     * null.
     */
    private void createSceneScript() throws Exception {
        if (this.startMode == 1) {
            this.scriptRunner = new ScriptRunner(this);
            this.scriptRunner.load(this.scriptFile);
        }
    }

    /**
     * First pass: skips the tiles and only notes the scene objects to load
     */
    private void loadLevelFile(String path) throws Exception {
        this.unlockedFlags = new boolean[37];

        for (int i = 0; i < this.unlockedFlags.length; ++i) {
            this.unlockedFlags[i] = false;
        }

        DataInputStream stream;
        // File layout: int width, int height, width*height tile bytes stored column by column, an
        // int record count, then records of five ints (tileX, tileY, foreground, kind, typeId).
        // Kind 4 adds one int and kind 2 adds three. loadMap reads the same layout, and the two
        // passes must agree or every later read is misaligned.
        int width = (stream = Timing.openStream(path)).readInt();
        int height = stream.readInt();
        this.tiles = new byte[width][height];

        for (int i = 0; i < width; ++i) {
            for (int j = 0; j < height; ++j) {
                stream.readByte();
            }
        }

        this.triggers = new int[stream.readInt()][4];

        for (int i = 0; i < this.triggers.length; ++i) {
            stream.readInt();
            stream.readInt();
            stream.readInt();
            int kind = stream.readInt();
            int typeId = stream.readInt();
            // Scenery (kind 1) and spawn points (kind 4) unlock their type id, which must lie
            // between 0 and 36. Type 29 also unlocks 30 to 35, so a type 29 record sets 29 to 35,
            // and type 30 also sets 36.
            if (kind == 1 || kind == 4) {
                this.unlockedFlags[typeId] = true;
                if (typeId == 29) {
                    for (int j = typeId + 1; j < 36; ++j) {
                        this.unlockedFlags[j] = true;
                    }
                }

                if (typeId == 30) {
                    this.unlockedFlags[36] = true;
                }

                if (kind == 4) {
                    stream.readInt();
                }
            } else if (kind == 2) {
                // Kind 2 actor records carry action, AI state and drop item. This pass skips them.
                stream.readInt();
                stream.readInt();
                stream.readInt();
            }
        }

        stream.close();
        System.gc();
    }

    private void loadMap(String path) throws Exception {
        DataInputStream stream;
        int width = (stream = Timing.openStream(path)).readInt();
        int height = stream.readInt();
        this.tiles = new byte[width][height];
        // The file stores tiles column by column, and the array is indexed [column][row] as
        // GameMap and the tile layers read it.
        for (int i = 0; i < width; ++i) {
            for (int j = 0; j < height; ++j) {
                byte tile = stream.readByte();
                this.tiles[i][j] = tile;
            }
        }

        int[] stats;
        // Level stats come from StoryData: [0] is the level type, [1] the level tile and [4] the
        // level flags. A flag of 1 ends the level when no opponent remains (see checkTransition).
        levelType = (stats = StoryData.getCharacterStats(levelId))[0];
        levelFlags = stats[4];
        levelTile = stats[1];
        introMode = levelType == 0;
        // The map and renderer receive the tiles before the scene script and any object is
        // created.
        this.map.setTiles(this.tiles);
        this.renderer.initialize(this.map, this.tiles, stats);
        this.createSceneScript();
        this.triggers = new int[stream.readInt()][4];
        for (int i = 0; i < this.triggers.length; ++i) {
            int tileX = stream.readInt();
            int tileY = stream.readInt();
            int foreground = stream.readInt();
            int kind = stream.readInt();
            int typeId = stream.readInt();
            Effect effect;
            if (kind == 1) {
                // The x position uses toFixed and the tile row uses toFixedRaw to become the z
                // position.
                Bullet bullet = new Bullet(this.map, typeId, GameMap.toFixed(tileX), GameMap.toFixedRaw(tileY));
                effect = new Effect(this.imageCache, this.renderer, bullet, "sceneryObjects.is", this.unlockedFlags);
                this.map.addBullet(bullet);
                this.renderer.addEffect(effect);
                bullet.setFrames(effect.tileData);
                // A nonzero foreground value puts the sprite on layer 2, and zero puts it on layer
                // 0. Kinds 2, 3 and 4 follow the same rule.
                effect.layer = foreground != 0 ? 2 : 0;
                if (typeId == 29) {
                    // Type 29 starts at a random offset from 0 to its current frame's length minus
                    // one.
                    bullet.setFrameOffset(Timing.randomRange(0, bullet.frameLengths[bullet.frame] - 1));
                }

                // The effect's depth is the object's z position.
                effect.depth = bullet.posZ;
                if (StoryData.isEncounterScene(typeId)) {
                    effect.useWidth = true;
                }

                bullet.sprite = effect;
            }

            // This is a separate if, not an else, so kind 1 records run through this chain without
            // matching any branch.
            if (kind == 4) {
                SpawnPoint spawn = new SpawnPoint(this.map, typeId, GameMap.toFixed(tileX), GameMap.toFixedRaw(tileY));
                effect = new Effect(this.imageCache, this.renderer, spawn, "sceneryObjects.is", this.unlockedFlags);
                this.map.addZone(spawn);
                this.renderer.addEffect(effect);
                spawn.setFrames(effect.tileData);
                effect.layer = foreground != 0 ? 2 : 0;
                // The extra int is the dialog index that updateEffects runs once the player comes
                // within viewRange of this zone.
                spawn.index = stream.readInt();
                effect.depth = spawn.posZ;
            } else if (kind == 3) {
                this.addItemSpawn(typeId, tileX, tileY, foreground);
            } else if (kind == 2) {
                int action = stream.readInt();
                int aiState = stream.readInt();
                int dropItemId = stream.readInt();
                Actor actor;
                // Type 0 is the player. initSession reads player, so every level file needs a type
                // 0 actor record, and a later one replaces an earlier one.
                if (typeId == 0) {
                    this.player = new Inventory(this.map);
                    actor = this.player;
                } else {
                    actor = new ChildScene(this.map, typeId);
                }

                actor.setSize(this.map.halfCellWidth);
                // The behavior is assigned before the actor is added to the map. Each sprite is
                // appended to the renderer in the same order as map.addActor, and placeActors
                // relies on this when it pairs renderer.sprites[i] with map.actors[i].
                this.assignBehavior(actor);
                this.map.addActor(actor);
                // The ArcIndicator uses the sprite for actor.mode. Its frame counts become the
                // actor's frame lengths before setAnimation, and placeActors later assigns them
                // again together with the part deltas.
                ArcIndicator ai = new ArcIndicator(StoryData.getCharacterSprite(this.imageCache, actor.mode), this.renderer, actor);
                this.renderer.addSprite(ai);
                actor.frameLengths = ai.sprite.frameCounts;
                actor.setAnimation(action);
                actor.setPosition(GameMap.toFixed(tileX), 0, GameMap.toFixedRaw(tileY));
                // actor.ai already exists because assignBehavior ran above.
                actor.ai.setState(aiState);
                actor.animator = ai;
                actor.dropItemId = dropItemId;
                ai.layer = foreground != 0 ? 2 : 0;
                // initActorStats must follow the layer assignment, because it derives facing from
                // ai.layer.
                initActorStats(actor, ai);
                // Actors of kind 10 or 11 also get their animation tiles applied by the renderer.
                if (actor.getKind() == 10 || actor.getKind() == 11) {
                    this.renderer.applyAnimTiles(ai);
                }

                // The record index i, not a count of actors, is passed to mapEncounterKind, so its
                // level-specific cases refer to the third record in the file.
                ai.headIndex = mapEncounterKind(typeId, i);
                this.loadHeadSprite(ai.headIndex);
            }
        }

        stream.close();
        System.gc();
    }

    /**
     * Creates the 15 head slots if they do not exist yet and empties every slot before loadMap
     * fills them.
     */
    private void clearSprites() {
        if (this.sprites == null) {
            this.sprites = new SpriteSheet[15];
        }

        for (int i = 0; i < this.sprites.length; ++i) {
            this.sprites[i] = null;
        }
    }

    /**
     * Returns a head sprite index for an actor type, where index is the record's position in
     * loadMap. Types 1, 2, 5, 6, 7 and 9 give 1, 2, 7, 8, 9 and 11. Types 10 and 11 give 12. Types
     * 0, 8, 12 and any other give 0. Type 3 gives 4 for record 2 on levels 32 and 35, and
     * otherwise 2 or 3 at random. For type 4, a roll of 0 gives 5 and a roll of 1 gives 6.
     */
    public static int mapEncounterKind(int typeId, int index) throws Exception {
        switch (typeId) {
            case 0:
            case 12:
            default:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                if (levelId == 35 && index == 2) {
                    return 4;
                }

                if (levelId == 32 && index == 2) {
                    return 4;
                }

                if (Timing.randomRange(0, 1) == 0) {
                    return 2;
                }

                return 3;
            case 4:
                int roll;
                if ((roll = Timing.randomRange(0, 1)) == 0) {
                    return 5;
                }

                if (roll == 1) {
                    return 6;
                }

                return 0;
            case 5:
                return 7;
            case 6:
                return 8;
            case 7:
                return 9;
            case 8:
                return 0;
            case 9:
                return 11;
            case 10:
                return 12;
            case 11:
                return 12;
        }
    }

    /**
     * Kind 3 items are added to the map's items and drawn as labels from sceneryItems.is, with
     * the same layer rule as scenery.
     */
    public final void addItemSpawn(int typeId, int tileX, int tileY, int foreground) throws Exception {
        // The type id both selects the item's frames and becomes its level through setLevel.
        Creature creature = new Creature(this.map, typeId, GameMap.toFixed(tileX), GameMap.toFixedRaw(tileY));
        Label label = new Label(this.imageCache, this.renderer, creature, "sceneryItems.is");
        this.map.addItem(creature);
        this.renderer.addLabel(label);
        creature.setFrames(label.tileData);
        creature.setLevel(typeId);
        label.layer = foreground != 0 ? 2 : 0;
    }

    /**
     * index must be below 15 and must also be valid for StoryData.headFiles.
     */
    public final void loadHeadSprite(int index) throws Exception {
        this.sprites[index] = this.imageCache.getImage(StoryData.headFiles[index]);
    }

    /**
     * Runs after loadResources, so the player, map and renderer exist. It resets the per-session
     * flags, positions the view and actors, and sizes the HUD to the player.
     */
    private void initSession() throws Exception {
        System.gc();
        PendingTable.reset();
        this.timer.start();
        Strings.setFont(Resources.fontNames[0]);
        // Both flags are cleared, so the frame loop runs and the pause handshake starts from
        // nothing.
        this.finished = false;
        this.exitRequested = false;
        // The tutorial flags and ChoiceDialog exist only in intro mode, and updateCutscenes, which
        // runs only in intro mode, is their only user.
        if (introMode) {
            this.promptShown = false;
            this.firstAttackDone = false;
            this.secondPhase = false;
            this.thirdPhase = false;
            this.fourthPhase = false;
            this.hitCountA = 0;
            this.hitCountB = 0;
            this.hitCountC = 0;
            this.choiceDialog = new ChoiceDialog(this.imageCache);
        }

        this.tutorialShown = false;
        // Centres the view on the player's screen position. The screen y comes from the z position
        // with a height of 0.
        this.renderer.setViewCenter(this.renderer.toScreenX(this.player.posX), this.renderer.toScreenY(this.player.posZ, 0L));
        this.viewRange = 2 * this.map.halfCellWidth;
        this.aiTurns = new AiTurn[2];
        this.placeActors();
        if (introMode) {
            this.applyStartPositions();
        }

        // The effect index is rebuilt once actors and start positions are final.
        this.renderer.indexEffects();
        this.initFadeState();
        // The status bar is sized to the player's maximum health and maximum energy.
        this.statusBar.setBounds(this.player.maxHealth, this.player.getMaxEnergy());
        // Special scenes start the player at full health, even if a carried-over value such as 20
        // was applied.
        if (StoryData.isSpecialScene(levelId)) {
            this.player.health = this.player.maxHealth;
        }

        this.scanCounter = 0;
    }

    /**
     * map.actors[i] takes its animation tables from renderer.sprites[i]. loadMap fills both arrays
     * in the same order.
     */
    private void placeActors() throws Exception {
        for (int i = 0; i < this.map.actors.length; ++i) {
            Actor actor;
            (actor = this.map.actors[i]).frameLengths = this.renderer.sprites[i].sprite.frameCounts;
            actor.frameBytes = this.renderer.sprites[i].sprite.partXDeltas;
            actor.maskBytes = this.renderer.sprites[i].sprite.partYDeltas;
            String.valueOf(i);
            // Type 11 actors always get dropItemId 1, and actor 1 on level 32 gets 23. Both override
            // the value from the level file.
            if (actor.getKind() == 11) {
                actor.dropItemId = 1;
            }

            if (levelId == 32 && i == 1) {
                actor.dropItemId = 23;
            }
        }

        // Intro mode forces item 19 into equipment slot 0. Level 36 uses item 22, with the bonuses
        // from row 22 of the transition table.
        if (introMode) {
            this.player.equipSlot0 = 19;
        } else if (levelId == 36) {
            this.player.equipSlot0 = 22;
            this.player.snapTo(StoryData.transitionTable[22][0], StoryData.transitionTable[22][1], StoryData.transitionTable[22][2]);
        }
    }

    /**
     * The fade bars start at an eighth of the view height; a view 160 pixels high gives 20.
     * updateFade shrinks them.
     */
    private void initFadeState() {
        this.mapPhase = 0;
        this.fadeMax = this.renderer.viewportH / 8;
        this.fadeRemaining = this.fadeMax;
        this.fadeStep = 1;
        this.fadeAccel = 1;
    }

    /**
     * The player gets an ActorBehavior2, which is kept in playerBehavior for key handling. Any
     * other actor gets an AiTurn that is appended to aiTurns. Either way actor.ai is set, and
     * loadMap relies on that when it calls setState.
     */
    public final void assignBehavior(Actor actor) throws Exception {
        if (actor == this.player) {
            this.playerBehavior = new ActorBehavior2(this, this.player);
            this.player.ai = this.playerBehavior;
        } else {
            AiTurn turn = new AiTurn(this, actor);
            this.addAi(turn);
            actor.ai = turn;
        }
    }

    /**
     * Turns the player and the actor at GameMap.scale to face each other (facing 2 points toward
     * smaller x). That actor targets the player.
     */
    private void applyStartPositions() throws Exception {
        this.player.facing = this.map.actors[GameMap.scale].posX < this.player.posX ? 2 : 3;
        this.player.moveMode = 1;
        this.player.ai.resetIdleTimer();
        this.map.actors[GameMap.scale].ai.target = this.player;
        this.map.actors[GameMap.scale].ai.pursuit = this.player;
        this.map.actors[GameMap.scale].facing = this.map.actors[GameMap.scale].posX > this.player.posX ? 2 : 3;
        this.map.actors[GameMap.scale].ai.resetIdleTimer();
    }

    public static int getLevelId() {
        return levelId;
    }

    /**
     * Rebuilds the renderer geometry, the status bar slots and the effect index. Errors are
     * printed and not passed on.
     */
    public final void onLoad() {
        try {
            this.renderer.setupGeometry();
            this.statusBar.updateSlots();
            this.renderer.indexEffects();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Derives team, tier, engagement, facing, weapon and movement from the actor's kind and the
     * node's layer. An actor counts as engaged only when it is neither neutral nor peaceful.
     */
    public static void initActorStats(Actor actor, Sprite node) throws Exception {
        actor.team = StoryData.getCharacterGroup(actor.getKind());
        actor.mode = StoryData.getTierOf(actor.getKind());
        actor.engaged = !actor.isNeutral() && !actor.isPeaceful();
        actor.facing = node.layer == 2 ? 2 : 3;
        actor.weaponKind = actor.isArmed() ? 1 : 2;
        // Actors that face their target move in their facing direction. Others use 1 when armed
        // and 0 when not. For example, an unarmed actor on layer 0 that does not face its target
        // ends with facing 3, weaponKind 2 and moveMode 0.
        actor.moveMode = actor.facesTarget() ? actor.facing : (actor.weaponKind == 1 ? 1 : 0);
    }

    /**
     * Frees resources first, so it belongs after step returns. It returns {resultCode,
     * resultValue}, for example {1, next scene id}, or {0, ...} after death or a quit.
     */
    public final int[] getResult() throws Exception {
        this.dispose();
        return new int[]{this.resultCode, this.resultValue};
    }

    public final void onShow() {
        try {
            // The state is saved here, as the walk-in or a script may have ended in the last frame.
            if (this.state != 5) {
                this.prevState = this.state;
            }
            this.state = 5;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void onHide() {
        try {
            this.markExit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only starts the bars, and updateFade shrinks them. Calling it after the fade has finished
     * sets the phase to 1 again, but fadeRemaining is already 0, so nothing further happens.
     */
    public final void startFadeOut() {
        this.mapPhase = 1;
    }

    /**
     * The current frame still completes, because step tests finished only at the end of each pass.
     */
    private void requestFinish() {
        this.ready = false;
        this.finished = true;
    }

    /**
     * Actions 1 and 3 end the level with value as the next scene, action 2 plays the dialog script
     * with that index, and other actions do nothing.
     */
    public final void handleResult(int action, int value) throws Exception {
        switch (action) {
            case 1:
            case 3:
                this.showResult(value);
                return;
            case 2:
                this.dialogScript.showDialog(value);
                return;
            default:
        }
    }

    public final void showResult(int value) throws Exception {
        this.resultCode = 1;
        this.resultValue = value;
        this.requestFinish();
    }

    /**
     * Hides the HUD while the titled scene blocks. PendingTable is reset before and after the
     * scene.
     */
    public final void showText(String title, String text) throws Exception {
        this.statusBar.visible = false;
        PendingTable.reset();
        GameScene.runTitledScene(title, text, true);
        PendingTable.reset();
        this.statusBar.visible = true;
    }

    /**
     * Runs a dialog script using the same HUD hiding and key table resets as showText.
     */
    public final void runScene(int scriptIndex) throws Exception {
        this.statusBar.visible = false;
        PendingTable.reset();
        this.dialogScript.showDialog(scriptIndex);
        PendingTable.reset();
        this.statusBar.visible = true;
    }

    /**
     * Resets the status bar message, then shows the string for group and index in it.
     */
    public final void showLabel(int group, int index) throws Exception {
        String text = Strings.getString(group, index);
        this.statusBar.screen.reset(true, false);
        this.statusBar.screen.setText(text);
    }

    /**
     * aiTurns grows by one entry per call. A null array is first replaced by an empty one.
     */
    private void addAi(AiTurn turn) throws Exception {
        if (this.aiTurns == null) {
            this.aiTurns = new AiTurn[0];
        }

        this.aiTurns = this.appendAiTurn(turn);
    }

    /**
     * Copies the existing turns into an array one longer and puts the new turn last.
     */
    private AiTurn[] appendAiTurn(AiTurn turn) {
        AiTurn[] result = new AiTurn[this.aiTurns.length + 1];
        for (int i = 0; i < this.aiTurns.length; ++i) {
            result[i] = this.aiTurns[i];
        }

        result[this.aiTurns.length] = turn;
        return result;
    }

    /**
     * The fade is reset so the bars run when the script calls startFadeOut. updateFade
     * calls stopScriptMode when that fade ends.
     */
    private void startScriptMode() throws Exception {
        this.state = 2;
        this.initFadeState();
        this.scriptRunner.reset();
        this.scriptRunner.start();
    }

    /**
     * Returns to normal play and stops the script runner.
     */
    private void stopScriptMode() throws Exception {
        this.state = 1;
        this.scriptRunner.stop();
    }

    /**
     * With level flag 1, the level ends once hasOtherActors finds no opponent left. The frame then
     * blocks for one second and finishes with StoryData's next scene for this level.
     */
    private void checkTransition() throws Exception {
        if (levelFlags == 1 && !this.hasOtherActors()) {
            Timing.sleep(1000L);
            this.showResult(StoryData.getNextScene(levelId));
        }
    }

    /**
     * Ends with result 0 only after the player's death animation has reached its end. Message (2,
     * 17) is shown before the frame loop ends.
     */
    private void checkQuestEnd() throws Exception {
        if (this.player.dead && this.player.atEnd) {
            this.showText(null, Strings.getString(2, 17));
            this.requestFinish();
            this.resultCode = 0;
        }
    }

    /**
     * An actor counts when both its kind and its team differ from the player's, and it is either
     * alive or still playing its death animation. A dead actor whose atEnd is still false counts.
     */
    private boolean hasOtherActors() throws Exception {
        for (int i = 0; i < this.map.actors.length; ++i) {
            Actor actor;
            if ((actor = this.map.actors[i]).getKind() != this.player.getKind()
                    && actor.team != this.player.team
                    && (!actor.dead || !actor.atEnd)) {
                return true;
            }
        }

        return false;
    }

    private void markExit() {
        this.exitRequested = true;
    }

    /**
     * State 3 ignores keys, because updateScriptPlayer drives the movement.
     * PendingTable.clearDone runs every frame regardless.
     */
    private void updateFrame() throws Exception {
        if (this.state != 3) {
            this.handleKeys();
        }

        if (this.state == 1 || this.state == 7) {
            if (introMode) {
                this.updateCutscenes();
            }

            // The map is updated before the HUD, zones, view, gauge and end checks read positions
            // for this frame.
            this.map.update();
            this.statusBar.tick();
            this.updateEffects();
            this.updateParticles();
            this.renderer.update(this.renderer.toScreenX(this.player.posX), this.renderer.toScreenY(this.player.posZ, 0L));
            this.updateCamera();
            this.updateGauge();
            this.checkQuestEnd();
            // The recovery tutorial shows once, on level 1 outside intro mode, in the first frame
            // in which the player's recovery rate is positive.
            if (!introMode && levelId == 1 && this.player.getRecoveryRate() > 0 && !this.tutorialShown) {
                this.statusBar.visible = false;
                GameScene.runScene(Strings.getString(2, 14), true);
                GameScene.runScene(Strings.getString(2, 15), true);
                this.statusBar.visible = true;
                this.tutorialShown = true;
            }

            this.checkTransition();
            this.updateMusic();
        } else if (this.state == 3) {
            this.updateScriptPlayer();
        }

        PendingTable.clearDone();
    }

    /**
     * Script frames follow the script runner's camera. The view is centred on that point and the
     * renderer is then updated with the same point.
     */
    private void updateScriptFrame() throws Exception {
        this.scriptRunner.update();
        this.renderer.setViewCenter(this.renderer.toScreenX(this.scriptRunner.cameraX), this.renderer.toScreenY(this.scriptRunner.cameraY, 0L));
        this.renderer.update(this.renderer.toScreenX(this.scriptRunner.cameraX), this.renderer.toScreenY(this.scriptRunner.cameraY, 0L));
        this.updateParticles();
    }

    /**
     * Walk-in: the player walks the way it faces. The fade starts on the 17th call, when
     * scanCounter held 16 before the increment. updateFade switches to state 1 when the
     * fade ends.
     */
    private void updateScriptPlayer() throws Exception {
        if (this.player.facing == 2) {
            this.player.walkLeft();
        } else {
            this.player.walkRight();
        }

        this.player.setAnimation(1);
        this.player.update();
        this.updateParticles();
        this.renderer.update(this.renderer.toScreenX(this.player.posX), this.renderer.toScreenY(this.player.posZ, 0L));
        if (this.scanCounter++ > 15) {
            this.scanCounter = 0;
            this.startFadeOut();
        }
    }

    /**
     * The battle track, 2, plays while the player is engaged or an enemy is attacking it.
     * playMusic runs only when the track changes, not on every frame.
     */
    private void updateMusic() throws Exception {
        if (this.player.engaged || this.hasHostileNear()) {
            if (this.currentTrack == normalTrack) {
                this.currentTrack = 2;
                Timing.playMusic(Resources.musicFiles[this.currentTrack], true);
            }
        } else if (this.currentTrack != normalTrack) {
            this.currentTrack = normalTrack;
            Timing.playMusic(Resources.musicFiles[this.currentTrack], true);
        }
    }

    /**
     * Tutorial sequence, one step per phase flag: the prompt, a first move, three light attacks,
     * three heavy attacks, three throws, then the closing scene and showResult(1). Each step runs
     * a blocking dialog with the status bar hidden and PendingTable reset around it, then shows
     * the same instruction in the status bar.
     */
    private void updateCutscenes() throws Exception {
        this.hintIndex = -1;
        // While the opponent at GameMap.scale is engaged and in AI state 1, engageTarget is called
        // on it with the player every frame.
        if (this.map.actors[GameMap.scale].engaged
                && this.map.actors[GameMap.scale].ai.state == 1) {
            this.map.actors[GameMap.scale].ai.engageTarget(this.player);
        }

        if (!this.promptShown) {
            this.statusBar.visible = false;
            this.choiceDialog.footer.restart(true);
            this.choiceDialog.footer.setText(Strings.getString(2, 10));
            PendingTable.reset();
            this.choiceDialog.openText(2, Strings.getString(2, 2) + "~~" + Strings.getString(2, 10));
            PendingTable.reset();
            this.statusBar.screen.setText(Strings.getString(2, 10));
            this.statusBar.visible = true;
            this.statusBar.screen.restart(true);
            this.promptShown = true;
        } else if (!this.firstAttackDone) {
            // After the player's first move, the opponent is set to attack: block chance 0, attack
            // chance 100, aggression 20.
            if (this.player.hasMoved()) {
                this.map.actors[GameMap.scale].blockChance = 0;
                this.map.actors[GameMap.scale].attackChance = 100;
                this.map.actors[GameMap.scale].aggression = 20;
                this.statusBar.visible = false;
                this.choiceDialog.footer.setText(Strings.getString(2, 11));
                this.choiceDialog.footer.restart(true);
                this.hintIndex = -1;
                PendingTable.reset();
                this.choiceDialog.openText(2, Strings.getString(2, 3) + "~~" + Strings.getString(2, 11));
                this.statusBar.screen.setText(Strings.getString(2, 11));
                this.statusBar.screen.restart(true);
                PendingTable.reset();
                this.statusBar.visible = true;
                this.firstAttackDone = true;
            }
        } else if (!this.secondPhase) {
            // Checks only the first row of the key table. Hint 0 shows in player AI state 6 unless
            // that row is a held 5 or 53.
            int key = PendingTable.entries[0][0];
            boolean attackHeld = PendingTable.entries[0][1] == -1002 && (key == 5 || key == 53);
            if (this.player.ai.state == 6
                    && !attackHeld) {
                this.hintIndex = 0;
            }

            // An attack is counted on the frame where its offset is 0. Three are needed, and the
            // next phase waits until neither fighter is locked.
            if (this.player.isLightAttack() && this.player.frameOffset == 0) {
                ++this.hitCountA;
            }

            if (this.hitCountA >= 3
                    && !this.player.isLocked()
                    && !this.map.actors[GameMap.scale].isLocked()) {
                // During the heavy attack phase the opponent blocks every time, never dodges and
                // never attacks.
                this.map.actors[GameMap.scale].blockChance = 100;
                this.map.actors[GameMap.scale].dodgeChance = 0;
                this.map.actors[GameMap.scale].attackChance = 0;
                this.map.actors[GameMap.scale].aggression = 100;
                this.statusBar.visible = false;
                this.choiceDialog.footer.restart(true);
                this.choiceDialog.footer.setText(Strings.getString(2, 12));
                this.hintIndex = -1;
                PendingTable.reset();
                this.choiceDialog.openText(2, Strings.getString(2, 4) + "~~" + Strings.getString(2, 12));
                PendingTable.reset();
                this.statusBar.screen.setText(Strings.getString(2, 12));
                this.statusBar.screen.restart(true);
                this.hitCountA = 0;
                this.secondPhase = true;
                this.statusBar.visible = true;
                // Clears the player's attack flags so the next phase starts from rest.
                this.player.attacking = false;
                this.player.committed = false;
            }
        } else if (!this.thirdPhase) {
            // Hint 2 shows when the player's AI has a nextUnit and hint 1 otherwise. draw shows
            // frame 1 for both, with transform 2 for hint 2.
            if (this.player.ai.state == 6
                    && !this.player.isLocked()) {
                if (this.player.ai.nextUnit != null) {
                    this.hintIndex = 2;
                } else {
                    this.hintIndex = 1;
                }
            }

            if (this.player.isHeavyAttack() && this.player.frameOffset == 0) {
                ++this.hitCountB;
            }

            if (this.hitCountB >= 3
                    && !this.player.isLocked()
                    && !this.map.actors[GameMap.scale].isLocked()) {
                // For the throw phase the opponent returns to attack chance 100, block chance 0
                // and aggression 20.
                this.map.actors[GameMap.scale].blockChance = 0;
                this.map.actors[GameMap.scale].attackChance = 100;
                this.map.actors[GameMap.scale].aggression = 20;
                this.statusBar.visible = false;
                this.choiceDialog.footer.restart(true);
                this.choiceDialog.footer.setText(Strings.getString(2, 13));
                this.hintIndex = -1;
                PendingTable.reset();
                this.choiceDialog.openText(2, Strings.getString(2, 5) + "~~" + Strings.getString(2, 13));
                PendingTable.reset();
                this.statusBar.visible = true;
                this.statusBar.screen.setText(Strings.getString(2, 13));
                this.hitCountB = 0;
                this.thirdPhase = true;
                this.player.attacking = false;
                this.player.committed = false;
                return;
            }
        } else if (!this.fourthPhase) {
            // Hint 0 shows when the player is free and uncommitted and the adjacent opponent
            // returned by getAdjacentOnSide has a combo count of 3 or more.
            if (this.player.ai.state == 6) {
                Actor target = this.player.ai.getAdjacentOnSide();
                if (!this.player.isLocked()
                        && !this.player.committed
                        && target != null
                        && target.getComboCount() >= 3) {
                    this.hintIndex = 0;
                }
            }

            if (this.player.isThrowing() && this.player.frameOffset == 0) {
                ++this.hitCountC;
            }

            if (this.hitCountC >= 3
                    && !this.player.isLocked()
                    && !this.map.actors[GameMap.scale].isLocked()) {
                // These loops block, calling repaintNow and stepping the animation every 100 ms
                // until the animation reaches its end.
                this.map.actors[GameMap.scale].setAnimation(14);

                do {
                    repaintNow();
                    this.map.actors[GameMap.scale].animate();
                    Timing.sleep(100L);
                } while (!((AnimatedSprite) this.map.actors[GameMap.scale]).atEnd);

                this.map.actors[GameMap.scale].engaged = false;
                this.map.actors[GameMap.scale].setAnimation(0);
                this.hintIndex = -1;
                this.statusBar.visible = false;
                this.choiceDialog.footer.restart(false);
                PendingTable.reset();
                this.choiceDialog.openText(2, Strings.getString(2, 6));
                PendingTable.reset();
                this.player.setAnimation(14);

                do {
                    repaintNow();
                    this.player.animate();
                    Timing.sleep(100L);
                } while (!this.player.atEnd);

                this.player.setAnimation(0);
                this.player.engaged = false;
                PendingTable.reset();
                // The three closing dialogs alternate between slots 1 and 2 before the level ends.
                this.choiceDialog.openText(1, Strings.getString(2, 7));
                this.choiceDialog.openText(2, Strings.getString(2, 8));
                this.choiceDialog.openText(1, Strings.getString(2, 9));
                PendingTable.reset();
                this.hitCountC = 0;
                this.fourthPhase = true;
                this.statusBar.visible = true;
                this.statusBar.screen.restart(false);
                // Ends the tutorial, with next scene 1.
                this.showResult(1);
            }
        }
    }

    /**
     * Runs after the repaint on every frame in every state. updateFade itself does nothing while
     * paused.
     */
    private void updateActors() throws Exception {
        this.map.animate();
        this.updateFade();
    }

    /**
     * Updates the HUD. The health and energy bars are set every frame. The side gauges are hidden first and
     * shown only while the player is active and has an attacker or a locked target.
     */
    private void updateCamera() {
        this.statusBar.mainSlot.setLimit(this.player.maxHealth);
        this.statusBar.mainSlot.setPrimaryColor(this.player.health);
        this.statusBar.mainSlot.setSecondaryColor(this.player.energy);
        this.statusBar.rightSlot.enabled = false;
        this.statusBar.leftSlot.enabled = false;
        if (this.player.isActive()) {
            if (this.player.ai.prevUnit != null) {
                this.statusBar.leftSlot.setPrimaryColor(this.player.ai.prevUnit.health);
                this.statusBar.leftSlot.enabled = true;
            }

            if (this.player.ai.nextUnit != null) {
                this.statusBar.rightSlot.setPrimaryColor(this.player.ai.nextUnit.health);
                this.statusBar.rightSlot.enabled = true;
            }
        }
    }

    /**
     * Advances the fade.
     */
    private void updateFade() throws Exception {
        // The bars shrink by a step that grows by one each frame. From 20 they go 19, 17, 14, 10,
        // 5, then clamp to 0 on the sixth frame. Reaching 0 ends a script (state 2) or the walk-in
        // (state 3). mapPhase 2 stops this from running again. The bars wait while paused (state
        // 5), so the end is not spent before the walk-in or script resumes.
        if (this.mapPhase == 1 && this.state != 5) {
            if (this.fadeRemaining > 0) {
                this.fadeRemaining -= this.fadeStep;
                if (this.fadeRemaining > 0) {
                    this.fadeStep += this.fadeAccel;
                } else {
                    this.fadeRemaining = 0;
                    this.mapPhase = 2;
                    if (this.state == 2) {
                        this.stopScriptMode();
                    } else if (this.state == 3) {
                        this.state = 1;
                        this.player.setAnimation(0);
                        this.player.stopMoving();
                    }
                }
            }
        }
    }

    /**
     * Does two jobs each play frame: dialog zones near the player, then projectile hits on every
     * active actor.
     */
    private void updateEffects() throws Exception {
        // Zones trigger only while the player is active, not draining energy and in AI state 1.
        if (this.player.isActive() && !this.player.draining && this.player.ai.state == 1) {
            for (int i = 0; i < this.map.zones.length; ++i) {
                // Measures the distance between the whole-number parts of the fixed-point
                // positions. For example, a player at x 3.5, z 0 and a zone at x 10, z 0 are
                // compared as (3, 0) and (10, 0), giving 7.
                int distance =
                        GeometryUtil.euclideanDistance(
                                this.player.posX >> 16,
                                this.player.posZ >> 16,
                                this.map.zones[i].posX >> 16,
                                this.map.zones[i].posZ >> 16);
                if (this.map.zones[i].active && distance < this.viewRange) {
                    if (this.hasHostileNear()) {
                        if (!this.statusBar.screen.messageVisible || this.statusBar.screen.message == null) {
                            // If an enemy is attacking, message (4, 3) appears instead, unless a
                            // message is already showing. The zone stays active, so it can trigger
                            // later.
                            this.showLabel(4, 3);
                        }
                    } else {
                        this.player.stopMoving();
                        if (this.player.engaged) {
                            this.player.ai.stopDefending();
                        } else {
                            this.player.setAnimation(this.player.getIdleAnim());
                        }

                        // The zone is deactivated before its scene runs, so each zone plays only
                        // once.
                        this.map.zones[i].active = false;
                        this.runScene(this.map.zones[i].index);
                    }
                }
            }
        }

        Actor actor;
        // Each active actor is tested against every shot it does not own.
        for (int i = 0; i < this.map.actors.length; ++i) {
            if ((actor = this.map.actors[i]) != null && actor.isActive()) {
                Debris shot;
                for (int j = 0; j < this.projectiles.primaryShots.length; ++j) {
                    if ((shot = this.projectiles.primaryShots[j]) != null
                            && (shot.owner == null || shot.owner != actor)) {
                        // A primary shot hits while it is above ground (y greater than 0), in the
                        // default mode, and inside the actor's body rectangle centred on posX and
                        // posZ.
                        if (shot.getY() > 0) {
                            if (shot != null
                                    && shot.state == StoryData.defaultMode
                                    && GeometryUtil.isInsideRect(
                                    shot.getX(),
                                    shot.getZ(),
                                    actor.posX - this.map.actors[i].bodyWidth / 2,
                                    actor.posZ - actor.bodyLength / 2,
                                    actor.bodyWidth,
                                    actor.bodyLength)) {
                                if (actor.attacking) {
                                    actor.ai.playAlert();
                                }

                                if (actor.isActive()
                                        && (actor.isGuarding()
                                        || !actor.isDisabled())) {
                                    // For an actor of any type but 0, an unblocked hit moves AI
                                    // state 2 to 4 and 3 to 5. The hit passes 127 and 50 (10 for
                                    // team 1), and the shot is removed. A blocked or dodged shot
                                    // only stops.
                                    if (!actor.isGuarding() && !actor.isDodging()) {
                                        if (actor.getKind() != 0) {
                                            if (actor.ai.state == 2) {
                                                actor.ai.setState(4);
                                            } else if (actor.ai.state == 3) {
                                                actor.ai.setState(5);
                                            }
                                        }

                                        actor.ai.receiveDamage(127, actor.team != 1 ? 50 : 10);
                                        this.projectiles.primaryShots[j] = null;
                                    } else {
                                        shot.stop();
                                    }
                                }
                            }
                        } else if (shot.state == StoryData.activeMode) {
                            // A primary shot at or below ground in the active mode is removed from
                            // the list.
                            this.projectiles.primaryShots[j] = null;
                        }
                    }
                }

                for (int j = 0; j < this.projectiles.secondaryShots.length; ++j) {
                    if ((shot = this.projectiles.secondaryShots[j]) != null
                            && (shot.owner == null || shot.owner != actor)) {
                        if (shot != null && shot.state == StoryData.defaultMode) {
                            // While a secondary shot is in the default mode, each active actor
                            // check spawns one particle beside it: kind 4 when the owner is kind
                            // 10, otherwise kind 5.
                            this.renderer.particles.spawn(
                                    this.renderer,
                                    shot.owner.getKind() == 10 ? 4 : 5,
                                    1,
                                    shot.getX(),
                                    shot.getY(),
                                    shot.getZ());
                            // For secondary shots, the body rectangle starts at posZ and is not
                            // centred on it.
                            if (GeometryUtil.isInsideRect(
                                    shot.getX(),
                                    shot.getZ(),
                                    actor.posX - this.map.actors[i].bodyWidth / 2,
                                    actor.posZ,
                                    actor.bodyWidth,
                                    actor.bodyLength)) {
                                if (actor.attacking) {
                                    actor.ai.playAlert();
                                }

                                if (!actor.isGuarding() && !actor.isDodging()) {
                                    if (actor.getKind() != 0
                                            && actor.ai.state == 2) {
                                        actor.ai.setState(4);
                                    }

                                    actor.ai.receiveDamage(127, 5);
                                }

                                // A secondary shot inside the rectangle stops and plays its active
                                // animation whether or not it did damage.
                                shot.stop();
                                shot.startAnimation(StoryData.activeMode, false);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Spawns the ambient particles (running dust, the effects of scene objects)
     */
    private void updateParticles() throws Exception {
        // Running dust is spawned on even frame offsets only.
        if (this.player.isRunning() && this.player.frameOffset % 2 == 0) {
            this.renderer.particles.spawn(this.renderer, 0, 10, this.player.posX, this.player.posY, this.player.posZ);
        }

        int length;
        // Emission runs only on frames where randomRange(0, 50) exceeds 42. The scan starts at a
        // random bullet and stops after the first one that emits.
        if ((length = this.map.bullets.length) > 0 && Timing.randomRange(0, 50) > 42) {
            for (int i = Timing.randomRange(0, length - 1); i < length; i++) {
                Bullet bullet;
                if ((bullet = this.map.bullets[i]).getKind() == 17) {
                    if (GeometryUtil.isInsideRect(
                            bullet.sprite.screenX - this.renderer.viewX + this.renderer.viewportX,
                            bullet.sprite.screenY - this.renderer.viewY + this.renderer.viewportY,
                            0,
                            0,
                            MainCanvas.canvasWidth,
                            MainCanvas.canvasHeight)
                            && Timing.randomRange(0, 50) > 42) {
                        // 50 / randomRange(8, 12) gives 6, 5 or 4 particles.
                        this.renderer.particles.spawn(
                                this.renderer,
                                6,
                                50 / Timing.randomRange(8, 12),
                                bullet.posX,
                                bullet.posY + 2 * this.map.cellHeight,
                                bullet.posZ);
                        break;
                    }
                } else if (bullet.getKind() == 29
                        && GeometryUtil.isInsideRect(
                        bullet.sprite.screenX - this.renderer.viewX + this.renderer.viewportX,
                        bullet.sprite.screenY - this.renderer.viewY + this.renderer.viewportY,
                        0,
                        0,
                        MainCanvas.canvasWidth,
                        MainCanvas.canvasHeight)) {
                    // A type 29 object on screen emits 10 particles of kind 1 on any frame that
                    // passes the first roll.
                    this.renderer.particles.spawn(this.renderer, 1, 10, bullet.posX, bullet.posY, bullet.posZ);
                    break;
                }
            }
        }

        Timing.randomRange(0, 200);
    }

    /**
     * Energy is fixed point with 65536 per unit. Draining removes one unit per frame until 0 and
     * then stops draining. Otherwise energy gains rate/50 of a unit per frame, up to the maximum.
     */
    private void updateGauge() {
        if (this.player.draining) {
            this.player.energy -= 65536;
            if (this.player.energy <= 0) {
                this.player.energy = 0;
                this.player.draining = false;
            }
        } else {
            // A recovery rate of 5 gives 327680 / 50 = 6553 per frame, about 5 units over 50
            // frames, which is 4 seconds at 80 ms per frame.
            int gain = (this.player.getRecoveryRate() << 16) / 50;

            if (this.player.energy < this.player.getMaxEnergy()) {
                if (gain > 0) {
                    int next = this.player.energy + gain;
                    this.player.energy = Math.min(next, this.player.getMaxEnergy());
                }
            }
        }
    }

    /**
     * Draws the stage.
     */
    public final void draw(Graphics graphics, boolean forced) throws Exception {
        // While GraphicsUtil.loading is set, the splash is drawn instead of the stage.
        if (!GraphicsUtil.loading) {
            if (this.state == 1 || this.state == 2 || this.state == 7 || this.state == 5 || this.state == 3
            ) {

                // When the viewport is offset, the whole screen is first filled with black so the
                // area around the viewport is black.
                if (this.renderer.viewportX > 0 || this.renderer.viewportY > 0) {
                    GraphicsUtil.clipToScreen(graphics);
                    GraphicsUtil.fillScreen(graphics, 0);
                }

                this.renderer.render(graphics);
                // Script and walk-in frames draw the bars. The other states draw the HUD and, in
                // intro mode, the button hint.
                if (this.state == 2 || this.state == 3
                ) {
                    this.drawFade(graphics);
                } else {
                    GraphicsUtil.clipToScreen(graphics);
                    this.statusBar.paint(graphics);
                    if (introMode && this.hintIndex != -1) {
                        // The hint is placed above the player's head: the player's screen position
                        // minus the view, raised by the sprite's height and the height of the
                        // sheet's frame 0.
                        this.buttonsSheet.drawFrame(
                                graphics,
                                this.hintIndex != 2 ? this.hintIndex : 1,
                                this.player.animator.screenX - this.renderer.viewX,
                                this.player.animator.screenY - this.renderer.viewY - this.player.animator.getHeight() - this.buttonsSheet.getFrameHeight(0),
                                0xff000021,
                                this.hintIndex != 2 ? 0 : 2);
                    }
                }
            } else if (this.state == 0) {
                // While loading (state 0), the screen is only filled with black.
                GraphicsUtil.fillScreen(graphics, 0);
            }

        } else {
            GraphicsUtil.drawSplash(graphics);
        }
    }

    /**
     * Draws the fade.
     */
    private void drawFade(Graphics graphics) {
        // The top bar starts at viewportY, and the bottom bar ends at viewportY + viewportH +
        // statusBar.screen.totalHeight. With viewportH 160, totalHeight 0 and fadeRemaining 20,
        // the bars cover rows 0 to 19 and 140 to 159 of the viewport.
        GraphicsUtil.clipToScreen(graphics);
        graphics.setColor(0x050505);
        graphics.fillRect(
                this.renderer.viewportX, this.renderer.viewportY, this.renderer.viewportW, this.fadeRemaining);
        graphics.fillRect(
                this.renderer.viewportX,
                this.renderer.viewportY + this.renderer.viewportH - this.fadeRemaining + this.statusBar.screen.totalHeight,
                this.renderer.viewportW,
                this.fadeRemaining);
    }

    private void pressConfirm(int repeat) throws Exception {
        this.playerBehavior.process();
    }

    private void pressCancel() throws Exception {
        this.playerBehavior.onCancel();
    }

    private void stepScreen() throws Exception {
        this.screen.run();
    }

    /**
     * Pause menu loop: screen code 0 resumes, code 4 ends the level with result 0, and any other
     * code keeps stepping the screen. Afterwards the current track restarts if music is playing.
     */
    private void runMessageLoop() throws Exception {
        this.statusBar.visible = false;
        PendingTable.reset();
        boolean done = false;

        do {
            this.stepScreen();
            if (this.screen.getCurrentCode() == 0) {
                done = true;
            } else if (this.screen.getCurrentCode() == 4) {
                done = true;
                this.resultCode = 0;
                this.requestFinish();
            }
        } while (!done);

        this.statusBar.visible = true;
        if (Timing.isMusicPlaying()) {
            Timing.playMusic(Resources.musicFiles[this.currentTrack], true);
        }

        PendingTable.reset();
    }

    /**
     * The inventory screen runs with the HUD hidden and receives this Game.
     */
    private void openInventory() throws Exception {
        this.statusBar.visible = false;
        this.inventoryScreen.enter(0, this);
        this.statusBar.visible = true;
    }

    /**
     * Each scroll helper passes the row's repeat count to the player behavior.
     */
    private void scrollUpBy(int repeat) throws Exception {
        this.playerBehavior.scrollUp(repeat);
    }

    private void scrollDownBy(int repeat) throws Exception {
        this.playerBehavior.scrollDown(repeat);
    }

    private void scrollLeftBy(int repeat) throws Exception {
        this.playerBehavior.scrollLeft(repeat);
    }

    private void scrollRightBy(int repeat) throws Exception {
        this.playerBehavior.scrollRight(repeat);
    }

    /**
     * A special attack needs full energy and AI state 6, and drains the energy (updateGauge).
     * Otherwise a notice is shown.
     */
    private void confirmChoice() throws Exception {
        if (this.player.energy == this.player.getMaxEnergy()
                && this.player.ai.state == 6) {
            this.player.draining = true;
            this.playerBehavior.onTap();
        } else {
            this.statusBar.screen.reset(true, false);
            this.statusBar.screen.setText(Strings.getString(4, 5));
        }
    }

    /**
     * Returns true as soon as an active actor targets the player while in AI state 4, 5, 6 or 7.
     */
    private boolean hasHostileNear() {
        boolean found = false;

        for (int i = 0; i < this.map.actors.length; ++i) {
            Actor actor;
            if ((actor = this.map.actors[i]) != null && actor.isActive()) {
                UnitAi ai;
                int aiState = (ai = actor.ai).state;
                if (ai.target == this.player
                        && (aiState == 6 || aiState == 4 || aiState == 5 || aiState == 7)) {
                    return true;
                }
            }
        }

        return found;
    }

    /**
     * Resting is allowed only with a positive recovery rate while the player is in AI state 1.
     */
    private boolean canRestNow() {
        if (this.player.getRecoveryRate() > 0 && this.player.ai.state == 1) {
            return true;
        }

        return false;
    }

    /**
     * When an enemy is attacking, the rest is refused and message (4, 4) is shown.
     */
    private void handleRest() throws Exception {
        if (this.canRestNow()) {
            if (!this.hasHostileNear()) {
                this.playerBehavior.onReset();
            } else {
                this.statusBar.screen.reset(true, false);
                this.statusBar.screen.setText(Strings.getString(4, 4));
            }
        }
    }

    /**
     * pressedKey and releasedKey come from handleKey and handleKeyRelease, and -1001 means none. A release
     * wins over a press recorded in the same frame. Both are reset before the events are read.
     */
    private void handleKeys() throws Exception {
        if (releasedKey != -1001) {
            PendingTable.markDone(releasedKey);
        } else if (pressedKey != -1001) {
            PendingTable.markPending(pressedKey);
        }

        pressedKey = -1001;
        releasedKey = -1001;

        // Each row is {key, type, repeat}, where type -1002 is a held key and -1003 a released
        // one. Held rows are handled every frame and repeat counts those frames. A row released at
        // repeat 0 is handled once.
        for (int i = 0; i < PendingTable.entries.length
        ; ++i) {
            int key = PendingTable.entries[i][0];
            int repeat = PendingTable.entries[i][2];
            int type;
            if ((type = PendingTable.entries[i][1]) == -1002
                    || type == -1003 && repeat == 0) {
                // Confirm (key 5 or 53) fires only on a row's first frame.
                if (type == -1002 && repeat == 0 && (key == 5 || key == 53)) {
                    this.pressConfirm(repeat);
                } else if (type == -1002 && (repeat == 0 || repeat % 2 == 0)) {
                    // Directions fire on frames 0, 2, 4 and so on: 50 or 12288 up, 56 or 16384
                    // down, 52 or 4096 left, 54 or 8192 right. Keys 49, 51, 55 and 57 are
                    // diagonals that each send two directions.
                    if (key != 12288 && key != 50) {
                        if (key != 16384 && key != 56) {
                            if (key != 4096 && key != 52) {
                                if (key != 8192 && key != 54) {
                                    if (key == 49) {
                                        this.scrollUpBy(repeat);
                                        this.scrollLeftBy(repeat);
                                    } else if (key == 51) {
                                        this.scrollUpBy(repeat);
                                        this.scrollRightBy(repeat);
                                    } else if (key == 55) {
                                        this.scrollDownBy(repeat);
                                        this.scrollLeftBy(repeat);
                                    } else if (key == 57) {
                                        this.scrollDownBy(repeat);
                                        this.scrollRightBy(repeat);
                                    }
                                } else {
                                    this.scrollRightBy(repeat);
                                }
                            } else {
                                this.scrollLeftBy(repeat);
                            }
                        } else {
                            this.scrollDownBy(repeat);
                        }
                    } else {
                        this.scrollUpBy(repeat);
                    }
                }

                // Menu keys act only on a row's first frame and only in state 1: 6 opens the pause
                // menu, 7 the inventory, 48 toggles the behavior flag, and 42 triggers the special
                // attack when engaged or a rest otherwise.
                if (repeat == 0 && this.state == 1) {
                    if (key == 6) {
                        this.runMessageLoop();
                    }

                    if (key == 7) {
                        this.openInventory();
                    } else if (key == 48) {
                        this.playerBehavior.toggleFlag();
                    } else if (key == 42) {
                        if (this.player.engaged) {
                            this.confirmChoice();
                        } else {
                            this.handleRest();
                        }
                    }
                }

                // Only rows handled above advance their repeat count.
                ++PendingTable.entries[i][2];
            }

            // Releases reach the player behavior only in state 1.
            if (type == -1003 && this.state == 1) {
                this.playerBehavior.onCancel();
                if (key == 5 || key == 53) {
                    this.pressCancel();
                }
            }
        }

        // Rows marked done are cleared at the end of key handling.
        PendingTable.clearDone();
    }

    /**
     * Only the last press in a frame is kept. handleKeys applies it on its next run.
     */
    public final void handleKey(int key) throws Exception {
        this.pressedKey = key;
        lastKeyCode = key;
    }

    /**
     * Only the last release in a frame is kept, and it takes precedence over a press from the same
     * frame.
     */
    public final void handleKeyRelease(int key) throws Exception {
        this.releasedKey = key;
    }
}
