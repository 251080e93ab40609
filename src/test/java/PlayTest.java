import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The stage as the MIDlet plays it.
 */
public class PlayTest extends GameHarness {
   @Test
   public void startLoadsStageOneAndTheCameraFollowsTheHero() {
      open(1);
      assertEquals(10, canvas.screen);
      assertEquals(13, GameCanvas.mapRows[0]);
      assertEquals(3, GameCanvas.actorList.size);
      assertSame(Actor.hero, GameCanvas.cameraTarget);
      // The setup script set the pickup limits and froze itself.
      assertEquals(2, Actor.speedDropLimit);
      assertTrue(GameCanvas.actorsById[4].hasFlag(8));
      freezeEnemies();
      place(Actor.hero, 10, 12);
      frames(20);
      assertEquals(GameCanvas.mapCols[0] * 24 - canvas.getWidth(), GameCanvas.getCameraX());
      assertEquals(GameCanvas.mapRows[0] * 24 - canvas.getHeight(), GameCanvas.getCameraY());
      Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
      canvas.paint(image.getGraphics());
   }

   @Test
   public void walkingStopsAtBlocksAndEdgesSlidesRoundCornersAndIdles() {
      open(1);
      freezeEnemies();
      Actor hero = Actor.hero;
      press(code(RIGHT));
      frames(1);
      assertEquals(5, hero.x);
      assertEquals(6, hero.getAction());
      frames(20);
      // The breakable block in column 3 stops the hero flush in column 2.
      assertEquals(48, hero.x);
      release(code(RIGHT));
      frames(1);
      assertEquals(2, hero.getAction());
      frames(100);
      assertEquals(16, hero.getAction());
      place(hero, 0, 2);
      press(code(LEFT));
      frames(3);
      release(code(LEFT));
      assertEquals(0, hero.x);
      // Half a row below the corridor, the pillar in column 1 slides the hero up into it.
      hero.y = 56;
      press(code(RIGHT));
      frames(3);
      assertEquals(48, hero.y);
      frames(2);
      release(code(RIGHT));
      assertTrue(hero.x > 0);
      // Beside its own bomb in the bottom row, a tap up against the pillar leaves the hero there.
      place(hero, 4, 12);
      tap(code(FIRE));
      press(code(RIGHT));
      frames(4);
      release(code(RIGHT));
      tap(code(UP));
      frames(2);
      assertEquals(288, hero.y);
   }

   @Test
   public void bombsExplodeIntoACrossThatBreaksBlocksAndSetsOffBombs() {
      open(1);
      freezeEnemies();
      Actor hero = Actor.hero;
      int placed = GameCanvas.placedCount;
      int open = GameCanvas.openTiles;
      press(code(FIRE));
      frames(3);
      // One bomb a press, however long fire is held.
      assertEquals(1, Actor.bombList.size);
      assertEquals(placed + 1, GameCanvas.placedCount);
      release(code(FIRE));
      Actor first = (Actor)Actor.bombList.get(0);
      assertEquals(3, first.fuseSeconds);
      // At most bombAllowance bombs are out.
      Actor.bombAllowance = 1;
      place(hero, 2, 2);
      frames(1);
      tap(code(FIRE));
      assertEquals(1, Actor.bombList.size);
      Actor.bombAllowance = 2;
      frames(1);
      tap(code(FIRE));
      assertEquals(2, Actor.bombList.size);
      Actor second = (Actor)Actor.bombList.get(1);
      place(hero, 10, 12);
      frames(35);
      // The first bomb's flames reach the second at once, long before its own fuse.
      assertTrue(first.hasFlag(64));
      assertTrue(second.hasFlag(64));
      assertEquals(0, Actor.heroBombsOut);
      assertTrue(countLive(5) > 5);
      // Three breakable blocks stood in the two crosses.
      assertEquals(open - 3, GameCanvas.openTiles);
      assertEquals(2, cell(3, 2).blockState);
      frames(10);
      assertEquals(10, cell(3, 2).typeId);
      assertEquals(0, cell(3, 2).tileType);
   }

   @Test
   public void pickupsRaiseTheHerosCounters() {
      open(1);
      freezeEnemies();
      Actor hero = Actor.hero;
      Actor.bombAllowance = 2;
      Actor.heroReach = 2;
      Actor.rageCount = 0;
      int[][] cells = new int[][]{{4, 6}, {3, 10}, {11, 10}, {12, 12}, {9, 8}, {11, 2}, {6, 12}};

      for(int idx = 0; idx < cells.length; ++idx) {
         place(hero, cells[idx][0], cells[idx][1]);
         frames(2);
         assertTrue(cell(cells[idx][0], cells[idx][1]).hasFlag(64));
      }

      assertEquals(6, Actor.heroSpeed);
      assertEquals(3, Actor.bombAllowance);
      assertEquals(3, Actor.heroReach);
      assertEquals(5, Actor.bombCount);
      assertEquals(5, Actor.shieldCount);
      assertEquals(1, Actor.rageCount);
      assertEquals(50, GameCanvas.gold);
   }

   @Test
   public void pushingFiveFramesSlidesABlockOneCell() {
      open(1);
      freezeEnemies();
      place(Actor.hero, 3, 4);
      press(code(RIGHT));
      frames(4);
      assertEquals(0, cell(4, 4).blockState);
      frames(8);
      release(code(RIGHT));
      assertEquals(2, cell(5, 4).tileType);
      assertEquals(6, cell(5, 4).typeId);
      assertEquals(0, cell(4, 4).tileType);
      assertEquals(5 * 24 + 12, cell(5, 4).x);
   }

   @Test
   public void onStageTwoWalkingIntoABombKicksItAlong() {
      open(2);
      freezeEnemies();
      Actor hero = Actor.hero;
      place(hero, 5, 4);
      tap(code(FIRE));
      Actor bomb = (Actor)Actor.bombList.get(0);
      press(code(LEFT));
      frames(10);
      release(code(LEFT));
      frames(1);
      assertEquals(4, cell(5, 4).tileType);
      // A short press kicks it.
      press(code(RIGHT));
      frames(5);
      release(code(RIGHT));
      frames(4);
      // The bomb slid until the breakable block in column 9 stopped it.
      assertEquals(8 * 24 + 12, bomb.x);
      assertEquals(1, bomb.tileState);
      // The cell it was kicked from is open again.
      assertEquals(0, cell(5, 4).tileType);
   }

   @Test
   public void aShieldKeepsEnemiesOffForEightyFrames() {
      open(1);
      freezeEnemies();
      Actor hero = Actor.hero;
      tap(Canvas.KEY_NUM9);
      assertEquals(5, Actor.globalPhase);
      assertEquals(3, Actor.shieldCount);
      assertEquals(1, countLive(18));
      Actor enemy = GameCanvas.actorsById[1];
      enemy.setFlag(8, false);
      enemy.speed = 0;
      place(enemy, 0, 2);
      frames(60);
      assertEquals(5, Actor.globalPhase);
      place(enemy, 10, 12);
      frames(25);
      assertEquals(1, Actor.globalPhase);
      assertEquals(0, countLive(18));
      place(enemy, 0, 2);
      frames(1);
      assertEquals(4, Actor.globalPhase);
   }

   @Test
   public void flamesKillEnemiesWhoseCoinsGiveGold() {
      open(1);
      freezeEnemies();
      Actor enemy = GameCanvas.actorsById[1];
      enemy.setFlag(8, false);
      enemy.speed = 0;
      place(enemy, 1, 2);
      tap(code(FIRE));
      place(Actor.hero, 10, 12);
      frames(60);
      assertEquals(2, GameCanvas.actorList.size);
      assertEquals(1, GameCanvas.killCount);
      Actor coin = (Actor)Actor.coinList.get(0);
      assertEquals(5, coin.reward);
      place(Actor.hero, 1, 2);
      frames(1);
      assertEquals(5, GameCanvas.gold);
      assertEquals(0, Actor.coinList.size);
   }

   @Test
   public void enemiesPatrolWanderAndKillTheHeroOnTouch() {
      open(1);
      Actor patrol = GameCanvas.actorsById[1];
      Actor wander = GameCanvas.actorsById[2];
      int wanderX = wander.x;
      int wanderY = wander.y;
      place(Actor.hero, 12, 6);
      // The breakable block in column 5 turns the patroller back at once.
      frames(2);
      assertEquals(4, patrol.facing);
      frames(20);
      assertTrue(patrol.x < 96);
      assertTrue(wander.x != wanderX || wander.y != wanderY);
      place(patrol, 12, 6);
      patrol.speed = 0;
      frames(1);
      assertEquals(4, Actor.globalPhase);
      assertEquals(12, Actor.hero.getAction());
   }

   @Test
   public void aCaughtHeroBreaksFreeDiesReturnsShieldedAndRunsOutOfLives() {
      open(1);
      freezeEnemies();
      Actor hero = Actor.hero;
      tap(code(FIRE));
      frames(40);
      assertEquals(3, Actor.globalPhase);
      assertTrue(hero.hasFlag(16));
      assertEquals(1, countLive(11));
      // Once the flames are gone, key 7 spends a bomb to break out.
      frames(15);
      tap(Canvas.KEY_NUM7);
      assertEquals(1, Actor.globalPhase);
      assertEquals(3, Actor.bombCount);
      frames(10);
      assertEquals(0, countLive(11));
      tap(code(FIRE));
      frames(40);
      assertEquals(3, Actor.globalPhase);
      // The bubble pops after 50 frames and the death plays out.
      frames(90);
      assertEquals(98, Actor.lives);
      assertEquals(5, Actor.globalPhase);
      assertEquals(1, countLive(18));
      frames(80);
      Actor.lives = 1;
      tap(code(FIRE));
      frames(130);
      assertEquals(0, Actor.lives);
      assertEquals(12, canvas.screen);
   }

   @Test
   public void aCaughtHeroDriftsAPixelInTenFramesAndNeverOutOfTheMap() {
      open(1);
      freezeEnemies();
      Actor hero = Actor.hero;
      // Facing left in the top row's corner, it is caught by its own bomb.
      tap(code(LEFT));
      tap(code(FIRE));
      frames(40);
      assertEquals(3, Actor.globalPhase);
      int x = hero.x;
      // Up, against the top of the play area.
      press(code(UP));
      frames(20);
      assertEquals(48, hero.y);
      assertEquals(x, hero.x);
      release(code(UP));
      // One pixel down in twelve frames.
      press(code(DOWN));
      frames(12);
      release(code(DOWN));
      assertEquals(3, Actor.globalPhase);
      assertEquals(49, hero.y);
   }
}
