import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * The one canvas: the 50 ms frame loop, keys, the stage and its grid, the camera, drawing, the
 * open dialog or screen, and sound.
 */
public final class GameCanvas extends Canvas implements Runnable {
   private static GameCanvas instance;
   public static Actor[][] tileGrid;
   /**
    * The grid the path finder searches: the same array as tileGrid.
    */
   public static Actor[][] mapData;
   public static int offX = 12;
   public static int offY = 12;
   public static byte[] tileW = new byte[]{24};
   public static byte[] tileH = new byte[]{24};
   public static int[] mapRows = new int[1];
   public static int[] mapCols = new int[1];
   /**
    * The stage's enemies and bosses; the stage is cleared when it is empty.
    */
   public static ObjList actorList = new ObjList();
   /**
    * Every actor updated and drawn each frame outside the grid.
    */
   public static ObjList liveActors = new ObjList();
   public static Actor[] actorsById;
   public static short[] variables = new short[64];
   public static short[][][] scripts;
   public static short[] scriptIds;
   public static String[] texts;
   public static short[] triggerBoxes;
   public static SpriteData[] spriteCache = new SpriteData[42];
   public static Image[] images = new Image[256];
   public static int[] imageRefs = new int[256];
   /**
    * The number of actors the stage file loaded.
    */
   public static int actorCount;
   public static ObjList helpCache = new ObjList();
   public static Actor cameraTarget;
   public static Player[] players = new Player[8];
   /**
    * The sound playing as music, -1 for none, and its loop count.
    */
   private static int musicId = -1;
   private static int musicLoops;
   public static int openTiles;
   public static int killCount;
   public static int placedCount;
   public static int gold;
   public static int coins;
   public static int score;
   public static int clearBonus;
   public static int currentStage = 1;
   public static int currentScene;
   /**
    * The highest stage opened so far; the map lists stages 1 to this.
    */
   public static int reachedStage;
   public static boolean timeBonus;
   public static boolean stageCleared;
   public static boolean ratingShown;
   public static boolean dialogShown;
   public static Hashtable unlockedItems = new Hashtable();
   public static Hashtable unlockedSkills = new Hashtable();
   public static Hashtable unlockedAchievements = new Hashtable();
   public static String[] itemNames;
   public static short[] itemPrices;
   public static String[] skillNames;
   public static String[] achievementNames;
   public static Random random = new Random();
   private static int cameraX;
   private static int cameraY;
   private static int aimX;
   private static int aimY;
   /**
    * The stage's time limit in seconds and the frames played on it.
    */
   private static int timeLimit;
   private static int stageFrames;
   public boolean suspended;
   public boolean dialogOpen;
   /**
    * The loop runs while this is its own thread; the MIDlet clears it to stop.
    */
   public Thread loop;
   /**
    * 10 the stage, 12 the end screen; a requested screen opens at the start of the next frame.
    */
   public int screen;
   private int nextScreen;
   private Menu activeMenu;
   private int keysDown;
   private int keysPressed;
   private int keysReleased;
   private int framePressed;
   private int frameReleased;
   private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

   private GameCanvas() {
      this.setFullScreenMode(true);
      // Names file layout: byte item count and per item a UTF name and a short price; byte skill
      // count and UTF names for skills 1 on; byte achievement count and UTF names.
      try {
         DataInputStream stream = new DataInputStream(GameCanvas.class.getResourceAsStream("/names.bin"));
         itemNames = new String[stream.readUnsignedByte()];
         itemPrices = new short[itemNames.length];

         for(int idx = 0; idx < itemNames.length; ++idx) {
            itemNames[idx] = stream.readUTF();
            itemPrices[idx] = stream.readShort();
         }

         skillNames = new String[stream.readUnsignedByte()];

         for(int idx = 0; idx < skillNames.length; ++idx) {
            skillNames[idx] = stream.readUTF();
         }

         achievementNames = new String[stream.readUnsignedByte()];

         for(int idx = 0; idx < achievementNames.length; ++idx) {
            achievementNames[idx] = stream.readUTF();
         }

         stream.close();
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   public static GameCanvas getInstance() {
      if (instance == null) {
         instance = new GameCanvas();
      }

      return instance;
   }

   public final void run() {
      while(this.loop == Thread.currentThread()) {
         long start = System.currentTimeMillis();
         this.frame();
         long rest = 50L - (System.currentTimeMillis() - start);

         try {
            Thread.sleep(rest > 0L ? rest : 1L);
         } catch (InterruptedException ex) {
            return;
         }
      }

   }

   /**
    * One frame: key edges, the requested screen, dialog keys or the hero's input, every grid and
    * live actor, the stage state, the camera, and a repaint.
    */
   public final void frame() {
      this.step();
      this.repaint();
   }

   /**
    * The frame's work, under the lock that paint takes too.
    */
   private synchronized void step() {
      this.framePressed = this.keysPressed;
      this.frameReleased = this.keysReleased;
      this.keysPressed = 0;
      this.keysReleased = 0;
      if (this.nextScreen != 0) {
         this.screen = this.nextScreen;
         this.nextScreen = 0;
         if (this.screen == 10) {
            this.openStage();
         }
      }

      if (this.screen == 10 && tileGrid != null) {
         boolean held = this.activeMenu != null && this.dialogOpen;
         if (held) {
            this.activeMenu.handleKeys();
         }

         if (Actor.globalPhase == 0 || Actor.globalPhase == 1 || Actor.globalPhase == 2 || Actor.globalPhase == 5) {
            // Under a dialog that holds the game the hero stands still and only hears its keys
            // let go, so it stands when they are let go meanwhile.
            if (held) {
               Actor.hero.dx = 0;
               Actor.hero.dy = 0;
            } else {
               Actor.hero.handleMoveInput();
            }

            Actor.hero.handleKeyRelease();
            // A press that starts rush is spent on that, not also on ending it in this frame.
            if (Actor.globalPhase == 6) {
               this.framePressed &= ~2048;
            }
         }

         for(int row = 0; row < mapRows[0]; ++row) {
            for(int col = 0; col < mapCols[0]; ++col) {
               tileGrid[row][col].update();
            }
         }

         for(int idx = 0; idx < liveActors.size; ++idx) {
            ((Actor)liveActors.get(idx)).update();
         }

         // Suspended actors made at run time leave the list; loaded ones stay, as a script may
         // wake them.
         for(int idx = liveActors.size - 1; idx >= 0; --idx) {
            Actor actor = (Actor)liveActors.get(idx);
            if (actor.id == -1 && actor.hasFlag(64)) {
               liveActors.removeAt(idx);
            }
         }

         if (!this.suspended) {
            ++stageFrames;
         }

         if (!ratingShown && !stageCleared && actorList.size == 0) {
            stageCleared = true;
            timeBonus = stageFrames * 50 <= timeLimit * 1000;
         }

         if (Actor.lives == 0) {
            this.screen = 12;
         }

         setCameraX(cameraTarget.x, 0, 0, false);
         setCameraY(cameraTarget.y, 0, 0, false);
         updateCamera();
      }

   }

   /**
    * Screen 10 opens currentStage and 12 the end screen, at the start of the next frame, so a
    * script that asks for it finishes its line on the stage it runs on.
    */
   public final void setScreen(int screenId, int effect, Object arg) {
      this.nextScreen = screenId;
   }

   /**
    * Stage file layout: byte rows, byte cols, byte tile size, short time limit in seconds; per
    * cell, row by row, a block type byte (0 for none) and an action byte, and for a pickup (type
    * 7) its kind byte and reward short; short actor count and
    * that many records in Actor.load's layout; short script count, each a short id, a short line
    * count and per line a byte length and that many shorts; short text count and UTF texts.
    */
   private void openStage() {
      Actor.coinList.clear();
      Actor.bombList.clear();
      Actor.bossList.clear();
      Actor.spawnList.clear();
      Actor.hero = null;
      Actor.allyA = null;
      Actor.allyB = null;
      Actor.allyC = null;
      Actor.bossA = null;
      Actor.bossB = null;
      Actor.bossC = null;
      Actor.bossD = null;
      Actor.bossE = null;
      Actor.heroBombsOut = 0;
      Actor.speedDrops = 0;
      Actor.allowanceDrops = 0;
      Actor.reachDrops = 0;
      Actor.globalPhase = 0;
      actorList.clear();
      liveActors.clear();
      helpCache.clear();
      stageCleared = false;
      ratingShown = false;
      timeBonus = false;
      openTiles = 0;
      stageFrames = 0;
      this.activeMenu = null;
      this.dialogOpen = false;

      try {
         DataInputStream stream = new DataInputStream(GameCanvas.class.getResourceAsStream("/stage" + currentStage + ".bin"));
         mapRows[0] = stream.readUnsignedByte();
         mapCols[0] = stream.readUnsignedByte();
         tileW[0] = stream.readByte();
         tileH[0] = tileW[0];
         offX = tileW[0] / 2;
         offY = offX;
         timeLimit = stream.readShort();
         tileGrid = new Actor[mapRows[0]][mapCols[0]];
         mapData = tileGrid;

         for(int row = 0; row < mapRows[0]; ++row) {
            for(int col = 0; col < mapCols[0]; ++col) {
               int type = stream.readUnsignedByte();
               int action = stream.readUnsignedByte();
               if (type == 0) {
                  tileGrid[row][col] = new Actor();
               } else {
                  Actor block = createActor(type, action, null, false);
                  block.x = col * tileW[0] + offX;
                  block.y = row * tileH[0] + offY;
                  block.baseY = block.y;
                  tileGrid[row][col] = block;
                  if (type == 7) {
                     block.pickupKind = stream.readUnsignedByte();
                     block.reward = stream.readShort();
                  }

                  if (block.tileType == 2 || block.tileType == 3) {
                     ++openTiles;
                  }
               }
            }
         }

         actorCount = stream.readShort();
         actorsById = new Actor[actorCount];
         triggerBoxes = new short[actorCount * 4];

         for(int idx = 0; idx < actorCount; ++idx) {
            actorsById[idx] = new Actor();
            actorsById[idx].load(stream, (short)idx);
            liveActors.add(actorsById[idx]);
         }

         scripts = new short[stream.readShort()][][];
         scriptIds = new short[scripts.length];

         for(int idx = 0; idx < scripts.length; ++idx) {
            scriptIds[idx] = stream.readShort();
            scripts[idx] = new short[stream.readShort()][];

            for(int line = 0; line < scripts[idx].length; ++line) {
               scripts[idx][line] = new short[stream.readUnsignedByte()];

               for(int pos = 0; pos < scripts[idx][line].length; ++pos) {
                  scripts[idx][line][pos] = stream.readShort();
               }
            }
         }

         texts = new String[stream.readShort()];

         for(int idx = 0; idx < texts.length; ++idx) {
            texts[idx] = stream.readUTF();
         }

         stream.close();
      } catch (Exception ex) {
         throw new RuntimeException("stage " + currentStage + ": " + ex);
      }

      for(int idx = 0; idx < actorCount; ++idx) {
         actorsById[idx].init();
      }

      Actor.stage = currentStage;
      if (currentStage > reachedStage) {
         reachedStage = currentStage;
      }

      cameraTarget = Actor.hero;
      setCameraX(cameraTarget.x, 0, 0, true);
      setCameraY(cameraTarget.y, 0, 0, true);
      updateCamera();
   }

   /**
    * Sprite type t is read from /sprite<t>.bin (SpriteData.read) on first use, with its images
    * from /img<id>.png.
    */
   public static SpriteData loadSprite(int type) {
      if (spriteCache[type] == null) {
         try {
            DataInputStream stream = new DataInputStream(GameCanvas.class.getResourceAsStream("/sprite" + type + ".bin"));
            spriteCache[type] = SpriteData.read(stream);
            stream.close();

            for(int idx = 0; idx < spriteCache[type].imageIds.length; ++idx) {
               int imageId = spriteCache[type].imageIds[idx];
               if (images[imageId] == null) {
                  images[imageId] = Image.createImage("/img" + imageId + ".png");
               }
            }
         } catch (Exception ex) {
            throw new RuntimeException("sprite " + type + ": " + ex);
         }
      }

      return spriteCache[type];
   }

   /**
    * A fresh actor of the type, spawned with id -1; live ones are updated and drawn each frame,
    * the others through the grid.
    */
   public static Actor createActor(int type, int action, Actor parent, boolean live) {
      Actor actor = new Actor().spawn(-1, type, action, 0);
      actor.parent = parent;
      if (live) {
         liveActors.add(actor);
      }

      return actor;
   }

   /**
    * A whole number from lo to hi, both included.
    */
   public static int randomInt(int lo, int hi) {
      return lo + random.nextInt(hi - lo + 1);
   }

   protected final void keyPressed(int keyCode) {
      int bit = this.keyBit(keyCode);
      synchronized(this) {
         this.keysDown |= bit;
         this.keysPressed |= bit;
      }

   }

   protected final void keyReleased(int keyCode) {
      int bit = this.keyBit(keyCode);
      synchronized(this) {
         this.keysDown &= ~bit;
         this.keysReleased |= bit;
      }

   }

   /**
    * Key bits: 1 left, 2 right, 4 up, 8 down, 16 fire (the game actions, also on 4, 6, 2, 8 and
    * 5), 128 key 7, 256 key 9, 2048 key 0, 4096 star, 8192 pound.
    */
   private int keyBit(int keyCode) {
      switch(keyCode) {
      case KEY_NUM7:
         return 128;
      case KEY_NUM9:
         return 256;
      case KEY_NUM0:
         return 2048;
      case KEY_STAR:
         return 4096;
      case KEY_POUND:
         return 8192;
      default:
         switch(this.getGameAction(keyCode)) {
         case LEFT:
            return 1;
         case RIGHT:
            return 2;
         case UP:
            return 4;
         case DOWN:
            return 8;
         case FIRE:
            return 16;
         default:
            return 0;
         }
      }
   }

   public static boolean isKeyDown(int mask) {
      return (instance.keysDown & mask) != 0;
   }

   /**
    * Pressed since the last frame.
    */
   public static boolean isKeyPressed(int mask) {
      return (instance.framePressed & mask) != 0;
   }

   public static boolean isKeyReleased(int mask) {
      return (instance.frameReleased & mask) != 0;
   }

   public static boolean isAnyKeyDown() {
      return instance.keysDown != 0;
   }

   public static boolean isAnyKeyActive() {
      return (instance.framePressed | instance.frameReleased) != 0;
   }

   /**
    * Forgets every key, so nothing moves until a key is pressed again.
    */
   public static void clearKeys() {
      synchronized(instance) {
         instance.keysDown = 0;
         instance.keysPressed = 0;
         instance.keysReleased = 0;
         instance.framePressed = 0;
         instance.frameReleased = 0;
      }

   }

   /**
    * Aims the view's middle at pos; snap jumps there at once.
    */
   public static void setCameraX(int pos, int a, int b, boolean snap) {
      aimX = pos + offX - instance.getWidth() / 2;
      if (snap) {
         cameraX = aimX;
      }

   }

   public static void setCameraY(int pos, int a, int b, boolean snap) {
      aimY = pos + offY - instance.getHeight() / 2;
      if (snap) {
         cameraY = aimY;
      }

   }

   /**
    * Moves the view a quarter of the way to its aim, kept inside the map.
    */
   public static void updateCamera() {
      cameraX += (aimX - cameraX) / 4 != 0 ? (aimX - cameraX) / 4 : aimX - cameraX;
      cameraY += (aimY - cameraY) / 4 != 0 ? (aimY - cameraY) / 4 : aimY - cameraY;
      cameraX = Math.max(0, Math.min(cameraX, mapCols[0] * tileW[0] - instance.getWidth()));
      cameraY = Math.max(0, Math.min(cameraY, mapRows[0] * tileH[0] - instance.getHeight()));
   }

   public static int getCameraX() {
      return cameraX;
   }

   public static int getCameraY() {
      return cameraY;
   }

   public static void refreshHud() {
      if (instance != null) {
         instance.repaint();
      }

   }

   /**
    * Draws text at (x, y) in colour by the anchor (0 for top left); with outline 1 a white rim
    * goes round it.
    */
   public static void drawText(Graphics graphics, String text, int x, int y, int colour, int anchor, int outline) {
      anchor = anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor;
      graphics.setFont(instance.font);
      if (outline == 1) {
         graphics.setColor(0xffffff);
         graphics.drawString(text, x - 1, y, anchor);
         graphics.drawString(text, x + 1, y, anchor);
         graphics.drawString(text, x, y - 1, anchor);
         graphics.drawString(text, x, y + 1, anchor);
      }

      graphics.setColor(colour);
      graphics.drawString(text, x, y, anchor);
   }

   /**
    * The middle of frame `frame` of sprite type `type`, packed as x << 16 | y & 0xffff, which
    * drawFrame subtracts to centre a drawing.
    */
   public static int measure(int type, int a, int frame, int b) {
      return loadSprite(type).centre(frame);
   }

   protected final synchronized void paint(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
      if (this.screen == 12) {
         drawText(graphics, "GAME OVER", 8, 40, 0xffffff, 0, 0);
         drawText(graphics, "Score " + score, 8, 70, 0xffffff, 0, 0);
         drawText(graphics, "Kills " + killCount, 8, 90, 0xffffff, 0, 0);
         drawText(graphics, "Gold " + gold, 8, 110, 0xffffff, 0, 0);
         return;
      }

      if (tileGrid == null) {
         return;
      }

      graphics.setColor(0x2f5d2a);
      graphics.fillRect(-cameraX, 2 * tileH[0] - cameraY, mapCols[0] * tileW[0], (mapRows[0] - 2) * tileH[0]);

      for(int row = 0; row < mapRows[0]; ++row) {
         for(int col = 0; col < mapCols[0]; ++col) {
            tileGrid[row][col].draw(graphics);
         }
      }

      int topLevel = 0;
      for(int idx = 0; idx < liveActors.size; ++idx) {
         topLevel = Math.max(topLevel, ((Actor)liveActors.get(idx)).level);
      }

      for(int level = 0; level <= topLevel; ++level) {
         for(int idx = 0; idx < liveActors.size; ++idx) {
            Actor actor = (Actor)liveActors.get(idx);
            if (actor.level == level) {
               actor.draw(graphics);
            }
         }
      }

      graphics.setColor(0);
      graphics.fillRect(0, 0, this.getWidth(), 14);
      drawText(graphics, "L" + Actor.lives + " B" + Actor.bombCount + " R" + Actor.heroReach + " G" + gold + " " + (Actor.skillSlot > 0 ? skillNames[Actor.skillSlot - 1] : "-"), 2, 0, 0xffffff, 0, 0);
      if (this.activeMenu != null) {
         this.activeMenu.draw(graphics, this.getWidth(), this.getHeight());
      }

   }

   public final Menu getActiveMenu() {
      return this.activeMenu;
   }

   /**
    * Opens a dialog or screen; all but a prompt hold the script and the hero until closed.
    */
   final Menu open(Menu menu, boolean modal) {
      this.activeMenu = menu;
      this.dialogOpen = modal;
      this.repaint();
      return menu;
   }

   final void closeMenu(Menu menu) {
      if (this.activeMenu == menu) {
         this.activeMenu = null;
         this.dialogOpen = false;
      }

   }

   public static void showMessage(GameCanvas canvas, String title, String text, int portrait, boolean flag, Actor actor, Object arg) {
      canvas.open(new Menu(Menu.MESSAGE, title, new String[]{text}, -1, actor), true);
   }

   public static void showQuestion(GameCanvas canvas, String title, String text, int var, int first, boolean flag, Actor actor, Object arg) {
      canvas.open(new Menu(Menu.QUESTION, title + ": " + text, new String[]{"Yes", "No"}, var, actor), true).selected = first;
   }

   public static void showMenu(GameCanvas canvas, String[] options, int var, Actor actor) {
      canvas.open(new Menu(Menu.CHOICE, null, options, var, actor), true);
   }

   public static void showChoice(GameCanvas canvas, String[] options, Actor preview, int var, boolean flag, Actor actor, Object arg) {
      Menu menu = canvas.open(new Menu(Menu.CHOICE, null, options, var, actor), true);
      menu.preview = preview;
      menu.first = 1;
      menu.selected = 1;
   }

   public static void showPrompt(GameCanvas canvas, String text, int a, int b, Actor actor, Object arg) {
      canvas.open(new Menu(Menu.PROMPT, null, new String[]{text}, -1, actor), false);
   }

   public static void showNotice(GameCanvas canvas, String text, Actor actor) {
      showMessage(canvas, null, text, 0, false, actor, null);
   }

   public final void openRating(GameCanvas canvas, String title, Actor actor) {
      this.open(new Menu(Menu.MESSAGE, title, new String[]{"Score " + score, "Kills " + killCount, "Coins " + coins, "Bombs " + placedCount, "Time bonus " + (timeBonus ? "yes" : "no")}, -1, actor), true);
   }

   public static void openSkills(GameCanvas canvas, String title) {
      String[] lines = new String[skillNames.length + 1];
      int[] counts = new int[]{Actor.rushCount, Actor.rageCount, Actor.freezeCount, Actor.mineCount, Actor.trapCount};

      for(int idx = 0; idx < skillNames.length; ++idx) {
         lines[idx] = skillNames[idx] + " " + counts[idx] + (unlockedSkills.containsKey(String.valueOf(idx + 1)) ? "" : " (locked)");
      }

      lines[skillNames.length] = "Back";
      canvas.open(new Menu(Menu.SKILLS, title, lines, -1, null), true);
   }

   public static void openItems(GameCanvas canvas, String title) {
      ObjList lines = new ObjList();
      lines.add("Speed " + Actor.heroSpeed + " Bombs out " + Actor.bombAllowance);
      lines.add("Reach " + Actor.heroReach + " Bombs " + Actor.bombCount);
      lines.add("Shields " + Actor.shieldCount + " Rage " + Actor.rageCount);

      for(int idx = 0; idx < itemNames.length; ++idx) {
         if (unlockedItems.containsKey(itemNames[idx])) {
            lines.add("Item: " + itemNames[idx]);
         }
      }

      for(int idx = 0; idx < achievementNames.length; ++idx) {
         if (unlockedAchievements.containsKey(achievementNames[idx])) {
            lines.add("Won: " + achievementNames[idx]);
         }
      }

      String[] options = new String[lines.size];
      lines.copyInto(options);
      canvas.open(new Menu(Menu.STATUS, title, options, -1, null), true);
   }

   /**
    * Lists the unlocked items by name, then Back; each sells at its price in itemPrices.
    */
   public static void openShop(Actor actor) {
      ObjList lines = new ObjList();

      for(int idx = 0; idx < itemNames.length; ++idx) {
         if (unlockedItems.containsKey(itemNames[idx])) {
            lines.add(itemNames[idx]);
         }
      }

      lines.add("Back");
      String[] options = new String[lines.size];
      lines.copyInto(options);
      getInstance().open(new Menu(Menu.SHOP, "Shop", options, -1, actor), true);
   }

   public static void openMap(Actor actor) {
      String[] lines = new String[reachedStage + 1];

      for(int idx = 0; idx < reachedStage; ++idx) {
         lines[idx] = "Stage " + (idx + 1);
      }

      lines[reachedStage] = "Back";
      getInstance().open(new Menu(Menu.MAP, "Map", lines, -1, actor), true);
   }

   /**
    * Buys item idx for its price when the gold covers it and its counter is below its max. Rush
    * is never spent, so one is all it takes.
    */
   static void buy(int idx) {
      int[] counts = new int[]{Actor.bombCount, Actor.shieldCount, Actor.rushCount, Actor.rageCount, Actor.freezeCount, Actor.mineCount, Actor.trapCount, Actor.heroReach};
      int[] maxes = new int[]{Actor.bombMax, Actor.shieldMax, 1, Actor.rageMax, Actor.freezeMax, Actor.mineMax, Actor.trapMax, Actor.reachMax};
      if (gold < itemPrices[idx] || counts[idx] >= maxes[idx]) {
         return;
      }

      switch(idx) {
      case 0:
         ++Actor.bombCount;
         break;
      case 1:
         ++Actor.shieldCount;
         break;
      case 2:
         ++Actor.rushCount;
         break;
      case 3:
         ++Actor.rageCount;
         break;
      case 4:
         ++Actor.freezeCount;
         break;
      case 5:
         ++Actor.mineCount;
         break;
      case 6:
         ++Actor.trapCount;
         break;
      default:
         ++Actor.heroReach;
      }

      gold -= itemPrices[idx];
   }

   /**
    * players[id] is made from /snd<id>.wav on first use; a failure is printed and play goes on.
    */
   private static Player player(int id) {
      if (players[id] == null) {
         try {
            InputStream stream = GameCanvas.class.getResourceAsStream("/snd" + id + ".wav");
            players[id] = Manager.createPlayer(stream, "audio/x-wav");
            players[id].realize();
         } catch (Exception ex) {
            ex.printStackTrace();
         }
      }

      return players[id];
   }

   /**
    * Starts sound id as the music, played loops times (-1 for ever).
    */
   public static void playSound(int id, int loops) {
      stopSound();
      musicId = id;
      musicLoops = loops;
      resumeSound();
   }

   /**
    * Stops the music. The stopped player is let go, as MicroEmulator closes a player that stops.
    */
   public static void stopSound() {
      if (musicId >= 0 && players[musicId] != null) {
         try {
            players[musicId].stop();
         } catch (MediaException ex) {
            ex.printStackTrace();
         }

         players[musicId] = null;
      }

   }

   /**
    * Starts the music again.
    */
   public static void resumeSound() {
      if (musicId >= 0) {
         start(player(musicId), musicLoops);
      }

   }

   /**
    * Plays sound id n times over the music, from a fresh player each time.
    */
   public static void playEffect(int id, int n) {
      if (players[id] != null) {
         players[id].close();
         players[id] = null;
      }

      start(player(id), n);
   }

   private static void start(Player player, int loops) {
      try {
         if (player != null) {
            player.setLoopCount(loops);
            player.start();
         }
      } catch (MediaException ex) {
         ex.printStackTrace();
      }

   }
}
