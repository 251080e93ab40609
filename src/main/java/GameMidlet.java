/*
 * Shows the shared canvas when the app starts; on the first start it requests the stage screen and
 * runs the canvas's frame loop on a new thread, while pause and destroy only set canvas flags.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows the canvas, opens stage 1 and runs the frame loop.
 */
public final class GameMidlet extends MIDlet {
   protected final void startApp() {
      GameCanvas canvas = GameCanvas.getInstance();
      canvas.suspended = false;
      Display.getDisplay(this).setCurrent(canvas);
      // The loop starts only once; a resume after a pause just clears suspended, so stage time
      // counts again.
      if (canvas.loop == null) {
         canvas.setScreen(10, 7, null);
         canvas.loop = new Thread(canvas);
         canvas.loop.start();
      }

   }

   protected final void pauseApp() {
      GameCanvas.getInstance().suspended = true;
   }

   protected final void destroyApp(boolean unconditional) {
      // With loop cleared, run's loop test fails and the thread ends after its current frame.
      GameCanvas.getInstance().loop = null;
   }
}
