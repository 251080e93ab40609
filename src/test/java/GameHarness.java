import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;

/**
 * Starts the MIDlet once in MicroEmulator's headless device, stops its frame thread, and lets a
 * test play frames itself.
 */
public abstract class GameHarness {
   static GameCanvas canvas;

   @BeforeClass
   public static void startMidlet() throws Exception {
      if (canvas == null) {
         org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "GameMidlet"});
         GameCanvas started = GameCanvas.getInstance();
         for(int wait = 0; started.loop == null && wait < 200; ++wait) {
            Thread.sleep(10L);
         }

         Thread loop = started.loop;
         started.loop = null;
         loop.join();
         canvas = started;
      }

   }

   /**
    * Opens a stage as the game does, with the hero's counters as a new game has them.
    */
   static void open(int stage) {
      Actor.lives = 99;
      Actor.heroSpeed = 5;
      Actor.bombAllowance = 4;
      Actor.heroReach = 4;
      Actor.bombCount = 4;
      Actor.shieldCount = 4;
      Actor.skillSlot = 0;
      Actor.skipSave = false;
      Actor.bombsTicking = true;
      Actor.effectsOn = true;
      GameCanvas.gold = 0;
      GameCanvas.variables = new short[64];
      GameCanvas.reachedStage = 0;
      GameCanvas.random = new java.util.Random(7L);
      GameCanvas.killCount = 0;
      GameCanvas.score = 0;
      GameCanvas.currentStage = stage;
      GameCanvas.clearKeys();
      canvas.setScreen(10, 7, null);
      canvas.frame();
   }

   static void frames(int count) {
      for(int idx = 0; idx < count; ++idx) {
         canvas.frame();
      }

   }

   static int code(int gameAction) {
      return canvas.getKeyCode(gameAction);
   }

   static void press(int keyCode) {
      canvas.keyPressed(keyCode);
   }

   static void release(int keyCode) {
      canvas.keyReleased(keyCode);
   }

   /**
    * Presses a key for one frame and lets it go the next.
    */
   static void tap(int keyCode) {
      press(keyCode);
      canvas.frame();
      release(keyCode);
      canvas.frame();
   }

   /**
    * Freezes the stage's enemies (flag 8, as script command 54 does).
    */
   static void freezeEnemies() {
      for(int idx = 0; idx < GameCanvas.actorList.size; ++idx) {
         ((Actor)GameCanvas.actorList.get(idx)).setFlag(8, true);
      }

   }

   static int countLive(int type) {
      int count = 0;
      for(int idx = 0; idx < GameCanvas.liveActors.size; ++idx) {
         Actor actor = (Actor)GameCanvas.liveActors.get(idx);
         if (actor.typeId == type && !actor.hasFlag(64)) {
            ++count;
         }
      }

      return count;
   }

   /**
    * Makes every randomInt(lo, hi) roll the value given for hi - lo + 1 outcomes (0 otherwise),
    * so a test can pick an actor's decision.
    */
   static void roll(final int[] outcomesAndValues) {
      GameCanvas.random = new java.util.Random() {
         public int nextInt(int outcomes) {
            for(int idx = 0; idx < outcomesAndValues.length; idx += 2) {
               if (outcomesAndValues[idx] == outcomes) {
                  return outcomesAndValues[idx + 1];
               }
            }

            return 0;
         }
      };
   }

   static Actor cell(int col, int row) {
      return GameCanvas.tileGrid[row][col];
   }

   /**
    * Puts the hero on a cell, standing, as a scripted move would leave it.
    */
   static void place(Actor actor, int col, int row) {
      actor.x = col * 24;
      actor.y = row * 24;
      actor.baseY = actor.y;
   }

   static final int LEFT = Canvas.LEFT;
   static final int RIGHT = Canvas.RIGHT;
   static final int UP = Canvas.UP;
   static final int DOWN = Canvas.DOWN;
   static final int FIRE = Canvas.FIRE;
}
