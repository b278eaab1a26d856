/*
 * Hosts the whole MIDlet: one instance, published in the static instance field, owns the Display,
 * the current GameMatch, the menu GameScreen, the ResultScreen and the Bluetooth connection, and
 * the static helpers reach all of them through that field. loadResources reads language strings,
 * images, fonts and music, then restores saved settings with loadGame. A level starts with
 * clearLevel and then enterLevel, which makes a fresh GameMatch and has buildLevel fill it with
 * mates, opponents and the player from an eight-entry level row. clearLevel and clearResultScreen
 * empty display layers 0 and 1, and closeScreen empties layer 2, before each releases what it
 * held. Bluetooth listening, searching and connecting run on short-lived threads that report
 * through a Callback.
 */
package valvalio;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.ServiceRecord;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.BitmapFont;
import unnamed.BluetoothChannel;
import unnamed.BluetoothConnection;
import unnamed.Callback;
import unnamed.Display;
import unnamed.FixedDecimal;
import unnamed.GameMatch;
import unnamed.GameScreen;
import unnamed.HudRenderer;
import unnamed.ImageLoader;
import unnamed.LoadingScreen;
import unnamed.ResultScreen;
import unnamed.Unit;

public class Main extends MIDlet {

  /**
   * Set by the constructor, and read by every static helper, so none of them may run before the
   * MIDlet is constructed.
   */
  public static Main instance = null;
  public Display display = null;
  public GameMatch session = null;
  public ResultScreen resultScreen = null;
  public GameScreen screen = null;
  public BluetoothConnection bluetooth = null;
  private ServiceRecord serviceRecord = null;
  public Vector clients = new Vector();
  /**
   * Guards the listening thread in startBluetoothServer, so a second server thread waits until the
   * first listen call returns.
   */
  private Object lock = new Object();
  private ImageLoader loader = null;
  public Image sharedImage = null;
  public Image overlayImage = null;
  public BitmapFont font = null;
  public BitmapFont smallFont = null;
  public String playerName = "name";
  public int character = 0;
  /**
   * Saved with writeByte and read back with readByte, so any value from -128 to 127 survives a
   * save and load, including the initial -1.
   */
  public int openLevels = -1;
  public boolean turning = false;
  public int volumeIndex = 0;
  public int playerCount = 1;
  private Vector nameList;
  /**
   * Maps volumeIndex to the level passed to the display; index 2, for example, gives 50, and an
   * index outside 0 to 4 throws ArrayIndexOutOfBoundsException.
   */
  private int[] volumeSteps = new int[] {0, 25, 50, 75, 100};
  public int[] currentLevelData = null;
  public int currentGameType = -1;
  public Unit[] currentUnits = null;
  public int currentLevel = -1;
  private boolean initialized = false;
  public int counter = 0;
  /**
   * Created on first use by the text helpers and shared by all of them, so each call overwrites
   * the text, position and alignment left by the previous call.
   */
  private static HudRenderer hudRenderer;

  /**
   * buildLevel reads each row as follows: entry 0 goes to the GameMatch constructor, 1 is the
   * mode, 2 the opponent count, 3 the mate count, and 4 to 7 go to ResultScreen and startLevel.
   * For example, row 0 gives one opponent and no mates. isFinalLevel treats the last of the ten
   * rows as the final level.
   */
  public static final int[][] levelTable = new int[][] { 
    {0, 0, 1, 0, 10, -1, -1, 2}, 
    {0, 1, 1, 1, 20, -1, -1, 2}, 
    {2, 3, 2, 0, -1, -1, 120, 2},
    { 1, 1, 2, 1, 25, -1, -1, 1}, 
    { 1, 2, 2, 0, -1, 15, -1, 1}, 
    { 0, 0, 3, 0, 20, -1, -1, 1}, 
    { 1, 2, 3, 0, -1, 20, -1, 1}, 
    { 0, 0, 3, 0, 20, -1, -1, 0}, 
    { 0, 1, 3, 0, 30, -1, -1, 0}, 
    { 1, 1, 2, 1, 50, -1, -1, 0} };

  /**
   * scaleDown divides by this factor, so 30 becomes 20.
   */
  public static final FixedDecimal scaleFactor = new FixedDecimal("1.5");
  public static final FixedDecimal speedFactor = new FixedDecimal("2.25");
  public static final int[][] weaponOffsetX = new int[][] { 
    { 0, -5, 0, 4}, 
    { 0, -4, 0, 3}, 
    { 0, -3, 0, 2}, 
    { 0, -5, 0, 3}, 
    { 0, 0, 0, 0} };
  public static final int[][] weaponOffsetY = new int[][] { 
    { -2, 0, 8, 0}, 
    { 1, 0, 6, 0}, 
    { 1, 0, 5, 0}, 
    { -2, 0, 7, 0}, 
    { 8, 0, 0, 0} };
  public static final FixedDecimal walkSpeed = new FixedDecimal("3.5");
  public static final FixedDecimal shotSpeed = new FixedDecimal("12");
  public static final FixedDecimal friction = new FixedDecimal("0.15");
  public static final FixedDecimal airResistance = new FixedDecimal("0.225");
  public static final String[] musicFiles = new String[] { "/intro.mid", "/camp.mid", "/forest.mid", "/8bit.mid"};
	public static final int[] fireDelays = new int[] {5, 16, 16, 16, 8};
	public static final int[] ammoLimits = new int[] {5, 2, 4, 4, 3};

  public Main() {
    instance = this;
    this.display = new Display(this, 176, 220);
    this.display.ticksPerSecond = 16;
  }

  public final void startApp() throws MIDletStateChangeException {
    if (!this.initialized) {
      new LoadingScreen(this, 0);
      this.initialized = true;
    }
  }

  /**
   * Language data must load first, because the font definitions and the name list are read from it
   * through getString.
   */
  public final void loadResources() {
    this.display.loadData("/lang.dat");
    this.loader = new ImageLoader("/cmnData.dat");
    this.loader.open();
    // The two images are read in file order, overlay first, and the loader is dropped and memory
    // collected before the fonts are built.
    this.overlayImage = this.loader.nextImage();
    this.sharedImage = this.loader.nextImage();
    this.loader.close();
    this.loader = null;
    System.gc();
    this.font = BitmapFont.parse(this.sharedImage, this.display.getString("fontTemplate"), this.display.getString("fontDefinition1"));
    this.font.letterSpacing = -3;
    this.font.lineSpacing = 2;
    // Parsed from the same image and definitions as font; only the line spacing differs, 4 instead
    // of 2.
    this.smallFont = BitmapFont.parse(this.sharedImage, this.display.getString("fontTemplate"), this.display.getString("fontDefinition1"));
    this.smallFont.letterSpacing = -3;
    this.smallFont.lineSpacing = 4;
    
    for (int i = 0; i < musicFiles.length; i++) {
      this.display.preloadMusic(musicFiles[i]);
    }

    // Runs last, so saved settings overwrite the defaults set in the fields.
    this.loadGame();
  }

  /**
   * The write order must match the read order in loadGame, since the record holds only bare values
   * with no tags. An IOException is swallowed and the save is simply lost.
   */
  public final void saveGame() {
    try {
      this.display.openOutput("bulanci");
      DataOutputStream stream = new DataOutputStream(this.display.outStream);
      stream.writeByte(this.openLevels);
      stream.writeUTF(this.playerName);
      stream.writeByte(this.character);
      stream.writeBoolean(this.display.soundOn);
      stream.writeByte((byte)this.volumeIndex);
      stream.writeBoolean(this.display.vibrateOn);
      stream.writeBoolean(this.turning);
      this.display.closeStore();
    }
    catch (IOException e) {}
  }

  /**
   * When the store is missing, short or unreadable, the exception is swallowed: fields read before
   * the failure keep their new values, and the rest keep their defaults.
   */
  public final void loadGame() {
    try {
      this.display.openInput("bulanci");
      DataInputStream stream = new DataInputStream(this.display.inStream);
      this.openLevels = stream.readByte();
      this.playerName = stream.readUTF();
      this.character = stream.readByte();
      this.display.soundOn = stream.readBoolean();
      this.volumeIndex = stream.readByte();
      this.display.vibrateOn = stream.readBoolean();
      this.turning = stream.readBoolean();
      this.display.closeStore();
    }
    catch (IOException e) {}
    catch (Exception e) {}
  }

  /**
   * Applies the saved volume before each track starts, so a change made with setVolume alone lasts
   * only until the next playMusic call.
   */
  public final void playMusic(int index) {
    this.setVolume(this.volumeIndex);
    this.display.playTrack(index, -1, true);
  }

  public final void setVolume(int index) {
    this.display.setVolumeLevel(this.volumeSteps[index]);
  }

  public final void stopSound() {
    this.display.stopSound();
  }

  public final void showMainMenu() {
    new LoadingScreen(this, 1);
  }

  /**
   * Calls shutdownBluetooth, which disconnects and then drops the connection object, so the next
   * Bluetooth use builds a new one.
   */
  public final void returnToMenu() {
    this.shutdownBluetooth();
    this.showMainMenu();
  }

  public final void startGame(int gameType, int[] levelData, Unit[] units) {
    this.currentLevelData = levelData;
    this.currentGameType = gameType;
    this.currentUnits = units;
    new LoadingScreen(this, 2);
  }

  public final void resumeGame() {
    new LoadingScreen(this, 2);
  }

  public final void startCampaign() {
    this.clearResultScreen();
    this.clearLevel();
    // The row has 4 in entry 1, so enterLevel leaves currentLevelData, currentGameType and
    // currentUnits as they were. Game type 1 also makes enterLevel close the previous menu screen
    // before this new one is set.
    this.enterLevel(1, new int[] {0, 4, 2, 2, -1, -1, -1, 2}, null);
    this.screen = new GameScreen(0);
    this.display.setLayer(2, this.screen);
    this.display.currentScreen = this.screen;
  }

  public final void openOptions() {
    this.display.clearLayers();
    this.screen = new GameScreen(1);
    this.display.setLayer(2, this.screen);
    this.display.currentScreen = this.screen;
    this.display.refreshLayers();
  }

  /**
   * Drops the menu screen and hands input back to the running match, if there is one; otherwise
   * currentScreen keeps its last value.
   */
  public final void resumeLevel() {
    this.display.clearLayers();
    this.closeScreen();

    if (this.session != null) {
      this.display.currentScreen = this.session;
    }

    this.display.refreshLayers();
  }

  public final void openHelp() {
    this.display.clearLayers();
    this.screen = new GameScreen(2);
    this.display.setLayer(2, this.screen);
    this.display.currentScreen = this.screen;
    this.display.refreshLayers();
  }

  public final void openScores() {
    this.clearResultScreen();
    this.screen = new GameScreen(3);
    this.display.setLayer(2, this.screen);
    this.display.currentScreen = this.screen;
  }

  /**
   * Removes the screen from layer 2 before disposing of it, so the display never paints a disposed
   * screen.
   */
  public final void closeScreen() {
    if (this.screen != null) {
      this.display.setLayer(2, null);
      this.screen.dispose();
      this.screen = null;
      System.gc();
    }
  }

  /**
   * Game type 0 keeps the current menu screen open. Every other type closes it first.
   */
  public final void enterLevel(int gameType, int[] levelData, Unit[] units) {
    if (gameType != 0) {
      this.closeScreen();
    }

    // Rows whose mode entry is 4 are not remembered, so the last remembered game stays available
    // to later calls.
    if (levelData[1] != 4) {
      this.currentLevelData = levelData;
      this.currentGameType = gameType;
      this.currentUnits = units;
    }

    System.gc();

    // The GameMatch must exist before buildLevel runs, because buildLevel reads its gameType and
    // calls startLevel on it.
    this.session = new GameMatch(gameType, levelData[0]);
    this.buildLevel(levelData, units);
  }

  public final void selectLevel(int level) {
    this.currentLevel = level;
    new LoadingScreen(this, 3);
  }

  /**
   * The level is built on a new thread, and that thread reads currentLevel from the field when it
   * runs, so a second call made before it starts changes which row it builds.
   */
  public final void launchLevel(int level) {
    this.currentLevel = level;
    new Thread() {
      public final void run() {
        int[] levelData = Main.levelTable[Main.this.currentLevel];
        Main.this.clearLevel();
        Main.this.enterLevel(0, levelData, null);
      }
    }.start();
    Thread.yield();
  }

  public final void buildLevel(int[] levelData, Unit[] extraUnits) {
    this.currentLevelData = levelData;
    
    int mode = levelData[1];
    int opponentCount = levelData[2];
    int mateCount = levelData[3];

    Vector units = new Vector();
    // Game type 2 adds no generated mates or opponents; only extraUnits, or the player unit, go
    // into the match.
    if (this.session.gameType != 2) {
      Unit[] mates;
      Unit[] opponents;
      // The name list is reloaded before the mates are built, because pickRandomName removes each
      // name it returns. The list must hold at least as many names as there are mates and
      // opponents.
      loadNames();
      mates = createMates(mateCount);

      for (int i = 0; i < mates.length; i++) { //add mates
        units.addElement(mates[i]);
      }

      opponents = createOpponents(opponentCount, character, mode);

      for (int i = 0; i < opponents.length; i++) { //add opponents
        units.addElement(opponents[i]);
      }
    }

    if (extraUnits != null) {
      for (int i = 0; i < extraUnits.length; i++) { //add player units
        units.addElement(extraUnits[i]);
      }
    }
    else if ((mateCount + opponentCount) < 4) {
      units.addElement(createPlayerUnit());
    }
    
    Unit[] unit_tab = new Unit[units.size( )];
		units.copyInto(unit_tab);
    // A failure in either constructor is printed and ignored, and the match is still put on layer
    // 0 below.
    try {
      this.resultScreen = new ResultScreen(mode, levelData[4], levelData[5], levelData[6]);
      this.session.startLevel(mode, unit_tab, levelData[4], levelData[5], levelData[6], levelData[7]);
    } catch (Exception e) { System.out.println(e.getMessage()); e.printStackTrace();}

    // Game type 0 leaves layer 0 untouched here.
    if (this.session.gameType != 0) {
      this.display.setLayer(0, this.session);
    }
  }

  public static Unit createPlayerUnit() {
    return new Unit(0, true, instance.character, instance.playerName);
  }

  /**
   * Mates take the player's character and ids 10, 11 and so on, with a name drawn from the list
   * without repetition.
   */
  public static Unit[] createMates(int count) {
    Unit[] units = new Unit[count];
    for (int i = 0; i < count; i++) {
      Unit unit = new Unit(1, true, instance.character, instance.pickRandomName());
      unit.id = 10 + i;
      units[i] = unit;
    }

    return units;
  }

  public static Unit[] createOpponents(int count, int startIndex, int mode) {
    Unit[] units = new Unit[count];
		int pick = 0;
    // In mode 1 one character is drawn, redrawn until it differs from the player's, and shared by
    // every opponent.
    if (mode == 1) {
			do {
				pick = Display.randomInt(4);
			} while (pick == instance.character);
		}

    // Otherwise characters follow the player's in turn: starting from character 1, three opponents
    // get 2, 3 and 0. A fourth would wrap back to the player's own character. Opponent ids start
    // at 20.
    for (int i = 0, next = startIndex; i < count; i++) {
      Unit unit = new Unit(1, false, mode == 1 ? pick : (++next) % 4, instance.pickRandomName());
      unit.id = 20 + i;
      units[i] = unit;
    }

    return units;
  }

  public final void loadNames() {
    this.nameList = new Vector();
    String names = this.display.getString("names");
    int count = Display.countLines(names);

    for (int i = 0; i < count; i++) {
      nameList.addElement(Display.getLine(names, i));
    }
  }

  /**
   * Drawn names are removed, so no two units share a name until loadNames runs again. nameList
   * must already have been filled by loadNames.
   */
  public final String pickRandomName() {
    int index = Display.randomInt(this.nameList.size());
    String name = (String) nameList.elementAt(index);
    nameList.removeElementAt(index);
    return name;
  }

  /**
   * Does nothing when no match exists. Otherwise it empties layer 0, releases the match and also
   * clears the result screen.
   */
  public final void clearLevel() {
    if (this.session != null) {
      this.display.setLayer(0, null);
      this.session.releaseAssets();
      this.session = null;
      this.clearResultScreen();
      System.gc();
    }
  }

  /**
   * Also clears currentScreen, so input goes nowhere until another screen is set.
   */
  public final void clearResultScreen() {
    if (this.resultScreen != null) {
      this.display.setLayer(1, null);
      this.display.currentScreen = null;
      this.resultScreen.release();
      this.resultScreen = null;
    }
  }

  /**
   * True only for a game-type-0 match on the last row of levelTable, index 9.
   */
  public static boolean isFinalLevel() {
    if (instance.currentGameType == 0 && instance.currentLevel == Main.levelTable.length-1) {
      return true;
    }
    else {
      return false;
    }
  }

  public static int scaleDown(int value) {
    return FixedDecimal.divideIntBy(value, Main.scaleFactor).toInt();

  }

  public static int[] scaleDownArray(int[] values) {
    int[] result = new int[values.length];

    for (int i = 0; i < values.length; i++) {
      result[i] = Main.scaleDown(values[i]);
    }

    return result;
  }

  /**
   * Creates the connection only once. While one exists, this returns true without changing its
   * callback, which is why the callers set callback again themselves.
   */
  public final boolean initBluetooth(Callback callback) {
    if (this.bluetooth == null) {
      this.bluetooth = new BluetoothConnection();
      this.bluetooth.callback = callback;
      return this.bluetooth.open("cpService", "12341234123410008000000e60123344");
    }
    else {
      return true;
    }
  }

  public final boolean startBluetoothServer(Callback callback) throws IOException {
    // An existing connection is shut down first, so initBluetooth builds a new one with the given
    // callback.
    if (this.bluetooth != null) this.shutdownBluetooth();

    if (!this.initBluetooth(callback)) {
      return false;
    }
    else {
      this.loadNames();
      
      // An old link left open from the fresh open call is closed before listening begins.
      if (bluetooth.connected) {
        try {
          bluetooth.disconnect();
        } catch (IOException e1) {e1.printStackTrace();}
      }
      
      this.bluetooth.serviceName = "bulanciBT";
      this.bluetooth.callback = callback;

      new Thread() {
        public final void run() {
          synchronized (lock) {
            try {
              bluetooth.listen();
            } catch (Exception e) {
              // If listening fails, the current menu screen is told to abort, so screen must not
              // be null here.
              screen.abort();
            }
          }
        }
      }.start();
      
      return true;
    }
  }

  public final void connectAsClient(Callback callback) {
    this.initBluetooth(callback);
    this.bluetooth.callback = callback;

    // Disconnect and search run on a background thread, so this returns at once; results arrive
    // through the callback.
    new Thread() {
      public final void run() {
        try {
          bluetooth.disconnect();
        } catch (IOException e2) {e2.printStackTrace();}
        
        bluetooth.search();
      }
    }.start();
  }

  public final void connectToService(ServiceRecord record, Callback callback) {
    this.initBluetooth(callback);
    this.bluetooth.callback = callback;
    // Stored in a field so the connecting thread can read it.
    this.serviceRecord = record;

    new Thread() {
      public final void run() {
        bluetooth.connect(serviceRecord);
      }
    }.start();
  }

  public final void closeBluetooth(Callback callback) {
  	try {
			// Only a live connection is touched. The callback is swapped before reset and
			// disconnect, so any callback made during them goes to the new one.
			if (this.bluetooth.connected) {
				this.bluetooth.callback = callback;
				this.bluetooth.reset();
				this.bluetooth.disconnect();
			}
  	} catch (IOException e1) {}
  }

  public final void shutdownBluetooth() {
  	try {
			this.bluetooth.disconnect();
  	} catch (IOException e1) {e1.printStackTrace();}
    
    this.bluetooth = null;
  }

  /**
   * Matches by reference and returns the first unit on that channel, or null when none matches.
   */
  public static Unit findUnitByChannel(BluetoothChannel channel, Unit[] units) {
    for (int i = 0; i < units.length; i++) {
      if (units[i].channel == channel) {
        return units[i];
      }
    }

    return null;
  }

  /**
   * Copies the vector into an array and reuses the array search.
   */
  public static Unit findUnitByChannel(BluetoothChannel channel, Vector units) {
    Unit[] array = new Unit[units.size()];
    units.copyInto(array);
    return findUnitByChannel(channel, array);
  }

  public final void sendCancel() {
    if (this.bluetooth != null && this.bluetooth.connected) {
      try {
        // A single byte, 127, is sent. Send errors are ignored, and nothing is sent without a live
        // connection.
        this.bluetooth.send(new byte[] {(byte)127});
      } catch (IOException e) {}
    }
  }

  /**
   * Draws across the full display width from x 0, with alignment 2.
   */
  public static void drawText(Graphics graphics, String text, int y) {
    drawTextAligned(graphics, text, 0, y, instance.display.width);
  }

  public static void drawTextAligned(Graphics graphics, String text, int x, int y, int width) {
    // Built with the font current at first use, so loadResources must have run before any text is
    // drawn.
    if (hudRenderer == null) {
      hudRenderer = new HudRenderer(instance.font, "");
    }

    hudRenderer.setText(text);
    hudRenderer.posX.setWhole(x);
    hudRenderer.posY.setWhole(y);
    hudRenderer.setAlign(2, width);
    hudRenderer.paint(graphics);
  }

  public static void drawTextAt(Graphics graphics, String text, int x, int y) {
    // Uses alignment 0 and the full display width, measured from x 0, not from the given x.
    drawTextInBox(graphics, text, x, y, 0, instance.display.width);
  }

  public static void drawTextInBox(Graphics graphics, String text, int x, int y, int align, int width) {
    if (hudRenderer == null) {
      hudRenderer = new HudRenderer(instance.font, "");
    }

    hudRenderer.setText(text);
    hudRenderer.posX.setWhole(x);
    hudRenderer.posY.setWhole(y);
    hudRenderer.setAlign(align, width);
    hudRenderer.paint(graphics);
  }
  
  /**
   * Saves settings before stopping sound and disconnecting. If the display shutdown throws,
   * notifyDestroyed is called directly instead.
   */
  public final void destroyApp(boolean unconditional) {
  	this.saveGame();
    this.display.stopSound();
    if (this.bluetooth != null && this.bluetooth.connected) {
    	try {
				this.bluetooth.disconnect();
			} catch (IOException e) {} 
    }
    try {
      this.display.shutdown();
    } catch (Exception e) {this.notifyDestroyed();}
  }

  public final void pauseApp() {
    this.notifyPaused();
  }
}
