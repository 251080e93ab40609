import static org.junit.Assert.*;

import javax.microedition.media.Player;
import javax.sound.sampled.Clip;

import org.junit.Test;

/**
 * Scripts play, stop and resume music and play effects. The tests' sound device is
 * ALSA's null output (src/test/resources/asound.conf).
 */
public class SoundTest extends GameHarness {
   /**
    * Whether the Java Sound clip under MicroEmulator's player comes to be playing (or stopped)
    * within a second; the clip starts and stops on a thread of its own.
    */
   static boolean playing(Player player, boolean running) throws Exception {
      java.lang.reflect.Field field = player.getClass().getDeclaredField("clip");
      field.setAccessible(true);
      Clip clip = (Clip)field.get(player);
      for(int wait = 0; wait < 100 && clip.isRunning() != running; ++wait) {
         Thread.sleep(10L);
      }

      return clip.isRunning() == running;
   }

   @Test
   public void scriptsPlayStopAndResumeMusicAndPlayEffects() throws Exception {
      open(1);
      freezeEnemies();
      ScriptTest.install(new short[][][]{{
         ScriptTest.line(43, 0, -1), ScriptTest.line(0, 1), ScriptTest.line(44), ScriptTest.line(0, 1),
         ScriptTest.line(45), ScriptTest.line(63, 1, 1), ScriptTest.line(0, 20), ScriptTest.line(33, 4)}}, new short[]{4});
      frames(1);
      Player music = GameCanvas.players[0];
      assertTrue(playing(music, true));
      frames(2);
      assertTrue(playing(music, false));
      frames(2);
      assertTrue(playing(GameCanvas.players[0], true));
      assertTrue(playing(GameCanvas.players[1], true));
      GameCanvas.stopSound();
   }

   @Test
   public void aSoundThatCannotBeMadeIsPrintedAndPlayGoesOn() {
      open(1);
      freezeEnemies();
      ScriptTest.install(new short[][][]{{ScriptTest.line(63, 7, 1), ScriptTest.line(2, 9, 0, 0, 1, 0), ScriptTest.line(33, 4)}}, new short[]{4});
      frames(1);
      assertEquals(1, GameCanvas.variables[9]);
   }
}
