/*
 * Implements every object of a grid bomb game in one class: the hero, walking and chasing enemies,
 * five bosses, three allies, bombs and flames, pushable and breakable blocks, pickups, bubbles,
 * projectiles and script-driven props. Each frame update() advances the animation and runs the
 * current script line, then dispatches on typeId to one routine. Most of those routines move
 * through computeMove and applyMove against GameCanvas.tileGrid, a grid of Actor cells whose
 * tileType, tileState, holdsBomb, pickupKind and noVisit fields record walls, bombs, loot and
 * blast danger. Hero stats, globalPhase, the boss and ally references and the coin, bomb, boss and
 * spawn lists are static and shared by all instances. An actor is built by load or spawn, and init
 * then registers it by type, reading the settings and position load stored. Scripts run through
 * checkScriptTrigger, runCommand and advanceScript, pause on dialogs and moves, and resume when
 * skipLine or advanceScript is called back.
 */
import java.io.DataInputStream;
import java.util.Stack;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.MediaException;

/**
 * Empty grid cells are bare new Actor() objects. Their defaults give tileType 0, pickupKind 0,
 * holdsBomb false, noVisit true and flags 68, so they block nothing, and bit 64 makes update()
 * return at once for them.
 */
public final class Actor {
   /**
    * Grid row and column. Before the type routine runs, update() recomputes them as y / tileH and
    * x / tileW, without the offX/offY shift that pixelToTile applies, so inside that routine they
    * name the cell containing (x, y). Blocks and bombs also use them as the tileGrid cell they
    * occupy.
    */
   public int tileY;
   public int tileX;
   /**
    * Passability of a grid cell. 0 is open. explode lets flames run through 0 and 4, stops at 1
    * without breaking it, and breaks anything else. applyTrap breaks only 2 and 3, and canPush
    * needs 2. setTileType derives 0 to 3 for block types, and updateBomb writes 4 under a ticking
    * bomb once the hero has stepped off it.
    */
   public int tileType;
   /**
    * Nonzero while loot lies on a grid cell. checkPickup acts on kinds 1 to 5, 9 and 12 and then
    * clears it, whether or not the stat could still rise.
    */
   public int pickupKind;
   /**
    * setBlockState(2) also moves the animation on to the next action number and restarts tick.
    */
   public int blockState;
   /**
    * Used by pickup actors (type 7). dropLoot sets 0 (lying), checkPickup sets 1 (collected) and
    * updateFlame sets 2 (burned). updatePickup suspends the pickup on 1 or 2.
    */
   public int tileFlag;
   /**
    * Slide direction of a bomb, in facing values (1 up, 2 down, 4 left, 8 right). A kick in
    * applyMove writes it on the grid cell, and updateBomb copies it into the bomb each frame while
    * the bomb is in state 1.
    */
   public int tileDir;
   /**
    * Bomb state, kept both on the bomb and on its grid cell. 1 ticks in place, 2 slides or homes,
    * 3 detonates on the bomb's next update, and -1 marks a bomb that has exploded. 0 is an empty
    * cell.
    */
   public int tileState;
   /**
    * fuseStart and fuseLeft are set to fuseTicks * 50 on the bomb's tick 1, and fuseLeft drops by
    * 50 on each frame in state 1.
    */
   public long fuseStart;
   public long fuseLeft;
   /**
    * fuseLeft / 500, drawn above a bomb when stage is 1. Example: fuseTicks 40 gives fuseLeft
    * 2000, so the number shows 4 at first and falls by one every 10 frames (500 / 50).
    */
   public int fuseSeconds;
   /**
    * A bomb in state 1 is set to detonate on the frame its tick equals this value. updateBomb
    * undoes the tick increment while the bomb slides, so sliding time does not count toward the
    * fuse.
    */
   public int fuseTicks = 40;
   /**
    * The actor that placed the bomb. In updateBomb state 3 it selects the blast range passed to
    * explode and the counter that gets the bomb slot back.
    */
   public Actor owner;
   /**
    * While false, update() copies heroReach into heroRange every frame. A hero bomb explosion sets
    * it false again.
    */
   public static boolean skipSave = false;
   /**
    * Set by skill slot 5 pressed while the hero is shielded (phase 5). That slot then spends no
    * trap; instead updateHero's phase 5 plays the trap animation and runs applyTrap until the
    * animation ends and clears this flag.
    */
   public static boolean holdAction = false;
   /**
    * Hero step in pixels per frame. A kind 1 pickup raises it by one, up to heroSpeedMax.
    * computeMove also uses it as the corner-slide cap for every actor outside bossList.
    */
   public static int heroSpeed = 5;
   public static int heroSpeedMax = 8;
   /**
    * Hero bomb allowance. A kind 2 pickup raises it up to bombAllowanceMax, and updateHero copies
    * it into heroBombLimit every frame.
    */
   public static int bombAllowance = 4;
   public static int bombAllowanceMax = 4;
   /**
    * heroBombLimit caps how many hero bombs may be out at once. heroBombsOut rises when key 16
    * drops a bomb and falls when a hero-owned bomb explodes in updateBomb.
    */
   public static int heroBombLimit;
   public static int heroBombsOut;
   /**
    * Blast range passed to explode for hero bombs. It starts at 0, which gives only the centre
    * flame, until update() copies heroReach into it.
    */
   public static int heroRange = 0;
   /**
    * heroReach grows with kind 3 pickups up to reachMax, and update() copies it into heroRange
    * while skipSave is false.
    */
   public static int heroReach = 4;
   public static int reachMax = 4;
   /**
    * Bombs the hero may spend with key 128 to break out of a bubble (phase 3). A kind 4 pickup
    * adds one, up to bombMax.
    */
   public static int bombCount = 4;
   public static int bombMax = 9;
   /**
    * Shields spent by key 256, each starting an 80-tick shielded phase 5. A kind 5 pickup adds
    * one, up to shieldMax.
    */
   public static int shieldCount = 4;
   public static int shieldMax = 9;
   /**
    * Must be above zero for skill slot 1, which starts the attack phase 6.
    */
   public static int rushCount = 0;
   public static int mode = 1;
   /**
    * Charges for skill slots 2 (rageCount), 3 (freezeCount), 4 (mineCount) and 5 (trapCount).
    * handleMoveInput spends one per use. Only rageCount is also raised by a pickup (kind 9).
    */
   public static int rageCount = 0;
   public static int rageMax = 9;
   public static int freezeCount = 0;
   public static int freezeMax = 9;
   public static int mineCount = 0;
   public static int mineMax = 9;
   public static int trapCount = 0;
   public static int trapMax = 4;
   /**
    * Decremented by updateHero each time the death animation ends. At 0 the hero is suspended and
    * updateBossE switches bossE to subState 9.
    */
   public static int lives = 99;
   /**
    * spawnTick is the owner's tick when a shield or respawn window starts; lastTick copies tick
    * each frame. The window ends on the frame lastTick - spawnTick is exactly 80.
    */
   public int spawnTick;
   public int lastTick;
   /**
    * Hero phase shared by all actors; the values are listed in updateHero.
    */
   public static int globalPhase;
   /**
    * stage 2 enables bomb kicking in applyMove, and stage 1 makes draw show the fuse seconds on
    * bombs. Key 4096 copies it into savedTab.
    */
   public static int stage;
   public static int savedSlot;
   /**
    * Chooses what key 2048 does in handleMoveInput. updateEnemy also reads it to time how long
    * enemies chase and stay stunned.
    */
   public static int skillSlot;
   public static int savedTab;
   /**
    * Value a coin adds to GameCanvas.gold and coins when collected. On a grid cell with pickupKind
    * 12 it is the gold that checkPickup adds.
    */
   public int reward;
   /**
    * Type 18 followers that trail an actor during a shield or respawn window. summonA belongs to
    * the hero, summonB to an ally. Setting phase 2 on them makes updateFollower suspend them.
    */
   public Actor summonA;
   public Actor summonB;
   /**
    * Follower phase. 1 keeps the follower at (target.x - 3, target.y - 2), and 2 suspends it.
    * updateFollower forces 2 once the target is hidden, or once the hero's shield phase is over.
    */
   public int phase;
   public Actor target;
   /**
    * The three ally actors, set by init for types 22, 21 and 23. checkPickup, dropBomb, updateBomb
    * and updateWander compare against them to use ally stats instead of enemy or hero ones.
    */
   public static Actor allyC;
   public static Actor allyA;
   public static Actor allyB;
   /**
    * Ally state, documented on updateAlly. updateEnemy sets 4 when an enemy touches the ally,
    * unless it is already 4 or 5.
    */
   public int allyState;
   /**
    * Per-ally blast range, bomb count and speed. Pickups raise each by one up to its Max field,
    * and the ally's bombs use them through dropBomb and updateBomb.
    */
   public int allyRange = 1;
   public int allyRangeMax = 4;
   public int allyBombsOut = 0;
   public int allyBombLimit = 1;
   public int allyBombLimitMax = 4;
   public int allySpeed = 5;
   public int allySpeedMax = 8;
   /**
    * Lives of an ally. init sets 99 for types 21 and 22 and 6 for type 23. updateAlly spends one
    * per hurt animation.
    */
   public int retries = 3;
   /**
    * Coin value taken from settings[4]. The dying enemy passes it to dropLoot, which picks action
    * 6 for 10 or less and action 5 above.
    */
   public int lootValue;
   public boolean isActor = false;
   /**
    * Enables chase detection in updateEnemy. The enemy switches to chasing (aiState 3) while the
    * hero's cell is within three rows and three columns of its own, and back to walking otherwise.
    */
   public boolean chases;
   /**
    * Walking style read in aiState 2: 1 calls patrol and 2 calls wander. Value 3, set for
    * settings[0] equal to 4, matches neither, so in aiState 2 such an enemy does not move.
    */
   public int walkKind;
   /**
    * Patrol axis: 1 horizontal, 2 vertical. updateEnemy swaps it when a chase has left the enemy
    * facing along the other axis.
    */
   public int patrolAxis;
   /**
    * Turn preference in wander. 1 turns clockwise at a wall (up to right, right to down, down to
    * left, left to up) and 2 turns counter-clockwise. Running into a bomb cell or a pushable block
    * reverses the enemy and swaps this value.
    */
   public int moveKind;
   /**
    * Enemy AI state, read only by updateEnemy: 2 walks, 3 chases the hero, 5 plays the death
    * animation, 7 is stunned by a skill, and 1, 4 and 6 stand still. Flames, traps and bossE's
    * death also set it on bosses, since they sit in actorList too, but the boss routines never
    * read it.
    */
   public int aiState;
   /**
    * init sets these for types 14 (bossA), 33 (bossB), 34 (bossC), 35 (bossD) and 36 (bossE).
    * Bombs, flames and bubbles compare against them to pick boss-specific reactions.
    */
   public static Actor bossA;
   public static Actor bossB;
   public static Actor bossC;
   public static Actor bossD;
   public static Actor bossE;
   /**
    * Boss state. Common values are 1 (walk or wander), 3 (hurt, waiting for the animation), 4
    * (losing a life or dying), 7 (trapped in a bubble) and 8 (stopped by skill slot 4 for 200
    * ticks). Each boss routine documents its own other values.
    */
   public int subState;
   /**
    * Shared cap on bombs out for every non-ally actor that bombs through updateWander. Any enemy's
    * kind 2 pickup raises it for all of them.
    */
   public static int enemyBombLimit = 1;
   /**
    * Power-up drop counters. dropLoot places a speed, allowance or reach pickup only while that
    * counter is below its limit. Script command 73 sets the limits; the counters are never reset
    * in this class.
    */
   public static int speedDrops;
   public static int speedDropLimit;
   public static int allowanceDrops;
   public static int allowanceDropLimit;
   public static int reachDrops;
   public static int reachDropLimit;
   /**
    * Coins waiting to be collected. updateHero pays out and removes each coin the hero touches.
    */
   public static ObjList coinList = new ObjList();
   /**
    * Every live bomb. dropBomb adds to it, and bombs leave it on detonation or when a flame
    * reaches them. blockNeighbours and updateFlame scan it, and chaseTo uses membership to tell a
    * homing bomb from a walker.
    */
   public static ObjList bombList = new ObjList();
   /**
    * Bosses and brutes (types 14, 33, 34, 35 and 36). Membership gives stepSpeed to computeMove
    * and chaseTo, and routes hits in applyTrap and updateFlame.
    */
   public static ObjList bossList = new ObjList();
   /**
    * Every enemy, boss and ally registered by init.
    */
   public static ObjList spawnList = new ObjList();
   public static boolean paused = false;
   /**
    * Hero frames since the last key activity. update() increments it for the hero, and
    * handleMoveInput resets it on any key. At 100 or more the hero plays idle action 16.
    */
   public static int holdTicks;
   public int x;
   public int y;
   /**
    * Ground line. Scripted moves interpolate it, trigger boxes are offset by it, and draw puts a
    * shadow at it when the sprite has flag 4 and y has left it. applyMove resets it to y after
    * every step.
    */
   public int baseY;
   public SpriteData sprite;
   /**
    * [0] is the frame index used for drawing and box lookups, and [1] is the current action. [2]
    * and [3] are progress counters that setAction resets and SpriteData.advance moves on; boss and
    * bubble routines test them to time events within an animation.
    */
   private int[] animState = new int[4];
   /**
    * While true, overlaps always returns false for this actor.
    */
   private boolean frozen;
   /**
    * True once SpriteData.advance reports that a non-looping animation has finished. setAction
    * clears it, and most state machines wait on it before changing state.
    */
   public boolean animDone;
   public short[] frameData;
   /**
    * While true, this actor neither overlaps anything nor contains a point, so it cannot touch or
    * trigger.
    */
   private boolean hidden;
   private boolean loopFlag = true;
   public boolean hitTaken;
   /**
    * Set by setAction so the next updateFrame shows the new action's first frame once instead of
    * advancing past it.
    */
   public boolean skipFrame;
   /**
    * A scripted move from command 40 is in progress toward (targetX, targetY).
    */
   public boolean moving = false;
   /**
    * Id of the actor whose script waits on this move. On arrival update() calls skipLine on
    * actorsById at that id, then resets this to -1.
    */
   private short pendingCallback = -1;
   /**
    * moveDir is the action played during a scripted move, which faceAfterMove then maps to a
    * standing action. moveDiv is the wanted pixels per frame.
    */
   private byte moveDir;
   private byte moveDiv;
   public short targetX;
   public short targetY;
   /**
    * The single hero, set by init for type 9. copy() moves it to the copy, so code that kept the
    * old reference keeps pointing at the replaced object.
    */
   public static Actor hero;
   public ObjList pathList = new ObjList();
   /**
    * The actor a bubble sits on. updateBubble copies its position every frame and applies the
    * bubble's outcome to it.
    */
   public Actor parent;
   public int typeId;
   /**
    * Bit flags. 1 flips the sprite and boxes horizontally. 8 holds the actor for scripts: its type
    * routine and script are skipped. 16 hides it from draw, and 64 stops update and draw. suspend
    * sets 4 and 64, and script command 51 treats bit 4 as done. 256 at load adds the actor to
    * GameCanvas.helpCache. Changing bit 16 or 64 refreshes the HUD. The default 68 leaves a new
    * Actor inactive until resetAction or a record clears it.
    */
   public int flags = 68;
   /**
    * Index into GameCanvas.actorsById and, times four, into GameCanvas.triggerBoxes. init matches
    * it against GameCanvas.scriptIds to find this actor's script.
    */
   public short id;
   /**
    * Direction as 1 up, 2 down, 4 left, 8 right. Movement keys map to it as key 1 to 4, 2 to 8, 4
    * to 1 and 8 to 2. computeMove probes only the side this value names, so it must agree with dx
    * and dy.
    */
   public int facing;
   /**
    * load keeps the default 1 when the record byte is 10. Summoned followers and boss parts get it
    * incremented once after creation.
    */
   public byte level = 1;
   /**
    * Zero when a scripted move starts. update() then sets the walk action, facing and flip flags
    * on the first moving frame and sets this to 1.
    */
   public short stepCount;
   /**
    * Per-actor frame counter, incremented at the end of each update() that reaches the type
    * routine. Many states reset it on entry and compare it with thresholds such as 50, 80 or 200.
    */
   public short tick;
   /**
    * Per-record parameters read by load. init's enemy setup reads indexes 0 to 4.
    */
   private short[] settings;
   /**
    * Scratch rectangles, reused by getHitBox and getBodyBox on every call, so each call overwrites
    * the previous result of the same actor. Code that needs two boxes of one actor at once must
    * copy the first.
    */
   private short[] boxA = new short[4];
   private short[] boxB = new short[4];
   /**
    * load and spawn set hitBox to (0, 0, 1, 1) for sprites with flag 2, and reset zeroes both
    * arrays. Collision tests themselves go through getHitBox and getBodyBox.
    */
   public short[] hitBox = new short[4];
   public short[] bodyBox = new short[4];
   /**
    * Trigger rectangle relative to (x, baseY), as left, top, right, bottom.
    */
   public short[] triggerBox = new short[4];
   /**
    * Output array of getTriggerBox, overwritten on each call.
    */
   public short[] boxOut = new short[4];
   public int dx;
   public int dy;
   public int speed;
   public int paddingA;
   public int paddingB;
   /**
    * Pairs of (action, loop byte) per state index, read by enterState. Null disables enterState,
    * and the hero's empty array holds no states.
    */
   public byte[] stateActions;
   public byte stateIndex;
   /**
    * Shared zero-length array given to the hero by makeHero.
    */
   public static final byte[] emptyBytes = new byte[0];
   /**
    * Scratch cell used by many routines, as the bomb cell, push target, flame arm cell or boss
    * cell. Any routine may overwrite it, so it does not carry meaning between frames.
    */
   public int curTileX;
   public int curTileY;
   /**
    * Last computeMove result. applyMove, patrol, wander and chaseTo read it after the move to
    * decide turns.
    */
   public int[] moveResult;
   /**
    * Set by every bomb's updateBomb each frame: false when an actorList member stands in the cell
    * beyond that bomb in the hero's facing direction. applyMove allows a kick only while it is
    * true, and each bomb overwrites the value left by the previous one.
    */
   public static boolean clearPath = false;
   /**
    * Side of this block the hero is flush against, found by findHeroSide: 4 hero on the left, 8 on
    * the right, 1 above, 2 below. canPush accepts a push only from the side opposite the move, for
    * example facing 8 needs blockDir 4.
    */
   public int blockDir = 0;
   /**
    * A sliding block moves tileH / hopMax pixels per frame for hopMax frames. Example: tileH 24
    * and hopMax 4 give four 6-pixel hops.
    */
   public int hopCount = 0;
   public int hopMax = 4;
   /**
    * Frames a push has been held against a block. A slide starts at 5, and releasing any direction
    * key resets it.
    */
   public int waitTicks = 0;
   /**
    * True on a grid cell while a bomb sits there. patrol, wander and the applyMove bump rules
    * refuse to walk into such a cell.
    */
   public boolean holdsBomb = false;
   /**
    * Frames walked since the last voluntary turn in updateWander. A free turn needs more than 5.
    */
   public int idleTicks;
   /**
    * Shared path finder. chaseTo reloads it from GameCanvas.mapData on each call, so every chaser
    * plans on the current map.
    */
   public static TileMap tileMap = new TileMap();
   /**
    * path holds {row, column} steps from the last findPath. chaseTo reads the step at pathIdx and
    * does nothing when path is null or pathIdx equals its length.
    */
   public int pathIdx;
   public int[][] path = null;
   /**
    * Counter bumped by chaseTo and capped at 1.
    */
   public int steps = 0;
   /**
    * True while this enemy's bomb is out. chaseTo and updateBossE drop a bomb only while it is
    * false, and updateBomb clears it when that bomb explodes.
    */
   public boolean hasBombOut;
   /**
    * Blast-danger marker on grid cells. True means clear. blockNeighbours sets it false along the
    * arms of the owner's ticking bombs, and updateFlame sets it true again on its cell when the
    * flame ends. updateWander will not step from a clear cell into a marked one.
    */
   public boolean noVisit = true;
   /**
    * Boss decision state. While needsDecision is true the boss routines reroll decision and
    * decisionArg every frame, and those numbers pick walks, bombs, stomps and attacks.
    */
   public boolean needsDecision = true;
   public int decision;
   public int decisionArg;
   /**
    * Boss walk counter, as steps away from the walk's turning line. 20 reverses the walk and
    * returning to 0 ends it.
    */
   public int walkSteps;
   /**
    * Step size for bosses and brutes in computeMove, chaseTo and updateWander. Kind 1 pickups
    * raise it up to stepSpeedMax.
    */
   public int stepSpeed = 5;
   public int stepSpeedMax = 8;
   /**
    * Blast range for this boss's bombs in explode, and the reach blockNeighbours marks. Kind 3
    * pickups raise it up to blastRangeMax.
    */
   public int blastRange = 1;
   public int blastRangeMax = 4;
   /**
    * bombsOut counts this enemy's bombs out; bombLimit caps bossA's bomb drops. checkPickup also
    * uses bombLimit as the cap for the shared enemyBombLimit.
    */
   public int bombsOut = 0;
   public int bombLimit = 4;
   /**
    * Boss health. Each flame or trap hit takes hpLoss. bossA's bar is drawn against 100 and
    * bossD's against 200, the value init gives it.
    */
   public int hp = 100;
   /**
    * Lives of a brute or bossE. Each loss refills hp to 100, and the last one removes the boss.
    */
   public int lifeCount = 3;
   /**
    * Health removed per flame or trap hit. Example: 25 means four hits empty a 100 hp boss.
    */
   public static int hpLoss = 25;
   /**
    * Which attack a boss's subState 6 or 2 performs. bossD: 1 homing bomb, 2 summon. bossE: 1
    * shot, 2 burst, 3 bomb.
    */
   public int branch;
   /**
    * The three summoned parts bossD places around the hero. Each runs updateSummon, and whichever
    * reaches tick 50 first suspends all three.
    */
   public static Actor bossPartA;
   public static Actor bossPartB;
   public static Actor bossPartC;
   /**
    * Cleared when bossD starts a summon and set again by updateSummon, so only one summon is out
    * at a time.
    */
   public static boolean bossReady = true;
   /**
    * Frames since bossE's last burst, incremented every bossE frame. A new burst needs more than
    * 300. It starts at 300, so the first burst can come after one frame.
    */
   public static int bossCooldown = 300;
   /**
    * Running cell index while bossE places its burst, reset to 0 afterwards.
    */
   public static int burstIndex = 0;
   /**
    * State of bossE's single shot. shotDir is its travel direction, and shotStartX/Y is the boss
    * position it measures range from.
    */
   public static int shotDir;
   public static int shotStartX;
   public static int shotStartY;
   /**
    * False while a shot is in flight. updateProjectile sets it back when the shot hits or expires,
    * and bossE fires only while it is true.
    */
   public static boolean shotReady = true;
   /**
    * Bubbles (type 11) update only while this is true.
    */
   public static boolean effectsOn = true;
   /**
    * While false, update() neither runs bombs nor flames nor advances their tick.
    */
   public static boolean bombsTicking = true;
   /**
    * scriptIndex is the row in GameCanvas.scripts, or -1 for none; scriptLine is the command about
    * to run.
    */
   public int scriptIndex = -1;
   public int scriptLine = -1;
   /**
    * True while a script is executing. popScript clears it when the outermost script ends.
    */
   public boolean scriptRunning = false;
   /**
    * True while the script waits for a dialog, a menu or a move to finish. runCommand does nothing
    * until skipLine, advanceScript or startScript clears it.
    */
   public boolean scriptWaiting;
   /**
    * Return frames {scriptIndex, next line} pushed by command 10 and popped by command 9 or at the
    * end of a called script.
    */
   public Stack scriptStack = new Stack<>();
   /**
    * Frame counter for the wait command 0.
    */
   public short scriptDelay;
   /**
    * Latch so a trigger box starts its script once per entry. It is cleared when the hero leaves
    * the box.
    */
   public boolean triggered;

   /**
    * Loads the sprite into GameCanvas.spriteCache and copies its image ids into a new frameData
    * array, which draw passes to SpriteData.draw. Each call replaces frameData, so every actor
    * holds its own array.
    */
   private void initSprite(int spriteId) {
      GameCanvas.loadSprite(spriteId);
      SpriteData sd = GameCanvas.spriteCache[spriteId];
      this.frameData = new short[sd.imageIds.length];

      for(int idx = 0; idx < sd.imageIds.length; ++idx) {
         if (this.frameData == null) {
            GameCanvas.imageRefs[sd.imageIds[idx]]++;
         }

         // Ids are narrowed to short here, so ids above 32767 would wrap.
         this.frameData[idx] = (short)sd.imageIds[idx];
      }

   }

   /**
    * Record layout: a skipped short, a type byte, an action byte, int flags, a level byte (10
    * keeps the default 1), a count byte (halved), x, y, four shorts of trigger box, then count
    * shorts of settings. Example: a count byte of 10 gives 5 entries.
    */
   public final void load(DataInputStream stream, short actorId) throws Exception {
      this.id = actorId;
      stream.readShort();
      this.typeId = stream.readUnsignedByte();
      // The sprite must be loaded before setAction below, which reads frameFor and frameInfo from
      // it.
      this.sprite = GameCanvas.loadSprite(this.typeId);
      this.initSprite(this.typeId);
      int action = stream.readUnsignedByte();
      this.flags = stream.readInt();
      // Bit 256 registers the actor in GameCanvas.helpCache.
      if ((this.flags & 256) != 0) {
         GameCanvas.helpCache.add(this);
      }

      byte lvl;
      if ((lvl = stream.readByte()) != 10) {
         this.level = lvl;
      }

      int settingCount = stream.readByte() >> 1;
      this.x = stream.readShort();
      // y starts on the ground line read from the record.
      this.baseY = stream.readShort();
      this.y = this.baseY;
      // The trigger box is stored in triggerBoxes at actorId * 4 and copied into triggerBox below,
      // so actorId must stay below triggerBoxes.length / 4.
      GameCanvas.triggerBoxes[actorId * 4] = stream.readShort();
      GameCanvas.triggerBoxes[actorId * 4 + 1] = stream.readShort();
      GameCanvas.triggerBoxes[actorId * 4 + 2] = stream.readShort();
      GameCanvas.triggerBoxes[actorId * 4 + 3] = stream.readShort();
      this.settings = new short[settingCount];

      for(int idx = 0; idx < settingCount; ++idx) {
         this.settings[idx] = stream.readShort();
      }

      System.arraycopy(GameCanvas.triggerBoxes, actorId << 2, this.triggerBox, 0, 4);
      // Forced, because a fresh actor already has action 0 in animState[1], and an unforced action
      // 0 would leave the first frame and tileType underived.
      this.setAction(action, true, true);
      if ((this.sprite.flags & 2) != 0) {
         this.hitBox[0] = 0;
         this.hitBox[1] = 0;
         this.hitBox[2] = 1;
         this.hitBox[3] = 1;
      }

      // Later state entries go through enterState.
      this.stateIndex = 0;
   }

   /**
    * Runtime creation. settings gets only four -1 entries, fewer than init's enemy setup reads.
    */
   public final Actor spawn(int id, int type, int action, int flagBits) {
      // Unlike load, this reads no record: it leaves position, level and settings content to the
      // caller, and the -1 trigger box makes getTriggerBox yield a one-pixel box at (x - 1, baseY
      // - 1).
      this.id = (short)id;
      this.typeId = type;
      this.sprite = GameCanvas.loadSprite(type);
      this.initSprite(type);
      this.settings = new short[]{-1, -1, -1, -1};
      this.triggerBox = new short[]{-1, -1, -1, -1};
      this.flags = flagBits;
      this.setAction(action, true, true);
      if ((this.sprite.flags & 2) != 0) {
         this.hitBox[0] = 0;
         this.hitBox[1] = 0;
         this.hitBox[2] = 1;
         this.hitBox[3] = 1;
      }

      this.stateIndex = 0;
      // Returning this lets callers chain it after new Actor(), as script command 25 does.
      return this;
   }

   /**
    * Actors with ids from 0 to actorCount - 1 keep their data and only get flags 20 (bits 16 and
    * 4). Any other actor is cleared with flags 84 (bits 64, 16 and 4).
    */
   public final void reset() {
      // Record actors keep position, sprite and settings. Bit 64 is left clear, so update still
      // runs for them.
      if (this.id < GameCanvas.actorCount && this.id >= 0) {
         this.flags = 20;
      } else {
         this.stateActions = null;
         this.stateIndex = 0;
         this.hitTaken = false;

         for(int idx = 0; idx < this.triggerBox.length; ++idx) {
            this.triggerBox[idx] = 0;
            this.boxOut[idx] = 0;
            this.hitBox[idx] = 0;
            this.bodyBox[idx] = 0;
         }

         this.id = 0;
         this.stepCount = 0;
         this.tick = 0;
         this.typeId = 0;
         this.paddingA = 0;
         this.paddingB = 0;
         this.facing = 0;
         this.flags = 84;
         this.parent = null;
         this.level = 1;
         this.settings = null;
         this.animDone = false;
         // resetFrame runs before sprite becomes null, since it only touches animState and
         // skipFrame.
         this.resetFrame();
         this.sprite = null;
         this.frameData = null;
         this.loopFlag = true;
         this.hidden = false;
         this.x = 0;
         this.baseY = 0;
         this.y = 0;
         this.dx = 0;
         this.dy = 0;
      }
   }

   /**
    * True when any bit of the mask is set. Example: hasFlag(80) is true for bit 16 or 64 alone.
    */
   public final boolean hasFlag(int bit) {
      if ((this.flags & bit) != 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Sets or clears every bit of the mask. The HUD is refreshed whenever the mask includes bit 16
    * or 64, even if nothing changed.
    */
   public final void setFlag(int bit, boolean on) {
      if (on) {
         this.flags |= bit;
      } else {
         this.flags &= ~bit;
      }

      if ((bit & 16) != 0 || (bit & 64) != 0) {
         GameCanvas.refreshHud();
      }

   }

   /**
    * Enters state 0 when a state table exists, then clears bits 4, 16 and 64 so the actor updates,
    * draws and counts as not done. Command 38 calls it after spawning.
    */
   private void resetAction() {
      this.enterDefaultState((byte)0);
      this.setFlag(84, false);
   }

   /**
    * Clears pending keys and opens screen 10 with argument 7. A different non-negative scene only
    * sets dialogShown first; otherwise currentStage is set to stageId before the screen changes.
    */
   private static void changeStage(short sceneId, short stageId, int posX, int posY, boolean instant) {
      GameCanvas.clearKeys();
      if (GameCanvas.currentScene != sceneId && sceneId >= 0) {
         GameCanvas.dialogShown = true;
         GameCanvas.getInstance().setScreen(10, 7, null);
      } else {
         GameCanvas.currentStage = stageId;
         GameCanvas.getInstance().setScreen(10, 7, null);
      }

   }

   /**
    * stateActions holds an action and a loop byte per state. A negative action leaves the state
    * unchanged, and a loop byte of 1 loops.
    */
   private void enterState(byte stateIndex, boolean force) {
      // A negative index or a null table does nothing. A negative action in the table skips the
      // entry without changing state.
      if (stateIndex >= 0 && this.stateActions != null) {
         byte action;
         if ((action = this.stateActions[stateIndex * 2 + 0]) >= 0) {
            this.tick = 0;
            this.setAnim(action, force);
            // The loop byte is applied after setAnim, whose setAction has just forced loopFlag to
            // true.
            this.loopFlag = this.stateActions[stateIndex * 2 + 1] == 1;
            this.stateIndex = stateIndex;
            this.pathList.clear();
         }

      }
   }

   private void enterDefaultState(byte stateIndex) {
      this.enterState(stateIndex, true);
   }

   /**
    * Always loops. enterState then overrides the loop flag from its table.
    */
   public final void setAnim(int action, boolean force) {
      this.setAction(action, force, true);
   }

   /**
    * frameInfo holds five bytes per action, and byte 0 carries bits 4 and 8. For the block types
    * the result is 1 with neither bit, 3 with only 8, 2 with both and 0 with only 4. Other types
    * keep their previous tileType, and the hero is always 0.
    */
   private void setTileType(int type) {
      byte info = this.sprite.frameInfo[0 + type * 5];
      if (this.typeId == 6 || this.typeId == 15 || this.typeId == 19 || this.typeId == 37 || this.typeId == 38) {
         if ((info & 4) == 0 && (info & 8) == 0) {
            this.tileType = 1;
         } else if ((info & 8) != 0) {
            this.tileType = 3;
         }

         if ((info & 4) != 0 && (info & 8) != 0) {
            this.tileType = 2;
         }

         if ((info & 4) != 0 && (info & 8) == 0) {
            this.tileType = 0;
         }
      }

      if (this == hero) {
         this.tileType = 0;
      }

   }

   /**
    * Registers this actor as the static hero. The empty state table leaves it without states.
    */
   private void makeHero() {
      this.stateActions = emptyBytes;
      hero = this;
   }

   /**
    * Reads the hero's controls for one frame. Keys 1, 2, 4 and 8 walk, 16 drops a bomb, 256 raises
    * a shield, 2048 fires the skill slot, and 4096 and 8192 open the skill and item menus.
    */
   public final void handleMoveInput() {
      if (GameCanvas.isAnyKeyActive() || GameCanvas.isAnyKeyDown()) {
         // Any key activity restarts the idle timer, so the idle animation needs 100 quiet frames.
         holdTicks = 0;
      }

      if (GameCanvas.isKeyDown(1)) {
         this.facing = 4;
         this.dx = -heroSpeed;
         this.dy = 0;
         // Walking does not end a shield, so phase 5 is kept.
         if (globalPhase != 5) {
            setGlobalPhase(2);
         }

         this.setAction(5, false, true);
      } else if (GameCanvas.isKeyDown(2)) {
         this.facing = 8;
         this.dx = heroSpeed;
         this.dy = 0;
         if (globalPhase != 5) {
            setGlobalPhase(2);
         }

         this.setAction(6, false, true);
         bombsTicking = true;
      }

      // The vertical checks come after the horizontal ones and zero dx, so with both axes held the
      // vertical direction wins.
      if (GameCanvas.isKeyDown(4)) {
         this.facing = 1;
         this.dy = -heroSpeed;
         this.dx = 0;
         if (globalPhase != 5) {
            setGlobalPhase(2);
         }

         this.setAction(7, false, true);
      } else if (GameCanvas.isKeyDown(8)) {
         this.facing = 2;
         this.dy = heroSpeed;
         this.dx = 0;
         if (globalPhase != 5) {
            setGlobalPhase(2);
         }

         this.setAction(4, false, true);
      }

      // Key 16 drops a bomb on the hero's cell if fewer than heroBombLimit are out and the cell has
      // no ticking bomb.
      if (GameCanvas.isKeyPressed(16) && heroBombsOut < heroBombLimit) {
         // The bomb goes on the cell holding the hero's offset point.
         int[] pos = pixelToTile(this.x, this.y);
         this.curTileX = pos[0];
         this.curTileY = pos[1];
         if (GameCanvas.tileGrid[this.curTileY][this.curTileX].tileState != 1) {
            this.dropBomb(this.curTileX, this.curTileY, this);
            ++heroBombsOut;
            // Counts every bomb the hero has placed.
            GameCanvas.placedCount++;
         }
      }

      // The shield stops the hero, clears held keys and spends a charge. It then attaches a type
      // 18 follower that updateHero retires after 80 ticks. It cannot stack on an active shield.
      if (GameCanvas.isKeyPressed(256) && shieldCount > 0 && globalPhase != 5) {
         this.dy = 0;
         this.dx = 0;
         GameCanvas.clearKeys();
         globalPhase = 5;
         --shieldCount;
         bombsTicking = true;
         // spawnTick marks the start of the 80-tick shield window that updateHero measures.
         this.spawnTick = this.tick;
         this.summonA = GameCanvas.createActor(18, 0, null, true);
         ++this.summonA.level;
         this.summonA.phase = 1;
         this.summonA.target = hero;
      }

      // Key 2048 fires the skill in skillSlot. Slots 2 to 4 stun every actor in actorList (aiState
      // 7, timed by tick), and slot 4 also stops each bossList actor for 200 ticks (subState 8).
      if (GameCanvas.isKeyPressed(2048)) {
         Actor other;
         int idx;
         switch(skillSlot) {
         // Slot 1 enters the attack phase 6 without spending a charge.
         case 1:
            if (rushCount > 0) {
               setGlobalPhase(6);
            }
            break;
         case 2:
            if (rageCount > 0) {
               for(idx = 0; idx < GameCanvas.actorList.size; ++idx) {
                  (other = (Actor)GameCanvas.actorList.get(idx)).aiState = 7;
                  other.tick = 0;
               }

               --rageCount;
            }
            break;
         case 3:
            if (freezeCount > 0) {
               for(idx = 0; idx < GameCanvas.actorList.size; ++idx) {
                  (other = (Actor)GameCanvas.actorList.get(idx)).aiState = 7;
                  other.tick = 0;
               }

               --freezeCount;
            }
            break;
         case 4:
            if (mineCount > 0) {
               for(idx = 0; idx < GameCanvas.actorList.size; ++idx) {
                  (other = (Actor)GameCanvas.actorList.get(idx)).aiState = 7;
                  other.tick = 0;
               }

               for(idx = 0; idx < bossList.size; ++idx) {
                  (other = (Actor)bossList.get(idx)).subState = 8;
                  other.tick = 0;
               }

               --mineCount;
            }
            break;
         case 5:
            if (trapCount > 0) {
               // While shielded, slot 5 only arms holdAction, and updateHero's phase 5 plays the
               // trap from there.
               if (globalPhase == 5) {
                  holdAction = true;
                  break;
               }

               setGlobalPhase(7);
               --trapCount;
            }
            break;
         default:
            break;
         }
      }

      // Both menus are refused while walking (phase 2).
      if (GameCanvas.isKeyPressed(4096) && globalPhase != 2) {
         savedTab = stage;
         GameCanvas.openSkills(GameCanvas.getInstance(), "技能UI");
      }

      if (GameCanvas.isKeyPressed(8192) && globalPhase != 2) {
         savedSlot = skillSlot;
         // Phase 8 keeps updateHero idle, and blocks ignore pushes while the item menu is open.
         globalPhase = 8;
         GameCanvas.openItems(GameCanvas.getInstance(), "道具UI");
      }

   }

   /**
    * On release of a direction key the matching axis stops. Once both axes are still, the hero
    * returns to idle phase 1, unless caught (3) or shielded (5), and plays the standing action for
    * that direction: 3 up, 0 down, 1 left, 2 right.
    */
   public final void handleKeyRelease() {
      if (GameCanvas.isKeyReleased(4)) {
         this.dy = 0;
         if (this.dx == 0) {
            if (globalPhase != 3 && globalPhase != 5) {
               setGlobalPhase(1);
            }

            this.setAction(3, false, true);
         }
      }

      if (GameCanvas.isKeyReleased(8)) {
         this.dy = 0;
         if (this.dx == 0) {
            if (globalPhase != 3 && globalPhase != 5) {
               setGlobalPhase(1);
            }

            this.setAction(0, false, true);
         }
      }

      if (GameCanvas.isKeyReleased(1)) {
         this.dx = 0;
         if (this.dy == 0) {
            if (globalPhase != 3 && globalPhase != 5) {
               setGlobalPhase(1);
            }

            this.setAction(1, false, true);
         }
      }

      if (GameCanvas.isKeyReleased(2)) {
         this.dx = 0;
         if (this.dy == 0) {
            if (globalPhase != 3 && globalPhase != 5) {
               setGlobalPhase(1);
            }

            this.setAction(2, false, true);
         }
      }

   }

   /**
    * Picks the standing action: 16 after 100 quiet frames, otherwise the hero's facing mapped as 1
    * to 3, 2 to 0, 4 to 1 and 8 to 2. It reads hero.facing, so it suits only the hero.
    */
   private void chooseIdleAnim() {
      if (holdTicks >= 100) {
         this.setAction(16, false, true);
      } else {
         switch(hero.facing) {
         case 1:
            this.setAction(3, false, true);
            break;
         case 2:
            this.setAction(0, false, true);
            break;
         case 4:
            this.setAction(1, false, true);
            break;
         case 8:
            this.setAction(2, false, true);
            break;
         default:
            this.setAction(0, false, true);
         }
      }

   }

   /**
    * Attack action for the facing: 20 up, 17 down, 18 left, 19 right, and 17 when facing is unset.
    */
   private int getAttackAnim() {
      switch(this.facing) {
      case 1:
         return 20;
      case 2:
         return 17;
      case 4:
         return 18;
      case 8:
         return 19;
      default:
         return 17;
      }
   }

   private void updateHero() {
      // heroBombLimit follows bombAllowance every frame, so a kind 2 pickup at once raises how many
      // hero bombs may be out together.
      heroBombLimit = bombAllowance;
      int[] pos = pixelToTile(this.x, this.y);
      this.checkPickup(pos[0], pos[1]);
      // The body box is taken once, before the loops, and compared with each boss's and coin's hit
      // box.
      short[] box = this.getBodyBox(this.hasFlag(1));

      int idx;
      Actor other;
      for(idx = 0; idx < bossList.size; ++idx) {
         // Touching any boss body starts the death animation unless the hero is shielded (phase
         // 5).
         if (this.overlaps(box, (other = (Actor)bossList.get(idx)).getHitBox(other.hasFlag(1))) && globalPhase != 5) {
            this.setAction(12, false, false);
            globalPhase = 4;
         }
      }

      for(idx = 0; idx < coinList.size; ++idx) {
         if (this.overlaps(box, (other = (Actor)coinList.get(idx)).getHitBox(other.hasFlag(1)))) {
            // A touched coin is suspended, its reward is added to both gold and coins, and it is
            // taken out of coinList.
            other.suspend();
            GameCanvas.gold += other.reward;
            GameCanvas.coins += other.reward;
            coinList.removeAt(idx);
         }
      }

      // Hero phases: 0 initial, 1 idle, 2 walking, 3 caught in a bubble, 4 dying, 5 shielded or
      // respawning, 6 attacking (skill slot 1), 7 trap (skill slot 5) and 8 item menu open. Phases
      // 2 and 8 do nothing here, since handleMoveInput and the menu drive them.
      switch(globalPhase) {
      case 1:
         this.chooseIdleAnim();
         break;
      case 2:
      case 8:
         break;
      case 3:
         // While caught, the hero can only drift 1 pixel, and only on frames where tick is a
         // multiple of 10. It faces the drift, so computeMove probes that way, and a horizontal
         // drift wins over a vertical one.
         this.dy = 0;
         this.dx = 0;
         if (GameCanvas.isKeyDown(4) && this.tick % 10 == 0) {
            this.dy = -1;
            this.facing = 1;
         }

         if (GameCanvas.isKeyDown(8) && this.tick % 10 == 0) {
            this.dy = 1;
            this.facing = 2;
         }

         if (GameCanvas.isKeyDown(1) && this.tick % 10 == 0) {
            this.dx = -1;
            this.dy = 0;
            this.facing = 4;
         }

         if (GameCanvas.isKeyDown(2) && this.tick % 10 == 0) {
            this.dx = 1;
            this.dy = 0;
            this.facing = 8;
         }

         // Releasing a key still stops the drift, and the phase stays 3 because handleKeyRelease
         // keeps it.
         this.handleKeyRelease();
         // Key 128 spends a bomb to break free. Clearing bit 16 shows the hero again, and phase 1
         // makes the bubble pop harmlessly in updateBubble.
         if (bombCount > 0 && GameCanvas.isKeyPressed(128)) {
            effectsOn = true;
            this.setFlag(16, false);
            setGlobalPhase(1);
            this.facing = 2;
            --bombCount;
         }
         break;
      case 4:
         this.dy = 0;
         this.dx = 0;
         // The death animation, action 12, was started by whatever killed the hero, and the life
         // is lost when it ends.
         if (this.animDone) {
            --lives;
            if (lives != 0) {
               // A life left starts an 80-tick respawn window like a shield, with its own type 18
               // follower.
               setGlobalPhase(5);
               this.spawnTick = this.tick;
               this.summonA = GameCanvas.createActor(18, 0, null, true);
               ++this.summonA.level;
               this.summonA.phase = 1;
               this.summonA.target = this;
               this.setAction(0, false, true);
            }

            if (lives == 0) {
               this.suspend();
            }
         }
         break;
      case 5:
         this.lastTick = this.tick;
         // The window ends on the exact frame 80 ticks after spawnTick, when the follower is told
         // to leave and the hero returns to idle.
         if (this.lastTick - this.spawnTick == 80) {
            this.summonA.phase = 2;
            setGlobalPhase(1);
         }

         if (holdAction) {
            this.dy = 0;
            this.dx = 0;
            // Trap action by facing: 11 up, 8 down, 9 left, 10 right.
            switch(this.facing) {
            case 1:
               this.setAction(11, false, false);
               break;
            case 2:
               this.setAction(8, false, false);
               break;
            case 4:
               this.setAction(9, false, false);
               break;
            case 8:
               this.setAction(10, false, false);
               break;
            default:
               this.setAction(8, false, false);
            }

            if (this.animDone) {
               holdAction = false;
               this.chooseIdleAnim();
            }

            // applyTrap gives the trap its effect: it breaks tiles and hurts or kills whatever is
            // in the hit box.
            this.applyTrap();
         }
         break;
      case 6:
         // Keys only turn the hero here; dx and dy are left as they are, and the attack action
         // follows the facing.
         if (GameCanvas.isKeyDown(4)) {
            this.facing = 1;
         }

         if (GameCanvas.isKeyDown(8)) {
            this.facing = 2;
         }

         if (GameCanvas.isKeyDown(1)) {
            this.facing = 4;
         }

         if (GameCanvas.isKeyDown(2)) {
            this.facing = 8;
         }

         this.setAction(this.getAttackAnim(), false, false);
         // Pressing the skill key again ends the attack.
         if (GameCanvas.isKeyPressed(2048)) {
            setGlobalPhase(1);
         }
         break;
      case 7:
         this.dy = 0;
         this.dx = 0;
         switch(this.facing) {
         case 1:
            this.setAction(11, false, false);
            break;
         case 2:
            this.setAction(8, false, false);
            break;
         case 4:
            this.setAction(9, false, false);
            break;
         case 8:
            this.setAction(10, false, false);
            break;
         default:
            this.setAction(8, false, false);
         }

         // The trap lasts one playthrough of its animation, and applyTrap runs on every frame of
         // it.
         if (this.animDone) {
            setGlobalPhase(1);
         }

         this.applyTrap();
         break;
      default:
         if (holdTicks >= 100) {
            this.setAction(16, false, true);
         }
      }

      // applyMove runs in every phase. Where dx and dy were zeroed it only probes and leaves the
      // position unchanged.
      this.applyMove();
   }

   /**
    * Ally update. allyState 1 wanders, 4 plays the hurt animation and spends a retry, 5 is an
    * 80-tick respawn window with a type 18 follower. With no retries left the ally is suspended.
    */
   private void updateAlly() {
      int[] pos = pixelToTile(this.x, this.y);
      // Allies collect pickups like the hero, and checkPickup raises their own ally stats.
      this.checkPickup(pos[0], pos[1]);
      if (this.allyState == 0) {
         // A fresh ally with allyState 0 starts wandering on its first update.
         this.allyState = 1;
      }

      switch(this.allyState) {
      case 1:
         this.updateWander();
         return;
      case 2:
         return;
      case 3:
         return;
      case 4:
         this.setAction(8, false, false);
         // When the hurt animation ends, one retry is spent.
         if (this.animDone) {
            --this.retries;
            if (this.retries != 0) {
               this.spawnTick = this.tick;
               this.allyState = 1;
               // allyState is set to 1 and then to 5, so the ally leaves this frame in the respawn
               // window with a follower attached.
               this.subState = 1;
               this.setAction(5, false, true);
               this.summonB = GameCanvas.createActor(18, 0, null, true);
               this.summonB.phase = 1;
               this.summonB.target = this;
               this.allyState = 5;
            }

            if (this.retries == 0) {
               this.suspend();
               return;
            }
         }
         break;
      case 5:
         this.updateWander();
         this.lastTick = this.tick;
         // Like the hero's window, it ends on the exact frame 80 ticks after spawnTick.
         if (this.lastTick - this.spawnTick == 80) {
            this.summonB.phase = 2;
            this.allyState = 1;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Type 18 follower. It rides on its target during a shield or respawn and leaves once the
    * target is hidden or the hero's shield is over.
    */
   private void updateFollower() {
      if (this.target.hasFlag(16)) {
         this.phase = 2;
      }

      if (this.target == hero && globalPhase != 5) {
         this.phase = 2;
      }

      switch(this.phase) {
      case 1:
         this.x = this.target.x - 3;
         this.y = this.target.y - 2;
         return;
      case 2:
         this.suspend();
         break;
      default:
         break;
      }

   }

   /**
    * Type 11 bubble that traps the hero or a dying boss. Action 0 holds for 50 ticks, and then
    * action 1 plays its fatal end unless the hero has been freed, which plays pop action 2
    * instead.
    */
   private void updateBubble() {
      this.x = this.parent.x;
      this.y = this.parent.y;
      switch(this.getAction()) {
      case 0:
         if (this.tick == 50) {
            this.setAction(1, false, false);
         }

         // A hero freed into idle phase 1 (by key 128 or an ally) pops the bubble harmlessly.
         if (this.parent == hero && globalPhase == 1) {
            this.setAction(2, false, false);
            return;
         }
         break;
      case 1:
         // At sub-action 3, phase 0 of action 1 the trapped actor is shown again and killed: the
         // hero enters dying phase 4, and each boss plays its death action and enters subState 4.
         if (this.getSubAction() == 3 && this.getSubPhase() == 0) {
            this.parent.setFlag(16, false);
            if (this.parent == hero) {
               this.parent.setAction(12, false, true);
               setGlobalPhase(4);
            } else if (this.parent == bossB) {
               this.parent.setAction(8, false, true);
               this.parent.subState = 4;
            } else if (this.parent == bossC) {
               this.parent.setAction(8, false, true);
               this.parent.subState = 4;
            } else if (this.parent == bossE) {
               this.parent.setAction(12, false, true);
               this.parent.subState = 4;
            }
         }

         if (this.animDone) {
            this.suspend();
            return;
         }
         break;
      case 2:
         if (this.animDone) {
            this.suspend();
         }
         break;
      default:
         break;
      }

   }

   /**
    * Trap effect around the actor. It breaks breakable tiles in the 5 by 5 cells around the
    * actor's cell that its hit box overlaps, sends overlapped enemies to dying aiState 5 and takes
    * hpLoss from overlapped bosses once per trap.
    */
   private void applyTrap() {
      int[] pos = pixelToTile(this.x, this.y);
      this.curTileX = pos[0];
      this.curTileY = pos[1];
      short[] box = this.getHitBox(this.hasFlag(1));

      Actor tile;
      for(int row = this.curTileY - 2; row < this.curTileY + 3; ++row) {
         for(int col = this.curTileX - 2; col < this.curTileX + 3; ++col) {
            // blockState 1 is a block in mid-slide, which this does not break.
            if (row >= 0 && row < GameCanvas.mapRows[0] && col >= 0 && col < GameCanvas.mapCols[0] && (tile = GameCanvas.tileGrid[row][col]).typeId != 0 && this.overlaps(box, tile.getBodyBox(this.hasFlag(1))) && tile.blockState != 1 && (tile.tileType == 2 || tile.tileType == 3)) {
               tile.setBlockState(2);
               // Each broken tile lowers openTiles, the count that gates the clear bonus.
               --GameCanvas.openTiles;
            }
         }
      }

      for(int idx = 0; idx < GameCanvas.actorList.size; ++idx) {
         Actor other = (Actor)GameCanvas.actorList.get(idx);
         if (this.overlaps(box, other.getBodyBox(this.hasFlag(1)))) {
            other.aiState = 5;
         }
      }

      for(int idx = 0; idx < bossList.size; ++idx) {
         Actor enemy = (Actor)bossList.get(idx);
         // hitTaken allows one hit per boss per trap animation. Bosses already hurt (subState 3)
         // or trapped (subState 7) take nothing.
         if (this.overlaps(box, enemy.getBodyBox(enemy.hasFlag(1))) && enemy.subState != 3 && !enemy.hitTaken && enemy.subState != 7) {
            enemy.hp -= hpLoss;
            if (enemy == bossA || enemy == bossD) {
               enemy.subState = 3;
               enemy.hitTaken = true;
               if (enemy == bossA) {
                  // bossA plays hurt action 5 when the trap is to its right and action 4
                  // otherwise.
                  if (this.x > bossA.x) {
                     bossA.setAction(5, false, false);
                  } else if (this.x < bossA.x || this.y > bossA.y) {
                     bossA.setAction(4, false, false);
                  }
               }

               if (enemy == bossD) {
                  enemy.setAction(6, false, false);
               }
            }
         }

         // Once the trap animation ends, every boss may be hit again by the next trap.
         if (this.animDone) {
            enemy.hitTaken = false;
         }
      }

   }

   /**
    * Tile type 0 is open floor.
    */
   private static boolean isZero(int value) {
      if (value == 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Tile type at a pixel point. Points left of 0, at or beyond the map's width or height, or with
    * py below 48 give -1, which computeMove treats as blocked.
    */
   private static int tileTypeAt(int px, int py) {
      if (px >= 0 && px < GameCanvas.mapCols[0] * GameCanvas.tileW[0] && py >= 48 && py < GameCanvas.mapRows[0] * GameCanvas.tileH[0]) {
         int col = px / GameCanvas.tileW[0];
         int row = py / GameCanvas.tileH[0];
         return GameCanvas.tileGrid[row][col].tileType;
      } else {
         return -1;
      }
   }

   // Result: {0 = blocked, tile type, slide axis, slide amount, column, row} or {1, ...} when free.
   private int[] computeMove() {
      // Tiles are treated as square, and maxRight and maxDown are the far edge of a body one tile
      // wide and high.
      byte tileSize = GameCanvas.tileH[0];
      int maxRight = tileSize - 1;
      int maxDown = tileSize - 1;
      int nextX = this.x + this.dx;
      int nextY = this.y + this.dy;
      // The corner slide is capped at limit. The hero and any actor outside bossList use
      // heroSpeed; bosses use their own stepSpeed. The uncapped branches still return heroSpeed
      // as the slide.
      int limit;
      if (this == hero || bossList.indexOf(this) == -1) {
         limit = heroSpeed;
      } else {
         limit = this.stepSpeed;
      }

      // Moving left, the top-left corner of the next position is probed, then the bottom-left one.
      // A blocking tile on one corner gives a slide along the vertical axis (code 2 positive, code
      // 1 negative) toward lining up with the opening. A probe off the map gives the {0, -1, ...}
      // result with no slide.
      if (this.facing == 4) {
         int tileT = tileTypeAt(nextX, nextY);
         int col = nextX / GameCanvas.tileW[0];
         int row = nextY / GameCanvas.tileH[0];
         if (tileT == -1) {
            return new int[]{0, -1, 0, 0, 0, 0};
         }

         if (!isZero(tileT)) {
            if (this.y != tileAt(nextX, nextY).y - GameCanvas.offY) {
               // The slide is the remaining gap when smaller than limit, and heroSpeed otherwise.
               // Example: limit 5 and a gap of 3 give {0, type, 2, 3, col, row}, so applyMove adds
               // 3 to y.
               if (tileAt(nextX, nextY).y + GameCanvas.offY - this.y < limit) {
                  int diff = tileAt(nextX, nextY).y + GameCanvas.offY - this.y;
                  return new int[]{0, tileT, 2, diff, col, row};
               }

               return new int[]{0, tileT, 2, heroSpeed, col, row};
            }

            // Already lined up with the tile, so the move is simply blocked.
            return new int[]{0, tileT, 0, 0, col, row};
         }

         // The bottom corner is checked only when the top corner is open.
         int tileB = tileTypeAt(nextX, nextY + maxDown);
         int col2 = nextX / GameCanvas.tileW[0];
         int row2 = (nextY + maxDown) / GameCanvas.tileH[0];
         if (tileB == -1) {
            return new int[]{0, -1, 0, 0, 0, 0};
         }

         if (!isZero(tileB)) {
            if (this.y != tileAt(nextX, nextY + maxDown).y - GameCanvas.offY) {
               if (this.y + GameCanvas.tileH[0] - (tileAt(nextX, nextY + maxDown).y - GameCanvas.offY) < limit) {
                  int diff = this.y + GameCanvas.tileH[0] - (tileAt(nextX, nextY + maxDown).y - GameCanvas.offY);
                  return new int[]{0, tileB, 1, -diff, col2, row2};
               }

               return new int[]{0, tileB, 1, -heroSpeed, col2, row2};
            }

            return new int[]{0, tileB, 0, 0, col2, row2};
         }
      } else if (this.facing == 8) {
         int tileT = tileTypeAt(nextX + maxRight, nextY);
         int col = (nextX + maxRight) / GameCanvas.tileW[0];
         int row = nextY / GameCanvas.tileH[0];
         if (tileT == -1) {
            return new int[]{0, -1, 0, 0};
         }

         if (!isZero(tileT)) {
            if (this.y != tileAt(nextX + maxRight, nextY).y - GameCanvas.offY) {
               if (tileAt(nextX + maxRight, nextY).y + GameCanvas.offY - this.y < limit) {
                  int diff = tileAt(nextX + maxRight, nextY).y + GameCanvas.offY - this.y;
                  return new int[]{0, tileT, 2, diff, col, row};
               }

               return new int[]{0, tileT, 2, heroSpeed, col, row};
            }

            return new int[]{0, tileT, 0, 0, col, row};
         }

         int tileB = tileTypeAt(nextX + maxRight, nextY + maxDown);
         int col2 = (nextX + maxRight) / GameCanvas.tileW[0];
         int row2 = (nextY + maxDown) / GameCanvas.tileH[0];
         if (tileB == -1) {
            return new int[]{0, -1, 0, 0};
         }

         if (!isZero(tileB)) {
            if (this.y != tileAt(nextX + maxRight, nextY + maxDown).y - GameCanvas.offY) {
               if (this.y + GameCanvas.tileH[0] - (tileAt(nextX + maxRight, nextY + maxDown).y - GameCanvas.offY) < limit) {
                  int diff = this.y + GameCanvas.tileH[0] - (tileAt(nextX + maxRight, nextY + maxDown).y - GameCanvas.offY);
                  return new int[]{0, tileB, 1, -diff, col2, row2};
               }

               return new int[]{0, tileB, 1, -heroSpeed, col2, row2};
            }

            return new int[]{0, tileB, 0, 0, col2, row2};
         }
      } else if (this.facing == 1) {
         int tileT = tileTypeAt(nextX, nextY);
         int col = nextX / GameCanvas.tileW[0];
         int row = nextY / GameCanvas.tileH[0];
         if (tileT == -1) {
            return new int[]{0, -1, 0, 0};
         }

         if (!isZero(tileT)) {
            if (this.x != tileAt(nextX, nextY).x - GameCanvas.offX) {
               if (tileAt(nextX, nextY).x + GameCanvas.offX - this.x < limit) {
                  int diff = tileAt(nextX, nextY).x + GameCanvas.offX - this.x;
                  return new int[]{0, tileT, 8, diff, col, row};
               }

               return new int[]{0, tileT, 8, heroSpeed, col, row};
            }

            return new int[]{0, tileT, 0, 0, col, row};
         }

         int tileR = tileTypeAt(nextX + maxRight - 1, nextY);
         int col2 = (nextX + maxRight) / GameCanvas.tileW[0];
         int row2 = nextY / GameCanvas.tileH[0];
         if (tileR == -1) {
            return new int[]{0, -1, 0, 0};
         }

         if (!isZero(tileR)) {
            if (this.x != tileAt(nextX + maxRight, nextY).x - GameCanvas.offX) {
               if (this.x + GameCanvas.tileW[0] - (tileAt(nextX + maxRight, nextY).x - GameCanvas.offX) < limit) {
                  int diff = this.x + GameCanvas.tileW[0] - (tileAt(nextX + maxRight, nextY).x - GameCanvas.offX);
                  return new int[]{0, tileR, 4, -diff, col2, row2};
               }

               return new int[]{0, tileR, 4, -heroSpeed, col2, row2};
            }

            return new int[]{0, tileR, 0, 0, col2, row2};
         }
      } else if (this.facing == 2) {
         int tileT = tileTypeAt(nextX + maxRight - 1, nextY + maxDown);
         int col = (nextX + maxRight) / GameCanvas.tileW[0];
         int row = (nextY + maxDown) / GameCanvas.tileH[0];
         if (tileT == -1) {
            return new int[]{0, -1, 0, 0};
         }

         if (!isZero(tileT)) {
            if (this.x != tileAt(nextX + maxRight, nextY + maxDown).x - GameCanvas.offX) {
               if (this.x + GameCanvas.tileW[0] - (tileAt(nextX + maxRight, nextY + maxDown).x - GameCanvas.offY) < limit) {
                  int diff = this.x + GameCanvas.tileW[0] - (tileAt(nextX + maxRight, nextY + maxDown).x - GameCanvas.offY);
                  return new int[]{0, tileT, 4, -diff, col, row};
               }

               return new int[]{0, tileT, 4, -heroSpeed, col, row};
            }

            return new int[]{0, tileT, 0, 0, col, row};
         }

         int tileR = tileTypeAt(nextX, nextY + maxDown);
         int col2 = nextX / GameCanvas.tileW[0];
         int row2 = (nextY + maxDown) / GameCanvas.tileH[0];
         if (tileR == -1) {
            return new int[]{0, -1, 0, 0};
         }

         if (!isZero(tileR)) {
            if (this.x != tileAt(nextX, nextY + maxDown).x - GameCanvas.offX) {
               if (tileAt(nextX, nextY + maxDown).x + GameCanvas.offY - this.x < limit) {
                  int diff = tileAt(nextX, nextY + maxDown).x + GameCanvas.offY - this.x;
                  return new int[]{0, tileR, 8, diff, col2, row2};
               }

               return new int[]{0, tileR, 8, heroSpeed, col2, row2};
            }

            return new int[]{0, tileR, 0, 0, col2, row2};
         }
      }

      // Free. Every result has at least three entries and every blocked one at least four, and
      // callers read [4] and [5] only when [1] is 4.
      return new int[]{1, 0, 0};
   }

   private void applyMove() {
      // A blocked result snaps the actor flush against the tile on the moving axis and applies the
      // slide on the other axis. A free result, or an actor standing still, just adds dx and dy.
      this.moveResult = this.computeMove();
      // Only a blocked result with actual motion is resolved here; a blocked result with dx and dy
      // both 0 changes nothing.
      if (this.moveResult[0] == 0 && (this.dx != 0 || this.dy != 0)) {
         int nextX = this.x + this.dx;
         int nextY = this.y + this.dy;
         if (this.facing == 4) {
            // A left move past the map's left edge clamps x to 0.
            if (nextX < 0) {
               this.x = 0;
            } else {
               // The column of the blocked position is converted back to pixels, plus offX.
               this.x = tileToPixel(nextX / GameCanvas.tileW[0], nextY / GameCanvas.tileH[0], true)[0] + GameCanvas.offX;
            }

            // Blocking tiles of type 4 (a bomb the hero has left) and 2 (a pushable block) give no
            // corner slide, so actors stop square against them.
            if (this.moveResult[1] != 4 && this.moveResult[1] != 2) {
               this.y += this.moveResult[3];
            }

            // The hero (type 9) kicks a bomb tile only when the cell beyond is empty, clearPath is
            // set and stage is 2. The grid cell then gets state 2 (sliding), tileDir set to the
            // direction, and tileType and holdsBomb cleared; the bomb's next updateBomb picks these
            // up. Any other actor just turns round.
            if (this.moveResult[1] == 4) {
               if (this.typeId == 9) {
                  if (this.moveResult[4] - 1 >= 0 && clearPath && stage == 2 && GameCanvas.tileGrid[this.moveResult[5]][this.moveResult[4] - 1].tileType == 0) {
                     GameCanvas.tileGrid[this.moveResult[5]][this.moveResult[4]].tileState = 2;
                     GameCanvas.tileGrid[this.moveResult[5]][this.moveResult[4]].tileDir = 4;
                     GameCanvas.tileGrid[this.moveResult[5]][this.moveResult[4]].tileType = 0;
                     GameCanvas.tileGrid[this.moveResult[5]][this.moveResult[4]].holdsBomb = false;
                  }
               } else {
                  this.facing = 8;
               }
            }
         } else if (this.facing == 8) {
            // A whole-tile step (a homing bomb's) past the right edge stays in the last column.
            this.x = tileToPixel(Math.min(nextX / GameCanvas.tileW[0], GameCanvas.mapCols[0] - 1), nextY / GameCanvas.tileH[0], true)[0] - GameCanvas.offX;
            if (this.moveResult[1] != 4 && this.moveResult[1] != 2) {
               this.y += this.moveResult[3];
            }

            if (this.moveResult[1] == 4) {
               if (this.typeId == 9) {
                  if (this.moveResult[4] + 1 < GameCanvas.mapCols[0] && clearPath && stage == 2 && GameCanvas.tileGrid[this.moveResult[5]][this.moveResult[4] + 1].tileType == 0) {
                     GameCanvas.tileGrid[this.moveResult[5]][this.moveResult[4]].tileState = 2;
                     GameCanvas.tileGrid[this.moveResult[5]][this.moveResult[4]].tileDir = 8;
                     GameCanvas.tileGrid[this.moveResult[5]][this.moveResult[4]].tileType = 0;
                     GameCanvas.tileGrid[this.moveResult[5]][this.moveResult[4]].holdsBomb = false;
                  }
               } else {
                  this.facing = 4;
               }
            }
         } else if (this.facing == 1) {
            if (nextY < 0) {
               this.y = 0;
            } else {
               this.y = tileToPixel(nextX / GameCanvas.tileW[0], nextY / GameCanvas.tileH[0], true)[1] + GameCanvas.offX;
            }

            if (this.moveResult[1] != 4 && this.moveResult[1] != 2) {
               this.x += this.moveResult[3];
            }

            if (this.moveResult[1] == 4) {
               if (this.typeId == 9) {
                  // An upward kick also needs the cell beyond to be row 2 or lower.
                  if (this.moveResult[5] - 1 >= 2 && clearPath && stage == 2 && GameCanvas.tileGrid[this.moveResult[5] - 1][this.moveResult[4]].tileType == 0) {
                     GameCanvas.tileGrid[this.moveResult[5]][this.moveResult[4]].tileState = 2;
                     GameCanvas.tileGrid[this.moveResult[5]][this.moveResult[4]].tileDir = 1;
                     GameCanvas.tileGrid[this.moveResult[5]][this.moveResult[4]].tileType = 0;
                     GameCanvas.tileGrid[this.moveResult[5]][this.moveResult[4]].holdsBomb = false;
                  }
               } else {
                  this.facing = 2;
               }
            }
         } else if (this.facing == 2) {
            // Likewise past the bottom edge, in the last row.
            this.y = tileToPixel(nextX / GameCanvas.tileW[0], Math.min(nextY / GameCanvas.tileH[0], GameCanvas.mapRows[0] - 1), true)[1] - GameCanvas.offX;
            if (this.moveResult[1] != 4 && this.moveResult[1] != 2) {
               this.x += this.moveResult[3];
            }

            if (this.moveResult[1] == 4) {
               if (this.typeId == 9) {
                  if (this.moveResult[5] + 1 < GameCanvas.mapRows[0] && clearPath && stage == 2 && GameCanvas.tileGrid[this.moveResult[5] + 1][this.moveResult[4]].tileType == 0) {
                     GameCanvas.tileGrid[this.moveResult[5]][this.moveResult[4]].tileState = 2;
                     GameCanvas.tileGrid[this.moveResult[5]][this.moveResult[4]].tileDir = 2;
                     GameCanvas.tileGrid[this.moveResult[5]][this.moveResult[4]].tileType = 0;
                     GameCanvas.tileGrid[this.moveResult[5]][this.moveResult[4]].holdsBomb = false;
                  }
               } else {
                  this.facing = 1;
               }
            }
         }

         // Cleared so the shared add below does not move the actor again after the snap.
         this.dy = 0;
         this.dx = 0;
      }

      this.x += this.dx;
      this.y += this.dy;
      // The ground line follows the walk, so trigger boxes see the row the actor is on.
      this.baseY = this.y;
   }

   /**
    * Collects the pickup on a cell when the actor is within 16 pixels of it on both axes. The
    * effect depends on who collects. A capped stat still uses up the pickup, and kind 12 gold goes
    * to GameCanvas.gold whoever steps on it.
    */
   private void checkPickup(int col, int row) {
      if (GameCanvas.tileGrid[row][col].pickupKind != 0 && Math.abs(this.x + GameCanvas.offX - GameCanvas.tileGrid[row][col].x) < 16 && Math.abs(this.y + GameCanvas.offY - GameCanvas.tileGrid[row][col].y) < 16) {
         switch(GameCanvas.tileGrid[row][col].pickupKind) {
         case 1:
            if (this == hero) {
               if (heroSpeed < heroSpeedMax) {
                  ++heroSpeed;
               }
            } else if (this != allyA && this != allyB && this != allyC) {
               if (this.stepSpeed < this.stepSpeedMax) {
                  ++this.stepSpeed;
               }
            } else if (this.allySpeed < this.allySpeedMax) {
               ++this.allySpeed;
            }
            break;
         case 2:
            if (this == hero) {
               if (bombAllowance < bombAllowanceMax) {
                  ++bombAllowance;
               }
            } else if (this != allyA && this != allyB && this != allyC) {
               // enemyBombLimit is static, so one enemy's pickup raises the bomb allowance of every
               // non-ally enemy. The cap is this enemy's own bombLimit.
               if (enemyBombLimit < this.bombLimit) {
                  ++enemyBombLimit;
               }
            } else if (this.allyBombLimit < this.allyBombLimitMax) {
               ++this.allyBombLimit;
            }
            break;
         case 3:
            if (this == hero) {
               if (heroReach < reachMax) {
                  ++heroReach;
               }
            } else if (this != allyA && this != allyB && this != allyC) {
               if (this.blastRange < this.blastRangeMax) {
                  ++this.blastRange;
               }
            } else if (this.allyRange < this.allyRangeMax) {
               ++this.allyRange;
            }
            break;
         case 4:
            // Kinds 4, 5 and 9 act only for the hero. For anyone else they are simply used up.
            if (this == hero && bombCount < bombMax) {
               ++bombCount;
            }
            break;
         case 5:
            if (this == hero && shieldCount < shieldMax) {
               ++shieldCount;
               hero.tick = 0;
            }
            break;
         case 9:
            if (this == hero && rageCount < rageMax) {
               ++rageCount;
            }
            break;
         case 12:
            GameCanvas.gold += GameCanvas.tileGrid[row][col].reward;
            break;
         default:
            break;
         }

         // Clearing the kind stops a second collection, and tileFlag 1 makes updatePickup suspend
         // the pickup actor.
         GameCanvas.tileGrid[row][col].pickupKind = 0;
         GameCanvas.tileGrid[row][col].tileFlag = 1;
      }

   }

   /**
    * Top-left pixel of a cell. With useOffset it adds offX, otherwise one tile width. Rows are
    * also scaled by tileW and shifted by offX, so the result lines up with pixelToTile only for
    * square tiles with offX equal to offY.
    */
   private static int[] tileToPixel(int col, int row, boolean useOffset) {
      int px;
      int py;
      if (useOffset) {
         px = col * GameCanvas.tileW[0] + GameCanvas.offX;
         py = row * GameCanvas.tileW[0] + GameCanvas.offX;
      } else {
         px = col * GameCanvas.tileW[0] + GameCanvas.tileW[0];
         py = row * GameCanvas.tileW[0] + GameCanvas.tileW[0];
      }

      return new int[]{px, py};
   }

   /**
    * Cell holding the point shifted by (offX, offY). Example: offX 12, tileW 24 and px 36 give (36
    * + 12) / 24 = 2.
    */
   private static int[] pixelToTile(int px, int py) {
      int col = (px + GameCanvas.offX) / GameCanvas.tileW[0];
      int row = (py + GameCanvas.offY) / GameCanvas.tileH[0];
      return new int[]{col, row};
   }

   /**
    * Cell under an unshifted pixel. There is no bounds check, so the point must lie on the map.
    */
   private static Actor tileAt(int px, int py) {
      int col = px / GameCanvas.tileW[0];
      int row = py / GameCanvas.tileH[0];
      return GameCanvas.tileGrid[row][col];
   }

   // Detects which side the hero touches this block from and nudges the hero around its corners.
   private void findHeroSide() {
      this.blockDir = 0;
      // Each of the four blocks tests one side of this block for flush contact with the hero.
      // blockDir records the side only when the hero also overlaps the block's span on the other
      // axis. The nudges move a hero walking into that side by heroSpeed, or by the smaller
      // remaining gap, toward the block's row or column.
      if (this.x - GameCanvas.offX == hero.x + GameCanvas.tileW[0]) {
         if (this.y > hero.y && this.y < hero.y + GameCanvas.tileH[0]) {
            this.blockDir = 4;
         }

         if (this.y <= hero.y && this.y + GameCanvas.offY - hero.y >= heroSpeed && hero.facing == 8) {
            hero.y += heroSpeed;
         }

         if (this.y + GameCanvas.offY - hero.y < heroSpeed && this.y + GameCanvas.offY - hero.y > 0 && hero.facing == 8) {
            hero.y += this.y + GameCanvas.offY - hero.y;
         }

         if (this.y >= hero.y + GameCanvas.tileH[0] && hero.y + GameCanvas.tileH[0] - (this.y - GameCanvas.offY) >= heroSpeed && hero.facing == 8) {
            hero.y -= heroSpeed;
         }

         if (hero.y + GameCanvas.tileH[0] - (this.y - GameCanvas.offY) < heroSpeed && hero.y + GameCanvas.tileH[0] - (this.y - GameCanvas.offY) > 0 && hero.facing == 8) {
            hero.y -= hero.y + GameCanvas.tileH[0] - (this.y - GameCanvas.offY);
         }
      }

      if (this.x + GameCanvas.offX == hero.x) {
         if (this.y > hero.y && this.y < hero.y + GameCanvas.tileH[0]) {
            this.blockDir = 8;
         }

         if (this.y <= hero.y && this.y + GameCanvas.offY - hero.y >= heroSpeed && hero.facing == 4) {
            hero.y += heroSpeed;
         }

         if (this.y + GameCanvas.offY - hero.y < heroSpeed && this.y + GameCanvas.offY - hero.y > 0 && hero.facing == 4) {
            hero.y += this.y + GameCanvas.offY - hero.y;
         }

         if (this.y >= hero.y + GameCanvas.tileH[0] && hero.y + GameCanvas.tileH[0] - (this.y - GameCanvas.offY) >= heroSpeed && hero.facing == 4) {
            hero.y -= heroSpeed;
         }

         if (hero.y + GameCanvas.tileH[0] - (this.y - GameCanvas.offY) < heroSpeed && hero.y + GameCanvas.tileH[0] - (this.y - GameCanvas.offY) > 0 && hero.facing == 4) {
            hero.y -= hero.y + GameCanvas.tileH[0] - (this.y - GameCanvas.offY);
         }
      }

      if (this.y - GameCanvas.offY == hero.y + GameCanvas.tileH[0]) {
         if (this.x > hero.x && this.x < hero.x + GameCanvas.tileW[0]) {
            this.blockDir = 1;
         }

         if (this.x <= hero.x && this.x + GameCanvas.offY - hero.x >= heroSpeed && hero.facing == 2) {
            hero.x += heroSpeed;
         }

         if (this.x + GameCanvas.offY - hero.x < heroSpeed && this.x + GameCanvas.offY - hero.x > 0 && hero.facing == 2) {
            hero.x += this.x + GameCanvas.offY - hero.x;
         }

         if (hero.x + GameCanvas.tileH[0] - (this.x - GameCanvas.offY) >= heroSpeed && this.x >= hero.x + GameCanvas.tileH[0] && hero.facing == 2) {
            hero.x -= heroSpeed;
         }

         if (hero.x + GameCanvas.tileH[0] - (this.x - GameCanvas.offY) < heroSpeed && hero.x + GameCanvas.tileH[0] - (this.x - GameCanvas.offY) > 0 && hero.facing == 2) {
            hero.x -= hero.x + GameCanvas.tileH[0] - (this.x - GameCanvas.offY);
         }
      }

      if (this.y + GameCanvas.offY == hero.y) {
         if (this.x < hero.x + GameCanvas.tileW[0] && this.x > hero.x) {
            this.blockDir = 2;
         }

         if (this.x <= hero.x && this.x + GameCanvas.offY - hero.x >= heroSpeed && hero.facing == 1) {
            hero.x += heroSpeed;
         }

         if (this.x + GameCanvas.offY - hero.x < heroSpeed && this.x + GameCanvas.offY - hero.x > 0 && hero.facing == 1) {
            hero.x += this.x + GameCanvas.offY - hero.x;
         }

         if (hero.x + GameCanvas.tileH[0] - (this.x - GameCanvas.offY) >= heroSpeed && this.x >= hero.x + GameCanvas.tileH[0] && hero.facing == 1) {
            hero.x -= heroSpeed;
         }

         if (hero.x + GameCanvas.tileH[0] - (this.x - GameCanvas.offY) < heroSpeed && hero.x + GameCanvas.tileH[0] - (this.x - GameCanvas.offY) > 0 && hero.facing == 1) {
            hero.x -= hero.x + GameCanvas.tileH[0] - (this.x - GameCanvas.offY);
         }
      }

   }

   /**
    * Decides whether the hero may push this block one cell in facing. The block cell must be type
    * 2, the hero neither caught nor dying and flush on the opposite side, and the target cell on
    * the map (row 2 or lower for up), open, free of actorList members and without a pickup.
    * curTileX/Y are left on the target cell.
    */
   private boolean canPush() {
      if (GameCanvas.tileGrid[this.tileY][this.tileX].tileType != 2) {
         return false;
      } else if (globalPhase != 3 && globalPhase != 4) {
         this.findHeroSide();
         switch(this.facing) {
         case 1:
            this.curTileX = this.tileX;
            this.curTileY = this.tileY - 1;
            if (this.tileY > 2) {
               if (GameCanvas.tileGrid[this.tileY - 1][this.tileX].tileType == 0 && this.blockDir == 2) {
                  break;
               }

               return false;
            }

            return false;
         case 2:
            this.curTileX = this.tileX;
            this.curTileY = this.tileY + 1;
            if (this.tileY < GameCanvas.mapRows[0] - 1) {
               if (GameCanvas.tileGrid[this.tileY + 1][this.tileX].tileType == 0 && this.blockDir == 1) {
                  break;
               }

               return false;
            }

            return false;
         case 4:
            this.curTileX = this.tileX - 1;
            this.curTileY = this.tileY;
            if (this.tileX > 0) {
               if (GameCanvas.tileGrid[this.tileY][this.tileX - 1].tileType == 0 && this.blockDir == 8) {
                  break;
               }

               return false;
            }

            return false;
         case 8:
            this.curTileX = this.tileX + 1;
            this.curTileY = this.tileY;
            if (this.tileX < GameCanvas.mapCols[0] - 1) {
               if (GameCanvas.tileGrid[this.tileY][this.tileX + 1].tileType == 0 && this.blockDir == 4) {
                  break;
               }

               return false;
            }

            return false;
         default:
            break;
         }

         for(int idx = 0; idx < GameCanvas.actorList.size; ++idx) {
            Actor other = (Actor)GameCanvas.actorList.get(idx);
            int[] pos = pixelToTile(other.x, other.y);
            int col = pos[0];
            int row = pos[1];
            if (col == this.curTileX && row == this.curTileY) {
               return false;
            }
         }

         if (GameCanvas.tileGrid[this.curTileY][this.curTileX].pickupKind != 0) {
            return false;
         } else {
            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Block states: blockState 0 waits for a push, 1 slides, 2 plays the break animation and is
    * then replaced by a type 10 actor.
    */
   private void updateBlock() {
      switch(this.blockState) {
      case 0:
         // Recomputed before the key checks so canPush looks at the block's present cell.
         this.tileX = this.x / GameCanvas.tileW[0];
         this.tileY = this.y / GameCanvas.tileH[0];
         if (GameCanvas.isKeyDown(4) && globalPhase != 8) {
            this.facing = 1;
            if (this.canPush()) {
               // The push must be held for 5 frames, and it counts only while canPush stays true.
               ++this.waitTicks;
               if (this.waitTicks == 5) {
                  this.blockState = 1;
                  this.waitTicks = 0;
                  // The target cell is marked pushable at once, so nothing walks into it during
                  // the slide.
                  GameCanvas.tileGrid[this.tileY - 1][this.tileX].tileType = 2;
               }
            }
         } else if (GameCanvas.isKeyDown(8) && globalPhase != 8) {
            this.facing = 2;
            if (this.canPush()) {
               ++this.waitTicks;
               if (this.waitTicks == 5) {
                  this.blockState = 1;
                  this.waitTicks = 0;
                  GameCanvas.tileGrid[this.tileY + 1][this.tileX].tileType = 2;
               }
            }
         } else if (GameCanvas.isKeyDown(1) && globalPhase != 8) {
            this.facing = 4;
            if (this.canPush()) {
               ++this.waitTicks;
               if (this.waitTicks == 5) {
                  this.blockState = 1;
                  this.waitTicks = 0;
                  GameCanvas.tileGrid[this.tileY][this.tileX - 1].tileType = 2;
               }
            }
         } else if (GameCanvas.isKeyDown(2) && globalPhase != 8) {
            this.facing = 8;
            if (this.canPush()) {
               ++this.waitTicks;
               if (this.waitTicks == 5) {
                  this.blockState = 1;
                  this.waitTicks = 0;
                  GameCanvas.tileGrid[this.tileY][this.tileX + 1].tileType = 2;
               }
            }
         }

         // Mask 15 covers all four direction keys, so letting go of any of them restarts the push
         // count.
         if (GameCanvas.isKeyReleased(15)) {
            this.waitTicks = 0;
            return;
         }
         break;
      case 1:
         switch(this.facing) {
         case 1:
            if (this.hopCount < this.hopMax) {
               this.y -= GameCanvas.tileH[0] / this.hopMax;
               ++this.hopCount;
               return;
            }

            // After the last hop, update() has already recomputed tileX/tileY for the new
            // position, so they name the destination cell. The block is copied there from the cell
            // behind it, and that cell gets a fresh empty Actor.
            this.hopCount = 0;
            this.blockState = 0;
            GameCanvas.tileGrid[this.tileY][this.tileX] = GameCanvas.tileGrid[this.tileY + 1][this.tileX].copy();
            GameCanvas.tileGrid[this.tileY + 1][this.tileX] = new Actor();
            return;
         case 2:
            if (this.hopCount < this.hopMax) {
               this.y += GameCanvas.tileH[0] / this.hopMax;
               ++this.hopCount;
               return;
            }

            this.hopCount = 0;
            this.blockState = 0;
            GameCanvas.tileGrid[this.tileY][this.tileX] = GameCanvas.tileGrid[this.tileY - 1][this.tileX].copy();
            GameCanvas.tileGrid[this.tileY - 1][this.tileX] = new Actor();
            return;
         case 4:
            if (this.hopCount < this.hopMax) {
               this.x -= GameCanvas.tileH[0] / this.hopMax;
               ++this.hopCount;
               return;
            }

            this.hopCount = 0;
            this.blockState = 0;
            GameCanvas.tileGrid[this.tileY][this.tileX] = GameCanvas.tileGrid[this.tileY][this.tileX + 1].copy();
            GameCanvas.tileGrid[this.tileY][this.tileX + 1] = new Actor();
            return;
         case 8:
            if (this.hopCount < this.hopMax) {
               this.x += GameCanvas.tileH[0] / this.hopMax;
               ++this.hopCount;
               return;
            }

            this.hopCount = 0;
            this.blockState = 0;
            GameCanvas.tileGrid[this.tileY][this.tileX] = GameCanvas.tileGrid[this.tileY][this.tileX - 1].copy();
            GameCanvas.tileGrid[this.tileY][this.tileX - 1] = new Actor();
            return;
         default:
            return;
         }
      case 2:
         // When the break animation ends, the cell is cleared and a type 10 actor takes its place.
         // That actor's updateDebris drops the loot.
         if (this.animDone) {
            this.suspend();
            GameCanvas.tileGrid[this.tileY][this.tileX].tileType = 0;
            GameCanvas.tileGrid[this.tileY][this.tileX] = GameCanvas.createActor(10, 0, null, false);
            GameCanvas.tileGrid[this.tileY][this.tileX].x = this.x;
            GameCanvas.tileGrid[this.tileY][this.tileX].y = this.y;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Type 10 debris left by a broken block. When its animation ends it suspends and rolls dropLoot
    * for its cell.
    */
   private void updateDebris() {
      if (this.animDone) {
         this.suspend();
         this.dropLoot(this.tileX, this.tileY, false);
      }

   }

   /**
    * Creates a type 5 bomb (action 0) at the cell's pixel position and registers it. Hero and ally
    * bombs tick in place. bossA and bossD bombs start in state 2 with tileDir 2, so bossA's rolls
    * down and bossD's homes, and other bosses' bombs tick in place.
    */
   private void dropBomb(int col, int row, Actor placer) {
      Actor bomb;
      (bomb = GameCanvas.createActor(5, 0, null, true)).x = tileToPixel(col, row, true)[0];
      bomb.y = tileToPixel(col, row, true)[1];
      bomb.tileX = col;
      bomb.tileY = row;
      if (placer == hero) {
         bomb.tileState = 1;
         bomb.owner = hero;
         GameCanvas.tileGrid[row][col].tileState = 1;
      } else if (placer == allyA) {
         bomb.tileState = 1;
         bomb.owner = allyA;
         GameCanvas.tileGrid[row][col].tileState = 1;
      } else if (placer == allyB) {
         bomb.tileState = 1;
         bomb.owner = allyB;
         GameCanvas.tileGrid[row][col].tileState = 1;
      } else if (placer == allyC) {
         bomb.tileState = 1;
         bomb.owner = allyC;
         GameCanvas.tileGrid[row][col].tileState = 1;
      }

      for(int idx = 0; idx < bossList.size; ++idx) {
         Actor enemy = (Actor)bossList.get(idx);
         if (placer == enemy) {
            // hasBombOut stays true until this enemy's bomb explodes, which stops chaseTo and
            // updateBossE from dropping another.
            enemy.hasBombOut = true;
            bomb.owner = enemy;
            if (enemy != bossA && enemy != bossD) {
               bomb.tileState = 1;
               GameCanvas.tileGrid[row][col].tileState = 1;
            } else {
               bomb.tileDir = 2;
               bomb.tileState = 2;
               GameCanvas.tileGrid[row][col].tileState = 2;
            }
         }
      }

      // holdsBomb marks the cell as holding a bomb, which patrol and wander refuse to walk into.
      // bombList holds every live bomb.
      GameCanvas.tileGrid[row][col].holdsBomb = true;
      bombList.add(bomb);
   }

   /**
    * True when no actorList member stands in the cell next to this bomb in the hero's facing
    * direction.
    */
   private boolean isPathClear() {
      for(int idx = 0; idx < GameCanvas.actorList.size; ++idx) {
         Actor other = (Actor)GameCanvas.actorList.get(idx);
         int[] pos = pixelToTile(other.x, other.y);
         int col = pos[0];
         int row = pos[1];
         switch(hero.facing) {
         case 1:
            if (this.tileY - 1 == row && this.tileX == col) {
               return false;
            }
            break;
         case 2:
            if (this.tileY + 1 == row && this.tileX == col) {
               return false;
            }
            break;
         case 4:
            if (this.tileY == row && this.tileX - 1 == col) {
               return false;
            }
            break;
         case 8:
            if (this.tileY == row && this.tileX + 1 == col) {
               return false;
            }
            break;
         default:
            break;
         }
      }

      return true;
   }

   // Bomb update: fuse countdown, kicked-bomb sliding and detonation.
   private void updateBomb() {
      // The hit box call's result is unused; box holds this bomb's body box for the test below.
      short[] box = this.getBodyBox(this.hasFlag(1));
      this.getHitBox(this.hasFlag(1));

      int idx;
      for(idx = 0; idx < GameCanvas.actorList.size; ++idx) {
         // A sliding bomb that touches any enemy after its first frame stops: its cell becomes a
         // ticking bomb cell again.
         if (this.overlaps(box, ((Actor)GameCanvas.actorList.get(idx)).getHitBox(this.hasFlag(1))) && this.tileState == 2 && this.tick > 0) {
            GameCanvas.tileGrid[this.tileY][this.tileX].tileState = 1;
            GameCanvas.tileGrid[this.tileY][this.tileX].holdsBomb = true;
            this.tileState = GameCanvas.tileGrid[this.tileY][this.tileX].tileState;
         }
      }

      if (!this.isPathClear()) {
         clearPath = false;
      } else {
         clearPath = true;
      }

      // A sliding bomb also stops when an enemy stands in the next cell along tileDir.
      for(idx = 0; idx < GameCanvas.actorList.size; ++idx) {
         Actor other = (Actor)GameCanvas.actorList.get(idx);
         int[] pos = pixelToTile(other.x, other.y);
         int col = pos[0];
         int row = pos[1];
         switch(this.tileDir) {
         case 1:
            if (this.tileY - 1 == row && this.tileX == col && this.tick > 1) {
               GameCanvas.tileGrid[this.tileY][this.tileX].tileState = 1;
               GameCanvas.tileGrid[this.tileY][this.tileX].holdsBomb = true;
               this.tileState = GameCanvas.tileGrid[this.tileY][this.tileX].tileState;
            }
            break;
         case 2:
            if (this.tileY + 1 == row && this.tileX == col && this.tick > 0) {
               GameCanvas.tileGrid[this.tileY][this.tileX].tileState = 1;
               GameCanvas.tileGrid[this.tileY][this.tileX].holdsBomb = true;
               this.tileState = GameCanvas.tileGrid[this.tileY][this.tileX].tileState;
            }
            break;
         case 4:
            if (this.tileY == row && this.tileX - 1 == col && this.tick > 0) {
               GameCanvas.tileGrid[this.tileY][this.tileX].tileState = 1;
               GameCanvas.tileGrid[this.tileY][this.tileX].holdsBomb = true;
               this.tileState = GameCanvas.tileGrid[this.tileY][this.tileX].tileState;
            }
            break;
         case 8:
            if (this.tileY == row && this.tileX + 1 == col && this.tick > 0) {
               GameCanvas.tileGrid[this.tileY][this.tileX].tileState = 1;
               GameCanvas.tileGrid[this.tileY][this.tileX].holdsBomb = true;
               this.tileState = GameCanvas.tileGrid[this.tileY][this.tileX].tileState;
            }
            break;
         default:
            break;
         }
      }

      for(idx = 0; idx < bossList.size; ++idx) {
         Actor enemy = (Actor)bossList.get(idx);
         // bossA's rolling bomb stops on the cell just above the hero.
         if (this.owner == enemy && enemy == bossA) {
            int col = pixelToTile(hero.x, hero.y)[0];
            int row = pixelToTile(hero.x, hero.y)[1];
            switch(this.tileDir) {
            case 2:
               if (this.tileY + 1 == row && this.tileX == col) {
                  GameCanvas.tileGrid[this.tileY][this.tileX].tileState = 1;
                  GameCanvas.tileGrid[this.tileY][this.tileX].holdsBomb = true;
                  this.tileState = GameCanvas.tileGrid[this.tileY][this.tileX].tileState;
               }
               break;
            default:
               break;
            }
         }
      }

      this.fuseSeconds = (int)this.fuseLeft / 500;
      // The fuse is set up on tick 1. Before that, fuseSeconds shows the initial 0.
      if (this.tick == 1) {
         this.fuseStart = this.fuseTicks * 50;
         this.fuseLeft = this.fuseStart;
      }

      this.fuseSeconds = (int)this.fuseLeft / 500;
      switch(this.tileState) {
      case 1:
         this.fuseLeft -= 50L;
         // The grid cell is copied into the bomb each frame, which is how a kick in applyMove
         // reaches the bomb.
         this.tileDir = GameCanvas.tileGrid[this.tileY][this.tileX].tileDir;
         this.tileState = GameCanvas.tileGrid[this.tileY][this.tileX].tileState;
         this.tileType = GameCanvas.tileGrid[this.tileY][this.tileX].tileType;
         // Once the hero is 16 or more pixels away on either axis, the cell becomes tile type 4.
         // The hero can leave a bomb dropped underfoot but cannot walk back onto it. A kicked
         // bomb (state 2) leaves its cell open.
         if (this.tileState == 1 && (Math.abs(hero.x + GameCanvas.offX - this.x) >= 16 || Math.abs(hero.y + GameCanvas.offY - this.y) >= 16)) {
            GameCanvas.tileGrid[this.tileY][this.tileX].tileType = 4;
         }

         // The bomb only switches to state 3 here and returns; the explosion runs in case 3 on its
         // next update. The cell gets a fresh empty Actor, which drops holdsBomb and the type 4
         // block.
         if (this.tick == this.fuseTicks) {
            this.tileState = 3;
            bombList.remove(this);
            GameCanvas.tileGrid[this.tileY][this.tileX] = new Actor();
            GameCanvas.tileGrid[this.tileY][this.tileX].holdsBomb = false;
            return;
         }
         break;
      case 2:
         // tick is undone here and redone by update(), so the fuse does not count while the bomb
         // slides.
         --this.tick;
         // A bossD bomb homes in on the hero instead of rolling. If the cell left of or above the
         // hero is occupied, or is the map's edge, it aims one tile to the hero's right.
         if (this.owner == bossD) {
            if (hero.tileX == 0 || GameCanvas.tileGrid[hero.tileY][hero.tileX - 1].tileType != 0) {
               this.chaseTo(hero.x + GameCanvas.tileW[0], hero.y, false);
               return;
            }

            if (GameCanvas.tileGrid[hero.tileY - 1][hero.tileX].tileType != 0) {
               this.chaseTo(hero.x + GameCanvas.tileW[0], hero.y, false);
               return;
            }

            this.chaseTo(hero.x, hero.y, false);
            return;
         }

         switch(this.tileDir) {
         case 1:
            if (this.y > 0) {
               if (this.tileY - 1 >= 2) {
                  if (GameCanvas.tileGrid[this.tileY - 1][this.tileX].tileType == 0) {
                     // A sliding bomb moves a whole tile per frame while the next cell is empty.
                     // Otherwise it stops where it is and ticks again.
                     this.y -= GameCanvas.tileH[0];
                     return;
                  }

                  GameCanvas.tileGrid[this.tileY][this.tileX].tileState = 1;
                  GameCanvas.tileGrid[this.tileY][this.tileX].holdsBomb = true;
                  this.tileState = GameCanvas.tileGrid[this.tileY][this.tileX].tileState;
                  return;
               }

               // A slide toward row 1 or the map's top stops the bomb on its current cell.
               GameCanvas.tileGrid[this.tileY][this.tileX].tileState = 1;
               GameCanvas.tileGrid[this.tileY][this.tileX].holdsBomb = true;
               this.tileState = GameCanvas.tileGrid[this.tileY][this.tileX].tileState;
               return;
            }

            return;
         case 2:
            {
               // tileY is taken from half a tile above the position. Example: y 60, tileH 24 gives
               // (60 - 12) / 24 = 2.
               this.tileY = (this.y - GameCanvas.offY) / GameCanvas.tileH[0];
               if (this.y < GameCanvas.mapRows[0] * GameCanvas.tileH[0]) {
                  if (this.tileY + 1 < GameCanvas.mapRows[0]) {
                     if (GameCanvas.tileGrid[this.tileY + 1][this.tileX].tileType == 0) {
                        this.y += GameCanvas.tileH[0];
                        return;
                     }

                     GameCanvas.tileGrid[this.tileY][this.tileX].tileState = 1;
                     GameCanvas.tileGrid[this.tileY][this.tileX].holdsBomb = true;
                     this.tileState = GameCanvas.tileGrid[this.tileY][this.tileX].tileState;
                     return;
                  }

                  GameCanvas.tileGrid[this.tileY][this.tileX].tileState = 1;
                  GameCanvas.tileGrid[this.tileY][this.tileX].holdsBomb = true;
                  this.tileState = GameCanvas.tileGrid[this.tileY][this.tileX].tileState;
                  return;
               }

               return;
            }
         case 4:
            if (this.x > 0) {
               if (this.tileX - 1 >= 0) {
                  if (GameCanvas.tileGrid[this.tileY][this.tileX - 1].tileType == 0) {
                     this.x -= GameCanvas.tileW[0];
                     return;
                  }

                  GameCanvas.tileGrid[this.tileY][this.tileX].tileState = 1;
                  GameCanvas.tileGrid[this.tileY][this.tileX].holdsBomb = true;
                  this.tileState = GameCanvas.tileGrid[this.tileY][this.tileX].tileState;
                  return;
               }

               GameCanvas.tileGrid[this.tileY][this.tileX].tileState = 1;
               GameCanvas.tileGrid[this.tileY][this.tileX].holdsBomb = true;
               this.tileState = GameCanvas.tileGrid[this.tileY][this.tileX].tileState;
               return;
            }

            return;
         case 8:
            {
               // tileX is recomputed from the position, the same way tileY is in the downward
               // case.
               this.tileX = (this.x - GameCanvas.offX) / GameCanvas.tileH[0];
               if (this.x < GameCanvas.mapCols[0] * GameCanvas.tileW[0]) {
                  if (this.tileX + 1 < GameCanvas.mapCols[0]) {
                     if (GameCanvas.tileGrid[this.tileY][this.tileX + 1].tileType == 0) {
                        this.x += GameCanvas.tileW[0];
                        return;
                     }

                     GameCanvas.tileGrid[this.tileY][this.tileX].tileState = 1;
                     GameCanvas.tileGrid[this.tileY][this.tileX].holdsBomb = true;
                     this.tileState = GameCanvas.tileGrid[this.tileY][this.tileX].tileState;
                     return;
                  }

                  GameCanvas.tileGrid[this.tileY][this.tileX].tileState = 1;
                  GameCanvas.tileGrid[this.tileY][this.tileX].holdsBomb = true;
                  this.tileState = GameCanvas.tileGrid[this.tileY][this.tileX].tileState;
                  return;
               }

               return;
            }
         default:
            return;
         }
      case 3:
         // Each owner gets its slot back. A hero bomb decrements heroBombsOut; an ally bomb
         // decrements the ally's allyBombsOut. An enemy bomb decrements the enemy's bombsOut and
         // clears its hasBombOut, so it may drop another.
         if (this.owner == hero) {
            this.explode(this.tileX, this.tileY, heroRange);
            --heroBombsOut;
            skipSave = false;
         } else if (this.owner == allyA) {
            this.explode(this.tileX, this.tileY, allyA.allyRange);
            --allyA.allyBombsOut;
         } else if (this.owner == allyB) {
            this.explode(this.tileX, this.tileY, allyB.allyRange);
            --allyB.allyBombsOut;
         } else if (this.owner == allyC) {
            this.explode(this.tileX, this.tileY, allyC.allyRange);
            --allyC.allyBombsOut;
         } else if (this.owner != null) {
            int enemyIdx = 0;
            while(enemyIdx < bossList.size) {
               Actor enemy;
               if ((enemy = (Actor)bossList.get(enemyIdx)) != this.owner) {
                  ++enemyIdx;
                  continue;
               }

               enemy.hasBombOut = false;
               this.explode(this.tileX, this.tileY, enemy.blastRange);
               --enemy.bombsOut;
               // bossB and bossC switch to subState 5, chasing the hero and bombing again. bossA,
               // bossD and bossE keep their own state.
               if (enemy != bossA && enemy != bossD && enemy != bossE) {
                  enemy.subState = 5;
               }
               break;
            }
         }

         // -1 matches no case, so the bomb does nothing more before the suspension takes effect.
         this.tileState = -1;
         this.suspend();
         break;
      default:
         break;
      }

   }

   // Spawns the flame centre and the four arms, destroying the first breakable tile in each direction.
   private void explode(int col, int row, int range) {
      Actor flame;
      (flame = GameCanvas.createActor(5, 1, null, true)).x = tileToPixel(col, row, true)[0];
      flame.y = tileToPixel(col, row, true)[1];
      flame.tileX = col;
      flame.tileY = row;
      int step = 1;

      // Each arm steps outward through open cells (types 0 and 4), placing a middle piece, or an
      // end piece at full range. The first other cell ends the arm, and it is broken unless it is
      // type 1. Example: range 2 upward over an open cell and then a block gives one middle piece
      // and breaks the block, with no end piece.
      while(step <= range) {
         this.curTileY = row - step;
         // The upward arm stops before row 1.
         if (this.curTileY < 2) {
            break;
         }

         if (GameCanvas.tileGrid[this.curTileY][col].tileType == 0 || GameCanvas.tileGrid[this.curTileY][col].tileType == 4) {
            Actor part;
            if (step == range) {
               part = GameCanvas.createActor(5, 8, null, true);
            } else {
               part = GameCanvas.createActor(5, 4, null, true);
            }

            part.x = tileToPixel(col, this.curTileY, true)[0];
            part.y = tileToPixel(col, this.curTileY, true)[1];
            ++step;
            continue;
         }

         if (GameCanvas.tileGrid[this.curTileY][col].tileType != 1) {
            // setBlockState(2) starts the break animation. openTiles counts breakable tiles still
            // standing and gates the clear bonus in command 67.
            GameCanvas.tileGrid[this.curTileY][col].setBlockState(2);
            --GameCanvas.openTiles;
         }
         break;
      }

      // Downward arm: action 5 for middle pieces, 9 for the end.
      step = 1;

      while(step <= range) {
         this.curTileY = row + step;
         if (this.curTileY >= GameCanvas.mapRows[0]) {
            break;
         }

         if (GameCanvas.tileGrid[this.curTileY][col].tileType == 0 || GameCanvas.tileGrid[this.curTileY][col].tileType == 4) {
            Actor part;
            if (step == range) {
               part = GameCanvas.createActor(5, 9, null, true);
            } else {
               part = GameCanvas.createActor(5, 5, null, true);
            }

            part.x = tileToPixel(col, this.curTileY, true)[0];
            part.y = tileToPixel(col, this.curTileY, true)[1];
            ++step;
            continue;
         }

         if (GameCanvas.tileGrid[this.curTileY][col].tileType != 1) {
            GameCanvas.tileGrid[this.curTileY][col].setBlockState(2);
            --GameCanvas.openTiles;
         }
         break;
      }

      // Leftward arm: action 2 for middle pieces, 6 for the end.
      step = 1;

      while(step <= range) {
         this.curTileX = col - step;
         if (this.curTileX < 0) {
            break;
         }

         if (GameCanvas.tileGrid[row][this.curTileX].tileType == 0 || GameCanvas.tileGrid[row][this.curTileX].tileType == 4) {
            Actor part;
            if (step == range) {
               part = GameCanvas.createActor(5, 6, null, true);
            } else {
               part = GameCanvas.createActor(5, 2, null, true);
            }

            part.x = tileToPixel(this.curTileX, row, true)[0];
            part.y = tileToPixel(this.curTileX, row, true)[1];
            ++step;
            continue;
         }

         if (GameCanvas.tileGrid[row][this.curTileX].tileType != 1) {
            GameCanvas.tileGrid[row][this.curTileX].setBlockState(2);
            --GameCanvas.openTiles;
         }
         break;
      }

      // Rightward arm: action 3 for middle pieces, 7 for the end.
      step = 1;

      while(step <= range) {
         this.curTileX = col + step;
         if (this.curTileX >= GameCanvas.mapCols[0]) {
            return;
         }

         if (GameCanvas.tileGrid[row][this.curTileX].tileType == 0 || GameCanvas.tileGrid[row][this.curTileX].tileType == 4) {
            Actor part;
            if (step == range) {
               part = GameCanvas.createActor(5, 7, null, true);
            } else {
               part = GameCanvas.createActor(5, 3, null, true);
            }

            part.x = tileToPixel(this.curTileX, row, true)[0];
            part.y = tileToPixel(this.curTileX, row, true)[1];
            ++step;
            continue;
         }

         if (GameCanvas.tileGrid[row][this.curTileX].tileType != 1) {
            GameCanvas.tileGrid[row][this.curTileX].setBlockState(2);
            --GameCanvas.openTiles;
            return;
         }
         break;
      }

   }

   /**
    * Per-frame flame effects: catching the hero, burning pickups, killing enemies, setting off
    * other bombs and hurting bosses. When the animation ends the flame clears the noVisit mark on
    * its cell.
    */
   private void updateFlame() {
      int[] pos = pixelToTile(hero.x, hero.y);
      this.curTileX = pos[0];
      this.curTileY = pos[1];
      if (this.animDone) {
         this.suspend();
         // In stage 1 an ending flame also retires the hero's follower.
         if (hero.summonA != null && GameCanvas.currentStage == 1) {
            hero.summonA.suspend();
         }

         GameCanvas.tileGrid[this.tileY][this.tileX].noVisit = true;
         return;
      }

      // A flame on the hero's cell catches the hero in a bubble unless shielded, already caught or
      // attacking. Outside stage 26 this happens only while enemies remain in actorList.
      if (this.tileX == this.curTileX && this.tileY == this.curTileY && globalPhase != 5 && globalPhase != 3 && globalPhase != 6) {
         if (GameCanvas.currentStage == 26) {
            setGlobalPhase(3);
            hero.tick = 0;
            hero.setFlag(16, true);
            Actor trap;
            (trap = GameCanvas.createActor(11, 0, hero, true)).x = hero.x;
            trap.y = hero.y;
         } else if (GameCanvas.actorList.size != 0) {
            setGlobalPhase(3);
            hero.tick = 0;
            hero.setFlag(16, true);
            Actor trap;
            (trap = GameCanvas.createActor(11, 0, hero, true)).x = hero.x;
            trap.y = hero.y;
         }
      }

      // A pickup lying under the flame is burned: tileFlag 2 makes updatePickup suspend it.
      if (GameCanvas.tileGrid[this.tileY][this.tileX].pickupKind != 0) {
         GameCanvas.tileGrid[this.tileY][this.tileX].tileFlag = 2;
      }

      short[] box = this.getHitBox(this.hasFlag(1));

      int idx;
      for(idx = 0; idx < GameCanvas.actorList.size; ++idx) {
         Actor other = (Actor)GameCanvas.actorList.get(idx);
         if (this.overlaps(box, other.getBodyBox(this.hasFlag(1)))) {
            other.aiState = 5;
         }
      }

      // Overlapping bombs are set to detonate on their next update, giving chain explosions.
      for(idx = 0; idx < bombList.size; ++idx) {
         Actor bomb = (Actor)bombList.get(idx);
         if (this.overlaps(bomb.getBodyBox(bomb.hasFlag(1)), box)) {
            bomb.tileState = 3;
            bombList.removeAt(idx);
            GameCanvas.tileGrid[this.tileY][this.tileX] = new Actor();
            GameCanvas.tileGrid[this.tileY][this.tileX].holdsBomb = false;
         }
      }

      for(idx = 0; idx < bossList.size; ++idx) {
         Actor enemy;
         int[] enemyPos = pixelToTile((enemy = (Actor)bossList.get(idx)).x, enemy.y);
         this.curTileX = enemyPos[0];
         this.curTileY = enemyPos[1];
         boolean hit = this.overlaps(box, enemy.getBodyBox(enemy.hasFlag(1)));
         // Bosses B, C and E are hit only while standing on the flame's own cell. bossA and bossD
         // are hit by box overlap and held in subState 3 until their hurt animation ends.
         if (enemy != bossA && enemy != bossD) {
            if (this.tileX == this.curTileX && this.tileY == this.curTileY && enemy.subState != 3 && enemy.subState != 7) {
               enemy.hp -= hpLoss;
               if (enemy == bossA || enemy == bossD) {
                  enemy.subState = 3;
               }
            }
         } else if (hit && enemy.subState != 3) {
            enemy.hp -= hpLoss;
            if (enemy == bossA || enemy == bossD) {
               enemy.subState = 3;
               if (enemy == bossA) {
                  if (this.x <= enemy.x && this.y >= enemy.y) {
                     if (this.x < bossA.x || this.y > bossA.y) {
                        enemy.setAction(4, false, false);
                     }
                  } else {
                     enemy.setAction(5, false, false);
                  }
               }

               if (enemy == bossD) {
                  enemy.setAction(6, false, false);
               }
            }
         }
      }

   }

   /**
    * With asCoin, a coin worth lootValue goes into coinList for the hero to collect. Action 6 is
    * used for values up to 10, action 5 above.
    */
   private void dropLoot(int col, int row, boolean asCoin) {
      // roll decides the power-up kind; coins ignore it.
      int roll = GameCanvas.randomInt(0, 10);
      int px = tileToPixel(col, row, true)[0];
      int py = tileToPixel(col, row, true)[1];
      if (asCoin) {
         Actor coin;
         if (this.lootValue <= 10) {
            coin = GameCanvas.createActor(7, 6, null, true);
         } else {
            coin = GameCanvas.createActor(7, 5, null, true);
         }

         coin.reward = this.lootValue;
         coin.x = px;
         coin.y = py;
         coinList.add(coin);
         return;
      }

      // Rolls 1, 4 and 7 give a speed pickup, 0, 3 and 6 reach, and 2, 5 and 8 allowance, each
      // only while its counter is below its limit. Example: roll 4 with speedDrops 0 and
      // speedDropLimit 2 places a speed pickup and makes speedDrops 1.
      if (roll < 10) {
         if ((roll == 1 || roll == 4 || roll == 7) && speedDrops < speedDropLimit) {
            ++speedDrops;
            GameCanvas.tileGrid[row][col] = GameCanvas.createActor(7, 0, null, false);
            GameCanvas.tileGrid[row][col].pickupKind = 1;
         }

         if ((roll == 0 || roll == 3 || roll == 6) && reachDrops < reachDropLimit) {
            ++reachDrops;
            GameCanvas.tileGrid[row][col] = GameCanvas.createActor(7, 4, null, false);
            GameCanvas.tileGrid[row][col].pickupKind = 3;
         }

         if ((roll == 2 || roll == 5 || roll == 8) && allowanceDrops < allowanceDropLimit) {
            ++allowanceDrops;
            GameCanvas.tileGrid[row][col] = GameCanvas.createActor(7, 3, null, false);
            GameCanvas.tileGrid[row][col].pickupKind = 2;
         }

         GameCanvas.tileGrid[row][col].x = px;
         GameCanvas.tileGrid[row][col].y = py;
         GameCanvas.tileGrid[row][col].tileFlag = 0;
      }

   }

   /**
    * Pickup lifecycle: tileFlag 0 keeps it, 1 (collected) and 2 (burned) suspend it.
    */
   private void updatePickup() {
      switch(this.tileFlag) {
      case 0:
         return;
      case 1:
         this.suspend();
         return;
      case 2:
         this.suspend();
         break;
      default:
         break;
      }

   }

   /**
    * Ordinary enemy turn. Touching the hero or an ally hurts them, chase detection runs when
    * enabled, and aiState picks the behaviour.
    */
   private void updateEnemy() {
      short[] box = this.getHitBox(this.hasFlag(1));
      // The enemy's hit box against the hero's body box kills the hero unless the shield is up.
      if (this.overlaps(box, hero.getBodyBox(this.hasFlag(1))) && globalPhase != 5) {
         setGlobalPhase(4);
         hero.setAction(12, false, false);
      }

      // An ally is hurt only when it is not already hurt or respawning. allyC is also skipped
      // while hidden.
      if (allyC != null && !allyC.hasFlag(16) && this.overlaps(box, allyC.getBodyBox(allyC.hasFlag(1))) && allyC.allyState != 4 && allyC.allyState != 5) {
         allyC.allyState = 4;
         allyC.setAction(10, false, false);
      }

      if (allyB != null && this.overlaps(box, allyB.getBodyBox(allyB.hasFlag(1))) && allyB.allyState != 4 && allyB.allyState != 5) {
         allyB.allyState = 4;
         allyB.setAction(8, false, false);
      }

      if (allyA != null && this.overlaps(box, allyA.getBodyBox(allyA.hasFlag(1))) && allyA.allyState != 4 && allyA.allyState != 5) {
         allyA.allyState = 4;
         allyA.setAction(8, false, false);
      }

      // The chase window spans four cells either way, exclusive, so the hero must be within three
      // rows and three columns.
      int rowMin = this.tileY - 4;
      int rowMax = this.tileY + 4;
      int colMin = this.tileX - 4;
      int colMax = this.tileX + 4;
      if (this.chases && this.aiState != 5) {
         if (rowMin < hero.tileY && rowMax > hero.tileY && colMin < hero.tileX && colMax > hero.tileX) {
            this.aiState = 3;
         } else {
            this.aiState = 2;
            // After a chase the enemy may face across its patrol axis, so the axis follows the
            // facing.
            if (this.walkKind == 1) {
               switch(this.patrolAxis) {
               case 1:
                  if (this.facing != 1 && this.facing != 2) {
                     break;
                  }

                  this.patrolAxis = 2;
                  break;
               case 2:
                  if (this.facing != 4 && this.facing != 8) {
                     break;
                  }

                  this.patrolAxis = 1;
                  break;
               default:
                  break;
               }
            }
         }
      }

      states:
      switch(this.aiState) {
      case 1:
         return;
      case 2:
         switch(this.walkKind) {
         case 1:
            this.patrol();
            break states;
         case 2:
            this.wander();
            break;
         default:
            break;
         }

         return;
      case 3:
         // While chasing, the timeout depends on the current skill slot: 50, 100 or 200 ticks for
         // slots 2, 3 and 4. With other slots the enemy keeps chasing until detection sends it
         // back.
         this.chaseTo(hero.x, hero.y, false);
         switch(skillSlot) {
         case 2:
            if (this.tick >= 50) {
               this.aiState = 2;
               break states;
            }
            break;
         case 3:
            if (this.tick >= 100) {
               this.aiState = 2;
               break states;
            }
            break;
         case 4:
            if (this.tick >= 200) {
               this.aiState = 2;
            }
            break;
         default:
            break;
         }

         return;
      case 4:
         return;
      case 5:
         this.setAction(8, false, false);
         // When the death animation ends, the enemy drops a coin worth lootValue at its cell, is
         // counted as a kill and leaves actorList.
         if (this.animDone) {
            this.suspend();
            this.isActor = false;
            int[] pos = pixelToTile(this.x, this.y);
            this.tileX = pos[0];
            this.tileY = pos[1];
            this.dropLoot(this.tileX, this.tileY, true);
            GameCanvas.killCount++;
            GameCanvas.actorList.remove(this);
         }
         break;
      case 6:
         return;
      case 7:
         // Stunned enemies stand still in their idle action for the facing.
         this.dy = 0;
         this.dx = 0;
         this.x += this.dx;
         this.y += this.dy;
         switch(this.facing) {
         case 1:
            this.setAction(0, false, true);
            break;
         case 2:
            this.setAction(1, false, true);
            break;
         case 4:
            this.setAction(2, false, true);
            break;
         case 8:
            this.setAction(3, false, true);
            break;
         default:
            break;
         }

         // Stun length also follows the skill slot: 20, 40 or 60 ticks for slots 2, 3 and 4. The
         // skill reset tick to 0.
         switch(skillSlot) {
         case 2:
            if (this.tick >= 20) {
               this.aiState = 2;
               break states;
            }
            break;
         case 3:
            if (this.tick >= 40) {
               this.aiState = 2;
               break states;
            }
            break;
         case 4:
            if (this.tick >= 60) {
               this.aiState = 2;
            }
            break;
         default:
            break;
         }

         return;
      default:
         break;
      }

   }

   /**
    * patrolAxis 1 patrols left and right, 2 up and down. It turns back at a bomb cell ahead
    * (holdsBomb) or when computeMove reports a block.
    */
   private void patrol() {
      int[] pos = pixelToTile(this.x, this.y);
      this.curTileX = pos[0];
      this.curTileY = pos[1];
      // This result comes from last frame's dx/dy. applyMove replaces it with a fresh one, so the
      // turn checks read stale data only when a bomb cell stopped the move.
      this.moveResult = this.computeMove();
      switch(this.patrolAxis) {
      case 1:
         switch(this.facing) {
         case 4:
            this.dy = 0;
            this.dx = -this.speed;
            this.setAction(6, false, true);
            if (this.curTileX - 1 >= 0 && GameCanvas.tileGrid[this.curTileY][this.curTileX - 1].holdsBomb) {
               this.facing = 8;
            } else {
               this.applyMove();
            }

            if (this.moveResult[0] == 0) {
               this.facing = 8;
               return;
            }
            break;
         case 8:
            this.dy = 0;
            this.dx = this.speed;
            this.setAction(7, false, true);
            if (this.curTileX + 1 < GameCanvas.mapCols[0] && GameCanvas.tileGrid[this.curTileY][this.curTileX + 1].holdsBomb) {
               this.facing = 4;
            } else {
               this.applyMove();
            }

            if (this.moveResult[0] == 0) {
               this.facing = 4;
            }
            break;
         default:
            break;
         }

         return;
      case 2:
         switch(this.facing) {
         case 1:
            this.dy = -this.speed;
            this.dx = 0;
            this.setAction(4, false, true);
            if (this.curTileY - 1 >= 0 && GameCanvas.tileGrid[this.curTileY - 1][this.curTileX].holdsBomb) {
               this.facing = 2;
            } else {
               this.applyMove();
            }

            if (this.moveResult[0] == 0) {
               this.facing = 2;
               return;
            }

            return;
         case 2:
            this.dy = this.speed;
            this.dx = 0;
            this.setAction(5, false, true);
            if (this.curTileY + 1 < GameCanvas.mapRows[0] && GameCanvas.tileGrid[this.curTileY + 1][this.curTileX].holdsBomb) {
               this.facing = 1;
            } else {
               this.applyMove();
            }

            if (this.moveResult[0] == 0) {
               this.facing = 1;
            }

            return;
         default:
            return;
         }
      default:
         break;
      }

   }

   /**
    * Walks along the facing and turns by moveKind when blocked. Top row 2, the map's edges and
    * bomb cells turn the enemy without moving it.
    */
   private void wander() {
      int[] pos = pixelToTile(this.x, this.y);
      this.curTileX = pos[0];
      this.curTileY = pos[1];
      this.moveResult = this.computeMove();
      switch(this.moveKind) {
      case 1:
         switch(this.facing) {
         case 1:
            if (this.curTileY - 1 < 2) {
               this.facing = 2;
               return;
            }

            this.dy = -this.speed;
            this.dx = 0;
            this.setAction(4, false, true);
            if (!GameCanvas.tileGrid[this.curTileY - 1][this.curTileX].holdsBomb) {
               this.applyMove();
            }

            // Hitting a pushable block (type 2) or facing a bomb cell reverses and swaps moveKind.
            // Any other block turns clockwise, and an open path keeps going.
            if (this.moveResult[1] != 2 && !GameCanvas.tileGrid[this.curTileY - 1][this.curTileX].holdsBomb) {
               if (this.moveResult[1] != 0) {
                  this.facing = 8;
                  return;
               }
               break;
            }

            this.facing = 2;
            this.moveKind = 2;
            return;
         case 2:
            if (this.curTileY + 1 >= GameCanvas.mapRows[0]) {
               this.facing = 1;
               return;
            }

            this.dy = this.speed;
            this.dx = 0;
            this.setAction(5, false, true);
            if (!GameCanvas.tileGrid[this.curTileY + 1][this.curTileX].holdsBomb) {
               this.applyMove();
            }

            if (this.moveResult[1] != 2 && !GameCanvas.tileGrid[this.curTileY + 1][this.curTileX].holdsBomb) {
               if (this.moveResult[1] != 0) {
                  this.facing = 4;
                  return;
               }
               break;
            }

            this.facing = 1;
            this.moveKind = 2;
            return;
         case 4:
            if (this.curTileX - 1 < 0) {
               this.facing = 8;
               return;
            }

            this.dy = 0;
            this.dx = -this.speed;
            this.setAction(6, false, true);
            if (!GameCanvas.tileGrid[this.curTileY][this.curTileX - 1].holdsBomb) {
               this.applyMove();
            }

            if (this.moveResult[1] != 2 && !GameCanvas.tileGrid[this.curTileY][this.curTileX - 1].holdsBomb) {
               if (this.moveResult[1] != 0) {
                  this.facing = 1;
                  return;
               }
               break;
            }

            this.facing = 8;
            this.moveKind = 2;
            return;
         case 8:
            if (this.curTileX + 1 >= GameCanvas.mapCols[0]) {
               this.facing = 4;
               return;
            }

            this.dy = 0;
            this.dx = this.speed;
            this.setAction(7, false, true);
            if (!GameCanvas.tileGrid[this.curTileY][this.curTileX + 1].holdsBomb) {
               this.applyMove();
            }

            if (this.moveResult[1] != 2 && !GameCanvas.tileGrid[this.curTileY][this.curTileX + 1].holdsBomb) {
               if (this.moveResult[1] != 0) {
                  this.facing = 2;
                  return;
               }
               break;
            }

            this.facing = 4;
            this.moveKind = 2;
            return;
         default:
            this.x += 0;
            this.y += 0;
            return;
         }
         break;
      case 2:
         switch(this.facing) {
         case 1:
            if (this.curTileY - 1 < 2) {
               this.facing = 2;
               return;
            }

            this.dy = -this.speed;
            this.dx = 0;
            this.setAction(4, false, true);
            if (!GameCanvas.tileGrid[this.curTileY - 1][this.curTileX].holdsBomb) {
               this.applyMove();
            }

            if (this.moveResult[1] != 2 && !GameCanvas.tileGrid[this.curTileY - 1][this.curTileX].holdsBomb) {
               if (this.moveResult[1] != 0) {
                  this.facing = 4;
                  return;
               }
               break;
            }

            this.facing = 2;
            this.moveKind = 1;
            return;
         case 2:
            if (this.curTileY + 1 >= GameCanvas.mapRows[0]) {
               this.facing = 1;
               return;
            }

            this.dy = this.speed;
            this.dx = 0;
            this.setAction(5, false, true);
            if (!GameCanvas.tileGrid[this.curTileY + 1][this.curTileX].holdsBomb) {
               this.applyMove();
            }

            if (this.moveResult[1] != 2 && !GameCanvas.tileGrid[this.curTileY + 1][this.curTileX].holdsBomb) {
               if (this.moveResult[1] != 0) {
                  this.facing = 8;
                  return;
               }
               break;
            }

            this.facing = 1;
            this.moveKind = 1;
            return;
         case 4:
            if (this.curTileX - 1 < 0) {
               this.facing = 8;
               return;
            }

            this.dy = 0;
            this.dx = -this.speed;
            this.setAction(6, false, true);
            if (!GameCanvas.tileGrid[this.curTileY][this.curTileX - 1].holdsBomb) {
               this.applyMove();
            }

            if (this.moveResult[1] != 2 && !GameCanvas.tileGrid[this.curTileY][this.curTileX - 1].holdsBomb) {
               if (this.moveResult[1] != 0) {
                  this.facing = 2;
                  return;
               }
               break;
            }

            this.moveKind = 1;
            this.facing = 8;
            return;
         case 8:
            if (this.curTileX + 1 >= GameCanvas.mapCols[0]) {
               this.facing = 4;
               return;
            }

            this.dy = 0;
            this.dx = this.speed;
            if (!GameCanvas.tileGrid[this.curTileY][this.curTileX + 1].holdsBomb) {
               this.applyMove();
            }

            if (this.moveResult[1] != 2 && !GameCanvas.tileGrid[this.curTileY][this.curTileX + 1].holdsBomb) {
               if (this.moveResult[1] != 0) {
                  this.facing = 1;
                  return;
               }
            } else {
               this.facing = 4;
               this.moveKind = 1;
            }

            // In this branch the walk action is set after the move checks, so it is also set on
            // the frame a bomb cell reverses the enemy.
            this.setAction(7, false, true);
            return;
         default:
            this.x += 0;
            this.y += 0;
            break;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Turn for the brute bosses (types 33 and 34). They collect pickups, mark their own bombs'
    * blast arms, and cycle between chasing to bomb (5) and wandering (1). updateBomb returns them
    * to 5 when their bomb explodes.
    */
   private void updateBrute() {
      int[] pos = pixelToTile(this.x, this.y);
      this.checkPickup(pos[0], pos[1]);
      this.blockNeighbours();
      // At zero hp the brute is hidden and trapped in a bubble (subState 7). When the bubble
      // finishes, updateBubble moves it to subState 4.
      if (this.hp <= 0 && this.subState != 7 && this.subState != 4) {
         this.subState = 7;
         this.tick = 0;
         this.setFlag(16, true);
         Actor trap;
         if (this.typeId == 33) {
            trap = GameCanvas.createActor(11, 0, bossB, true);
         } else {
            trap = GameCanvas.createActor(11, 0, bossC, true);
         }

         trap.x = this.x;
         trap.y = this.y;
      }

      switch(this.subState) {
      case 1:
         this.updateWander();
         return;
      case 4:
         this.setAction(9, false, false);
         // Each lost life refills hp and resumes wandering. The last one removes the brute from
         // actorList and counts a kill.
         if (this.animDone) {
            --this.lifeCount;
            if (this.lifeCount != 0) {
               this.hp = 100;
               this.subState = 1;
               this.setAction(5, false, true);
            }

            if (this.lifeCount == 0) {
               GameCanvas.killCount++;
               GameCanvas.actorList.remove(this);
               this.suspend();
            }
         }
         break;
      case 5:
         // chaseTo with placeBomb drops a bomb within 24 pixels of the hero and switches to
         // wandering.
         this.chaseTo(hero.x, hero.y, true);
         return;
      case 7:
         return;
      case 8:
         this.dy = 0;
         this.dx = 0;
         this.x += this.dx;
         this.y += this.dy;
         switch(this.facing) {
         case 1:
            this.setAction(0, false, true);
            break;
         case 2:
            this.setAction(1, false, true);
            break;
         case 4:
            this.setAction(2, false, true);
            break;
         case 8:
            this.setAction(3, false, true);
            break;
         default:
            break;
         }

         // The skill slot 4 freeze lasts 200 ticks from the skill's tick reset.
         if (this.tick >= 200) {
            this.subState = 1;
            return;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Free roaming for allies, brutes and bossE: heads for nearby pickups, sometimes drops a bomb,
    * then walks with random turns while avoiding blast arms. Allies skip all of this while the
    * hero is caught and run to the hero instead.
    */
   private void updateWander() {
      int[] pos = pixelToTile(this.x, this.y);
      this.curTileX = pos[0];
      this.curTileY = pos[1];
      // turnRoll picks left or right (or up or down) when both are open; chanceRoll gates bomb
      // drops and voluntary turns.
      int turnRoll = GameCanvas.randomInt(0, 9);
      int chanceRoll = GameCanvas.randomInt(0, 99);
      int moveSpeed;
      if (this != allyA && this != allyB && this != allyC) {
         moveSpeed = this.stepSpeed;
      } else {
         moveSpeed = this.allySpeed;
      }

      if (this != allyA && this != allyB && this != allyC || globalPhase != 3) {
         // Head for any pickup lying within four tiles.
         for(int row = this.tileY - 4; row < this.tileY + 5; ++row) {
            for(int col = this.tileX - 4; col < this.tileX + 5; ++col) {
               if (row >= 2 && row < GameCanvas.mapRows[0] && col >= 0 && col < GameCanvas.mapCols[0] && GameCanvas.tileGrid[row][col].pickupKind != 0) {
                  // The first pickup found, scanning rows then columns, becomes the target, and no
                  // bomb is dropped that frame.
                  this.chaseTo(tileToPixel(col, row, true)[0], tileToPixel(col, row, true)[1], false);
                  return;
               }
            }
         }

         if (this != allyA && this != allyB && this != allyC) {
            // Enemies are limited by the shared enemyBombLimit, allies by their own allyBombLimit.
            if (chanceRoll < 3 && this.bombsOut < enemyBombLimit && GameCanvas.tileGrid[this.curTileY][this.curTileX].tileState != 1) {
               this.dropBomb(this.curTileX, this.curTileY, this);
               ++this.bombsOut;
            }
         } else if (chanceRoll < 6 && this.allyBombsOut < this.allyBombLimit && GameCanvas.tileGrid[this.curTileY][this.curTileX].tileState != 1) {
            this.dropBomb(this.curTileX, this.curTileY, this);
            ++this.allyBombsOut;
         }

         ++this.idleTicks;
         // A facing of 0 is replaced by up so the switch has a direction.
         if (this.facing == 0) {
            this.facing = 1;
         }

         switch(this.facing) {
         case 1:
            {
               if (this.tileY - 1 < 2) {
                  this.facing = 2;
                  return;
               }

               // A marked blast cell ahead, seen from an unmarked cell, turns the walker back
               // before it steps in.
               if (!GameCanvas.tileGrid[this.tileY - 1][this.tileX].noVisit && GameCanvas.tileGrid[this.tileY][this.tileX].noVisit) {
                  this.facing = 2;
                  return;
               }

               this.dy = -moveSpeed;
               this.dx = 0;
               this.setAction(4, false, true);
               int blockedLeft;
               // The sides are read from the current cell's neighbours, and the map's edge counts
               // as blocked.
               if (this.curTileX > 0) {
                  blockedLeft = GameCanvas.tileGrid[this.curTileY][this.curTileX - 1].tileType != 0 ? 1 : 0;
               } else {
                  blockedLeft = 1;
               }

               int blockedRight;
               if (this.curTileX < GameCanvas.mapCols[0] - 1) {
                  blockedRight = GameCanvas.tileGrid[this.curTileY][this.curTileX + 1].tileType != 0 ? 1 : 0;
               } else {
                  blockedRight = 1;
               }

               this.moveResult = this.computeMove();
               this.applyMove();
               // Blocked ahead on a 12-pixel boundary: turn to an open side, picked at random when
               // both are open, or reverse when both are closed.
               if (this.moveResult[1] != 0 && this.y % 12 == 0) {
                  if (blockedLeft == 0 && blockedRight == 0) {
                     if (turnRoll < 5) {
                        this.facing = 4;
                     } else {
                        this.facing = 8;
                     }
                  } else if (blockedLeft == 0) {
                     this.facing = 4;
                  } else if (blockedRight == 0) {
                     this.facing = 8;
                  } else {
                     this.facing = 2;
                  }
               } else if (blockedLeft == 0 && blockedRight == 0) {
                  if (turnRoll < 5) {
                     if (chanceRoll < 10 && this.idleTicks > 5) {
                        this.idleTicks = 0;
                        this.facing = 4;
                     }
                  } else if (chanceRoll < 10 && this.idleTicks > 5) {
                     this.idleTicks = 0;
                     this.facing = 8;
                  }
               } else if (blockedLeft == 0) {
                  if (chanceRoll < 10 && this.idleTicks > 5) {
                     this.idleTicks = 0;
                     this.facing = 4;
                  }
               } else if (blockedRight == 0 && chanceRoll < 10 && this.idleTicks > 5) {
                  this.idleTicks = 0;
                  this.facing = 8;
               }

               if (this.curTileY - 1 < 2) {
                  this.facing = 2;
                  return;
               }
               break;
            }
         case 2:
            {
               if (this.tileY + 1 >= GameCanvas.mapRows[0]) {
                  this.facing = 1;
                  return;
               }

               if (!GameCanvas.tileGrid[this.tileY + 1][this.tileX].noVisit && GameCanvas.tileGrid[this.tileY][this.tileX].noVisit) {
                  this.facing = 1;
                  return;
               }

               this.dy = moveSpeed;
               this.dx = 0;
               this.setAction(5, false, true);
               int blockedLeft;
               if (this.curTileX > 0) {
                  blockedLeft = GameCanvas.tileGrid[this.curTileY][this.curTileX - 1].tileType != 0 ? 1 : 0;
               } else {
                  blockedLeft = 1;
               }

               int blockedRight;
               if (this.curTileX < GameCanvas.mapCols[0] - 1) {
                  blockedRight = GameCanvas.tileGrid[this.curTileY][this.curTileX + 1].tileType != 0 ? 1 : 0;
               } else {
                  blockedRight = 1;
               }

               this.moveResult = this.computeMove();
               this.applyMove();
               if (this.moveResult[1] != 0 && this.y % 12 == 0) {
                  if (blockedLeft == 0 && blockedRight == 0) {
                     if (turnRoll < 5) {
                        this.facing = 4;
                     } else {
                        this.facing = 8;
                     }
                  } else if (blockedLeft == 0) {
                     this.facing = 4;
                  } else if (blockedRight == 0) {
                     this.facing = 8;
                  } else {
                     this.facing = 1;
                  }
               } else if (blockedLeft == 0 && blockedRight == 0) {
                  if (turnRoll < 5) {
                     if (chanceRoll < 10 && this.idleTicks > 5) {
                        this.idleTicks = 0;
                        this.facing = 4;
                     }
                  } else if (chanceRoll < 10 && this.idleTicks > 5) {
                     this.idleTicks = 0;
                     this.facing = 8;
                  }
               } else if (blockedLeft == 0) {
                  if (chanceRoll < 10 && this.idleTicks > 5) {
                     this.idleTicks = 0;
                     this.facing = 4;
                  }
               } else if (blockedRight == 0 && chanceRoll < 10 && this.idleTicks > 5) {
                  this.idleTicks = 0;
                  this.facing = 8;
               }

               if (this.curTileY + 1 >= GameCanvas.mapRows[0]) {
                  this.facing = 1;
                  return;
               }
               break;
            }
         case 4:
            {
               if (this.tileX - 1 < 0) {
                  this.facing = 8;
                  return;
               }

               if (!GameCanvas.tileGrid[this.tileY][this.tileX - 1].noVisit && GameCanvas.tileGrid[this.tileY][this.tileX].noVisit) {
                  this.facing = 8;
                  return;
               }

               this.dy = 0;
               this.dx = -moveSpeed;
               this.setAction(6, false, true);
               int blockedUp;
               if (this.curTileY > 2) {
                  blockedUp = GameCanvas.tileGrid[this.curTileY - 1][this.curTileX].tileType != 0 ? 1 : 0;
               } else {
                  blockedUp = 1;
               }

               int blockedDown;
               if (this.curTileY < GameCanvas.mapRows[0] - 1) {
                  blockedDown = GameCanvas.tileGrid[this.curTileY + 1][this.curTileX].tileType != 0 ? 1 : 0;
               } else {
                  blockedDown = 1;
               }

               this.moveResult = this.computeMove();
               this.applyMove();
               if (this.moveResult[1] != 0 && this.x % 12 == 0) {
                  if (blockedUp == 0 && blockedDown == 0) {
                     if (turnRoll < 5) {
                        this.facing = 1;
                     } else {
                        this.facing = 2;
                     }
                  } else if (blockedUp == 0) {
                     this.facing = 1;
                  } else if (blockedDown == 0) {
                     this.facing = 2;
                  } else {
                     this.facing = 8;
                  }
               } else if (blockedUp == 0 && blockedDown == 0) {
                  if (turnRoll < 5) {
                     if (chanceRoll < 10 && this.idleTicks > 5) {
                        this.idleTicks = 0;
                        this.facing = 1;
                     }
                  } else if (chanceRoll < 10 && this.idleTicks > 5) {
                     this.idleTicks = 0;
                     this.facing = 2;
                  }
               } else if (blockedUp == 0) {
                  if (chanceRoll < 10 && this.idleTicks > 5) {
                     this.idleTicks = 0;
                     this.facing = 1;
                  }
               } else if (blockedDown == 0 && chanceRoll < 10 && this.idleTicks > 5) {
                  this.idleTicks = 0;
                  this.facing = 2;
               }

               if (this.curTileX - 1 < 0) {
                  this.facing = 8;
                  return;
               }
               break;
            }
         case 8:
            {
               if (this.tileX + 1 >= GameCanvas.mapCols[0]) {
                  this.facing = 4;
                  return;
               }

               if (!GameCanvas.tileGrid[this.tileY][this.tileX + 1].noVisit && GameCanvas.tileGrid[this.tileY][this.tileX].noVisit) {
                  this.facing = 4;
                  return;
               }

               this.dy = 0;
               this.dx = moveSpeed;
               this.setAction(7, false, true);
               int blockedUp;
               if (this.curTileY > 2) {
                  blockedUp = GameCanvas.tileGrid[this.curTileY - 1][this.curTileX].tileType != 0 ? 1 : 0;
               } else {
                  blockedUp = 1;
               }

               int blockedDown;
               if (this.curTileY < GameCanvas.mapRows[0] - 1) {
                  blockedDown = GameCanvas.tileGrid[this.curTileY + 1][this.curTileX].tileType != 0 ? 1 : 0;
               } else {
                  blockedDown = 1;
               }

               this.moveResult = this.computeMove();
               this.applyMove();
               if (this.moveResult[1] != 0 && this.x % 12 == 0) {
                  if (blockedUp == 0 && blockedDown == 0) {
                     if (turnRoll < 5) {
                        this.facing = 1;
                     } else {
                        this.facing = 2;
                     }
                  } else if (blockedUp == 0) {
                     this.facing = 1;
                  } else if (blockedDown == 0) {
                     this.facing = 2;
                  } else {
                     this.facing = 4;
                  }
               } else if (blockedUp == 0 && blockedDown == 0) {
                  if (turnRoll < 5) {
                     if (chanceRoll < 10 && this.idleTicks > 5) {
                        this.idleTicks = 0;
                        this.facing = 1;
                     }
                  } else if (chanceRoll < 10 && this.idleTicks > 5) {
                     this.idleTicks = 0;
                     this.facing = 2;
                  }
               } else if (blockedUp == 0) {
                  if (chanceRoll < 10 && this.idleTicks > 5) {
                     this.idleTicks = 0;
                     this.facing = 1;
                  }
               } else if (blockedDown == 0 && chanceRoll < 10 && this.idleTicks > 5) {
                  this.idleTicks = 0;
                  this.facing = 2;
               }

               if (this.curTileX + 1 >= GameCanvas.mapCols[0]) {
                  this.facing = 4;
               }
               break;
            }
         default:
            break;
         }

         return;
      }

      // Reached only by an ally while the hero is caught: the ally runs to the hero, and chaseTo
      // frees the hero on arrival.
      this.chaseTo(hero.x, hero.y, false);
   }

   /**
    * Plans a path to the destination pixel and takes one step along it. Near the hero it may drop
    * a bomb, and on the hero's cell it ends the chase. It also drives homing bombs, which it stops
    * on arrival.
    */
   private void chaseTo(int destX, int destY, boolean placeBomb) {
      tileMap.setMap(GameCanvas.mapData, GameCanvas.mapRows[0], GameCanvas.mapCols[0]);
      this.path = tileMap.findPath(this.x, this.y, destX, destY);
      int nextRow = 0;
      int nextCol = 0;
      int[] pos = pixelToTile(this.x, this.y);
      this.curTileX = pos[0];
      this.curTileY = pos[1];
      int moveSpeed;
      // Speed depends on the caller. Allies use allySpeed, bosses stepSpeed, other actors in
      // actorList their speed, and anything else a tile's width, so a homing bossD bomb moves a
      // whole tile per call.
      if (this != allyA && this != allyB && this != allyC) {
         if (bossList.indexOf(this) != -1) {
            moveSpeed = this.stepSpeed;
         } else if (GameCanvas.actorList.indexOf(this) != -1) {
            moveSpeed = this.speed;
         } else {
            moveSpeed = GameCanvas.tileW[0];
         }
      } else {
         moveSpeed = this.allySpeed;
      }

      if (this.path == null) {
         return;
      }

      if (this.path != null && this.pathIdx == this.path.length) {
         return;
      }

      // Within 24 pixels of the hero on both axes.
      if (Math.abs(this.x + GameCanvas.offX - hero.x) < 24 && Math.abs(this.y + GameCanvas.offY - hero.y) < 24) {
         // A bomb is dropped only while none of this actor's bombs is out and the hero is neither
         // dying nor caught. subState 1 then switches a boss to wandering, and bossE also rerolls
         // its decision.
         if (placeBomb && globalPhase != 4 && globalPhase != 3) {
            if (!this.hasBombOut) {
               ++this.bombsOut;
               this.dropBomb(this.curTileX, this.curTileY, this);
            }

            this.subState = 1;
            if (this == bossE) {
               this.needsDecision = true;
            }
         }

         // A homing bomb that has reached the hero stops and ticks where it is.
         if (bombList.indexOf(this) != -1) {
            GameCanvas.tileGrid[this.tileY][this.tileX].tileState = 1;
            GameCanvas.tileGrid[this.tileY][this.tileX].holdsBomb = true;
            this.tileState = GameCanvas.tileGrid[this.tileY][this.tileX].tileState;
            return;
         }
      }

      if (this.tileY == hero.tileY && this.tileX == hero.tileX) {
         if (bombList.indexOf(this) != -1) {
            GameCanvas.tileGrid[this.tileY][this.tileX].tileState = 1;
            GameCanvas.tileGrid[this.tileY][this.tileX].holdsBomb = true;
            this.tileState = GameCanvas.tileGrid[this.tileY][this.tileX].tileState;
         }

         if (this == bossE) {
            this.subState = 1;
            this.needsDecision = true;
         }

         // An ally on the hero's cell frees a caught hero: bubbles resume updating, the hero is
         // shown, goes idle and faces down.
         if (this == allyA || this == allyB || this == allyC) {
            effectsOn = true;
            hero.setFlag(16, false);
            setGlobalPhase(1);
            hero.facing = 2;
         }

         return;
      }

      // The path step is {row, column}. A column difference wins over a row difference, and only
      // one axis moves per frame.
      if (this.path[this.pathIdx][1] < this.tileX) {
         this.facing = 4;
         nextRow = this.tileY;
         nextCol = this.path[this.pathIdx][1];
      } else if (this.path[this.pathIdx][1] > this.tileX) {
         this.facing = 8;
         nextRow = this.tileY;
         nextCol = this.path[this.pathIdx][1];
      } else if (this.path[this.pathIdx][0] < this.tileY) {
         this.facing = 1;
         nextCol = this.tileX;
         nextRow = this.path[this.pathIdx][0];
      } else if (this.path[this.pathIdx][0] > this.tileY) {
         this.facing = 2;
         nextCol = this.tileX;
         nextRow = this.path[this.pathIdx][0];
      }

      if (Math.abs(this.x + GameCanvas.offX - GameCanvas.tileGrid[nextRow][nextCol].x) < 5) {
         Math.abs(this.y + GameCanvas.offY - GameCanvas.tileGrid[nextRow][nextCol].y);
      }

      // This result is taken before the step. applyMove skips the corner slide for pushable blocks
      // (type 2), so the chaser adds that slide itself from this result.
      this.moveResult = this.computeMove();
      switch(this.facing) {
      case 1:
         this.dx = 0;
         this.dy = -moveSpeed;
         this.applyMove();
         if (this.moveResult[0] == 0 && this.moveResult[1] == 2) {
            this.x += this.moveResult[3];
         }

         // A homing bomb keeps action 0, because update() treats any other action on a type 5
         // actor as a flame.
         if (bombList.indexOf(this) == -1) {
            this.setAction(4, false, true);
         }
         break;
      case 2:
         this.dx = 0;
         this.dy = moveSpeed;
         this.applyMove();
         if (this.moveResult[0] == 0 && this.moveResult[1] == 2) {
            this.x += this.moveResult[3];
         }

         if (bombList.indexOf(this) == -1) {
            this.setAction(5, false, true);
         }
         break;
      case 4:
         this.dx = -moveSpeed;
         this.dy = 0;
         this.applyMove();
         if (this.moveResult[0] == 0 && this.moveResult[1] == 2) {
            this.y += this.moveResult[3];
         }

         if (bombList.indexOf(this) == -1) {
            this.setAction(6, false, true);
         }
         break;
      case 8:
         this.dx = moveSpeed;
         this.dy = 0;
         this.applyMove();
         if (this.moveResult[0] == 0 && this.moveResult[1] == 2) {
            this.y += this.moveResult[3];
         }

         if (bombList.indexOf(this) == -1) {
            this.setAction(7, false, true);
         }
         break;
      default:
         break;
      }

      ++this.steps;
      if (this.steps > 1) {
         this.steps = 1;
      }

   }

   // Marks tiles in the blast range of this actor's ticking bombs as unsafe to walk into.
   private void blockNeighbours() {
      // Only cells along the four arms, up to blastRange away, are marked, which matches this
      // actor's blast range. Rows 0 and 1 are left alone.
      for(int idx = 0; idx < bombList.size; ++idx) {
         Actor bomb;
         // Only bombs owned by this actor and still before the end of their fuse are marked. dist
         // 0 marks the bomb's own cell. Example: blastRange 2 at column 5, row 6 marks rows 4 to 8
         // of column 5 and columns 3 to 7 of row 6.
         if ((bomb = (Actor)bombList.get(idx)).owner == this && bomb.tick < bomb.fuseTicks) {
            for(int dist = 0; dist <= this.blastRange; ++dist) {
               if (bomb.tileY + dist < GameCanvas.mapRows[0]) {
                  GameCanvas.tileGrid[bomb.tileY + dist][bomb.tileX].noVisit = false;
               }

               if (bomb.tileY - dist > 1) {
                  GameCanvas.tileGrid[bomb.tileY - dist][bomb.tileX].noVisit = false;
               }

               if (bomb.tileX + dist < GameCanvas.mapCols[0]) {
                  GameCanvas.tileGrid[bomb.tileY][bomb.tileX + dist].noVisit = false;
               }

               if (bomb.tileX - dist >= 0) {
                  GameCanvas.tileGrid[bomb.tileY][bomb.tileX - dist].noVisit = false;
               }
            }
         }
      }

   }

   /**
    * bossA's turn. It idles, takes decided walks down or sideways, stomps when the hero is just
    * below it, and drops rolling bombs. dx and dy are forced to 5 each frame, so walks move 5
    * pixels a step.
    */
   private void updateBossA() {
      this.dy = 5;
      this.dx = 5;
      if (this.hp > 0) {
         // While needsDecision holds, both numbers are rerolled every frame. A decision of 0
         // starts a walk and sets decision to 1, which stops the rerolls until the walk ends. Any
         // other value keeps rerolling.
         if (this.needsDecision) {
            this.decision = GameCanvas.randomInt(0, 60);
            this.decisionArg = GameCanvas.randomInt(0, 9);
         }

         if (this.decision == 0) {
            this.subState = 1;
            this.decision = 1;
         } else if (this.decision != 1) {
            this.needsDecision = true;
         }
      } else {
         this.subState = 4;
      }

      switch(this.subState) {
      case 0:
         this.setAction(0, false, true);
         // A hero in the three columns around the boss and one or two rows below it triggers the
         // stomp (subState 2).
         if (hero.tileX <= this.tileX + 1 && hero.tileX >= this.tileX - 1 && hero.tileY - this.tileY <= 2 && hero.tileY - this.tileY > 0) {
            this.subState = 2;
         }

         // A rolling bomb is dropped on decisions 6 to 9 with decisionArg below 8, up to bombLimit
         // (2 for bossA).
         if (this.decision > 5 && this.decision < 10 && this.tick > 1 && this.decisionArg < 8 && this.bombsOut < this.bombLimit) {
            this.dropBomb(this.tileX, this.tileY, bossA);
            ++this.bombsOut;
            return;
         }
         break;
      case 1:
         // The walk direction is picked once per walk: down when decisionArg is below 4 and no
         // bomb is out, left below 7, right otherwise.
         if (this.needsDecision) {
            if (this.decisionArg < 4 && this.bombsOut == 0) {
               this.facing = 2;
            } else if (this.decisionArg < 7) {
               this.facing = 4;
            } else if (this.decisionArg < 10) {
               this.facing = 8;
            }

            this.needsDecision = false;
         }

         if (hero.tileX <= this.tileX + 1 && hero.tileX >= this.tileX - 1 && hero.tileY - this.tileY <= 2 && hero.tileY - this.tileY > 0) {
            this.subState = 2;
         }

         switch(this.facing) {
         case 1:
            this.y -= this.dy;
            this.x += 0;
            --this.walkSteps;
            this.setAction(0, false, true);
            if (this.walkSteps == 0) {
               this.needsDecision = true;
               this.subState = 0;
               return;
            }

            return;
         // Walking down counts up to 20 steps (100 pixels at 5 per step), then turns up and walks
         // back until the count returns to 0.
         case 2:
            this.y += this.dy;
            this.x += 0;
            ++this.walkSteps;
            this.setAction(0, false, true);
            if (this.walkSteps == 20) {
               this.facing = 1;
               return;
            }

            return;
         case 4:
            this.y += 0;
            this.x -= this.dx;
            // Sideways, walkSteps grows while the boss is beyond x 156 in the walk direction and
            // shrinks otherwise. A count of 20 turns it back, and 0 ends the walk.
            if (this.x < 156) {
               ++this.walkSteps;
            } else {
               --this.walkSteps;
            }

            this.setAction(1, false, true);
            if (this.walkSteps == 20) {
               this.facing = 8;
            }

            if (this.walkSteps == 0) {
               this.needsDecision = true;
               this.subState = 0;
               return;
            }

            return;
         case 8:
            this.y += 0;
            this.x += this.dx;
            if (this.x > 156) {
               ++this.walkSteps;
            } else {
               --this.walkSteps;
            }

            this.setAction(2, false, true);
            if (this.walkSteps == 20) {
               this.facing = 4;
            }

            if (this.walkSteps == 0) {
               this.needsDecision = true;
               this.subState = 0;
               return;
            }

            return;
         default:
            return;
         }
      case 2:
         this.setAction(3, false, false);
         // The stomp drops the boss 20 pixels at sub-action 1, phase 0, and lifts it back when the
         // animation ends.
         if (this.getSubAction() == 1 && this.getSubPhase() == 0) {
            this.y += 20;
         }

         if (this.animDone) {
            if (this.walkSteps != 0) {
               this.subState = 1;
            } else {
               this.subState = 0;
            }

            this.y -= 20;
            return;
         }
         break;
      case 3:
         if (this.animDone) {
            if (this.walkSteps != 0) {
               this.subState = 1;
               return;
            }

            this.subState = 0;
            return;
         }
         break;
      case 4:
         this.setAction(6, false, false);
         // When the death animation ends bossA is counted as a kill and leaves actorList.
         if (this.animDone) {
            this.suspend();
            GameCanvas.killCount++;
            GameCanvas.actorList.remove(this);
         }
         break;
      case 8:
         this.dy = 0;
         this.dx = 0;
         this.x += this.dx;
         this.y += this.dy;
         switch(this.facing) {
         case 1:
            this.setAction(0, false, true);
            break;
         case 2:
            this.setAction(1, false, true);
            break;
         case 4:
            this.setAction(2, false, true);
            break;
         case 8:
            this.setAction(3, false, true);
            break;
         default:
            break;
         }

         // The skill slot 4 freeze needs both 200 ticks and a finished animation.
         if (this.tick >= 200 && this.animDone) {
            if (this.walkSteps != 0) {
               this.subState = 1;
               return;
            }

            this.subState = 0;
            return;
         }
         break;
      default:
         break;
      }

   }

   /**
    * bossD. bombLimit is forced to 1 every frame, allowing one homing bomb at a time.
    */
   private void updateBossD() {
      this.dy = 5;
      this.dx = 5;
      this.bombLimit = 1;
      if (this.hp > 0) {
         if (this.needsDecision) {
            this.decision = GameCanvas.randomInt(0, 60);
            this.decisionArg = GameCanvas.randomInt(0, 9);
         }

         if (this.decision == 0) {
            this.subState = 1;
            this.decision = 1;
         } else if (this.decision != 1) {
            this.needsDecision = true;
         }
      } else {
         this.subState = 4;
      }

      states:
      switch(this.subState) {
      case 0:
         this.setAction(0, false, true);
         // bossD stomps only when the hero is in its own column, one or two rows below, and
         // decisionArg is below 8.
         if (hero.tileX < this.tileX + 1 && hero.tileX > this.tileX - 1 && hero.tileY - this.tileY <= 2 && hero.tileY - this.tileY > 0 && this.decisionArg < 8) {
            this.subState = 2;
         }

         // Decisions 6 to 9 with decisionArg below 8 start the bomb cast (branch 1) while no
         // homing bomb is out.
         if (this.decision > 5 && this.decision < 10 && this.decisionArg < 8 && this.bombsOut < this.bombLimit) {
            this.subState = 6;
            this.branch = 1;
         }

         // With the hero inside a fixed area of the map (columns 5 to 9, rows from 10 to the
         // second last) and decisionArg 0, a summon starts (branch 2) if none is out.
         if (hero.tileX > 4 && hero.tileX < 10 && hero.tileY > 9 && hero.tileY < GameCanvas.mapRows[0] - 1 && this.decisionArg < 1 && bossReady) {
            bossReady = false;
            this.subState = 6;
            this.branch = 2;
            return;
         }
         break;
      case 1:
         if (this.needsDecision) {
            if (this.decisionArg < 4 && this.bombsOut == 0) {
               this.facing = 2;
            } else if (this.decisionArg < 7) {
               this.facing = 4;
            } else if (this.decisionArg < 10) {
               this.facing = 8;
            }

            this.needsDecision = false;
         }

         if (hero.tileX < this.tileX + 1 && hero.tileX > this.tileX - 1 && hero.tileY - this.tileY < 2 && hero.tileY - this.tileY > 0 && this.decisionArg < 8) {
            this.subState = 2;
         }

         switch(this.facing) {
         case 1:
            this.y -= this.dy;
            this.x += 0;
            --this.walkSteps;
            this.setAction(0, false, true);
            if (this.walkSteps == 0) {
               this.needsDecision = true;
               this.subState = 0;
               return;
            }
            break;
         case 2:
            this.y += this.dy;
            this.x += 0;
            ++this.walkSteps;
            this.setAction(1, false, true);
            if (this.walkSteps == 20) {
               this.facing = 1;
               return;
            }
            break;
         case 4:
            this.y += 0;
            this.x -= this.dx;
            // bossD's sideways walks measure walkSteps against x 175.
            if (this.x < 175) {
               ++this.walkSteps;
            } else {
               --this.walkSteps;
            }

            this.setAction(2, false, true);
            if (this.walkSteps == 20) {
               this.facing = 8;
            }

            if (this.walkSteps == 0) {
               this.needsDecision = true;
               this.subState = 0;
               return;
            }
            break;
         case 8:
            this.y += 0;
            this.x += this.dx;
            if (this.x > 175) {
               ++this.walkSteps;
            } else {
               --this.walkSteps;
            }

            this.setAction(3, false, true);
            if (this.walkSteps == 20) {
               this.facing = 4;
            }

            if (this.walkSteps == 0) {
               this.needsDecision = true;
               this.subState = 0;
               return;
            }
            break;
         default:
            return;
         }
         break;
      case 2:
         this.setAction(4, false, false);
         if (this.getSubAction() == 1 && this.getSubPhase() == 0) {
            this.y += 20;
         }

         if (this.animDone) {
            if (this.walkSteps != 0) {
               this.subState = 1;
            } else {
               this.subState = 0;
            }

            this.y -= 20;
            return;
         }
         break;
      case 3:
         if (this.animDone) {
            if (this.walkSteps != 0) {
               this.subState = 1;
               return;
            }

            this.subState = 0;
            return;
         }
         break;
      case 4:
         this.setAction(7, false, false);
         if (this.animDone) {
            this.suspend();
            GameCanvas.killCount++;
            GameCanvas.actorList.remove(this);
         }
         break;
      case 6:
         this.setAction(5, false, false);
         if (this.animDone) {
            this.subState = 0;
         }

         // Both casts play action 5 and return to idle when it ends.
         switch(this.branch) {
         case 1:
            // The bomb leaves at sub-action 3, phase 0, and only while the hero is more than 24
            // pixels from the top and left edges.
            if (this.bombsOut < this.bombLimit && this.getSubAction() == 3 && this.getSubPhase() == 0 && hero.x > 24 && hero.y > 24) {
               this.setAction(5, false, false);
               this.dropBomb(this.tileX, this.tileY, bossD);
               ++this.bombsOut;
               break states;
            }
            break;
         case 2:
            // The three parts appear at fixed offsets from the hero at sub-action 2, phase 2.
            if (this.getSubAction() == 2 && this.getSubPhase() == 2) {
               bossPartA = GameCanvas.createActor(39, 0, null, true);
               ++bossPartA.level;
               bossPartB = GameCanvas.createActor(39, 0, null, true);
               ++bossPartB.level;
               bossPartC = GameCanvas.createActor(39, 0, null, true);
               ++bossPartC.level;
               bossPartA.x = hero.x - 7;
               bossPartA.y = hero.y - 7;
               bossPartB.x = hero.x - 35;
               bossPartB.y = hero.y - 27;
               bossPartC.x = hero.x - 4;
               bossPartC.y = hero.y - 38;
            }
            break;
         default:
            break;
         }

         return;
      case 8:
         this.dy = 0;
         this.dx = 0;
         this.x += this.dx;
         this.y += this.dy;
         switch(this.facing) {
         case 1:
            this.setAction(0, false, true);
            break;
         case 2:
            this.setAction(1, false, true);
            break;
         case 4:
            this.setAction(2, false, true);
            break;
         case 8:
            this.setAction(3, false, true);
            break;
         default:
            break;
         }

         if (this.tick >= 200 && this.animDone) {
            if (this.walkSteps != 0) {
               this.subState = 1;
               return;
            }

            this.subState = 0;
            return;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Type 39 summoned part. At tick 50 it retires all three parts and lets bossD summon again.
    */
   private void updateSummon() {
      if (this.tick == 50) {
         bossPartA.suspend();
         bossPartB.suspend();
         bossPartC.suspend();
         bossReady = true;
      }

   }

   /**
    * bossE's turn. It wanders or chases to bomb, fires a shot along a row or column, bursts blasts
    * around itself when the hero is close, and loses lives through bubbles like a brute. When the
    * hero has no lives left it enters subState 9.
    */
   private void updateBossE() {
      ++bossCooldown;
      this.checkPickup(this.tileX, this.tileY);
      if (lives == 0) {
         this.subState = 9;
      }

      this.blockNeighbours();
      this.dy = 5;
      this.dx = 5;
      this.bombLimit = 1;
      // While needsDecision holds, decisionArg is rerolled every frame, giving a wandering bossE a
      // new chance each frame to chase, burst or shoot.
      if (this.needsDecision) {
         this.decision = GameCanvas.randomInt(0, 60);
         this.decisionArg = GameCanvas.randomInt(0, 999);
      }

      if (this.hp <= 0 && this.subState != 7 && this.subState != 4) {
         this.subState = 7;
         this.tick = 0;
         this.setFlag(16, true);
         Actor trap;
         (trap = GameCanvas.createActor(11, 0, bossE, true)).x = this.x;
         trap.y = this.y;
      }

      switch(this.subState) {
      case 1:
         // decisionArg below 10 starts a chase to bomb and stops the rerolls until chaseTo asks
         // for a new decision.
         if (this.decisionArg < 10) {
            this.needsDecision = false;
            this.chaseTo(hero.x, hero.y, true);
         } else {
            this.updateWander();
         }

         // The burst needs the hero within one cell on both axes, decisionArg below 600 and more
         // than 300 frames since the last burst.
         if (hero.tileX < this.tileX + 2 && hero.tileX > this.tileX - 2 && hero.tileY - this.tileY < 2 && hero.tileY - this.tileY > -2 && this.decisionArg < 600 && bossCooldown > 300) {
            this.subState = 2;
            this.branch = 2;
         }

         if (shotReady) {
            // A shot needs the hero in the same row or column within four cells and decisionArg
            // from 11 to 199. The boss turns toward the hero, and the later checks override the
            // earlier ones.
            if (hero.tileX - this.tileX < 5 && hero.tileX - this.tileX > 0 && hero.tileY == this.tileY && this.decisionArg > 10 && this.decisionArg < 200) {
               this.subState = 2;
               this.branch = 1;
               this.facing = 8;
            }

            if (hero.tileX - this.tileX > -5 && hero.tileX - this.tileX < 0 && hero.tileY == this.tileY && this.decisionArg > 10 && this.decisionArg < 200) {
               this.subState = 2;
               this.branch = 1;
               this.facing = 4;
            }

            if (hero.tileY - this.tileY < 5 && hero.tileY - this.tileY > 0 && hero.tileX == this.tileX && this.decisionArg > 10 && this.decisionArg < 200) {
               this.subState = 2;
               this.branch = 1;
               this.facing = 2;
            }

            if (hero.tileY - this.tileY > -5 && hero.tileY - this.tileY < 0 && hero.tileX == this.tileX && this.decisionArg > 10 && this.decisionArg < 200) {
               this.subState = 2;
               this.branch = 1;
               this.facing = 1;
               return;
            }
         }
         break;
      case 2:
         switch(this.branch) {
         case 1:
            {
               // The shot leaves at sub-action 2, phase 0. Its action follows the direction (0
               // right, 1 left, 2 down, 3 up), and shotReady keeps a single shot in flight.
               if (this.getSubAction() == 2 && this.getSubPhase() == 0 && shotReady) {
                  Actor shot;
                  switch(this.facing) {
                  case 1:
                     shotDir = 1;
                     shot = GameCanvas.createActor(40, 3, null, true);
                     this.setAction(0, false, false);
                     break;
                  case 2:
                     shotDir = 2;
                     shot = GameCanvas.createActor(40, 2, null, true);
                     this.setAction(1, false, false);
                     break;
                  case 4:
                     shotDir = 4;
                     shot = GameCanvas.createActor(40, 1, null, true);
                     this.setAction(2, false, false);
                     break;
                  case 8:
                     shotDir = 8;
                     shot = GameCanvas.createActor(40, 0, null, true);
                     this.setAction(3, false, false);
                     break;
                  default:
                     shotDir = 1;
                     shot = GameCanvas.createActor(40, 3, null, true);
                     this.setAction(0, false, false);
                     break;
                  }

                  int[] pos = tileToPixel(this.tileX, this.tileY, true);
                  shot.x = pos[0];
                  shot.y = pos[1];
                  shotStartX = this.x;
                  shotStartY = this.y;
                  shotReady = false;
               }

               if (this.animDone) {
                  this.subState = 1;
                  return;
               }

               return;
            }
         case 2:
            switch(this.facing) {
            case 1:
               this.setAction(8, false, false);
               break;
            case 2:
               this.setAction(9, false, false);
               break;
            case 4:
               this.setAction(10, false, false);
               break;
            case 8:
               this.setAction(11, false, false);
               break;
            default:
               this.setAction(8, false, false);
               break;
            }

            // At sub-action 2, phase 4 nine type 41 blasts are created and the cooldown restarts.
            if (this.getSubAction() == 2 && this.getSubPhase() == 4) {
               bossCooldown = 0;
               Actor[] blasts = new Actor[9];

               for(int idx = 0; idx < 9; ++idx) {
                  blasts[idx] = GameCanvas.createActor(41, 0, null, true);
               }

               // Place the blasts on the eight tiles surrounding the boss.
               for(int row = this.tileY - 1; row < this.tileY + 2; ++row) {
                  for(int col = this.tileX - 1; col < this.tileX + 2; ++col) {
                     ++burstIndex;
                     // burstIndex counts every cell of the 3 by 3 block in row order, so each
                     // blast keeps the slot of its cell. The centre blast and those off the map
                     // keep the position createActor gave them.
                     if (row >= 2 && row < GameCanvas.mapRows[0] && col >= 0 && col < GameCanvas.mapCols[0] && (row != this.tileY || col != this.tileX)) {
                        int[] pos = tileToPixel(col, row, true);
                        blasts[burstIndex - 1].x = pos[0];
                        blasts[burstIndex - 1].y = pos[1];
                     }
                  }
               }

               burstIndex = 0;
            }

            // When the burst animation ends, the break leads to wandering with a new decision.
            if (this.animDone) {
               break;
            }

            return;
         case 3:
            if (globalPhase != 4 && globalPhase != 3 && !this.hasBombOut) {
               ++this.bombsOut;
               this.dropBomb(this.curTileX, this.curTileY, this);
            }
            break;
         default:
            return;
         }

         this.subState = 1;
         this.needsDecision = true;
         return;
      case 3:
         if (this.animDone) {
            if (this.walkSteps != 0) {
               this.subState = 1;
               return;
            }

            this.subState = 0;
            return;
         }
         break;
      case 4:
         this.setAction(12, false, false);
         if (this.animDone) {
            --this.lifeCount;
            if (this.lifeCount != 0) {
               this.hp = 100;
               this.subState = 1;
               this.setAction(5, false, true);
            }

            if (this.lifeCount == 0) {
               GameCanvas.killCount++;
               GameCanvas.actorList.remove(this);
               this.suspend();

               // bossE's final death sends every actorList member into its death state.
               for(int idx = 0; idx < GameCanvas.actorList.size; ++idx) {
                  ((Actor)GameCanvas.actorList.get(idx)).aiState = 5;
               }
            }
         }
         break;
      case 7:
         return;
      case 8:
         this.dy = 0;
         this.dx = 0;
         this.x += this.dx;
         this.y += this.dy;
         switch(this.facing) {
         case 1:
            this.setAction(0, false, true);
            break;
         case 2:
            this.setAction(1, false, true);
            break;
         case 4:
            this.setAction(2, false, true);
            break;
         case 8:
            this.setAction(3, false, true);
            break;
         default:
            break;
         }

         if (this.tick >= 200) {
            this.subState = 1;
            return;
         }
         break;
      case 9:
         // After the hero's last life bossE loops action 13.
         this.setAction(13, false, true);
         break;
      default:
         break;
      }

   }

   /**
    * Type 41 blast. Overlapping the hero kills it unless the hero is attacking or shielded, and
    * the blast lasts 10 ticks.
    */
   private void updateAreaBlast() {
      if (this.overlaps(this.getHitBox(this.hasFlag(1)), hero.getBodyBox(hero.hasFlag(1))) && globalPhase != 6 && globalPhase != 5) {
         hero.setAction(12, false, false);
         globalPhase = 4;
      }

      if (this.tick == 10) {
         this.suspend();
      }

   }

   /**
    * Type 40 shot. It moves 12 pixels a frame in shotDir and expires 108 pixels from where the
    * boss stood, about 9 frames. Hitting the hero retires it and kills the hero unless attacking
    * or shielded.
    */
   private void updateProjectile() {
      if (this.overlaps(this.getHitBox(this.hasFlag(1)), hero.getBodyBox(hero.hasFlag(1)))) {
         this.suspend();
         shotReady = true;
         if (globalPhase != 6 && globalPhase != 5) {
            hero.setAction(12, false, false);
            globalPhase = 4;
         }
      }

      switch(shotDir) {
      case 1:
         this.y -= 12;
         if (shotStartY - this.y >= 108) {
            this.suspend();
            shotReady = true;
            return;
         }
         break;
      case 2:
         this.y += 12;
         if (this.y - shotStartY >= 108) {
            this.suspend();
            shotReady = true;
            return;
         }
         break;
      case 4:
         this.x -= 12;
         if (shotStartX - this.x >= 108) {
            this.suspend();
            shotReady = true;
            return;
         }
         break;
      case 8:
         this.x += 12;
         if (this.x - shotStartX >= 108) {
            this.suspend();
            shotReady = true;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Per-type setup after load. For ordinary enemy types settings holds five values. [0] is
    * movement: 0 horizontal patrol, 1 vertical patrol, 2 and 3 wander with moveKind 2 or 1, 4
    * walkKind 3. [1] is the starting facing, [2] equal to 1 enables chasing, [3] is speed, [4] is
    * lootValue.
    */
   public final void init() {
      // Tile position is computed from the loaded x and y before any registration.
      this.tileX = this.x / GameCanvas.tileW[0];
      this.tileY = this.y / GameCanvas.tileH[0];
      this.triggered = false;
      this.scriptLine = 0;

      // The first matching script id gives scriptIndex. Without a match it stays -1, and
      // startScript ignores -1.
      for(int idx = 0; idx < GameCanvas.scriptIds.length; ++idx) {
         if (GameCanvas.scriptIds[idx] == this.id) {
            this.scriptIndex = idx;
            break;
         }
      }

      switch(this.typeId) {
      case 8:
      case 13:
      case 16:
      case 17:
      case 24:
      case 25:
      case 26:
      case 27:
      case 28:
      case 29:
      case 30:
      case 31:
         spawnList.add(this);
         this.speed = this.settings[3];
         this.lootValue = this.settings[4];
         this.isActor = true;
         this.aiState = 2;
         GameCanvas.actorList.add(this);
         // settings[0] chooses the movement style, as listed above.
         if (this.settings[0] == 3) {
            this.walkKind = 2;
            this.moveKind = 1;
         } else if (this.settings[0] == 2) {
            this.walkKind = 2;
            this.moveKind = 2;
         }

         if (this.settings[0] == 0) {
            this.walkKind = 1;
            this.patrolAxis = 1;
         } else if (this.settings[0] == 1) {
            this.walkKind = 1;
            this.patrolAxis = 2;
         }

         if (this.settings[0] == 4) {
            this.walkKind = 3;
            this.moveKind = 1;
         }

         if (this.settings[1] == 1) {
            this.facing = 1;
         } else if (this.settings[1] == 2) {
            this.facing = 2;
         } else if (this.settings[1] == 4) {
            this.facing = 4;
         } else if (this.settings[1] == 8) {
            this.facing = 8;
         }

         if (this.settings[2] == 1) {
            this.chases = true;
            return;
         }

         this.chases = false;
         return;
      case 9:
         // The hero has no tile type of its own, so it blocks nothing.
         this.makeHero();
         this.tileType = 0;
         return;
      case 14:
         // bossA blasts three cells and may have two bombs out.
         this.blastRange = 3;
         this.bombLimit = 2;
         bossA = this;
         this.isActor = true;
         bossList.add(bossA);
         spawnList.add(bossA);
         GameCanvas.actorList.add(this);
         return;
      case 21:
         this.allySpeed = 2;
         this.retries = 99;
         allyA = this;
         spawnList.add(allyA);
         this.allyState = 1;
         return;
      case 22:
         this.retries = 99;
         this.allySpeed = 3;
         allyC = this;
         spawnList.add(allyC);
         // allyC has no allyState set here; updateAlly starts it at wandering on its first call.
         return;
      case 23:
         this.retries = 6;
         this.allySpeed = 3;
         allyB = this;
         spawnList.add(allyB);
         this.allyState = 1;
         return;
      case 33:
         bossB = this;
         this.isActor = true;
         this.subState = 5;
         bossList.add(bossB);
         spawnList.add(bossB);
         GameCanvas.actorList.add(this);
         return;
      case 34:
         bossC = this;
         this.isActor = true;
         this.subState = 5;
         bossList.add(bossC);
         GameCanvas.actorList.add(this);
         spawnList.add(bossC);
         return;
      case 35:
         // bossD blasts four cells and starts at 200 hp, the value its health bar is scaled to.
         this.blastRange = 4;
         bossD = this;
         this.isActor = true;
         this.hp = 200;
         bossList.add(bossD);
         spawnList.add(bossD);
         GameCanvas.actorList.add(this);
         return;
      case 36:
         bossE = this;
         this.isActor = true;
         this.subState = 1;
         bossList.add(bossE);
         spawnList.add(bossE);
         GameCanvas.actorList.add(this);
         break;
      default:
         break;
      }

   }

   /**
    * After a scripted move, picks the standing action for the move's action (moveDir 4 to 7). The
    * hero maps them to 0 to 3 in order, types 21 and 23 to 3, 0, 1, 2, and type 22 to 3, 2, 0, 1.
    * Other types keep the walk action.
    */
   private void faceAfterMove() {
      states:
      switch(this.typeId) {
      case 9:
         switch(this.moveDir) {
         case 4:
            this.setAction(0, false, true);
            break states;
         case 5:
            this.setAction(1, false, true);
            break states;
         case 6:
            this.setAction(2, false, true);
            break states;
         case 7:
            this.setAction(3, false, true);
            break;
         default:
            break;
         }

         return;
      case 21:
         switch(this.moveDir) {
         case 4:
            this.setAction(3, false, true);
            break;
         case 5:
            this.setAction(0, false, true);
            break states;
         case 6:
            this.setAction(1, false, true);
            break states;
         case 7:
            this.setAction(2, false, true);
            break states;
         default:
            break;
         }

         return;
      case 22:
         switch(this.moveDir) {
         case 4:
            this.setAction(3, false, true);
            break;
         case 5:
            this.setAction(2, false, true);
            return;
         case 6:
            this.setAction(0, false, true);
            return;
         case 7:
            this.setAction(1, false, true);
            return;
         default:
            break;
         }
         break;
      case 23:
         switch(this.moveDir) {
         case 4:
            this.setAction(3, false, true);
            break;
         case 5:
            this.setAction(0, false, true);
            break states;
         case 6:
            this.setAction(1, false, true);
            break states;
         case 7:
            this.setAction(2, false, true);
            break states;
         default:
            break;
         }

         return;
      default:
         break;
      }

   }

   public final void update() {
      // Nothing runs while the canvas is suspended or the actor has bit 64.
      if (!GameCanvas.getInstance().suspended && !this.hasFlag(64)) {
         // A scripted move heads for (targetX, targetY) along baseY. Each frame it covers
         // 1/stepsLeft of the remaining gap, with stepsLeft = distance / moveDiv and at least 1,
         // so the speed stays near moveDiv pixels per frame. Example: a distance of 100 with
         // moveDiv 10 moves 10 px a frame and arrives in 10 frames.
         if (this.moving) {
            int distX = Math.abs(this.targetX - this.x);
            int distY = Math.abs(this.targetY - this.baseY);
            if (distX <= 0 && distY <= 0) {
               this.moving = false;
               this.faceAfterMove();
               if (this.pendingCallback != -1) {
                  // The waiting script moves on by one line and runs it on its next check.
                  GameCanvas.actorsById[this.pendingCallback].skipLine();
                  this.pendingCallback = -1;
               }
            } else {
               if (this.stepCount == 0) {
                  this.setAnim(this.moveDir, true);
                  // Facing follows only the horizontal part of the move, and bit 1 flips the
                  // sprite for leftward moves.
                  this.facing = this.targetX - this.x < 0 ? 4 : 8;
                  this.setFlag(1, this.facing == 4);
                  this.stepCount = 1;
               }

               int stepsLeft = 1;

               // A moveDiv of 0 throws here, and a distance below moveDiv gives 0. Either way
               // stepsLeft is 1 and the last step covers the whole gap.
               try {
                  stepsLeft = Math.max(1, MathUtil.distance(distX, distY) / this.moveDiv);
               } catch (Exception ignored) {
               }

               // Example: stepsLeft 3 with a 30-pixel gap moves 10 pixels this frame, leaving 20
               // for the next frame's recomputation.
               if (stepsLeft > 0) {
                  this.x += (this.targetX - this.x) / stepsLeft;
                  this.baseY += (this.targetY - this.baseY) / stepsLeft;
                  this.y = this.baseY;
               }
            }

            this.dx = 0;
            // A held actor (bit 8) still runs its script and animates during the move, but skips
            // its type routine.
            if (this.hasFlag(8)) {
               this.checkScriptTrigger();
               ++this.tick;
               this.updateFrame();
               return;
            }
         }

         // The animation advances before the type routine, so animDone checks there see this
         // frame's result.
         this.updateFrame();
         // Held actors animate but neither run their script nor act.
         if (this.hasFlag(8)) {
            return;
         }

         this.checkScriptTrigger();
         // heroRange follows heroReach every frame unless skipSave is set.
         if (!skipSave) {
            heroRange = heroReach;
         }

         this.tileX = this.x / GameCanvas.tileW[0];
         this.tileY = this.y / GameCanvas.tileH[0];
         switch(this.typeId) {
         // Bombs (action 0) and flames (any other action) return early after advancing their own
         // tick, so they skip the shared increment at the end.
         case 5:
            if (bombsTicking) {
               switch(this.getAction()) {
               case 0:
                  this.updateBomb();
                  ++this.tick;
                  return;
               default:
                  this.updateFlame();
                  ++this.tick;
                  return;
               }
            }

            // While bombs are stopped, this decrement cancels the increment below and holds their
            // tick.
            --this.tick;
            break;
         case 6:
         case 15:
         case 19:
         case 37:
         case 38:
            this.updateBlock();
            break;
         case 7:
            this.updatePickup();
            break;
         case 8:
         case 13:
         case 16:
         case 17:
         case 24:
         case 25:
         case 26:
         case 27:
         case 28:
         case 29:
         case 30:
         case 31:
            this.updateEnemy();
            break;
         case 9:
            ++holdTicks;
            this.updateHero();
            break;
         case 10:
            this.updateDebris();
            break;
         case 11:
            if (effectsOn) {
               this.updateBubble();
            }
            break;
         case 14:
            this.updateBossA();
            break;
         case 18:
            this.updateFollower();
            break;
         case 21:
         case 22:
         case 23:
            // Allies wait until their tick passes 2 before acting.
            if (this.tick > 2) {
               this.updateAlly();
            }
            break;
         case 33:
         case 34:
            this.updateBrute();
            break;
         case 35:
            this.updateBossD();
            break;
         case 36:
            this.updateBossE();
            break;
         case 39:
            this.updateSummon();
            break;
         case 40:
            this.updateProjectile();
            break;
         case 41:
            this.updateAreaBlast();
            break;
         default:
            break;
         }

         ++this.tick;
      }
   }

   /**
    * Starts the script at index from its first line. A negative index leaves everything unchanged.
    */
   private void startScript(int index) {
      if (index < 0) {
         return;
      }

      this.scriptRunning = true;
      this.scriptIndex = index;
      this.scriptLine = 0;
      this.scriptWaiting = false;
   }

   /**
    * Moves on one line without running it, for callbacks such as a finished scripted move. The
    * last entry of a script is never run: reaching length - 1 returns to the calling script, or
    * ends.
    */
   public final void skipLine() {
      this.scriptWaiting = false;
      ++this.scriptLine;
      if (this.scriptLine < GameCanvas.scripts[this.scriptIndex].length - 1) {
         return;
      }

      this.popScript();
   }

   /**
    * Resumes the calling script at its saved line, which runs on the next check. With no caller
    * left, the script stops, and scriptWaiting keeps runCommand idle until the next start.
    */
   private void popScript() {
      if (!this.scriptStack.empty()) {
         int[] frame = (int[])this.scriptStack.pop();
         this.startScript(frame[0]);
         this.scriptLine = frame[1];
         return;
      }

      this.scriptRunning = false;
      this.scriptWaiting = true;
   }

   /**
    * Starts the script when its trigger fires, then runs the current line unless a dialog is open.
    * Type 0 actors start on their own when not held. Others start when the hero's (x, baseY)
    * enters the trigger box, once per entry.
    */
   private void checkScriptTrigger() {
      if (!this.scriptRunning) {
         if (this.typeId == 0) {
            if (!this.hasFlag(8) && !this.scriptRunning) {
               this.startScript(this.scriptIndex);
            }
         } else if (this.containsPoint(hero.x, hero.baseY, this.getTriggerBox()) && !this.triggered) {
            this.triggered = true;
            this.startScript(this.scriptIndex);
         } else if (this.triggered && !this.containsPoint(hero.x, hero.baseY, this.getTriggerBox())) {
            this.triggered = false;
         }
      }

      if (!this.scriptRunning) {
         return;
      }

      if (GameCanvas.getInstance().dialogOpen) {
         return;
      }

      this.runCommand(GameCanvas.scripts[this.scriptIndex][this.scriptLine]);
   }

   // Executes one script command; cmd[0] is the opcode.
   private void runCommand(short[] cmd) {
      // A waiting script resumes only through a callback.
      if (this.scriptWaiting) {
         return;
      }

      // Commands that finish call advanceScript, which runs the next command in the same frame, so
      // a run of instant commands completes at once. Waiting commands return and retry next frame,
      // or set scriptWaiting and wait for a callback.
      switch(cmd[0]) {
      case -1:
         this.advanceScript();
         return;
      case 0:
         // scriptDelay counts up from 0, so the wait passes on frame cmd[1] + 1. Example: cmd[1] 2
         // advances on the third frame.
         if (this.scriptDelay++ >= cmd[1]) {
            this.scriptDelay = 0;
            this.advanceScript();
            return;
         }

         return;
      case 1:
         // Waits for the key whose bit number is cmd[1].
         if (GameCanvas.isKeyPressed(1 << cmd[1])) {
            this.advanceScript();
            return;
         }

         return;
      case 2:
         {
            short varIdx = cmd[1];
            short op = cmd[2];
            switch(cmd[3]) {
            case 0:
               // cmd[3] 0 uses the constant cmd[4], and 1 uses the variable at cmd[5].
               GameCanvas.variables[varIdx] = calcOp(GameCanvas.variables[varIdx], op, cmd[4]);
               break;
            case 1:
               GameCanvas.variables[varIdx] = calcOp(GameCanvas.variables[varIdx], op, GameCanvas.variables[cmd[5]]);
               break;
            default:
               break;
            }

            this.advanceScript();
            return;
         }
      case 3:
         {
            boolean passed = false;
            short varIdx = cmd[1];
            short op = cmd[2];
            switch(cmd[3]) {
            case 0:
               passed = compareOp(GameCanvas.variables[varIdx], op, cmd[4]);
               break;
            case 1:
               passed = compareOp(GameCanvas.variables[varIdx], op, GameCanvas.variables[cmd[5]]);
               break;
            default:
               break;
            }

            if (passed) {
               this.advanceScript();
               return;
            }

            this.scriptLine = cmd[cmd.length - 1];
            this.advanceScript();
            return;
         }
      case 4:
         // Jumps the same way, continuing at line cmd[1] + 1.
         this.scriptLine = cmd[1];
         this.advanceScript();
         return;
      case 5:
         this.advanceScript();
         return;
      case 6:
         this.advanceScript();
         return;
      case 7:
         this.scriptLine = cmd[1];
         this.advanceScript();
         return;
      case 8:
         this.scriptLine = cmd[1];
         this.advanceScript();
         return;
      case 9:
         this.popScript();
         return;
      case 10:
         for(int idx = 0; idx < GameCanvas.scriptIds.length; ++idx) {
            if (GameCanvas.scriptIds[idx] == cmd[1]) {
               // The caller resumes at the line after this call.
               this.scriptStack.push(new int[]{this.scriptIndex, this.scriptLine + 1});
               this.scriptIndex = idx;
               break;
            }
         }

         if (this.scriptIndex >= 0) {
            this.startScript(this.scriptIndex);
            return;
         }

         return;
      case 11:
         // A title of -1 shows no title. The script waits until the dialog calls back.
         GameCanvas.showMessage(GameCanvas.getInstance(), cmd[1] == -1 ? null : GameCanvas.texts[cmd[1]], GameCanvas.texts[cmd[2]], cmd[3], cmd[4] == 1, this, null);
         this.scriptWaiting = true;
         return;
      case 13:
         this.scriptWaiting = true;
         GameCanvas.showQuestion(GameCanvas.getInstance(), "提示", "确认吗?", cmd[1], 0, false, this, null);
         return;
      case 15:
         {
            this.scriptWaiting = true;
            ObjList lines = new ObjList();

            // Every text id between cmd[1] and the second last entry becomes an option, skipping
            // -1. cmd[7] is passed to the menu.
            for(int idx = 1; idx < cmd.length - 1; ++idx) {
               if (cmd[idx] != -1) {
                  lines.add(GameCanvas.texts[cmd[idx]]);
               }
            }

            String[] options = new String[lines.size];
            lines.copyInto(options);
            GameCanvas.showMenu(GameCanvas.getInstance(), options, cmd[7], this);
            return;
         }
      case 21:
         GameCanvas.getInstance().setScreen(12, 7, null);
         this.advanceScript();
         return;
      case 22:
         GameCanvas.showNotice(GameCanvas.getInstance(), " ", this);
         this.scriptWaiting = true;
         return;
      case 25:
         {
            this.scriptWaiting = true;
            Actor preview;
            if (cmd[1] != -1) {
               // The preview actor is built with id -1, so it is not in actorsById.
               preview = new Actor().spawn(-1, cmd[1], 0, 0);
            } else {
               preview = null;
            }

            ObjList lines;
            (lines = new ObjList()).add("");

            for(int idx = 2; idx <= 11; ++idx) {
               if (cmd[idx] != -1) {
                  lines.add(GameCanvas.texts[cmd[idx]]);
               }
            }

            String[] options = new String[lines.size];
            lines.copyInto(options);
            GameCanvas.showChoice(GameCanvas.getInstance(), options, preview, cmd[14], cmd[13] == 1, this, null);
            return;
         }
      case 26:
         this.scriptWaiting = true;
         GameCanvas.showPrompt(GameCanvas.getInstance(), GameCanvas.texts[cmd[1]], cmd[2], cmd[3], this, null);
         return;
      case 27:
         if (GameCanvas.getInstance().getActiveMenu() != null) {
            GameCanvas.getInstance().getActiveMenu().close();
         }

         this.advanceScript();
         return;
      case 33:
         // Holds actor cmd[1], stopping its type routine and script; command 34 releases it.
         GameCanvas.actorsById[cmd[1]].setFlag(8, true);
         this.advanceScript();
         return;
      case 34:
         GameCanvas.actorsById[cmd[1]].setFlag(8, false);
         this.advanceScript();
         return;
      case 35:
         GameCanvas.actorsById[cmd[1]].setAction(cmd[2], true, true);
         this.advanceScript();
         return;
      case 36:
         {
            Actor other;
            (other = GameCanvas.actorsById[cmd[1]]).x = cmd[2];
            other.y = cmd[3];
            other.tileX = other.x / GameCanvas.tileW[0];
            other.tileY = other.y / GameCanvas.tileH[0];
            other.baseY = other.y;
            this.advanceScript();
            return;
         }
      case 37:
         GameCanvas.actorsById[cmd[1]].setFlag(1 << cmd[2], cmd[3] == 1);
         this.advanceScript();
         return;
      case 38:
         {
            // Spawns a type cmd[2] actor at (cmd[3], cmd[4]), optionally parented to actor cmd[1],
            // then activates it through resetAction.
            Actor spawned = GameCanvas.createActor(cmd[2], 0, null, true);
            if (cmd[1] != -1) {
               spawned.parent = GameCanvas.actorsById[cmd[1]];
            }

            spawned.x = cmd[3];
            spawned.y = cmd[4];
            spawned.baseY = spawned.y;
            spawned.resetAction();
            this.advanceScript();
            return;
         }
      case 39:
         // Stores 1 in variable cmd[3] when actor cmd[1] has the flag bit cmd[2], otherwise 0.
         GameCanvas.variables[cmd[3]] = 0;
         if (GameCanvas.actorsById[cmd[1]].hasFlag(1 << cmd[2])) {
            GameCanvas.variables[cmd[3]] = 1;
         }

         this.advanceScript();
         return;
      case 40:
         {
            Actor mover;
            (mover = GameCanvas.actorsById[cmd[1]]).targetX = cmd[4];
            mover.targetY = cmd[5];
            mover.moving = true;
            mover.moveDiv = (byte)cmd[3];
            mover.moveDir = (byte)cmd[2];
            mover.stepCount = 0;
            // With cmd[6] 1 the script waits, and the mover calls skipLine on this actor's id when
            // it arrives.
            if (cmd[6] == 1) {
               this.scriptWaiting = true;
               mover.pendingCallback = this.id;
               return;
            }

            this.advanceScript();
            return;
         }
      case 41:
         {
            Actor other;
            (other = GameCanvas.actorsById[cmd[1]]).resetAction();
            other.setFlag(8, cmd[2] == 1);
            this.advanceScript();
            return;
         }
      case 43:
         try {
            // The player for sound cmd[1] is rewound before it is played.
            if (GameCanvas.players != null && GameCanvas.players[cmd[1]] != null) {
               GameCanvas.players[cmd[1]].setMediaTime(0L);
            }
         } catch (MediaException ex) {
            ex.printStackTrace();
         }

         GameCanvas.playSound(cmd[1], cmd[2]);
         break;
      case 44:
         GameCanvas.stopSound();
         break;
      case 45:
         GameCanvas.resumeSound();
         break;
      case 46:
         this.scriptWaiting = true;
         GameCanvas.openShop(this);
         return;
      case 47:
         this.scriptWaiting = true;
         GameCanvas.openMap(this);
         return;
      case 48:
         changeStage(cmd[3], cmd[4], cmd[5], cmd[6], cmd[7] == 1);
         this.advanceScript();
         return;
      case 50:
         if (cmd[2] == 0) {
            // The camera follows actor cmd[1], or the hero when that slot is empty. cmd[2] 0
            // passes true to the camera setters, and any other value false.
            GameCanvas.cameraTarget = GameCanvas.actorsById[cmd[1]];
            if (GameCanvas.cameraTarget == null) {
               GameCanvas.cameraTarget = hero;
            }

            GameCanvas.setCameraX(GameCanvas.cameraTarget.x, 0, 0, true);
            GameCanvas.setCameraY(GameCanvas.cameraTarget.y, 0, 0, true);
            GameCanvas.updateCamera();
            break;
         }

         GameCanvas.cameraTarget = GameCanvas.actorsById[cmd[1]];
         if (GameCanvas.cameraTarget == null) {
            GameCanvas.cameraTarget = hero;
         }

         GameCanvas.setCameraX(GameCanvas.cameraTarget.x, 0, 0, false);
         GameCanvas.setCameraY(GameCanvas.cameraTarget.y, 0, 0, false);
         GameCanvas.updateCamera();
         break;
      case 51:
         {
            int doneCount = 0;
            int total = 0;
            // The result goes into the variable named by the last entry. It becomes 1 when every
            // listed actor (ids other than -1 that exist) has bit 4, which includes the case of
            // none listed.
            GameCanvas.variables[cmd[cmd.length - 1]] = 0;

            for(int idx = 1; idx <= cmd.length - 2; ++idx) {
               Actor other;
               if (cmd[idx] != -1 && (other = GameCanvas.actorsById[cmd[idx]]) != null) {
                  ++total;
                  if (other.hasFlag(4)) {
                     ++doneCount;
                  }
               }
            }

            if (total == doneCount) {
               GameCanvas.variables[cmd[cmd.length - 1]] = 1;
            }

            this.advanceScript();
            return;
         }
      case 52:
         GameCanvas.variables[cmd[1]] = (short)(GameCanvas.stageCleared ? 1 : 0);
         break;
      case 54:
         for(int idx = 0; idx < GameCanvas.actorList.size; ++idx) {
            ((Actor)GameCanvas.actorList.get(idx)).setFlag(8, true);
         }

         this.advanceScript();
         return;
      case 55:
         for(int idx = 0; idx < GameCanvas.actorList.size; ++idx) {
            ((Actor)GameCanvas.actorList.get(idx)).setFlag(8, false);
         }

         this.advanceScript();
         return;
      case 63:
         GameCanvas.playEffect(cmd[1], cmd[2]);
         break;
      case 66:
         GameCanvas.variables[cmd[1]] = (short)(GameCanvas.timeBonus ? 1 : 0);
         break;
      case 67:
         GameCanvas.ratingShown = true;
         // The clear bonus is paid only when no breakable tiles are left standing.
         if (GameCanvas.openTiles == 0) {
            GameCanvas.score += GameCanvas.clearBonus;
         }

         GameCanvas.stageCleared = false;
         GameCanvas.getInstance().openRating(GameCanvas.getInstance(), "关卡评价", this);
         this.scriptWaiting = true;
         return;
      case 68:
         this.scriptWaiting = true;
         GameCanvas.ratingShown = true;
         GameCanvas.timeBonus = false;
         GameCanvas.getInstance().openRating(GameCanvas.getInstance(), "关卡评价", this);
         return;
      case 69:
         // Item names come from cmd[1], cmd[3] and cmd[5], skipping the value 8. Skill ids come
         // from cmd[2], cmd[4] and cmd[6], skipping 0.
         for(int idx = 0; idx < 6; idx += 2) {
            if (cmd[idx + 1] != 8) {
               GameCanvas.unlockedItems.put(GameCanvas.itemNames[cmd[idx + 1]], true);
            }
         }

         for(int idx = 1; idx < 7; idx += 2) {
            if (cmd[idx + 1] != 0) {
               GameCanvas.unlockedSkills.put(String.valueOf(cmd[idx + 1]), true);
            }
         }

         this.advanceScript();
         return;
      case 70:
         GameCanvas.clearBonus = cmd[1];
         break;
      case 71:
         {
            // Drops a bomb owned by the hero on the hero's cell.
            int[] pos = pixelToTile(hero.x, hero.y);
            this.curTileX = pos[0];
            this.curTileY = pos[1];
            this.dropBomb(this.curTileX, this.curTileY, hero);
            break;
         }
      case 72:
         // Every live bomb detonates on its next update.
         for(int idx = 0; idx < bombList.size; ++idx) {
            ((Actor)bombList.get(idx)).tileState = 3;
         }

         this.advanceScript();
         return;
      case 73:
         // The limits are read out of order: speed from cmd[1], reach from cmd[2], bomb allowance
         // from cmd[3].
         speedDropLimit = cmd[1];
         allowanceDropLimit = cmd[3];
         reachDropLimit = cmd[2];
         break;
      case 74:
         GameCanvas.unlockedAchievements.put(GameCanvas.achievementNames[cmd[1]], true);
         break;
      case 75:
         GameCanvas.gold += cmd[1];
         break;
      default:
         break;
      }

      // Reached by commands that break out of the switch and by unknown opcodes, which both simply
      // continue.
      this.advanceScript();
   }

   /**
    * Moves to the next line and runs it at once, recursing through runCommand until a command
    * waits or the script ends. Dialogs call it back to resume. As in skipLine, the last entry ends
    * the script without running.
    */
   public final void advanceScript() {
      this.scriptWaiting = false;
      ++this.scriptLine;
      if (this.scriptLine < GameCanvas.scripts[this.scriptIndex].length - 1) {
         this.runCommand(GameCanvas.scripts[this.scriptIndex][this.scriptLine]);
         return;
      }

      this.popScript();
   }

   /**
    * Comparison codes: 0 <, 1 <=, 2 >, 3 >=, 4 ==, 5 !=. Unknown codes fail.
    */
   private static boolean compareOp(int a, int op, int b) {
      switch(op) {
      case 0:
         if (a < b) {
            return true;
         } else {
            return false;
         }
      case 1:
         if (a <= b) {
            return true;
         } else {
            return false;
         }
      case 2:
         if (a > b) {
            return true;
         } else {
            return false;
         }
      case 3:
         if (a >= b) {
            return true;
         } else {
            return false;
         }
      case 4:
         if (a == b) {
            return true;
         } else {
            return false;
         }
      case 5:
         if (a != b) {
            return true;
         } else {
            return false;
         }
      default:
         return false;
      }
   }

   /**
    * Operation codes: 0 set to b, 1 and 6 add, 2 subtract, 3 multiply, 4 divide, 5 remainder, 7
    * abs(b), 8 and, 9 or, 10 xor, 11 not b, 12 and 13 shift left and right. Unknown codes keep a.
    * Division or remainder by zero throws ArithmeticException.
    */
   private static short calcOp(int a, int op, int b) {
      int result = a;
      switch(op) {
      case 0:
         result = b;
         break;
      case 1:
         result = a + b;
         break;
      case 2:
         result = a - b;
         break;
      case 3:
         result = a * b;
         break;
      case 4:
         result = a / b;
         break;
      case 5:
         result = a % b;
         break;
      case 6:
         result = a + b;
         break;
      case 7:
         result = Math.abs(b);
         break;
      case 8:
         result = a & b;
         break;
      case 9:
         result = a | b;
         break;
      case 10:
         result = a ^ b;
         break;
      case 11:
         result = ~b;
         break;
      case 12:
         result = a << b;
         break;
      case 13:
         result = a >> b;
         break;
      default:
         break;
      }

      // Only results above 32767 throw. Results below -32768 wrap in the cast, for example -40000
      // becomes 25536.
      if (result > 32767) {
         throw new NumberFormatException("script");
      } else {
         return (short)result;
      }
   }

   /**
    * Draws at the camera-relative position unless the actor has bit 16 or 64 or the sprite has
    * flag 1. It adds a ground shadow, the health bars of bossA and bossD, and the fuse seconds of
    * bombs in stage 1.
    */
   public final void draw(Graphics graphics) {
      if (!this.hasFlag(80) && (this.sprite.flags & 1) == 0) {
         int sx = this.x - GameCanvas.getCameraX();
         int sy = this.y - GameCanvas.getCameraY();
         if ((this.sprite.flags & 4) != 0 && this.y != this.baseY) {
            graphics.setColor(4736858);
            graphics.fillRoundRect(sx - 12, this.baseY - GameCanvas.getCameraY() - 5, 24, 5, 8, 8);
         }

         this.sprite.draw(graphics, this.frameData, sx, sy, this.animState[0], this.hasFlag(1), false);
         if (this.typeId == 14) {
            graphics.setColor(255, 0, 0);
            graphics.drawRect(sx - 40, sy - 80, 80, 5);
            // The bar is 80 pixels at full health. Example: bossD with 150 of 200 hp fills 60
            // pixels.
            graphics.fillRect(sx - 40, sy - 80, 80 * this.hp / 100, 5);
         }

         if (this.typeId == 35) {
            graphics.setColor(255, 0, 0);
            graphics.drawRect(sx - 40, sy - 60, 80, 5);
            graphics.fillRect(sx - 40, sy - 60, 80 * this.hp / 200, 5);
         }

         if (this.typeId == 5 && this.getAction() == 0 && stage == 1) {
            GameCanvas.drawText(graphics, String.valueOf(this.fuseSeconds), sx - 4, sy - 13, 0, 0, 1);
         }
      }

   }

   /**
    * Bits 4 and 64: update and draw stop, and script command 51 counts the actor as done.
    */
   public final void suspend() {
      this.setFlag(68, true);
   }

   /**
    * triggerBox comes from the record, offset by x and baseY. It shares boxOut with other callers.
    */
   private short[] getTriggerBox() {
      this.boxOut[0] = (short)(this.triggerBox[0] + this.x);
      this.boxOut[1] = (short)(this.triggerBox[1] + this.baseY);
      this.boxOut[2] = (short)(this.triggerBox[2] + this.x);
      this.boxOut[3] = (short)(this.triggerBox[3] + this.baseY);
      return this.boxOut;
   }

   /**
    * Boxes are {left, top, right, bottom}. Only this actor's hidden and frozen states are checked,
    * not the other actor's.
    */
   private boolean overlaps(short[] first, short[] second) {
      return this.rectsOverlapLocal(first[0], first[1], first[2], first[3], second[0], second[1], second[2], second[3]);
   }

   /**
    * Inclusive on all four edges. A hidden actor or a null box gives false.
    */
   private boolean containsPoint(int px, int py, short[] box) {
      if (!this.hidden && box != null && px <= box[2] && py <= box[3] && px >= box[0] && py >= box[1]) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Most state routines call this every frame with the same action. Without force that does
    * nothing, so the animation keeps running and animDone can become true. The non-short-circuit |
    * still evaluates the comparison when force is set.
    */
   public final void setAction(int action, boolean force, boolean loop) {
      if (force | action != this.animState[1]) {
         this.animState[1] = action;
         this.animState[3] = 0;
         this.animState[2] = 0;
         // The first frame is chosen at once, so boxes and drawing follow the new action before
         // the next advance.
         this.animState[0] = this.sprite.frameFor(this.animState[1], this.animState[2]);
         this.animDone = false;
         this.loopFlag = loop;
         this.skipFrame = true;
         // tileType is re-derived, since for blocks it depends on the action.
         this.setTileType(action);
      }

   }

   /**
    * The frame right after setAction is skipped once so the new first frame is shown before
    * advancing.
    */
   public final void updateFrame() {
      if (this.skipFrame) {
         this.skipFrame = false;
      } else {
         this.animDone = this.sprite.advance(this.animState, this.loopFlag);
      }

   }

   /**
    * Draws at an explicit screen position, skipping only hidden actors (bit 16).
    */
   public final void draw(Graphics graphics, int px, int py) {
      if (!this.hasFlag(16)) {
         this.sprite.draw(graphics, this.frameData, px, py, this.animState[0], this.hasFlag(1), false);
      }

   }

   public final void drawFrame(Graphics graphics, int px, int py, int action, int offsetId, boolean flipA, boolean flipB) {
      this.setAction(action, false, true);
      if (offsetId != 0) {
         // The measured offset packs x in the high 16 bits (sign kept by the shift) and y in the
         // low 16 bits. Example: 0x00030005 moves the draw point 3 left and 5 up.
         int offs = GameCanvas.measure(offsetId, 0, this.sprite.frameInfo[1 + action * 5] & 0xff, 1);
         px -= (offs & ~0xffff) >> 16;
         py -= offs & 0xffff;
      }

      this.draw(graphics, px, py);
   }

   public final int getAction() {
      return this.animState[1];
   }

   private int getSubAction() {
      return this.animState[2];
   }

   private int getSubPhase() {
      return this.animState[3];
   }

   /**
    * Hit box of the current frame from the sprite, shifted to the actor's position and mirrored
    * when flipped. The result lives in boxA and is overwritten by the next call.
    */
   private short[] getHitBox(boolean flipped) {
      int frame = this.animState[0];
      this.boxA[0] = (short)(this.sprite.boxValue(frame, 0, flipped) + this.x);
      this.boxA[1] = (short)(this.sprite.boxValue(frame, 1, flipped) + this.y);
      this.boxA[2] = (short)(this.sprite.boxValue(frame, 2, flipped) + this.x);
      this.boxA[3] = (short)(this.sprite.boxValue(frame, 3, flipped) + this.y);
      return this.boxA;
   }

   /**
    * Body box, computed the same way into boxB.
    */
   private short[] getBodyBox(boolean flipped) {
      int frame = this.animState[0];
      this.boxB[0] = (short)(this.sprite.bodyBoxValue(frame, 0, flipped) + this.x);
      this.boxB[1] = (short)(this.sprite.bodyBoxValue(frame, 1, flipped) + this.y);
      this.boxB[2] = (short)(this.sprite.bodyBoxValue(frame, 2, flipped) + this.x);
      this.boxB[3] = (short)(this.sprite.bodyBoxValue(frame, 3, flipped) + this.y);
      return this.boxB;
   }

   private boolean rectsOverlapLocal(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
      if (!this.hidden && !this.frozen) {
         // A box whose corners coincide (a single point) never overlaps. The strict tests mean
         // boxes that only touch at an edge do not overlap. Example: [0, 0, 10, 10] and [10, 0,
         // 20, 10] give false.
         if (x1 != x2 || y1 != y2) {
            if (x3 != x4 || y3 != y4) {
               if (x3 < x2 && y3 < y2 && x4 > x1 && y4 > y1) {
                  return true;
               }

               return false;
            }

            return false;
         }

         return false;
      }

      return false;
   }

   /**
    * Takes position and size. The edges are inclusive, so rectangles that only touch count as
    * intersecting.
    */
   public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
      if (y2 + h2 >= y1 && y2 <= y1 + h1 && x2 + w2 >= x1 && x2 <= x1 + w1) {
         return true;
      }

      return false;
   }

   private void resetFrame() {
      this.animState[0] = 0;
      this.animState[1] = 0;
      this.animState[2] = 0;
      this.animState[3] = 0;
      this.skipFrame = false;
   }

   /**
    * Plays the action once, without forcing a restart.
    */
   public final void setActionSilent(int action) {
      this.setAction(action, false, false);
   }

   /**
    * Copies position, tile fields, type, flags, tick and level into a new Actor, then reloads the
    * sprite and restarts the same action. Other fields such as facing, blockState, pickupKind and
    * holdsBomb take their defaults.
    */
   public final Actor copy() {
      Actor copy = new Actor();
      if (this == hero) {
         hero = copy;
      }

      copy.x = this.x;
      copy.y = this.y;
      copy.tileX = this.tileX;
      copy.tileY = this.tileY;
      copy.tileType = this.tileType;
      copy.stateIndex = this.stateIndex;
      copy.tileState = this.tileState;
      copy.typeId = this.typeId;
      copy.sprite = GameCanvas.loadSprite(this.typeId);
      copy.initSprite(this.typeId);
      copy.flags = this.flags;
      copy.tick = this.tick;
      copy.level = this.level;
      copy.setAction(this.getAction(), true, true);
      return copy;
   }

   /**
    * Entering state 2 switches to the next action number and restarts tick, which starts the break
    * animation that updateBlock waits on.
    */
   private void setBlockState(int state) {
      this.blockState = state;
      if (state == 2) {
         this.setActionSilent(this.getAction() + 1);
         this.tick = 0;
      }

   }

   /**
    * Some callers assign globalPhase directly, with the same effect.
    */
   private static void setGlobalPhase(int phase) {
      globalPhase = phase;
   }
}
