/*
 * Tests of the skill, status, rating, shop and map screens, driven through GameHarness by opening
 * a stage, overriding static state on GameCanvas and Actor, tapping keys and stepping frames. The
 * pick helper moves the active menu's selection down to a line and confirms it. Because the game's
 * state is static and shared, every test opens a stage before changing unlocks, counters or gold.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The skill and item screens, and the flow from stage to stage.
 */
public class ScreenTest extends GameHarness {
   /**
    * Reads the active menu once and taps DOWN until its selection reaches line, then FIRE; if the
    * selection is already at or past line, it only confirms.
    */
   static void pick(int line) {
      Menu menu = canvas.getActiveMenu();
      while(menu.selected < line) {
         tap(code(DOWN));
      }

      tap(code(FIRE));
   }

   @Test
   public void aSkillChosenOnTheSkillScreenIsUsedWithKeyZero() {
      open(1);
      GameCanvas.unlockedSkills.clear();
      GameCanvas.unlockedSkills.put("2", true);
      GameCanvas.unlockedSkills.put("5", true);
      // One charge each, so a single use leaves the count at 0.
      Actor.rageCount = 1;
      Actor.trapCount = 1;
      tap(Canvas.KEY_STAR);
      assertEquals(Menu.SKILLS, canvas.getActiveMenu().kind);
      // Rush is locked: choosing it does nothing.
      tap(code(FIRE));
      assertNotNull(canvas.getActiveMenu());
      assertEquals(0, Actor.skillSlot);
      pick(1);
      assertNull(canvas.getActiveMenu());
      assertEquals(2, Actor.skillSlot);
      // Rage stuns every enemy for 20 frames.
      tap(Canvas.KEY_NUM0);
      Actor patrol = GameCanvas.actorsById[1];
      // The stunned patrol shows aiState 7 and returns to 2 once the 20 frames pass.
      assertEquals(7, patrol.aiState);
      assertEquals(0, Actor.rageCount);
      frames(20);
      assertEquals(2, patrol.aiState);
      // The trap hits the cells round the hero.
      tap(Canvas.KEY_STAR);
      pick(4);
      assertEquals(5, Actor.skillSlot);
      freezeEnemies();
      // The patrol is unfrozen but given zero speed, so it stays on cell (2, 2) where the trap
      // reaches it.
      patrol.setFlag(8, false);
      patrol.speed = 0;
      place(patrol, 2, 2);
      tap(Canvas.KEY_NUM0);
      // The trap holds globalPhase at 7 for 20 frames; the caught patrol's aiState 5 then ends in
      // one kill and phase 1.
      assertEquals(7, Actor.globalPhase);
      assertEquals(5, patrol.aiState);
      frames(20);
      assertEquals(1, Actor.globalPhase);
      assertEquals(1, GameCanvas.killCount);
   }

   @Test
   public void rushStartsOnOnePressHoldsAndEndsOnTheNext() {
      open(1);
      freezeEnemies();
      // Sets the rush slot and one charge directly instead of going through the skill screen.
      Actor.skillSlot = 1;
      Actor.rushCount = 1;
      tap(Canvas.KEY_NUM0);
      frames(5);
      // Five frames after the press the rush still holds phase 6 and hero action 17 with no
      // further key.
      assertEquals(6, Actor.globalPhase);
      assertEquals(17, Actor.hero.getAction());
      tap(Canvas.KEY_NUM0);
      assertEquals(1, Actor.globalPhase);
   }

   @Test
   public void mineStopsBossesToo() {
      open(3);
      GameCanvas.unlockedSkills.put("4", true);
      Actor.mineCount = 1;
      tap(Canvas.KEY_STAR);
      pick(3);
      tap(Canvas.KEY_NUM0);
      assertEquals(8, Actor.bossB.subState);
      assertEquals(7, Actor.bossA.aiState);
      int x = Actor.bossB.x;
      frames(50);
      // The mine keeps bossB in place: its x after 50 frames equals its x before.
      assertEquals(x, Actor.bossB.x);
      assertEquals(0, Actor.mineCount);
   }

   @Test
   public void theItemScreenShowsCountersItemsAndAchievementsAndGivesPlayBack() {
      open(1);
      GameCanvas.unlockedItems.put(GameCanvas.itemNames[3], true);
      GameCanvas.unlockedAchievements.put(GameCanvas.achievementNames[0], true);
      tap(Canvas.KEY_POUND);
      Menu menu = canvas.getActiveMenu();
      assertEquals(Menu.STATUS, menu.kind);
      // The status screen sets globalPhase 8, so play waits while it is open.
      assertEquals(8, Actor.globalPhase);
      assertEquals("Item: " + GameCanvas.itemNames[3], menu.lines[3]);
      assertEquals("Won: " + GameCanvas.achievementNames[0], menu.lines[menu.lines.length - 1]);
      // Play waits under it.
      tap(code(RIGHT));
      assertEquals(0, Actor.hero.x);
      tap(code(FIRE));
      assertNull(canvas.getActiveMenu());
      assertEquals(1, Actor.globalPhase);
   }

   @Test
   public void aClearedStageShowsItsRatingUnlocksAndGoesOnToTheShopAndMap() {
      open(1);
      GameCanvas.unlockedItems.clear();
      GameCanvas.unlockedSkills.clear();
      // With every breakable block gone the rating adds the clear bonus of 500.
      GameCanvas.openTiles = 0;
      // aiState 5 on every actor lets all three die within 20 frames, emptying the list.
      for(int idx = 0; idx < GameCanvas.actorList.size; ++idx) {
         ((Actor)GameCanvas.actorList.get(idx)).aiState = 5;
      }

      frames(20);
      assertEquals(0, GameCanvas.actorList.size);
      assertEquals(3, GameCanvas.killCount);
      assertTrue(GameCanvas.ratingShown);
      assertTrue(GameCanvas.timeBonus);
      Menu menu = canvas.getActiveMenu();
      assertEquals("关卡评价", menu.title);
      assertEquals("Score 500", menu.lines[0]);
      assertEquals("Kills 3", menu.lines[1]);
      assertEquals("Time bonus yes", menu.lines[4]);
      // Confirming the rating unlocks skill "2" and items 3 and 2; the next frame loads stage 2.
      tap(code(FIRE));
      assertTrue(GameCanvas.unlockedSkills.containsKey("2"));
      assertTrue(GameCanvas.unlockedItems.containsKey(GameCanvas.itemNames[3]));
      assertTrue(GameCanvas.unlockedItems.containsKey(GameCanvas.itemNames[2]));
      frames(1);
      assertEquals(2, GameCanvas.currentStage);
      assertEquals(2, Actor.stage);
      assertNotNull(Actor.allyA);
      assertEquals(2, GameCanvas.reachedStage);
      // The keeper's box opens the shop: rush, and rage for 50 gold.
      freezeEnemies();
      // With 120 gold and 8 rage, one rage at 50 fits both the gold and the max of 9: 120 - 50 =
      // 70.
      GameCanvas.gold = 120;
      Actor.rageCount = 8;
      // Cell (12, 2) is inside the keeper's box; two frames let its script open the shop.
      place(Actor.hero, 12, 2);
      frames(2);
      menu = canvas.getActiveMenu();
      assertEquals(Menu.SHOP, menu.kind);
      assertEquals(GameCanvas.itemNames[2], menu.lines[0]);
      assertEquals(GameCanvas.itemNames[3], menu.lines[1]);
      pick(1);
      assertEquals(9, Actor.rageCount);
      assertEquals(70, GameCanvas.gold);
      pick(2);
      // Then the map of the stages reached: stage 1 opens it again.
      menu = canvas.getActiveMenu();
      assertEquals(Menu.MAP, menu.kind);
      assertEquals(3, menu.lines.length);
      tap(code(FIRE));
      frames(1);
      assertEquals(1, GameCanvas.currentStage);
      assertEquals(1, Actor.stage);
   }

   @Test
   public void theShopSellsNothingPastItsMaxOrBeyondTheGold() {
      open(2);
      freezeEnemies();
      GameCanvas.unlockedItems.clear();
      GameCanvas.unlockedItems.put(GameCanvas.itemNames[3], true);
      GameCanvas.unlockedItems.put(GameCanvas.itemNames[6], true);
      Actor.rageCount = 9;
      Actor.trapCount = 0;
      GameCanvas.gold = 100;
      place(Actor.hero, 12, 2);
      frames(2);
      Menu menu = canvas.getActiveMenu();
      assertEquals(GameCanvas.itemNames[6], menu.lines[1]);
      // Rage is at its max of 9.
      tap(code(FIRE));
      assertEquals(9, Actor.rageCount);
      assertEquals(100, GameCanvas.gold);
      // A trap costs 70: the first is bought, the second is short of gold.
      pick(1);
      pick(1);
      assertEquals(1, Actor.trapCount);
      assertEquals(30, GameCanvas.gold);
      // Back leaves the shop for the map, and Back there hands the keeper's script on to its end.
      pick(2);
      assertEquals(Menu.MAP, canvas.getActiveMenu().kind);
      pick(2);
      assertNull(canvas.getActiveMenu());
      assertFalse(GameCanvas.actorsById[7].scriptRunning);
   }

   @Test
   public void theEndScreenOpensFromAScript() {
      open(1);
      freezeEnemies();
      // The script's first line switches the canvas to screen 12, the end screen, within two
      // frames.
      ScriptTest.install(new short[][][]{{ScriptTest.line(21), ScriptTest.line(33, 4)}}, new short[]{4});
      frames(2);
      assertEquals(12, canvas.screen);
   }
}
