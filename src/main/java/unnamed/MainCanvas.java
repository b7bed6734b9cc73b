/*
 * Draws every screen of a chat client on one Canvas and turns each soft-key command and key press
 * into screen changes and server requests. Three fields drive it: screenState picks what paint()
 * draws, menuContext picks the Menu overlay that getCurrentMenu() returns, and actionContext
 * records what the next OK in a text box or confirmation should do. Handlers change these fields,
 * build a Menu or FormScreen, call ServerConnection and repaint, and paint() then rebuilds the
 * command set from the same fields. A worker thread in run() waits on the canvas monitor, builds
 * the UI after the splash, tests camera sizes, clears the cache and blinks the busy marker.
 * Settings are small record stores, one per setting, holding a decimal text value in record 1.
 */
package unnamed;

import com.projectgoth.Roshan.Main;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class MainCanvas extends Canvas implements CommandListener, Runnable {
	/**
	 * Set once in the constructor from the canvas size; static so other classes can lay out
	 * against the same screen size.
	 */
	public static int screenWidth, screenHeight;
	/**
	 * contentTop is the small-font height plus 4 pixels, and paint() keeps the chat tab strip
	 * above it. contentHeight is the rest of the screen below it.
	 */
	public static int contentTop, contentHeight;

	/**
	 * Queue of String[] pairs: element 0 goes to acceptContact or request 414 and element 1 is
	 * opened as a page URL. This class reads only firstElement and never removes entries.
	 */
	public Vector pendingResults = new Vector();
	private Main midlet;
	public ChatTabs chatTabs = null;
	public ContactList contactList = null;
	private CameraCapture cameraCapture = null;
	private ServerConnection serverConnection = null;
	private PageViewer pageViewer = null;
	private ImageViewer imageViewer = null;
	public Form cameraForm = new Form("Wênegir");
	/**
	 * 1 when emoticons are on, 0 when off. It mirrors setting 11, and the "Emoticons" settings
	 * item flips it and writes it back.
	 */
	public static int emoticonsEnabled = 1;
	public FormScreen currentForm = null;
	public FormScreen alertForm = null;
	public EmoticonPicker emoticonPicker = null;
	public Contact selectedGroup;
	public Contact selectedContact;
	public Vector roomList = new Vector();
	private Vector receivedFiles = new Vector();
	/**
	 * Nesting count for beginBusy/endBusy. The static busy flag below is what run() polls to blink
	 * the cursor.
	 */
	public int busyCount = 0;
	public static int totalItems = 0, completedItems = 0;
	public static boolean busy = false;
	public static boolean splashShowing = true;
	public static boolean retrying = false;
	public static boolean clearCachePending = false;
	public static int statusMode = 1;
	/**
	 * Camera size index (1 to 8) that run() tests next while retrying is true. A value of 9 makes
	 * run() finish the test.
	 */
	public static int retryCount = 1;
	public int loginServiceId = 1;
	public static String pendingNumber;
	public static boolean accountActivated;
	public static boolean msnEnabled = false;
	public static boolean yahooEnabled = false;
	public static boolean aimEnabled = false;
	public static boolean gtalkEnabled = false;
	public static boolean msnConnected = false;
	public static boolean yahooConnected = false;
	public static boolean aimConnected = false;
	public static boolean gtalkConnected = false;
	public static boolean showOffline = false;
	public static int chatPage = 1;
	public static String deviceModel = null;
	public static int videoSizeMode = 0;
	public static String loginNotice = null;
	/**
	 * 1 shows loginNotice in an info dialog during handleLoginStep. Any other value opens
	 * pendingPostUrl as a page instead.
	 */
	public static byte linkMode = 1;
	public static String pendingAlertUrl = null;
	/**
	 * 1 shows pendingAlertUrl as text in an info dialog. Any other value makes paint() open it as
	 * a page in state 48.
	 */
	public static byte alertMode = 1;
	public static String pendingInfoUrl = null;
	public static String pendingSend = null;
	public static boolean appStarted = false;
	private String roomSearchName;
	/**
	 * Login sequence phase. It is set to 0 when handleLoginStep walks the IM setup forms, 1 while
	 * startLogin signs in service after service, 2 from the IM settings menus, 3 during an IM
	 * account removal, and 4 once the sequence ends.
	 */
	public int loginPhase = 0;
	public static boolean awaitingSend = false;
	/**
	 * Return value of pageViewer.paint(). The page menu offers its continue item only when this is
	 * true.
	 */
	private static boolean pageHasMore = false;
	// 0: waiting for the page, 1: page arrived, 2: images loading, 3: finished
	public static int transferState = 0;
	public static Vector roomChatLinks = new Vector();
	public static Vector roomListLinks = new Vector();
	public static Vector chatLinks = new Vector();
	public static Vector msnChatLinks = new Vector();
	public static Vector yahooChatLinks = new Vector();
	public static Vector aimChatLinks = new Vector();
	public static Vector gtalkChatLinks = new Vector();
	public static Vector pendingInvites = new Vector();
	/**
	 * Maps Integer keys to int[] ARGB pixel arrays. Keys 0 to 41 are emoticon tiles filled on
	 * demand by getEmoticonTile, and key 42 is the splash picture from loadSplashImage.
	 */
	public static Hashtable imageCache = new Hashtable();
	public boolean cursorVisible = false;
	private Thread workerThread;
	/**
	 * 0 means no overlay. Any other value picks the Menu through getCurrentMenu(), decides which
	 * commands paint() adds, and selects the branch that selectCommand and returnCommand take.
	 */
	private int menuContext = 0;
	/**
	 * Tells the OK and return handlers what the current text box or confirmation belongs to. For
	 * example, 7 is the chat input, 21 is delete contact, 14 is the login notice, -1 is send a
	 * picture into the chat, and 26 is a picture reply from a page.
	 */
	public static int actionContext = 0;
	/**
	 * Recreated by showInput and enterCommand each time. commandAction compares
	 * display.getCurrent() with it to decide whether OK and return apply to typed text.
	 */
	private TextBox inputBox;
	public Display display;
	public static String lastTypedName = "";
	public static String lastTypedPhone = "";
	/**
	 * Several flows share this flag. It carries the first check box into addContact/acceptContact,
	 * and when set from the SMS or call prompts it makes the authentication form's later button
	 * return to the contact list instead of resuming handleLoginStep.
	 */
	private static boolean keepLogin = false;
	private static boolean allowMobile = false;
	/**
	 * Selects the screen that paint() draws and the command set it installs when no overlay is
	 * open. The values are the FormScreen ids plus 6 (chat), 7 (emoticon picker), 10 (contact
	 * list), 44/46/48 (page), 45 (camera) and 47 (image viewer).
	 */
	public static int screenState;
	public static String statusText = "";
	public Packet profileRecord = null;
	public static boolean isCorporate = false;
	public static String myAlbumUrl = null, pendingPostUrl = null, myAccountUrl = null, communityUrl = null;
	public static String myProfileUrl = null, albumUrl = null, postUrl = null;
	public static int sessionId = 0;
	public static Image spriteSheet = null;
	/**
	 * Each tile gets a fresh 144-int array (12 × 12), because the array itself is stored in
	 * imageCache.
	 */
	private static int[] tileBuffer;
	/**
	 * Shared handle for all the synchronized static storage methods. Each method nulls it first,
	 * so its finally block closes only a store that the same call opened.
	 */
	public static RecordStore recordStore = null;
	public static String typedText = null;
	public static int savedColor = 0;
	public static int splashWidth = 0, splashHeight = 0;

	/**
	 * Scratch fields for commandAction and the menu builders. currentChat is always cleared after
	 * use, so it never keeps a Chat alive between commands.
	 */
	private static Chat currentChat = null;
	private static Contact pendingRecord = null;
	private static String[] pendingResult = null, pendingPair = null;
	private static RecordEnumeration recordEnum = null;
	/**
	 * Validation scratch for the form-submit loop in commandAction. Every field is reset before
	 * each submit, so values from an earlier form cannot leak into the next request.
	 */
	private static boolean formValid = true;
	private static boolean rememberMobile = false;
	private static String regUsername = null, regPassword = null, regMobile = null, regContactName = null, regContactInfo = null, regRoomName = null, regNickname = null;
	private static String regLastName = null, regMsnId = null, regAimId = null, regYahooId = null, regGtalkId = null;
	private static String regServer = null, regPort = null;
	private static String currentFieldName = null, currentFieldValue = null;
	private static boolean currentFieldFilled = false;

	/**
	 * Created in initUi. paint() removes and re-adds them on every repaint, so their presence
	 * always matches the current screenState and menuContext.
	 */
	private Command backCommand, listCommand, enterCommand, returnCommand, selectCommand, okCommand, sendCommand;
	private Command finishCommand, doneCommand, exitCommand, defaultCommand, unblockCommand, captureCommand;
	private Command editCommand, openFileCommand, declineFileCommand, insertCommand, emoticonNameCommand, insertNameCommand;

	/**
	 * The first five are built once in buildMenus and reused with resetSelection. dynamicMenu is
	 * replaced each time a context-specific list is needed, so whatever read it last sees only the
	 * newest one.
	 */
	public Menu contactMenu, accountMenu, settingsMenu, groupMenu, roomMenu, albumMenu, inviteMenu, dynamicMenu;
	public Menu alertScreen = null, errorMenu = null, infoMenu = null;
	
	public static String amountLabel = "Amount (AUD$)";
	/**
	 * Graphics of a 1×1 off-screen image, used to measure fonts before any paint() call supplies a
	 * real Graphics.
	 */
	public static Graphics measureGraphics = Image.createImage(1, 1).getGraphics();
	public static final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public static final Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	
	public int baselineOffset = 0;
	/**
	 * Text line height. It is the font height when that is above 5 pixels, otherwise the baseline
	 * position plus 3.
	 */
	public static int lineHeight = 0;
	public static int emoticonSize = 12;

	/**
	 * Starts the worker thread first, but run() immediately blocks on this canvas for up to 10
	 * seconds. It continues once paint() has drawn the splash and notified it, which lets initUi
	 * run off the UI thread. The rest derives layout metrics and loads the splash pixels that the
	 * first paint() needs.
	 */
	public MainCanvas(Main midlet) {
		this.midlet = midlet;
		workerThread = new Thread(this);
		workerThread.start();
		display = Display.getDisplay(this.midlet);
		screenWidth = getWidth();
		screenHeight = getHeight();
		measureGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		// With the small font, a baseline of 11 gives baselineOffset 11 and contentTop 15, so on a
		// 208-pixel-high screen contentHeight is 193.
		baselineOffset = getFontHeight(measureGraphics);
		contentTop = baselineOffset + 4;
		contentHeight = screenHeight - contentTop;
		if (measureGraphics.getFont().getHeight() > 5) {
			lineHeight = measureGraphics.getFont().getHeight();
		} else {
			lineHeight = measureGraphics.getFont().getBaselinePosition() + 3;
		}
		// Emoticon size comes from setting 12, which defaults to 12 when its store is first
		// created.
		emoticonSize = readIntSetting(12);
		// Must run before the first paint(), because the splash branch draws tile 42 and centres
		// it using splashWidth and splashHeight.
		loadSplashImage();
	}

	/**
	 * Returns the baseline position unless it is 4 or less, in which case it returns the full font
	 * height. A font with baseline 11 and height 14 gives 11.
	 */
	public static int getFontHeight(Graphics g){
		return (g.getFont().getBaselinePosition() <= 4 ? g.getFont().getHeight() : g.getFont().getBaselinePosition());
	}

	/**
	 * Uses the bytes saved by writeBackground when they decode to an image, and the bundled /k.png
	 * otherwise. It copies the result into an ARGB array under key 42 and records its size for
	 * centring. If every step fails, the exception is swallowed and any earlier entry for 42
	 * stays.
	 */
	public static void loadSplashImage() {
		Image splash = null;
		byte[] imageBytes = null;
		try {
			imageBytes = readBackground();
			if (imageBytes != null) {
				try {
					splash = Image.createImage(imageBytes, 0, imageBytes.length);
				} catch (Exception e) {
				}
			}
			if (splash == null) {
				splash = Image.createImage("/k.png");
			}
			splashWidth = splash.getWidth();
			splashHeight = splash.getHeight();
			int[] newPixels = new int[splashWidth * splashHeight];
			splash.getRGB(newPixels, 0, splashWidth, 0, 0, splashWidth, splashHeight);
			imageCache.remove(new Integer(42));
			imageCache.put(new Integer(42), newPixels);
		} catch (Exception e) {
		}
	}

	// Tile 42 is the splash image, the others are 12x12 emoticons cut from the sprite sheet
	public static int[] getEmoticonTile(int tileIndex) {
		// Tile positions on the sprite sheet: x is index / 4 × 12 and y is index % 4 × 12, so the
		// sheet holds columns of four tiles. Index 9 is read at x 24, y 12.
		if (tileIndex >= 0 && tileIndex <= 42) {
			// Key 42 is never cut from the sheet and only returns what loadSplashImage stored.
			// Other tiles load the whole sheet just once per missing tile, then drop the reference
			// after copying so the image can be reclaimed.
			if (tileIndex != 42 && imageCache.get(new Integer(tileIndex)) == null) {
				spriteSheet = null;
				try {
					spriteSheet = Image.createImage("/j.png");
				} catch (Exception ex) {
				}
				tileBuffer = new int[144];
				spriteSheet.getRGB(tileBuffer, 0, 12, tileIndex / 4 * 12, tileIndex % 4 * 12, 12, 12);
				imageCache.put(new Integer(tileIndex), tileBuffer);
				spriteSheet = null;
			}
			return (int[]) imageCache.get(new Integer(tileIndex));
		}
		// Indexes outside 0 to 42 return null and callers must handle that.
		return null;
	}

	/**
	 * Counts nested busy periods. Only the change from not busy to busy notifies the monitor,
	 * which wakes run() from its 30-second idle wait so the cursor starts blinking at once.
	 */
	public void beginBusy() {
		synchronized (this) {
			busyCount++;
			if (!busy) {
				busy = true;
				try {
					this.notify();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Clears busy when the count falls to zero or below. run() then stops blinking and goes back
	 * to its idle wait on the next pass.
	 */
	public void endBusy() {
		synchronized (this) {
			busyCount--;
			if (busyCount <= 0) {
				busy = false;
			}
		}
	}

	/**
	 * Drops every outstanding busy period at once, whatever the count was.
	 */
	public void resetBusy() {
		synchronized (this) {
			busyCount = 0;
			busy = false;
		}
	}

	/**
	 * Page bytes are passed on only while a viewer exists. After the back command sets pageViewer
	 * to null, late data is dropped here.
	 */
	public void receivePage(byte[] buffer, int offset, int size) {
		if (pageViewer != null) {
			pageViewer.receive(buffer, offset, size);
		}
	}

	public void setMenuContext(int menuContext) {
		this.menuContext = menuContext;
	}

	public int getMenuContext() {
		return menuContext;
	}

	/**
	 * Opens a page screen. It creates a fresh PageViewer, rewinds transferState to 0 so paint()
	 * shows the loading text, and derives the base URL used for relative links. It also closes any
	 * overlay, sends request 998 through requestPage and starts the viewer. paint() then moves
	 * transferState forward as the page and its images arrive.
	 */
	public void startTransfer(String url, String screenTitle, int toState) {
		transferState = 0;
		pageViewer = new PageViewer(this, serverConnection);
		PageViewer.baseUrl = Util.getBaseUrl(url);
		screenState = toState;
		menuContext = 0;
		serverConnection.requestPage((short) 998, url, screenTitle);
		pageViewer.startLoading();
		repaint();
	}

	/**
	 * Maps loginServiceId 85, 86, 87 and 88 to the service display name used in titles and
	 * prompts. Any other id gives null.
	 */
	public String getServiceName() {
		if (loginServiceId == 85) {
			return "MSN";
		}
		if (loginServiceId == 86) {
			return "Yahoo!";
		}
		if (loginServiceId == 87) {
			return "Google Talk";
		}
		if (loginServiceId == 88) {
			return "AIM";
		}
		return null;
	}

	/**
	 * Runs once on the worker thread after the splash. contactList must exist before chatTabs, and
	 * both before ServerConnection, because their constructors take them. When credentials are
	 * stored, the login form (15) opens prefilled, and the password is dropped if setting 1 is 0.
	 * Without credentials, the welcome screen 49 opens.
	 */
	private void initUi() {
		contactList = new ContactList(this);
		chatTabs = new ChatTabs(this, contactList);
		sendCommand = new Command("Nardin", Command.OK, 1);
		listCommand = new Command("Lîst", Command.OK, 1);
		selectCommand = new Command("DyarKe", Command.OK, 1);
		finishCommand = new Command("Gorîn", Command.OK, 1);
		okCommand = new Command("BerdewamBe", Command.OK, 1);
		doneCommand = new Command("Tewaw", Command.OK, 1);
		unblockCommand = new Command("Rêge Dan", Command.OK, 1);
		// editCommand carries a blank label. commandAction returns at once when it is chosen.
		editCommand = new Command(" ", Command.OK, 1);
		captureCommand = new Command("Capture", Command.OK, 1);
		enterCommand = new Command("Binuse", Command.BACK, 1);
		backCommand = new Command("Daxistin", Command.BACK, 1);
		returnCommand = new Command("Geranewe", Command.BACK, 1);
		exitCommand = new Command("Derçûn", Command.BACK, 1);
		openFileCommand = new Command("Bashe", Command.OK, 1);
		declineFileCommand = new Command("Nexêr", Command.BACK, 1);
		insertCommand = new Command("XistneNaw", Command.OK, 1);
		emoticonNameCommand = new Command("Emoticon XistneNaw", Command.OK, 1);
		insertNameCommand = new Command("Naw XistneNaw", Command.OK, 1);
		this.setCommandListener(this);
		buildMenus();
		cameraForm.addCommand(captureCommand);
		cameraForm.addCommand(backCommand);
		cameraForm.setCommandListener(this);
		serverConnection = new ServerConnection(this, midlet, contactList, chatTabs);
		serverConnection.start();
		emoticonsEnabled = readIntSetting(11);
		if (ServerConnection.hasCredentials()) {
			currentForm = new FormScreen("mig33", 15, null);
			currentForm.setCredentials(ServerConnection.credentials[0], readIntSetting(1) == 0 ? null : ServerConnection.credentials[1]);
			screenState = 15;
		} else {
			alertForm = new FormScreen("mig33", 49, null);
			screenState = 49;
		}
		emoticonPicker = new EmoticonPicker(this);
	}

	/**
	 * Menu ids 1, 2, 10, 39 and 3 match the menuContext values that getCurrentMenu maps to these
	 * fields. commandAction identifies items by their label text, so a label changed here must
	 * also change in the matching compareTo test there. settingsMenu items 0, 1, 3 and 4 are later
	 * replaced by index through setItem, so their order must stay.
	 */
	public void buildMenus() {
		contactMenu = new Menu(this, 1, "Lîst", 0);
		contactMenu.addItem(-1, "Chat", (byte) 1, null, -1);
		contactMenu.addItem(-1, null, (byte) 1, null, -1);
		contactMenu.addItem(-1, "Telefon Kirdin", (byte) 1, null, -1);
		contactMenu.addItem(-1, "SMS Nardin", (byte) 1, null, -1);
		contactMenu.addItem(-1, "Hawrê BnghîshtKirdin", (byte) 1, null, -1);
		contactMenu.addItem(-1, "Elbumî Min", (byte) 1, null, -1);
		contactMenu.addItem(-1, "Barî Amadebûn", (byte) 1, null, -1);
		contactMenu.addItem(-1, null, (byte) 1, null, -1);
		contactMenu.addItem(-1, "Profaîl Nîshande", (byte) 1, null, -1);
		contactMenu.addItem(-1, "Zanyarî Nîshande", (byte) 1, null, -1);
		contactMenu.addItem(-1, "Komelgaî mig33", (byte) 1, null, -1);
		contactMenu.addItem(-1, "Peywendî ZîadKirdin", (byte) 1, null, -1);
		contactMenu.addItem(-1, "Komel ZîadKirdin", (byte) 1, null, -1);
		contactMenu.addItem(-1, "Peywendî Bisrewe", (byte) 1, null, -1);
		contactMenu.addItem(-1, "Gwastinewe Bo Komel", (byte) 1, null, -1);
		contactMenu.addItem(-1, null, (byte) 1, null, -1);
		contactMenu.addItem(-1, "Profaîly Min", (byte) 1, null, -1);
		contactMenu.addItem(-1, "Jimêryarî Min", (byte) 1, null, -1);
		contactMenu.addItem(-1, "IM y tir", (byte) 1, null, -1);
		contactMenu.addItem(-1, "RêkXistin", (byte) 1, null, -1);
		contactMenu.addItem(-1, "Derçûn", (byte) 1, null, -1);
		accountMenu = new Menu(this, 2, "Lîst", 0);
		accountMenu.addItem(-1, "Kewtin", (byte) 1, null, -1);
		accountMenu.addItem(-1, null, (byte) 1, null, -1);
		accountMenu.addItem(-1, "Telefon Kirdin", (byte) 1, null, -1);
		accountMenu.addItem(-1, "SMS Nardin", (byte) 1, null, -1);
		accountMenu.addItem(-1, "Hawrê BnghîshtKirdin", (byte) 1, null, -1);
		accountMenu.addItem(-1, "Elbumî Min", (byte) 1, null, -1);
		accountMenu.addItem(-1, "Barî Amadebûn", (byte) 1, null, -1);
		accountMenu.addItem(-1, null, (byte) 1, null, -1);
		accountMenu.addItem(-1, "Komelgaî mig33", (byte) 1, null, -1);
		accountMenu.addItem(-1, "Peywendî ZîadKirdin", (byte) 1, null, -1);
		accountMenu.addItem(-1, "Komel ZîadKirdin", (byte) 1, null, -1);
		accountMenu.addItem(-1, "Nawnanewey Komel", (byte) 1, null, -1);
		accountMenu.addItem(-1, "Komel Bisrewe", (byte) 1, null, -1);
		accountMenu.addItem(-1, null, (byte) 1, null, -1);
		accountMenu.addItem(-1, "Profaîly Min", (byte) 1, null, -1);
		accountMenu.addItem(-1, "Jimêryarî Min", (byte) 1, null, -1);
		accountMenu.addItem(-1, "IM y tir", (byte) 1, null, -1);
		accountMenu.addItem(-1, "RêkXistin", (byte) 1, null, -1);
		accountMenu.addItem(-1, "Derçûn", (byte) 1, null, -1);
		roomMenu = new Menu(this, 10, "Lîst", 0);
		roomMenu.addItem(-1, "Jûrekanî Chat Bikewe", (byte) 1, null, -1);
		roomMenu.addItem(-1, null, (byte) 1, null, -1);
		roomMenu.addItem(-1, "Telefon Kirdin", (byte) 1, null, -1);
		roomMenu.addItem(-1, "SMS Nardin", (byte) 1, null, -1);
		roomMenu.addItem(-1, "Hawrê BnghîshtKirdin", (byte) 1, null, -1);
		roomMenu.addItem(-1, "Elbumî Min", (byte) 1, null, -1);
		roomMenu.addItem(-1, "Barî Amadebûn", (byte) 1, null, -1);
		roomMenu.addItem(-1, null, (byte) 1, null, -1);
		roomMenu.addItem(-1, "Komelgaî mig33", (byte) 1, null, -1);
		roomMenu.addItem(-1, "Peywendî ZîadKirdin", (byte) 1, null, -1);
		roomMenu.addItem(-1, "Komel ZîadKirdin", (byte) 1, null, -1);
		roomMenu.addItem(-1, null, (byte) 1, null, -1);
		roomMenu.addItem(-1, "Profaîly Min", (byte) 1, null, -1);
		roomMenu.addItem(-1, "Jimêryarî Min", (byte) 1, null, -1);
		roomMenu.addItem(-1, "IM y tir", (byte) 1, null, -1);
		roomMenu.addItem(-1, "RêkXistin", (byte) 1, null, -1);
		roomMenu.addItem(-1, "Derçûn", (byte) 1, null, -1);
		albumMenu = new Menu(this, 39, "Lîst", 0);
		albumMenu.addItem(-1, "Poste Bikewe", (byte) 1, null, -1);
		albumMenu.addItem(-1, null, (byte) 1, null, -1);
		albumMenu.addItem(-1, "Telefon Kirdin", (byte) 1, null, -1);
		albumMenu.addItem(-1, "SMS Nardin", (byte) 1, null, -1);
		albumMenu.addItem(-1, "Peywendî ZîadKirdin", (byte) 1, null, -1);
		albumMenu.addItem(-1, "Hawrê BnghîshtKirdin", (byte) 1, null, -1);
		albumMenu.addItem(-1, null, (byte) 1, null, -1);
		albumMenu.addItem(-1, "Jimêryarî Min", (byte) 1, null, -1);
		albumMenu.addItem(-1, "Elbumî Min", (byte) 1, null, -1);
		albumMenu.addItem(-1, "Komelgaî mig33", (byte) 1, null, -1);
		albumMenu.addItem(-1, "IM y tir", (byte) 1, null, -1);
		albumMenu.addItem(-1, null, (byte) 1, null, -1);
		albumMenu.addItem(-1, "Komel ZîadKirdin", (byte) 1, null, -1);
		albumMenu.addItem(-1, "Barî Amadebûn", (byte) 1, null, -1);
		albumMenu.addItem(-1, "RêkXistin", (byte) 1, null, -1);
		albumMenu.addItem(-1, "Derçûn", (byte) 1, null, -1);
		settingsMenu = new Menu(this, 3, "RêkXistin", 0);
		settingsMenu.addItem(-1, "Wishey Nihênî Helgirtin", (byte) 1, "ON", -1);
		// The sound and emoticon entries show the stored value of settings 2 and 11 at build time.
		// The select handlers rewrite them after each toggle.
		settingsMenu.addItem(-1, "Deng", (byte) 1, (readIntSetting(2) == 1 ? "ON" : "OFF"), -1);
		settingsMenu.addItem(-1, "Bekarbere RêLêGîrawekan", (byte) 1, null, -1);
		// Built with "HTTP". The "RêkXistin" handler replaces item 3 with the live
		// Main.connectionMode text each time settings open.
		settingsMenu.addItem(-1, "Peywendî Esta.", (byte) 2, "HTTP", -1);
		settingsMenu.addItem(-1, "Emoticons", (byte) 1, (readIntSetting(11) == 1 ? "ON" : "OFF"), -1);
		settingsMenu.addItem(-1, "Srînewey Cache", (byte) 1, null, -1);
		// Both camera entries get item type 2 when Util.supportsCamera() is false, and type 1
		// otherwise.
		settingsMenu.addItem(-1, "Wênegir RêkXistin", Util.supportsCamera() ? (byte) 1 : (byte) 2, null, -1);
		settingsMenu.addItem(-1, "Wênegir Taqîkirdinewe", Util.supportsCamera() ? (byte) 1 : (byte) 2, null, -1);
		settingsMenu.addItem(-1, "Derbarey mig33", (byte) 1, null, -1);
	}

	/**
	 * Draws the screen chosen by screenState, then any menu overlay, then rebuilds the soft-key
	 * commands. Because commands are recomputed here on every repaint, handlers only change
	 * screenState, menuContext or the forms and call repaint().
	 */
	public void paint(Graphics g) {
		// The splash must return before anything else, because chatTabs, the menus and the forms
		// do not exist until initUi runs. The notify wakes run() from its 10-second wait so initUi
		// starts right after the first frame.
		if (splashShowing) {
			g.drawRGB(getEmoticonTile(42), 0, splashWidth, (screenWidth / 2) - (splashWidth / 2), (screenHeight / 2) - (splashHeight / 2), splashWidth, splashHeight, true);
			g.drawString("Barkirdin...", screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
			synchronized (this) {
				try {
					this.notify();
				} catch (Exception e) {
				}
			}
			return;
		}
		// An incoming contact request interrupts only the contact list or a chat. It opens request
		// form 8 with element 0 of the oldest queued pair and closes any overlay.
		if (!pendingResults.isEmpty() && (screenState == 10 || screenState == 6)) {
			synchronized (pendingResults) {
				String[] result = (String[]) pendingResults.firstElement();
				alertForm = new FormScreen("Peywendî DawaKirdin", 8, result[0]);
				screenState = 8;
				setMenuContext(0);
			}
		} else if (pendingAlertUrl != null && display.getCurrent() != inputBox) {
			if(alertMode != 1){
				startTransfer(pendingAlertUrl, null, 48);
				pendingAlertUrl = null;
				return;
			}
			// Action 43 makes OK restore infoMenu's return context (0 here), and the current
			// screenState is kept under the dialog.
			showError(pendingAlertUrl, 43, "Zanyarî", 0, screenState, 20);
			pendingAlertUrl = null;
		}
		// The tab strip sits above contentTop, then a blue frame and a white panel fill the rest.
		// The clip keeps the contact list or chat from drawing over the frame. An active index of
		// -1 means no chat is open, so the contact list is shown.
		if (screenState == 10 || screenState == 6) {
			chatTabs.paint(g);
			g.setColor(142, 179, 231);
			g.fillRect(0, contentTop, screenWidth, screenHeight - contentTop);
			g.setColor(255, 255, 255);
			g.fillRect(2, contentTop + 2, screenWidth - 4, contentHeight - 4);
			g.setClip(2, contentTop + 2, screenWidth - 4, contentHeight - 4);
			if (chatTabs.getActiveIndex() == -1) {
				contactList.paint(g);
			} else {
				chatTabs.getChat(chatTabs.getActiveIndex()).paint(g);
			}
			// A non-empty screen stack turns the top record into a confirmation menu (context 37).
			// openFileCommand loads it, declineFileCommand drops it.
			if (!receivedFiles.isEmpty()) {
				synchronized (receivedFiles) {
					Packet record = peekReceivedFile();
					dynamicMenu = new Menu(this, 37, "Faîl Geysht", 0);
					dynamicMenu.setText(record.getString((short) 4));
					setMenuContext(37);
				}
			}
			// Darker lines on the left and top and lighter ones on the right and bottom give the
			// panel a sunken edge.
			g.setColor(51, 85, 153);
			g.drawLine(2, contentTop + contentHeight - 2, 2, contentTop + 2);
			g.drawLine(2, contentTop + 2, screenWidth - 2, contentTop + 2);
			g.setColor(136, 170, 221);
			g.drawLine(screenWidth - 2, contentTop + 2, screenWidth - 2, contentTop + contentHeight - 2);
			g.drawLine(screenWidth - 2, contentTop + contentHeight - 2, 2, contentTop + contentHeight - 2);
		} else if (screenState == 44 || screenState == 48 || screenState == 46) {
			// transferState moves 0 → 1 → 2 → 3 here. While waiting it shows loading text. Once
			// page data exists it lays out the page and goes to 2 if images are pending or
			// straight to 3 if none. A layout exception also ends at 3, with an error text.
			if (transferState == 0) {
				PageViewer.statusText = "Barkirdin...";
			} else if (transferState == 1 && PageViewer.pageData != null) {
				try {
					pageViewer.layout(g);
					if (totalItems > 0) {
						PageViewer.statusText = "Barkirdinî Wênekan " + completedItems + "/" + totalItems;
						transferState = 2;
					} else {
						transferState = 3;
					}
				} catch (Exception e) {
					transferState = 3;
					PageViewer.statusText = "Hele Le Barkirdin";
				}
			} else if (transferState == 2) {
				// Loading counts as done only when completedItems exceeds totalItems. With 3
				// images the counter shows up to 3/3 and switches to the done text at
				// completedItems 4.
				if (completedItems > totalItems) {
					PageViewer.statusText = "Barkirdin Tewaw";
					transferState = 3;
				} else {
					PageViewer.statusText = "Barkirdinî Wênekan " + completedItems + "/" + totalItems;
				}
			}
			// finishLoading is called on every paint while transferState is 3, not just once.
			if (transferState == 3) {
				pageViewer.finishLoading();
			}
			pageHasMore = pageViewer.paint(g);
		} else if (screenState == 45) {
			// The camera view is drawn only after captureCommand has set its state to 1 or higher.
			if (cameraCapture.state >= 1) {
				cameraCapture.paint(g);
			}
		} else if (screenState == 47) {
			imageViewer.paint(g);
		} else if (screenState == 7) {
			emoticonPicker.paint(g);
		} else {
			// Forms are rebuilt only when screenState no longer matches the current form's
			// screenId. Values typed into a form survive repaints and round trips through the text
			// box. Setting currentForm to null, as handleLoginStep does for state 22, forces a
			// fresh form.
			if (currentForm == null || currentForm.screenId != screenState) {
				if (screenState == 15) {
					currentForm = new FormScreen("Login", screenState, null);
					ServerConnection.hasCredentials();
					currentForm.setCredentials(ServerConnection.credentials[0], readIntSetting(1) == 1 ? ServerConnection.credentials[1] : null);
				} else if (screenState == 9) {
					currentForm = new FormScreen("Zanyarî Peywendî", screenState, null);
				} else if (screenState == 4) {
					currentForm = new FormScreen("Peywendî mig33 ZîadKirdin", screenState, null);
				} else if (screenState == 3) {
					currentForm = new FormScreen("Peywendî ZîadKirdin", screenState, null);
				} else if (screenState == 42) {
					currentForm = new FormScreen(isCorporate ? "Corî Peywendî" : "mig33", screenState, null);
				} else if (screenState == 13) {
					currentForm = new FormScreen("Corî Peywendî", screenState, null);
				} else if (screenState == 34) {
					currentForm = new FormScreen("Jûr Geran", screenState, null);
				} else if (screenState == 11) {
					currentForm = new FormScreen("Jûr DrustKirdin", screenState, null);
				} else if (screenState == 23) {
					currentForm = new FormScreen("Hawrê BnghîshtKirdin", screenState, null);
				} else if (screenState == 17) {
					currentForm = new FormScreen("Telefon Kirdin", screenState, null);
				} else if (screenState == 40) {
					currentForm = new FormScreen("Resend Code", screenState, null);
				} else if (screenState == 22) {
					// The title follows loginServiceId. 85, 86 and 88 pick their own titles, and
					// any other id gets the last one.
					currentForm = new FormScreen(loginServiceId == 85 ? "MSN Damezrandin" : loginServiceId == 86 ? "Yahoo! Damezrandin" : loginServiceId == 88 ? "AIM Damezrandin" : "Gtalk Damezrandin", screenState, getServiceName());
				} else if (screenState == 14) {
					currentForm = new FormScreen("Forgot Details", screenState, null);
				} else if (screenState == 30) {
					currentForm = new FormScreen("Registration", screenState, null);
				} else if (screenState == 43) {
					currentForm = new FormScreen("Be Xêr Bîy Bo mig33", screenState, null);
				} else if (screenState == 41) {
					currentForm = new FormScreen("Authenticate Account", screenState, null);
				}
			}
			// The same lazy rule applies to alertForm for states 8, 1 and 49. States 12, 18, 35
			// and 36 are painted from alertForm but are not built here, so whoever sets them must
			// install a matching alertForm first.
			if (alertForm == null || alertForm.screenId != screenState) {
				if (screenState == 8) {
					alertForm = new FormScreen("Peywendî DawaKirdin", screenState, " ");
				} else if (screenState == 1) {
					alertForm = new FormScreen("Derbarey mig33", screenState, null);
				} else if (screenState == 49) {
					alertForm = new FormScreen("mig33", screenState, null);
				}
			}
			switch(screenState){
				case 1:
				case 8:
				case 12:
				case 18:
				case 35:
				case 36:
				case 49:
					alertForm.paint(g);
					break;
				default:
					currentForm.paint(g);
					break;
			}
		}
		// The overlay is centred in the content area with a grey shadow offset by 3 pixels. For
		// example, a 120×80 menu on a 176-wide screen with contentTop 15 and contentHeight 193 is
		// clipped at x 28, y 71, and the shadow starts at 31, 74.
		Menu currentMenu = this.getCurrentMenu();
		if (currentMenu != null) {
			g.setColor(160, 160, 160);
			g.fillRect((screenWidth - currentMenu.width) / 2 + 3, (contentHeight - currentMenu.height) / 2 + contentTop + 3, currentMenu.width, currentMenu.height);
			g.setClip((screenWidth - currentMenu.width) / 2, (contentHeight - currentMenu.height) / 2 + contentTop, currentMenu.width, currentMenu.height);
			currentMenu.paint(g);
		}
		// All context commands are removed first so that each repaint adds back exactly the set
		// for the current state. defaultCommand records the one that FIRE triggers.
		this.removeCommand(selectCommand);
		this.removeCommand(listCommand);
		this.removeCommand(enterCommand);
		this.removeCommand(backCommand);
		this.removeCommand(doneCommand);
		this.removeCommand(finishCommand);
		this.removeCommand(okCommand);
		this.removeCommand(exitCommand);
		this.removeCommand(returnCommand);
		this.removeCommand(unblockCommand);
		this.removeCommand(editCommand);
		this.removeCommand(captureCommand);
		this.removeCommand(openFileCommand);
		this.removeCommand(declineFileCommand);
		this.removeCommand(insertCommand);
		// Contexts 20, 21, 23, 40 and 37 return early because they install their own complete set.
		// Every other overlay falls through to also get returnCommand.
		if (menuContext > 0) {
			switch (menuContext) {
			case 8:
				addCommand(doneCommand);
				defaultCommand = doneCommand;
				break;
			case 20: //Info
				addCommand(okCommand);
				defaultCommand = okCommand;
				return;
			case 21: //Alerts
			case 23:
			case 40:
				addCommand(editCommand);
				addCommand(returnCommand);
				defaultCommand = returnCommand;
				return;
			case 22:
				addCommand(okCommand);
				defaultCommand = okCommand;
				break;
			case 34:
				addCommand(unblockCommand);
				defaultCommand = unblockCommand;
				break;
			case 37:
				addCommand(openFileCommand);
				addCommand(declineFileCommand);
				return;
			default:
				addCommand(selectCommand);
				defaultCommand = selectCommand;
				break;
			}
			addCommand(returnCommand);
		} else {
			// With no overlay, the commands follow screenState.
			switch (screenState) {
			case 1: // Derbarey
			case 12:
			case 18:
			case 35:
			case 36:
				addCommand(editCommand);
				addCommand(backCommand);
				defaultCommand = backCommand;
				break;
			case 3:  //Forms
			case 4:
			case 9:
			case 11:
			case 13:
			case 14:
			case 15:
			case 17:
			case 22:
			case 23:
			case 30:
			case 34:
			case 40:
			case 41:
			case 42:
			case 43:
				// field type 5 is a button
				if (currentForm.getFieldType(currentForm.getSelectedIndex()) == 5) {
					addCommand(okCommand);
					defaultCommand = okCommand;
				} else {
					addCommand(finishCommand);
					defaultCommand = finishCommand;
				}
				// The activation (41), login (15) and server-choice (42) forms offer no return
				// command.
				if(screenState != 41 && screenState != 15 && screenState != 42){
					addCommand(returnCommand);
				}
				// exitCommand appears only on the login form (15) and on the server-choice form
				// (42) while its title is "mig33".
				if (screenState != 15 && (screenState != 42 || !currentForm.title.equals("mig33"))) {
					// State 42 was excluded above, so its "Corî Peywendî" variant gets
					// returnCommand only here.
					if (screenState == 42 && currentForm.title.equals("Corî Peywendî")) {
						addCommand(returnCommand);
					}
					break;
				}
				addCommand(exitCommand);
				break;
			case 6: // Chat
				addCommand(listCommand);
				addCommand(enterCommand);
				defaultCommand = enterCommand;
				break;
			case 7:
				defaultCommand = insertCommand;
				addCommand(insertCommand);
				addCommand(backCommand);
				break;
			case 8: // Alerts
				if(alertForm.getFieldType(alertForm.getSelectedIndex()) == 5){
					addCommand(okCommand);
					defaultCommand = okCommand;
					break;
				}
				addCommand(finishCommand);
				defaultCommand = finishCommand;
				break;
			case 10: // Contact List
				addCommand(listCommand);
				defaultCommand = listCommand;
				break;
			case 44:
			case 46:
			case 48:
				// awaitingSend means the page is waiting for the user to confirm an input.
				// selectCommand then calls pageViewer.confirmInput instead of opening a menu.
				if (awaitingSend) {
					addCommand(selectCommand);
					defaultCommand = selectCommand;
					addCommand(returnCommand);
					break;
				}
				addCommand(listCommand);
				defaultCommand = listCommand;
				addCommand(backCommand);
				break;
			case 45: // Camera
				defaultCommand = backCommand;
				// okCommand appears only once the camera capture reaches state 2.
				if(cameraCapture.state == 2){
					addCommand(okCommand);
					defaultCommand = okCommand;
				}
				addCommand(backCommand);
				break;
			case 47: // ImgViewer
				// In state 0 the viewer is still choosing a file. Afterwards OK appears only if
				// image data was loaded. Otherwise the blank editCommand takes the slot and FIRE
				// runs returnCommand.
				if(imageViewer.state == 0){
					addCommand(okCommand);
					addCommand(backCommand);
					defaultCommand = okCommand;
					break;
				}
				if(imageViewer.imageData != null){
					addCommand(okCommand);
					defaultCommand = okCommand;
				}else{
					addCommand(editCommand);
					defaultCommand = returnCommand;
				}
				addCommand(returnCommand);
				break;
			case 49:
				defaultCommand = okCommand;
				addCommand(okCommand);
				addCommand(exitCommand);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Releases the one-at-a-time gate that sendStatus sets, so the next status text can be sent.
	 */
	public void clearPendingStatus() {
		emoticonPicker.pendingStatus = null;
	}

	/**
	 * Replaces both emoticon code lists by splitting each string on single spaces after trimming.
	 * Double spaces produce empty entries: "a  b" gives "a", "" and "b". A null string leaves its
	 * list empty. Each list is filled under its own lock.
	 */
	public void fillEmoticonCodes(String newList, String customList) {
		int pendingLength = 0, nextSpace = 0;
		synchronized (EmoticonPicker.emoticonCodes) {
			EmoticonPicker.emoticonCodes.removeAllElements();
			if (newList != null) {
				newList = newList.trim();
				while (pendingLength < newList.length()) {
					nextSpace = newList.indexOf(" ", pendingLength);
					if (nextSpace == -1) {
						nextSpace = newList.length();
					}
					EmoticonPicker.emoticonCodes.addElement(newList.substring(pendingLength, nextSpace));
					pendingLength = nextSpace + 1;
				}
			}
		}
		//Fill Custom List
		pendingLength = 0;
		nextSpace = 0;
		synchronized (EmoticonPicker.customCodes) {
			EmoticonPicker.customCodes.removeAllElements();
			if (customList != null) {
				customList = customList.trim();
				while (pendingLength < customList.length()) {
					nextSpace = customList.indexOf(" ", pendingLength);
					if (nextSpace == -1) {
						nextSpace = customList.length();
					}
					EmoticonPicker.customCodes.addElement(customList.substring(pendingLength, nextSpace));
					pendingLength = nextSpace + 1;
				}
			}
		}
	}

	/**
	 * Opens or creates the store that belongs to the key and returns record 1 parsed as an
	 * integer. The first read writes a default so that later writeIntSetting calls find a record.
	 * Keys 3, 4, 5 and 7 default to the current connected flag, 12 to 12, and 6, 8, 9, 13 and 14
	 * to 0. Key 10 returns -1 without writing, and any other known key defaults to 1.
	 */
	public static synchronized int readIntSetting(int key) {
		int result = 1;
		recordStore = null;
		try {
			if (key == 1) {
				recordStore = RecordStore.openRecordStore("Wishey Nihênî Helgirtin", true);
			} else if (key == 14) {
				recordStore = RecordStore.openRecordStore("Wallpaper", true);
			} else if (key == 11) {
				recordStore = RecordStore.openRecordStore("Emoticons", true);
			} else if (key == 12) {
				recordStore = RecordStore.openRecordStore("Qebarey Emoticon", true);
			} else if (key == 2) {
				recordStore = RecordStore.openRecordStore("Deng", true);
			} else if (key == 13) {
				recordStore = RecordStore.openRecordStore("Sign in as Invisible", true);
			} else if (key == 3) {
				recordStore = RecordStore.openRecordStore("Google Talk", true);
			} else if (key == 6) {
				recordStore = RecordStore.openRecordStore("Show offline contacts", true);
			} else if (key == 4) {
				recordStore = RecordStore.openRecordStore("MSN", true);
			} else if (key == 5) {
				recordStore = RecordStore.openRecordStore("Yahoo!", true);
			} else if (key == 7) {
				recordStore = RecordStore.openRecordStore("AIM", true);
			} else if (key == 8) {
				recordStore = RecordStore.openRecordStore("Wênegir RêkXistin", true);
			} else if (key == 9) {
				recordStore = RecordStore.openRecordStore("Dyarkirdinî Wênegir", true);
			} else if (key == 10) {
				recordStore = RecordStore.openRecordStore("TCP", true);
			}
			byte[] valueBytes = null;
			if (recordStore.getNumRecords() == 0) {
				if (key == 3) {
					result = gtalkConnected ? 1 : 0;
				} else if (key == 4) {
					result = msnConnected ? 1 : 0;
				} else if (key == 5) {
					result = yahooConnected ? 1 : 0;
				} else if (key == 7) {
					result = aimConnected ? 1 : 0;
				} else if (key == 12) {
					result = 12;
				} else if (key == 10) {
					// Returning from inside the try still runs the finally block, so the store is
					// closed.
					return -1;
				} else if (key == 6 || key == 8 || key == 9 || key == 13 || key == 14) {
					result = 0;
				}
				valueBytes = new StringBuffer().append(result).toString().getBytes();
				recordStore.addRecord(valueBytes, 0, valueBytes.length);
			} else {
				valueBytes = recordStore.getRecord(1);
				result = Integer.parseInt(new String(valueBytes));
			}
		} catch (Exception e) {
		} finally {
			closeStore(recordStore);
		}
		return result;
	}

	/**
	 * Returns the saved background image bytes from record 1, or null when nothing is saved or the
	 * store cannot be opened.
	 */
	public static synchronized byte[] readBackground() {
		recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("Background", true);
			if (recordStore.getNumRecords() == 0) {
				return null;
			}
			return recordStore.getRecord(1);
		} catch (Exception e) {
			return null;
		} finally {
			closeStore(recordStore);
		}		
	}

	/**
	 * Creates record 1 on first save and overwrites it after that. Errors are swallowed, so a
	 * failed save leaves the previous bytes.
	 */
	public static synchronized void writeBackground(byte[] data) {
		recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("Background", true);
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(data, 0, data.length);
			} else {
				recordStore.setRecord(1, data, 0, data.length);
			}
		} catch (Exception e) {
		} finally {
			closeStore(recordStore);
		}		
	}

	/**
	 * Stores the value as decimal text in record 1 of the key's store. Only key 10 may create that
	 * record. Every other key relies on a prior readIntSetting for the same key having created it,
	 * because setRecord(1) on an empty store throws, and the error is swallowed.
	 */
	public static synchronized void writeIntSetting(int key, int value) {
		recordStore = null;
		try {
			if (key == 1) {
				recordStore = RecordStore.openRecordStore("Wishey Nihênî Helgirtin", true);
			} else if (key == 14) {
				recordStore = RecordStore.openRecordStore("Wallpaper", true);
			} else if (key == 11) {
				recordStore = RecordStore.openRecordStore("Emoticons", true);
			} else if (key == 12) {
				recordStore = RecordStore.openRecordStore("Qebarey Emoticon", true);
			} else if (key == 2) {
				recordStore = RecordStore.openRecordStore("Deng", true);
			} else if (key == 13) {
				recordStore = RecordStore.openRecordStore("Sign in as Invisible", true);
			} else if (key == 3) {
				recordStore = RecordStore.openRecordStore("Google Talk", true);
			} else if (key == 6) {
				recordStore = RecordStore.openRecordStore("Show offline contacts", true);
			} else if (key == 4) {
				recordStore = RecordStore.openRecordStore("MSN", true);
			} else if (key == 5) {
				recordStore = RecordStore.openRecordStore("Yahoo!", true);
			} else if (key == 7) {
				recordStore = RecordStore.openRecordStore("AIM", true);
			} else if (key == 8) {
				recordStore = RecordStore.openRecordStore("Wênegir RêkXistin", true);
			} else if (key == 9) {
				recordStore = RecordStore.openRecordStore("Dyarkirdinî Wênegir", true);
			} else if (key == 10) {
				recordStore = RecordStore.openRecordStore("TCP", true);
			}
			byte[] valueBytes = new StringBuffer().append(value).toString().getBytes();
			if (key == 10 && recordStore.getNumRecords() == 0) {
				recordStore.addRecord(valueBytes, 0, valueBytes.length);
			} else {
				recordStore.setRecord(1, valueBytes, 0, valueBytes.length);
			}
		} catch (Exception e) {
		} finally {
			closeStore(recordStore);
		}		
	}
	
	/**
	 * Records per size index (1 to 8) whether a snapshot in that size worked: 1 if it did, 0 if
	 * not. Each store is named after the query suffix that captureSnapshot sends for that size.
	 */
	public static synchronized void writeVideoSize(int key, int value) {
		recordStore = null;
		try {
			if(key == 1){
				recordStore = RecordStore.openRecordStore("&width=120&height=160", true);
			}else if(key == 2){
				recordStore = RecordStore.openRecordStore("&width=240&height=320", true);
			}else if(key == 3){
				recordStore = RecordStore.openRecordStore("&width=288&height=352", true);
			}else if(key == 4){
				recordStore = RecordStore.openRecordStore("&width=480&height=640", true);
			}else if(key == 5){
				recordStore = RecordStore.openRecordStore("&width=160&height=120", true);
			}else if(key == 6){
				recordStore = RecordStore.openRecordStore("&width=320&height=240", true);
			}else if(key == 7){
				recordStore = RecordStore.openRecordStore("&width=352&height=288", true);
			}else if(key == 8){
				recordStore = RecordStore.openRecordStore("&width=640&height=480", true);
			}
			byte[] valueBytes = new StringBuffer().append(value).toString().getBytes();
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(valueBytes, 0, valueBytes.length);
			} else {
				recordStore.setRecord(1, valueBytes, 0, valueBytes.length);
			}
		} catch (Exception e) {
		} finally {
			closeStore(recordStore);
		}		
	}	

	/**
	 * An untested size reads 0, and that default is written on the first read, so buildCameraMenu
	 * shows such sizes as type 2 until captureSnapshot records a success.
	 */
	public static synchronized int readVideoSize(int key) {
		int result = 0;
		recordStore = null;
		try {
			if(key == 1){
				recordStore = RecordStore.openRecordStore("&width=120&height=160", true);
			}else if(key == 2){
				recordStore = RecordStore.openRecordStore("&width=240&height=320", true);
			}else if(key == 3){
				recordStore = RecordStore.openRecordStore("&width=288&height=352", true);
			}else if(key == 4){
				recordStore = RecordStore.openRecordStore("&width=480&height=640", true);
			}else if(key == 5){
				recordStore = RecordStore.openRecordStore("&width=160&height=120", true);
			}else if(key == 6){
				recordStore = RecordStore.openRecordStore("&width=320&height=240", true);
			}else if(key == 7){
				recordStore = RecordStore.openRecordStore("&width=352&height=288", true);
			}else if(key == 8){
				recordStore = RecordStore.openRecordStore("&width=640&height=480", true);
			}
			byte[] valueBytes = null;
			if (recordStore.getNumRecords() == 0) {
				valueBytes = new StringBuffer().append(result).toString().getBytes();
				recordStore.addRecord(valueBytes, 0, valueBytes.length);
			} else {
				valueBytes = recordStore.getRecord(1);
				result = Integer.parseInt(new String(valueBytes));
			}
		} catch (Exception e) {
		} finally {
			closeStore(recordStore);
		}		
		return result;
	}

	// Tries a snapshot in the given size and remembers whether the camera supports it
	public boolean captureSnapshot(int mode){
		// Creates and starts a capture player, then tries a JPEG snapshot in the size given by
		// mode and saves the outcome with writeVideoSize. It returns true once the player ran,
		// even if the snapshot failed, and false when the player or its VideoControl could not be
		// set up, including when deviceModel is null. The finally block always stops and closes
		// the player.
		Player player = null;
		String format = null;
		try{
			// These Nokia models only offer capture://image
			if(deviceModel.indexOf("Nokia5300") == -1 && deviceModel.indexOf("Nokia6233") == -1 && deviceModel.indexOf("Nokia6085") == -1){
				player = Manager.createPlayer("capture://video");
			}else{
				player = Manager.createPlayer("capture://image");
			}
			player.realize();		
			VideoControl vc = (VideoControl) player.getControl("VideoControl");
			vc.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null);	
			// When videoSizeMode is 1 the viewfinder is sized to 120×160, or to 116×108 for one
			// device model.
			if(videoSizeMode == 1){
				if(deviceModel.indexOf("EricssonW300c") >= 0){
					vc.setDisplaySize(116, 108);
				}else{
					vc.setDisplaySize(120, 160);
				}	
			}
			player.start();			
			switch(mode){
				case 1:
					format = "&width=120&height=160";
					break;
				case 2:
					format = "&width=240&height=320";
					break;
				case 3:
					format = "&width=288&height=352";
					break;
				case 4:
					format = "&width=480&height=640";
					break;
				case 5:
					format = "&width=160&height=120";
					break;
				case 6:
					format = "&width=320&height=240";
					break;
				case 7:
					format = "&width=352&height=288";
					break;
				case 8:
					format = "&width=640&height=480";
					break;
				default:
					break;
			}
			try{
				// Mode 0 or anything above 8 leaves format null, so no snapshot is taken and
				// nothing is written, but the method still returns true.
				if(format != null){
					vc.getSnapshot("encoding=jpeg" + format);
					writeVideoSize(mode, 1);
				}
			}catch(Exception e){
				writeVideoSize(mode, 0);
			}
			
			return true;
		}catch(Exception e2){
			return false;
		}finally{
			if(player != null){
				try{
					player.stop();
				}catch(Exception e3){
				}
				player.close();
			}
		}
	}
	
	/**
	 * Key 1 reads the "Server" store and key 2 the "Port" store. It returns null when the store is
	 * empty, the key is unknown, or opening fails.
	 */
	public static synchronized String readStringSetting(int key){
		recordStore = null;
		try{ 
			if(key == 1){
				recordStore = RecordStore.openRecordStore("Server", true);
			}else if(key == 2){
				recordStore = RecordStore.openRecordStore("Port", true);
			}
			if (recordStore.getNumRecords() == 0) {
				return null;
			}
			return new String(recordStore.getRecord(1));
		}catch(Exception e){
			return null;
		}finally{
			closeStore(recordStore);
		}
	}
	
	/**
	 * Saves the string's bytes in record 1, creating it on first use. A null value or unknown key
	 * throws inside the try and is swallowed.
	 */
	public static synchronized void writeStringSetting(int key, String value){
		recordStore = null;
		try{
			if(key == 1){
				recordStore = RecordStore.openRecordStore("Server", true);
			}else if(key == 2){
				recordStore = RecordStore.openRecordStore("Port", true);
			}
			byte[] valueBytes = value.getBytes();
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(valueBytes, 0, valueBytes.length);
			} else {
				recordStore.setRecord(1, valueBytes, 0, valueBytes.length);
			}
		}catch(Exception e){
		}finally{
			closeStore(recordStore);
		}
	}

	/**
	 * Swallows close errors, so the finally blocks of the storage methods never throw.
	 */
	public static void closeStore(RecordStore store) {
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	// Keeps a short list of recently entered chat rooms
	public static synchronized void addRecentRoom(String path) {
		recordStore = null;
		recordEnum = null;
		try {
			recordStore = RecordStore.openRecordStore("frms", true);
			recordEnum = recordStore.enumerateRecords(null, null, false);
			// An exact match of an existing record returns at once, so a room already in the list
			// is neither added nor moved.
			for (int i = 1; i <= recordStore.getNumRecords(); i++) {
				if (path.compareTo(new String(recordEnum.nextRecord())) == 0) {
					return;
				}
			}
			recordEnum.reset();
			recordStore.addRecord(path.getBytes(), 0, path.getBytes().length);
			// Once the add brings the count to five, the record whose id comes last in the
			// enumeration is deleted. The store therefore holds at most four rooms after any
			// insert.
			if (recordStore.getNumRecords() >= 5) {
				int lastId = 0;
				while (recordEnum.hasNextElement()) {
					lastId = recordEnum.nextRecordId();
				}
				recordStore.deleteRecord(lastId);
			}
		} catch (Exception e1) {
		} finally {
			closeStore(recordStore);
			// The enumeration is destroyed after the store is closed, and only if it was created.
			if (recordEnum != null) {
				recordEnum.destroy();
			}
		}
	}

	/**
	 * Joins every saved room with a leading ";" before each one, so rooms "a" and "b" give ";a;b".
	 * If the store does not exist (opened with create false), the exception leaves the empty
	 * string.
	 */
	private static synchronized String readRecentRooms() {
		String result = "";
		recordStore = null;
		recordEnum = null;
		try {
			recordStore = RecordStore.openRecordStore("frms", false);
			recordEnum = recordStore.enumerateRecords(null, null, false);
			while (recordEnum.hasNextElement()) {
				result = new StringBuffer(String.valueOf(result)).append(";").append(new String(recordEnum.nextRecord())).toString();
			}
			return result;
		} catch (Exception e) {
		} finally {
			closeStore(recordStore);
			if (recordEnum != null) {
				recordEnum.destroy();
			}
		}
		return result;
	}

	/**
	 * Builds a text dialog and moves to backState underneath it. menuType 20 fills infoMenu and
	 * any other value fills errorMenu, matching getCurrentMenu's 20 and 21. nextAction becomes
	 * actionContext, which tells the OK handler what to do, and returnContext is the menu restored
	 * when the dialog is dismissed.
	 */
	public void showError(String content, int nextAction, String title, int returnContext, int backState, int menuType) {
		actionContext = nextAction;
		screenState = backState;
		if(menuType == 20){
			infoMenu = new Menu(this, menuType, title, returnContext);
			infoMenu.setText(content);
		}else{
			errorMenu = new Menu(this, menuType, title, returnContext);
			errorMenu.setText(content);
		}
		setMenuContext(menuType);
	}

	/**
	 * Shows the progress dialog (context 23) and makes the canvas current even if the text box was
	 * showing. Its returnCommand cancels the server request, stops the progress display and
	 * restores returnContext.
	 */
	public synchronized void showMessage(String title, int returnContext, String content) {
		setMenuContext(23);
		alertScreen = new Menu(this, 23, title, returnContext);
		alertScreen.setText(content);
		display.setCurrent(this);
		alertScreen.startProgress();
	}

	/**
	 * Builds the per-service menu (context 24) for loginServiceId, with its return context set to
	 * the menu that was open. The last item is enabled only when the connected flag for that
	 * service is true.
	 */
	public synchronized void showSettingsMenu() {
		boolean connected = false;
		if(loginServiceId == 85){
			if (msnConnected) {
				connected = true;
			}
		}else if(loginServiceId == 86){
			if (yahooConnected) {
				connected = true;
			}
		}else if(loginServiceId == 87){
			if (gtalkConnected) {
				connected = true;
			}
		}else if(loginServiceId == 88 && aimConnected){
			connected = true;
		}
		dynamicMenu = new Menu(this, 24, getServiceName(), getMenuContext());
		dynamicMenu.addItem(-1, "çûne jûrewe", (byte) 1, null, -1);
		dynamicMenu.addItem(-1, "çûne derewe", (byte) 1, null, -1);
		dynamicMenu.addItem(-1, null, (byte) 1, null, -1);
		dynamicMenu.addItem(-1, "Zîad/Amade Kirdinî IM", (byte) 1, null, -1);
		dynamicMenu.addItem(-1, "IM Srînewe", connected ? (byte) 1 : (byte) 2, null, -1);
		setMenuContext(24);
	}
	
	/**
	 * Item ids 85 to 88 become loginServiceId when selected (select case 27), and that id then
	 * decides which service showSettingsMenu and the sign-in commands address.
	 */
	public void buildImMenu(){
		dynamicMenu = new Menu(this, 27, "IM-ekan", 0);
		dynamicMenu.addItem(-1, "MSN", (byte) 1, null, 85);
		dynamicMenu.addItem(-1, "Yahoo!", (byte) 1, null, 86);
		dynamicMenu.addItem(-1, "Google Talk", (byte) 1, null, 87);
		dynamicMenu.addItem(-1, "AIM", (byte) 1, null, 88);
		setMenuContext(27);
	}
	
	/**
	 * Marks the stored choice (setting 8) with "*" and gives each size that readVideoSize reports
	 * as untested or failed item type 2. Item ids equal list positions 0 to 8, so select case 36
	 * can store the selected index as the size. The return context 3 leads back to settings.
	 */
	public void buildCameraMenu(){
		int selected = readIntSetting(8);
		dynamicMenu = new Menu(this, 36, "Wênegir RêkXistin", 3);
		dynamicMenu.addItem(-1, "Camera Default", (byte) 1, (selected == 0 ? "*" : null), 0);
		dynamicMenu.addItem(-1, "120x160", (readVideoSize(1) == 0 ? (byte) 2 : (byte) 1), (selected == 1 ? "*" : null), 1);
		dynamicMenu.addItem(-1, "240x320", (readVideoSize(2) == 0 ? (byte) 2 : (byte) 1), (selected == 2 ? "*" : null), 2);
		dynamicMenu.addItem(-1, "288x352", (readVideoSize(3) == 0 ? (byte) 2 : (byte) 1), (selected == 3 ? "*" : null), 3);
		dynamicMenu.addItem(-1, "480x640", (readVideoSize(4) == 0 ? (byte) 2 : (byte) 1), (selected == 4 ? "*" : null), 4);
		dynamicMenu.addItem(-1, "160x120", (readVideoSize(5) == 0 ? (byte) 2 : (byte) 1), (selected == 5 ? "*" : null), 5);
		dynamicMenu.addItem(-1, "320x240", (readVideoSize(6) == 0 ? (byte) 2 : (byte) 1), (selected == 6 ? "*" : null), 6);
		dynamicMenu.addItem(-1, "352x288", (readVideoSize(7) == 0 ? (byte) 2 : (byte) 1), (selected == 7 ? "*" : null), 7);
		dynamicMenu.addItem(-1, "640x480", (readVideoSize(8) == 0 ? (byte) 2 : (byte) 1), (selected == 8 ? "*" : null), 8);
		setMenuContext(36);
	}

	/**
	 * Resumes the post-login checks from buildState, and the <= tests make every later check run
	 * when an earlier one does not fire. Step 0 warns when TCP is stored but HTTP is active. Step
	 * 1 sends unactivated accounts to form 41. Step 2 shows the login notice or post page. Step 3
	 * opens the setup form of the first enabled, unconnected IM service, or starts signing in. For
	 * example, handleLoginStep(3) skips the first three checks.
	 */
	public synchronized void handleLoginStep(int buildState) {
		if (buildState == 0 && readIntSetting(10) == Main.tcpMode && Main.connectionMode == Main.httpMode) {  
			// Action 20 makes OK on this dialog call handleLoginStep(1), so the sequence continues
			// after the warning.
			showError("Peywendî Estat Bestrawetewe Be HTTP Le Cyatî TCP.", 20, "Zanyarî", 0, screenState, 20);
		} else if (buildState <= 1 && !accountActivated) { 
			screenState = 41;
			keepLogin = false;
		} else if (buildState <= 2 && (loginNotice != null || pendingPostUrl != null)) {  
			if(linkMode == 1){
				showError(loginNotice, 14, "Agadarî", 0, screenState, 20);
			}else{
				actionContext = 14;
				// Action 14 marks the page as the login notice. Closing it through back or the
				// page menu resumes at handleLoginStep(3).
				startTransfer(pendingPostUrl, null, 48);
			}
		} else if (buildState <= 3) {  
			loginServiceId = 85;
			loginPhase = 0;
			this.setMenuContext(0);
			// Services are checked in the order 85, 86, 87, 88 against settings 4, 5, 3 and 7.
			// Setting currentForm to null makes paint() build a fresh form 22 for the chosen
			// service.
			if (readIntSetting(4) == 1 && !msnConnected) {
				screenState = 22;
				currentForm = null;
				loginServiceId = 85;
			} else if (readIntSetting(5) == 1 && !yahooConnected) {
				screenState = 22;
				currentForm = null;
				loginServiceId = 86;
			} else if (readIntSetting(3) == 1 && !gtalkConnected) {
				screenState = 22;
				currentForm = null;
				loginServiceId = 87;
			} else if (readIntSetting(7) == 1 && !aimConnected) {
				screenState = 22;
				currentForm = null;
				loginServiceId = 88;
			} else {
				loginPhase = 1;
				screenState = 10;
				loginServiceId = 85;
				startLogin();
			}
		}
	}

	// Logs in to the next enabled IM service, starting from loginServiceId
	public synchronized void startLogin() {
		// The <= tests skip services before loginServiceId. For example, with id 87 the first two
		// branches are passed over and service 87 is tried next. Each sends command 206 with its
		// network code: 2, 4, 6 or 3 for ids 85, 86, 87 and 88.
		if (readIntSetting(4) == 1 && loginServiceId == 85) {
			showMessage("PeywendîKirdin", 0, "PeywendîKirdin Be MSN");
			serverConnection.sendImCommand((short) 206, 2, 1, showOffline);
		} else if (readIntSetting(5) == 1 && loginServiceId <= 86) {
			showMessage("PeywendîKirdin", 0, "PeywendîKirdin Be Yahoo!");
			serverConnection.sendImCommand((short) 206, 4, 1, showOffline);
		} else if (readIntSetting(3) == 1 && loginServiceId <= 87) {
			showMessage("PeywendîKirdin", 0, "PeywendîKirdin Be Google Talk");
			serverConnection.sendImCommand((short) 206, 6, 1, showOffline);
		} else if (readIntSetting(7) == 1 && loginServiceId <= 88) {
			showMessage("PeywendîKirdin", 0, "PeywendîKirdin Be AIM");
			serverConnection.sendImCommand((short) 206, 3, 1, showOffline);
		} else {
			// With no enabled service left, the sequence ends at phase 4 on the contact list.
			loginPhase = 4;
			screenState = 10;
			this.setMenuContext(0);
		}
	}

	/**
	 * Returns the text unchanged when it fits. Otherwise it grows a prefix one character at a time
	 * until its width reaches maxWidth minus the width of "..." or the text runs out, and appends
	 * "...". The Graphics must already hold the font that will draw the text.
	 */
	public final static String fitText(String text, int maxWidth, Graphics g) {
		if (g.getFont().stringWidth(text) <= maxWidth) {
			return text;
		}
		int endPos = 1;
		while (endPos < text.length() && g.getFont().stringWidth(text.substring(0, endPos)) < maxWidth - g.getFont().stringWidth("...")) {
			endPos++;
		}
		return text.substring(0, endPos).concat("...");
	}

	public void setChatStatus(int i, int a) {
		chatTabs.setStatus(i, a);
	}

	/**
	 * Only acts on phone-number boxes, and strips a single trailing NUL character before the
	 * number is used.
	 */
	private void trimNullChar() {
		if (inputBox.getConstraints() == TextField.PHONENUMBER && inputBox.getString().length() > 0
				&& inputBox.getString().charAt(inputBox.getString().length() - 1) == '\0') {
			inputBox.setString(inputBox.getString().substring(0, inputBox.getString().length() - 1));
		}
	}

	/**
	 * Resets paging to page 1 and lists each room from roomList with a suffix built from packet
	 * values 4 and 3. It then adds fixed items with ids 1 (more), 2 (search) and 3 (create),
	 * followed by server-supplied link items. Room entries keep id -1, which lets select case 7
	 * tell them apart from the fixed items.
	 */
	public void buildRoomListMenu(){
		chatPage = 1;
		dynamicMenu = new Menu(this, 7, "Jûrekanî Chat", 0);
		for (int i = 0; i < roomList.size(); i++) {
			Packet roomRecord = (Packet) roomList.elementAt(i);
			dynamicMenu.addItem(40, roomRecord.getString((short) 1), (byte) 1, "(" + roomRecord.getValue((short) 4) + "/" + roomRecord.getValue((short) 3) + ")", -1);
		}
		dynamicMenu.addItem(-1, null, (byte) 1, null, -1);
		dynamicMenu.addItem(-1, "Jûrî Zîatir", (byte) 1, null, 1);
		dynamicMenu.addItem(-1, "Geran", (byte) 1, null, 2);
		dynamicMenu.addItem(-1, "Jûr DrustKirdin", (byte) 1, null, 3);
		if (roomListLinks.size() > 0) {
			MenuLink link;
			for (int i = 0; i < roomListLinks.size(); i++) {
				link = (MenuLink) roomListLinks.elementAt(i);
				dynamicMenu.addLinkItem(-1, link.label, link.url, (byte) 1, link.id);
			}
		}
		screenState = 10;
		setMenuContext(7);
	}

	/**
	 * Builds the group picker (context 8) with one item per group, each item id being the group
	 * id, and returns how many groups there are. Callers show the picker only when this exceeds 1
	 * and otherwise use item 0's id directly.
	 */
	private int buildContactMenu(String line, int id) {
		groupMenu = new Menu(this, 8, line, id);
		Vector group = contactList.getGroups();
		for (int i = 0; i < group.size(); i++) {
			groupMenu.addItem(-1, ((Contact) group.elementAt(i)).groupName, (byte) 1, null, ((Contact) group.elementAt(i)).groupId);
		}
		return groupMenu.getItemCount();
	}
	
	/**
	 * Builds the chat menu (context 29) to match the active chat. Type 3 gets the room items and
	 * roomChatLinks, type 2 gets the group-chat items without links, and every other type gets
	 * private-chat items plus the link list for its IM type. Select case 29 matches these items by
	 * label.
	 */
	private void buildChatMenu() {
		currentChat = chatTabs.getChat(chatTabs.getActiveIndex());
		Vector items = null;
		setMenuContext(29);
		dynamicMenu = new Menu(this, 29, "Lîst", 0);
		dynamicMenu.addItem(-1, "Profaîl y Bekarber Nîshande", (byte) 1, null, -1);
		if (currentChat.getChatType() == 3) {
			dynamicMenu.addItem(-1, "Chat y Taybet", (byte) 1, null, -1);
			dynamicMenu.addItem(-1, "Têheldan", (byte) 1, null, -1);
			dynamicMenu.addItem(-1, "Jûr Cêhîshtin", (byte) 1, null, -1);
			items = roomChatLinks;
		} else if (currentChat.getChatType() == 2) {
			dynamicMenu.addItem(-1, "ZîadKe Bo Lîstî Peywendîyekan", (byte) 1, null, -1);
			dynamicMenu.addItem(-1, "Bekarber Bnghîsht Ke", (byte) 1, null, -1);
			dynamicMenu.addItem(-1, "Wêne Nardin", (byte) 1, null, -1);
			dynamicMenu.addItem(-1, "Chat Daxistin", (byte) 1, null, -1);
		} else {
			// The add-to-contacts item appears only for a chat whose contact id is -1, and the
			// invite and block items only when the chat has a username.
			if (currentChat.getContactId() == -1) {
				dynamicMenu.addItem(-1, "ZîadKe Bo Lîstî Peywendîyekan", (byte) 1, null, -1);
			}
			if (currentChat.getUsername() != null) {
				dynamicMenu.addItem(-1, "Bekarber Bnghîsht Ke", (byte) 1, null, -1);
				dynamicMenu.addItem(-1, "RêBigre Le Bekarber", (byte) 1, null, -1);
			}
			dynamicMenu.addItem(-1, "Wêne Nardin", (byte) 1, null, -1);
			dynamicMenu.addItem(-1, "Chat Daxistin", (byte) 1, null, -1);
			// links depend on the IM type of the chat
			switch (currentChat.getImType()) {
			case 1:
				items = chatLinks;
				break;
			case 4:
				items = msnChatLinks;
				break;
			case 5:
				items = aimChatLinks;
				break;
			case 6:
				items = yahooChatLinks;
				break;
			case 8:
				items = gtalkChatLinks;
				break;
			default:
				break;
			}
		}
		if (items != null) {
			MenuLink link;
			for (int i = 0; i < items.size(); i++) {
				link = (MenuLink) items.elementAt(i);
				dynamicMenu.addLinkItem(-1, link.label, link.url, (byte) 1, link.id);
			}
		}
		currentChat = null;
		// Makes the canvas current because this is also reached from text-box flows such as return
		// from the name prompt.
		display.setCurrent(this);
	}

	// Shows the menu that belongs to the selected entry of the contact list
	private void openMainScreen() {
		// Maps the selected entry's type to its menu: 0 → account menu, 1 → contact menu, 3 → room
		// menu, 4 → album menu. Any other type leaves menuContext unchanged.
		switch (contactList.getContact(contactList.getSelectedIndex()).type) {
		case 0:
			setMenuContext(2);
			break;
		case 1:
			setMenuContext(1);
			break;
		case 3:
			setMenuContext(10);
			break;
		case 4:
			setMenuContext(39);
			break;
		default:
			break;
		}
	}

	public synchronized void sendStatus(String text) {
		// Only one status update is in flight at a time; clearPendingStatus() releases the next one.
		if (emoticonPicker.pendingStatus == null) {
			emoticonPicker.pendingStatus = text;
			serverConnection.sendRequest((short) 913, text);
		}
	}

	/**
	 * True only when the text box holds at least one character. inputBox must already exist when
	 * this is called.
	 */
	public boolean hasInput() {
		if (inputBox.getString() != null && inputBox.getString().length() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Dispatches every command of the canvas, the camera form and the text boxes. Dedicated
	 * commands are matched first. okCommand and sendCommand fall to the last branches, which pick
	 * their action by whether an overlay is open (menuContext > 0), the text box is current, or
	 * neither, in which case screenState decides.
	 */
	public void commandAction(Command command, Displayable d) {
		if (command == editCommand) {
			return;	
		}
		// The picker (state 7) draws on the canvas while inputBox is kept, so insertCommand can
		// later append the chosen code to the same text.
		if (command == emoticonNameCommand) {
			screenState = 7;
			display.setCurrent(this);
			repaint();
		} else if (command == insertNameCommand) {
			screenState = 6;
			currentChat = chatTabs.getChat(chatTabs.getActiveIndex());
			if(currentChat.getChatType() == 3 || currentChat.getChatType() == 2){
				actionContext = 44;
				showMessage("Profaîl y Bekarber Nîshande", 0, "Lîstî Bekarberanî Jûr");
				if (currentChat.getChatType() == 3) {
					serverConnection.sendRequest((short) 707, currentChat.getRoomName());
				} else {
					serverConnection.sendRequest((short) 754, currentChat.getRoomName());
				}
			}
			currentChat = null;
		} else if (command == insertCommand) { 
			// Appends the selected emoticon code and a space. An empty box gets just the code, so
			// "hi" becomes "hi :)" when the code is ":)".
			typedText = inputBox.getString();
			if(hasInput()){
				typedText = typedText.concat(emoticonPicker.getSelectedCode() + " ");
			}else{
				typedText = emoticonPicker.getSelectedCode() + " ";
			}
			inputBox.setString(typedText);
			display.setCurrent(inputBox);
		} else if (command == openFileCommand) {
			transferState = 0;
			pageViewer = new PageViewer(this, serverConnection);
			screenState = 48;
			menuContext = 0;
			PageViewer.baseUrl = Util.getBaseUrl(peekReceivedFile().getString((short) 5));
			serverConnection.sendRequest((short) 998, peekReceivedFile().getString((short) 5));
			popReceivedFile();
			pageViewer.startLoading();
			repaint();
		} else if (command == declineFileCommand) {
			// Drops the newest file. If another record is still queued, the next paint opens menu
			// 37 again for it.
			setMenuContext(0);
			popReceivedFile();
			repaint();
		} else if (command == captureCommand) {
			// Setting state 1 makes paint() start drawing the camera view.
			cameraCapture.state = 1;
			display.setCurrent(this);
			cameraCapture.start();
			repaint();
		} else if (command == backCommand) {
			switch (screenState) {
			case 1:
				screenState = 10;
				setMenuContext(3);
				break;
			case 7: // Enter chat
				screenState = 6;
				display.setCurrent(inputBox);
				break;
			case 12:
				screenState = 11;
				break;
			case 18:
				screenState = currentForm.screenId;
				break;
			case 35:
				screenState = 34;
				break;
			case 36:
				screenState = 30;
				break;
			// Leaving a page cancels its request and releases the viewer. actionContext 14 means
			// the page was the login notice, so the login steps continue at step 3. Otherwise the
			// user returns to the open chat or the contact list.
			case 44:
			case 46:
			case 48:
				serverConnection.cancel();
				pageViewer.finishLoading();
				if (actionContext == 14) {
					actionContext = 0;
					this.handleLoginStep(3);
				} else if (chatTabs.getActiveIndex() == -1) {
					screenState = 10;
				} else {
					screenState = 6;
				}
				pageViewer = null;
				break;
			case 45: // Camera
				// A camera or image picker opened from a page reply returns to that page.
				// Otherwise it returns to the chat or list.
				if (pageViewer != null) {
					screenState = 48;
				} else if (chatTabs.getActiveIndex() == -1) {
					screenState = 10;
				} else {
					screenState = 6;
				}
				display.setCurrent(this);
				cameraCapture.close();
				cameraCapture = null;
				break;
			case 47: // ImageShow
				if (pageViewer != null) {
					screenState = 48;
				} else if (chatTabs.getActiveIndex() == -1) {
					screenState = 10;
				} else {
					screenState = 6;
				}
				imageViewer = null;
				break;
			default:
				break;
			}
			repaint();
		} else if (command == listCommand) {
			// Opens the menu for the current screen. On the contact list, the first item of the
			// entry's menu is relabelled first.
			if (screenState == 6) {
				buildChatMenu();
			} else if (screenState == 10) {
				Contact c = contactList.getContact(contactList.getSelectedIndex());
				if (c.type == 3) {
					setMenuContext(10);
					roomMenu.resetSelection();
				} else if (c.type == 4) {
					setMenuContext(39);
					albumMenu.resetSelection();
				} else if (c.type == 0) {
					// A group with no contacts gets a disabled first item. Otherwise the item's
					// label follows the group's expanded flag and toggles it when selected.
					if (c.contactCount == 0) {
						accountMenu.setItem(0, -1, "FirawanKirdin", (byte) 2, null, -1, null);
					} else {
						accountMenu.setItem(0, -1, c.expanded ? "FirawanKirdin" : "Kewtin", (byte) 1, null, -1, null);
					}
					setMenuContext(2);
					accountMenu.resetSelection();
				} else if (c.type == 1) {
					// A contact whose overallPresence is not 99 gets "Chat". Otherwise, if postUrl
					// is known and the contact has a username, the first item becomes "Name
					// Nardin". Failing both, "Chat" is shown disabled.
					if(c.overallPresence != 99){
						contactMenu.setItem(0, -1, "Chat", (byte) 1, null, -1, null);
					}else if (postUrl != null && c.username != null) {
						contactMenu.setItem(0, -1, "Name Nardin", (byte) 1, null, -1, null);
					} else {
						contactMenu.setItem(0, -1, "Chat", (byte) 2, null, -1, null);
					}
					setMenuContext(1);
					contactMenu.resetSelection();
				}
			} else if (screenState == 48 || screenState == 44 || screenState == 46) {
				dynamicMenu = new Menu(this, 38, "Lîst", getMenuContext());
				// The continue item appears only when the last page paint reported more content.
				if (pageHasMore) {
					dynamicMenu.addItem(-1, "BerdewamBe", (byte) 0, null, -1);
				}
				dynamicMenu.addItem(-1, "Pencere Daxistin", (byte) 0, null, -1);
				setMenuContext(38);
			}
			repaint();
		} else if (command == unblockCommand) {
			// The selected label is the blocked username, so it is passed straight to setBlocked
			// with false.
			this.showMessage("Bekarbere RêLêGîrawekan", this.getMenuContext(), "Rêge Dan " + dynamicMenu.getLabel(dynamicMenu.getSelectedIndex()));
			serverConnection.setBlocked(dynamicMenu.getLabel(dynamicMenu.getSelectedIndex()), false);
		} else if (command == returnCommand) {
			// Return works in three layers: first the open overlay, then the text box by
			// actionContext, then the form by screenState.
			if (menuContext > 0) {
				switch (menuContext) {
				case 1: // Contact
				case 2: // Account
				case 10: // Room
				case 29: // ChatMenu
					setMenuContext(0);
					break;
				case 3:
				case 9:
				case 25:
				case 27:
					openMainScreen();
					break;
				case 7:
					// This decides whether the list came from buildRoomListMenu: its fixed items carry
					// ids 1 to 3. Otherwise the list is rebuilt.
					if (dynamicMenu.getItemId(dynamicMenu.getItemCount() - 1) <= 3 && dynamicMenu.getItemId(dynamicMenu.getItemCount() - 1) != -1) {
						setMenuContext(10);
						break;
					}
					this.buildRoomListMenu();
					break;
				case 8:
					// A return context of -1 on the group picker maps to no overlay.
					setMenuContext(groupMenu.getReturnContext() == -1 ? 0 : groupMenu.getReturnContext());
					break;
				case 21: // Alert
					// An error with return context -1 ends the session view. It closes all chats
					// and shows the login form.
					if (errorMenu.getReturnContext() == -1) {
						screenState = 15;
						chatTabs.closeAll();
						setMenuContext(0);
						break;
					}
					setMenuContext(errorMenu.getReturnContext());
					// Contexts 7 and 29 live in dynamicMenu, which the error dialog's own flow may
					// have replaced, so they are rebuilt rather than just restored.
					if (errorMenu.getReturnContext() == 7) {
						this.buildRoomListMenu();
					} else if (errorMenu.getReturnContext() == 29) {
						this.buildChatMenu();
					}
					// When a login error is dismissed during the sequence, the failed service is
					// switched off in settings and the next one is tried.
					if (loginPhase == 1) {
						// Services fail over in the order 85 → 86 → 87 → 88, and each failed one
						// is switched off in settings 4, 5, 3 and 7. For example, an error while
						// signing in to 86 writes 0 to setting 5 and tries 87. After 88 the
						// sequence ends on the contact list.
						if (loginServiceId == 85) {
							loginServiceId = 86;
							writeIntSetting(4, 0);
							startLogin();
							break;
						}
						if (loginServiceId == 86) {
							loginServiceId = 87;
							writeIntSetting(5, 0);
							startLogin();
							break;
						}
						if (loginServiceId == 87) {
							loginServiceId = 88;
							writeIntSetting(3, 0);
							startLogin();
							break;
						}
						writeIntSetting(7, 0);
						loginPhase = 4;
						screenState = 10;
						setMenuContext(0);
					}
					break;
				case 22:
					if (inviteMenu.getReturnContext() == 24) {
						this.showSettingsMenu();
						break;
					}
					setMenuContext(inviteMenu.getReturnContext());
					break;
				case 23:
					setMenuContext(alertScreen.getReturnContext());
					serverConnection.cancel();
					alertScreen.stopProgress();
					// A cancelled sign-in ends the login sequence.
					if (loginPhase == 1) {
						loginPhase = 4;
					}
					break;
				case 24:
					// Going back from the per-service menu returns to the IM list and marks phase
					// 2.
					loginPhase = 2;
					this.buildImMenu();
					break;
				case 28:
					// The picture-source menu returns to an open page. Without a page it returns
					// to the chat menu.
					if(pageViewer != null){
						screenState = 48;
						setMenuContext(0);
						break;
					}
					setMenuContext(29);
					buildChatMenu();
					break;
				case 30:
				case 31:
				case 32:
				case 33:
				case 35:
					// Member lists opened from the chat menu return to it. Lists opened by
					// insertNameCommand (action 44) return to the text box with chat input (action
					// 7) restored.
					if(actionContext != 44){
						buildChatMenu();
						break;
					}
					menuContext = 0;
					actionContext = 7;
					display.setCurrent(inputBox);
					break;
				case 34:
					setMenuContext(3);
					break;
				case 40:
					// stops the camera test in run()
					retryCount = 9;
					retrying = false;
					setMenuContext(3);
					break;
				default:
					// Any other overlay restores whatever return context its menu was built with.
					setMenuContext(getCurrentMenu().getReturnContext());
					break;
				}
			} else if (display.getCurrent() == inputBox) {
				// Text-box return steps back one prompt. Action 2 (number) reopens the
				// message-text prompt with the earlier text, and action 5 (display name) reopens
				// the number prompt. Most other actions go back to their form or menu.
				switch (actionContext) {
					case 0:
					case 1:
						openMainScreen();
						break;
					case 2:
						this.showInput("Namey SMS:", lastTypedName != null ? lastTypedName : "", 160, TextField.ANY, 1);
						return;
					case 4:
						screenState = 3;
						break;
					case 5:
						this.showInput("Mobile Number", "", 320, TextField.PHONENUMBER, 4);
						return;
					case 6:
						screenState = 17;
						break;
					case 10:
						setMenuContext(2);
						break;
					case 13:
						screenState = 41;
						break;
					case 15:
						screenState = 40;
						break;
					case 38:
						buildChatMenu();
						break;
					default:
						break;
				}
				display.setCurrent(this);
			} else if (menuContext != -1 && screenState != 14 && screenState != 42 && screenState != 30) {
				switch (screenState) {
				case 3:
				case 17:
				case 23:
					openMainScreen();
					screenState = 10;
					break;
				case 4:
					if (chatTabs.getActiveIndex() == -1) {
						screenState = 3;
						break;
					}
					screenState = 6;
					break;
				case 9:
					if (chatTabs.getActiveIndex() != -1) {
						this.buildChatMenu();
						break;
					}
					openMainScreen();
					screenState = 10;
					break;
				case 11:
				case 34:
					this.buildRoomListMenu();
					break;
				case 13:
					screenState = 42;
					break;
				case 22:
					// During login setup (phase 0), leaving an IM form switches that service off
					// and continues at step 3, which opens the next enabled service's form or
					// starts signing in. From the IM settings (phase 2) it goes back to the
					// per-service menu.
					if (loginPhase == 0) {
						switch (loginServiceId) {
						case 85:
							writeIntSetting(4, 0);
							break;
						case 86:
							writeIntSetting(5, 0);
							break;
						case 87:
							writeIntSetting(3, 0);
							break;
						case 88:
							writeIntSetting(7, 0);
							break;
						default:
							break;
						}
						handleLoginStep(3);
						break;
					}
					if (loginPhase == 2) {
						loginPhase = 4;
						screenState = 10;
						this.showSettingsMenu();
					}
					break;
				case 40:
					screenState = 41;
					break;
				case 44:
				case 48:
					awaitingSend = false;
					break;
				case 47: //imageViewer
					// Returning from the image viewer resets it to file choice (state 0) rather
					// than closing it.
					imageViewer.state = 0;
					imageViewer.imageData = null;
					imageViewer.statusText = "Be Encam Geyandin...";
					break;
				default:
					break;
				}
			} else {
				screenState = 15;
				setMenuContext(0);
			}
			repaint();
		} else if (command == selectCommand) {
			// Menu items act only while an overlay is open and no page input is waiting, and
			// disabled items are ignored. In every other case select confirms the page input, so
			// pageViewer must exist then.
			Menu currentMenu = this.getCurrentMenu();
			if (currentMenu != null && !awaitingSend) {
				if (!currentMenu.isDisabled(currentMenu.getSelectedIndex())) {
					String label = currentMenu.getLabel(currentMenu.getSelectedIndex());
					switch (menuContext) {
					case 1:
					case 2:
					case 3:
					case 10:
					case 39: {
						// Link items carry a URL and open it as a page. The contact menu appends
						// the contact id and presence, and the account menu appends the group id.
						// For example, contact 12 at presence 1 turns "…?" into "…?cid=12&pres=1",
						// so the server URL must already end with a separator. Items without a URL
						// fall through to the label tests below.
						String url = currentMenu.getUrl(currentMenu.getSelectedIndex());
						if (url != null) {
							if (menuContext == 1) {
								selectedContact = contactList.getContact(contactList.getSelectedIndex());
								this.startTransfer(url + "cid=" + selectedContact.id + "&pres=" + selectedContact.overallPresence, null, 48);
							} else if (menuContext == 2) {
								selectedGroup = contactList.getContact(contactList.getSelectedIndex());
								this.startTransfer(url + "gid=" + selectedGroup.groupId, null, 48);
							} else {
								this.startTransfer(url, null, 48);
							}
							return;
						}
						break;
					}
					case 7: // RoomList
						if (dynamicMenu.getUrl(dynamicMenu.getSelectedIndex()) != null) {
							// The recent rooms become numbered f parameters appended to the link
							// URL. Stored rooms a and b are read as ";a;b", and the loop turns
							// that into "f1=&f2=a&f3=b".
							String path = readRecentRooms();
							String framesList = "";
							int index = 0;
							int last = 1;
							while (path != null && index < path.length()) {
								int separator = path.indexOf(";", index);
								if (separator == -1) {
									separator = path.length();
								}
								if (framesList.length() == 0) {
									framesList = new StringBuffer(String.valueOf(framesList)).append("f").append(last).append("=").append(path.substring(index, separator)).toString();
								} else {
									framesList = new StringBuffer(String.valueOf(framesList)).append("&f").append(last).append("=").append(path.substring(index, separator)).toString();
								}
								index = separator + 1;
								last++;
							}
							this.startTransfer(new StringBuffer(String.valueOf(dynamicMenu.getUrl(dynamicMenu.getSelectedIndex()))).append(framesList).toString(), null, 48);
							return;
						}
						// Fixed items are handled by id: 1 fetches more rooms, 2 opens the search
						// form (34), 3 opens the create form (11), and 4 and 5 step chatPage
						// forward or back. roomSearchName keeps the last search term so paging
						// repeats the same query.
						if (dynamicMenu.getItemId(dynamicMenu.getSelectedIndex()) != -1) {
							if (dynamicMenu.getItemId(dynamicMenu.getSelectedIndex()) == 1) { // More rooms
								this.roomSearchName = null;
								showMessage("Jûrekanî Chat", 0, "Deskewtin...");
								serverConnection.searchRooms(null, -1, null);
							} else if (dynamicMenu.getItemId(dynamicMenu.getSelectedIndex()) == 2) { // Search rooms
								screenState = 34;
								setMenuContext(0);
							} else if (dynamicMenu.getItemId(dynamicMenu.getSelectedIndex()) == 3) { // Create room
								this.roomSearchName = null;
								screenState = 11;
								setMenuContext(0);
							} else if (dynamicMenu.getItemId(dynamicMenu.getSelectedIndex()) == 4) { // Page => Next
								showMessage("Jûrekanî Chat", 0, "Deskewtin...");
								serverConnection.searchRooms(roomSearchName != null ? roomSearchName : null, ++chatPage, null);
							} else if (dynamicMenu.getItemId(dynamicMenu.getSelectedIndex()) == 5) { // Page => Previous
								showMessage("Jûrekanî Chat", 0, "Deskewtin...");
								serverConnection.searchRooms(roomSearchName != null ? roomSearchName : null, --chatPage, null);
							}
							repaint();
						} else {
							// A room entry is remembered first, then joined with request 703.
							// Return context 7 brings the room list back if the user cancels.
							this.addRecentRoom(dynamicMenu.getLabel(dynamicMenu.getSelectedIndex()));
							this.showMessage("Jûrekanî Chat", 7, "çûne naw Jûrî Chat...");
							this.serverConnection.sendRequest((short) 703, dynamicMenu.getLabel(dynamicMenu.getSelectedIndex()));
						}
						return;
					case 9:
						this.showMessage("Amadebûn", 0, "Gorînî Barî AmadeBun");
						// Presence items carry ids 1, 4, 3 and 99, and the id is sent as the new
						// presence.
						this.serverConnection.setPresence(dynamicMenu.getItemId(dynamicMenu.getSelectedIndex()));
						return;
					case 25: // ChatNetworkMenu
						// The item id is the IM type of the chosen network, and openChat uses it
						// directly.
						this.chatTabs.openChat(selectedContact, dynamicMenu.getItemId(dynamicMenu.getSelectedIndex()), 1);
						repaint();
						return;
					case 27:
						this.loginServiceId = dynamicMenu.getItemId(dynamicMenu.getSelectedIndex());
						this.showSettingsMenu();
						repaint();
						return;
					case 28: // Send picture
						// The picture source is chosen by label. A camera that cannot start shows
						// an error and goes back to the page (state 48) when the request came from
						// a page reply (action 26), or to the chat otherwise.
						if (dynamicMenu.getLabel(dynamicMenu.getSelectedIndex()).equals("Le Wênegir")) {
							try {
								screenState = 45;
								menuContext = 0;
								cameraForm.deleteAll();
								cameraCapture = new CameraCapture(this);
								display.setCurrent(cameraForm);
							} catch (Exception cameraError) {
								display.setCurrent(this);
								if(actionContext == 26){
									screenState = 48;
								}else{
									screenState = 6;
								}
								showError("Be Daxewe Mobaîleket Natwanê Le Naw Bernameke Wêne Bigrê. " + cameraError.getMessage(), actionContext, "Hele", 0, 6, 21);
								this.repaint();
							}
						} else if (dynamicMenu.getLabel(dynamicMenu.getSelectedIndex()).equals("Le Shwênî Helgirtin")) {
							screenState = 47;
							menuContext = 0;
							imageViewer = new ImageViewer(this);
							imageViewer.mode = 0;
							imageViewer.start();
							repaint();
						} else if (dynamicMenu.getLabel(dynamicMenu.getSelectedIndex()).equals("Le Elbîm")) {
							if (albumUrl == null) {
								this.showMessage("Wêne Nardin", getMenuContext(), "Deskewtinî Zanyarî...");
								this.serverConnection.requestUrl((byte) 6, null);
							} else {
								this.startTransfer(albumUrl, null, 48);
								repaint();
							}
						}
						return;
					case 29: {
						String selectedItem = dynamicMenu.getLabel(dynamicMenu.getSelectedIndex());
						// Link items get the active chat's identity appended: "roomName=" for
						// rooms, "gcid=" for group chats, and "imType=…&cid=…" for private chats.
						if (dynamicMenu.getUrl(dynamicMenu.getSelectedIndex()) != null) {
							currentChat = chatTabs.getChat(chatTabs.getActiveIndex());
							String extra;
							if (currentChat.getChatType() == 3) {
								extra = "roomName=" + currentChat.getRoomName();
							} else if (currentChat.getChatType() == 2) {
								extra = "gcid=" + currentChat.getRoomName();
							} else {
								extra = "imType=" + currentChat.getImType() + "&cid=" + currentChat.getContactId();
							}
							this.startTransfer(dynamicMenu.getUrl(dynamicMenu.getSelectedIndex()) + extra, null, 48);
							return;
						}
						if (selectedItem.equals("Profaîl y Bekarber Nîshande")) {
							currentChat = chatTabs.getChat(chatTabs.getActiveIndex());
							if (currentChat.getChatType() == 3) {
								this.actionContext = 40;
								this.showMessage("Profaîl y Bekarber Nîshande", this.getMenuContext(), "Lîstî Bekarberanî Jûr");
								this.serverConnection.sendRequest((short) 707, currentChat.getRoomName());
							} else if (currentChat.getChatType() == 2) { // Groups
								this.actionContext = 40;
								this.showMessage("Chat Be Komel", 0, "Deskewtinî Zanyarî...");
								this.serverConnection.sendRequest((short) 754, currentChat.getRoomName());
							} else if (currentChat.getUsername() != null) {
								this.showMessage("Profaîl Nîshande", this.getMenuContext(), "Deskewtinî Zanyarî...");
								this.serverConnection.requestUrl((byte) 2, currentChat.getUsername());
							}
							currentChat = null;
						} else if (selectedItem.equals("Bekarber Bnghîsht Ke")) {
							// Lists contacts of type 1 with a username, not at presence 99 and not
							// the signed-in user. An empty list shows an error that returns to the
							// chat menu instead of opening the picker.
							dynamicMenu = new Menu(this, 32, "Bekarber Bnghîsht Ke", 0);
							synchronized(contactList){
								int numberOfContacts = contactList.getCount();
								for (int i = 0; i < numberOfContacts; i++) {
									if (contactList.getContact(i).type == 1 && contactList.getContact(i).username != null && contactList.getContact(i).presence != 99 && !contactList.getContact(i).username.equals(ServerConnection.credentials[0])) {
										dynamicMenu.addItem(-1, contactList.getContact(i).username, (byte) 1, null, -1);
									}
								}
							}
							if(dynamicMenu.getItemCount() == 0){
								this.showError("Hîç Le Peywendîyekanit Leser Xet Nîn.", actionContext, "AgadarKirdinewe", 29, screenState, 21);
							}else{
								setMenuContext(32);
							}
						} else if (selectedItem.equals("Chat y Taybet")) {
							// Both items request the room member list. actionContext 41 or 39 is
							// left to say which follow-up the reply belongs to.
							actionContext = 41;
							this.showMessage("Chat y Taybet", 29, "Deskewtin...");
							serverConnection.sendRequest((short) 707, chatTabs.getChat(chatTabs.getActiveIndex()).getRoomName());
						} else if (selectedItem.equals("Têheldan")) {
							actionContext = 39;
							this.showMessage("Têheldan", 29, "Deskewtin...");
							serverConnection.sendRequest((short) 707, chatTabs.getChat(chatTabs.getActiveIndex()).getRoomName());
						} else if (selectedItem.equals("Jûr Cêhîshtin")) {
							showMessage("Jûr Cêhîshtin", 0, "Be Encam Geyandin...");
							serverConnection.sendRequest((short) 704, chatTabs.getChat(chatTabs.getActiveIndex()).getRoomName());
						} else if (selectedItem.equals("ZîadKe Bo Lîstî Peywendîyekan")) {
							if (chatTabs.getChat(chatTabs.getActiveIndex()).getUsername() != null) {
								currentForm = new FormScreen("Peywendî mig33 ZîadKirdin", 4, chatTabs.getChat(chatTabs.getActiveIndex()).getUsername());
								screenState = 4;
								setMenuContext(0);
							} else {
								actionContext = 42;
								this.showMessage("Chat Be Komel", 0, "Deskewtinî Zanyarî...");
								this.serverConnection.sendRequest((short) 754, chatTabs.getChat(chatTabs.getActiveIndex()).getRoomName());
							}
						} else if (selectedItem.equals("RêBigre Le Bekarber")) {
							// Opens a confirmation (context 22) with action 35, so OK then calls
							// setBlocked with true for this chat's user.
							actionContext = 35;
							inviteMenu = new Menu(this, 22, "RêBigre Le Bekarber", getMenuContext());
							inviteMenu.setText("Bê Gumanî Detewê RêBigrî Le " + chatTabs.getChat(chatTabs.getActiveIndex()).getUsername() + " ?");
							setMenuContext(22);
						} else if (selectedItem.equals("Chat Daxistin")) {
							// A group chat is left through request 753 on the server. Other chats
							// are closed locally only.
							if (chatTabs.getChat(chatTabs.getActiveIndex()).getChatType() == 2) {
								this.showMessage("Jûr Cêhîshtin", 0, "Cêhîshtinî Chat Be Komel...");
								serverConnection.sendRequest((short) 753, chatTabs.getChat(chatTabs.getActiveIndex()).getRoomName());
							} else {
								chatTabs.closeActiveChat();
								setMenuContext(0);
							}
						} else if (selectedItem.equals("Wêne Nardin")) {
							dynamicMenu = new Menu(this, 28, "Wêne Nardin", getMenuContext());
							// Action -1 tells the OK handler for the camera and viewer states to
							// send the picture into the active chat.
							actionContext = -1;
							dynamicMenu.addItem(-1, "Le Wênegir", Util.supportsCamera() ? (byte) 1 : (byte) 2, null, -1);
							dynamicMenu.addItem(-1, "Le Shwênî Helgirtin", Util.supportsFileSystem() ? (byte) 1 : (byte) 2, null, -1);
							dynamicMenu.addItem(-1, "Le Elbîm", (byte) 1, null, -1);
							setMenuContext(28);
						}
						repaint();
						return;
					}
					case 30:
						this.showMessage("Têheldan", 0, "DawaKirdinî Têheldan...");
						this.serverConnection.kickUser(dynamicMenu.getLabel(dynamicMenu.getSelectedIndex()), chatTabs.getChat(chatTabs.getActiveIndex()).getRoomName());
						return;
					case 31:
						// The first item asks for a name to chat with (action 38). Every other
						// item opens a private chat with a new Contact built from the label.
						if (dynamicMenu.getSelectedIndex() == 0) {
							this.showInput("Naw Binuse", "", 320, TextField.ANY, 38);
						} else {
							pendingRecord = new Contact(dynamicMenu.getLabel(dynamicMenu.getSelectedIndex()), 1, 1, 0);
							pendingRecord.setField(57, dynamicMenu.getLabel(dynamicMenu.getSelectedIndex()));
							chatTabs.openChat(pendingRecord, 1, 1);
							this.setMenuContext(0);
							repaint();
						}
						return;
					case 32:
						this.showMessage("Bekarber Bnghîsht Ke", this.getMenuContext(), "BnghîshtKirdinî Bekarber...");
						// Room and group chats pass a null username with their room name, while
						// private chats pass the chat's username.
						this.serverConnection.inviteToChat(chatTabs.getChat(chatTabs.getActiveIndex()).getRoomName() != null ? null : chatTabs.getChat(chatTabs.getActiveIndex()).getUsername(), dynamicMenu.getLabel(dynamicMenu.getSelectedIndex()), chatTabs.getChat(chatTabs.getActiveIndex()).getRoomName());
						return;
					case 33:
						if (actionContext == 44) {
							// For action 44 the chosen name is appended after the trimmed text and
							// the chat text box comes back.
							lastTypedName = inputBox.getString().trim();
							inputBox.setString(lastTypedName + " " + dynamicMenu.getLabel(dynamicMenu.getSelectedIndex()));
							menuContext = 0;
							actionContext = 7;
							display.setCurrent(inputBox);
						} else {
							this.showMessage("Profaîl Nîshande", this.getMenuContext(), "Deskewtinî Zanyarî...");
							this.serverConnection.requestUrl((byte) 2, dynamicMenu.getLabel(dynamicMenu.getSelectedIndex()));
						}
						return;
					case 35:
						if (actionContext == 42) {
							currentForm = new FormScreen("Peywendî mig33 ZîadKirdin", 4, dynamicMenu.getLabel(dynamicMenu.getSelectedIndex()));
							screenState = 4;
							setMenuContext(0);
						}
						repaint();
						return;
					case 36: // Camera
						// Stores the selected position, which equals the size id set in
						// buildCameraMenu, as setting 8.
						writeIntSetting(8, dynamicMenu.getSelectedIndex());
						this.setMenuContext(dynamicMenu.getReturnContext());
						repaint();
						return;
					case 38:
						// Continue drops the overlay and re-dispatches okCommand, which then
						// follows the page's selected link. The close items return to the contact
						// list, and action 14 resumes login at step 3.
						if (!dynamicMenu.getLabel(dynamicMenu.getSelectedIndex()).equals("Chat Daxistin") && !dynamicMenu.getLabel(dynamicMenu.getSelectedIndex()).equals("Pencere Daxistin")) {
							if (dynamicMenu.getLabel(dynamicMenu.getSelectedIndex()).equals("BerdewamBe")) {
								setMenuContext(0);
								commandAction(okCommand, this);
							}
						} else {
							screenState = 10;
							setMenuContext(0);
							pageViewer.finishLoading();
							pageViewer = null;
							if (actionContext == 14) {
								actionContext = 0;
								this.handleLoginStep(3);
							}
						}
						repaint();
						return;
					default:
						break;
					}
					// These label tests handle the fixed menus. The chat chooser lists every
					// network the contact can be reached on right now. i keeps the last added IM
					// type, so a single available network opens at once. For example, when only
					// the entry with id 6 is added, openChat gets 6, and when none are added it
					// still gets 1.
					if (label.compareTo("Chat") == 0) {
						int i = 1;
						selectedContact = contactList.getContact(contactList.getSelectedIndex());
						dynamicMenu = new Menu(this, 25, "Chat", getMenuContext());
						if (selectedContact.username != null && selectedContact.presence != 99) {
							dynamicMenu.addItem(-1, "mig33 chat", (byte) 1, null, 1);
						}
						if (msnEnabled && selectedContact.msnUsername != null && selectedContact.msnPresence != 99) {
							dynamicMenu.addItem(-1, "MSN chat", (byte) 1, null, 4);
							i = 4;
						}
						if (yahooEnabled && selectedContact.yahooId != null && selectedContact.yahooPresence != 99) {
							dynamicMenu.addItem(-1, "Yahoo! chat", (byte) 1, null, 6);
							i = 6;
						}
						if (gtalkEnabled && selectedContact.gtalkUsername != null && selectedContact.gtalkPresence != 99) {
							dynamicMenu.addItem(-1, "Gtalk chat", (byte) 1, null, 8);
							i = 8;
						}
						if (aimEnabled && selectedContact.aimUsername != null && selectedContact.aimPresence != 99) {
							dynamicMenu.addItem(-1, "AIM chat", (byte) 1, null, 5);
							i = 5;
						}
						if (dynamicMenu.getItemCount() > 1) {
							setMenuContext(25);
						} else {
							chatTabs.openChat(selectedContact, i, 1);
						}
						repaint();
					} else if (label.compareTo("Name Nardin") == 0) {
						selectedContact = contactList.getContact(contactList.getSelectedIndex());
						// A message to a contact who is not online goes through a text box with
						// action 8, which the OK handler sends as a type-9 message.
						this.showInput("Name Binuse:", null, 320, TextField.ANY, 8);
						menuContext = 0;
					} else if (label.compareTo("Profaîl Nîshande") == 0) {
						String username = contactList.getContact(contactList.getSelectedIndex()).username;
						if(username == null){
							return;
						}
						this.showMessage("Profaîl Nîshande", this.getMenuContext(), "Deskewtinî Zanyarî...");
						this.serverConnection.requestUrl((byte) 2, username);
					} else if (label.compareTo("Zanyarî Nîshande") == 0) {
						selectedContact = contactList.getContact(contactList.getSelectedIndex());
						currentForm = new FormScreen("Zanyarî Peywendî", 9, null);
						// Fills only text fields (type 0) of the info form, matching each one to a
						// contact field by its label.
						for (int i = 0; i < currentForm.getFieldCount(); i++) {
							if (currentForm.getFieldType(i) == 0) {
								if (currentForm.getLabel(i).compareTo("Naw\u00ee Nishandan") == 0) {
									currentForm.setValue(i, selectedContact.displayName);
								} else if (currentForm.getLabel(i).compareTo("Naw\u00ee mig33") == 0 && selectedContact.username != null) {
									currentForm.setValue(i, selectedContact.username);
								} else if (currentForm.getLabel(i).compareTo("Jimarey Mobaîl") == 0) {
									currentForm.setValue(i, selectedContact.mobileNumber);
								} else if (currentForm.getLabel(i).compareTo("Naw\u00ee Bekarber\u00ee MSN") == 0) {
									currentForm.setValue(i, selectedContact.msnUsername);
								} else if (currentForm.getLabel(i).compareTo("Yahoo! ID") == 0) {
									currentForm.setValue(i, selectedContact.yahooId);
								} else if (currentForm.getLabel(i).compareTo("Naw\u00ee Bekarber\u00ee AIM") == 0) {
									currentForm.setValue(i, selectedContact.aimUsername);
								} else if (currentForm.getLabel(i).compareTo("Naw\u00ee Bekarber\u00ee Gtalk") == 0) {
									currentForm.setValue(i, selectedContact.gtalkUsername);
								}
							}
						}
						screenState = 9;
						setMenuContext(0);
						repaint();
						return;
					} else if (label.compareTo("çûne jûrewe") == 0) {
						this.showMessage("PeywendîKirdin", this.getMenuContext(), "PeywendîKirdin Be " + this.getServiceName());
						// Sign-in sends command 206 and sign-out command 302, with network code 2,
						// 4 or 3 for ids 85, 86 and 88, and 6 for any other id.
						this.serverConnection.sendImCommand((short) 206, loginServiceId == 85 ? 2 : loginServiceId == 86 ? 4 : loginServiceId == 88 ? 3 : 6, 1, showOffline);
					} else if (label.compareTo("çûne derewe") == 0) {
						this.showMessage("Peywendî Brîn", this.getMenuContext(), "Peywendî Brîn Le " + this.getServiceName());
						this.serverConnection.sendImCommand((short) 302, loginServiceId == 85 ? 2 : loginServiceId == 86 ? 4 : loginServiceId == 88 ? 3 : 6, -1, false);
					} else if (label.compareTo("Zîad/Amade Kirdinî IM") == 0) { // IMAccounts
						loginPhase = 2;
						// Without profile data it first requests command 905. With it, the setup
						// form for the current service opens prefilled from the field pairs 15/16,
						// 18/19, 24/25 or 21/22, and empty fields become "".
						if (profileRecord == null) {
							showMessage("Zanyarî IM", getMenuContext(), "Deskewtinî Zanyarî...");
							serverConnection.sendCommand((short) 905);
						} else {
							if (loginServiceId == 85) {
								currentForm = new FormScreen("MSN Damezrandin", 22, "MSN");
								currentForm.setCredentials(profileRecord.getString((short) 15) != null ? profileRecord.getString((short) 15) : "", profileRecord.getString((short) 16) != null ? profileRecord.getString((short) 16) : "");
							} else if (loginServiceId == 86) {
								currentForm = new FormScreen("Yahoo! Damezrandin", 22, "Yahoo!");
								currentForm.setCredentials(profileRecord.getString((short) 18) != null ? profileRecord.getString((short) 18) : "", profileRecord.getString((short) 19) != null ? profileRecord.getString((short) 19) : "");
							} else if (loginServiceId == 87) {
								currentForm = new FormScreen("Gtalk Damezrandin", 22, "Google Talk");
								currentForm.setCredentials(profileRecord.getString((short) 24) != null ? profileRecord.getString((short) 24) : "", profileRecord.getString((short) 25) != null ? profileRecord.getString((short) 25) : "");
							} else if (loginServiceId == 88) {
								currentForm = new FormScreen("AIM Damezrandin", 22, "AIM");
								currentForm.setCredentials(profileRecord.getString((short) 21) != null ? profileRecord.getString((short) 21) : "", profileRecord.getString((short) 22) != null ? profileRecord.getString((short) 22) : "");
							}
							screenState = 22;
							setMenuContext(0);
							repaint();
						}
					} else if (label.compareTo("Jûrekanî Chat Bikewe") == 0) {
						roomSearchName = null;
						roomList.removeAllElements();
						showMessage("Jûrekanî Chat", 0, "Deskewtin...");
						// The stored recent rooms travel with the first room-list request.
						serverConnection.searchRooms(null, -1, readRecentRooms());
					} else if (label.compareTo("Poste Bikewe") == 0) {
						startTransfer(postUrl, null, 48);
						repaint();
					} else if (label.compareTo("FirawanKirdin") == 0) {
						synchronized (contactList) {
							contactList.setExpanded(false, contactList.getSelectedIndex());
						}
						setMenuContext(0);
						repaint();
					} else if (label.compareTo("Kewtin") == 0) {
						contactList.setExpanded(true, contactList.getSelectedIndex());
						contactList.refresh(true);
						setMenuContext(0);
						repaint();
					} else if (label.compareTo("Peywendî Bisrewe") == 0) {
						// Action 21 makes OK send delete request 406 for this contact. The second
						// sentence of the text is added only when the contact has an IM identity.
						actionContext = 21;
						selectedContact = contactList.getContact(contactList.getSelectedIndex());
						inviteMenu = new Menu(this, 22, "Peywendî Bisrewe", getMenuContext());
						inviteMenu.setText("To Xerîke Desrîtewe \"" + selectedContact.displayName + "\" Le Lîstî Peywendîyekanit."
								+ (selectedContact.msnUsername == null && selectedContact.yahooId == null && selectedContact.aimUsername == null && selectedContact.gtalkUsername == null ? ""
								: "Eme Em Peywendîyet Le Ser IM Komputerekesht Desrêtewe."));
						setMenuContext(22);
						repaint();
					} else if (label.compareTo("Komel Bisrewe") == 0) {
						selectedGroup = contactList.getContact(contactList.getSelectedIndex());
						// Delete is offered only for an empty group that is not the last one.
						// Otherwise an error returns to the account menu.
						if (selectedGroup.contactCount == 0) {
							if(contactList.getGroups().size() > 1){
								actionContext = 22;
								inviteMenu = new Menu(this, 22, "Komel Bisrewe", getMenuContext());
								inviteMenu.setText("To Xerîke Desrîtewe Komelî \"" + selectedGroup.groupName + "\" Le Lîstî Peywendîyekanit.");
								setMenuContext(22);
							}else{
								showError("Debê Be Lay Kemî Komelêkit Hebê.", actionContext, "AgadarKirdinewe", 2, screenState, 21);
							}
						} else {
							showError("Komel Debê Betal Bê U Peywendî Sharawey Têda Nebêt.", actionContext, "AgadarKirdinewe", 2, screenState, 21);
						}
						repaint();
					} else if (label.compareTo("Derçûn") == 0) {
						showMessage("Logout", 0, "çûne derewe...");
						serverConnection.sendCommand((short) 300);
					} else if (label.compareTo("Derbarey mig33") == 0) {
						screenState = 1;
						setMenuContext(0);
						repaint();
					} else if (label.compareTo("Telefon Kirdin") == 0) {
						// An activated account opens the call form with the contact's number
						// filled in. Otherwise a notice with action 23 leads to the activation
						// form, and keepLogin makes that form's later button return to the contact
						// list.
						if (accountActivated) {
							boolean gotNumber = false;
							screenState = 17;
							setMenuContext(0);
							currentForm = new FormScreen("Telefon Kirdin", 17, null);
							Contact profileAccount = contactList.getContact(contactList.getSelectedIndex());
							for (int i = 0; i < currentForm.getFieldCount(); i++) {
								if (currentForm.getFieldType(i) == 0) {
									if (currentForm.getLabel(i) != null && currentForm.getLabel(i).equals("Jimarey Mebest")) {
										if (profileAccount.type == 1 && profileAccount.mobileNumber != null) {
											currentForm.setValue(i, profileAccount.mobileNumber);
											gotNumber = true;
										}
									} else if (currentForm.getLabel(i) != null && currentForm.getLabel(i).equals("Jimarey Bineret")) {
										currentForm.setValue(i, pendingNumber);
										if (gotNumber) {
											// jump to the first button
											while (currentForm.getFieldType(i) != 5) {
												i++;
											}
											currentForm.setSelectedIndex(i);
										}
									}
								}
							}
						} else {
							keepLogin = true;
							inviteMenu = new Menu(this, 22, "Zanyarî", getMenuContext());
							inviteMenu.setText("Debê Pêshtir Ekawnteket çalak Bikey.");
							setMenuContext(22);
							actionContext = 23;
						}
						repaint();
					} else if (label.compareTo("Peywendî ZîadKirdin") == 0) {
						screenState = 3;
						setMenuContext(0);
						repaint();
					} else if (label.compareTo("Hawrê BnghîshtKirdin") == 0) {
						screenState = 23;
						setMenuContext(0);
						repaint();
					} else if (label.compareTo("Elbumî Min") == 0) {
						if (myAlbumUrl == null) {
							showMessage("Elbumî Min", getMenuContext(), "Deskewtinî Zanyarî...");
							serverConnection.requestUrl((byte) 1, null);
						} else {
							startTransfer(myAlbumUrl, null, 48);
							repaint();
						}
					} else if (label.compareTo("Komelgaî mig33") == 0) {
						if (communityUrl == null) {
							showMessage("Komelgaî mig33", getMenuContext(), "Deskewtinî Zanyarî...");
							serverConnection.requestUrl((byte) 5, null);
						} else {
							startTransfer(communityUrl, null, 48);
							repaint();
						}
					} else if (label.compareTo("Komel ZîadKirdin") != 0 && label.compareTo("Nawnanewey Komel") != 0) {
						// SMS is two prompts: the message text (action 1), then the number (action
						// 2). Without an activated account the same activation notice as for calls
						// is shown.
						if (label.compareTo("SMS Nardin") == 0) {
							if (accountActivated) {
								actionContext = 1;
								selectedContact = null;
								selectedGroup = null;
								if (contactList.getContact(contactList.getSelectedIndex()).type == 1) {
									selectedContact = contactList.getContact(contactList.getSelectedIndex());
								}
								setMenuContext(0);
								showInput("Namey SMS:", "", 160, TextField.ANY, 1);
							} else {
								keepLogin = true;
								actionContext = 23;
								inviteMenu = new Menu(this, 22, "Zanyarî", getMenuContext());
								inviteMenu.setText("Debê Pêshtir Ekawnteket çalak Bikey.");
								setMenuContext(22);
								repaint();
							}
						} else if (label.compareTo("RêkXistin") == 0) {
							setMenuContext(3);
							settingsMenu.resetSelection();
							// Item 3 is refreshed to show the live connection mode each time
							// settings open.
							settingsMenu.setItem(3, -1, "Peywendî Esta.", (byte) 2, Main.connectionMode == Main.httpMode ? "HTTP" : "TCP", -1, null);
							repaint();
						} else if (label.compareTo("Gwastinewe Bo Komel") == 0) {
							selectedContact = contactList.getContact(contactList.getSelectedIndex());
							// The group picker returns to the contact menu. Its doneCommand moves
							// selectedContact to the chosen group.
							buildContactMenu("ZîadKe Bo Komel", this.getMenuContext());
							this.setMenuContext(8);
							repaint();
						} else if (label.compareTo("Barî Amadebûn") == 0) {
							dynamicMenu = new Menu(this, 9, "Amadebûn", 0);
							dynamicMenu.addItem(8, "Leser Xet", (byte) 1, null, 1);
							dynamicMenu.addItem(9, "Amade Nebûn", (byte) 1, null, 4);
							dynamicMenu.addItem(10, "Serqal", (byte) 1, null, 3);
							dynamicMenu.addItem(11, "Sharawe Derkewtin", (byte) 1, null, 99);
							this.setMenuContext(9);
							repaint();
						} else if (label.compareTo("IM y tir") == 0) {
							buildImMenu();
							repaint();
						} else if (label.compareTo("Wishey Nihênî Helgirtin") == 0) {
							// Each toggle flips the stored 0/1 value and reads it back for the
							// label, so the label always shows what was actually stored.
							writeIntSetting(1, readIntSetting(1) == 1 ? 0 : 1);
							settingsMenu.setItem(0, -1, "Wishey Nihênî Helgirtin", (byte) 1, readIntSetting(1) == 1 ? "ON" : "OFF", -1, null);
							setMenuContext(3);
							repaint();
						} else if (label.compareTo("Deng") == 0) {
							writeIntSetting(2, readIntSetting(2) == 1 ? 0 : 1);
							settingsMenu.setItem(1, -1, "Deng", (byte) 1, readIntSetting(2) == 1 ? "ON" : "OFF", -1, null);
							setMenuContext(3);
							repaint();
						} else if (label.compareTo("Emoticons") == 0) {
							emoticonsEnabled = emoticonsEnabled == 1 ? 0 : 1;
							writeIntSetting(11, emoticonsEnabled);
							settingsMenu.setItem(4, -1, "Emoticons", (byte) 1, emoticonsEnabled == 1 ? "ON" : "OFF", -1, null);
							setMenuContext(3);
							repaint();
						} else if (label.compareTo("Srînewey Cache") == 0) {
							showMessage("Srînewey Cache", this.getMenuContext(), "Be Encam Geyandin...");
							// The cache is cleared on the worker thread. run() stops the progress
							// dialog and reopens settings when it finishes.
							clearCachePending = true;
							repaint();
						} else if (label.compareTo("Jimêryarî Min") == 0) {
							if (myAccountUrl == null) {
								showMessage("Jimêryarî Min", this.getMenuContext(), "Deskewtinî Zanyarî...");
								serverConnection.requestUrl((byte) 4, null);
							} else {
								startTransfer(myAccountUrl, null, 48);
								repaint();
							}
						} else if (label.compareTo("Profaîly Min") == 0) {
							if (myProfileUrl == null) {
								showMessage("Profaîly Min", this.getMenuContext(), "Deskewtinî Zanyarî...");
								serverConnection.requestUrl((byte) 3, null);
							} else {
								startTransfer(myProfileUrl, null, 48);
								repaint();
							}
						} else if (label.compareTo("IM Srînewe") == 0) {
							actionContext = 30;
							// Return context 24 brings the per-service menu back, and action 30
							// makes OK clear that service's stored credentials.
							inviteMenu = new Menu(this, 22, "IM Srînewe", 24);
							inviteMenu.setText("Srînewey " + this.getServiceName() + " IM Desrêtewe Hemû " + this.getServiceName() + " Peywendîyekan U Zanyarîyekanî çune Jûrewe Bo Ew Peyambere.");
							setMenuContext(22);
							repaint();
						} else if (label.compareTo("Bekarbere RêLêGîrawekan") == 0) {
							showMessage("Bekarbere RêLêGîrawekan", getMenuContext(), "Deskewtin...");
							this.serverConnection.requestBlockedUsers();
						} else if (label.compareTo("Wênegir RêkXistin") == 0 || label.compareTo("Wênegir Taqîkirdinewe") == 0) {
							// The retest item resets flag 9 so that sizes are tested again. The
							// progress text is retryCount × 10, starting at 10% and reaching 90%
							// before the camera menu appears.
							if (label.compareTo("Wênegir Taqîkirdinewe") == 0) {
								writeIntSetting(9, 0);
							}
							retryCount = 1;
							if (readIntSetting(9) == 0) {
								// the camera sizes are tested by run()
								retrying = true;
								dynamicMenu = new Menu(this, 40, "Wênegir RêkXistin", 3);
								dynamicMenu.setText("Tkaye çawerê be.. " + (retryCount * 10) + "%");
								setMenuContext(40);
								// Wakes run() from its idle wait so the size test starts at once.
								synchronized (this) {
									try {
										this.notify();
									} catch (Exception e) {
									}
								}
							} else {
								buildCameraMenu();
								repaint();
							}
						}
					} else {
						// Adding a group uses action 0. Renaming uses action 10 and remembers the
						// selected group for renameGroup.
						if(label.compareTo("Komel ZîadKirdin") == 0){
							actionContext = 0;
						}else if(label.compareTo("Nawnanewey Komel") == 0){
							actionContext = 10;
							selectedGroup = contactList.getContact(contactList.getSelectedIndex());
						}
						setMenuContext(0);
						showInput(label.equals("Komel ZîadKirdin") ? "Nawî Komel" : "Nawî Komelêkî Nwê", "", 320, TextField.ANY, actionContext);
					}
				}
			} else {
				pageViewer.confirmInput();
				awaitingSend = false;
				repaint();
			}
		} else if (command == enterCommand) {
			// The chat text box gets send, return and emoticon commands, and the name-insert
			// command only for group and room chats. Action 7 makes send post the text to the
			// active chat.
			actionContext = 7;
			this.setMenuContext(0);
			inputBox = new TextBox("", "", 320, TextField.ANY);
			inputBox.addCommand(sendCommand);
			inputBox.addCommand(returnCommand);
			inputBox.addCommand(emoticonNameCommand);
			if (this.chatTabs.getChat(this.chatTabs.getActiveIndex()).getChatType() == 2 || this.chatTabs.getChat(this.chatTabs.getActiveIndex()).getChatType() == 3) {
				inputBox.addCommand(insertNameCommand);
			}
			inputBox.setCommandListener(this);
			inputBox.setTitle("Name Binuse:");
			display.setCurrent(inputBox);
			defaultCommand = sendCommand;
		} else if (command != okCommand && command != sendCommand) {
			if (command == doneCommand) {
				// doneCommand confirms the group picker. The chosen group id goes to addContact,
				// moveContact or acceptContact depending on the screen.
				if (screenState == 3) {
					if (currentForm.getLabel(currentForm.getSelectedIndex()).equals("Jimarey Mobaîl")) {
						showMessage("Peywendî ZîadKirdin", 8, "Be Encam Geyandin...");
						serverConnection.addContact(inputBox.getString(), lastTypedName, null, null, null, null, null, groupMenu.getItemId(groupMenu.getSelectedIndex()), false);
					}
				} else if (screenState == 10) {
					showMessage("Gwastinewe Bo Komel", 8, "Be Encam Geyandin...");
					serverConnection.moveContact(selectedContact.id, groupMenu.getItemId(groupMenu.getSelectedIndex()));
				} else if (screenState == 4) {
					showMessage("Peywendî ZîadKirdin", 0, "Be Encam Geyandin...");
					serverConnection.addContact(null, null, lastTypedName, null, null, null, null, groupMenu.getItemId(groupMenu.getSelectedIndex()), keepLogin);
				} else if (screenState == 8) {
					String[] pair = (String[]) pendingResults.firstElement();
					showMessage("Peywendî QibulKe", 0, "Be Encam Geyandin...");
					serverConnection.acceptContact(pair[0], keepLogin, allowMobile, groupMenu.getItemId(groupMenu.getSelectedIndex()));
				}
			} else if (command == finishCommand) {
				// Editing a form field. Text fields (types 0 and 1) open a text box, check boxes
				// (type 6) toggle in place, and other field types are ignored here. Passwords are
				// masked everywhere except registration.
				actionContext = 50;
				switch (screenState) {
				case 4:
				case 9:
				case 15:
				case 22:
				case 30:
					if (currentForm.getFieldType(currentForm.getSelectedIndex()) != 0 && currentForm.getFieldType(currentForm.getSelectedIndex()) != 1) {
						// field type 6 is a check box
						if (currentForm.getFieldType(currentForm.getSelectedIndex()) == 6) {
							currentForm.setChecked(currentForm.getSelectedIndex(), !currentForm.isChecked(currentForm.getSelectedIndex()));
							repaint();
						}
						break;
					}
					if (screenState == 9) {
						actionContext = 11;
					} else if (screenState == 15) {
						actionContext = 9;
					} else if (screenState == 22) {
						actionContext = 25;
					}
					showInput(currentForm.getLabel(currentForm.getSelectedIndex()), currentForm.getValue(currentForm.getSelectedIndex()) != null ? currentForm.getValue(currentForm.getSelectedIndex()) : "", 320,
							currentForm.getLabel(currentForm.getSelectedIndex()).equals("Jimarey Mobaîl") ? TextField.PHONENUMBER
							: currentForm.getLabel(currentForm.getSelectedIndex()).equals("Password") && screenState != 30 ? TextField.PASSWORD : TextField.ANY, actionContext);
					break;
				case 8:
					alertForm.setChecked(alertForm.getSelectedIndex(), !alertForm.isChecked(alertForm.getSelectedIndex()));
					repaint();
					break;
				default: {
					// Other forms pick input constraints and actions per screen: phone numbers for
					// call, resend-code and forgot-details, and numeric input for the server
					// form's Port.
					actionContext = 27;
					int constraints = TextField.ANY;
					if (screenState == 23) {
						if (currentForm.getLabel(currentForm.getSelectedIndex()).equals("Jimarey Mobaîl")) {
							constraints = TextField.PHONENUMBER;
						}
					} else if (screenState == 17) {
						actionContext = 6;
						constraints = TextField.PHONENUMBER;
					} else if (screenState == 40) {
						actionContext = 15;
						constraints = TextField.PHONENUMBER;
					} else if (screenState == 14) {
						actionContext = 24;
						constraints = TextField.PHONENUMBER;
					} else if (screenState == 13 && currentForm.getLabel(currentForm.getSelectedIndex()).equals("Port")) {
						constraints = TextField.NUMERIC;
					}
					showInput(currentForm.getLabel(currentForm.getSelectedIndex()), currentForm.getValue(currentForm.getSelectedIndex()) != null ? currentForm.getValue(currentForm.getSelectedIndex()) : "", 320, constraints, actionContext);
					break;
				}
				}
			} else if (command == exitCommand) {
				// Before login (states 15, 42 and 49) exit quits the MIDlet. After login it logs
				// out with command 300 first.
				if (screenState != 15 && screenState != 42 && screenState != 49) {
					showMessage("Logout", 0, "çûne derewe...");
					serverConnection.sendCommand((short) 300);
				} else {
					midlet.quit();
				}
			}
		} else if (this.getMenuContext() > 0) {
			// OK on an open overlay runs the action that actionContext names.
			switch (actionContext){
				case 12:
				case 16:
					setMenuContext(0);
					if (actionContext == 12) {
						screenState = 15;
					}
					break;
				case 14:
					loginNotice = null;						
					setMenuContext(0);
					actionContext = 0;
					handleLoginStep(3);
					break;
				case 15:
					if(hasInput()){
						trimNullChar();
						showMessage("Resend Code", 0, "DawaKirdinî Hêmaî Authentication...");
						serverConnection.sendRequest((short) 205, inputBox.getString());
					}
					return;
				case 18:
					// Without keepLogin the login steps resume at step 1. With it, the flag is
					// cleared and the contact list returns.
					if (!keepLogin) {
						handleLoginStep(1);
						break;
					}
					keepLogin = false;
					screenState = 10;
					setMenuContext(0);
					break;
				case 19:
					setMenuContext(3);
					break;
				case 20:
					setMenuContext(0);
					handleLoginStep(1);
					break;
				case 21:
					showMessage("Peywendî Bisrewe", 0, "Be Encam Geyandin...");
					serverConnection.sendIdRequest((short) 406, selectedContact.id);
					return;
				case 22:
					showMessage("Komel Bisrewe", 0, "Be Encam Geyandin...");
					serverConnection.sendIdRequest((short) 409, selectedGroup.groupId);
					return;
				case 23:
					screenState = 41;
					setMenuContext(0);
					break;
				case 29:
					showMessage("Telefon Kirdin", 0, "DawaKirdinî Tel Bo Kirdinewe...");
					serverConnection.makeCall(lastTypedName, lastTypedPhone, 0);
					break;
				case 30:
					// Removal writes empty credential fields for the current service into the
					// profile record and sends the IM settings.
					loginPhase = 3;
					if(profileRecord == null){
						profileRecord = new Packet((short)906);
					}
					if(loginServiceId == 85){
						showMessage("IM Srînewe", this.getMenuContext(), "MSN Srînewe...");
						profileRecord.addField(new Field((short)15, ""));
						profileRecord.addField(new Field((short)16, ""));
					}else if(loginServiceId == 86){
						showMessage("IM Srînewe", this.getMenuContext(), "YAHOO Srînewe...");
						profileRecord.addField(new Field((short)18, ""));
						profileRecord.addField(new Field((short)19, ""));
					}else if(loginServiceId == 88){
						showMessage("IM Srînewe", this.getMenuContext(), "AIM Srînewe...");
						profileRecord.addField(new Field((short)21, ""));
						profileRecord.addField(new Field((short)22, ""));
					}else if(loginServiceId == 87){ 
						showMessage("IM Srînewe", this.getMenuContext(), "GTalk Srînewe...");
						profileRecord.addField(new Field((short)24, ""));
						profileRecord.addField(new Field((short)25, ""));
					}
					serverConnection.sendImSettings();
					break;
				case 35:
					showMessage("RêBigre Le Bekarber", 29, "Be Encam Geyandin...");
					serverConnection.setBlocked(chatTabs.getChat(chatTabs.getActiveIndex()).getUsername(), true);
					break;
				case 38:
					if (hasInput()) {
						// The typed name is lowercased both for the new Contact and for its field
						// 57 before the private chat opens.
						pendingRecord = new Contact(inputBox.getString().toLowerCase(), 1, 1, 0);
						pendingRecord.setField(57, inputBox.getString().toLowerCase());
						chatTabs.openChat(pendingRecord, 1, 1);
						display.setCurrent(this);
					}
					break;
				case 43:
					setMenuContext(infoMenu.getReturnContext());
					break;
				case 46:
					// Closes the overlay, then runs okCommand again so the screen underneath
					// handles it.
					setMenuContext(0);
					commandAction(okCommand, this);
					break;
				default:
					break;
			}
			repaint();
		} else if (display.getCurrent() == inputBox) {
			// OK in the text box runs the step that actionContext names. Cases that return leave
			// the box showing, either for the next prompt or for the progress dialog that
			// showMessage makes current.
			switch (actionContext) {
			case 0: // New group
			case 8: // Message
			case 10: // Rename group
				if (hasInput()) {
					if (actionContext == 0) {
						this.showMessage("Komel ZîadKirdin", 0, "Be Encam Geyandin...");
						this.serverConnection.addGroup(inputBox.getString());
					} else if (actionContext == 10) {
						this.showMessage("Nwêkirdinewe", 0, "Be Encam Geyandin...");
						this.serverConnection.renameGroup(inputBox.getString(), selectedGroup.groupId);
					} else if (actionContext == 8) {
						showMessage("Name Nardin", 0, "Be Encam Geyandin...");
						serverConnection.sendMessage((short) 9, selectedContact.username, selectedContact.id, inputBox.getString(), null, (short) 1);
					}
				}
				return;
			case 1:
				lastTypedName = inputBox.getString();
				showInput("Mobile Number", selectedContact != null && selectedContact.mobileNumber != null ? selectedContact.mobileNumber : "", 320, TextField.PHONENUMBER, 2);
				return;
			case 2:
				if (hasInput()) {
					this.trimNullChar();
					this.showMessage("SMS", 0, "Nardinî SMS...");
					this.serverConnection.sendMessage((short) 2, inputBox.getString(), -1, lastTypedName, null, (short) 1);
				}
				return;
			case 4:
				if (hasInput()) {
					this.trimNullChar();
					lastTypedName = inputBox.getString();
					this.showInput("Naw\u00ee Nishandan", "", 320, TextField.ANY, 5);
				}
				return;
			case 5:
				// With more than one group, the picker opens and doneCommand finishes the add.
				// Otherwise the contact goes straight into the first group.
				if (buildContactMenu("ZîadKe Bo Komel", getMenuContext()) > 1) {
					setMenuContext(8);
					break;
				}
				showMessage("Peywendî ZîadKirdin", 0, "Be Encam Geyandin...");
				serverConnection.addContact(inputBox.getString(), lastTypedName, null, null, null, null, null, groupMenu.getItemId(0), false);
				return;
			case 6:
			case 9:
			case 11:
			case 15:
			case 24:
			case 25:
			case 27:
				// Typed values are written back into the selected form field. A box titled
				// "Username" stores the text lowercased.
				if(inputBox.getTitle().equals("Username")){
					currentForm.setValue(currentForm.getSelectedIndex(), inputBox.getString().toLowerCase()); 
					break;
				}
				trimNullChar();
				currentForm.setValue(currentForm.getSelectedIndex(), inputBox.getString());
				break;
			case 7: {
				String inputString = inputBox.getString().trim();
				if (inputString.length() > 0) {
					synchronized (chatTabs) {
						currentChat = chatTabs.getChat(chatTabs.getActiveIndex());
						// commands starting with "/" are not echoed locally
						if (!inputString.startsWith("/")) {
							currentChat.addMessage(0, ServerConnection.credentials[0], inputString, emoticonPicker.parse(inputString), (short) 1);
						}
						// Messages go to the room when the chat has a room name, otherwise to the
						// contact id, otherwise to the bare username. Empty or blank input returns
						// and keeps the box open.
						if (currentChat.getRoomName() != null) {
							serverConnection.sendRoomMessage((short) currentChat.getImType(), currentChat.getRoomName(), inputString, currentChat.getChatType(), null, (short) 1);
						} else if (currentChat.getContactId() != -1) {
							serverConnection.sendMessage((short) currentChat.getImType(), currentChat.getImUsername(), currentChat.getContactId(), inputString, null, (short) 1);
						} else if (currentChat.getUsername() != null) {
							serverConnection.sendMessage((short) currentChat.getImType(), currentChat.getUsername(), -1, inputString, null, (short) 1);
						}
					}
					screenState = 6;
					break;
				}
				return;
			}
			case 13:
				if (hasInput()) {
					this.showMessage("Authenticate Account", 0, "Be Encam Geyandin...");
					this.serverConnection.sendRequest((short) 204, inputBox.getString());
				}
				break;
			case 31:
				if (hasInput()) {
					this.showMessage("Peywendî ZîadKirdin", 0, "Be Encam Geyandin...");
					// The selected form label decides which IM identity slot of addContact
					// receives the trimmed name.
					if (currentForm.getLabel(currentForm.getSelectedIndex()).equals("MSN")) {
						serverConnection.addContact(null, null, null, null, inputBox.getString().trim(), null, null, -1, false);
					} else if (currentForm.getLabel(currentForm.getSelectedIndex()).equals("Yahoo!")) {
						serverConnection.addContact(null, null, null, null, null, inputBox.getString().trim(), null, -1, false);
					} else if (currentForm.getLabel(currentForm.getSelectedIndex()).equals("Google Talk")) {
						serverConnection.addContact(null, null, null, null, null, null, inputBox.getString().trim(), -1, false);
					} else if (currentForm.getLabel(currentForm.getSelectedIndex()).equals("AIM")) {
						serverConnection.addContact(null, null, null, inputBox.getString().trim(), null, null, null, -1, false);
					}
				}
				return;
			case 47:
				pageViewer.setInputText(inputBox.getString());
				break;
			case 50:
				// Action 50 lowercases only the two username fields and keeps other values as
				// typed.
				if(!currentForm.getLabel(currentForm.getSelectedIndex()).equals("Naw\u00ee mig33") && !currentForm.getLabel(currentForm.getSelectedIndex()).equals("Recipient username")){
					currentForm.setValue(currentForm.getSelectedIndex(), inputBox.getString());
					break;
				}
				currentForm.setValue(currentForm.getSelectedIndex(), inputBox.getString().toLowerCase());
				break;
			default:
				break;
			}
			display.setCurrent(this);
			repaint();
		} else {
			// OK with no overlay and the canvas current acts on the selected item of the form or
			// screen.
			switch (screenState) {
			case 3: // Forms
			case 4:
			case 9:
			case 11:
			case 13:
			case 14:
			case 15:
			case 17:
			case 22:
			case 23:
			case 30:
			case 34:
			case 40:
			case 41:
				// The error menu is created before validation so each failed field can set its
				// text. It is shown through setMenuContext(21) only if validation fails.
				errorMenu = new Menu(this, 21, "Hele", 0);
				// The help topic sent is 4 for call, 5 for registration, 2 for create room and 1
				// for room search.
				if (currentForm.getLabel(currentForm.getSelectedIndex()).compareTo("Yarmetî?") == 0) {
					if (screenState == 17) {
						showMessage("Telefon Kirdin", 0, "Deskewtinî Yarmetî...");
						serverConnection.requestHelp(4);
					}else if (screenState == 30) {
						showMessage("Registration", 0, "Deskewtinî Yarmetî...");
						serverConnection.requestHelp(5);
					}else if (screenState == 11) {
						showMessage("Jûr DrustKirdin", 0, "Deskewtinî Yarmetî...");
						serverConnection.requestHelp(2);
					}else if (screenState == 34) {
						showMessage("Jûr Geran", 0, "Deskewtinî Yarmetî...");
						serverConnection.requestHelp(1);
					}
				} else if (currentForm.getLabel(currentForm.getSelectedIndex()).equals("mig33")) { 
					screenState = 4;
				} else {
					if (currentForm.getLabel(currentForm.getSelectedIndex()).equals("Jimarey Mobaîl") && currentForm.getFieldType(currentForm.getSelectedIndex()) == 5){
						this.showInput("Mobile Number", "", 320, TextField.PHONENUMBER, 4);
						return;
					}
					if (currentForm.getLabel(currentForm.getSelectedIndex()).equals("MSN")) {
						this.showInput("Naw\u00ee Bekarber\u00ee MSN", "", 320, TextField.ANY, 31);
						return;
					}
					if (currentForm.getLabel(currentForm.getSelectedIndex()).equals("AIM")) {
						this.showInput("Naw\u00ee Bekarber\u00ee AIM", "", 320, TextField.ANY, 31);
						return;
					}
					if (currentForm.getLabel(currentForm.getSelectedIndex()).equals("Google Talk")) {
						this.showInput("Naw\u00ee Bekarber\u00ee Gtalk", "", 320, TextField.ANY, 31);
						return;
					}
					if (currentForm.getLabel(currentForm.getSelectedIndex()).equals("Yahoo!") && screenState == 3) {
						this.showInput("Yahoo! ID", "", 320, TextField.ANY, 31);
						return;
					}
					if (currentForm.getLabel(currentForm.getSelectedIndex()).equals("Corî Peywendî")) {
						isCorporate = true;
						screenState = 42;
						repaint();
						return;
					}
					if (currentForm.getLabel(currentForm.getSelectedIndex()).equals("Hêma Binuse")) {
						showInput("Enter Code", "", 320, TextField.NUMERIC, 13);
						return;
					}
					if (currentForm.getLabel(currentForm.getSelectedIndex()).equals("Dûbare Hêma Nardinewe")) {
						screenState = 40;
					} else if (currentForm.getLabel(currentForm.getSelectedIndex()).equals("Dwayî BîrmXewe")) {
						if (!keepLogin) {
							handleLoginStep(2);
						} else {
							keepLogin = false;
							screenState = 10;
						}
					} else if (currentForm.getLabel(currentForm.getSelectedIndex()).equals("Forgot Details")) {
						screenState = 14;
					} else if (!currentForm.getLabel(currentForm.getSelectedIndex()).equals("Register")) {
						// collect and validate the form fields
						formValid = true;
						rememberMobile = false;
						regUsername = null;
						regPassword = null;
						regMobile = null;
						regContactName = null;
						regContactInfo = null;
						regRoomName = null;
						regNickname = null;
						regLastName = null;
						regMsnId = null;
						regAimId = null;
						regYahooId = null;
						regGtalkId = null;
						regServer = null;
						regPort = null;
						currentFieldName = null;
						currentFieldValue = null;
						currentFieldFilled = false;
						for (int i = 0; i < currentForm.getFieldCount(); i++) {
							currentFieldName = currentForm.getLabel(i);
							currentFieldValue = currentForm.getValue(i);
							currentFieldFilled = currentFieldValue != null && currentFieldValue.length() > 0;
							if (currentForm.getFieldType(i) == 0) {
								if (currentFieldName.equals("Username") || currentFieldName.equals("Recipient username")) {
									if (!currentFieldFilled) {
										formValid = false;
										errorMenu.updateText(currentFieldName + " Dawakrawe.");
										break;
									}
									regUsername = currentForm.getValue(i);
									// On the login form the username also lands in regNickname,
									// which is what login() receives.
									if(screenState == 15){
										regNickname = currentFieldValue;
									}
								} else if (currentFieldName.equals("Naw\u00ee Nishandan") || currentFieldName.equals("Naw\u00ee Xot")) {
									if (!currentFieldFilled) {
										formValid = false;
										errorMenu.updateText(currentFieldName + " Dawakrawe.");
										break;
									}
									regLastName = currentFieldValue;
								} else if (currentFieldName.equals("Naw\u00ee mig33")) {
									// The nickname and mobile fields are optional only on the
									// contact info form (9). Any other form stops at the first
									// empty one.
									if (currentFieldFilled) {
										regNickname = currentFieldValue;
									} else if(screenState != 9) {
										formValid = false;
										errorMenu.updateText(currentFieldName + " Dawakrawe.");
										break;
									}
								} else if (currentFieldName.equals("Naw\u00ee Bekarber\u00ee MSN")) {
									if (currentFieldFilled) {
										regMsnId = currentFieldValue;
									}
								} else if(currentFieldName.equals("Naw\u00ee Bekarber\u00ee AIM")){
									if (currentFieldFilled) {
										regAimId = currentFieldValue;
									}
								} else if(currentFieldName.equals("Naw\u00ee Bekarber\u00ee Gtalk")){
									if (currentFieldFilled) {
										regGtalkId = currentFieldValue;
									}
								} else if (currentFieldName.equals("Yahoo! ID")) {
									if (currentFieldFilled) {
										regYahooId = currentFieldValue;
									}
								} else if (currentFieldName.equals("Password")) {
									if (!currentFieldFilled) {
										formValid = false;
										errorMenu.updateText(currentFieldName + " Dawakrawe.");
										break;
									}
									regPassword = currentFieldValue;
								} else if (currentFieldName.equals("Jimarey Mobaîl")) {
									if (currentFieldFilled) {
										regMobile = currentFieldValue;
									} else if(screenState != 9) {
										formValid = false;
										errorMenu.updateText(currentFieldName + " Dawakrawe.");
										break;
									}
								} else if (currentFieldName.equals("Jimarey Mebest")) {
									if (!currentFieldFilled) {
										formValid = false;
										errorMenu.updateText(currentFieldName + " Dawakrawe.");
										break;
									}
									regContactName = currentFieldValue;
								} else if (currentFieldName.equals("Jimarey Bineret")) {
									if (!currentFieldFilled) {
										formValid = false;
										errorMenu.updateText(currentFieldName + " Dawakrawe.");
										break;
									}
									regContactInfo = currentFieldValue;
								} else if (currentFieldName.equals("Naw\u00ee J\u00fbr") || currentFieldName.equals("New room name")) {
									if (!currentFieldFilled) {
										formValid = false;
										errorMenu.updateText(currentFieldName + " Dawakrawe.");
										break;
									}
									regRoomName = currentFieldValue;
								} else if (currentFieldName.equals("Server")) {
									if (!currentFieldFilled) {
										formValid = false;
										errorMenu.updateText(currentFieldName + " Dawakrawe.");
										break;
									}
									regServer = currentFieldValue;
								} else if (currentFieldName.equals("Port")) {
									if (!currentFieldFilled) {
										formValid = false;
										errorMenu.updateText(currentFieldName + " Dawakrawe.");
										break;
									}
									regPort = currentFieldValue;
								}
							} else if (currentForm.getFieldType(i) == 1) {
								if (currentFieldName.equals("Password")) {
									if (!currentFieldFilled) {
										formValid = false;
										errorMenu.updateText(currentFieldName + " Dawakrawe.");
										break;
									}
									regPassword = currentFieldValue;
									if(screenState == 15){
										regPassword = currentFieldValue.toString();
									}
								}
							} else if (currentForm.getFieldType(i) == 6) {
								// Check boxes are keyed by their value. "TC" must be checked,
								// while the others are written to settings at once, so they are
								// saved even if a later field fails validation.
								if(currentForm.getValue(i).equals("TC")){
									if (!currentForm.isChecked(i)) {
										formValid = false;
										errorMenu.updateText("Pêwîste Be Mercekan Razî Bît.");
										break;
									}	
								}else if(currentForm.getValue(i).equals("BeshdarîKirdinî Mobaîl")){
									rememberMobile = currentForm.isChecked(i);
								}else if(currentForm.getValue(i).equals("Wishey Nihênî Helgirtin")){
									writeIntSetting(1, currentForm.isChecked(i) ? 1 : 0);
									settingsMenu.setItem(0, -1, "Wishey Nihênî Helgirtin", (byte) 1, readIntSetting(1) == 1 ? "ON" : "OFF", -1, null);
								}else if(currentForm.getValue(i).equals("Sign in as Invisible")){
									writeIntSetting(13, currentForm.isChecked(i) ? 1 : 0);
								}else{
									int item;
									if (currentForm.getLabel(i).equals("MSN")) {
										item = 4;
									} else if (currentForm.getLabel(i).equals("Yahoo!")) {
										item = 5;
									} else if (currentForm.getLabel(i).equals("AIM")) {
										item = 7;
									} else if (currentForm.getLabel(i).equals("Google Talk")) {
										item = 3;
									} else {
										// Any check box not matched above is stored as setting 6,
										// and only the one keyed "Nîshandanî Amade Nebwan" also
										// updates showOffline.
										item = 6;
									}
									writeIntSetting(item, currentForm.isChecked(i) ? 1 : 0);
									if (currentForm.getValue(i).equals("Nîshandanî Amade Nebwan")) {
										showOffline = currentForm.isChecked(i);
									}
								}
							}
						}
						// Only a fully valid form reaches here, and the request sent depends on
						// which form it was.
						if (formValid) {
							switch (screenState) {
							case 4:
								lastTypedName = regNickname;
								keepLogin = rememberMobile;
								if (buildContactMenu("ZîadKe Bo Komel", getMenuContext()) > 1) {
									setMenuContext(8);
									repaint();
									break;
								}
								showMessage("Peywendî ZîadKirdin", 0, "Be Encam Geyandin...");
								serverConnection.addContact(null, null, regNickname, null, null, null, null, groupMenu.getItemId(0), rememberMobile);
								break;
							case 9: //Edit Info
								showMessage("Nwêkirdinewey Zanyarîyekan", 0, "Be Encam Geyandin...");
								serverConnection.updateContact(regLastName, regMobile, regNickname, regMsnId, regYahooId, regAimId, regGtalkId, selectedContact.id, selectedContact.groupId);
								break;
							case 11:
								showMessage("Jûr DrustKirdin", 0, "Be Encam Geyandin...");
								serverConnection.sendRequest((short) 705, regRoomName);
								break;
							case 13:
								// A custom server switches to TCP, takes the entered host and
								// port, and pings with command 2 to test them.
								Main.connectionMode = Main.tcpMode;
								ServerConfig.host = regServer;
								ServerConfig.port = regPort;
								showMessage("Ping", 0, "TaqîKirdinewey Peywendî...");
								serverConnection.sendCommand((short) 2);
								break;
							case 14:
								showMessage("Forgot Details", 0, "DawaKirdinî Zanyarî...");
								serverConnection.requestDetails(regMobile);
								break;
							case 15:
								showMessage("Login", 0, "PeywendîKirdin...");
								serverConnection.login(regNickname, regPassword);
								break;
							case 17:
								showMessage("Telefon Kirdin", 0, "Deskewtinî Zanyarî...");
								serverConnection.makeCall(regContactInfo, regContactName, 1);
								break;
							case 22:
								// The credentials for the current service go into the profile
								// record's field pair, with a zero byte as the third field, before
								// sendImSettings.
								if(profileRecord == null){
									profileRecord = new Packet((short)906);
								}
								if(loginServiceId == 85){
									showMessage("MSN Damezrandin", this.getMenuContext(), "Be Encam Geyandin...");
									profileRecord.addField(new Field((short)15, regUsername));
									profileRecord.addField(new Field((short)16, regPassword));
									profileRecord.addField(new Field((short)17, (byte)0));
								}else if(loginServiceId == 86){
									showMessage("Yahoo! Damezrandin", this.getMenuContext(), "Be Encam Geyandin...");
									profileRecord.addField(new Field((short)18, regUsername));
									profileRecord.addField(new Field((short)19, regPassword));
									profileRecord.addField(new Field((short)20, (byte)0));
								}else if(loginServiceId == 87){
									showMessage("Gtalk Damezrandin", this.getMenuContext(), "Be Encam Geyandin...");
									profileRecord.addField(new Field((short)24, regUsername));
									profileRecord.addField(new Field((short)25, regPassword));
									profileRecord.addField(new Field((short)26, (byte)0));
								}else if(loginServiceId == 88){
									showMessage("AIM Damezrandin", this.getMenuContext(), "Be Encam Geyandin...");
									profileRecord.addField(new Field((short)21, regUsername));
									profileRecord.addField(new Field((short)22, regPassword));
									profileRecord.addField(new Field((short)23, (byte)0));
								}
								serverConnection.sendImSettings();
								break;
							case 23:
								showMessage("Hawrê BnghîshtKirdin", 0, "Be Encam Geyandin...");
								this.serverConnection.inviteFriend(regMobile, regLastName);
								break;
							case 30: //Registration
								showMessage("Registration", 0, "TomarKirdinî Bekarber...");
								serverConnection.register(regUsername, regPassword, regMobile);
								break;
							case 34:
								dynamicMenu = null;
								roomSearchName = regRoomName;
								showMessage("Jûr Geran", 0, "Deskewtinî Zanyarî...");
								serverConnection.searchRooms(regRoomName, -1, null);
								break;
							case 40: //Resend Code
								showMessage("Resend Code", 0, "Be Encam Geyandin...");
								serverConnection.sendRequest((short) 205, regMobile);
								break;
							default:
								break;
							}
						} else {
							this.setMenuContext(21);
						}						
					} else {
						// The "Register" button opens the registration form.
						screenState = 30;
					}
				}
				repaint();
				break;
			case 8:
				// Accept reads the two check boxes into keepLogin and allowMobile, then opens the
				// group picker or accepts straight into the first group. Reject sends request 414,
				// and the view button opens the pair's URL.
				if (alertForm.getLabel(alertForm.getSelectedIndex()).equals("R\u00ea Bide")) {
					keepLogin = true;
					allowMobile = true;
					for (int i = 0; i < alertForm.getFieldCount(); i++) {
						if (alertForm.getFieldType(i) == 6) {
							if (alertForm.getValue(i).equals("ZîadKe Bo Lîstî Peywendîyekan")) {
								if (!alertForm.isChecked(i)) {
									keepLogin = false;
								}
							} else if (alertForm.getValue(i).equals("BeshdarîKirdinî Mobaîl") && !alertForm.isChecked(i)) {
								allowMobile = false;
							}
						}
					}
					if (buildContactMenu("ZîadKe Bo Komel", this.getMenuContext()) > 1) {
						setMenuContext(8);
						display.setCurrent(this);
						repaint();
						break;
					}
					showMessage("Peywendî QibulKe", 0, "Be Encam Geyandin...");
					synchronized (pendingResults) {
						pendingPair = (String[]) pendingResults.firstElement();
						serverConnection.acceptContact(pendingPair[0], keepLogin, allowMobile, this.groupMenu.getItemId(0));
					}
				} else if (alertForm.getLabel(alertForm.getSelectedIndex()).equals("Ret Kirdinewe")) {
					showMessage("Peywendî DawaKirdin", 0, "Be Encam Geyandin...");
					synchronized (pendingResults) {
						String[] pair = (String[]) pendingResults.firstElement();
						serverConnection.sendRequest((short) 414, pair[0]);
					}
				} else if (alertForm.getLabel(alertForm.getSelectedIndex()).equals("Bekarber Nîshande")) {
					synchronized (pendingResults) {
						this.startTransfer(((String[]) pendingResults.firstElement())[1], null, 48);
					}
					repaint();
				}
				break;
			case 42: //Login
				// "Namîlke" opens the custom server form. Choosing HTTP is stored as setting 10,
				// while TCP changes only the current mode.
				if (currentForm.getLabel(currentForm.getSelectedIndex()).equals("Nam\u00eelke")) {
					screenState = 13;
					repaint();
					return;
				}
				if (currentForm.getLabel(currentForm.getSelectedIndex()).equals("HTTP")) {
					Main.connectionMode = Main.httpMode;
					writeIntSetting(10, Main.connectionMode);
				} else {
					Main.connectionMode = Main.tcpMode;
				}
				showMessage("Peywendî", 0, "PeywendîKirdin...");				
				serverConnection.sendCommand((short) 2); //Ping
				break;
			case 43:
				if(currentForm.getLabel(currentForm.getSelectedIndex()).equals("Login")){
					screenState = 15;
				}else if(currentForm.getLabel(currentForm.getSelectedIndex()).equals("Registration")){
					screenState = 30;
				}
				repaint();
				break;
			case 44:
			case 46:
			case 48:
				// The selected link is read as type, URL and title. Type 2 uploads into the active
				// chat, type 4 opens the phone browser and quits, and types 0 and 1 open another
				// page. Any other type shows the picture-source menu as a reply (action 26).
				pendingResult = pageViewer.getSelectedLink();
				if (pendingResult != null) {
					if (pendingResult[0].equals("2")) { // Upload photo
						synchronized (chatTabs) {
							currentChat = chatTabs.getChat(chatTabs.getActiveIndex());
							currentChat.addMessage(0, ServerConnection.credentials[0], "Nardinî Wêne Le Be Encam Geyandine...", null, (short) 1);
							if (currentChat.getContactId() != -1) {
								serverConnection.sendMessage((short) currentChat.getImType(), currentChat.getImUsername(), currentChat.getContactId(), pendingResult[1], null, (short) 5);
							} else if(currentChat.getRoomName() != null){
								serverConnection.sendRoomMessage((short) currentChat.getImType(), currentChat.getRoomName(), pendingResult[1], currentChat.getChatType(), null, (short) 5);
							}
						}
						screenState = 6;
					} else if (!pendingResult[0].equals("0") && !pendingResult[0].equals("1")) {
						if (pendingResult[0].equals("4")) { // open in the phone's browser
							try{
								midlet.platformRequest(pendingResult[1]);
								midlet.quit();
							}catch(Exception anyError){
								showError("Netwanra Peywendî Bikrêt Be (browser)y  Xomalî: " + anyError.getMessage(), actionContext, "Hele", 0, screenState, 21);
							}
						} else {
							dynamicMenu = new Menu(this, 28, "Nardinî Wênekan", getMenuContext());
							actionContext = 26;
							dynamicMenu.addItem(-1, "Le Wênegir", Util.supportsCamera() ? (byte) 1 : (byte) 2, null, -1);
							dynamicMenu.addItem(-1, "Le Shwênî Helgirtin", Util.supportsFileSystem() ? (byte) 1 : (byte) 2, null, -1);
							this.setMenuContext(28);
						}
					} else {
						startTransfer(pendingResult[1], pendingResult[2], 48);
					}
				}
				repaint();
				break;
			case 45:
			case 47:
				// In the image viewer the first OK selects a file. After that, action -1 sends the
				// picture into the active chat, and action 26 uploads it as a page reply.
				if(this.screenState == 47 && imageViewer.state == 0){
					imageViewer.select();
					break;
				}
				if (actionContext == -1) {
					synchronized (chatTabs) {
						currentChat = chatTabs.getChat(chatTabs.getActiveIndex());
						currentChat.addMessage(0, ServerConnection.credentials[0], "Nardinî Wêne Le Be Encam Geyandine...", null, (short) 1);
						if (currentChat.getContactId() != -1) {
							serverConnection.sendMessage((short) currentChat.getImType(), currentChat.getImUsername(), currentChat.getContactId(), "Nardinî Wêne Le Be Encam Geyandine...", screenState == 45 ? cameraCapture.imageData : imageViewer.imageData, (short) 2);
						} else if(currentChat.getRoomName() != null){
							serverConnection.sendRoomMessage((short) currentChat.getImType(), currentChat.getRoomName(), null, currentChat.getChatType(), screenState == 45 ? cameraCapture.imageData : imageViewer.imageData, (short) 2);
						}
					}
					screenState = 6;
				} else if (actionContext == 26) { //Reply Image
					short imageType = 1;
					if(pageViewer != null){
						String[] stats = pageViewer.getSelectedLink();
						if(stats == null){
							return;
						}
						// The reply image type comes from the selected page link, and type 3 is
						// sent as 1. Without a selected link nothing is uploaded.
						imageType = Short.parseShort(stats[0]);
						if(imageType == 3){
							imageType = 1;
						}
					}
					showMessage("Nardinî Wênekan", 0, "Be Encam Geyandin...");
					serverConnection.uploadImage((short) 1, screenState == 45 ? cameraCapture.imageData : imageViewer.imageData, imageType);
					screenState = 48;
					actionContext = -1;
				}
				repaint();
				break;
			case 49:
				// The welcome screen's OK moves on to the server choice form.
				currentForm = new FormScreen("mig33", 42, null);
				screenState = 42;
				repaint();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Builds a new TextBox for each prompt, so earlier text is kept only when passed in as value.
	 * actionContext is set before the box shows so that OK and return know which step it belongs
	 * to, and FIRE defaults to OK.
	 */
	public void showInput(String prompt, String value, int size, int type, int context) {
		inputBox = new TextBox(prompt, value, size, type);
		inputBox.setCommandListener(this);
		inputBox.removeCommand(finishCommand);
		inputBox.removeCommand(doneCommand);
		inputBox.removeCommand(sendCommand);
		inputBox.removeCommand(emoticonNameCommand);
		inputBox.removeCommand(insertNameCommand);
		inputBox.addCommand(okCommand);
		inputBox.addCommand(returnCommand);
		actionContext = context;
		display.setCurrent(inputBox);
		defaultCommand = okCommand;
	}

	/**
	 * With an overlay open, up and down move its selection. Otherwise keys scroll or move within
	 * the current screen. On the contact list or a chat without an overlay, left and right switch
	 * chat tabs (1 left, 2 right).
	 */
	public void keyPressed(int keyCode) {
		switch (getGameAction(keyCode)) {
		case Canvas.UP:
			if (menuContext > 0) {
				this.getCurrentMenu().moveUp();
				repaint();
				break;
			}
			switch(screenState){
			case 1:
			case 12:
			case 18:
			case 35:
			case 36:
			case 49:
				alertForm.scrollUp();
				repaint();
				break;
			case 6:
				if (chatTabs.getChat(chatTabs.getActiveIndex()).scrollUp()) {
					repaint(0, contentTop, screenWidth, screenHeight - contentTop);
				}
				break;
			case 7:
				if (this.emoticonPicker.moveUp()) {
					repaint();
				}
				break;
			case 10:
				contactList.moveUp();
				repaint(0, contentTop, screenWidth, screenHeight - contentTop);
				break;
			case 44:
			case 48:
				// Page scrolling waits until the page is laid out (transferState 2 or 3).
				if (transferState > 1) {
					pageViewer.moveUp();
					repaint();
				}
				break;
			case 47: // ImageViewer
				imageViewer.moveUp();
				break;
			default:
				(screenState == 8 ? alertForm : currentForm).moveUp();
				repaint();
				break;
			}
			break;
		case Canvas.LEFT:
			if (this.getMenuContext() == 0 && (screenState == 10 || screenState == 6)) {
				chatTabs.switchChat(1);
				break;
			}
			if (screenState != 48 && screenState != 44) {
				if (screenState == 47) {
					if (imageViewer.moveLeft()) {
						repaint();
					}
					break;
				}
				if (screenState == 7 && emoticonPicker.moveLeft()) {
					repaint();
				}
				break;
			}
			if (transferState > 1 && pageViewer.moveLeft()) {
				repaint();
			}
			break;
		case Canvas.RIGHT:
			if (this.getMenuContext() == 0 && (screenState == 10 || screenState == 6)) {
				chatTabs.switchChat(2);
				break;
			}
			if (screenState != 48 && screenState != 44) {
				if (screenState == 47) {
					if (imageViewer.moveRight()) {
						repaint();
					}
					break;
				}
				if (screenState == 7 && emoticonPicker.moveRight()) {
					repaint();
				}
				break;
			}
			if (transferState > 1 && pageViewer.moveRight()) {
				repaint();
			}
			break;
		case Canvas.DOWN:
			if (this.getMenuContext() > 0) {
				this.getCurrentMenu().moveDown();
				break;
			}
			switch(screenState){
			case 1:
			case 12:
			case 18:
			case 35:
			case 36:
			case 49:
				alertForm.scrollDown();
				repaint();
				break;
			case 6:
				if (chatTabs.getChat(chatTabs.getActiveIndex()).scrollDown()) {
					repaint(0, contentTop, screenWidth, screenHeight - contentTop);
				}
				break;
			case 7:
				if (this.emoticonPicker.moveDown()) {
					repaint();
				}
				break;
			case 10:
				contactList.moveDown();
				repaint(0, contentTop, screenWidth, screenHeight - contentTop);
				break;
			case 44:
			case 48:
				if (transferState > 1) {
					pageViewer.moveDown();
				}
				break;
			case 47: // ImageViewer
				imageViewer.moveDown();
				break;
			default:
				(screenState == 8 ? alertForm : currentForm).moveDown();
				repaint();
				break;
			}
			break;
		case Canvas.FIRE:
			// FIRE on a contact list entry opens its menu and then runs listCommand and
			// selectCommand, so it performs the menu's first item directly. listCommand relabels
			// that item again, so its rules decide what happens.
			if (screenState == 10 && this.getMenuContext() == 0) {
				Contact c = contactList.getContact(contactList.getSelectedIndex());
				if (c.type == 3) {
					setMenuContext(10);
					roomMenu.resetSelection();
				} else if (c.type == 4) {
					setMenuContext(39);
					albumMenu.resetSelection();
				} else if (c.type == 1) {	
					setMenuContext(1);
					boolean shouldSend = c.isMig33Only() && c.overallPresence == 99 ? false : true;
					if (postUrl != null) {
						if (shouldSend) {
							contactMenu.setItem(0, -1, "Chat", (byte) 1, null, -1, null);
						} else if (c.username != null) {
							contactMenu.setItem(0, -1, "Name Nardin", (byte) 1, null, -1, null);
						} else {
							contactMenu.setItem(0, -1, "Chat", (byte) 2, null, -1, null);
						}
					} else {
						contactMenu.setItem(0, -1, "Chat", shouldSend ? (byte) 1 : (byte) 2, null, -1, null);
					}
					contactMenu.resetSelection();
				} else if (c.type == 0) {
					setMenuContext(2);
					accountMenu.resetSelection();
				}
				this.commandAction(listCommand, this);
				this.commandAction(selectCommand, this);
				break;
			}
			if (screenState != 48 && screenState != 44 && screenState != 46) {
				if (defaultCommand != null) {
					commandAction(defaultCommand, this);
				}
				break;
			}
			// On a page, FIRE confirms a waiting input, then runs the open menu's default. With no
			// menu it opens the page menu and selects its first item, which is continue when more
			// content exists and close otherwise.
			if (awaitingSend) {
				commandAction(selectCommand, this);
				break;
			}
			if (defaultCommand != null && getMenuContext() != 0) {
				commandAction(defaultCommand, this);
				break;
			}
			commandAction(listCommand, this);
			commandAction(selectCommand, this);
			break;
		default: // Num input
			// Digit shortcuts act only without an overlay. On the contact list 3/9 page up and
			// down and 1/7 jump to the ends, in the picker 9/3 change page, and on pages 9/3 page
			// down and up.
			if (this.getMenuContext() == 0) {
				if (screenState == 10) {
					if (keyCode == Canvas.KEY_NUM3) {
						contactList.pageUp();
						break;
					}
					if (keyCode == Canvas.KEY_NUM9) {
						contactList.pageDown();
						break;
					}
					if (keyCode == Canvas.KEY_NUM1) {
						contactList.jumpToFirst();
						break;
					}
					if (keyCode == Canvas.KEY_NUM7) {
						contactList.jumpToLast();
					}
					break;
				}
				if (screenState != 48 && screenState != 46 && screenState != 44) {
					if (screenState == 7) {
						if (keyCode == Canvas.KEY_NUM9) {
							if (emoticonPicker.nextPage()) {
								repaint();
							}
							break;
						}
						if (keyCode == Canvas.KEY_NUM3 && emoticonPicker.previousPage()) {
							repaint();
						}
					}
					break;
				}
				if (keyCode == Canvas.KEY_NUM9) {
					pageViewer.pageDown();
					break;
				}
				if (keyCode == Canvas.KEY_NUM3) {
					pageViewer.pageUp();
				}
			}
			break;
		}		
	}

	/**
	 * Fixed contexts map to their own menu fields. Every other nonzero context, including any new
	 * one, uses dynamicMenu.
	 */
	private Menu getCurrentMenu() {
		switch (this.getMenuContext()) {
		case 0:
			return null;
		case 1: // Contact
			return contactMenu;
		case 2: // Account
			return accountMenu;
		case 3:
			return settingsMenu;
		case 8:
			return groupMenu;
		case 10: // RoomList
			return roomMenu;
		case 20: // Info
			return infoMenu;
		case 21: // ErrorMenu
			return errorMenu;
		case 22:
			return inviteMenu;
		case 23: // Message
			return alertScreen;
		case 39:
			return albumMenu;
		default:
			return dynamicMenu;
		}
	}

	public static void drawUpArrow(Graphics g, int x, int y) {
		savedColor = g.getColor();
		g.setColor(0, 0, 0);
		for (int i = 0; i < 4; i++) {
			// Draws four lines of 2, 4, 6 and 8 pixels, each one pixel lower and one pixel further
			// left, forming a black arrow that points up. The caller's colour is restored afterwards.
			g.drawLine(x, y, x + 1 + 2 * i, y);
			x--;
			y++;
		}
		g.setColor(savedColor);
	}

	/**
	 * Four horizontal lines of 2, 4, 6 and 8 pixels, starting one pixel above y and stepping up
	 * and left, so the widest line is at the top and the arrow points down. For example, y 10
	 * draws on rows 9 to 6.
	 */
	public static void drawDownArrow(Graphics g, int x, int y) {
		savedColor = g.getColor();
		g.setColor(0, 0, 0);
		y--;
		for (int i = 0; i < 4; i++) {
			g.drawLine(x, y, x + 1 + 2 * i, y);
			x--;
			y--;
		}
		g.setColor(savedColor);
	}

	public static void drawLeftArrow(Graphics g, int x, int y) {
		savedColor = g.getColor();
		g.setColor(0, 0, 0);
		for (int i = 0; i < 4; i++) {
			// Vertical version: four lines of 2, 4, 6 and 8 pixels, stepping right and up.
			g.drawLine(x, y, x, y + 2 * i + 1);
			x++;
			y--;
		}
		g.setColor(savedColor);
	}

	/**
	 * Four vertical lines of 2, 4, 6 and 8 pixels, starting one pixel left of x and stepping left
	 * and up, so the longest line is leftmost and the arrow points right.
	 */
	public static void drawRightArrow(Graphics g, int x, int y) {
		savedColor = g.getColor();
		g.setColor(0, 0, 0);
		x--;
		for (int i = 0; i < 4; i++) {
			g.drawLine(x, y, x, y + 2 * i + 1);
			x--;
			y--;
		}
		g.setColor(savedColor);
	}

	/**
	 * Adds the record on top, and the newest record is the one that menu 37, openFileCommand and
	 * declineFileCommand act on.
	 */
	public void pushReceivedFile(Packet record) {
		synchronized (this) {
			receivedFiles.addElement(record);
		}
	}

	public void popReceivedFile() {
		synchronized (this) {
			// The stack must not be empty here, or this throws; openFileCommand and declineFileCommand only
			// appear while the stack has a record.
			receivedFiles.removeElementAt(receivedFiles.size() - 1);
		}
	}

	/**
	 * Returns the newest record without removing it, or null when none are queued.
	 */
	public Packet peekReceivedFile() {
		synchronized (receivedFiles) {
			if (receivedFiles.size() > 0) {
				return (Packet) receivedFiles.elementAt(receivedFiles.size() - 1);
			}
			return null;
		}
	}

	/**
	 * Worker loop, in priority order: build the UI after the splash, step the camera size test,
	 * clear the cache, blink the busy cursor every 750 ms, or else wait up to 30 s. paint(),
	 * beginBusy and the camera-test handler notify the canvas to end a wait early.
	 */
	public void run() {
		while (true) {
			if (splashShowing) {
				synchronized (this) {
					try {
						// Waits for paint() to draw the splash and notify, or for 10 seconds if no
						// notify comes.
						this.wait(10000L);
					} catch (Exception ex) {
					}
				}
				// All menus, lists and the server connection are created here on the worker
				// thread, before paint() may leave the splash branch.
				initUi();
				splashShowing = false;
				repaint();
				continue;
			}

			if (retrying) {
				// Tests one size per pass. After size 1 the text reads 20%, and after size 8 it
				// reads 90%. At retryCount 9 it stores flag 9 so the next visit opens the camera
				// menu without testing.
				if (retryCount <= 8) {
					captureSnapshot(retryCount);
					retryCount++;
					dynamicMenu.updateText("Tkaye çawerê be.. " + (retryCount * 10) + "%");
				} else {
					retrying = false;
					writeIntSetting(9, 1);
					this.buildCameraMenu();
				}
				repaint();
				continue;
			}

			// Runs the cache clear requested from settings, then closes its progress dialog and
			// returns to the settings menu.
			if (clearCachePending) {
				EmoticonPicker.clearCache();
				clearCachePending = false;
				alertScreen.stopProgress();
				setMenuContext(3);
				repaint();
				continue;
			}

			if (busy) {
				// Toggles cursorVisible and repaints only the strip above contentTop, leaving the
				// content area alone while busy.
				cursorVisible = !cursorVisible;
				repaint(0, 0, screenWidth, contentTop);
				try {
					Thread.sleep(750L);
					continue;
				} catch (Exception e) {
					continue;
				}
			}
			synchronized (this) {
				try {
					this.wait(30000L);
				} catch (Exception ex) {
				}
			}
		}
	}
}
