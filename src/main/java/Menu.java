import javax.microedition.lcdui.Graphics;

/**
 * The open dialog or screen. Up and down pick a line, fire answers; closing writes the answer to
 * GameCanvas.variables and hands the waiting script on.
 */
public final class Menu {
   public static final int MESSAGE = 0;
   public static final int QUESTION = 1;
   public static final int CHOICE = 2;
   public static final int PROMPT = 3;
   public static final int SKILLS = 4;
   public static final int STATUS = 5;
   public static final int SHOP = 6;
   public static final int MAP = 7;
   public int kind;
   public String title;
   public String[] lines;
   public int selected;
   /**
    * The variable that takes the answer, -1 for none.
    */
   public int var;
   public Actor callback;
   public Actor preview;
   /**
    * The first line that can be picked: 1 for a choice, whose line 0 is the preview's place.
    */
   public int first;

   public Menu(int kind, String title, String[] lines, int var, Actor callback) {
      this.kind = kind;
      this.title = title;
      this.lines = lines;
      this.var = var;
      this.callback = callback;
   }

   /**
    * Reads the frame's key edges; the game loop calls it while the menu holds the game.
    */
   public final void handleKeys() {
      if (GameCanvas.isKeyPressed(1 | 4) && this.selected > this.first) {
         --this.selected;
      }

      if (GameCanvas.isKeyPressed(2 | 8) && this.selected < this.lines.length - 1) {
         ++this.selected;
      }

      if (!GameCanvas.isKeyPressed(16)) {
         return;
      }

      boolean back = this.selected == this.lines.length - 1;
      switch(this.kind) {
      case QUESTION:
         this.answer(1 - this.selected);
         break;
      case CHOICE:
         this.answer(this.selected);
         break;
      case SKILLS:
         if (back) {
            this.close();
         } else if (GameCanvas.unlockedSkills.containsKey(String.valueOf(this.selected + 1))) {
            Actor.skillSlot = this.selected + 1;
            this.close();
         }
         break;
      case STATUS:
         Actor.globalPhase = 1;
         this.close();
         break;
      case SHOP:
         if (back) {
            this.close();
         } else {
            for(int idx = 0; idx < GameCanvas.itemNames.length; ++idx) {
               if (GameCanvas.itemNames[idx].equals(this.lines[this.selected])) {
                  GameCanvas.buy(idx);
               }
            }
         }
         break;
      case MAP:
         if (back) {
            this.close();
         } else {
            GameCanvas.getInstance().closeMenu(this);
            GameCanvas.currentStage = this.selected + 1;
            GameCanvas.getInstance().setScreen(10, 7, null);
         }
         break;
      default:
         this.close();
      }

   }

   private void answer(int value) {
      GameCanvas.variables[this.var] = (short)value;
      this.close();
   }

   /**
    * Takes the menu down and hands the waiting script on to its next line.
    */
   public final void close() {
      GameCanvas.getInstance().closeMenu(this);
      if (this.callback != null) {
         this.callback.advanceScript();
      }

   }

   public final void draw(Graphics graphics, int width, int height) {
      int lineH = 14;
      int count = this.lines.length + (this.title != null ? 1 : 0);
      int top = this.kind == PROMPT ? height - count * lineH - 4 : (height - count * lineH) / 2;
      graphics.setColor(0x202040);
      graphics.fillRect(4, top - 2, width - 8, count * lineH + 4);
      graphics.setColor(0xffffff);
      graphics.drawRect(4, top - 2, width - 9, count * lineH + 3);
      int y = top;
      if (this.title != null) {
         GameCanvas.drawText(graphics, this.title, 8, y, 0xffff80, 0, 0);
         y += lineH;
      }

      for(int idx = 0; idx < this.lines.length; ++idx) {
         boolean picked = idx == this.selected && this.kind != MESSAGE && this.kind != PROMPT;
         GameCanvas.drawText(graphics, (picked ? "> " : "  ") + this.lines[idx], 8, y, 0xffffff, 0, 0);
         y += lineH;
      }

      if (this.preview != null) {
         this.preview.drawFrame(graphics, width - 24, top + (this.title != null ? lineH : 0) + lineH / 2, 0, this.preview.typeId, false, false);
      }

   }
}
