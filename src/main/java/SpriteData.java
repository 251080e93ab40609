import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One sprite type: its images, frames with their boxes, and actions made of timed steps.
 */
public final class SpriteData {
   /**
    * The image ids the sprite draws; a frame names one of them by index.
    */
   public int[] imageIds;
   /**
    * Five bytes per action: 0 tile bits (4, 8) for setTileType, 1 the frame that measure centres,
    * 2 the first step, 3 the step count, 4 unused.
    */
   public byte[] frameInfo;
   /**
    * 1 never drawn, 2 one-pixel hit box, 4 shadow when lifted.
    */
   public int flags;
   /**
    * Eleven shorts per frame: image index, draw x, draw y, hit box and body box (left, top, right,
    * bottom), all relative to the actor's position.
    */
   private short[] frames;
   /**
    * Two bytes per step: the frame and the ticks it is shown.
    */
   private byte[] steps;

   /**
    * Sprite file layout: byte flags; byte image count and a short id per image; byte frame count
    * and eleven shorts per frame; byte action count and five frameInfo bytes per action; short
    * step count and two bytes per step.
    */
   public static SpriteData read(DataInputStream stream) throws IOException {
      SpriteData sd = new SpriteData();
      sd.flags = stream.readUnsignedByte();
      sd.imageIds = new int[stream.readUnsignedByte()];

      for(int idx = 0; idx < sd.imageIds.length; ++idx) {
         sd.imageIds[idx] = stream.readShort();
      }

      sd.frames = new short[stream.readUnsignedByte() * 11];

      for(int idx = 0; idx < sd.frames.length; ++idx) {
         sd.frames[idx] = stream.readShort();
      }

      sd.frameInfo = new byte[stream.readUnsignedByte() * 5];
      stream.readFully(sd.frameInfo);
      sd.steps = new byte[stream.readShort() * 2];
      stream.readFully(sd.steps);
      return sd;
   }

   public final int frameFor(int action, int step) {
      return this.steps[((this.frameInfo[action * 5 + 2] & 0xff) + step) * 2];
   }

   /**
    * anim is {frame, action, step, tick in frame}. Past the frame's ticks the next step starts;
    * past the last step a looping action starts again and any other stays on its last step. True
    * on the frame where the action has just played through, and from then on when not looping.
    */
   public final boolean advance(int[] anim, boolean loop) {
      int first = this.frameInfo[anim[1] * 5 + 2] & 0xff;
      if (++anim[3] < this.steps[(first + anim[2]) * 2 + 1]) {
         return false;
      }

      if (anim[2] + 1 < this.frameInfo[anim[1] * 5 + 3]) {
         ++anim[2];
         anim[3] = 0;
         anim[0] = this.frameFor(anim[1], anim[2]);
         return false;
      }

      if (loop) {
         anim[2] = 0;
         anim[3] = 0;
         anim[0] = this.frameFor(anim[1], 0);
      } else {
         --anim[3];
      }

      return true;
   }

   public final int boxValue(int frame, int edge, boolean flipped) {
      return this.edgeOf(frame, 3, edge, flipped);
   }

   public final int bodyBoxValue(int frame, int edge, boolean flipped) {
      return this.edgeOf(frame, 7, edge, flipped);
   }

   /**
    * Flipped boxes are mirrored about the middle of the body box, so left and right swap.
    */
   private int edgeOf(int frame, int box, int edge, boolean flipped) {
      int base = frame * 11;
      if (flipped && (edge & 1) == 0) {
         return this.frames[base + 7] + this.frames[base + 9] - this.frames[base + box + 2 - edge];
      }

      return this.frames[base + box + edge];
   }

   /**
    * The middle of the frame's body box, packed as x << 16 | y & 0xffff.
    */
   public final int centre(int frame) {
      int base = frame * 11;
      return (this.frames[base + 7] + this.frames[base + 9]) / 2 << 16 | (this.frames[base + 8] + this.frames[base + 10]) / 2 & 0xffff;
   }

   public final void draw(Graphics graphics, short[] frameData, int x, int y, int frame, boolean flipped, boolean last) {
      int base = frame * 11;
      Image image = GameCanvas.images[frameData[this.frames[base]]];
      int drawX = this.frames[base + 1];
      if (flipped) {
         drawX = this.frames[base + 7] + this.frames[base + 9] - drawX - image.getWidth();
         graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, x + drawX, y + this.frames[base + 2], Graphics.TOP | Graphics.LEFT);
      } else {
         graphics.drawImage(image, x + drawX, y + this.frames[base + 2], Graphics.TOP | Graphics.LEFT);
      }

   }
}
