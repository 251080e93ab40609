import static org.junit.Assert.*;

import org.junit.Test;

public class PlayTest extends GameHarness {
   @Test
   public void startLoadsStageOneAndFollowsTheHero() {
      open(1);
      assertEquals(10, canvas.screen);
      assertNotNull(Actor.hero);
      assertEquals(3, GameCanvas.actorList.size);
      assertSame(Actor.hero, GameCanvas.cameraTarget);
      frames(3);
   }
}
