import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The five bosses on stages 3 to 5.
 */
public class BossTest extends GameHarness {
   /**
    * The hero drops a bomb on a cell and steps far away.
    */
   static void bombAt(int col, int row) {
      place(Actor.hero, col, row);
      tap(code(FIRE));
      place(Actor.hero, 12, 12);
   }

   static void paint() {
      Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
      canvas.paint(image.getGraphics());
   }

   static boolean waitFor(int count, java.util.concurrent.Callable<Boolean> done) throws Exception {
      for(int idx = 0; idx < count; ++idx) {
         if (done.call()) {
            return true;
         }

         frames(1);
      }

      return done.call();
   }

   @Test
   public void bossAWalksSlamsRollsBombsAndDiesByFlames() throws Exception {
      open(3);
      final Actor boss = Actor.bossA;
      Actor.bossB.setFlag(8, true);
      place(Actor.hero, 0, 12);
      // Decisions 6 to 9 roll a bomb down from its cell.
      roll(new int[]{61, 7, 10, 0});
      frames(2);
      final Actor bomb = (Actor)Actor.bombList.get(0);
      assertSame(boss, bomb.owner);
      assertEquals(2, bomb.tileState);
      int rolled = bomb.y;
      frames(1);
      assertEquals(rolled + 24, bomb.y);
      // A decision of 0 walks; with a bomb out it walks sideways, not down.
      roll(new int[]{61, 0, 10, 0});
      frames(3);
      assertEquals(1, boss.subState);
      assertEquals(4, boss.facing);
      assertEquals(48, boss.y);
      assertTrue(boss.x < 156);
      // The hero two rows below it brings the slam down on it.
      roll(new int[]{61, 30, 10, 9});
      place(Actor.hero, 6, 4);
      frames(2);
      assertEquals(3, boss.getAction());
      // It lands back where it stood.
      assertTrue(waitFor(30, () -> boss.subState != 2));
      assertEquals(48, boss.y);
      paint();
      // Held still, it takes a flame for its last 25 hp, and dies.
      boss.hp = 25;
      boss.setFlag(8, true);
      bombAt(boss.x / 24, boss.y / 24 + 2);
      frames(42);
      assertTrue(boss.hp <= 0);
      boss.setFlag(8, false);
      assertTrue(waitFor(120, () -> GameCanvas.actorList.indexOf(boss) == -1));
      assertEquals(1, GameCanvas.killCount);
   }

   @Test
   public void bossBChasesBombsAndLosesItsLivesInBubbles() throws Exception {
      open(3);
      final Actor boss = Actor.bossB;
      Actor.bossA.setFlag(8, true);
      place(Actor.hero, 0, 11);
      assertTrue(waitFor(40, () -> boss.bombsOut > 0));
      Actor bomb = (Actor)Actor.bombList.get(0);
      assertSame(boss, bomb.owner);
      assertEquals(1, boss.subState);
      // While its bomb ticks, the bomb's blast lines are kept off its wandering.
      frames(1);
      assertFalse(cell(bomb.tileX, bomb.tileY).noVisit);
      assertFalse(cell(bomb.tileX + 1, bomb.tileY).noVisit);
      place(Actor.hero, 12, 12);
      frames(60);
      // A flame on its cell takes its last 25 hp; the bubble takes a life.
      boss.hp = 25;
      boss.setFlag(8, true);
      place(boss, 0, 8);
      bombAt(0, 10);
      frames(42);
      assertTrue(boss.hp <= 0);
      boss.setFlag(8, false);
      frames(1);
      assertEquals(7, boss.subState);
      assertTrue(boss.hasFlag(16));
      assertTrue(waitFor(120, () -> boss.subState == 1));
      assertEquals(2, boss.lifeCount);
      assertEquals(100, boss.hp);
      boss.lifeCount = 1;
      boss.hp = 0;
      assertTrue(waitFor(120, () -> GameCanvas.actorList.indexOf(boss) == -1));
      assertEquals(1, GameCanvas.killCount);
   }

   @Test
   public void bossCDiesWithItsLastLife() throws Exception {
      open(4);
      final Actor boss = Actor.bossC;
      Actor.bossD.setFlag(8, true);
      place(Actor.hero, 6, 12);
      boss.lifeCount = 1;
      boss.hp = 0;
      assertTrue(waitFor(120, () -> GameCanvas.actorList.indexOf(boss) == -1));
      assertEquals(1, GameCanvas.killCount);
   }

   @Test
   public void bossDHomesABombSummonsPartsAndDiesByFlames() throws Exception {
      open(4);
      final Actor boss = Actor.bossD;
      Actor.bossC.setFlag(8, true);
      assertEquals(200, boss.hp);
      place(Actor.hero, 2, 12);
      roll(new int[]{61, 7, 10, 0});
      assertTrue(waitFor(30, () -> Actor.bombList.size > 0));
      final Actor bomb = (Actor)Actor.bombList.get(0);
      assertSame(boss, bomb.owner);
      int far = Math.abs(bomb.x - Actor.hero.x) + Math.abs(bomb.y - Actor.hero.y);
      frames(3);
      assertTrue(Math.abs(bomb.x - Actor.hero.x) + Math.abs(bomb.y - Actor.hero.y) < far);
      // On reaching the hero it stops and ticks.
      assertTrue(waitFor(30, () -> bomb.tileState == 1));
      place(Actor.hero, 6, 10);
      frames(50);
      roll(new int[]{61, 30, 10, 0});
      boss.subState = 0;
      assertTrue(waitFor(30, () -> countLive(39) == 3));
      assertFalse(Actor.bossReady);
      assertTrue(waitFor(60, () -> Actor.bossReady));
      assertEquals(0, countLive(39));
      paint();
      place(Actor.hero, 12, 12);
      roll(new int[]{61, 30, 10, 9});
      frames(60);
      boss.hp = 25;
      bombAt(7, 4);
      assertTrue(waitFor(120, () -> GameCanvas.actorList.indexOf(boss) == -1));
      assertEquals(1, GameCanvas.killCount);
   }

   @Test
   public void bossDsHomingBombStaysOnTheMap() {
      open(4);
      Actor.bossC.setFlag(8, true);
      // With a bomb on its left in the bottom row, the homing bomb aims right of the hero.
      place(Actor.hero, 4, 12);
      tap(code(FIRE));
      place(Actor.hero, 5, 12);
      roll(new int[]{61, 7, 10, 0});
      frames(36);
      Actor bomb = (Actor)Actor.bombList.get(1);
      assertSame(Actor.bossD, bomb.owner);
      assertEquals(288, bomb.y);
   }

   @Test
   public void bossEShootsBlastsAndAtItsLastLifeTakesEveryEnemyWithIt() throws Exception {
      open(5);
      final Actor boss = Actor.bossE;
      GameCanvas.actorsById[2].setFlag(8, true);
      // A hero in its row within four cells draws a shot.
      roll(new int[]{61, 30, 1000, 100, 10, 5, 100, 50});
      Actor.bossCooldown = 0;
      Actor.shotReady = true;
      place(Actor.hero, 9, 3);
      assertTrue(waitFor(20, () -> countLive(40) == 1));
      assertTrue(waitFor(20, () -> Actor.globalPhase == 4));
      frames(100);
      // Next to it, once its cooldown is past 300 frames, the area blast.
      Actor.bossCooldown = 301;
      place(Actor.hero, boss.x / 24 + 1, boss.y / 24 + 1);
      assertTrue(waitFor(20, () -> countLive(41) == 9));
      assertEquals(4, Actor.globalPhase);
      frames(100);
      place(Actor.hero, 12, 12);
      GameCanvas.actorsById[2].setFlag(8, false);
      boss.lifeCount = 1;
      boss.hp = 0;
      assertTrue(waitFor(120, () -> GameCanvas.actorList.size == 0));
      assertEquals(2, GameCanvas.killCount);
   }
}
