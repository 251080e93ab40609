import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The path finder, with the chasers, allies and bosses that follow it.
 */
public class PathTest extends GameHarness {
   static int[][] path(int col, int row, int destCol, int destRow) {
      Actor.tileMap.setMap(GameCanvas.mapData, GameCanvas.mapRows[0], GameCanvas.mapCols[0]);
      return Actor.tileMap.findPath(col * 24, row * 24, destCol * 24 + 12, destRow * 24 + 12);
   }

   @Test
   public void pathsGoRoundWallsFollowBreakingBlocksAndMayNotExist() {
      open(1);
      freezeEnemies();
      // Round the pillar in column 1, row 3: three steps, each to a neighbouring open cell.
      int[][] steps = path(0, 2, 2, 3);
      assertEquals(3, steps.length);
      int row = 2;
      int col = 0;

      for(int idx = 0; idx < steps.length; ++idx) {
         assertEquals(1, Math.abs(steps[idx][0] - row) + Math.abs(steps[idx][1] - col));
         row = steps[idx][0];
         col = steps[idx][1];
         assertEquals(0, cell(col, row).tileType);
      }

      assertEquals(3, row);
      assertEquals(2, col);
      // On the goal's corner the path is empty; elsewhere in the cell the goal is the one step.
      assertEquals(0, path(2, 3, 2, 3).length);
      int[][] inside = Actor.tileMap.findPath(2 * 24 + 20, 3 * 24, 2 * 24 + 12, 3 * 24 + 12);
      assertEquals(1, inside.length);
      assertEquals(3, inside[0][0]);
      assertEquals(2, inside[0][1]);
      // A pillar and a breakable block are no goals; rows 0 and 1 are never open.
      assertNull(path(0, 2, 1, 3));
      assertNull(path(0, 2, 3, 2));
      assertNull(path(0, 2, 0, 1));
      // Once the block breaks the path runs through its cell.
      place(Actor.hero, 2, 2);
      tap(code(FIRE));
      place(Actor.hero, 10, 12);
      frames(60);
      assertEquals(3, path(0, 2, 3, 2).length);
      // A cell walled in on every side has no way in.
      cell(11, 12).tileType = 1;
      cell(12, 11).tileType = 1;
      assertNull(path(0, 2, 12, 12));
   }

   @Test
   public void aChaserFollowsTheHeroByPathThenGoesBackToWandering() {
      open(1);
      freezeEnemies();
      Actor chaser = GameCanvas.actorsById[3];
      chaser.setFlag(8, false);
      place(Actor.hero, 8, 10);
      frames(1);
      assertEquals(3, chaser.aiState);
      int before = Math.abs(chaser.x - Actor.hero.x) + Math.abs(chaser.y - Actor.hero.y);
      frames(12);
      assertTrue(Math.abs(chaser.x - Actor.hero.x) + Math.abs(chaser.y - Actor.hero.y) < before);
      for(int idx = 0; idx < 40 && Actor.globalPhase != 4; ++idx) {
         frames(1);
      }

      assertEquals(4, Actor.globalPhase);
      place(Actor.hero, 0, 12);
      frames(1);
      assertEquals(2, chaser.aiState);
   }

   @Test
   public void allyWandersBombsTakesPickupsFreesTheHeroAndComesBackWhenHurt() {
      open(2);
      freezeEnemies();
      Actor ally = Actor.allyA;
      assertNotNull(ally);
      // The pickup four cells away, made a reach pickup, is taken.
      cell(11, 12).pickupKind = 3;
      frames(60);
      assertTrue(cell(11, 12).hasFlag(64));
      boolean bombed = false;

      for(int idx = 0; idx < 200 && !bombed; ++idx) {
         frames(1);
         bombed = ally.allyBombsOut > 0;
      }

      assertTrue(bombed);
      // Its bomb's flames reach two cells.
      Actor bomb = (Actor)Actor.bombList.get(0);
      int reach = 0;

      for(int idx = 0; idx < 60; ++idx) {
         frames(1);
         for(int live = 0; live < GameCanvas.liveActors.size; ++live) {
            Actor flame = (Actor)GameCanvas.liveActors.get(live);
            if (flame.typeId == 5 && flame.getAction() != 0 && !flame.hasFlag(64)) {
               reach = Math.max(reach, Math.abs(flame.tileX - bomb.tileX) + Math.abs(flame.tileY - bomb.tileY));
            }
         }
      }

      assertEquals(2, reach);
      // A caught hero is freed when the ally reaches its cell.
      place(Actor.hero, 8, 10);
      place(ally, 10, 10);
      Actor.globalPhase = 3;
      Actor.hero.setFlag(16, true);
      frames(30);
      assertEquals(1, Actor.globalPhase);
      assertFalse(Actor.hero.hasFlag(16));
      // An enemy's touch hurts it; it comes back with a follower and one retry less.
      place(Actor.hero, 0, 2);
      Actor enemy = GameCanvas.actorsById[2];
      enemy.setFlag(8, false);
      enemy.speed = 0;
      place(enemy, ally.x / 24, ally.y / 24);
      enemy.x = ally.x;
      enemy.y = ally.y;
      frames(1);
      assertEquals(4, ally.allyState);
      frames(20);
      assertEquals(98, ally.retries);
      assertEquals(5, ally.allyState);
      assertEquals(1, countLive(18));
      // Inside its 80-frame comeback the touch doesn't hurt it again.
      enemy.x = ally.x;
      enemy.y = ally.y;
      frames(30);
      assertEquals(98, ally.retries);
   }
}
