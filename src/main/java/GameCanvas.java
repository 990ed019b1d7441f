/*
 * Runs the game's screens on a 128x160 canvas as a numbered state machine and handles settings,
 * rankings and career progress in small numbered records. Each pass of run() does the same steps
 * in order. processInput hands queued key events to the current state's handler, and
 * leaveCurrentState releases the old state's images. applyRequestedState calls the entry handler
 * of requestedState, updateFrame advances timers and per-state logic, and repaint with
 * serviceRepaints draws the frame. Handlers change state only through requestState, so a switch
 * takes effect on the next frame. Most data is shared through static fields such as currentState,
 * frameCounter, selectedIndex and gameSession.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏主画布，负责状态机、输入与绘制调度
 */
public final class GameCanvas extends Canvas implements Runnable {

	/** 游戏主类引用 */
	private Main midlet;

	/** 记录存储管理 */
	public RecordStoreManager rsMgr;

	/** 默认系统字体实例 */
	public static Font mainFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/** 随机数生成器 */
	public static Random random;

	/** 运行标志 */
	public boolean running;

	/** 暂停标志 */
	public volatile boolean paused;

	/** 全局帧计数器（0~65534 循环） */
	public static int frameCounter;

	/** 通用计时器（用于状态内部延时） */
	public static int stateTimer;

	/** 当前背景图 */
	public Image logoImage;

	/** 标题图 */
	private Image titleImage;

	/** 语言选择界面的按键提示图 */
	private Image cursorImage;

	/** 菜单辅助图片 */
	public Image backgroundImage;

	/** 菜单底图 */
	public Image menuImage;

	/** 菜单条图片 */
	public Image barImage;

	/** 角色身体、表情与手部图片 */
	private Image[] faceImages;

	/** 下一个要请求的游戏状态 */
	public static int requestedState;

	/** 上一次的游戏状态 */
	public static int previousState;

	/** 当前正在运行的游戏状态 */
	public static int currentState;

	/** 资源加载器 */
	public static ResourceLoader resourceLoader;

	/** 游戏场景 */
	public static RhythmScene gameSession;

	/** 主文本框 */
	public FontHelper menu;

	/** 暂停提示文本框 */
	public FontHelper dialogMenu;

	/** 文本框当前页 */
	public int menuCursor;

	/** 输入锁定标志，true 时丢弃按键 */
	public boolean inputLocked;

	/** 背景音乐播放器 */
	public static AudioPlayer bgmPlayer;

	/** 菜单音乐播放器 */
	private static AudioPlayer menuPlayer;

	/** 音频播放参数 */
	public int[] musicArgs = new int[2];

	/** 各关卡对应的音频播放参数 */
	private static byte[] stageMusicLoops = { 1, -1, 1, -1, -1, 1, 1, 1 };

	/** 音乐是否开启 */
	public boolean soundOn;

	/** 选项开关标志 */
	public boolean optionFlag;

	/** 音频控制阶段：1-播放中 2-待恢复播放 */
	public byte musicPhase;

	/** 音量等级 */
	public byte volume;

	/** 是否请求恢复游戏 */
	private boolean resumeRequested;

	/** 总加载步数 */
	public int loadTotal;

	/** 当前加载步骤 */
	public static int loadProgress;

	/** 加载完成百分比 */
	public int loadPercent;

	/** 输入队列索引 */
	private int inputIndex;

	/** 输入队列长度 */
	private int inputCount;

	/** 输入事件队列 [类型, 键码] */
	private int[][] inputQueue;

	/** 曲目菜单项数 */
	private static byte menuSize = 3;

	/** 当前关卡 ID */
	public byte stageId;

	/** 已选模式序号 */
	private byte selectedStage;

	/** 蒙层状态，52 表示暂停提示 */
	private int overlayState;

	/** 游戏模式（生涯/自由） */
	public byte playMode;

	/** 当前选中索引 */
	public static int selectedIndex;

	/** 子计数器 */
	public byte subCounter;

	/** 当前播放音乐索引 */
	public int musicIndex;

	/** INI 配置索引 */
	public int iniIndex;

	/** 各关卡的 INI 索引偏移 */
	private static byte[] stageOffsets = { 0, 1, 0, 1, 1, 0, 1, 1, 1 };

	/** 软键提示开关 */
	public boolean hintFire;
	/** 软键提示开关：左侧图标 */
	public boolean hintLeftIcon;
	/** 软键提示开关：右侧图标 */
	public boolean hintRightIcon;
	/** 软键提示开关 */
	public boolean hintLeftA;
	/** 软键提示开关 */
	public boolean hintRightA;
	/** 软键提示开关 */
	public boolean hintLeftB;
	/** 软键提示开关 */
	public boolean hintRightB;
	/** 软键提示开关 */
	public boolean hintLeftC;
	/** 软键提示开关 */
	public boolean hintRightC;

	/** 菜单文字内容 */
	public String[] menuItems;

	/** 结算项索引表 */
	private byte[] menuIdxTab;

	/** 菜单项个数 */
	private byte menuItemCnt;

	/** 可见区第一项序号 */
	public static byte cursorOffset;

	/** 菜单起始偏移 */
	private static byte menuBase;

	/** 尺寸动画激活标志 */
	public boolean transitionActive;

	/** 菜单可见行数 */
	private byte menuRowCnt;

	/** 数字图片数组 */
	public Image[] numberImages;

	/** 加载界面图片数组 */
	public Image[] loadingImages;

	/** 符号/按键提示图片数组 */
	public Image[] fuhaoImages;

	/** 模式/关卡图片数组 */
	public Image[] gameImages;

	/** 对话框图片数组 */
	public Image[] dialogImages;

	/** 箭头图片数组 */
	public Image[] arrowImages;

	/** 图标图片 */
	public Image iconImage;

	/** 游戏是否已开始 */
	public static boolean gameStarted;

	// ----- 帧率控制 -----
	/** 帧开始时间戳（毫秒） */
	private static long frameStart;

	/** 每帧最短时间（毫秒） */
	private int frameDelay = 60;

	// ----- 游戏数据 -----
	/** 模式总数 */
	public static byte stageCount = 3;

	/** 生涯每个难度的曲目数 */
	public static byte trackCount = 3;

	// ----- 用户输入 -----
	/** 是否处于文本输入模式 */
	private boolean inTextEntry;

	/** 多击输入的字符循环计数 */
	private int charCycle;

	/** 当前输入文本 */
	private String inputText = "";

	/** 玩家姓名 */
	private String playerName = "";

	/** 是否有生涯存档 */
	private boolean hasSave;

	/** 额外解锁的难度数 */
	private byte unlockedStages;

	/** 生涯是否已全部完成 */
	private boolean nameEntered = false;

	/** 附加存档数值 */
	private int bonusValue;

	/** 光标闪烁计时器 */
	private int blinkTimer;

	/** 姓名输入当前字符 */
	private char currentChar;

	/** 输入光标位置 */
	private byte inputCaretPos;

	/** 姓名最大长度 */
	private static byte maxNameLength = 11;

	/** 上次按下的数字键 */
	private int lastKeyCode;

	/** 数字键对应字符组 [起始下标, 最大循环数] */
	private static byte[][] charGroups = {
			{ 0, 0 }, { 1, 0 }, { 2, 3 }, { 6, 3 }, { 10, 3 },
			{ 14, 3 }, { 18, 3 }, { 22, 4 }, { 27, 3 }, { 31, 4 }
	};

	// ----- 排行榜 -----
	/** 生涯排行榜玩家姓名 */
	private String[] rankNames = { "com", "com", "com", "com", "com" };

	/** 生涯排行榜分数 */
	private int[] rankScores = { 50000, 45000, 40000, 30000, 20000 };

	/** 各模式默认排行榜姓名 */
	private static String[][] stageRankNames = {
			{ "com", "com", "com", "com", "com" },
			{ "com", "com", "com", "com", "com" },
			{ "com", "com", "com", "com", "com" }
	};

	/** 各模式默认排行榜分数 */
	private static int[][] stageRankScores = {
			{ 5000, 4000, 3000, 2000, 1000 },
			{ 5000, 4000, 3000, 2000, 1000 },
			{ 5000, 4000, 3000, 2000, 1000 }
	};

	/** 各模式排行榜姓名 */
	private String[][] stageNames;

	/** 各模式排行榜分数 */
	private int[][] stageScores;

	/** 各模式的关卡 ID */
	private static byte[] stageIds = { 30, 32, 35 };

	/** 生涯曲目序号 -> 音乐索引 */
	private static byte[] levelIndexTable = { 0, 1, 2 };

	/** 当前难度 */
	private byte level;

	/** 各难度是否已解锁 */
	private static byte[] levelUnlocked = { 1, 0, 0 };

	/** 各难度/曲目 的游戏难度等级 */
	private static byte[][] levelTracks = {
			{ 0, 0, 0, 1, 1, 1 },
			{ 0, 1, 1, 1, 2, 2 },
			{ 1, 1, 2, 2, 2, 2 }
	};

	/** 生涯曲目序号 -> 模式序号 */
	private static byte[] gameImageIndex = { 0, 1, 2, 0, 1, 2 };

	/** 角色表情动画帧 */
	private static byte[][] faceFrames = {
			{ 1, 1, 1, 2, 1, 2, 1, 1, 0, 1, 2, 1, 2, 1, 2, 1, 1 },
			{ 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1 },
			{ 0, 0, 0, 2, 2, 0, 0, 0 },
			{ 2, 2, 2, 2, 2, 2, 2, 2 },
			{ 1, 1, 1, 2, 2, 1, 1, 1 }
	};

	/** 已解锁的角色数量 */
	private byte characterCount = 1;

	/** 当前选中角色 */
	private byte characterIndex;

	/** 各难度解锁新角色所需分数 */
	private int[] levelScoreGoals = { 30000, 50000, 70000 };

	/** 尺寸动画目标高度（状态 15） */
	private int cursorY;

	/** 尺寸动画目标宽度（状态 15） */
	public int menuX;

	/** 面板宽度 */
	public int viewWidth;

	/** 面板高度 */
	public int viewHeight;

	/** 生涯说明是否只显示文字 */
	private boolean introTextOnly;

	/** 游戏棋盘 */
	public Board board;

	/** 泡泡数组 */
	public Bubble[] bubbles;

	/** 翅膀箭头图片 */
	private Image chibangImage;

	/** 是否显示难度解锁提示 */
	private boolean dialogPending;

	/** 是否显示角色解锁提示 */
	private boolean dialogReward;

	/** 表情计时器 */
	private int faceTimer;

	/** 表情状态 */
	private byte faceState;

	/** 当前语言索引 */
	public static byte regionIndex;

	/** 支持的语言索引 */
	private final byte[] regionOrder;

	/** 提示文本框 */
	public FontHelper messageMenu;

	/** 文字行高（像素） */
	public static int lineHeight;

	/** 左右软键文字是否重叠（右侧文字上移一行） */
	private boolean softKeysOverlap;

	/** 浮动动画偏移 */
	public byte[] frameAnim;

	/** 初始资源是否加载完毕 */
	private boolean introLoaded;

	/** 关卡加载完毕，等待开始 */
	public boolean stageReady;

	/** 各个关卡的界面图片编号 */
	private static byte[][] uiIds = {
			{ 6, 7, 8, 14, 0, 16, 21, 11, 12, 13, 20, -1 },
			{ 6, 7, 8, 16, 38 },
			{ 6, 7, 8, 25, -1, 27, 28, 29, 50, -1 },
			{ 6, 7, 8, 30, 31, 32, 33, 34, 35, 36, 37, 43 },
			{ 6, 7, 8, 39, 40, 41, 42 },
			{ 6, 7, 8, 14, -1, 16, 21, 18, 19, 20, -1 },
			{ 6, 7, 8, 14, 0, 16, 21, 17, -1 },
			{ 6, 7, 8, 0, 1, 2, 3, 4, 5 }
	};

	/** 当前加载的界面图片序号 */
	private int uiLoadIndex;

	/** 菜单切换动画标志 */
	private boolean transitionBusy;

	/** 滑动偏移数组 */
	private int[] slideOffsets;

	/** 滑动计时 */
	private int slideTimer;

	/** 滑动步长 */
	private int slideStep;

	/** 滑动起始偏移 */
	private int slideStart;

	/** 滑动结束偏移 */
	private static int slideEnd = -7;

	/** 上方滚动箭头偏移 */
	private int upArrowOffset;

	/** 下方滚动箭头偏移 */
	private int downArrowOffset;

	/** 是否还有更多菜单项可滚动 */
	private boolean hasMoreRows;

	/** 是否从主菜单“继续”进入 */
	private boolean confirmed;

	/** 角色图片是否需要重新加载 */
	private boolean imageDirty;

	/** 角色各部件偏移 [部件][x,y] */
	private int[][] partOffsets;

	/** 是否显示模式排行榜 */
	private boolean subMenuMode;

	/** 结算界面显示的分数 */
	private int displayScore;

	/** 上一次按下的字符键 */
	private int lastCharKey;

	/** 模式图片的轮转坐标 */
	private int[][] orbitOffsets;

	/** 轮转方向 */
	private byte orbitShift;

	/** 轮转动画步数 */
	private byte orbitStep;

	/** 已显示的模式图片数 */
	private byte orbitCount;

	/** 是否处于难度选择 */
	private boolean choosingLevel;

	/** 各关卡对应的模式图片序号 */
	private byte[] stageGameIndex;

	/** 菜单 Y 偏移（像素） */
	public int menuTop;

	/** 行间距 */
	private int rowHeight;

	/** 生涯当前曲目序号 */
	private byte levelIndex;

	/** 生涯累计分数 */
	private int score;

	/** 当前排名名次 */
	private int rankPosition;

	/** 切出时是否不显示暂停提示 */
	private boolean pausedForDialog;

	/** 语言选择光标 */
	private int languageCursor;

	// --- 语言菜单坐标 ---
	/** 菜单左侧 X 坐标 */
	private int menuLeft;

	/** 菜单起始 Y 坐标 */
	private int menuStartY;

	/** 菜单行间距 */
	private int menuGap;

	/** 退出时显示的 Logo 图片 */
	public Image logoImage2;

	/**
	 * 构造函数，初始化资源和状态
	 * 
	 * @param midlet 游戏主类
	 * @param display 显示管理器
	 */
	public GameCanvas(Main midlet, Display display) {
		// The language menu lists these region indices in this order; the array length sets its
		// row count and the wrap of languageCursor.
		this.regionOrder = new byte[] { 0, 1, 2, 3, 4 };
		// A small bobbing y offset for titles and arrows; read as frameAnim[frameCounter / 3 % 5],
		// so each value holds for 3 frames and the cycle repeats every 15 frames.
		this.frameAnim = new byte[] { -1, 0, 1, 2, 1 };
		this.slideStep = 10;
		this.slideStart = -20;
		// Offsets from the body image: row 0 places the face, row 1 the hand for any non-zero
		// pose, row 2 the hand for pose 0.
		this.partOffsets = new int[][] {
				{ 4, 17 }, { -9, 32 }, { -7, 7 }
		};
		// Centre points of the three carousel slots in mode select; slot 0 is the front centre
		// position and slots 1 and 2 sit to either side.
		this.orbitOffsets = new int[][] {
				{ 64, 50 }, { 31, 32 }, { 97, 32 }
		};
		// Indexed by stageId - 30: stage 30 gives picture 0, stage 32 gives 1, stage 35 gives 2,
		// and the other ids give -1.
		this.stageGameIndex = new byte[] { 0, -1, 1, -1, -1, 2, -1, -1 };
		this.midlet = midlet;

		// currentState starts at -1, which no entry handler matches, so the first frame always
		// sees a state change.
		currentState = -1;
		requestState(-2);
		previousState = -1;
		this.inputCount = 0;
		// Up to five [type, key] events are held per frame; the key callbacks drop any further
		// events until processInput empties the queue.
		this.inputQueue = new int[5][2];

		// Created once here and kept in a static field; all image loads in this class go through
		// this loader.
		resourceLoader = new ResourceLoader();
		gameStarted = false;
		this.menu = new FontHelper();
		this.dialogMenu = new FontHelper();
		random = new Random();
		this.rsMgr = new RecordStoreManager();

		// Full-screen mode gives the canvas the whole display, but paint still clips and draws
		// only in the 128x160 area.
		this.setFullScreenMode(true);

		// musicPhase 0 means no music restart is pending until an entry handler sets it to 2.
		this.musicPhase = 0;
		initRunFlags();

		// This request overwrites the -2 made above, so the first frame enters the splash state
		// -9; the -2 logo state is reached later, from the language menu.
		requestState(-9);

		regionIndex = this.regionOrder[0];
		this.messageMenu = new FontHelper();
		// The font height plus 2, but never below 20: a 14 px font gives 20, a 22 px font gives
		// 24.
		lineHeight = Math.max(20, mainFont.getHeight() + 2);
	}

	/**
	 * 设置主循环运行标志
	 */
	private void initRunFlags() {
		// run() keeps looping while running is true and skips all frame work while paused is true.
		this.running = true;
		this.paused = false;
	}

	/**
	 * 游戏切出时调用，自动暂停并显示提示
	 */
	public final void hideNotify() {
		// Stops frame updates in run() until showNotify clears the flag.
		this.paused = true;
		if (!this.pausedForDialog) {
			// During play, only a scene in its state 41 is moved to state 12, and the wall-clock
			// time is kept in pauseTime.
			if (currentState == -5) {
				if (RhythmScene.currentState == 41) {
					RhythmScene.setNextState(12);
					gameSession.pauseTime = System.currentTimeMillis();
				}
			} else if (currentState != -2 && currentState != -3
					&& currentState != 11 && currentState != 38
					&& currentState != -9
					&& currentState != -6 && currentState != 52
					&& currentState != -7 && currentState != 53) {
				this.overlayState = 52;
				// The pause box is 108 px wide and three text lines tall.
				this.dialogMenu.setSize(108, lineHeight * 3);
				this.dialogMenu.setText(Strings.pauseText[regionIndex]);
			}
		}

		// The players are paused only when sound is on; with sound off they are not touched.
		if (this.soundOn) {
			if (bgmPlayer != null) {
				bgmPlayer.pause();
			}
			if (menuPlayer != null) {
				menuPlayer.pause();
			}
			// musicPhase 2 marks the menu music to be restarted by updateFrame once the overlay is
			// gone.
			if (currentState != 11 && currentState != -5
					&& !gameStarted) {
				this.musicPhase = 2;
			}
		}
	}

	/**
	 * 游戏恢复显示时调用
	 */
	public final void showNotify() {
		System.out.println("shownotify===");
		// Only resumes the loop; the pause overlay stays up until its key handler clears it.
		this.paused = false;
	}

	/**
	 * 主循环：处理输入、更新状态、绘制画面
	 */
	public final void run() {
		while (this.running) {
			if (!this.paused) {

				// The time is taken before any work, so the wait below covers input, update and
				// paint time as well.
				frameStart = System.currentTimeMillis();

				// An exception in one frame is printed and the loop goes on to the next frame
				// instead of ending the thread.
				try {
					// Input is handled against the state current at the start of the frame. The
					// old state is then left before the new one is entered, and the new state gets
					// its first update and paint in this same frame.
					processInput();
					leaveCurrentState();
					applyRequestedState();
					updateFrame();
					this.repaint();
					// serviceRepaints blocks until paint() has finished, so drawing never overlaps
					// the next frame's updates.
					this.serviceRepaints();
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				try {
					// A short sleep gives other threads, such as the key event thread, time to
					// run.
					Thread.sleep(10L);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}

				// Spins with yield until more than frameDelay (60 ms) has passed since frameStart,
				// so a frame never takes less than about 60 ms.
				while ((System.currentTimeMillis() - frameStart) <= this.frameDelay) {
					Thread.yield();
				}
			}
		}
	}

	/**
	 * 请求切换到指定游戏状态
	 * 
	 * @param state 目标状态常量
	 */
	public static void requestState(int state) {
		// Only stores the request; the switch happens in the next frame's leave and apply steps,
		// and a second call in the same frame replaces the first.
		requestedState = state;
	}

	/**
	 * 状态切换：进入请求的状态
	 */
	private void applyRequestedState() {
		// With no change, no entry handler runs, so each handler runs once per switch; asking for
		// the current state again does nothing.
		if (requestedState == currentState) {
			return;
		}

		// These values are reset before the entry handler runs, so a handler may still set its own
		// values, and per-state animations driven by frameCounter restart from 0.
		frameCounter = 0;
		selectedIndex = 1;
		cursorOffset = 1;
		this.introTextOnly = false;

		// A state with no case here, such as 15, still becomes current but gets only the resets
		// above.
		switch (requestedState) {
			case -9:
				enterSplash();
				break;
			case -7:
				enterExit();
				break;
			case -5:
				enterGame();
				break;
			case -4:
				enterMainMenu();
				break;
			case -3:
				enterLoading();
				break;
			case -2:
				loadLogo();
				break;
			case 2:
				enterSoundSettings();
				break;
			case 3:
			// States 3 and 4 share one handler, which reads requestedState to choose between two
			// texts.
			case 4:
				enterHelp();
				break;
			case 7:
				enterStageRankMenu();
				break;
			case 8:
				enterPressAnyKey();
				break;
			case 9:
				enterSoundPrompt();
				break;
			case 11:
				// The title image is dropped before stage loading allocates its own images.
				releaseTitleImage();
				enterStageLoading();
				break;
			case 13:
				enterNameEdit();
				break;
			case 14:
				enterCareerIntro();
				break;
			case 16:
				enterCareer();
				break;
			case 17:
				enterStageSelect();
				break;
			case 18:
				enterCareerEnd();
				break;
			case 19:
				enterRankMenu();
				break;
			case 20:
				enterRankTable();
				break;
			case 21:
				enterSongSelect();
				break;
			case 22:
				enterLevelSelect();
				break;
			case 38:
				enterLanguageMenu();
				break;
			case 42:
				enterResultScreen();
				break;
			default:
				break;
		}

		// previousState keeps the state just left; sound settings and help return to it with
		// requestState(previousState), which runs that state's entry handler again.
		previousState = currentState;
		currentState = requestedState;
	}

	/**
	 * 每帧状态与帧计数更新
	 */
	private void updateFrame() {
		// frameCounter wraps from 65534 to 0, and applyRequestedState also resets it on each state
		// change.
		if (frameCounter < 65534) {
			frameCounter++;
		} else {
			frameCounter = 0;
		}

		// While the pause overlay shows, all state logic, music restarts included, stays frozen.
		if (this.overlayState == 52) {
			return;
		}

		// 恢复被暂停的音乐
		if (this.soundOn && this.volume > 0 && this.musicPhase == 2) {
			// The player is chosen by gameStarted. musicArgs holds the play() arguments set by
			// the entry handlers. musicPhase 1 makes the restart happen once.
			if (gameStarted) {
				bgmPlayer.play(this.musicArgs[0],
						this.musicArgs[1]);
			} else {
				menuPlayer.play(this.musicArgs[0],
						this.musicArgs[1]);
			}
			// Setting phase 1 stops the restart from repeating on later frames.
			this.musicPhase = 1;
		}

		// resumeRequested is set when the pause overlay is dismissed; the scene resumes only if it
		// is in play and in its state 41, and the flag is cleared either way.
		if (this.resumeRequested) {
			if (currentState == -5
					&& RhythmScene.currentState == 41) {
				gameSession.resume();
			}
			this.resumeRequested = false;
		}

		// States with no case here have no per-frame logic.
		switch (currentState) {
			case -9:
				updateSplashTimer();
				break;
			case -7:
				updateExit();
				break;
			case -5:
				updateGame();
				break;
			case -4:
				updateSlideTimer();
				break;
			case -3:
				updateLoading();
				break;
			case -2:
				updateSplash();
				break;
			case 3:
			case 4:
				// Help and about panels grow toward 118x100 over 10 frames, using frameCounter as
				// the step.
				setMenuSize(118, 100, 10, frameCounter);
				break;
			case 7:
				if (!this.subMenuMode) {
					updateTransition();
				} else {
					updateSlideOffsets();
				}
				break;
			case 11:
				stepLoading();
				break;
			case 13:
				updateNameBlink();
				break;
			case 14:
				updateCareerIntro();
				break;
			case 15:
				// State 15 grows its panel toward menuX by cursorY over 8 frames.
				setMenuSize(this.menuX, this.cursorY, 8, frameCounter);
				break;
			case 16:
				updateCareer();
				break;
			case 17:
				updateIntroLoad();
				break;
			case 18:
				updateCareerEnd();
				break;
			case 19:
				updateRankMenu();
				break;
			case 21:
				updateSongSelect();
				break;
			case 42:
				updateScoreAnim();
				break;
			default:
				break;
		}
	}

	/**
	 * 按当前状态绘制画面
	 * 
	 * @param graphics 绘图上下文
	 */
	public final void paint(Graphics graphics) {
		// Everything is drawn inside a fixed 128x160 area.
		graphics.setClip(0, 0, 128, 160);
		graphics.setFont(mainFont);
		graphics.setColor(0);
		// The whole area is cleared to black on every frame before the state draws over it.
		graphics.fillRect(0, 0, 128, 160);
		// The pause overlay replaces the whole screen and also skips the soft-key hints.
		if (this.overlayState == 52) {
			paintPauseScreen(graphics);
			return;
		}
		try {
			// The states listed together share the background and floating title, then add their
			// own layer; state -4 (main menu) falls through to paintMenuItems.
			switch (currentState) {
				case -9:
					paintSplashLogo(graphics);
					break;
				case -7:
					paintExit(graphics);
					break;
				case -5:
					paintGame(graphics);
					break;
				case -4:
				case 7:
				case 8:
				case 14:
				case 17:
				case 19:
				case 22:
					paintBackground(graphics);
					if (currentState == 8) {
						paintBlinkHint(graphics);
						break;
					}
					if (currentState == 7) {
						paintStageRank(graphics);
						break;
					}
					if (currentState == 14) {
						paintCareerIntro(graphics);
						break;
					}
					if (currentState == 17) {
						paintStageSelect(graphics);
						break;
					}
					if (currentState == 19) {
						paintRankMenu(graphics);
						break;
					}
					if (currentState == 22) {
						paintLevelSelect(graphics);
						break;
					}
					paintMenuItems(graphics);
					break;
				case -3:
					paintLoadingMenu(graphics);
					break;
				case -2:
					paintLogoWhite(graphics);
					break;
				case 2:
					paintSoundSettings(graphics);
					break;
				case 3:
				case 4:
					paintHelp(graphics);
					break;
				case 9:
					paintSoundPrompt(graphics);
					break;
				case 11:
					paintStageLoading(graphics);
					break;
				case 16:
					paintCareer(graphics);
					break;
				case 18:
					paintCareerEnd(graphics);
					break;
				case 20:
					paintRankTable(graphics);
					break;
				case 21:
					paintSongSelect(graphics);
					break;
				case 38:
					paintLanguageMenu(graphics);
					break;
				case 42:
					paintResult(graphics);
					break;
				default:
					break;
			}
		} catch (Exception ex) {
			System.out.println("paint state err:" + currentState);
			ex.printStackTrace();
		}
		// Soft-key hints are drawn last so they sit on top of every screen.
		paintSoftKeys(graphics);
	}

	/**
	 * 加载标题界面图片
	 */
	private void loadTitleImage() {
		// Loads the title only when it is not already held, so several menu states can share one
		// copy until releaseTitleImage drops it.
		if (this.titleImage == null) {
			this.titleImage = resourceLoader.loadImage("title1");
		}
	}

	/**
	 * 释放标题界面图片
	 */
	private void releaseTitleImage() {
		this.titleImage = null;
	}

	/**
	 * 绘制背景与浮动标题
	 * 
	 * @param graphics 绘图上下文
	 */
	private void paintBackground(Graphics graphics) {
		if (this.logoImage != null) {
			// Anchor 20 is TOP|LEFT, so the background fills from the top-left corner.
			graphics.drawImage(this.logoImage, 0, 0, 20);
		}
		if (this.titleImage != null) {
			// frameCounter 0..2 gives -1, 3..5 gives 0, 6..8 gives 1, 9..11 gives 2, and 12..14
			// gives 1 again, so the title bobs up and down.
			int animOffset = this.frameAnim[(frameCounter / 3)
					% this.frameAnim.length];
			// Anchor 17 is TOP|HCENTER, so the title is centred on x 64.
			graphics.drawImage(this.titleImage, 64, animOffset, 17);
		}
	}

	/**
	 * 离开当前状态时释放该状态的资源
	 */
	private void leaveCurrentState() {
		// The same test as applyRequestedState, so assets are kept when the state does not change.
		if (requestedState == currentState)
			return;
		// States with no case keep their images, which later entry handlers may reuse when they
		// check for null before loading.
		switch (currentState) {
			case -9:
				clearLogoImage();
				break;
			case -7:
				clearLogo2();
				break;
			case -5:
				exitGame();
				break;
			case -3:
				clearMenu();
				break;
			case -2:
			// The logo state and the press-any-key state both drop the background and the title.
			case 8:
				clearImages();
				break;
			case 2:
				clearLoadingImages();
				break;
			case 11:
				exitLoading();
				break;
			case 16:
				clearCareerAssets();
				break;
			case 17:
				clearGameImages();
				break;
			case 20:
				clearMenuImage();
				break;
			case 21:
				clearSongSelectAssets();
				break;
			case 38:
				exitLanguageMenu();
				break;
			case 42:
				clearResultTitle();
				break;
			default:
				break;
		}
		// Collection is asked for after each switch so that images just released can be reclaimed
		// before the next state loads its own.
		System.gc();
	}

	/**
	 * 键盘按下事件处理
	 * 
	 * @param keyCode 原始键码
	 */
	public final void keyPressed(int keyCode) {
		// Platform key codes are turned into the internal codes that all handlers here switch on.
		int key = KeyMapper.toGameKey(keyCode);

		// Keys for the pause overlay are handled at once on the event thread instead of waiting
		// for the next frame.
		if (this.overlayState == 52) {
			handlePauseKey(key);
			return;
		}

		// The press-any-key state also acts at once, on any key except -100.
		if (currentState == 8) {
			handleAnyKey(key);
			return;
		}

		// Type 1 marks a press and type 2 a release; a sixth event in the same frame is dropped.
		if (this.inputCount < 5) {
			this.inputQueue[this.inputCount][0] = 1;
			this.inputQueue[this.inputCount++][1] = key;
		}
	}

	/**
	 * 键盘按键释放事件处理
	 * 
	 * @param keyCode 原始键码
	 */
	public final void keyReleased(int keyCode) {
		if (this.inputCount < 5) {
			this.inputQueue[this.inputCount][0] = 2;
			this.inputQueue[this.inputCount++][1] = KeyMapper
					.toGameKey(keyCode);
		}
	}

	/**
	 * 遍历输入队列，调用对应处理函数
	 */
	private void processInput() {
		// Each case below reads every queued event in order; states that ignore releases only step
		// past them.
		inputIndex = 0;
		switch (currentState) {
			case -7:
				while (inputIndex < this.inputCount) {
					if (this.inputQueue[inputIndex][0] == 1) {
						handleQuitKey(
								this.inputQueue[inputIndex++][1]);
					} else {
						inputIndex++;
					}
				}
				break;

			// Gameplay is the only place where presses and releases both go to the scene.
			case -5:
				while (inputIndex < this.inputCount) {
					if (this.inputQueue[inputIndex][0] == 1) {
						forwardKey(
								this.inputQueue[inputIndex++][1]);
					} else {
						forwardRelease(
								this.inputQueue[inputIndex++][1]);
					}
				}
				break;

			// The main menu also handles releases, which lower the scroll arrows it raised on a
			// press.
			case -4:
				while (inputIndex < this.inputCount) {
					if (this.inputQueue[inputIndex][0] == 1) {
						handleMainMenuKey(
								this.inputQueue[inputIndex++][1]);
					} else {
						handleMainMenuRelease(
								this.inputQueue[inputIndex++][1]);
					}
				}
				break;

			case -3:
				while (inputIndex < this.inputCount) {
					if (this.inputQueue[inputIndex][0] == 1) {
						handleLoadingKey(
								this.inputQueue[inputIndex++][1]);
					} else {
						inputIndex++;
					}
				}
				break;

			case 2:
				while (inputIndex < this.inputCount) {
					if (this.inputQueue[inputIndex][0] == 1) {
						handleSoundSettingsKey(
								this.inputQueue[inputIndex++][1]);
					} else {
						inputIndex++;
					}
				}
				break;

			case 3:
			case 4:
				while (inputIndex < this.inputCount) {
					if (this.inputQueue[inputIndex][0] == 1) {
						handleHelpKey(
								this.inputQueue[inputIndex++][1]);
					} else {
						inputIndex++;
					}
				}
				break;

			case 7:
				while (inputIndex < this.inputCount) {
					if (this.inputQueue[inputIndex][0] == 1) {
						handleStageRankKey(
								this.inputQueue[inputIndex++][1]);
					} else {
						inputIndex++;
					}
				}
				break;

			case 9:
				while (inputIndex < this.inputCount) {
					if (this.inputQueue[inputIndex][0] == 1) {
						handleSoundPromptKey(
								this.inputQueue[inputIndex++][1]);
					} else {
						inputIndex++;
					}
				}
				break;

			case 13:
				while (inputIndex < this.inputCount) {
					if (this.inputQueue[inputIndex][0] == 1) {
						handleTextInput(
								this.inputQueue[inputIndex++][1]);
					} else {
						inputIndex++;
					}
				}
				break;

			case 14:
				while (inputIndex < this.inputCount) {
					if (this.inputQueue[inputIndex][0] == 1) {
						handleCareerIntroKey(
								this.inputQueue[inputIndex++][1]);
					} else {
						inputIndex++;
					}
				}
				break;

			case 16:
				while (inputIndex < this.inputCount) {
					if (this.inputQueue[inputIndex][0] == 1) {
						handleCareerKey(this.inputQueue[inputIndex++][1]);
					} else {
						inputIndex++;
					}
				}
				break;

			case 17:
				while (inputIndex < this.inputCount) {
					if (this.inputQueue[inputIndex][0] == 1) {
						handleStageKey(this.inputQueue[inputIndex++][1]);
					} else {
						inputIndex++;
					}
				}
				break;

			case 18:
				while (inputIndex < this.inputCount) {
					if (this.inputQueue[inputIndex][0] == 1) {
						handleCareerEndKey(
								this.inputQueue[inputIndex++][1]);
					} else {
						inputIndex++;
					}
				}
				break;

			case 19:
				while (inputIndex < this.inputCount) {
					if (this.inputQueue[inputIndex][0] == 1) {
						handleRankKey(
								this.inputQueue[inputIndex++][1]);
					} else {
						inputIndex++;
					}
				}
				break;

			case 20:
				while (inputIndex < this.inputCount) {
					if (this.inputQueue[inputIndex][0] == 1) {
						handleRankTableKey(
								this.inputQueue[inputIndex++][1]);
					} else {
						inputIndex++;
					}
				}
				break;

			// Song select also handles releases, for the same arrow-nudge effect.
			case 21:
				while (inputIndex < this.inputCount) {
					if (this.inputQueue[inputIndex][0] == 1) {
						handleSongKey(
								this.inputQueue[inputIndex++][1]);
					} else {
						handleSongRelease(
								this.inputQueue[inputIndex++][1]);
					}
				}
				break;

			case 22:
				while (inputIndex < this.inputCount) {
					if (this.inputQueue[inputIndex][0] == 1) {
						handleLevelKey(
								this.inputQueue[inputIndex++][1]);
					} else {
						inputIndex++;
					}
				}
				break;

			case 38:
				while (inputIndex < this.inputCount) {
					if (this.inputQueue[inputIndex][0] == 1) {
						handleLanguageKey(
								this.inputQueue[inputIndex++][1]);
					} else {
						inputIndex++;
					}
				}
				break;

			case 42:
				while (inputIndex < this.inputCount) {
					if (this.inputQueue[inputIndex][0] == 1) {
						handleScoreKey(
								this.inputQueue[inputIndex++][1]);
					} else {
						inputIndex++;
					}
				}
				break;

			default:
				break;
		}
		// The queue is emptied even for states with no case, so keys pressed there are discarded.
		this.inputCount = 0;
	}

	/**
	 * 加载 Logo 资源并重置计时
	 */
	private void loadLogo() {
		// stateTimer counts the frames the logo has been shown; updateSplash moves on once it
		// passes 30.
		stateTimer = 0;
		if (this.logoImage != null) {
			this.logoImage = null;
		}
		// The language menu has already run by this point, and the loading state that follows uses
		// regionIndex.
		this.logoImage = resourceLoader.loadImage("logo1");
	}

	/**
	 * 更新 Logo 停留时间，超时自动进入加载界面
	 */
	private void updateSplash() {
		// The request is made on the 32nd update, which is about 2 s at the 60 ms frame floor; it
		// is repeated until the switch happens on the next frame.
		if (stateTimer > 30) {
			requestState(-3);
		}
		stateTimer++;
	}

	/**
	 * 绘制白底 Logo
	 * 
	 * @param graphics 绘图上下文
	 */
	private void paintLogoWhite(Graphics graphics) {
		if (this.logoImage == null)
			return;
		// The screen is filled white (0xFFFFFF) behind the logo.
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, 128, 160);
		// Anchor 3 is HCENTER|VCENTER, so the logo is centred on the screen.
		graphics.drawImage(this.logoImage, 64, 80, 3);
	}

	/**
	 * 释放背景与标题图片
	 */
	private void clearImages() {
		this.logoImage = null;
		this.titleImage = null;
	}

	/**
	 * 初始化加载界面（加载字符串、状态）
	 */
	private void enterLoading() {
		// introLoaded stays false until the basic assets are in; until then the key handler
		// ignores input and the prompt stays hidden.
		this.introLoaded = false;
		// loadPercent is loadProgress * 100 / 7, so each step adds about 14 px to the bar.
		this.loadTotal = 7;
		loadProgress = 0;
		this.loadPercent = 0;
		// The intro text is paged; menuCursor selects the page shown.
		this.menu.setSize(118, 80);
		this.menu.setText(Strings.introText[regionIndex]);
		this.menuCursor = 0;
		// The prompt box is three lines tall and appears once loading ends.
		this.messageMenu.setSize(120, lineHeight * 3);
		this.messageMenu.setText(Strings.loadedPromptText[regionIndex]);
	}

	/**
	 * 更新加载状态
	 */
	private void updateLoading() {
		// One asset step is loaded per frame, so the screen keeps drawing between loads.
		loadStageAssets();

		// After step 10 the screen accepts keys and shows its prompt; later calls go on raising
		// loadProgress through the empty default case.
		if (loadProgress > 10) {
			this.introLoaded = true;
			setFlag(1);
		}
	}

	/**
	 * 绘制加载界面
	 * 
	 * @param graphics 绘图上下文
	 */
	private void paintLoadingMenu(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 128, 160);

		graphics.setFont(mainFont);

		// The prompt is placed so that its bottom sits 10 px above the screen's lower edge.
		int y = 160 - this.messageMenu.getHeight() - 10;
		if (this.introLoaded) {
			this.messageMenu.paint(graphics, 64, y, 17,
					37119);
		}

		graphics.setColor(16777215);
		// The current intro page is drawn centred on x 59, leaving room for the scroll bar at x
		// 122.
		this.menu.paintPage(graphics, 59, 10, 17, this.menuCursor, true);

		// The scroll bar appears only for multi-page text; the thumb top is 10 + page * 20 /
		// (pages - 1), so page 1 of 3 puts it at 20.
		if (this.menu.pageCount() > 1) {
			graphics.setColor(6973030);
			graphics.fillRect(122, 10, 3, 70); // 滚动条外框

			graphics.setColor(16777215);
			graphics.fillRect(122, 10 + (this.menuCursor * 20) / (this.menu.pageCount() - 1), 3, 50); // 游标
		}

		// The bar's frame starts 2 px below the prompt box.
		y += (this.messageMenu.getHeight() + 2);
		graphics.drawRect(0, y, 128, 8); // 加载框
		for (int x = 0; x < this.loadPercent; x++) {
			// x & 63 repeats every 64 px and |32 - it| runs 32 down to 0 and back up, so grey goes
			// 192 at x 0, 64 at x 32, and back to 192 at x 64.
			int grey = 64 + (Math.abs(32 - (x & 0x3f)) << 2);
			graphics.setColor(grey, grey, grey);
			graphics.fillRect(x, y + 2, 1, 5);
		}
	}

	/**
	 * 释放文本框内容
	 */
	private void clearMenu() {
		this.menu.clear();
	}

	/**
	 * 加载界面按键处理（翻页、确认）
	 * 
	 * @param key 游戏内部键码
	 */
	private void handleLoadingKey(int key) {
		// Keys are ignored until the basic assets are loaded.
		if (!this.introLoaded)
			return;
		switch (key) {
			// Keys 2 and 12 go back a page, stopping at page 0.
			case 2:
			case 12:
				if (this.menuCursor > 0) {
					this.menuCursor--;
					break;
				}
				break;
			// Key 7 moves on to the sound prompt.
			case 7:
				requestState(9);
				break;
			case 8:
			// Keys 8 and 18 go forward a page, stopping at the last page.
			case 18:
				if (this.menuCursor < this.menu.pageCount() - 1) {
					this.menuCursor++;
					break;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * 推进加载进度并更新百分比
	 */
	private void advanceLoadStep() {
		loadProgress++;
		// Integer percent of the 7 steps: step 3 gives 300 / 7 = 42, which paintLoadingMenu draws
		// as 42 px of bar.
		this.loadPercent = (loadProgress * 100) / this.loadTotal;
	}

	/**
	 * 分步加载基础资源
	 */
	private void loadStageAssets() {
		// The step counter rises before the switch, so the first call runs case 1.
		advanceLoadStep();

		try {
			switch (loadProgress) {
				case 1: // 初始化游戏与存档
					// The single scene object is created here and kept in a static field; stage
					// loading and play reuse it.
					gameSession = new RhythmScene(this);
					// hasSave records whether a career save exists; the main menu uses it to show
					// or hide its first row.
					if (!loadData(6)) {
						this.hasSave = false;
					} else {
						this.hasSave = true;
					}
					// If the career ranking cannot be read, the defaults now held in rankNames and
					// rankScores are written to record 2.
					if (!loadData(2)) {
						saveData(2);
					}

					this.stageNames = null;
					this.stageScores = null;
					// There are three ranking tables, one per mode, with five places each.
					this.stageNames = new String[3][5];
					this.stageScores = new int[3][5];
					// If record 3 cannot be read, default names and scores are copied into all
					// three tables before the loop below reads records 4 and 5.
					if (!loadData(3)) { // 没有记录则加载默认值
						for (int i = 0; i < this.stageNames.length; i++) {
							System.arraycopy(stageRankNames[i], 0, this.stageNames[i], 0, 5);
							System.arraycopy(stageRankScores[i], 0, this.stageScores[i], 0, 5);
						}
					}

					// Records 3, 4 and 5 hold the mode rankings; any that cannot be read is
					// written back from the table.
					for (int i = 0; i < stageIds.length; i++) {
						if (!loadData(3 + i)) {
							saveData(3 + i);
						}
					}
					break;

				case 2:
					// The menu music player is built here but not started; updateFrame plays it
					// once an entry handler sets musicPhase to 2.
					menuPlayer = new AudioPlayer("", 6, 1);
					break;
				case 3:
					// Steps 6 and 7 have no case, so they only advance the progress.
					this.fuhaoImages = new Image[2];
					for (int i = 0; i < 2; i++) {
						this.fuhaoImages[i] = resourceLoader.loadImage("fuhao" + i);
					}
					break;
				case 4:
					this.dialogImages = new Image[2];
					this.dialogImages[0] = resourceLoader.loadImage("dialog");
					this.arrowImages = new Image[2];
					this.arrowImages[0] = resourceLoader.loadImage("arrow0");
					this.arrowImages[1] = resourceLoader.loadImage("arrow1");
					break;
				case 5:
					this.numberImages = new Image[2];
					this.numberImages[0] = resourceLoader.loadImage("number0");
					this.barImage = resourceLoader.loadImage("bar");
					break;
				case 8:
					// Six slots: 0 is the body, 1 to 3 are faces, and 4 and 5 are the hand poses
					// read by paintCharacter.
					this.faceImages = new Image[6];
					this.faceImages[0] = resourceLoader.loadImage("m1");
					this.faceImages[4] = resourceLoader.loadImage("hand1");
					this.faceImages[5] = resourceLoader.loadImage("hand2");
					break;
				case 9:
					for (int i = 1; i < 4; i++) {
						this.faceImages[i] = resourceLoader.loadImage("face" + i);
					}
					break;
				case 10:
					this.chibangImage = resourceLoader.loadImage("chibang");
					break;
				default:
					break;
			}
		} catch (Exception ex) {
			// A failed step is printed with its number and loading goes on, so that step's images
			// may stay null.
			System.out.println("LoadResources err : " + loadProgress);
			ex.printStackTrace();
		}
	}

	/**
	 * 进入关卡加载
	 */
	private void enterStageLoading() {
		// Phase 1 keeps updateFrame from restarting menu music while the stage loads.
		this.musicPhase = 1;
		this.musicArgs[0] = 1;

		// The menu player is stopped and closed before the stage music player is made.
		releaseMenuPlayer();
		clearFlags();
		clearTitleImages();

		// stageReady stays false until the last loading step.
		this.stageReady = false;
		this.loadingImages = new Image[1];
		this.loadingImages[0] = resourceLoader.loadImage("loading0");
		// Both counters restart at 0; stepLoading raises loadProgress once per frame, and its
		// milestones run up to step 20.
		loadProgress = 0;
		this.uiLoadIndex = 0;
	}

	/**
	 * 离开关卡加载时释放图片
	 */
	private void exitLoading() {
		// Drops the loading-screen images once stage loading is left.
		this.titleImage = null;
		this.loadingImages = null;
		System.gc();
	}

	/**
	 * 逐步加载关卡资源
	 */
	private void stepLoading() {
		try {
			// Each frame runs the stage-specific step, then the UI image step, then the common
			// milestones below, all keyed on the same loadProgress value.
			loadStageAssetsStep();
			loadUiImage();

			switch (loadProgress) {
			case 1:
				this.board = new Board();
				// The sprite array has one slot per entry in this stage's uiIds row; stage 30 gets
				// 12 slots, stage 32 gets 5.
				gameSession.sprites = new Image[uiIds[this.stageId
						- 30].length];
				break;
			case 17:
				// Stage music starts at step 17 with the current volume.
				startStageMusic();
				break;
			case 18:
				// Face frames 1-3 are swapped for face4-face6 for play. exitGame loads
				// face1-face3 back when the game is left.
				for (int i = 1; i < 4; i++) {
					this.faceImages[i] = null;
					this.faceImages[i] = resourceLoader.loadImage("face"
							+ (i + 3));
				}
				break;
			case 20:
				// At step 20 the stage is marked ready, phase 2 lets updateFrame start the
				// background music, and play (-5) is requested.
				this.stageReady = true;
				this.musicPhase = 2;
				requestState(-5);
				// Dialog and bar images are dropped for play; enterResultScreen loads them again.
				if (this.dialogImages != null) {
					for (int i = 0; i < this.dialogImages.length; i++) {
						this.dialogImages[i] = null;
					}
				}
				this.barImage = null;
				break;
			default:
				break;
			}
		} catch (Exception ex) {
			// Errors are printed and loadProgress still rises below, so loading reaches step 20
			// even after a failed step.
			ex.printStackTrace();
		}
		loadProgress++;
	}

	/**
	 * 每步加载一张关卡界面图片
	 */
	private void loadUiImage() {
		// UI images load one per frame from step 2 onward: step 2 loads entry 0 of the stage's
		// uiIds row, and step 13 loads entry 11.
		if (loadProgress - 2 == this.uiLoadIndex) {
			// Past the end of the row, no image is loaded but the index still rises, so it stays
			// in step with loadProgress.
			if (this.uiLoadIndex < gameSession.sprites.length) {
				byte i = uiIds[this.stageId - 30][this.uiLoadIndex];

				String imagePath;

				// 部分图片按语言加后缀
				if (i != 6 && i != 9 && i != 10
						&& i != 14 && i != 15 && i != 38
						&& i != 49) {
					imagePath = "ui" + i;
				} else {
					imagePath = "ui" + i
							+ EffectIds.langSuffix[regionIndex];
				}

				gameSession.sprites[this.uiLoadIndex] = resourceLoader
						.loadImage(imagePath);
				System.out.println("get ui : "
						+ uiIds[this.stageId - 30][this.uiLoadIndex]);
			}

			this.uiLoadIndex++;
		}
	}

	/**
	 * 按关卡加载核心图片和资源
	 */
	private void loadStageAssetsStep() {
		// For each stage, steps 3 to 9 feed the board seven chunks, step 10 builds eight bubbles
		// on the shared board and scene, and later steps load background and note images and the
		// chart.
		switch (this.stageId) {
			case 30:
				if (loadProgress > 2 && loadProgress <= 9) {
					this.board.loadChunk(2, EffectIds.boardData30);
				} else if (loadProgress == 10) {
					this.bubbles = new Bubble[8];
					for (int i = 0; i < 8; i++) {
						this.bubbles[i] = new Bubble(this.board, gameSession);
					}
				} else if (loadProgress == 16) {
					gameSession.backgrounds = new Image[1];
					gameSession.backgrounds[0] = resourceLoader.loadImage("bg0");
				} else if (loadProgress == 18) {
					gameSession.noteImages = new Image[2];
					gameSession.noteImages[0] = resourceLoader.loadImage("note0");
				} else if (loadProgress == 19) {
					// The chart comes from mid<iniIndex>.ini; mode 1 keeps the first 4 bytes, and
					// each remaining character becomes one chart value.
					gameSession.chart = parseDigits(
							readIniText(1));
				}
				break;
			case 32:
				if (loadProgress > 2 && loadProgress <= 9) {
					this.board.loadChunk(1, EffectIds.boardData32);
				} else if (loadProgress == 10) {
					this.bubbles = new Bubble[8];
					for (int i = 0; i < 8; i++) {
						this.bubbles[i] = new Bubble(this.board, gameSession);
					}
				} else if (loadProgress == 15) {
					gameSession.backgrounds = new Image[2];
					gameSession.backgrounds[0] = resourceLoader.loadImage("bg1");
				} else if (loadProgress == 16) {
					gameSession.noteImages = new Image[2];
					gameSession.noteImages[0] = resourceLoader.loadImage("note5");
				} else if (loadProgress == 17) {
					gameSession.chart = parseDigits(
							readIniText(1));
				} else if (loadProgress == 18) {
					// Stage 32 turns its chart into notes during loading; prepareNotes reads
					// gameSession.level, which must already be set.
					prepareNotes();
				}
				break;
			case 35:
				if (loadProgress > 2 && loadProgress <= 9) {
					this.board.loadChunk(2, EffectIds.boardData35);
				} else if (loadProgress == 10) {
					this.bubbles = new Bubble[8];
					for (int i = 0; i < 8; i++) {
						this.bubbles[i] = new Bubble(this.board, gameSession);
					}
				} else if (loadProgress == 16) {
					gameSession.backgrounds = new Image[2];
					gameSession.backgrounds[0] = resourceLoader.loadImage("bg1");
				} else if (loadProgress == 18) {
					gameSession.noteImages = new Image[2];
					gameSession.noteImages[0] = resourceLoader.loadImage("note3");
				} else if (loadProgress == 19) {
					gameSession.chart = parseDigits(
							readIniText(1));
				}
				break;
			case 36:
				if (loadProgress > 2 && loadProgress <= 9) {
					this.board.loadChunk(1, EffectIds.boardData36);
				} else if (loadProgress == 10) {
					this.bubbles = new Bubble[8];
					for (int i = 0; i < 8; i++) {
						this.bubbles[i] = new Bubble(this.board, gameSession);
					}
				} else if (loadProgress == 15) {
					gameSession.backgrounds = new Image[3];
					gameSession.backgrounds[0] = resourceLoader.loadImage("bg2");
				} else if (loadProgress == 17) {
					// Stage 36 also loads one thumbnail image.
					gameSession.thumbnails = new Image[1];
					gameSession.thumbnails[0] = resourceLoader
							.loadImage("daoju2");
				} else if (loadProgress == 18) {
					gameSession.noteImages = new Image[3];
					gameSession.noteImages[0] = resourceLoader.loadImage("note1");
				} else if (loadProgress == 19) {
					gameSession.chart = parseDigits(
							readIniText(1));
				}
				break;
			default:
				break;
		}
	}

	/**
	 * 预处理节奏图，生成音符与长条信息
	 */
	public static void prepareNotes() {
		// In grid[row], column 0 is a lane 0..3, column 1 the note value on the row where a note
		// starts, and column 2 the length of a hold started on that row.
		gameSession.spawnCount = 0;
		gameSession.grid = new byte[gameSession.chart.length][5];
		int j = -1;

		for (int i = 0; i < gameSession.grid.length; i++) {// 保存音符和长条

			// Zero entries, and entries whose value % 4 is above level + 1, are skipped and end
			// any hold. At level 0 this drops the values 2, 3, 6 and 7.
			if (gameSession.chart[i] == 0
					|| gameSession.chart[i] % 4 > gameSession.level + 1) {
				j = -1;
			} else {
				// Values 1 to 4 are single notes; each one counts as a spawn and ends any hold.
				if (gameSession.chart[i] < 5) {
					gameSession.spawnCount++;
					j = -1;
					gameSession.grid[i][1] = gameSession.chart[i];
				} else {
					// j marks the row where the current hold started, -1 where none runs. Example:
					// chart[3..5] = 5,5,5 gives grid[3][1] = 5, grid[3][2] = 3 and one spawn.
					if (j == -1) {
						gameSession.spawnCount++;
						j = i;
						gameSession.grid[i][1] = gameSession.chart[i];
					}
					// Each row of a run of values of 5 or more adds one to the hold length kept on
					// the row where the run started.
					gameSession.grid[j][2]++;
				}
				if (gameSession.chart[i] != 0) {
					// Math.abs of nextInt() % 4 gives a lane from 0 to 3; every kept row gets its
					// own lane, hold rows included.
					gameSession.grid[i][0] = (byte) Math
							.abs(random.nextInt() % 4);
				}
			}
		}

		System.out.println("note total : " + gameSession.spawnCount);
	}

	/**
	 * 开始播放关卡音乐并设置音量
	 */
	private void startStageMusic() {
		// Opens a new player for the chosen track and applies the stored volume to both players.
		playMusic(this.musicIndex);
		setVolume(this.volume);
	}

	/**
	 * 绘制关卡加载画面
	 * 
	 * @param graphics 绘图上下文
	 */
	private void paintStageLoading(Graphics graphics) {
		graphics.setColor(14848767);
		graphics.fillRect(0, 0, 128, 160);
		paintProgressBar(graphics);
	}

	/**
	 * 绘制进度条和文字
	 * 
	 * @param graphics 绘图上下文
	 */
	private void paintProgressBar(Graphics graphics) {
		graphics.drawImage(this.loadingImages[0], 0, 151, 0);
		// The clip covers the part of the bar not yet loaded, which the fill below paints over.
		// Step 10 of 20 starts the clip at x 64 with width 64, so the left half shows the image.
		graphics.setClip(loadProgress * 128 / 20, 152, 128 - loadProgress * 128 / 20, 7);
		graphics.setColor(8750212);
		graphics.fillRect(0, 152, 128, 7);
		graphics.setColor(16777215);
		// The clip is reset so the label below is not cut off.
		graphics.setClip(0, 0, 128, 160);
		// Anchor 33 is BOTTOM|HCENTER, so the label sits on the bottom edge, centred.
		TextDrawer.drawText(graphics, Strings.loadingText[regionIndex], 64, 160, 33, 0);
	}

	/**
	 * 绘制暂停提示
	 * 
	 * @param graphics 绘图上下文
	 */
	private void paintPauseScreen(Graphics graphics) {
		// Page 0 of the pause text is centred on the screen, with its top at y 80.
		this.dialogMenu.paintPage(graphics, 64, 80, 17, 0, true);
	}

	/**
	 * 暂停提示的按键处理
	 * 
	 * @param key 游戏内部键码
	 */
	private void handlePauseKey(int key) {
		// Only key 7 dismisses the pause overlay; any other key is ignored while it shows.
		if (key == 7) {
			this.overlayState = 0;
			this.dialogMenu.clear();
			// If the pause came in from the stage-loading state, phase 2 queues its music again.
			if (previousState == 11) {
				this.musicPhase = 2;
			}
			// The scene is resumed on the next updateFrame, not on the key thread.
			this.resumeRequested = true;
		}
	}

	/**
	 * 进入声音开关询问界面
	 */
	private void enterSoundPrompt() {
		// Flag 1 shows the left icon hint.
		setFlag(1);
		// Loaded here and kept by the press-any-key state that follows.
		this.logoImage = resourceLoader.loadImage("menuprepare");
		loadTitleImage();
		this.menuTop = 60;
		// On this screen rowHeight is the horizontal gap between Yes and No: Yes lands at x 29 and
		// No at x 89.
		this.rowHeight = 60;
	}

	/**
	 * 绘制声音开关询问界面
	 * 
	 * @param graphics 绘图上下文
	 */
	private void paintSoundPrompt(Graphics graphics) {
		paintBackground(graphics);
		paintTiledPanel(graphics, this.dialogImages[0], 24, this.menuTop, 50, 17);
		FontHelper.drawString(graphics, Strings.soundPromptText[regionIndex], 64, this.menuTop + 5, 17, 16777215);
		FontHelper.drawString(graphics, Strings.yesText[regionIndex], 64 - this.rowHeight / 2 - 5,
				this.menuTop + 30, 20, 16777215);
		FontHelper.drawString(graphics, Strings.noText[regionIndex], 64 + this.rowHeight / 2 - 5,
				this.menuTop + 30, 20, 16777215);
		// The arrow sits at x 5 for Yes and x 65 for No, and bobs with frameAnim.
		paintArrow(graphics, 5 + (selectedIndex - 1) * this.rowHeight, this.menuTop + 25
				+ this.frameAnim[frameCounter / 2 % this.frameAnim.length], 0);
	}

	/**
	 * 声音开关询问的按键处理
	 * 
	 * @param key 游戏内部键码
	 */
	private void handleSoundPromptKey(int key) {
		switch (key) {
			// Keys 4 and 14 select Yes; keys 6 and 16 select No.
			case 4:
			case 14:
				if (selectedIndex != 1) {
					selectedIndex = 1;
					break;
				}
				break;
			case 5:
			case 7:
			case 15:
				// Yes turns sound on at volume 4; No sets volume 0 and turns sound off.
				if (selectedIndex == 1) {
					this.soundOn = true;
					this.volume = 4;
				} else {
					this.volume = 0;
					this.soundOn = false;
				}
				setVolume(this.volume);
				// Record 1 stores volume, soundOn and optionFlag, in that order.
				saveData(1);
				requestState(8);
				break;
			case 6:
			case 16:
				if (selectedIndex != 2) {
					selectedIndex = 2;
					break;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * 进入“按任意键”界面
	 */
	private void enterPressAnyKey() {
		clearFlags();
		this.transitionActive = true;
		// The menuprepare background from the sound prompt is kept if it is still loaded.
		if (this.logoImage == null) {
			this.logoImage = resourceLoader.loadImage("menuprepare");
		}
		// Phase 2 with arguments (0, -1) makes updateFrame start menu music on the next update.
		this.musicPhase = 2;
		this.musicArgs[0] = 0;
		this.musicArgs[1] = -1;
		// The hint box is two lines tall.
		this.menu.setSize(118, lineHeight << 1);
		this.menu.setText(Strings.pressAnyKeyText[regionIndex]);
	}

	/**
	 * 绘制闪烁提示文字
	 * 
	 * @param graphics 绘图上下文
	 */
	private void paintBlinkHint(Graphics graphics) {
		// The hint is hidden while (frameCounter / 8) % 3 is 0, which is 8 of every 24 frames.
		if ((frameCounter / 8) % 3 != 0) {
			this.menu.paint(graphics, 64, 150 - this.menu.getHeight(), 17, 0);
		}
		// subCounter cycles 0, 1, 2 once per paint.
		if (this.subCounter != 2) {
			this.subCounter++;
		} else {
			this.subCounter = 0;
		}
	}

	/**
	 * 任意键进入主菜单
	 * 
	 * @param key 游戏内部键码
	 */
	private void handleAnyKey(int key) {
		// A key mapped to -100 does not count as a press for this screen.
		if (key == -100) {
			return;
		}
		requestState(-4);
	}

	/**
	 * 绘制翅膀箭头
	 * 
	 * @param graphics 绘图上下文
	 * @param x X 坐标
	 * @param y Y 坐标
	 * @param frame 帧序号
	 */
	public final void paintArrow(Graphics graphics, int x, int y, int frame) {
		// The arrow image is a vertical strip of 23x17 frames; the clip shows one frame, and frame
		// f is drawn 17 * f px higher.
		graphics.setClip(x, y, 23, 17);
		graphics.drawImage(this.chibangImage, x, y - frame * 17, 0);
	}

	/**
	 * 重置面板尺寸动画
	 */
	private void resetMenuSize() {
		// The grow animation restarts from a zero-sized panel the next time setMenuSize is called.
		this.transitionActive = true;
		this.viewWidth = 0;
		this.viewHeight = 0;
	}

	/**
	 * 平滑缩放面板尺寸（展开动画）
	 * 
	 * @param width 目标宽度
	 * @param height 目标高度
	 * @param total 总步骤
	 * @param step 当前步骤
	 */
	public final void setMenuSize(int width, int height, int total, int step) {
		// Does nothing once the animation has finished or was never started.
		if (this.transitionActive) {
			if (step <= total) {
				// The per-step size is divided first: width 118 over 10 steps gives 11 px a step,
				// so step 10 gives 110 and step 11 jumps to the full 118 and stops.
				this.viewWidth = (width / total) * step;
				this.viewHeight = (height / total) * step;
			} else {
				this.transitionActive = false;
				this.viewWidth = width;
				this.viewHeight = height;
			}
		}
	}

	/**
	 * 每帧更新滑动动画（水平偏移）
	 */
	private void updateSlide() {
		// Each call moves negative offsets 35 px toward 0 and clamps them at 0; the transition
		// ends on a call that finds the last offset already at 0.
		if (transitionBusy) {
			for (int i = 0; i < slideOffsets.length; i++) {
				if (slideOffsets[i] < 0) {
					slideOffsets[i] += 35;
				}
				// An offset that starts at 29 is clamped to 0 on the first call and ends the
				// transition on the second call.
				if (slideOffsets[i] == 0) {
					slideOffsets[i] = 0;
					if (i == slideOffsets.length - 1) {
						transitionBusy = false;
						slideTimer = 0;
					}
				}
				if (slideOffsets[i] >= 0) {
					slideOffsets[i] = 0;
				}
			}
		} else {
			return;
		}
	}

	/**
	 * 进入主菜单
	 */
	private void enterMainMenu() {
		clearFlags();
		setFlag(1);
		// transitionBusy blocks menu keys until updateSlideTimer clears it.
		this.transitionBusy = true;
		frameCounter = 0;
		this.slideTimer = 0;
		this.confirmed = false;
		this.menuTop = 60;
		this.rowHeight = 18;
		this.menuItems = Strings.mainMenuItems[regionIndex];
		this.menuRowCnt = 5;
		// Five rows of 18 px plus 10 gives a 100 px panel.
		this.viewHeight = this.menuRowCnt * this.rowHeight + 10;

		// With a career save, the first item (continue) is shown; without one, menuBase 1 hides it
		// and the list starts at item 1.
		if (this.hasSave) {
			menuBase = 0;
		} else {
			menuBase = 1;
		}
		this.menuItemCnt = (byte) (this.menuItems.length
				- menuBase);
		this.hasMoreRows = false;

		// Scroll arrows appear only when there are more items than the five visible rows.
		if (this.menuRowCnt < this.menuItemCnt) {
			this.hasMoreRows = true;
		}
		this.slideOffsets = new int[this.menuRowCnt];

		for (int i = 0; i < this.menuRowCnt; i++) {
			// Each row starts with offset 29.
			this.slideOffsets[i] = 29;
		}

		// The menu background is loaded only when no background is held.
		if (this.logoImage == null) {
			this.logoImage = resourceLoader.loadImage("titleBG");
		}
		loadTitleImage();
		// Queues menu music to restart with arguments (0, -1).
		this.musicPhase = 2;
		this.musicArgs[0] = 0;
		this.musicArgs[1] = -1;
	}

	/**
	 * 释放标题画面图片
	 */
	private void clearTitleImages() {
		this.logoImage = null;
		this.titleImage = null;
		this.backgroundImage = null;
		this.menuImage = null;
	}

	/**
	 * 更新菜单进入动画计时
	 */
	private void updateSlideTimer() {
		// (slideEnd - slideStart) / slideStep = (-7 + 20) / 10 = 1, so the first update moves
		// slideTimer to 1 and the second clears transitionBusy.
		if (this.slideTimer < (slideEnd - this.slideStart) / this.slideStep) {
			this.slideTimer++;
		} else {
			this.transitionBusy = false;
		}
	}

	/**
	 * 绘制主菜单项
	 * 
	 * @param graphics 绘图上下文
	 */
	private void paintMenuItems(Graphics graphics) {
		for (int i = 0; i < this.menuRowCnt; i++) {
			int itemIdx = i + menuBase;
			// Stops when the list has fewer items than visible rows.
			if (i >= this.menuItemCnt)
				break;
			// The bar image is clipped to a 10 px tall row.
			graphics.setClip(0, menuTop + i * rowHeight, 128, 10);
			graphics.drawImage(this.barImage, 64, menuTop + i * rowHeight, 17);

			// selectedIndex - cursorOffset is the highlighted row's position in the visible
			// window, counted from 0.
			if (i == selectedIndex - cursorOffset) {
				int anim = this.frameAnim[(frameCounter / 3) % this.frameAnim.length];

				// Frames 0 and 1 of the arrow strip are drawn at x 8 and x 97, bobbing with
				// frameAnim.
				paintArrow(graphics, 8, menuTop - 8 + ((
					selectedIndex - cursorOffset) * rowHeight) + anim, 0);
				paintArrow(graphics, 97, menuTop - 8 + ((
					selectedIndex - cursorOffset) * rowHeight) + anim, 1);
			}

			// (10 - lineHeight) >> 1 centres text on the 10 px bar; with lineHeight 20 it starts 5
			// px above the bar.
			graphics.setClip(0, menuTop + i * rowHeight + (10 - lineHeight >> 1), 128, lineHeight);
			// The item shown is cursorOffset + row + menuBase - 1: with no save and the window at
			// the top, row 0 shows item 1.
			TextDrawer.drawText(graphics, Strings.mainMenuItems[regionIndex][cursorOffset + itemIdx - 1], 64,
					menuTop + i * rowHeight + (10 - lineHeight >> 1), 17, 0);
		}

		if (this.hasMoreRows) {
			// The scroll arrows move 2 px apart while up or down is held, because the key handlers
			// set these offsets.
			paintArrowRow(graphics, 49, menuTop + this.menuRowCnt
					* this.rowHeight - upArrowOffset, 2);
			paintArrowRow(graphics, 69, menuTop + this.menuRowCnt
					* this.rowHeight + downArrowOffset, 3);
		}
	}

	/**
	 * 选择上一项（循环）
	 */
	private void moveSelectionUp() {
		// subCounter restarts on every cursor move.
		subCounter = 0;

		if (selectedIndex > 1) {
			selectedIndex--;
		} else {
			// Going up from the first item wraps to the last and scrolls the window to the end:
			// with 7 items and 5 rows, cursorOffset becomes 3 and the window shows items 3 to 7.
			selectedIndex = menuItemCnt;
			cursorOffset = (byte) (menuItemCnt - (menuRowCnt - 1));
		}

		// Scrolls the window up when the selection moves above it.
		if (selectedIndex < cursorOffset) {
			cursorOffset = (byte) selectedIndex;
		}
	}

	/**
	 * 选择下一项（循环）
	 */
	private void moveSelectionDown() {
		subCounter = 0;

		if (selectedIndex < menuItemCnt) {
			selectedIndex++;
		} else {
			// Going down from the last item wraps to the first and moves the window back to the
			// top.
			selectedIndex = 1;
			cursorOffset = 1;
		}

		// Scrolls the window down one row once the selection passes its last visible row.
		if (selectedIndex > cursorOffset + (menuRowCnt - 1)) {
			cursorOffset++;
		}
	}

	/**
	 * 主菜单按键处理
	 * 
	 * @param key 游戏内部键码
	 */
	private void handleMainMenuKey(int key) {
		// Keys are ignored while the menu's entry transition runs.
		if (this.transitionBusy)
			return;
		switch (key) {
			case 2:
			case 12:
				moveSelectionUp();
				this.upArrowOffset = 2;
				break;
			case 5:
			case 7:
			case 15:
				// Maps the visible selection back to the full item list: with no save, selection 1
				// becomes item 1, new career.
				int itemIdx = selectedIndex + menuBase - 1;
				switch (itemIdx) {
					case 0:
						// confirmed tells the career screen that its back key should return to the
						// main menu; record 8 restores unlocked levels.
						this.confirmed = true;
						loadData(8);
						requestState(16);
						break;
					case 1:
						// A new career clears level, name, track and score before the intro.
						resetCareer();
						requestState(14);
						break;
					case 2:
						requestState(17);
						break;
					case 3:
						requestState(19);
						break;
					case 4:
						requestState(2);
						break;
					// Item 5 opens state 4, whose entry handler shows the help text; item 6 opens
					// state 3, which shows the about text.
					case 5:
						requestState(4);
						break;
					case 6:
						requestState(3);
						break;
					case 7:
						requestState(-7);
						break;
					default:
						break;
				}
				break;
			case 8:
			case 18:
				moveSelectionDown();
				this.downArrowOffset = 2;
				break;
			default:
				break;
		}
	}

	/**
	 * 主菜单按键释放处理
	 * 
	 * @param key 游戏内部键码
	 */
	private void handleMainMenuRelease(int key) {
		if (this.transitionBusy)
			return;
		switch (key) {
			case 2:
			case 12:
				// Releasing up or down lets its scroll arrow settle back.
				upArrowOffset = 0;
				break;

			case 8:
			case 18:
				downArrowOffset = 0;
				break;
			default:
				break;
		}
	}

	/**
	 * 进入难度选择
	 */
	private void enterLevelSelect() {
		clearFlags();
		setFlag(1);
		setFlag(2);
		// Record 8 fills unlockedStages and levelUnlocked, which limit the rows that can be
		// chosen.
		loadData(8);
		if (this.logoImage == null) {
			this.logoImage = resourceLoader.loadImage("titleBG");
		}
		loadTitleImage();
		// This icon is drawn over levels that are not yet unlocked.
		this.iconImage = resourceLoader.loadImage("fuhao3");
		this.menuItems = Strings.levelMenuItems[regionIndex];
		this.menuItemCnt = (byte) this.menuItems.length;
		this.menuRowCnt = 3;
		this.menuTop = 55;
		this.rowHeight = 22;
	}

	/**
	 * 绘制难度选择
	 * 
	 * @param graphics 绘图上下文
	 */
	private void paintLevelSelect(Graphics graphics) {
		graphics.setColor(16777215);
		// The panel covers 3 rows of 22 px plus 5.
		paintTiledPanel(graphics, this.dialogImages[0], 24, this.menuTop - 10,
				5 + this.menuRowCnt * this.rowHeight, 17);

		for (int i = 0; i < this.menuRowCnt; i++) {
			graphics.setClip(0, this.menuTop + i * this.rowHeight, 128, 10);
			graphics.drawImage(this.barImage, 64, this.menuTop + i * this.rowHeight, 17);
			// On the selected row the bar image is drawn again 11 px higher inside the same clip,
			// showing a different band of the image.
			if (i == selectedIndex - 1 && !this.transitionBusy) {
				graphics.setClip(0, this.menuTop + i * this.rowHeight, 128, 10);
				graphics.drawImage(this.barImage, 64, this.menuTop + i
						* this.rowHeight - 11, 17);
			}
			graphics.setClip(0, this.menuTop + i * this.rowHeight - 4, 128, 20);
			TextDrawer.drawText(graphics, this.menuItems[i], 64, this.menuTop
					+ i * this.rowHeight - 4, 17,
					0);
			// Rows above unlockedStages get the icon: with 0 unlocked, rows 1 and 2 show it.
			if (i > this.unlockedStages) {
				// 未解锁难度显示锁图标
				graphics.setClip(18, this.menuTop + i * this.rowHeight - 3, 21, 23);
				graphics.drawImage(this.iconImage, 18, this.menuTop + i * this.rowHeight - 3,
						0);
			}
		}
		paintArrow(graphics, 6, this.menuTop - 10 + ((
			selectedIndex - 1) * this.rowHeight)
				+ this.frameAnim[(frameCounter / 3) % this.frameAnim.length], 0);
		paintArrow(graphics, 98, this.menuTop - 10 + ((
			selectedIndex - 1) * this.rowHeight)
				+ this.frameAnim[(frameCounter / 3) % this.frameAnim.length], 1);
	}

	/**
	 * 难度选择按键处理
	 * 
	 * @param key 游戏内部键码
	 */
	private void handleLevelKey(int key) {
		if (this.transitionBusy)
			return;
		switch (key) {
			case 2:
			case 12:
				// The cursor cycles only through rows 1 to unlockedStages + 1.
				if (selectedIndex > 1) {
					selectedIndex--;
				} else {
					selectedIndex = this.unlockedStages + 1;
				}
				break;
			case 3:
				requestState(-4);
				break;
			case 5:
			case 7:
				// A row starts only if levelUnlocked marks it; the career difficulty is the row
				// number minus 1.
				if (levelUnlocked[selectedIndex - 1] == 1) {
					setLevel((byte) (selectedIndex - 1));
					requestState(16);
				}
				break;
			case 8:
			case 18:
				if (selectedIndex < this.unlockedStages + 1) {
					selectedIndex++;
				} else {
					selectedIndex = 1;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * 进入生涯曲目界面
	 */
	private void enterCareer() {
		clearFlags();

		// The screen loads its images a step per frame in updateCareer, and keys wait until step
		// 20.
		this.transitionBusy = true;
		loadProgress = 0;
		this.playMode = EffectIds.careerMode;
		releaseTitleImage();

		this.imageDirty = false;
		if (this.logoImage == null) {
			this.logoImage = resourceLoader.loadImage("titleBG");
		}
		this.loadingImages = new Image[1];
		this.loadingImages[0] = resourceLoader.loadImage("loading0");
		setFaceState(0);
		// The track number picks the mode, and so the stage: track 1 gives mode 1 and stage 32.
		this.selectedStage = gameImageIndex[this.levelIndex];
		this.stageId = stageIds[this.selectedStage];
		// Career tracks use music 0, 1 and 2.
		this.musicIndex = levelIndexTable[this.levelIndex];
		// iniIndex is music * 2 plus the stage's offset; stages 30, 32 and 35 have offset 0, so
		// track 1 reads mid2.ini.
		this.iniIndex = this.musicIndex * 2 + stageOffsets[this.stageId - 30];
		// The scene's play level comes from the difficulty row and the track: difficulty 2, track
		// 2 gives 2.
		gameSession.level = levelTracks[this.level][this.levelIndex];
		// Record 9 restores how many characters are unlocked.
		loadData(9);
	}

	/**
	 * 释放生涯曲目界面图片
	 */
	private void clearCareerAssets() {
		this.titleImage = null;
		this.backgroundImage = null;
		this.menuImage = null;
		this.gameImages = null;
	}

	/**
	 * 重置生涯进度
	 */
	private void resetCareer() {
		this.nameEntered = false;
		setLevel((byte) 0);
		this.playerName = "";
		this.levelIndex = 0;
		this.score = 0;
	}

	/**
	 * 删除生涯存档
	 */
	private void clearCareerSave() {
		this.hasSave = false;
		// Removing record 6 stops the main menu from offering continue.
		this.rsMgr.deleteRecord(6);
	}

	/**
	 * 更新生涯曲目界面
	 */
	private void updateCareer() {
		// A character change is applied on the next update by reloading the body as "m" plus
		// (index + 1).
		if (this.imageDirty) {
			this.faceImages[0] = null;
			this.faceImages[0] = resourceLoader.loadImage("m" + (this.characterIndex + 1));
			this.imageDirty = false;
		}
		// Loading steps: 1 loads the mode picture, 5 the label strip, 18 the track text, and 20
		// ends the wait and shows both icon hints.
		switch (loadProgress) {
			case 1:
				this.gameImages = new Image[1];
				this.gameImages[0] = resourceLoader.loadImage("game" + gameImageIndex[this.levelIndex]);
				break;
			case 5:
				this.menuImage = resourceLoader.loadImage("menu3");
				break;
			case 18:
				this.menu.setSize(108, mainFont.getHeight() + 1 << 1);
				this.menu.setText(Strings.careerStageTexts[regionIndex][this.levelIndex][this.level]);
				break;
			case 20:
				this.transitionBusy = false;
				setFlag(1);
				setFlag(2);
				break;
			default:
				break;
		}
		// Until step 20 each update only advances loading; after that it runs the face animation.
		if (loadProgress < 20) {
			loadProgress++;
			return;
		}
		updateCharacterFace();
	}

	/**
	 * 绘制生涯曲目界面
	 * 
	 * @param graphics 绘图上下文
	 */
	private void paintCareer(Graphics graphics) {
		graphics.drawImage(this.logoImage, 0, 0, 0);
		if (this.transitionBusy) {
			// While loading, only the background and the 20-step progress bar are drawn.
			paintProgressBar(graphics);
			return;
		}
		paintCharacter(graphics, 74, 50, 1, this.faceState);
		graphics.drawImage(this.gameImages[0], 10, 55, 0);
		// The track number is shown counting from 1.
		TextDrawer.drawText(graphics, String.valueOf(Strings.stageLabels[regionIndex][0]) + " "
				+ (this.levelIndex + 1), 4, 4, 0, 1087487);
		graphics.setClip(0, 0, 128, 20);
		// Anchor 24 is TOP|RIGHT, so the score ends at x 126.
		TextDrawer.drawText(graphics, String.valueOf(this.score), 126, 0, 24, 1087487);
		graphics.setClip(0, 32, 128, 10);
		graphics.drawImage(this.barImage, 64, 32, 17);
		paintArrow(graphics, 0, 27 + this.frameAnim[frameCounter / 3 % this.frameAnim.length], 0);
		paintArrow(graphics, 106, 27 + this.frameAnim[frameCounter / 3 % this.frameAnim.length], 1);
		graphics.setClip(0, 29, 128, 10);
		// menu3 is a vertical strip of 10 px labels; shifting it up by 10 * levelIndex + 10 shows
		// the band for the current track.
		graphics.drawImage(this.menuImage, 64, 29 - this.levelIndex * 10 - 10, 17);
		// The text panel is two lines tall; with lineHeight 20 it starts at y 116.
		paintTiledPanel(graphics, this.dialogImages[0], 6, 160 - (lineHeight + 2 << 1), lineHeight << 1, 17);
		this.menu.paintPage(graphics, 62, 160 - (lineHeight + 2 << 1) + 2, 17, 0, false);
		if (this.menu.pageCount() > 1) {
			graphics.setColor(0);
			graphics.fillRect(118, 117, 3, 30);
			graphics.setColor(16777215);
			// The thumb moves 10 px over the scroll range, scrollLine / (totalLines -
			// visibleLines).
			graphics.fillRect(118, 117 + this.menu.scrollLine * 10
					/ (this.menu.totalLines - this.menu.visibleLines), 3, 20);
		}
	}

	/**
	 * 绘制角色（身体、表情、手部）
	 * 
	 * @param graphics 绘图上下文
	 * @param x X 坐标
	 * @param y Y 坐标
	 * @param hand 手部姿势
	 * @param face 表情动画序号
	 */
	public final void paintCharacter(Graphics graphics, int x, int y, int hand, int face) {
		// All character parts are drawn 7 px below the given y.
		y += 7;
		graphics.setClip(0, 0, 128, 160);
		graphics.drawImage(this.faceImages[0], x, y, 0);
		// faceFrames values 0..2 map to faceImages 1..3. faceState picks the row, and the column
		// advances every 2 frames.
		graphics.drawImage(this.faceImages[faceFrames[face][frameCounter / 2 % faceFrames[face].length] + 1],
				x + this.partOffsets[0][0], y + this.partOffsets[0][1], 0);
		// faceImages[5] is used for hand pose 0 and faceImages[4] for any other value. The offsets
		// come from partOffsets rows 2 and 1.
		if (hand == 0) {
			graphics.drawImage(this.faceImages[5], x + this.partOffsets[2][0], y + this.partOffsets[2][1], 0);
			return;
		}
		graphics.drawImage(this.faceImages[4], x + this.partOffsets[1][0], y + this.partOffsets[1][1], 0);
	}

	/**
	 * 生涯曲目界面按键处理
	 * 
	 * @param key 游戏内部键码
	 */
	private void handleCareerKey(int key) {
		if (this.transitionBusy) {
			return;
		}
		switch (key) {
			case 2:
			case 12:
				// Scrolling the text also resets the face to expression 0 and restarts its timer.
				this.menu.scrollUp();
				setFaceState(0);
				return;
			case 3:
				// The back key returns to level select after a new career, and to the main menu
				// after continue.
				if (!this.confirmed) {
					requestState(22);
					return;
				}
				requestState(-4);
				break;
			case 4:
			case 14:
				// With more than one character unlocked, left cycles backward and wraps to the
				// last; the image reloads on the next update.
				if (this.characterCount > 1) {
					if (this.characterIndex > 0) {
						this.characterIndex--;
					} else {
						this.characterIndex = (byte) (this.characterCount - 1);
					}
					this.imageDirty = true;
					return;
				}
				break;
			case 5:
			case 7:
			case 15:
				// Starts stage loading for the current track.
				requestState(11);
				return;
			case 6:
			case 16:
				if (this.characterCount > 1) {
					if (this.characterIndex < this.characterCount - 1) {
						this.characterIndex++;
					} else {
						this.characterIndex = 0;
					}
					this.imageDirty = true;
					return;
				}
				break;
			case 8:
			case 18:
				this.menu.scrollDown();
				setFaceState(0);
				return;
			default:
				break;
		}
	}

	/**
	 * 进入声音设置界面
	 */
	private void enterSoundSettings() {
		// Later music restarts use the menu arguments (0, -1).
		this.musicArgs[0] = 0;
		this.musicArgs[1] = -1;
		clearFlags();
		setFlag(2);
		// The panel has a fixed size here; this screen has no grow animation.
		this.viewWidth = 170;
		this.viewHeight = 90;
		this.rowHeight = 22;
		selectedIndex = 1;
		// Five empty slots, dropped again when the screen is left.
		this.loadingImages = new Image[5];
	}

	/**
	 * 释放加载图片
	 */
	private void clearLoadingImages() {
		this.loadingImages = null;
	}

	/**
	 * 绘制声音设置界面
	 * 
	 * @param graphics 绘图上下文
	 */
	private void paintSoundSettings(Graphics graphics) {
		// During a game the screen shows a plain fill instead of the menu background.
		if (gameStarted) {
			graphics.setColor(14848767);
			graphics.fillRect(0, 0, 128, 160);
		} else {
			paintBackground(graphics);
		}
		paintTiledPanel(graphics, this.dialogImages[0], 0, 50, this.viewHeight, 17);
		graphics.setClip(0, 0, 128, 160);
		graphics.setColor(16777215);
		graphics.drawString(Strings.soundSettingTitle[regionIndex], 64, 55, 17);
		// The highlight bar is drawn in two halves: the left half clipped to x 0 to 64, and the
		// right half anchored TOP|RIGHT at x 98.
		graphics.setClip(0, 97 + (selectedIndex - 1) * this.rowHeight, 64, 9);
		graphics.drawImage(this.barImage, 30, 97 + (selectedIndex - 1) * this.rowHeight, 0);
		graphics.setClip(64, 97 + (selectedIndex - 1) * this.rowHeight, 64, 9);
		graphics.drawImage(this.barImage, 98, 97 + (selectedIndex - 1) * this.rowHeight, 24);
		paintArrow(graphics, 8, 89 + this.frameAnim[frameCounter / 3 % this.frameAnim.length], 0);
		paintArrow(graphics, 97, 89 + this.frameAnim[frameCounter / 3 % this.frameAnim.length], 1);
		// Row text is centred on the 9 px bar.
		graphics.setClip(0, 97 - (lineHeight - 9 >> 1), 128, lineHeight);
		FontHelper.drawString(graphics, this.soundOn ? Strings.soundOnText[regionIndex]
				: Strings.soundOffText[regionIndex], 64, 97 - (lineHeight - 9 >> 1), 17, 16777215);
		// Row 2 shows the volume, 0..5.
		graphics.setClip(0, 97 + this.rowHeight - (lineHeight - 9 >> 1), 128, lineHeight);
		FontHelper.drawString(graphics, String.valueOf(this.volume), 64, 97 + this.rowHeight - (lineHeight - 9 >> 1), 17, 16777215);
	}

	/**
	 * 声音设置按键处理
	 * 
	 * @param key 游戏内部键码
	 */
	private void handleSoundSettingsKey(int key) {
		// Keys are discarded while input is locked.
		if (this.inputLocked) {
			return;
		}
		switch (key) {
			case 3:
				// Back saves record 1 and returns to the state this screen was opened from.
				if (this.soundOn && this.volume > 0) {
					setVolume(this.volume);
				}
				saveData(1);
				requestState(previousState);
				return;
			case 2:
			case 8:
				// Up and down move between row 1 (on/off) and row 2 (volume).
				selectedIndex = 3 - selectedIndex;
				return;
			case 4:
			case 14:
				// On row 1, left toggles sound. Turning it off stops the menu player; turning it
				// on sets volume 4 and, outside a game, starts menu music.
				if (selectedIndex == 1) {
					if (this.soundOn) {
						this.soundOn = false;
						if (this.volume > 0 && menuPlayer != null) {
							menuPlayer.stop();
							return;
						}
						break;
					}
					this.soundOn = true;
					this.volume = 4;
					if (this.volume > 0) {
						if (!gameStarted && menuPlayer != null) {
							menuPlayer.play(0, -1);
						}
						setVolume(this.volume);
						return;
					}
					break;
				}
				// On row 2, left lowers the volume down to 0; reaching 0 outside a game stops the
				// menu music.
				if (selectedIndex == 2 && this.volume > 0) {
					this.volume--;
					setVolume(this.volume);
					if (this.volume == 0 && !gameStarted) {
						menuPlayer.stop();
						return;
					}
				}
				break;
			case 6:
			case 16:
				// Right on row 1 toggles sound in the same way as left.
				if (selectedIndex == 1) {
					if (this.soundOn) {
						this.soundOn = false;
						if (this.volume > 0 && menuPlayer != null) {
							menuPlayer.stop();
							return;
						}
						break;
					}
					this.soundOn = true;
					this.volume = 4;
					if (this.volume > 0) {
						if (!gameStarted && menuPlayer != null) {
							menuPlayer.play(0, -1);
						}
						setVolume(this.volume);
						return;
					}
					break;
				}
				// On row 2, right raises the volume up to 5. Raising it from 0 outside a game with
				// sound on first restarts the menu music.
				if (selectedIndex == 2 && this.volume < 5) {
					if (!gameStarted && this.volume == 0 && this.soundOn) {
						menuPlayer.play(0, -1);
					}
					this.volume++;
					setVolume(this.volume);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * 设置所有播放器音量
	 * 
	 * @param vol 音量值
	 */
	private static void setVolume(int vol) {
		// The same level goes to whichever players exist; a null player is skipped.
		if (bgmPlayer != null) {
			bgmPlayer.setVolume(vol);
		}
		if (menuPlayer != null) {
			menuPlayer.setVolume(vol);
		}
	}

	/**
	 * 进入排行榜菜单
	 */
	private void enterRankMenu() {
		clearFlags();
		setFlag(1);
		setFlag(2);
		this.menuItems = Strings.rankMenuItems[regionIndex];
		this.menuItemCnt = (byte) this.menuItems.length;
		this.menuTop = 50;
		this.rowHeight = 28;
		loadTitleImage();
		this.transitionBusy = true;
		// Two slide offsets, one for each rank menu row.
		this.slideOffsets = new int[2];
		this.slideOffsets[0] = 29;
		this.slideOffsets[1] = 29;
		// Reloads the career ranking from record 2 so the table shows stored data.
		loadData(2);
	}

	/**
	 * 更新排行榜菜单
	 */
	private void updateRankMenu() {
		updateSlideTimer();
	}

	/**
	 * 绘制排行榜菜单
	 * 
	 * @param graphics 绘图上下文
	 */
	private void paintRankMenu(Graphics graphics) {
		// Rows start 15 px below the top of the panel.
		int top = this.menuTop + 15;
		paintTiledPanel(graphics, this.dialogImages[0], 24, this.menuTop, 60, 17);
		graphics.setColor(16777215);
		for (int i = 0; i < this.menuItemCnt; i++) {
			graphics.setClip(0, top + i * this.rowHeight, 128, 10);
			graphics.drawImage(this.barImage, 64, top + i * this.rowHeight, 17);
			if (i == selectedIndex - 1) {
				paintArrow(graphics, 3, top - 10 + (selectedIndex - 1) * this.rowHeight
						+ this.frameAnim[frameCounter / 3 % this.frameAnim.length], 0);
				paintArrow(graphics, 103, top - 10 + (selectedIndex - 1) * this.rowHeight
						+ this.frameAnim[frameCounter / 3 % this.frameAnim.length], 1);
			}
			graphics.setClip(0, top + i * this.rowHeight - 3, 128, 20);
			TextDrawer.drawText(graphics, Strings.rankMenuItems[regionIndex][i], 64, top + i * this.rowHeight - 3,
					17, 1051283);
		}
	}

	/**
	 * 排行榜菜单按键处理
	 * 
	 * @param key 游戏内部键码
	 */
	private void handleRankKey(int key) {
		switch (key) {
			case 2:
			case 12:
				moveSelectionUp();
				return;
			case 3:
				requestState(-4);
				break;
			case 5:
			case 7:
			case 15:
				// Row 1 opens the career table (20); row 2 opens the mode rankings (7).
				if (selectedIndex == 1) {
					requestState(20);
					return;
				}
				requestState(7);
				return;
			case 8:
			case 18:
				moveSelectionDown();
				return;
			default:
				break;
		}
	}

	/**
	 * 进入生涯排行榜
	 */
	private void enterRankTable() {
		clearFlags();
		setFlag(2);
		// ui44 holds 12 px cells, one per place for the top three, side by side.
		this.menuImage = resourceLoader.loadImage("ui44");
		this.menuItemCnt = 5;
		this.menuTop = 45;
		this.rowHeight = 20;
	}

	/**
	 * 释放菜单底图
	 */
	private void clearMenuImage() {
		this.menuImage = null;
	}

	/**
	 * 绘制生涯排行榜
	 * 
	 * @param graphics 绘图上下文
	 */
	private void paintRankTable(Graphics graphics) {
		if (this.logoImage != null) {
			graphics.drawImage(this.logoImage, 0, 0, 20);
		}
		// The panel covers five 20 px rows plus 10.
		paintTiledPanel(graphics, this.dialogImages[0], 6, this.menuTop - 10, 5 * this.rowHeight + 10, 17);
		paintArrow(graphics, 17, this.menuTop - 35 + this.frameAnim[frameCounter / 2 % this.frameAnim.length], 0);
		paintArrow(graphics, 88, this.menuTop - 35 + this.frameAnim[frameCounter / 2 % this.frameAnim.length], 1);
		for (int i = 0; i < this.menuItemCnt; i++) {
			graphics.setClip(0, this.menuTop + i * this.rowHeight, 128, 10);
			graphics.drawImage(this.barImage, 64, this.menuTop + i * this.rowHeight, 17);
			graphics.setClip(0, this.menuTop + i * this.rowHeight - 4, 128, 20);
			// Each row shows place and name from x 20, and the score right-aligned at x 118.
			FontHelper.drawString(graphics, (i + 1) + " " + this.rankNames[i], 20,
					this.menuTop + i * this.rowHeight - 4, 0, 16777215);
			FontHelper.drawString(graphics, String.valueOf(this.rankScores[i]), 118,
					this.menuTop + i * this.rowHeight - 4, 24, 16777215);
			if (i < 3) {
				// 前三名显示名次图标
				graphics.setClip(5, this.menuTop + i * this.rowHeight - 3, 12, 12);
				// Drawing the image 12 * i px further left shows the i-th 12x12 cell.
				graphics.drawImage(this.menuImage, 5 - i * 12, this.menuTop + i * this.rowHeight - 3, 0);
			}
		}
	}

	/**
	 * 生涯排行榜按键处理
	 * 
	 * @param keyCode 游戏内部键码
	 */
	private void handleRankTableKey(int keyCode) {
		switch (keyCode) {
			case 3:
				requestState(19);
				break;
			default:
				break;
		}
	}

	/**
	 * 进入模式排行榜的模式选择
	 */
	private void enterStageRankMenu() {
		// State 7 first shows the mode carousel; choosing a mode switches it to that mode's table.
		this.subMenuMode = false;
		enterStageSelect();
	}

	/**
	 * 更新模式选择
	 */
	private void updateTransition() {
		// In carousel mode this is the carousel's load step; in table mode it is the table's
		// slide.
		if (!this.subMenuMode) {
			updateIntroLoad();
			return;
		}
		updateSlideOffsets();
	}

	/**
	 * 绘制模式选择或模式排行榜
	 * 
	 * @param graphics 绘图上下文
	 */
	private void paintStageRank(Graphics graphics) {
		if (!this.subMenuMode) {
			paintStageSelect(graphics);
			return;
		}
		paintStageScores(graphics);
	}

	/**
	 * 进入所选模式的排行榜
	 */
	private void enterStageRank() {
		clearFlags();
		setFlag(2);
		// Reloads all three mode rankings from records 3 to 5.
		for (int i = 0; i < stageIds.length; i++) {
			loadData(3 + i);
		}
		// selectedIndex now holds the mode index 0 to 2, used as the row of stageNames and
		// stageScores.
		selectedIndex = this.selectedStage;
		this.subMenuMode = true;
		// Reached through a direct call rather than requestState, so frameCounter is not reset;
		// updateSlide clears transitionBusy.
		this.transitionBusy = true;
		this.menuTop = 65;
		this.rowHeight = 18;
	}

	/**
	 * 更新模式排行榜动画
	 */
	private void updateSlideOffsets() {
		updateSlide();
	}

	/**
	 * 绘制模式排行榜
	 * 
	 * @param graphics 绘图上下文
	 */
	private void paintStageScores(Graphics graphics) {
		// The panel covers five 18 px rows plus 5.
		paintTiledPanel(graphics, this.dialogImages[0], 6, this.menuTop - 5, 5 + 5 * this.rowHeight, 17);
		for (int i = 0; i < 5; i++) {
			graphics.setClip(0, this.menuTop + i * this.rowHeight, 128, 13);
			graphics.drawImage(this.barImage, 64, this.menuTop + i * this.rowHeight, 17);
			graphics.setClip(0, this.menuTop + i * this.rowHeight - 2, 128, lineHeight);
			TextDrawer.drawText(graphics, String.valueOf(i + 1), 14, this.menuTop + i * this.rowHeight - 1, 0,
					9660168);
			// Shows the names and scores of the mode picked in the carousel.
			FontHelper.drawString(graphics, this.stageNames[selectedIndex][i], 21,
					this.menuTop + i * this.rowHeight - 1, 0, 16777215);
			FontHelper.drawString(graphics, String.valueOf(this.stageScores[selectedIndex][i]), 113,
					this.menuTop + i * this.rowHeight - 1, 24, 16777215);
		}
		graphics.setClip(10, 5, 94, 101);
		// The mode picture is found by mapping stageId through stageGameIndex.
		graphics.drawImage(this.gameImages[this.stageGameIndex[this.stageId - 30]], 10, 5, 20);
	}

	/**
	 * 模式选择/模式排行榜按键处理
	 * 
	 * @param key 游戏内部键码
	 */
	private void handleStageRankKey(int key) {
		// In carousel mode all keys go to the mode-select handler.
		if (!this.subMenuMode) {
			handleStageKey(key);
			return;
		}
		if (this.transitionBusy) {
			return;
		}
		switch (key) {
			case 3:
				// Back returns from the table to the carousel, at selection 1 with its
				// description.
				this.subMenuMode = false;
				selectedIndex = 1;
				setFlag(1);
				this.menu.setSize(113, lineHeight << 1);
				this.menu.setText(Strings.modeDescriptions[regionIndex][selectedIndex]);
				break;
			default:
				break;
		}
	}

	/**
	 * 进入帮助/关于界面
	 */
	private void enterHelp() {
		clearFlags();
		setFlag(2);
		this.viewWidth = 0;
		this.viewHeight = 0;
		// The panel grows from zero size in updateFrame.
		this.transitionActive = true;
		this.menuCursor = 0;
		this.menuTop = 40;
		// State 4 shows the help text, or during a game the current mode's description; state 3
		// shows the about text.
		if (requestedState == 4) {
			if (!gameStarted) {
				this.menu.setSize(108, 90);
				this.menu.setText(Strings.helpText[regionIndex]);
				return;
			}
			// The mode description uses a two-line box.
			this.menu.setSize(108, mainFont.getHeight() + 1 << 1);
			this.menu.setText(Strings.modeDescriptions[regionIndex][this.selectedStage]);
			return;
		}
		this.menu.setSize(108, 90);
		this.menu.setText(Strings.aboutText[regionIndex]);
	}

	/**
	 * 绘制帮助/关于界面
	 * 
	 * @param graphics 绘图上下文
	 */
	private void paintHelp(Graphics graphics) {
		// The panel stays centred in a 100 px band as it grows: height 0 puts it at y 90, and full
		// height 100 puts it at y 40.
		int panelY = this.menuTop + (100 - this.viewHeight) / 2;
		int textY = this.menuTop + 5;
		// During a game it is drawn 10 px higher, over a plain fill.
		if (gameStarted) {
			graphics.setColor(14848767);
			graphics.fillRect(0, 0, 128, 160);
			panelY -= 10;
			textY -= 10;
		} else {
			paintBackground(graphics);
		}
		paintTiledPanel(graphics, this.dialogImages[0], 6, panelY, this.viewHeight, 17);
		this.menu.paintPage(graphics, 8, textY, 0, this.menuCursor, true);
		if (this.menu.pageCount() > 1) {
			graphics.setColor(5592405);
			graphics.fillRect(118, textY, 3, 85);
			graphics.setColor(16777215);
			// The thumb moves 35 px between the first and last page.
			graphics.fillRect(118, textY + this.menuCursor * 35 / (this.menu.pageCount() - 1), 3, 50);
		}
	}

	/**
	 * 帮助/关于界面按键处理
	 * 
	 * @param key 游戏内部键码
	 */
	private void handleHelpKey(int key) {
		switch (key) {
			case 2:
			case 12:
				// Keys 2/12 and 8/18 page through the text, stopping at either end.
				if (this.menuCursor > 0) {
					this.menuCursor--;
					return;
				}
				break;
			case 3:
				// Back returns to the state that opened the screen.
				requestState(previousState);
				break;
			case 8:
			case 18:
				if (this.menuCursor < this.menu.pageCount() - 1) {
					this.menuCursor++;
					return;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * 进入结算界面，计算排名与解锁
	 */
	private void enterResultScreen() {
		clearFlags();
		// Dialog and bar images were dropped at the end of stage loading, so they are reloaded
		// here.
		if (this.dialogImages[0] == null) {
			this.dialogImages[0] = resourceLoader.loadImage("dialog");
		}
		if (this.barImage == null) {
			this.barImage = resourceLoader.loadImage("bar");
		}
		// Free mode shows the left icon; career shows the A pair before the last track and the
		// right B text on the last track.
		if (this.playMode == EffectIds.freeMode) {
			setFlag(1);
		} else {
			if (this.levelIndex < trackCount - 1) {
				setFlag(6);
				setFlag(7);
			} else {
				setFlag(9);
			}
			this.confirmed = true;
		}
		if (this.logoImage == null) {
			this.logoImage = resourceLoader.loadImage("titleBG");
		}
		// Restarts the popup grow animation, which updateScoreAnim drives to 50 px tall over 5
		// frames.
		resetMenuSize();
		this.dialogPending = false;
		this.dialogReward = false;
		this.inTextEntry = false;
		this.transitionBusy = true;
		// The shown score starts at the base score, and updateScoreAnim counts the streak bonus up
		// onto it.
		this.displayScore = gameSession.score;
		if (this.playMode == EffectIds.freeMode) {
			// Stage 30 maps to table 0, stage 32 to table 1, stage 35 to table 2.
			int modeIdx = 0;
			if (this.stageId == 30) {
				modeIdx = 0;
			} else if (this.stageId == 32) {
				modeIdx = 1;
			} else if (this.stageId == 35) {
				modeIdx = 2;
			}
			if (this.playMode == EffectIds.freeMode) {
				// Stage ids 31, 33 and 34 are ranked in table 0.
				if (this.stageId != 31 && this.stageId != 34 && this.stageId != 33) {
					// The ranked value is score + 50 per note of best streak: 3000 with a streak
					// of 12 gives 3600. insertRank sets rankPosition, or 6 if not placed.
					insertRank(gameSession.score + gameSession.bestStreak * 50, this.stageScores[modeIdx],
							this.stageNames[modeIdx]);
				} else {
					insertRank(gameSession.score + gameSession.bestStreak * 50, this.stageScores[0],
							this.stageNames[0]);
				}
			}
			this.menu.setSize(118, lineHeight << 1);
			// Places 1 to 5 get a message with the place number; place 6 means not ranked.
			if (this.rankPosition <= 5) {
				this.menu.setText(String.valueOf(Strings.rankMessageParts[regionIndex][0]) + this.rankPosition
						+ Strings.rankMessageParts[regionIndex][1]);
			} else {
				this.menu.setText(Strings.notRankedText[regionIndex]);
			}
		} else {
			// Career adds the same total to its running score.
			addScore(gameSession.score + gameSession.bestStreak * 50);
			// Before the last track the career moves to the next track and saves record 6.
			if (this.levelIndex < trackCount - 1) {
				nextStage();
				saveCareer();
			} else {
				// After the last track the career counts as finished; its total is ranked and the
				// career ranking saved.
				this.nameEntered = true;
				insertRank(this.score, this.rankScores, this.rankNames);
				saveData(2);
				// If a higher difficulty exists and is still locked, it is unlocked, saved to
				// record 8, and a notice is queued.
				if (this.level != 2 && levelUnlocked[this.level + 1] != 1) {
					this.dialogPending = true;
					this.menu.setSize(118, lineHeight << 1);
					this.menu.setText(Strings.levelUnlockedText[regionIndex]);
					unlockNextLevel();
					saveData(8);
				}
				// The finished career's save is deleted.
				clearCareerSave();
			}
			// Reaching the difficulty's goal (30000 at difficulty 0) with characterCount at most
			// level + 1 raises it to level + 2. The reward notice text is set here only if no
			// unlock notice is waiting; otherwise handleScoreKey shows it afterwards.
			if (this.score >= this.levelScoreGoals[this.level]) {
				if (this.characterCount <= this.level + 1) {
					this.characterCount = (byte) (this.level + 2);
					this.dialogReward = true;
					if (!this.dialogPending) {
						this.menu.setSize(118, lineHeight << 1);
						this.menu.setText(Strings.songUnlockedText[regionIndex]);
					}
				}
				saveData(9);
			}
		}
		if (this.logoImage == null) {
			this.logoImage = resourceLoader.loadImage("titleBG");
		}
		// The stage's label list sets how many result rows are drawn.
		this.menuIdxTab = EffectIds.resultLabelIds[this.stageId - 30];
		this.menuItemCnt = (byte) this.menuIdxTab.length;
	}

	/**
	 * 离开结算界面时释放标题图
	 */
	private void clearResultTitle() {
		this.titleImage = null;
	}

	/**
	 * 结算分数递增动画
	 */
	private void updateScoreAnim() {
		int bonus = gameSession.bestStreak * 50;
		// During name entry the score jumps to its final value and the caret blinks.
		if (this.inTextEntry) {
			this.displayScore = gameSession.score + bonus;
			updateNameBlink();
			return;
		}
		// Grows the popup panel to 50 px over 5 frames.
		setMenuSize(0, 50, 5, frameCounter);
		// Adds 40 per frame while frameCounter * 40 is below the bonus, then jumps to the exact
		// total. A 130 bonus adds 40, 80, 120, then lands on 130 on the fourth frame.
		if (frameCounter * 40 < bonus) {
			this.displayScore += 40;
			return;
		}
		this.displayScore = gameSession.score + bonus;
	}

	/**
	 * 绘制结算界面
	 * 
	 * @param graphics 绘图上下文
	 */
	private void paintResult(Graphics graphics) {
		// Rows are 16 px apart and centred in a 100 px band from y 10: six rows give 10 + (100 -
		// 96) / 2 = 12.
		int top = 10 + (100 - this.menuItemCnt * 16 >> 1);
		// Centres the font vertically on a 10 px bar.
		int textOffset = 10 - mainFont.getHeight() >> 1;
		graphics.drawImage(this.logoImage, 0, 0, 0);
		// Career results get one extra row, for the running total.
		if (this.playMode == EffectIds.freeMode) {
			paintTiledPanel(graphics, this.dialogImages[0], 6, top - 5, 4 + this.menuItemCnt * 16, 17);
		} else {
			paintTiledPanel(graphics, this.dialogImages[0], 6, top - 5, 4 + (this.menuItemCnt + 1) * 16, 17);
		}
		for (int i = 0; i < this.menuItemCnt; i++) {
			graphics.setClip(0, top + i * 16, 128, 10);
			graphics.drawImage(this.barImage, 64, top + i * 16, 17);
			graphics.setClip(10, top + i * 16 + textOffset, 120, lineHeight);
			graphics.setColor(16777215);
			graphics.drawString(Strings.resultLabels[regionIndex][this.menuIdxTab[i]], 10, top + i * 16 + textOffset,
					0);
		}
		graphics.setClip(0, 0, 128, 160);
		switch (this.stageId) {
			case 30:
				// Hit rate is (perfect + good) * 100 / notes: 75 hits out of 100 notes shows 75%.
				FontHelper.drawString(graphics, String.valueOf((gameSession.perfectCount + gameSession.goodCount)
						* 100 / gameSession.spawnCount) + "%", 118, top + textOffset, 24, 16777215);
				FontHelper.drawString(graphics, String.valueOf(gameSession.perfectCount), 118,
						top + textOffset + 16, 24, 16777215);
				FontHelper.drawString(graphics, String.valueOf(gameSession.goodCount), 118,
						top + textOffset + 32, 24, 16777215);
				FontHelper.drawString(graphics, String.valueOf(gameSession.missCount), 118,
						top + textOffset + 48, 24, 16777215);
				FontHelper.drawString(graphics, String.valueOf(gameSession.bestStreak), 118,
						top + textOffset + 64, 24, 16777215);
				FontHelper.drawString(graphics, String.valueOf(this.displayScore), 118, top + textOffset + 80, 24,
						16777215);
				break;
			case 32:
				FontHelper.drawString(graphics, String.valueOf((gameSession.perfectCount + gameSession.goodCount)
						* 100 / gameSession.spawnCount) + "%", 118, top + textOffset, 24, 16777215);
				FontHelper.drawString(graphics, String.valueOf(gameSession.perfectCount), 118,
						top + textOffset + 16, 24, 16777215);
				FontHelper.drawString(graphics, String.valueOf(gameSession.goodCount), 118,
						top + textOffset + 32, 24, 16777215);
				FontHelper.drawString(graphics, String.valueOf(gameSession.missCount), 118,
						top + textOffset + 48, 24, 16777215);
				FontHelper.drawString(graphics, String.valueOf(gameSession.bestStreak), 118,
						top + textOffset + 64, 24, 16777215);
				FontHelper.drawString(graphics, String.valueOf(this.displayScore), 118, top + textOffset + 80, 24,
						16777215);
				break;
			case 35:
				// Stage 35 uses the sum of judged notes as its total and shows hits as a fraction
				// of that total.
				gameSession.spawnCount = gameSession.perfectCount + gameSession.goodCount + gameSession.missCount;
				FontHelper.drawString(graphics, String.valueOf(gameSession.perfectCount + gameSession.goodCount)
						+ "/" + gameSession.spawnCount, 118, top + textOffset, 24, 16777215);
				FontHelper.drawString(graphics, String.valueOf(gameSession.perfectCount), 118,
						top + textOffset + 16, 24, 16777215);
				FontHelper.drawString(graphics, String.valueOf(gameSession.goodCount), 118,
						top + textOffset + 32, 24, 16777215);
				FontHelper.drawString(graphics, String.valueOf(gameSession.missCount), 118,
						top + textOffset + 48, 24, 16777215);
				FontHelper.drawString(graphics, String.valueOf(gameSession.bestStreak), 118,
						top + textOffset + 64, 24, 16777215);
				FontHelper.drawString(graphics, String.valueOf(this.displayScore), 118, top + textOffset + 80, 24,
						16777215);
				break;
			case 36:
				FontHelper.drawString(graphics, String.valueOf(gameSession.goodCount), 118, top + textOffset, 24,
						16777215);
				FontHelper.drawString(graphics, String.valueOf(gameSession.bonusCount), 118,
						top + textOffset + 16, 24, 16777215);
				FontHelper.drawString(graphics, String.valueOf(gameSession.missCount), 118,
						top + textOffset + 32, 24, 16777215);
				FontHelper.drawString(graphics, String.valueOf(gameSession.bestStreak), 118,
						top + textOffset + 48, 24, 16777215);
				FontHelper.drawString(graphics, String.valueOf(this.displayScore), 118, top + textOffset + 64, 24,
						16777215);
				break;
			default:
				break;
		}
		// Free mode shows the ranking message at the bottom; career shows the running total in an
		// extra row.
		if (this.playMode == EffectIds.freeMode) {
			paintTiledPanel(graphics, this.dialogImages[0], 6, 110, 38, 17);
			this.menu.paintPage(graphics, 64, 115, 17, 0, false);
		} else {
			graphics.setClip(0, top + this.menuItemCnt * 16, 240, 13);
			graphics.drawImage(this.barImage, 64, top + this.menuItemCnt * 16, 17);
			graphics.setClip(0, top + this.menuItemCnt * 16 + textOffset, 128, lineHeight);
			FontHelper.drawString(graphics, Strings.resultLabels[regionIndex][14], 10,
					top + this.menuItemCnt * 16 + textOffset, 0, 16661504);
			FontHelper.drawString(graphics, String.valueOf(this.score), 118,
					top + textOffset + 16 * this.menuItemCnt, 24, 16661504);
		}
		// The unlock notice takes priority; the reward notice shows once the unlock notice is
		// gone.
		if (this.dialogPending) {
			paintTiledPanel(graphics, this.dialogImages[0], 24, 95, this.viewHeight, 17);
			this.menu.paintPage(graphics, 64, 100, 17, 0, false);
		} else if (this.dialogReward) {
			paintTiledPanel(graphics, this.dialogImages[0], 24, 95, this.viewHeight, 17);
			this.menu.paintPage(graphics, 64, 100, 17, 0, false);
		}
		if (this.inTextEntry) {
			paintNameEntry(graphics);
		}
	}

	/**
	 * 结算界面按键处理
	 * 
	 * @param key 游戏内部键码
	 */
	private void handleScoreKey(int key) {
		// During name entry each key first goes to the text handler, which on 5 or 7 moves the
		// typed text into playerName.
		if (this.inTextEntry) {
			handleTextInput(key);
			if (!this.playerName.equals("") && (key == 5 || key == 7)) {
				int modeIdx = 0;
				if (this.stageId == 30) {
					modeIdx = 0;
				} else if (this.stageId == 32) {
					modeIdx = 1;
				} else if (this.stageId == 35) {
					modeIdx = 2;
				}
				if (this.playMode == EffectIds.freeMode) {
					// The name replaces the placeholder insertRank put at the new place; the
					// mode's record is saved and mode select opens again.
					this.stageNames[modeIdx][this.rankPosition - 1] = this.playerName;
				}
				saveData(3 + modeIdx);
				requestState(17);
				return;
			}
		} else {
			switch (key) {
				case 5:
				case 7:
				case 15:
					// Confirm first closes the unlock notice, switching the text to the reward
					// notice if one is waiting; a second confirm closes the reward notice.
					if (this.dialogPending) {
						this.dialogPending = false;
						if (this.dialogReward) {
							resetMenuSize();
							this.menu.setSize(118, lineHeight << 1);
							this.menu.setText(Strings.songUnlockedText[regionIndex]);
						}
						return;
					}
					if (this.dialogReward) {
						this.dialogReward = false;
						return;
					}
					if (this.playMode == EffectIds.freeMode) {
						// In free mode an unranked score goes back to mode select, and a ranked
						// one opens name entry.
						if (this.rankPosition > 5) {
							requestState(17);
							break;
						}
						if (!this.inTextEntry) {
							this.inTextEntry = true;
							enterNameEdit();
							break;
						}
						requestState(17);
						break;
					}
					// Career goes on to the next track unless the career has ended.
					if (!this.nameEntered) {
						requestState(16);
					}
					break;
				default:
					break;
			}
			// In career, back returns to the main menu.
			if (this.playMode == EffectIds.careerMode && key == 3) {
				if (this.levelIndex < trackCount - 1) {}
				requestState(-4);
			}
		}
	}

	/**
	 * 进入生涯通关界面
	 */
	private void enterCareerEnd() {
		clearFlags();
		setFlag(10);
		setFlag(11);
		if (this.logoImage == null) {
			this.logoImage = resourceLoader.loadImage("titleBG");
		}
		// transitionActive false shows the text and name view first; key 3 switches to the yes/no
		// view.
		this.transitionActive = false;
		this.viewWidth = 180;
		this.viewHeight = 150;
		this.inputText = "";
		this.currentChar = ' ';
		// Caret position 1 is before the first character.
		this.inputCaretPos = 1;
		this.menu.setSize(58, 80);
		// The message joins the two text parts for the current difficulty.
		this.menu.setText(String.valueOf(Strings.careerEndTexts[regionIndex][this.level][0])
				+ Strings.careerEndTexts[regionIndex][this.level][1]);
	}

	/**
	 * 更新生涯通关界面
	 */
	private void updateCareerEnd() {
		updateNameBlink();
		updateCharacterFace();
	}

	/**
	 * 绘制生涯通关界面
	 * 
	 * @param graphics 绘图上下文
	 */
	private void paintCareerEnd(Graphics graphics) {
		graphics.drawImage(this.logoImage, 0, 0, 0);
		// Text view: message panel, name hint, input box and character.
		if (!this.transitionActive) {
			paintTiledPanel(graphics, this.dialogImages[0], 24, 80, this.viewHeight, 17);
			this.menu.paintPage(graphics, 59, 90, 17, 0, false);
			if (this.menu.pageCount() > 1) {
				graphics.setColor(0);
				graphics.fillRect(207, 90, 3, 70);
				graphics.setColor(16777215);
				graphics.fillRect(207, 90 + this.menu.scrollLine * 19
						/ (this.menu.totalLines - this.menu.visibleLines), 3, 50);
			}
			FontHelper.drawString(graphics, Strings.nameInputHint[regionIndex], 64, 175, 17, 16777215);
			paintInputBox(graphics, 60, 195);
			paintCharacter(graphics, 164, 200, 0, this.faceState);
			return;
		}
		paintTiledPanel(graphics, this.dialogImages[0], 24, 110, 90, 17);
		graphics.setColor(16777215);
		graphics.drawString(Strings.nameInputTitle[regionIndex], 64, 125, 17);
		graphics.drawString(Strings.yesText[regionIndex], 70, 165, 0);
		graphics.drawString(Strings.noText[regionIndex], 155, 165, 0);
		// Yes/no view: the arrow sits left of Yes or No and shifts 2 px every other pair of
		// frames.
		paintArrowRow(graphics, 50 + (selectedIndex - 1) * 85 + frameCounter / 2 % 2 * 2, 165, 1);
	}

	/**
	 * 绘制输入框与光标
	 * 
	 * @param graphics 绘图上下文
	 * @param x X 坐标
	 * @param y Y 坐标
	 */
	private void paintInputBox(Graphics graphics, int x, int y) {
		graphics.setColor(16777215);
		graphics.fillRect(x, y, 120, 20);
		x += 10;
		graphics.setFont(mainFont);
		FontHelper.drawString(graphics, this.inputText, x, y + 1, 20, 0);
		// The caret shows only while the text is within the length limit.
		if (this.inputCaretPos <= maxNameLength) {
			graphics.setColor(10329760);
			// (blinkTimer / 2) % 2 is 0 for two frames, then 1 for two frames, so the caret
			// blinks.
			if (this.blinkTimer / 2 % 2 == 0) {
				// The caret x is the pixel width of the text before the caret; at position 1 it
				// sits at the box's left edge.
				graphics.fillRect(x + mainFont.stringWidth(this.inputText.substring(0, this.inputCaretPos - 1)),
						y + 1, 1, 15);
			}
		}
	}

	/**
	 * 生涯通关界面按键处理
	 * 
	 * @param key 游戏内部键码
	 */
	private void handleCareerEndKey(int key) {
		switch (key) {
			case 2:
				this.menu.scrollUp();
				setFaceState(0);
				return;
			case 3:
				// Key 3 in the text view switches to the yes/no view with Yes selected.
				if (!this.transitionActive) {
					clearFlags();
					setFlag(1);
					this.transitionActive = true;
					selectedIndex = 1;
				}
				break;
			case 4:
				if (this.transitionActive) {
					selectedIndex = 1;
					return;
				}
				break;
			case 6:
				if (this.transitionActive) {
					selectedIndex = 2;
					return;
				}
				break;
			case 7:
				return;
			case 8:
				this.menu.scrollDown();
				setFaceState(0);
				return;
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
				if (this.inputCaretPos <= maxNameLength) {
					// Keys 10 to 19 add one character each from keyChars, while the caret is
					// within maxNameLength.
					this.inputText = this.inputText + Strings.keyChars[key - 10];
					this.inputCaretPos++;
					return;
				}
				break;
			case 22:
				deleteChar();
				return;
			default:
				break;
		}
	}

	/**
	 * 进入游戏
	 */
	private void enterGame() {
		// Music arguments for play come from stageMusicLoops, indexed by stageId - 30.
		this.musicArgs[0] = 0;
		this.musicArgs[1] = stageMusicLoops[this.stageId - 30];
		// Coming back to play while a game is running (for example from help or settings) keeps
		// the scene as it is.
		if (gameStarted) {
			return;
		}
		gameStarted = true;
		System.out.println("game init =====");
		// A new game sets the scene's current state to 0 and its next state to 41.
		RhythmScene.currentState = 0;
		RhythmScene.nextState = 41;
	}

	/**
	 * 更新游戏
	 */
	private void updateGame() {
		// The scene gets its state-change step before every update.
		gameSession.enterState();
		// stageReady is set by loading step 20, so resetStartTime() runs once on the first game frame.
		if (this.stageReady) {
			gameSession.resetStartTime();
			this.stageReady = false;
		}
		// stageReady was cleared just above, so the scene updates on the first frame as well.
		if (!this.stageReady) {
			gameSession.updateState();
		}
	}

	/**
	 * 绘制游戏画面
	 * 
	 * @param graphics 绘图上下文
	 */
	private static void paintGame(Graphics graphics) {
		// All gameplay drawing is done by the scene.
		gameSession.render(graphics);
	}

	/**
	 * 离开游戏时释放资源并恢复菜单音乐
	 */
	private void exitGame() {
		// Nothing is released while gameStarted is true, so leaving play for a menu keeps the
		// game.
		if (gameStarted) {
			return;
		}
		if (gameSession != null) {
			gameSession.release();
		}
		if (this.board != null) {
			this.board.release();
			this.board = null;
		}
		this.backgroundImage = null;
		// The menu faces 1 to 3 replace the play faces loaded at stage step 18.
		for (int i = 1; i < 4; i++) {
			this.faceImages[i] = null;
			this.faceImages[i] = resourceLoader.loadImage("face" + i);
		}
		// A new menu player is needed because stage loading closed the old one; phase 2 starts it
		// on the next update.
		menuPlayer = new AudioPlayer("", 6, 1);
		setVolume(this.volume);
		this.musicPhase = 2;
		this.musicArgs[0] = 0;
		this.musicArgs[1] = -1;
		System.gc();
	}

	/**
	 * 转发按键按下到游戏
	 * 
	 * @param keycode 游戏内部键码
	 */
	private static void forwardKey(int keycode) {
		// Keys go to the scene unchanged during play.
		gameSession.keyPressed(keycode);
	}

	/**
	 * 转发按键释放到游戏
	 * 
	 * @param keycode 游戏内部键码
	 */
	private static void forwardRelease(int keycode) {
		gameSession.keyReleased(keycode);
	}

	/**
	 * 进入姓名输入
	 */
	private void enterNameEdit() {
		clearFlags();
		setFlag(1);
		setFlag(2);
		// Clears the text; caret position 1 means no characters yet.
		this.inputText = "";
		this.currentChar = ' ';
		this.inputCaretPos = 1;
		this.viewWidth = 130;
		// The name panel is five lines tall.
		this.viewHeight = lineHeight * 5;
		this.messageMenu.setSize(118, lineHeight << 1);
		this.messageMenu.setText(Strings.enterNamePrompt[regionIndex]);
	}

	/**
	 * 更新光标闪烁，超时确认当前字符
	 */
	private void updateNameBlink() {
		// Digit keys reset blinkTimer; after more than 10 frames without one, the pending
		// character is committed. Clearing lastKeyCode makes the next press of the same key start
		// a new character.
		this.blinkTimer++;
		if (this.blinkTimer > 10) {
			commitChar();
			this.lastKeyCode = 0;
		}
	}

	/**
	 * 确认多击输入的当前字符
	 */
	private void commitChar() {
		// A pending character is only added while the caret is at position 5 or less, and only on
		// row 1.
		if (this.currentChar != ' ' && this.inputCaretPos <= 5) {
			this.inputCaretPos++;
			// The character is appended only when the caret has moved past the text: "AB" with
			// caret 3 becomes caret 4 and "AB" plus the pending character.
			if (selectedIndex == 1 && this.inputCaretPos > this.inputText.length()) {
				this.inputText = this.inputText + this.currentChar;
			}
			this.currentChar = ' ';
		}
	}

	/**
	 * 绘制姓名输入面板
	 * 
	 * @param graphics 绘图上下文
	 */
	private void paintNameEntry(Graphics graphics) {
		paintTiledPanel(graphics, this.dialogImages[0], 24, 30, this.viewHeight, 17);
		graphics.setClip(0, 30, 128, this.viewHeight);
		this.messageMenu.paintPage(graphics, 64, 34, 17, 0, false);
		// The name box sits under the prompt text.
		paintNameBox(graphics, 20, 30 + this.messageMenu.getHeight());
	}

	/**
	 * 绘制姓名输入框与候选字符
	 * 
	 * @param graphics 绘图上下文
	 * @param x X 坐标
	 * @param y Y 坐标
	 */
	private void paintNameBox(Graphics graphics, int x, int y) {
		graphics.setColor(16777215);
		// A white 80x18 box holds the name.
		graphics.fillRect(x + 10, y + 20, 80, 18);
		x += 20;
		graphics.setFont(mainFont);
		FontHelper.drawString(graphics, this.inputText, x, y + 21, 20, 0);
		// The caret or pending character is drawn only while the caret is at position 5 or less.
		if (this.inputCaretPos <= 5) {
			int caretX = x + mainFont.stringWidth(this.inputText.substring(0, this.inputCaretPos - 1));
			// With no pending character a blinking caret line is drawn; otherwise the pending
			// character is drawn white on a black box at the caret, and row 2 is 25 px lower.
			if (this.currentChar == ' ') {
				graphics.setColor(10329760);
				if (this.blinkTimer / 2 % 2 == 0) {
					graphics.setClip(caretX, y + 21 + (selectedIndex - 1) * 25, 1, 16);
					graphics.fillRect(caretX, y + 21 + (selectedIndex - 1) * 25, 1, 15);
					return;
				}
			} else {
				graphics.setColor(0);
				graphics.setClip(caretX, y + 20 + (selectedIndex - 1) * 25,
						mainFont.stringWidth(String.valueOf(this.currentChar)) + 1, 18);
				graphics.fillRect(caretX, y + 20 + (selectedIndex - 1) * 25,
						mainFont.stringWidth(String.valueOf(this.currentChar)) + 1, 18);
				FontHelper.drawString(graphics, String.valueOf(this.currentChar), caretX,
						y + 20 + (selectedIndex - 1) * 25, 20, 16777215);
			}
		}
	}

	/**
	 * 删除光标前的字符
	 */
	private void deleteChar() {
		// At position 1 there is nothing before the caret to delete.
		if (this.inputCaretPos > 1) {
			this.inputCaretPos--;
			if (selectedIndex == 1) {
				// Inside the text, the character before the caret is removed: "ABC" with caret 3
				// becomes "AC" with caret 2.
				if (this.inputCaretPos <= this.inputText.length()) {
					this.inputText = this.inputText.substring(0, this.inputCaretPos - 1)
							+ this.inputText.substring(this.inputCaretPos, this.inputText.length());
				} else {
					// Past the text end, the pending character is dropped along with the last
					// typed character.
					this.currentChar = ' ';
					this.inputText = this.inputText.substring(0, this.inputText.length() - 1);
				}
				this.charCycle = 0;
			}
		}
	}

	/**
	 * 姓名输入按键处理（多击输入）
	 * 
	 * @param key 游戏内部键码
	 */
	private void handleTextInput(int key) {
		switch (key) {
			case 3:
				// Back on an empty box leaves to the main menu; otherwise it deletes one
				// character.
				if (this.inputCaretPos == 1) {
					requestState(-4);
					return;
				}
				deleteChar();
				break;
			case 4:
				// Key 4 moves the caret left, stopping at position 1.
				if (this.inputCaretPos > 1) {
					this.inputCaretPos--;
					return;
				}
				break;
			case 5:
			case 7:
				// Keys 5 and 7 copy the typed text into playerName and clear the box; empty text
				// is ignored.
				if (!this.inputText.equals("")) {
					this.playerName = null;
					this.playerName = new String(this.inputText);
					this.inputText = "";
					return;
				}
				break;
			case 6:
				// Key 6 does nothing at the text end with no pending character; otherwise it moves
				// right or adds the pending character, so pending "D" after "ABC" gives "ABCD"
				// with caret 5.
				if (this.inputCaretPos > this.inputText.length()) {
					return;
				}
				if (this.currentChar == ' ') {
					this.inputCaretPos++;
				}
				if (this.currentChar != ' ' && this.inputCaretPos <= 5 && selectedIndex == 1) {
					this.inputText = this.inputText + this.currentChar;
					this.inputCaretPos = (byte) (this.inputText.length() + 1);
					this.charCycle = 0;
				}
				this.currentChar = ' ';
				return;
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
				// Once five characters are typed, a digit key still cycles the last character if
				// it is the same key pressed within 10 frames; any other press is ignored.
				if (this.inputText.length() >= 5 && (this.blinkTimer > 10 || this.lastCharKey != key)) {
					return;
				}
				// Repeating a key cycles charCycle from 0 up to the group's maximum and wraps: key
				// 12 (group start 2, max 3) steps through multiTapChars 2, 3, 4, 5, then 2 again.
				if (this.lastKeyCode != key) {
					this.charCycle = 0;
					this.lastKeyCode = key;
				} else if (this.charCycle < charGroups[key - 10][1]) {
					this.charCycle++;
				} else {
					this.charCycle = 0;
				}
				if (selectedIndex == 1) {
					// Inside existing text the character goes in at the caret.
					if (this.inputCaretPos <= this.inputText.length()) {
						this.currentChar = Strings.multiTapChars[charGroups[key - 10][0] + this.charCycle];
						// After a timeout it is inserted at the caret.
						if (this.blinkTimer > 10) {
							this.inputText = this.inputText.substring(0, this.inputCaretPos - 1) + this.currentChar
									+ this.inputText.substring(this.inputCaretPos - 1, this.inputText.length());
						} else if (this.lastCharKey == key) {
							this.inputText = this.inputText.substring(0, this.inputCaretPos - 1) + this.currentChar
									+ this.inputText.substring(this.inputCaretPos, this.inputText.length());
						} else {
							this.inputCaretPos++;
							this.inputText = this.inputText.substring(0, this.inputCaretPos - 1) + this.currentChar
									+ this.inputText.substring(this.inputCaretPos - 1, this.inputText.length());
						}
					} else {
						// At the text end a different key first commits the pending character,
						// then starts a new one unless the box is full.
						if (this.lastCharKey != key) {
							commitChar();
						}
						if (this.inputCaretPos > 5) {
							this.currentChar = ' ';
						} else {
							this.currentChar = Strings.multiTapChars[charGroups[key - 10][0] + this.charCycle];
						}
					}
				}
				// Restarts the timeout, and records the key for the next same-key check.
				this.blinkTimer = 0;
				this.lastCharKey = key;
				return;
			case 22:
				deleteChar();
				return;
			default:
				break;
		}
	}

	/**
	 * 进入生涯说明与姓名输入
	 */
	private void enterCareerIntro() {
		this.introTextOnly = false;
		this.transitionActive = true;
		this.viewWidth = 0;
		this.viewHeight = 0;
		this.menuCursor = 0;
		setFaceState(0);
		this.menu.setSize(128, lineHeight * 3);
		this.menu.setText(Strings.careerIntroText[regionIndex]);
		// Name entry is reset too, because the intro screen includes the name box.
		enterNameEdit();
	}

	/**
	 * 更新角色表情计时
	 */
	private void updateCharacterFace() {
		if (this.faceState == 0) {
			// After 80 frames in expression 0 (about 5 s) the face switches to expression 1.
			// Scrolling text calls setFaceState(0) to restart it.
			if (this.faceTimer < 80) {
				this.faceTimer++;
				return;
			}
			setFaceState(1);
		}
	}

	/**
	 * 设置角色表情状态
	 * 
	 * @param state 表情状态
	 */
	private void setFaceState(int state) {
		// Restarting the timer gives each new expression its full time before updateCharacterFace
		// changes it.
		this.faceTimer = 0;
		this.faceState = (byte) state;
	}

	/**
	 * 更新生涯说明界面
	 */
	private void updateCareerIntro() {
		if (!this.introTextOnly) {
			// The panel grows toward 200x90 over 10 frames while the caret blinks.
			setMenuSize(200, 90, 10, frameCounter);
			updateNameBlink();
		}
		updateCharacterFace();
	}

	/**
	 * 绘制生涯说明界面
	 * 
	 * @param graphics 绘图上下文
	 */
	private void paintCareerIntro(Graphics graphics) {
		paintBackground(graphics);
		if (!this.introTextOnly) {
			// The panel stays centred in a 90 px band as it grows.
			paintTiledPanel(graphics, this.dialogImages[0], 24, 40 + (90 - this.viewHeight) / 2, this.viewHeight, 17);
			this.menu.paintPage(graphics, 64, 45, 17, this.menuCursor, true);
			// The name box is placed below the intro text, using the text's measured height.
			paintNameBox(graphics, 15, 40 + (this.menu.textHeight + 2 - lineHeight));
		} else {
			paintTiledPanel(graphics, this.dialogImages[0], 128 - this.viewWidth >> 1, 40 + (100 - this.viewHeight) / 2,
					this.viewHeight, 17);
			this.menu.paintPage(graphics, 64, 40, 17, 0, true);
		}
		graphics.setClip(0, 0, 128, 160);
		if (this.menu.pageCount() > 1) {
			graphics.setColor(0);
			graphics.fillRect(100, 75, 3, 40);
			graphics.setColor(16777215);
			graphics.fillRect(100, 75 + this.menuCursor * 15 / (this.menu.pageCount() - 1), 3, 25);
		}
		paintCharacter(graphics, 89, 105, 0, this.faceState);
	}

	/**
	 * 生涯说明界面按键处理
	 * 
	 * @param key 游戏内部键码
	 */
	private void handleCareerIntroKey(int key) {
		if (this.introTextOnly) {
			if (key == 7 || key == 5) {
				requestState(22);
				System.out.println("name : " + this.inputText);
				return;
			}
		} else {
			// Every key reaches the name handler first, then the intro: 5 and 7 store the name
			// there and then open level select.
			handleTextInput(key);
			switch (key) {
				case 2:
					// Keys 2 and 8 page the intro text, stopping at either end.
					if (this.menuCursor > 0) {
						this.menuCursor--;
						return;
					}
					break;
				case 5:
				case 7:
					requestState(22);
					break;
				case 8:
					if (this.menuCursor < this.menu.pageCount() - 1) {
						this.menuCursor++;
						return;
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * 进入模式选择
	 */
	private void enterStageSelect() {
		clearFlags();
		releaseTitleImage();
		this.playMode = EffectIds.freeMode;
		selectedIndex = 1;
		loadProgress = 0;
		this.transitionBusy = true;
		this.orbitStep = 1;
		this.orbitCount = 0;
		// (3 + 2) / 2 = 2 reveal steps before the mode name and description appear.
		this.menuRowCnt = (byte) ((stageCount + 2) / 2);
		this.menuItems = Strings.modeNames[regionIndex];
		this.menuItemCnt = (byte) this.menuItems.length;
		if (this.logoImage == null) {
			this.logoImage = resourceLoader.loadImage("titleBG");
		}
		this.loadingImages = new Image[1];
		this.loadingImages[0] = resourceLoader.loadImage("loading0");
		// Shows the description for the first selection, index 1.
		this.menu.setSize(108, mainFont.getHeight() + 1 << 1);
		this.menu.setText(Strings.modeDescriptions[regionIndex][selectedIndex]);
	}

	/**
	 * 模式选择的加载与入场动画
	 */
	private void updateIntroLoad() {
		// Step 0 drops the title and makes room for three mode pictures, steps 1 to 3 load game0
		// to game2, and step 20 ends loading and shows both hints.
		switch (loadProgress) {
			case 0:
				this.titleImage = null;
				this.gameImages = new Image[3];
				break;
			case 20:
				this.transitionBusy = false;
				setFlag(1);
				setFlag(2);
				break;
			default:
				break;
		}
		if (loadProgress > 0 && loadProgress < 4) {
			this.gameImages[loadProgress - 1] = resourceLoader.loadImage("game" + (loadProgress - 1));
		}
		// After step 20 the carousel reveals one more picture every other frame, up to menuRowCnt.
		if (loadProgress > 20) {
			if (this.orbitCount < this.menuRowCnt && frameCounter % 2 == 0) {
				this.orbitCount++;
			}
		} else {
			loadProgress++;
		}
		// orbitStep counts from 1 to 5, driving the slide between slots.
		if (this.orbitStep < 5) {
			this.orbitStep++;
		}
	}

	/**
	 * 释放模式图片
	 */
	private void clearGameImages() {
		this.gameImages = null;
		this.backgroundImage = null;
	}

	/**
	 * 计算轮转中模式图片的 X 坐标
	 * 
	 * @param slot 位置序号
	 * @return X 坐标
	 */
	private int orbitX(int slot) {
		// The slot this one slides from: slot 0 with shift 1 gives slot 1, and with shift -1 gives
		// slot 2.
		int next = (stageCount + slot + this.orbitShift) % stageCount;
		int x;
		if (this.orbitStep < 5) {
			// The x offset from the slot's own point shrinks with the step: step 1 starts at the
			// other slot's x, and step 5 rests on the slot. Slot 0 (x 64) from x 31 at step 2
			// gives 64 + (-33) / 2 = 48.
			x = this.orbitOffsets[slot][0] + (this.orbitOffsets[next][0] - this.orbitOffsets[slot][0]) / this.orbitStep;
		} else {
			x = this.orbitOffsets[slot][0];
		}
		return x;
	}

	/**
	 * 计算轮转中模式图片的 Y 坐标
	 * 
	 * @param slot 位置序号
	 * @return Y 坐标
	 */
	private int orbitY(int slot) {
		// Same slot arithmetic as orbitX, applied to y.
		int next = (stageCount + slot + this.orbitShift) % stageCount;
		int y;
		if (this.orbitStep < 5) {
			y = this.orbitOffsets[slot][1] + (this.orbitOffsets[next][1] - this.orbitOffsets[slot][1]) / this.orbitStep;
		} else {
			y = this.orbitOffsets[slot][1];
		}
		return y;
	}

	/**
	 * 绘制模式选择
	 * 
	 * @param graphics 绘图上下文
	 */
	private void paintStageSelect(Graphics graphics) {
		if (this.transitionBusy) {
			// While loading, only the progress bar is shown.
			paintProgressBar(graphics);
			return;
		}
		int centerX = 0;
		// Pass 0 draws the two side pictures, and pass 1 draws the selected one at slot 0 on top,
		// so the centre appears once orbitCount reaches 2.
		for (int i = 0; i < this.orbitCount; i++) {
			if (i == 1) {
				centerX = orbitX(0);
				int y = orbitY(0);
				graphics.drawImage(this.gameImages[selectedIndex], centerX, y, 3);
			} else {
				int x = orbitX(1);
				int y = orbitY(1);
				graphics.drawImage(this.gameImages[(selectedIndex + 1) % stageCount], x, y, 3);
				// centerX ends at the x of the last picture drawn, which is slot 0 once the centre
				// has been drawn; the mode name is centred on it.
				centerX = orbitX(stageCount - 1);
				int y1 = orbitY(stageCount - 1);
				graphics.drawImage(this.gameImages[(stageCount + selectedIndex - 1) % stageCount], centerX, y1, 3);
			}
		}
		// Bar, arrows and mode name appear once every picture has been revealed.
		if (this.orbitCount >= this.menuRowCnt) {
			graphics.setClip(0, 78, 64, 10);
			graphics.drawImage(this.barImage, 64, 78, 17);
			graphics.setClip(64, 78, 128, 10);
			graphics.drawImage(this.barImage, 64, 78, 17);
			paintArrow(graphics, 15, 69 + this.frameAnim[frameCounter / 3 % this.frameAnim.length], 0);
			paintArrow(graphics, 90, 69 + this.frameAnim[frameCounter / 3 % this.frameAnim.length], 1);
			int modeId = 30;
			if (selectedIndex == 0) {
				modeId = 30;
			} else if (selectedIndex == 1) {
				modeId = 32;
			} else if (selectedIndex == 2) {
				modeId = 35;
			}
			graphics.setClip(0, 78 + (10 - lineHeight >> 1), 128, lineHeight + 2);
			TextDrawer.drawText(graphics, Strings.modeNames[regionIndex][modeId - 30], centerX,
					78 + (10 - lineHeight >> 1), 17, 255);
		}
		paintTiledPanel(graphics, this.dialogImages[0], 6, 101, 40, 17);
		// The description appears only after the reveal is done and the slide has settled.
		if (this.orbitCount == this.menuRowCnt && this.orbitStep == 5) {
			this.menu.paintPage(graphics, 64, 101, 17, 0, false);
			if (this.menu.pageCount() > 1) {
				graphics.setColor(5592405);
				graphics.fillRect(118, 105, 3, 35);
				graphics.setColor(16777215);
				graphics.fillRect(118, 105 + this.menu.scrollLine * 15
						/ (this.menu.totalLines - this.menu.visibleLines), 3, 20);
			}
		}
	}

	/**
	 * 模式选择按键处理
	 * 
	 * @param key 游戏内部键码
	 */
	private void handleStageKey(int key) {
		// Keys work only after loading ends, both pictures are revealed and the slide has settled.
		if (!this.transitionBusy && this.orbitCount >= 2 && this.orbitStep >= 5) {
			switch (key) {
				case 2:
				case 12:
					this.menu.scrollUp();
					return;
				case 3:
					// Back goes to the main menu from mode select (17), or to the rank menu from
					// state 7.
					if (currentState == 17) {
						requestState(-4);
						return;
					}
					if (currentState == 7) {
						requestState(19);
					}
					break;
				case 4:
				case 14:
					// Key 4 steps the selection 0, 1, 2, 0 and slides the pictures with shift 1;
					// key 6 steps the other way with shift -1.
					if (selectedIndex < 2) {
						selectedIndex++;
					} else {
						selectedIndex = 0;
					}
					this.orbitShift = 1;
					this.orbitStep = 1;
					this.menu.setSize(108, lineHeight << 1);
					this.menu.setText(Strings.modeDescriptions[regionIndex][selectedIndex]);
					return;
				case 5:
				case 7:
				case 15:
					// Confirm maps the selection to stage 30, 32 or 35. Mode select then opens
					// song select; state 7 opens the ranking table in place.
					this.selectedStage = (byte) selectedIndex;
					switch (selectedIndex) {
						case 0:
							this.stageId = 30;
							break;
						case 1:
							this.stageId = 32;
							break;
						case 2:
							this.stageId = 35;
							break;
						default:
							break;
					}
					if (currentState == 17) {
						requestState(21);
						return;
					}
					enterStageRank();
					return;
				case 6:
				case 16:
					if (selectedIndex > 0) {
						selectedIndex--;
					} else {
						selectedIndex = 2;
					}
					this.orbitShift = -1;
					this.orbitStep = 1;
					this.menu.setSize(108, lineHeight << 1);
					this.menu.setText(Strings.modeDescriptions[regionIndex][selectedIndex]);
					return;
				case 8:
				case 18:
					this.menu.scrollDown();
					return;
				default:
					break;
			}
		}
	}

	/**
	 * 进入曲目选择
	 */
	private void enterSongSelect() {
		clearFlags();
		setFlag(1);
		setFlag(2);
		// Stops menu music; updateSongSelect later starts a preview of the selected song.
		releaseMenuPlayer();
		selectedIndex = 1;
		cursorOffset = 1;
		// false shows the song list; key 3 in the difficulty list calls this method again to
		// return to the song list.
		this.choosingLevel = false;
		this.menuTop = 75;
		this.rowHeight = 18;
		this.imageDirty = false;
		this.transitionBusy = true;
		this.slideTimer = 0;
		// Slot 0 holds the mode picture.
		this.gameImages = new Image[2];
		this.gameImages[0] = resourceLoader.loadImage("game" + this.stageGameIndex[this.stageId - 30]);
		// menu3 is the strip of 10 px song labels.
		this.backgroundImage = resourceLoader.loadImage("menu3");
		this.iconImage = resourceLoader.loadImage("fuhao3");
		this.menuItems = Strings.songMenuItems[regionIndex];
		this.menuItemCnt = menuSize;
		this.menuRowCnt = 3;
		int modeIdx = 0;
		if (this.stageId == 30) {
			modeIdx = 0;
		} else if (this.stageId == 32) {
			modeIdx = 1;
		} else if (this.stageId == 35) {
			modeIdx = 2;
		}
		// Loads this mode's ranking (record 3 + mode) and the unlocked character count.
		loadData(3 + modeIdx);
		loadData(9);
	}

	/**
	 * 停止并释放菜单音乐播放器
	 */
	private void releaseMenuPlayer() {
		if (menuPlayer != null) {
			// The player is stopped only when volume is above 0, and then always closed.
			if (this.volume > 0) {
				menuPlayer.stop();
			}
			menuPlayer.close();
			menuPlayer = null;
		}
	}

	/**
	 * 进入难度选择（曲目确定后）
	 */
	private void enterDifficultySelect() {
		// Reached by a direct call, so frameCounter is not reset here.
		this.backgroundImage = null;
		this.choosingLevel = true;
		// The song row, counting from 0, becomes the music index; iniIndex uses the same formula
		// as enterCareer.
		this.musicIndex = selectedIndex - 1;
		this.iniIndex = this.musicIndex * 2 + stageOffsets[this.stageId - 30];
		System.out.println("music : " + this.musicIndex + " , " + this.stageId + ",loadText=" + this.iniIndex);
		selectedIndex = 1;
		cursorOffset = 1;
		this.menuItemCnt = 3;
		this.menuRowCnt = 3;
		this.slideTimer = 0;
		this.menuTop = 80;
		this.rowHeight = 20;
		// ui44 supplies the place icons for the three best scores.
		this.titleImage = resourceLoader.loadImage("ui44");
		this.menuItems = Strings.difficultyNames[regionIndex];
	}

	/**
	 * 更新曲目选择，延时试播所选曲目
	 */
	private void updateSongSelect() {
		// A character change is applied here by reloading the body image.
		if (this.imageDirty) {
			this.faceImages[0] = null;
			this.faceImages[0] = resourceLoader.loadImage("m" + (this.characterIndex + 1));
			this.imageDirty = false;
		}
		if (!this.choosingLevel) {
			// Moving the cursor resets slideTimer. Eight frames later the old player is closed and
			// the selected song is opened, and phase 2 starts it on the next update.
			if (this.slideTimer < 15) {
				this.slideTimer++;
				if (this.slideTimer == 8) {
					this.musicPhase = 2;
					releaseMenuPlayer();
					menuPlayer = new AudioPlayer("m", selectedIndex - 1, 1);
					setVolume(this.volume);
					return;
				}
			} else {
				// After 15 frames the song list starts to accept keys.
				this.transitionBusy = false;
			}
		}
	}

	/**
	 * 释放曲目选择图片
	 */
	private void clearSongSelectAssets() {
		this.titleImage = null;
		this.backgroundImage = null;
		this.menuImage = null;
		this.gameImages = null;
	}

	/**
	 * 绘制曲目/难度选择
	 * 
	 * @param graphics 绘图上下文
	 */
	private void paintSongSelect(Graphics graphics) {
		graphics.drawImage(this.logoImage, 0, 0, 20);
		graphics.drawImage(this.gameImages[0], 8, 5, 20);
		// The difficulty list shows the mode's three best scores, each with its place icon.
		if (this.choosingLevel) {
			int modeIdx = 0;
			if (this.stageId == 30) {
				modeIdx = 0;
			} else if (this.stageId == 32) {
				modeIdx = 1;
			} else if (this.stageId == 35) {
				modeIdx = 2;
			}
			for (int i = 0; i < 3; i++) {
				graphics.setClip(65, 5 + i * 15, 12, 12);
				graphics.drawImage(this.titleImage, 65 - i * 12, 5 + i * 15, 0);
				graphics.setClip(60, 5 + i * 15 + (12 - lineHeight >> 1), 80, lineHeight);
				// The x is 120 minus the slide offset, but never less than 120.
				TextDrawer.drawText(graphics, String.valueOf(this.stageScores[modeIdx][i]),
						120 - this.slideOffsets[i] < 120 ? 120 : 120 - this.slideOffsets[i],
						5 + i * 15 + (12 - lineHeight >> 1), 24, 11112192);
			}
		} else {
			// The song list shows the character with hand pose 1 and expression 1.
			paintCharacter(graphics, 71, 5, 1, 1);
		}
		graphics.setFont(mainFont);
		int arrowLeft;
		int arrowRight;
		// The panel and arrow positions differ between the song list and the difficulty list.
		if (!this.choosingLevel) {
			paintTiledPanel(graphics, this.dialogImages[0], 6, this.menuTop - 6, 2 + this.menuRowCnt * this.rowHeight,
					17);
			arrowLeft = 5;
			arrowRight = 30;
		} else {
			paintTiledPanel(graphics, this.dialogImages[0], 24, this.menuTop - 10,
					10 + this.menuRowCnt * this.rowHeight, 17);
			arrowLeft = 20;
			arrowRight = 40;
		}
		graphics.setColor(16777215);
		for (int i = 0; i < this.menuRowCnt; i++) {
			graphics.setClip(0, this.menuTop + i * this.rowHeight, 128, 10);
			graphics.drawImage(this.barImage, 64, this.menuTop + i * this.rowHeight, 17);
			// The selected row gets arrows; song rows show their band of the menu3 strip, and
			// difficulty rows show text.
			if (i == selectedIndex - cursorOffset && !this.transitionBusy) {
				if (i == selectedIndex - cursorOffset) {
					paintArrow(graphics, arrowLeft, this.menuTop - 8 + (selectedIndex - cursorOffset) * this.rowHeight
							+ this.frameAnim[frameCounter / 3 % this.frameAnim.length], 0);
					paintArrow(graphics, 128 - arrowRight, this.menuTop - 8 + (selectedIndex - cursorOffset)
							* this.rowHeight + this.frameAnim[frameCounter / 3 % this.frameAnim.length], 1);
				}
			} else if (!this.choosingLevel) {
				graphics.setClip(0, this.menuTop + i * this.rowHeight, 128, 10);
				// Row i shows song cursorOffset + i, whose band starts 10 * (song - 1) + 10 px
				// down the strip.
				graphics.drawImage(this.backgroundImage, 64, this.menuTop + i * this.rowHeight
						- (cursorOffset + i - 1) * 10 - 10, 17);
			} else {
				graphics.setClip(0, this.menuTop + i * this.rowHeight + (10 - lineHeight >> 1), 128, lineHeight);
				graphics.drawString(this.menuItems[i], 64, this.menuTop + i * this.rowHeight + (10 - lineHeight >> 1),
						17);
			}
		}
		// The selected label is drawn again last, so it sits on top.
		if (!this.transitionBusy) {
			if (!this.choosingLevel) {
				graphics.setClip(0, this.menuTop + (selectedIndex - cursorOffset) * this.rowHeight, 128, 10);
				graphics.drawImage(this.backgroundImage, 64, this.menuTop + (selectedIndex - cursorOffset)
						* this.rowHeight - (selectedIndex - 1) * 10 - 10, 17);
			} else {
				graphics.setClip(0, this.menuTop + (selectedIndex - cursorOffset) * this.rowHeight
						+ (10 - lineHeight - 4 >> 1), 128, lineHeight);
				TextDrawer.drawText(graphics, this.menuItems[selectedIndex - 1], 64, this.menuTop
						+ (selectedIndex - cursorOffset) * this.rowHeight + (10 - lineHeight >> 1), 17, 255);
			}
		}
		if (!this.choosingLevel) {
			paintArrowRow(graphics, 46, 150 - this.upArrowOffset, 2);
			paintArrowRow(graphics, 69, 150 + this.downArrowOffset, 3);
		}
	}

	/**
	 * 曲目/难度选择按键处理
	 * 
	 * @param key 游戏内部键码
	 */
	private void handleSongKey(int key) {
		if (this.transitionBusy) {
			return;
		}
		switch (key) {
			case 2:
			case 12:
				// Moving in the song list restarts the preview delay.
				if (!this.choosingLevel) {
					this.slideTimer = 0;
				}
				moveSelectionUp();
				this.upArrowOffset = 3;
				return;
			case 3:
				// Back from the difficulty list returns to the song list in place; back from the
				// song list returns to mode select.
				if (this.choosingLevel) {
					enterSongSelect();
					return;
				}
				requestState(17);
				break;
			case 4:
			case 14:
				if (!this.choosingLevel && this.characterCount > 1) {
					if (this.characterIndex > 0) {
						this.characterIndex--;
					} else {
						this.characterIndex = (byte) (this.characterCount - 1);
					}
					this.imageDirty = true;
					return;
				}
				break;
			case 5:
			case 7:
			case 15:
				// In the difficulty list the row number minus 1 becomes the scene level, then
				// stage loading starts.
				if (this.choosingLevel) {
					gameSession.level = selectedIndex - 1;
					requestState(11);
					return;
				}
				// Stage ids 31, 33 and 34 skip the difficulty list.
				if (this.stageId != 31 && this.stageId != 34 && this.stageId != 33) {
					enterDifficultySelect();
					return;
				}
				requestState(11);
				return;
			case 6:
			case 16:
				if (!this.choosingLevel && this.characterCount > 1) {
					if (this.characterIndex < this.characterCount - 1) {
						this.characterIndex++;
					} else {
						this.characterIndex = 0;
					}
					this.imageDirty = true;
					return;
				}
				break;
			case 8:
			case 18:
				if (!this.choosingLevel) {
					this.slideTimer = 0;
				}
				moveSelectionDown();
				this.downArrowOffset = 3;
				return;
			default:
				break;
		}
	}

	/**
	 * 曲目选择按键释放处理
	 * 
	 * @param key 游戏内部键码
	 */
	private void handleSongRelease(int key) {
		if (this.transitionBusy) {
			return;
		}
		switch (key) {
			case 2:
			case 12:
				this.upArrowOffset = 0;
				return;
			case 8:
			case 18:
				this.downArrowOffset = 0;
				break;
			default:
				break;
		}
	}

	/**
	 * 进入退出确认
	 */
	private void enterExit() {
		// -1 marks the yes/no prompt; updateExit counts down only once the timer is above 0.
		stateTimer = -1;
		this.viewHeight = 60;
		this.menuTop = 60;
		// rowHeight is the horizontal gap between Yes and No here.
		this.rowHeight = 50;
		setFlag(2);
		this.logoImage2 = resourceLoader.loadImage("logo2");
	}

	/**
	 * 释放游戏场景
	 */
	private static void releaseSession() {
		// The scene is released only when no game is running.
		if (!gameStarted && gameSession != null) {
			gameSession.release();
			gameSession = null;
		}
	}

	/**
	 * 停止音乐与主循环
	 */
	private void stopGame() {
		// Stops both players and ends the run loop.
		if (menuPlayer != null) {
			menuPlayer.stop();
		}
		if (bgmPlayer != null) {
			bgmPlayer.stop();
		}
		this.running = false;
		this.paused = true;
	}

	/**
	 * 退出倒计时，结束后关闭程序
	 */
	private void updateExit() {
		// After yes, 30 updates pass (about 1.8 s or more), then the scene is released, the loop
		// stopped and the application destroyed.
		if (stateTimer > 0) {
			stateTimer--;
			if (stateTimer == 0) {
				releaseSession();
				stopGame();
				this.midlet.destroyApp(true);
			}
		}
	}

	/**
	 * 绘制退出确认或退出 Logo
	 * 
	 * @param graphics 绘图上下文
	 */
	private void paintExit(Graphics graphics) {
		// The prompt shows while the timer is -1; once the countdown starts, a white screen with
		// the second logo shows.
		if (stateTimer == -1) {
			paintBackground(graphics);
			paintTiledPanel(graphics, this.dialogImages[0], 24, this.menuTop, this.viewHeight, 17);
			FontHelper.drawString(graphics, Strings.exitPromptText[regionIndex], 64, this.menuTop + 5, 17, 16777215);
			FontHelper.drawString(graphics, Strings.yesText[regionIndex], 64 - this.rowHeight / 2 + 6,
					this.menuTop + 35, 17, 16777215);
			FontHelper.drawString(graphics, Strings.noText[regionIndex], 64 + this.rowHeight / 2 + 6,
					this.menuTop + 35, 17, 16777215);
			// The arrow sits at x 7 for Yes and x 57 for No.
			paintArrow(graphics, 7 + (selectedIndex - 1) * this.rowHeight, this.menuTop + 30, 0);
			return;
		}
		graphics.setClip(0, 0, 128, 160);
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, 128, 160);
		graphics.drawImage(this.logoImage2, 64, 80, 3);
	}

	/**
	 * 退出确认按键处理
	 * 
	 * @param key 游戏内部键码
	 */
	private void handleQuitKey(int key) {
		// Keys are ignored during the countdown.
		if (stateTimer > 0) {
			return;
		}
		switch (key) {
			case 3:
				requestState(-4);
				break;
			case 4:
			case 14:
				selectedIndex = 1;
				return;
			case 5:
			case 7:
			case 15:
				// Yes starts the 30-frame countdown and fills the text box; No or back returns to
				// the main menu.
				if (selectedIndex == 1) {
					clearFlags();
					stateTimer = 30;
					this.menu.setSize(123, 100);
					this.menu.setText("New music will be refreshed every month! Notice the top music of next month in \u201c3 in 1 bubble beat\u201d!");
					return;
				}
				requestState(-4);
				return;
			case 6:
			case 16:
				selectedIndex = 2;
				return;
			default:
				break;
		}
	}

	/**
	 * 释放退出 Logo
	 */
	private void clearLogo2() {
		this.logoImage2 = null;
	}

	/**
	 * 解锁下一难度
	 */
	private void unlockNextLevel() {
		// Marks the next difficulty as unlocked and adds one more selectable row to level select.
		levelUnlocked[this.level + 1] = 1;
		this.unlockedStages++;
	}

	/**
	 * 设置当前难度
	 * 
	 * @param level 难度
	 */
	private void setLevel(byte level) {
		this.level = level;
		System.out.println("level:" + level);
	}

	/**
	 * 进入生涯下一首曲目
	 */
	private void nextStage() {
		this.levelIndex++;
	}

	/**
	 * 累加生涯分数
	 * 
	 * @param value 分数
	 */
	private void addScore(int value) {
		this.score += value;
	}

	/**
	 * 保存生涯进度
	 */
	private void saveCareer() {
		// hasSave is set before the write so record 6 stores true.
		this.hasSave = true;
		this.playerName = this.playerName;
		this.levelIndex = this.levelIndex;
		this.score = this.score;
		saveData(6);
	}

	/**
	 * 保存指定存档记录
	 * 
	 * @param id 记录编号
	 */
	private void saveData(int id) {
		// Each id has its own layout, written to the store under that id. Id 1: volume byte and
		// two flags. Id 2: five names and scores. Ids 3 to 5: one mode table each. Id 6: the
		// career. Id 7: one int. Id 8: unlock data. Id 9: the character count.
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(stream);
		try {
			switch (id) {
				case 1:
					out.writeByte(this.volume);
					out.writeBoolean(this.soundOn);
					out.writeBoolean(this.optionFlag);
					break;
				case 2:
					for (int i = 0; i < 5; i++) {
						out.writeUTF(this.rankNames[i]);
						out.writeInt(this.rankScores[i]);
					}
					break;
				case 3:
					for (int i = 0; i < this.stageNames[0].length; i++) {
						out.writeUTF(this.stageNames[0][i]);
						out.writeInt(this.stageScores[0][i]);
					}
					break;
				case 4:
					for (int i = 0; i < this.stageNames[0].length; i++) {
						out.writeUTF(this.stageNames[1][i]);
						out.writeInt(this.stageScores[1][i]);
					}
					break;
				case 5:
					for (int i = 0; i < this.stageNames[0].length; i++) {
						out.writeUTF(this.stageNames[2][i]);
						out.writeInt(this.stageScores[2][i]);
					}
					break;
				case 6:
					System.out.println("save career");
					out.writeByte(this.level);
					out.writeBoolean(this.hasSave);
					out.writeUTF(this.playerName);
					out.writeByte(this.levelIndex);
					out.writeInt(this.score);
					break;
				case 7:
					out.writeInt(this.bonusValue);
					break;
				case 8:
					out.writeByte(this.unlockedStages);
					for (int i = 0; i < 3; i++) {
						out.writeByte(levelUnlocked[i]);
					}
					break;
				case 9:
					out.writeByte(this.characterCount);
					break;
				default:
					break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// The record is written even for an id with no case, as an empty array.
		this.rsMgr.writeRecord("dparty2", id, stream.toByteArray());
	}

	/**
	 * 读取指定存档记录
	 * 
	 * @param id 记录编号
	 * @return 记录存在且读取成功时的返回值
	 */
	private boolean loadData(int id) {
		try {
			byte[] data;
			// A missing record returns false and leaves the fields as they are.
			if ((data = this.rsMgr.readRecord("dparty2", id)) == null) {
				return false;
			}
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			// Fields are read in the same order saveData writes them. Ids 1, 3, 4, 5 and 6 return
			// true; ids 2, 7, 8 and 9 fill their fields but return false.
			switch (id) {
				case 1:
					this.volume = in.readByte();
					this.soundOn = in.readBoolean();
					this.optionFlag = in.readBoolean();
					return true;
				case 2:
					for (int i = 0; i < 5; i++) {
						this.rankNames[i] = in.readUTF();
						this.rankScores[i] = in.readInt();
					}
					return false;
				case 3:
					for (int i = 0; i < this.stageNames[0].length; i++) {
						this.stageNames[0][i] = in.readUTF();
						this.stageScores[0][i] = in.readInt();
					}
					return true;
				case 4:
					for (int i = 0; i < this.stageNames[1].length; i++) {
						this.stageNames[1][i] = in.readUTF();
						this.stageScores[1][i] = in.readInt();
					}
					return true;
				case 5:
					for (int i = 0; i < this.stageNames[0].length; i++) {
						this.stageNames[2][i] = in.readUTF();
						this.stageScores[2][i] = in.readInt();
					}
					return true;
				case 6:
					setLevel(in.readByte());
					this.hasSave = in.readBoolean();
					this.playerName = in.readUTF();
					this.levelIndex = in.readByte();
					this.score = in.readInt();
					break;
				case 7:
					this.bonusValue = in.readInt();
					return false;
				case 8:
					this.unlockedStages = in.readByte();
					for (int i = 0; i < 3; i++) {
						levelUnlocked[i] = in.readByte();
						System.out.println(levelUnlocked[i]);
					}
					return false;
				case 9:
					this.characterCount = in.readByte();
					return false;
				default:
					return false;
			}
			return true;
		} catch (Exception ex) {
			// If reading fails partway, fields read before the failure keep their new values.
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * 打开一个软键提示
	 * 
	 * @param flag 提示编号
	 */
	public final void setFlag(int flag) {
		// Flags 1 and 2 are icons, 4 and 5 do nothing, 6 to 11 are soft-key texts, and any other
		// value, such as 3, sets hintFire.
		if (flag == 1) {
			this.hintLeftIcon = true;
			return;
		}
		if (flag == 2) {
			this.hintRightIcon = true;
			return;
		}
		if (flag == 4) {
			return;
		}
		if (flag == 5) {
			return;
		}
		if (flag == 6) {
			this.hintLeftA = true;
			return;
		}
		if (flag == 7) {
			this.hintRightA = true;
			return;
		}
		if (flag == 8) {
			this.hintLeftB = true;
			return;
		}
		if (flag == 9) {
			this.hintRightB = true;
			return;
		}
		if (flag == 10) {
			this.hintLeftC = true;
			return;
		}
		if (flag == 11) {
			this.hintRightC = true;
			return;
		}
		this.hintFire = true;
	}

	/**
	 * 关闭所有软键提示
	 */
	public final void clearFlags() {
		this.hintLeftIcon = false;
		this.hintRightIcon = false;
		this.hintFire = false;
		this.hintLeftA = false;
		this.hintRightA = false;
		this.hintLeftB = false;
		this.hintRightB = false;
		this.hintLeftC = false;
		this.hintRightC = false;
	}

	/**
	 * 绘制软键提示
	 * 
	 * @param graphics 绘图上下文
	 */
	private void paintSoftKeys(Graphics graphics) {
		// No hints are drawn under the pause overlay.
		if (this.overlayState == 52) {
			return;
		}
		graphics.setFont(mainFont);
		// Text hints sit on the bottom line of the screen.
		int y = 160 - mainFont.getHeight();
		graphics.setColor(16777215);
		// One left hint is drawn, in priority order: hintLeftIcon, hintFire, A, B, C.
		if (this.hintLeftIcon) {
			graphics.setClip(2, 148, 12, 10);
			graphics.drawImage(this.fuhaoImages[0], 2, 148, 20);
		} else if (this.hintFire) {
			graphics.setClip(0, 152, 20, 14);
			graphics.drawImage(this.fuhaoImages[1], 2, 152, 20);
		} else if (this.hintLeftA) {
			graphics.setClip(0, y, mainFont.stringWidth(Strings.softKeyLeftA[regionIndex]), lineHeight);
			graphics.drawString(Strings.softKeyLeftA[regionIndex], 0, y, 20);
		} else if (this.hintLeftB) {
			graphics.setClip(0, y, mainFont.stringWidth(Strings.softKeyLeftB[regionIndex]), lineHeight);
			graphics.drawString(Strings.softKeyLeftB[regionIndex], 0, y, 20);
		} else if (this.hintLeftC) {
			graphics.setClip(0, y, mainFont.stringWidth(Strings.softKeyLeftC[regionIndex]), lineHeight);
			graphics.drawString(Strings.softKeyLeftC[regionIndex], 0, y, 20);
		}
		// One right hint is drawn, in priority order: hintRightIcon, A, B, C. hintRightIcon shows
		// the second 12 px icon of fuhao0.
		if (this.hintRightIcon) {
			graphics.setClip(114, 148, 12, 10);
			graphics.drawImage(this.fuhaoImages[0], 102, 148, 20);
			return;
		}
		if (this.hintRightA) {
			// Right texts are right-aligned at x 128, and raised one line when they would overlap
			// the left text.
			graphics.setClip(128 - mainFont.stringWidth(Strings.softKeyRightA[regionIndex]),
					y - (this.softKeysOverlap ? lineHeight : 0) + 1,
					mainFont.stringWidth(Strings.softKeyRightA[regionIndex]), lineHeight);
			graphics.drawString(Strings.softKeyRightA[regionIndex],
					128 - mainFont.stringWidth(Strings.softKeyRightA[regionIndex]),
					y - (this.softKeysOverlap ? lineHeight : 0) + 1, 20);
			return;
		}
		if (this.hintRightB) {
			graphics.setClip(128 - mainFont.stringWidth(Strings.softKeyRightB[regionIndex]),
					y - (this.softKeysOverlap ? lineHeight : 0) + 1,
					mainFont.stringWidth(Strings.softKeyRightB[regionIndex]), lineHeight);
			graphics.drawString(Strings.softKeyRightB[regionIndex],
					128 - mainFont.stringWidth(Strings.softKeyRightB[regionIndex]),
					y - (this.softKeysOverlap ? lineHeight : 0) + 1, 20);
			return;
		}
		if (this.hintRightC) {
			graphics.setClip(128 - mainFont.stringWidth(Strings.softKeyRightC[regionIndex]),
					y - (this.softKeysOverlap ? lineHeight : 0) + 1,
					mainFont.stringWidth(Strings.softKeyRightC[regionIndex]), lineHeight);
			graphics.drawString(Strings.softKeyRightC[regionIndex],
					128 - mainFont.stringWidth(Strings.softKeyRightC[regionIndex]),
					y - (this.softKeysOverlap ? lineHeight : 0) + 1, 20);
		}
	}

	/**
	 * 绘制方向箭头
	 * 
	 * @param graphics 绘图上下文
	 * @param x X 坐标
	 * @param y Y 坐标
	 * @param frame 0/1 为左右箭头，2/3 为上下箭头
	 */
	private void paintArrowRow(Graphics graphics, int x, int y, int frame) {
		// Frames 0 and 1 are 6x10 cells side by side in arrow1; frames 2 and 3 are 12x7 cells
		// stacked in arrow0.
		if (frame <= 1) {
			graphics.setClip(x, y, 6, 10);
			graphics.drawImage(this.arrowImages[1], x - frame * 6, y, 20);
			return;
		}
		graphics.setClip(x, y, 12, 7);
		graphics.drawImage(this.arrowImages[0], x, y - (frame - 2) * 7, 20);
	}

	/**
	 * 用 12 像素高的切片拼出对话框面板，并把裁剪区设为面板内部
	 * 
	 * @param graphics 绘图上下文
	 * @param image 面板图片
	 * @param x X 坐标
	 * @param y Y 坐标
	 * @param height 高度
	 * @param anchor 为 17 时水平居中
	 */
	public static void paintTiledPanel(Graphics graphics, Image image, int x, int y, int height, int anchor) {
		int width = image.getWidth();
		// The panel reaches 4 px above y and is 8 px taller than asked.
		y -= 4;
		height += 8;
		// With anchor 17 the given x is ignored and the panel is centred on the screen; otherwise
		// it moves 3 px left.
		if (anchor == 17) {
			x = 128 - width >> 1;
		} else {
			x -= 3;
		}
		// Height 50 becomes 58, which is 4 full tiles with 10 px left over, so 5 tiles; a height
		// of exactly 60 gives 5 full tiles with rest 12.
		int tiles = height / 12;
		int rest;
		if ((rest = height % 12) == 0) {
			rest = 12;
		} else {
			tiles++;
		}
		for (int i = 0; i < tiles; i++) {
			// The first tile uses image rows 0 to 11, middle tiles rows 12 to 23, and the last
			// tile rows 24 to 35; the second-to-last tile is cut to rest pixels.
			if (i == 0) {
				graphics.setClip(x, y, width, 12);
				graphics.drawImage(image, x, y, 0);
			} else if (i == tiles - 1) {
				graphics.setClip(x, y + (i - 1) * 12 + rest, width, 12);
				graphics.drawImage(image, x, y + (i - 1) * 12 + rest - 24, 0);
			} else if (i == tiles - 2) {
				graphics.setClip(x, y + i * 12, width, rest);
				graphics.drawImage(image, x, y + i * 12 - 12, 0);
			} else {
				graphics.setClip(x, y + i * 12, width, 12);
				graphics.drawImage(image, x, y + i * 12 - 12, 0);
			}
		}
		// The clip is left inside the panel border, so whatever is drawn next is cut to the panel.
		graphics.setClip(x + 1, y + 1, width - 2, height - 2);
	}

	/**
	 * 把分数插入排行榜
	 * 
	 * @param newScore 分数
	 * @param scores 分数表
	 * @param names 姓名表
	 * @return 是否进入排行榜
	 */
	private boolean insertRank(int newScore, int[] scores, String[] names) {
		int pos = 0;
		// A score takes the first place whose score it strictly beats, so a tie ranks below:
		// against 5000, 4000, 3000, 2000, 1000, a score of 3000 takes place 4.
		for (int i = 0; i < 5; i++) {
			if (newScore > scores[i]) {
				pos = i + 1;
				break;
			}
		}
		if (pos != 0) {
			// Lower entries move down one place, and the old fifth entry is dropped.
			for (int i = 4; i >= pos; i--) {
				names[i] = names[i - 1];
				scores[i] = scores[i - 1];
			}
			this.rankPosition = pos;
			// The new entry uses the current playerName; free mode replaces it once the name has
			// been typed.
			names[this.rankPosition - 1] = this.playerName;
			scores[this.rankPosition - 1] = newScore;
			return true;
		}
		// Place 6 means the score did not make the table.
		this.rankPosition = 6;
		return false;
	}

	/**
	 * 播放指定曲目
	 * 
	 * @param track 曲目序号
	 */
	private void playMusic(int track) {
		// Any old music player is stopped and closed before a new one is made for the track.
		if (bgmPlayer != null) {
			bgmPlayer.stop();
			bgmPlayer.close();
		}
		bgmPlayer = new AudioPlayer("m", track, 1);
		bgmPlayer.setVolume(this.volume);
	}

	/**
	 * 用数字图片绘制整数
	 * 
	 * @param graphics 绘图上下文
	 * @param image 数字图片
	 * @param x X 坐标
	 * @param y Y 坐标
	 * @param digitWidth 单个数字宽度
	 * @param digitHeight 单个数字高度
	 * @param value 数值
	 * @param align 为 0 时左对齐
	 */
	public static void paintDigits(Graphics graphics, Image image, int x, int y, int digitWidth, int digitHeight,
			int value, int align) {
		// With align 0, x moves right by the full width so the digits can be drawn leftward from
		// it.
		int length = String.valueOf(value).length();
		if (align == 0) {
			x += length * digitWidth;
		}
		int divisor = 1;
		// Zero is drawn as one cell, since the loop below would draw nothing for it.
		if (value == 0) {
			graphics.setClip(x - digitWidth, y, digitWidth, digitHeight);
			graphics.drawImage(image, x - digitWidth, y, 20);
			return;
		}
		int index = 0;
		// Digits are drawn from the lowest up, right to left; digit d is shown by shifting a strip
		// of ten cells d cells left. 305 with 8 px digits and align 0 at x 0 puts 5 at x 16, 0 at
		// x 8 and 3 at x 0.
		while (value / divisor > 0) {
			graphics.setClip(x - (index + 1) * digitWidth, y, digitWidth, digitHeight);
			graphics.drawImage(image, x - (index + 1) * digitWidth - value / divisor % 10 * digitWidth, y, 0);
			divisor *= 10;
			index++;
		}
	}

	/**
	 * 读取当前曲目的 INI 文本（去掉 0 字节）
	 * 
	 * @param mode 为 0 时跳过前 4 个字节
	 * @return 文本内容，失败时为空串
	 */
	public final String readIniText(int mode) {
		System.out.println("ini : " + this.iniIndex);
		// The resource name is mid plus iniIndex plus .ini, so iniIndex must be set first.
		InputStream resourceAsStream = this.getClass()
				.getResourceAsStream("mid" + this.iniIndex + ".ini");
		try {
			// available() is taken as the whole resource length.
			byte[] data = new byte[resourceAsStream.available()];
			resourceAsStream.read(data);
			int count = 0;
			int start = 0;
			// Mode 0 skips a 4-byte header.
			if (mode == 0) {
				start = 4;
			}
			// Zero bytes are removed by copying the others forward in place; count is the kept
			// length.
			for (int i = start; i < data.length; i++) {
				if (data[i] != 0) {
					data[count] = data[i];
					count++;
				}
			}
			byte[] result = new byte[count];
			for (int i = 0; i < result.length; i++) {
				result[i] = data[i];
			}
			resourceAsStream.close();
			return new String(result);
		} catch (IOException ex) {
			ex.printStackTrace();
			// An I/O failure returns an empty string, which parseDigits turns into an empty chart.
			return "";
		}
	}

	/**
	 * 把数字字符串转为字节数组
	 * 
	 * @param text 数字字符串
	 * @return 每个字符对应的数值
	 */
	public static byte[] parseDigits(String text) {
		byte[] result = new byte[text.length()];
		for (int i = 0; i < result.length; i++) {
			// Each character minus '0': "0150" gives 0, 1, 5, 0; characters that are not digits
			// give other values.
			result[i] = (byte) (text.charAt(i) - 48);
			System.out.print(result[i]);
		}
		return result;
	}

	/**
	 * 进入语言选择
	 */
	private void enterLanguageMenu() {
		this.languageCursor = 0;
		// The first listed language is applied at once, so text appears before a choice is made.
		regionIndex = this.regionOrder[this.languageCursor];
		this.logoImage = resourceLoader.loadImage("menuprepare");
		this.cursorImage = resourceLoader.loadImage("fuhao0");
		// The arrows are loaded here because the loading screen has not run yet; they are dropped
		// on leaving, and loading step 4 loads them again.
		this.arrowImages = new Image[2];
		this.arrowImages[0] = resourceLoader.loadImage("arrow0");
		this.arrowImages[1] = resourceLoader.loadImage("arrow1");
		this.menuGap = 2;
		int maxWidth = 0;
		for (int i = 0; i < Strings.languageNames.length; i++) {
			maxWidth = Math.max(maxWidth, mainFont.stringWidth(Strings.languageNames[i]));
		}
		// menuLeft is where the widest language name starts when centred.
		this.menuLeft = 128 - maxWidth >> 1;
		// The list is centred vertically: 5 rows of 20 px with 2 px gaps give (160 - 100 - 8) / 2
		// = 26.
		this.menuStartY = 160 - this.regionOrder.length * lineHeight - (this.regionOrder.length - 1) * this.menuGap >> 1;
	}

	/**
	 * 绘制语言选择
	 * 
	 * @param graphics 绘图上下文
	 */
	private void paintLanguageMenu(Graphics graphics) {
		graphics.drawImage(this.logoImage, 0, 0, 20);
		for (int i = 0; i < this.regionOrder.length; i++) {
			int color;
			// The selected row uses colour 255, the others 0.
			if (i == this.languageCursor) {
				color = 255;
			} else {
				color = 0;
			}
			graphics.setClip(0, this.menuStartY + (lineHeight + this.menuGap) * i, 128, lineHeight);
			TextDrawer.drawText(graphics, Strings.languageNames[i], 64,
					this.menuStartY + (lineHeight + this.menuGap) * i + 1, 17, color);
		}
		// The arrow sits left of the widest name and sways 1 px either way as frameCounter / 2 % 3
		// - 1 runs -1, 0, 1.
		paintArrowRow(graphics, this.menuLeft - 10 - (frameCounter / 2 % 3 - 1),
				this.menuStartY + (lineHeight + this.menuGap) * this.languageCursor + (lineHeight - 15 >> 1), 1);
		graphics.setClip(4, 139, 12, 10);
		graphics.drawImage(this.cursorImage, 4, 139, 20);
	}

	/**
	 * 语言选择按键处理
	 * 
	 * @param key 游戏内部键码
	 */
	private void handleLanguageKey(int key) {
		switch (key) {
			case 2:
			case 12:
				// Up wraps: from row 0 it goes to the last row.
				this.languageCursor = (this.languageCursor + this.regionOrder.length - 1) % this.regionOrder.length;
				return;
			case 5:
			case 7:
			case 15:
				// The chosen language is applied, then the logo state follows.
				regionIndex = this.regionOrder[this.languageCursor];
				requestState(-2);
				break;
			case 8:
			case 18:
				this.languageCursor = (this.languageCursor + 1) % this.regionOrder.length;
				return;
			default:
				break;
		}
	}

	/**
	 * 离开语言选择：释放图片并检查软键文字是否重叠
	 */
	private void exitLanguageMenu() {
		this.logoImage = null;
		this.cursorImage = null;
		if (this.arrowImages != null) {
			for (int i = 0; i < this.arrowImages.length; i++) {
				this.arrowImages[i] = null;
			}
		}
		this.arrowImages = null;
		// If the left and right A texts together are wider than the screen, the right one is drawn
		// one line higher from now on.
		if (mainFont.stringWidth(Strings.softKeyLeftA[regionIndex])
				+ mainFont.stringWidth(Strings.softKeyRightA[regionIndex]) > 128) {
			this.softKeysOverlap = true;
			return;
		}
		this.softKeysOverlap = false;
	}

	/**
	 * 进入启动 Logo
	 */
	private void enterSplash() {
		// stateTimer counts frames shown; updateSplashTimer leaves after it passes 30.
		stateTimer = 0;
		this.logoImage = null;
		this.logoImage = resourceLoader.loadImage("logo2");
	}

	/**
	 * 绘制启动 Logo
	 * 
	 * @param graphics 绘图上下文
	 */
	private void paintSplashLogo(Graphics graphics) {
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, 128, 160);
		if (this.logoImage != null) {
			graphics.drawImage(this.logoImage, 64, 80, 3);
		}
	}

	/**
	 * 启动 Logo 计时，超时进入语言选择
	 */
	private void updateSplashTimer() {
		// As in updateSplash, the 32nd update requests the language menu.
		if (stateTimer > 30) {
			requestState(38);
		}
		stateTimer++;
	}

	/**
	 * 释放背景图
	 */
	private void clearLogoImage() {
		this.logoImage = null;
	}
}
