import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Stage scripts and their dialogs.
 */
public class ScriptTest extends GameHarness {
   /**
    * Gives stage 1's script actor (id 4) these scripts, the first its own, each ended by the
    * line that never runs; the stage-clear watcher (id 5) is frozen.
    */
   static Actor install(short[][][] scripts, short[] ids) {
      GameCanvas.scripts = new short[scripts.length][][];

      for(int idx = 0; idx < scripts.length; ++idx) {
         GameCanvas.scripts[idx] = new short[scripts[idx].length + 1][];
         System.arraycopy(scripts[idx], 0, GameCanvas.scripts[idx], 0, scripts[idx].length);
         GameCanvas.scripts[idx][scripts[idx].length] = new short[]{-1};
      }

      GameCanvas.scriptIds = ids;
      GameCanvas.actorsById[5].setFlag(8, true);
      Actor actor = GameCanvas.actorsById[4];
      actor.scriptIndex = 0;
      actor.setFlag(8, false);
      return actor;
   }

   static short[] line(int... values) {
      short[] line = new short[values.length];
      for(int idx = 0; idx < values.length; ++idx) {
         line[idx] = (short)values[idx];
      }

      return line;
   }

   @Test
   public void scriptsWaitCalculateJumpCallAndDriveActorsAndTheStage() {
      open(1);
      freezeEnemies();
      Actor enemy = GameCanvas.actorsById[1];
      Actor script = install(new short[][][]{{
         line(0, 3), line(1, 11),
         line(2, 10, 0, 0, 7, 0), line(2, 10, 3, 0, 6, 0), line(2, 11, 0, 1, 0, 10),
         line(3, 10, 4, 0, 42, 0, 6), line(2, 12, 0, 0, 1, 0),
         line(3, 10, 0, 0, 5, 0, 8), line(2, 12, 0, 0, 99, 0),
         line(10, 99),
         line(34, 1), line(37, 1, 0, 1), line(39, 1, 0, 13), line(36, 2, 24, 72), line(35, 2, 1), line(41, 3, 1),
         line(38, -1, 10, 100, 100),
         line(40, 0, 6, 10, 48, 48, 1), line(2, 18, 0, 0, 1, 0), line(40, 0, 4, 10, 0, 48, 0),
         line(50, 3, 0), line(51, 4, 5, -1, 14), line(52, 15), line(66, 16),
         line(69, 3, 2, 8, 0, 8, 0), line(74, 1), line(75, 30), line(70, 300), line(73, 1, 2, 3),
         line(54), line(33, 4)}, {
         line(2, 17, 0, 0, 5, 0), line(9)}}, new short[]{4, 99});
      // A wait of 3 passes on the fourth frame; then the key wait holds until key 0 goes down.
      frames(4);
      assertEquals(1, script.scriptLine);
      frames(3);
      assertEquals(1, script.scriptLine);
      tap(Canvas.KEY_NUM0);
      frames(1);
      assertEquals(42, GameCanvas.variables[10]);
      assertEquals(42, GameCanvas.variables[11]);
      // The test that held ran its next line; the one that failed jumped past its line.
      assertEquals(1, GameCanvas.variables[12]);
      // The call ran the other script, whose return came back to the line after the call.
      assertEquals(5, GameCanvas.variables[17]);
      assertFalse(enemy.hasFlag(8));
      assertTrue(enemy.hasFlag(1));
      assertEquals(1, GameCanvas.variables[13]);
      Actor moved = GameCanvas.actorsById[2];
      assertEquals(24, moved.x);
      assertEquals(72, moved.baseY);
      assertEquals(1, moved.getAction());
      assertTrue(GameCanvas.actorsById[3].hasFlag(8));
      assertEquals(1, countLive(10));
      // The waiting move holds the script until the hero arrives.
      for(int idx = 0; idx < 30 && Actor.hero.x != 48; ++idx) {
         assertEquals(0, GameCanvas.variables[18]);
         frames(1);
      }

      // Arriving, it stands facing right, and the script goes on.
      frames(1);
      assertEquals(2, Actor.hero.getAction());
      assertEquals(1, GameCanvas.variables[18]);
      frames(20);
      assertSame(GameCanvas.actorsById[3], GameCanvas.cameraTarget);
      assertEquals(0, GameCanvas.variables[14]);
      assertTrue(GameCanvas.unlockedItems.containsKey(GameCanvas.itemNames[3]));
      assertTrue(GameCanvas.unlockedSkills.containsKey("2"));
      assertTrue(GameCanvas.unlockedAchievements.containsKey(GameCanvas.achievementNames[1]));
      assertEquals(30, GameCanvas.gold);
      assertEquals(300, GameCanvas.clearBonus);
      assertEquals(1, Actor.speedDropLimit);
      assertEquals(3, Actor.allowanceDropLimit);
      assertEquals(2, Actor.reachDropLimit);
      assertTrue(enemy.hasFlag(8));
      assertTrue(script.hasFlag(8));
      frames(10);
      assertEquals(0, Actor.hero.x);
   }

   @Test
   public void movesShorterThanTheirStepOrWithoutAStepArrive() {
      open(1);
      freezeEnemies();
      Actor moved = GameCanvas.actorsById[2];
      install(new short[][][]{{line(36, 2, 24, 72), line(40, 2, 6, 10, 28, 72, 1), line(40, 2, 6, 0, 28, 96, 1), line(2, 18, 0, 0, 1, 0), line(33, 4)}}, new short[]{4});
      // Four pixels at ten a step, then a move with no step at all.
      frames(4);
      assertEquals(28, moved.x);
      frames(3);
      assertEquals(96, moved.baseY);
      assertEquals(1, GameCanvas.variables[18]);
   }

   @Test
   public void placedBombsDetonateTogetherAndFrozenActorsWake() {
      open(1);
      freezeEnemies();
      place(Actor.hero, 10, 12);
      install(new short[][][]{{line(71), line(0, 2), line(72), line(55), line(33, 4)}}, new short[]{4});
      frames(1);
      assertEquals(1, Actor.bombList.size);
      frames(4);
      assertEquals(0, Actor.bombList.size);
      assertTrue(countLive(5) > 1);
      assertFalse(GameCanvas.actorsById[1].hasFlag(8));
   }

   @Test
   public void arithmeticAndComparisonCodes() {
      open(1);
      freezeEnemies();
      short[][] lines = new short[1 + 26 + 1 + 14 + 1][];
      int at = 0;
      lines[at++] = line(2, 40, 0, 0, 17, 0);

      for(int op = 1; op <= 13; ++op) {
         lines[at++] = line(2, 40 + op, 0, 1, 0, 40);
         lines[at++] = line(2, 40 + op, op, 0, 5, 0);
      }

      lines[at++] = line(2, 20, 0, 0, 5, 0);

      // Each test that holds sets its own variable; a failed one jumps past that line.
      for(int op = 0; op <= 6; ++op) {
         lines[at] = line(3, 20, op, 0, 5, 0, at + 1);
         ++at;
         lines[at++] = line(2, 30 + op, 0, 0, 1, 0);
      }

      lines[at] = line(33, 4);
      install(new short[][][]{lines}, new short[]{4});
      frames(1);
      int[] results = new int[]{22, 12, 85, 3, 2, 22, 5, 1, 21, 20, -6, 544, 0};

      for(int op = 1; op <= 13; ++op) {
         assertEquals("op " + op, results[op - 1], GameCanvas.variables[40 + op]);
      }

      // 5 against 5: <, <=, >, >=, ==, != and an unknown code.
      int[] passed = new int[]{0, 1, 0, 1, 1, 0, 0};

      for(int op = 0; op <= 6; ++op) {
         assertEquals("compare " + op, passed[op], GameCanvas.variables[30 + op]);
      }
   }

   @Test(expected = NumberFormatException.class)
   public void aResultPast32767StopsTheScript() {
      open(1);
      freezeEnemies();
      install(new short[][][]{{line(2, 40, 0, 0, 30000, 0), line(2, 40, 1, 0, 5000, 0)}}, new short[]{4});
      frames(1);
   }

   @Test
   public void theHeroStandsStillUnderADialogThatHoldsTheGame() {
      open(2);
      freezeEnemies();
      Actor hero = Actor.hero;
      press(code(RIGHT));
      for(int idx = 0; idx < 20 && canvas.getActiveMenu() == null; ++idx) {
         frames(1);
      }

      int x = hero.x;
      release(code(RIGHT));
      frames(6);
      assertEquals(x, hero.x);
      for(int idx = 0; idx < 10 && canvas.dialogOpen; ++idx) {
         tap(code(FIRE));
      }

      frames(60);
      assertEquals(x, hero.x);
      assertEquals(1, Actor.globalPhase);
      assertEquals(2, hero.getAction());
   }

   @Test
   public void theSignsDialogsWaitForTheirAnswers() {
      open(2);
      freezeEnemies();
      Actor hero = Actor.hero;
      Actor sign = GameCanvas.actorsById[4];
      // The hero walks up into the sign's box from the row below.
      place(hero, 2, 3);
      press(code(UP));
      frames(6);
      release(code(UP));
      frames(1);
      Menu menu = canvas.getActiveMenu();
      assertEquals(Menu.MESSAGE, menu.kind);
      assertEquals("Sign", menu.title);
      assertTrue(canvas.dialogOpen);
      frames(5);
      assertSame(menu, canvas.getActiveMenu());
      tap(code(FIRE));
      // The question's No is the second line; its answer 0 skips the menu.
      assertEquals(Menu.QUESTION, canvas.getActiveMenu().kind);
      tap(code(DOWN));
      tap(code(FIRE));
      assertEquals(0, GameCanvas.variables[1]);
      menu = canvas.getActiveMenu();
      assertEquals(Menu.CHOICE, menu.kind);
      assertEquals(9, menu.preview.typeId);
      assertEquals("", menu.lines[0]);
      tap(code(UP));
      assertEquals(1, menu.selected);
      tap(code(DOWN));
      tap(code(FIRE));
      assertEquals(2, GameCanvas.variables[3]);
      assertEquals(Menu.MESSAGE, canvas.getActiveMenu().kind);
      tap(code(FIRE));
      // The prompt leaves the hero free until the other script's command 27 closes it.
      menu = canvas.getActiveMenu();
      assertEquals(Menu.PROMPT, menu.kind);
      assertFalse(canvas.dialogOpen);
      press(code(DOWN));
      frames(4);
      release(code(DOWN));
      assertTrue(hero.y > 48);
      frames(40);
      assertNull(canvas.getActiveMenu());
      frames(2);
      assertFalse(sign.scriptRunning);
      // Back in the box, the sign speaks again, and this time Yes opens its menu.
      place(hero, 2, 2);
      frames(2);
      tap(code(FIRE));
      tap(code(FIRE));
      assertEquals(1, GameCanvas.variables[1]);
      menu = canvas.getActiveMenu();
      assertEquals(3, menu.lines.length);
      tap(code(DOWN));
      tap(code(DOWN));
      tap(code(FIRE));
      assertEquals(2, GameCanvas.variables[2]);
      assertEquals(Menu.CHOICE, canvas.getActiveMenu().kind);
   }
}
