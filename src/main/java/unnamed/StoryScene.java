/*
 * Runs a small event-script engine and hosts the game's sub-scenes. Commands are String arrays
 * whose first element names the command; queueCommands puts them in commandQueue, and runScript
 * pops them, evaluates "if" conditions with an operator-precedence parser, and maps each name's
 * hashCode through commandHashes to an opcode. Opcodes that must wait return early, and the shared
 * counters pendingMessages, blockCount and waitFrames make update hold the queue until the dialog
 * box, a transition or a scroll finishes. loadScene, saveGame and loadGame read and write map and
 * save data through GameData streams and a record store. changeScene swaps the active sub-scene,
 * and update, paint and the key handlers forward to it before drawing the transition and dialog on
 * top; init must run first because it builds the dialog, the effect, the parser and the scenes
 * vector.
 */
package unnamed;

import Engine.Midlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Scene that runs the event script queue, switches between the sub-scenes, loads maps and
 * save games, and draws the dialog box and the screen transitions on top of the active sub-scene.
 */
public final class StoryScene extends Scene {
	/**
	 * Read from the settings file by loadSettings; not otherwise touched here.
	 */
	int chapter = 0;
	/**
	 * Frame index for the loading icon; paintLoading takes it modulo loadingFrames and wraps it
	 * back to 0 after 127.
	 */
	private int frameCounter = 0;
	/**
	 * True only while changeScene swaps sub-scenes; update, paint and the key handlers skip the
	 * active sub-scene during that window.
	 */
	private boolean transitioning = false;
	/**
	 * Recomputed in every update as pendingMessages > 0; while it is true update does not call
	 * runScript.
	 */
	private boolean messageShowing;
	/**
	 * Set by opcode 48. runScript then returns at once until the dialog is blocking or reports it
	 * is done, so the script waits on a non-blocking dialog.
	 */
	private boolean waitingForInput = false;
	/**
	 * Number of things the script must wait for: blocking dialogs, the view scroll of opcode 18
	 * and finished transitions all move it. update runs the queue only when it is 0.
	 */
	public int pendingMessages;
	/**
	 * Frames left before update may run the queue again; set by opcode 57 and to 16 after a map
	 * picture is loaded by opcode 3.
	 */
	private int waitFrames;
	/**
	 * Counts open dialogs and transitions; update pauses the game state while it is above 0 and
	 * resumes it when it returns to 0.
	 */
	public int blockCount;
	/**
	 * Remembers whether update has already paused the game state, so pause is only called when
	 * blockCount crosses between 0 and non-zero.
	 */
	private boolean paused;
	/**
	 * Party members as Actor objects; loadScene names the player after element 0, so the party
	 * must not be empty when a scene loads.
	 */
	public Vector actors = new Vector();
	/**
	 * Actors held outside the party; opcode 23 moves them back in, and both lists are written by
	 * saveGame.
	 */
	private Vector reserveActors = new Vector();
	/**
	 * Image name of the player sprite, always "sprite_" plus a number; set by opcode 28 and stored
	 * in save games.
	 */
	private String currentSprite = "sprite_0";
	/**
	 * Rank byte given to the player object that loadScene creates; saved and restored with the
	 * game.
	 */
	private byte rank = 2;
	/**
	 * Clamped to the range 0 to 99999 at the start of every update, not when changed.
	 */
	public int money;
	/**
	 * Index of the last choice picked in a dialog; the condition word "choice" reads it.
	 */
	private int lastChoice;
	/**
	 * Set together with stageNumber by opcode 3 from its first two arguments.
	 */
	public int currentMap;
	/**
	 * Result of the last save, load, SMS step or choice; the condition word "result" reads it.
	 */
	public int lastResult;
	public int stageNumber;
	/**
	 * Guards activateObject against a second activation; update clears it each time it runs a
	 * non-empty queue.
	 */
	public boolean handlingTouch;
	/**
	 * Script-addressed storage with 32 entries: opcode 5 stores parsed lists, opcode 15 stores
	 * CommandQueues, and opcode 16 and addObject read them back by index.
	 */
	public Object[] slots = new Object[32];
	/**
	 * Main script queue; pop takes commands from the front and push appends, so commands run in
	 * the order queued.
	 */
	private CommandQueue commandQueue = new CommandQueue(50);
	/**
	 * Second queue that init only clears.
	 */
	private CommandQueue backlog = new CommandQueue(50);
	/**
	 * Set by runScript whenever a command other than "end" is reached; triggerEvent resets it and
	 * returns it to tell whether a trigger ran anything.
	 */
	private boolean commandExecuted;
	/**
	 * One-element wrapper reused by queueCommands so a single String[] command can be walked like
	 * an array of commands without allocating.
	 */
	private Object[] argBuffer = new Object[1];
	/**
	 * Last scene index passed to changeScene.
	 */
	int requestedScene = -1;
	/**
	 * Index of the active sub-scene in scenes, or -1 before the first changeScene; -1 keeps
	 * update, paint and key events away from activeScene.
	 */
	int currentScene = -1;
	public MessageBox dialog;
	/**
	 * Screen effect driven frame by frame in update and drawn in paint; its mode is -1 when idle.
	 */
	private SceneTransition screenEffect;
	/**
	 * Parser state reused by every "if" command; runScript resets its stacks and position before
	 * each expression.
	 */
	private ConditionParser conditionParser;
	/**
	 * Sub-scenes in the order init adds them, which fixes the indexes changeScene uses: 0 status,
	 * 1 inventory, 2 item, 3 map layer, 4 game state.
	 */
	private Vector scenes;
	private Scene activeScene;
	/**
	 * Shake offset for x, a new signed random value each update while shaking is on.
	 */
	private int offsetX = 0;
	private int offsetY = 0;
	/**
	 * Set by opcode 47; paint translates the drawing by the offsets while it is true.
	 */
	private boolean shaking = false;
	/**
	 * Set by opcode 58; checkEncounter does nothing while it is false.
	 */
	private boolean randomEncounters = true;

	// hash code of a command name and the opcode it runs
	private static final int[][] commandHashes = {{113643, 0}, {-1361218025, 1}, {3237038, 2}, {97429520, 3}, {-1059891784, 4},
			{-1363789801, 5}, {3194945, 6}, {1004631328, 7}, {88498496, 8}, {-1637069502, 9}, {-5706639, 10},
			{3242771, 11}, {104079552, 12}, {2121976803, 13}, {107868, 14}, {1057679383, 15}, {-1922130905, 16},
			{1914661512, 17}, {-747849531, 18}, {1067838696, 19}, {1955342377, 20}, {951543133, 21}, {1352940914, 22},
			{-797241726, 23}, {1985579330, 24}, {-1800520736, 25}, {1865269317, 26}, {861990307, 27}, {-2002044652, 28},
			{109757585, 29}, {3237136, 30}, {109757182, 31}, {109254796, 32}, {-1306084975, 33}, {3522941, 34},
			{3327206, 35}, {108404047, 36}, {3529462, 37}, {103655853, 38}, {96757808, 39}, {-1859183013, 40},
			{1648456269, 41}, {1986030133, 42}, {-909705013, 43}, {585718215, 44}, {1419108417, 45}, {111187026, 46},
			{112201342, 47}, {-679366008, 48}, {-679560777, 49}, {-679560776, 50}, {-1378228891, 51}, {-1313396661, 52},
			{97755795, 53}, {-905767035, 54}, {1344365487, 55}, {1979927289, 56}, {95467907, 57}, {-120288704, 58}};

	/**
	 * Creates the condition parser, the transition effect, the dialog box and the sub-scenes,
	 * registers the sub-scenes and queues the "init" command.
	 */
	public final void init() {
		// Any exception during setup is reported and the method returns, so later fields may stay
		// null.
		try {
			// Shows the loading screen while the objects are built.
			game.setLoading(true);
			conditionParser = new ConditionParser(game);
			screenEffect = new SceneTransition(game);
			dialog = new MessageBox(this);
			scenes = new Vector();
			game.inventory = new InventoryScene();
			game.mapLayer = new MapLayer();
			game.itemScene = new ItemScene();
			game.gameState = new GameState();
			game.statusScene = new StatusScene();
			// Each sub-scene gets the game reference before it is registered, since its init and
			// update may use it.
			game.inventory.game = game;
			game.mapLayer.game = game;
			game.itemScene.game = game;
			game.gameState.game = game;
			game.statusScene.game = game;
			// The insertion order here defines the scene indexes used by changeScene and by the
			// checks for scenes 1, 2, 3 and 4.
			scenes.addElement(game.statusScene);
			scenes.addElement(game.inventory);
			scenes.addElement(game.itemScene);
			scenes.addElement(game.mapLayer);
			scenes.addElement(game.gameState);
			activeScene = null;
			// Both queues start empty so the queued "init" command is the first one run.
			commandQueue.clear();
			backlog.clear();
			// Runs on the first update that finds the queue non-empty.
			commandQueue.push(new String[]{"init"});
			GameData.init(false, game, -1);
			// The configured frame delay is scaled by 10, so a frameDelay of 5 passes 50.
			game.canvas.setFrameDelay(GameData.frameDelay * 10);
			game.setLoading(false);
			return;
		} catch (Exception e) {
			ErrorHandler.report(e);
			return;
		}
	}

	/**
	 * Stops the display and quits the application.
	 */
	public final void quit() {
		// Audio is stopped before the application exits.
		game.audio.stop();
		Midlet.exitApp();
	}

	/**
	 * Reads the settings from "/set.prm" into GameData and this scene, then loads "/property.bin"
	 * and "/item.bin". Errors while reading "/set.prm" are ignored.
	 */
	public final void loadSettings() {
		// Fields are read in a fixed order; an exception at any point stops reading and leaves
		// every later field at its previous value.
		try {
			GameData.openFile("/set.prm");

			// Outer loop is the column, so the order is [1][0], [2][0], [3][0], [1][1], [2][1],
			// [3][1]; the row is the job number used by updateActorStats.
			for (int i = 0; i < 2; ++i) {
				for (int j = 1; j < 4; ++j)
					GameData.baseStats[j][i] = GameData.dataStream.readUnsignedByte();
			}

			// A byte of the file that is read and dropped to keep the stream in step.
			GameData.dataStream.readUnsignedByte();
			GameData.difficulty = GameData.dataStream.readUnsignedByte();
			chapter = GameData.dataStream.readInt();
			GameData.language = GameData.dataStream.readUnsignedByte();

			// Five names are always read so the stream stays aligned even when saveNames holds
			// fewer entries.
			for (int i = 0; i < 5; ++i) {
				if (i < GameData.saveNames.length)
					GameData.saveNames[i] = GameData.dataStream.readUTF();
				else
					GameData.dataStream.readUTF();
			}

			GameData.playerLayout = null;
			GameData.playerLayout = GameData.dataStream.readUTF();
			GameData.boxColors[0] = GameData.dataStream.readInt();
			GameData.boxColors[1] = GameData.dataStream.readInt();
			GameData.boxColors[2] = GameData.dataStream.readInt();
			GameData.colorNormal = GameData.dataStream.readInt();
			GameData.colorAccent = GameData.dataStream.readInt();
			GameData.colorDim = GameData.dataStream.readInt();
			// Another skipped byte; the two readUTF calls after configName are skipped strings
			// too.
			GameData.dataStream.readUnsignedByte();
			GameData.configName = GameData.dataStream.readUTF();
			GameData.dataStream.readUTF();
			GameData.dataStream.readUTF();
			GameData.encounterMin = GameData.dataStream.readUnsignedByte();
			GameData.encounterMax = GameData.dataStream.readUnsignedByte();
			GameData.facing = GameData.dataStream.readUnsignedByte();
			GameData.mapLeft = GameData.dataStream.readShort();
			GameData.mapTop = GameData.dataStream.readShort();
			GameData.mapRight = GameData.dataStream.readShort();
			GameData.mapBottom = GameData.dataStream.readShort();
			GameData.mapZone = GameData.dataStream.readShort();
			GameData.defaultDisplayTime = GameData.dataStream.readUnsignedByte();
			GameData.tileSizeY = (byte) GameData.dataStream.readUnsignedByte();
			GameData.isDemo = GameData.dataStream.readUnsignedByte() == 1;
			GameData.loadingFrames = (byte) GameData.dataStream.readUnsignedByte();
			GameData.secondIconFrames = (byte) GameData.dataStream.readUnsignedByte();
			GameData.offsetZ = (byte) GameData.dataStream.readUnsignedByte();
			// The number of ints read depends on the length of the flags array, so the file must
			// match it.
			for (int i = 0; i < GameData.flags.length; ++i) {
				GameData.flags[i] = GameData.dataStream.readInt();
			}
			GameData.seed = GameData.dataStream.readInt();

			for (int i = 0; i < GameData.growth.length; ++i) {
				GameData.growth[i] = GameData.dataStream.readUnsignedByte();
			}

			GameData.gold = GameData.dataStream.readInt();
			GameData.gems = GameData.dataStream.readInt();
			GameData.keys = GameData.dataStream.readInt();
			// The same byte sets both spriteSize and tileSize.
			GameData.spriteSize = GameData.tileSize = GameData.dataStream.readUnsignedByte();
			GameData.vibration = GameData.dataStream.readUnsignedByte();
			// Count of encounter rows that follow, each of four bytes.
			int count = GameData.dataStream.readUnsignedByte();
			GameData.encounterTable.removeAllElements();

			// Fields are stored reordered: row[0] is the third byte, row[1] the signed second
			// byte, row[2] the first, row[3] the fourth.
			for (int record = 0; record < count; ++record) {
				int first = GameData.dataStream.readUnsignedByte();
				byte second = GameData.dataStream.readByte();
				int third = GameData.dataStream.readUnsignedByte();
				int fourth = GameData.dataStream.readUnsignedByte();
				int[] row = new int[4];
				row[0] = third;
				row[1] = second;
				row[2] = first;
				row[3] = fourth;
				GameData.encounterTable.addElement(row);
			}
			// Always 18 labels; labels[0] is the text drawn by transition mode 4.
			GameData.labels = new String[18];
			for (int i = 0; i < GameData.labels.length; ++i) {
				GameData.labels[i] = GameData.dataStream.readUTF();
			}
			GameData.volume = GameData.dataStream.readUnsignedByte();
			GameData.smsEnabled = GameData.dataStream.readBoolean();
			// The four message layout values only replace their defaults when positive, so a
			// stored 0 keeps the current msgWrap, msgLines, msgX or msgY.
			int value = GameData.dataStream.readShort();
			GameData.msgWrap = value > 0 ? value : GameData.msgWrap;
			value = GameData.dataStream.readShort();
			GameData.msgLines = value > 0 ? value : GameData.msgLines;
			value = GameData.dataStream.readShort();
			GameData.msgX = value > 0 ? value : GameData.msgX;
			value = GameData.dataStream.readShort();
			GameData.msgY = value > 0 ? value : GameData.msgY;
			// boxX and boxY are taken as stored, with no check for a positive value.
			GameData.boxX = GameData.dataStream.readShort();
			GameData.boxY = GameData.dataStream.readShort();
			GameData.transitionStyle = GameData.dataStream.readUnsignedByte();
			GameData.tintEnabled = GameData.dataStream.readUnsignedByte();
			GameData.cursorStyle = GameData.dataStream.readUnsignedByte();
			GameData.menuStyle = GameData.dataStream.readUnsignedByte();
			GameData.dimBackground = GameData.dataStream.readUnsignedByte() > 0;
			GameData.mapScale = GameData.dataStream.readShort();
		} catch (Exception e) {
		}

		// These two reads are outside the try, so a missing actor or item file throws out of
		// loadSettings.
		GameData.openFile("/property.bin");
		Assets.loadActorInfos(GameData.dataStream);
		// Each stream is dropped and gc requested before the next file is opened.
		GameData.dataStream = null;
		System.gc();
		GameData.openFile("/item.bin");
		Assets.loadItems(GameData.dataStream);
		GameData.dataStream = null;
		System.gc();
		// Writes GameData back once all settings are in place.
		GameData.flushData(false);
	}

	/**
	 * Queues command objects for execution.
	 * A "scene" command is preceded by an effect 0 command, a "fight" command by an effect 2 command.
	 *
	 * @param commands a single command (String[]) or an array of commands
	 * @param clearQueue if true, the new commands are run before the commands already queued
	 * @return true if commands were queued, false if there were none
	 */
	public final boolean queueCommands(Object[] commands, boolean clearQueue) {
		// A null or empty argument queues nothing and returns false.
		if (commands != null && commands.length >= 1) {
			// A single command is one String[]; wrapping it in argBuffer lets the loop below treat
			// it as a list of one.
			if (commands instanceof String[]) {
				argBuffer[0] = commands;
				commands = argBuffer;
			}

			Object[] existingCommands = null;

			//take the queued commands out so they can be put back after the new ones
			if (clearQueue) {
				// All queued commands are popped in order; after the new commands are pushed they
				// are appended again, so with a queue of A, B and a new "scene" command the result
				// is effect 0, scene, A, B.
				if (this.commandQueue.queue.size() > 0) {
					existingCommands = new Object[this.commandQueue.queue.size()];
					for (int j = 0; j < existingCommands.length; ++j)
						existingCommands[j] = this.commandQueue.pop();
				}
			}

			// Each element must be a String[]; any other type fails the cast.
			for (int i = 0; i < commands.length; ++i) {
				String[] command = (String[]) commands[i];
				//check if the command is for a scene change
				if (command[0].equals("scene")) {
					//add transition command to the queue
					this.commandQueue.push(new String[]{"effect", "0"});
				}

				//check if the command is for a fight scene
				if (command[0].equals("fight")) {
					this.commandQueue.push(new String[]{"effect", "2"});
				}

				// The command itself always follows any effect command added for it.
				this.commandQueue.push(command);
			}

			// Restores the old commands behind the new ones, keeping their original order.
			if (existingCommands != null) {
				for (int i = 0; i < existingCommands.length; ++i) {
					this.commandQueue.push((String[]) existingCommands[i]);
				}
			}

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Runs queued commands until the queue is empty or a command has to wait.
	 * "if" commands evaluate their condition; when it fails, commands are skipped up to the matching "end".
	 */
	public final void runScript() {
		//if a message is waiting for user input
		if (this.waitingForInput) {
			// A blocking dialog ends the wait at once because pendingMessages already holds update
			// back; a non-blocking one ends it only when the dialog is done.
			if (!this.dialog.nonBlocking || this.dialog.isDone()) {
				this.waitingForInput = false;
			}

			//do not process commands while waiting
			return;
		}

		// Label used to abandon a failed "if" and go straight to the next queued command.
		nextCommand:
		while (true) {
			// Returns when the queue runs dry, leaving the script idle until more commands are
			// queued.
			if (this.commandQueue.queue.size() < 1) {
				return;
			}

			String[] command = (String[]) this.commandQueue.pop();

			//check for conditional commands
			if (command[0].equals("if")) {
				// Nesting depth used only when the condition fails and commands have to be
				// skipped.
				int level = 1; //track nesting level to handle nested if statements

				//operator precedence evaluation of the condition
				ConditionParser parser = this.conditionParser;
				String expression = command[1];
				// end is the last index, inclusive, so a three-character expression gives end 2.
				parser.expression = expression;
				parser.position = 0;
				parser.end = expression.length() - 1;
				parser.operands.size = 0;
				parser.operators.size = 0;
				// '#' is the bottom-of-stack sentinel. The end of input is also read as '#', so
				// reaching the end reduces every pending operator down to it.
				parser.operators.push('#');
				// Each pass either consumes an operand, shifts or matches an operator, or reduces;
				// the loop leaves only with a result or a syntax error.
				while (true) {
					boolean condition;
					// Input consumed and only the sentinel left: the single remaining operand
					// decides, with any value above 0 counting as true.
					if (parser.position > parser.end && parser.operators.peek() == '#') {
						condition = parser.operands.pop() > 0;
					} else {
						char ch;
						// Past the end the incoming char is the sentinel, which forces the pending
						// operators to reduce.
						if (parser.position <= parser.end) {
							ch = parser.expression.charAt(parser.position);
						} else {
							ch = '#';
						}

						int column;
						// A char that is not in operatorChars starts an operand.
						if ((column = parser.operatorChars.indexOf(ch)) < 0) {
							//operand: a number or a named value
							int start = parser.position;
							// Advances position over letters, digits, brackets and commas; for
							// "item[3,2]>0" it stops on the '>' so the operand is "item[3,2]".
							for (char c = parser.expression.charAt(parser.position); parser.position <= parser.end
									&& (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z'
									|| c >= '0' && c <= '9' || c == '[' || c == ']'
									|| c == ',') && ++parser.position <= parser.end; c = parser.expression.charAt(parser.position)) {
							}
							String text = parser.expression;
							int stop = parser.position;
							int index = start;
							int value;
							// Named operands are matched at the start of the scanned text;
							// everything else is parsed as a plain number.
							if (text.indexOf("event[", index) == index) {
								index += 6;
								// The number runs from after "event[" up to the closing bracket.
								value = Assets.hasEvent(GameData.parseNumber(text, index, text.indexOf(']', index))) ? 1 : 0;
							} else if (text.indexOf("item[", index) == index) {
								// item[id,count] becomes 1 when hasItem accepts that id and count,
								// else 0.
								index += 5;
								int close = text.indexOf(']', index);
								int comma = text.indexOf(",", index);
								value = Assets.hasItem(GameData.parseNumber(text, index, comma), GameData.parseNumber(text, comma + 1, close)) ? 1 : 0;
							} else if (text.indexOf("choice", index) == index) {
								// choice and result read the values stored when a dialog choice
								// closes or a save, load or SMS command finishes.
								value = parser.game.progress.lastChoice;
							} else if (text.indexOf("result", index) == index) {
								value = parser.game.progress.lastResult;
							} else if (text.indexOf("msg[", index) == index) {
								// msg[n] is 1 when smsPaid[n] is 1; msg[%var%] uses
								// GameData.currentVar as the index.
								index += 4;
								int close = text.indexOf(']', index);
								int smsIndex;
								if (text.substring(index, close).equals("%var%")) {
									smsIndex = GameData.currentVar;
								} else {
									smsIndex = GameData.parseNumber(text, index, close);
								}
								value = GameData.smsPaid[smsIndex] == 1 ? 1 : 0;
							} else if (text.indexOf("money", index) == index) {
								// money[n] adds n to the current money, so "money[50]>200" is true
								// once money exceeds 150.
								index += 5;
								if (index < text.length() && text.charAt(index) == '[') {
									value = GameData.parseNumber(text, index + 1, text.indexOf(']', index + 1)) + parser.game.progress.money;
								} else {
									value = parser.game.progress.money;
								}
							} else if (text.indexOf("status[", index) == index) {
								// status[n] reads object 0: 0 objectId, 1 kind, 2 state, 3 cellX,
								// 4 cellY; any other n gives -1.
								index += 7;
								int stat;
								value = (stat = GameData.parseNumber(text, index, text.indexOf(']', index))) == 0 ? parser.game.gameState.getObject(0).objectId
										: stat == 1 ? parser.game.gameState.getObject(0).kind
										: stat == 2 ? parser.game.gameState.getObject(0).state
										: stat == 3 ? parser.game.gameState.getObject(0).cellX
										: stat == 4 ? parser.game.gameState.getObject(0).cellY : -1;
							} else {
								// Plain numbers are parsed from the operand start to where the
								// scan stopped.
								value = GameData.parseNumber(text, index, stop);
							}
							// position already points past the operand, so the loop continues with
							// the next char.
							parser.operands.push(value);
							continue;
						}

						// Table entries are the chars '<' to shift, '=' to pop a matching
						// bracket, '>' to reduce and 'E' for a syntax error. The row is the
						// operator on the stack and the column is the incoming char.
						switch (parser.precedence[parser.operatorChars.indexOf(parser.operators.peek())][column]) {
							// The operator on the stack binds less tightly, so the incoming one
							// waits on the stack and the input advances.
							case '<':
								//lower precedence on the stack: shift
								parser.operators.push(ch);
								parser.position++;
								continue;
							// Only the stack top is dropped and the input advances, so a bracket
							// pair leaves no trace on the operand stack.
							case '=':
								//matching bracket
								parser.operators.pop();
								parser.position++;
								continue;
							// Reducing does not advance the input; the same incoming char is
							// compared again with the new stack top.
							case '>': {
								//reduce the operator on top of the stack
								int operator = parser.operators.pop();
								int right = 0;
								// '!' is unary and pops only one operand. The binary operators
								// are '&', '<', '=', '>' and '|', and each pushes 1 or 0.
								if (operator != '!') {
									right = parser.operands.pop();
								}
								// For '!' this single pop is the only operand.
								int left = parser.operands.pop();
								switch (operator) {
									case '!':
										left = left > 0 ? 0 : 1;
										break;
									case '&':
										left = left > 0 && right > 0 ? 1 : 0;
										break;
									case '<':
										left = left < right ? 1 : 0;
										break;
									case '=':
										left = left == right ? 1 : 0;
										break;
									case '>':
										left = left > right ? 1 : 0;
										break;
									case '|':
										// Any operand above 0 makes '|' true; both at 0 or below
										// give 0.
										left = left <= 0 && right <= 0 ? 0 : 1;
										break;
									default:
										break;
								}
								// Every comparison and logic result goes back as 1 or 0 for the
								// next reduction.
								parser.operands.push(left);
								continue;
							}
							// A syntax error is handled like a false condition, so the guarded
							// commands are skipped.
							case 'E':
								//syntax error
								condition = false;
								break;
							// Any other table entry loops again without consuming input.
							default:
								continue;
						}
					}

					//if condition is false, skip commands until matching 'end'
					if (!condition) {
						// Skips forward by counting nesting: for if, if, end, end the level goes
						// 1, 2, 1, 0 and the second "end" ends the skip.
						String[] nextCommand;
						do {
							//track nested if statements
							if ((nextCommand = (String[]) this.commandQueue.pop())[0].equals("if")) {
								++level;
							}

							if (nextCommand[0].equals("end")) {
								--level;
							}
						} while (nextCommand != null && level != 0);
						// The matching "end" has already been popped, so the next command is taken
						// from after it.
						continue nextCommand;
					}
					// A true condition leaves the parser loop; the "if" command itself then goes
					// through the opcode lookup below like any other name.
					break;
				}
			}

			// An "end" is a no-op once reached with a true condition, and it does not set
			// commandExecuted.
			if (!command[0].equals("end")) {
				// Set before the lookup, so names with no matching opcode still count as executed.
				this.commandExecuted = true;

				//initialize opcode to -1 (invalid command)
				int opcode = -1;
				//get hash code of command type
				int commandHash = command[0].hashCode();

				//loop through all command type definitions
				for (int i = 0; i < StoryScene.commandHashes.length; ++i) {
					// Lookup compares String.hashCode values only, so two names with the same hash
					// run the same opcode.
					if (commandHash == StoryScene.commandHashes[i][0]) {
						opcode = StoryScene.commandHashes[i][1];
						break;
					}
				}

				//if valid opcode found
				if (opcode != -1) {
					//false stops running the queue for this frame
					boolean proceed;
					// Cases that set proceed to false return from runScript after running, leaving
					// the rest of the queue for a later update.
					switch (opcode) {
						// Opens a dialog with a speaker id and text; showMessageAt raises
						// pendingMessages for a blocking dialog so the script waits for it to
						// close.
						case 0:
							this.showMessage(Integer.parseInt(command[1]), command[2], null, false);
							proceed = false;
							break;
						// Same as case 0 but with '|'-separated choices in command[3].
						case 1:
							this.showMessage(Integer.parseInt(command[1]), command[2], command[3], false);
							proceed = false;
							break;
						// Centred message: two elements use speaker -1 and the default time, three
						// use speaker -2 (no frame) with command[2] as the time, and four pick -1
						// when command[3] is 1, else -2.
						case 2:
							if (command.length <= 2) {
								this.showMessage(-1, command[1], null, true);
								proceed = false;
								break;
							}
							if (command.length <= 3) {
								this.showMessageAt(-2, command[1], null, true, Integer.parseInt(command[2]));
								proceed = false;
								break;
							}
							if (command.length <= 4) {
								this.showMessageAt(Integer.parseInt(command[3]) == 1 ? -1 : -2, command[1], null, true,
										Integer.parseInt(command[2]));
							}
							proceed = false;
							break;
						// Loads a map picture: command[3] chooses the /mapdata record by its
						// absolute value, and a negative value also marks the tile image as
						// "mappic_" plus that number.
						case 3: {
							this.currentMap = Integer.parseInt(command[1]);
							this.stageNumber = Integer.parseInt(command[2]);
							GameData.openFile("/mapdata", Math.abs(Integer.parseInt(command[3])));
							if (Integer.parseInt(command[3]) < 0) {
								this.game.mapLayer.mapPicId = Integer.parseInt(command[3]);
							}
							this.game.mapLayer.mapPic = null;
							this.game.mapLayer.mapPic = this.game.gameState.mapPic;
							MapLayer layer = this.game.mapLayer;
							DataInputStream stream = GameData.dataStream;
							try {
								// Header: column count, row count and a byte that is skipped.
								layer.columns = stream.readInt();
								layer.rows = stream.readInt();
								stream.readByte();
								int visibleColumns = layer.columns;
								int visibleRows = layer.rows;
								// Only the first 240 columns and 320 rows of tiles are drawn,
								// whatever the map size.
								if (layer.columns > 240) {
									visibleColumns = 240;
								}
								if (layer.rows > 320) {
									visibleRows = 320;
								}
								int size = layer.rows * layer.columns;
								layer.tiles = null;
								layer.tiles = new byte[size];
								// Reads rows times columns tile bytes in row-major order.
								stream.read(layer.tiles, 0, layer.columns * layer.rows);
								layer.tileImage = null;
								// A negative id is made positive here, then that picture is loaded
								// with square frames of tileSize.
								if (layer.mapPicId < 0) {
									layer.mapPicId = -layer.mapPicId;
									Assets.loadImage("mappic_" + layer.mapPicId, GameData.tileSize, GameData.tileSize);
									layer.tileImage = Assets.getImage("mappic_" + layer.mapPicId);
								} else {
									layer.tileImage = Assets.getImage(layer.mapPic);
								}
								//draw the background tiles
								int y = 0;
								for (int row = 0; row < visibleRows; row++) {
									int x = 0;
									int rowStart = row * layer.columns;
									for (int col = 0; col < visibleColumns; col++) {
										byte tile;
										// Tile values of 0 or below are left undrawn; tile n draws
										// frame n at the tile's top-left pixel.
										if ((tile = layer.tiles[rowStart + col]) > 0) {
											layer.tileImage.drawFrame(layer.game.gameState.layers[0], tile, x, y);
										}
										x += GameData.tileSize;
									}
									y += GameData.tileSize;
								}
							} catch (Exception e) {
							}
							GameData.dataStream = null;
							// Each party actor is reset to actionState 0 and added to the map
							// layer first.
							for (int i = 0; i < this.actors.size(); i++) {
								Actor actor = (Actor) this.actors.elementAt(i);
								actor.actionState = 0;
								this.game.mapLayer.addActor(actor);
							}
							// command[4] gives how many ids follow from command[5]; for
							// "2","7","9" actors 7 and 9 are added as new Actor(id, true).
							int count = Integer.parseInt(command[4]);
							for (int i = 0; i < count; i++) {
								this.game.mapLayer.addActor(new Actor(Integer.parseInt(command[i + 5]), true));
							}
							// Holds the script for 16 updates once sub-scene 3 is shown.
							this.waitFrames = 16;
							this.changeScene(3, 0);
							proceed = false;
							break;
						}
						// Event 0 empties the party and reserve before its commands are queued.
						case 4: {
							int eventId;
							if ((eventId = Integer.parseInt(command[1])) == 0) {
								this.actors.removeAllElements();
								this.reserveActors.removeAllElements();
							}
							// The event's commands go ahead of the rest of the queue and run in
							// this same loop because proceed is true.
							this.queueCommands(Assets.getEvent(eventId), true);
							proceed = true;
							break;
						}
						case 5:
							// The text is split with '/' and ',' as separators and stored in the
							// given slot.
							this.slots[Integer.parseInt(command[1])] = GameData.parseList(command[2], '/', ',');
							proceed = true;
							break;
						case 6:
							// Drops every remaining command, ending the current script.
							this.commandQueue.clear();
							proceed = false;
							break;
						case 7:
						case 8:
							// Sets the encounter range and lets the game state recompute from it.
							GameData.encounterMin = Integer.parseInt(command[1]);
							GameData.encounterMax = Integer.parseInt(command[2]);
							this.game.gameState.refresh();
							proceed = true;
							break;
						case 9:
						case 10: {
							GameData.playerLayout = null;
							Sprite sprite;
							// playerLayout takes the new name even when no sprite of that name exists;
							// saveGame writes it as is.
							if ((sprite = Assets.getSprite(GameData.playerLayout = command[1])) != null) {
								// The sprite layout is applied to object 0 only when it exists.
								this.game.gameState.getObject(0).setSprite(sprite);
							}
							proceed = true;
							break;
						}
						case 11:
							// Adds command[2] of item command[1].
							Assets.addItem(Integer.parseInt(command[1]), Integer.parseInt(command[2]));
							proceed = true;
							break;
						case 12:
							// No limit is applied here; update clamps money to 0..99999 on its
							// next call.
							this.money += Integer.parseInt(command[1]);
							proceed = true;
							break;
						case 13:
							// Locks the object and stops the script for this frame.
							this.game.gameState.getObject(Integer.parseInt(command[1])).locked = true;
							proceed = false;
							break;
						case 14: {
							//change one tile of a map layer
							GameState gameState = this.game.gameState;
							// Layer 0 is also drawn immediately at offsetX + (column + 1) *
							// tileSize, so column 2 with tileSize 16 and offset 0 draws at x 48;
							// layers 1 and 2 only store the value.
							int layerIndex = Integer.parseInt(command[1]);
							int column = Integer.parseInt(command[2]);
							int row = Integer.parseInt(command[3]);
							int tile = Integer.parseInt(command[4]);
							byte[] tiles;
							switch (layerIndex) {
								case 0:
									tiles = gameState.layerA;
									if (tile > 0) {
										int x = gameState.offsetX + (column + 1) * GameData.tileSize;
										int y = gameState.offsetY + (row + 1) * GameData.tileSize;
										Assets.getImage(gameState.mapPic).drawFrame(gameState.layers[gameState.currentLayer], tile, x, y);
									}
									break;
								case 1:
									tiles = gameState.layerB;
									break;
								default:
									tiles = gameState.layerC;
									break;
							}
							// Tiles are stored row-major; with 20 columns, row 3, column 4 is
							// index 64.
							tiles[row * gameState.columns + column] = (byte) tile;
							// Marks the map for redrawing.
							gameState.dirty = true;
							proceed = true;
							break;
						}
						case 15:
							// Stores a runnable command queue in the slot for opcode 16 or
							// addObject to use.
							this.slots[Integer.parseInt(command[1])] = new CommandQueue(GameData.parseList(command[2], '/', ','));
							proceed = true;
							break;
						case 16:
							// The slot named by command[2] is expected to hold a CommandQueue
							// stored by opcode 15.
							this.game.gameState.getObject(Integer.parseInt(command[1])).setScript((CommandQueue) this.slots[Integer.parseInt(command[2])]);
							proceed = false;
							break;
						case 17: {
							GameState gameState = this.game.gameState;
							MapObject object = this.game.gameState.getObject(Integer.parseInt(command[1]));
							// Makes the chosen object the game state's playerObj.
							gameState.playerObj = object;
							proceed = true;
							break;
						}
						case 18: {
							//scroll the view to a cell
							int column = Integer.parseInt(command[1]);
							int row = Integer.parseInt(command[2]);
							int speed = Integer.parseInt(command[3]);
							GameState gameState = this.game.gameState;
							// Target is the centre of the cell: column 3 with tileSize and
							// spriteSize 16 gives 3 * 16 + 8 = 56.
							int targetX = column * GameData.tileSize + GameData.spriteSize / 2;
							int targetY = row * GameData.tileSize + GameData.tileSizeY / 2;
							// A request made while a scroll is running is ignored, but the script
							// still stops.
							if (!gameState.scrolling) {
								gameState.scrollTargetX = targetX;
								gameState.scrollTargetY = targetY;
								gameState.scrollSpeed = speed;
								gameState.playerObj = null;
								gameState.scrolling = true;
								// Counts the scroll as a pending message so update holds the
								// script back.
								gameState.game.progress.pendingMessages++;
							}
							proceed = false;
							break;
						}
						case 19:
							// addObject returns false when the new object got a script queue,
							// which stops the script.
							if (this.addObject(command)) {
								proceed = true;
								break;
							}
							proceed = false;
							break;
						case 20: {
							GameState gameState = this.game.gameState;
							int id = Integer.parseInt(command[1]);
							MapObject object;
							// A missing object is ignored; otherwise it is removed from its cells
							// and from the object list.
							if ((object = gameState.getObject(id)) != null) {
								object.unplace();
								gameState.objects.removeElementAt(gameState.objects.indexOf(object));
							}
							proceed = true;
							break;
						}
						case 21:
							// Replaces the object's movement controller with the mode registered
							// under that name.
							this.game.gameState.getObject(Integer.parseInt(command[1])).setController(Assets.getMode(command[2]));
							proceed = true;
							break;
						case 22: {
							//move an object to a cell
							int id = Integer.parseInt(command[1]);
							int column = Integer.parseInt(command[2]);
							int row = Integer.parseInt(command[3]);
							byte mode = (byte) Integer.parseInt(command[4]);
							MapObject object = this.game.gameState.getObject(id);
							object.unplace();
							object.pixelX = column * GameData.tileSize;
							object.pixelY = row * GameData.tileSize;
							// The object is removed from its old cells before being re-added at
							// the new position.
							object.map.add(object);
							object.mode = mode;
							object.applyMode(mode);
							proceed = true;
							break;
						}
						case 23: {
							//take an actor into the party, from the reserve if it is there
							boolean found = false;
							// Taking the actor from the reserve removes it there, so it is never
							// in both lists through this path.
							int id = Integer.parseInt(command[1]);
							for (int i = 0; i < this.reserveActors.size(); i++) {
								if (((Actor) this.reserveActors.elementAt(i)).id == id) {
									this.actors.addElement(this.reserveActors.elementAt(i));
									this.reserveActors.removeElementAt(i);
									found = true;
									break;
								}
							}
							if (!found) {
								// An id not in reserve gets a fresh Actor(id, false).
								this.actors.addElement(new Actor(id, false));
							}
							proceed = true;
							break;
						}
						case 24:
							// Sets the portrait drawn above the dialog when the speaker is 0: -1
							// only unloads "say_head", any other n loads "/system/4_n.png".
							if (command[1] != null) {
								if (Assets.getImage("say_head") != null || Integer.parseInt(command[1]) == -1) {
									Assets.unloadImage("say_head");
								}
								if (Integer.parseInt(command[1]) != -1) {
									Assets.addImage(GameData.createImage("/system/4_" + command[1] + ".png"), "say_head");
								}
							}
							proceed = true;
							break;
						case 25: {
							// Copies the first matching party member into the reserve; it stays in
							// the party until opcode 26 removes it.
							int id = Integer.parseInt(command[1]);
							for (int i = 0; i < this.actors.size(); i++) {
								if (((Actor) this.actors.elementAt(i)).id == id) {
									this.reserveActors.addElement(this.actors.elementAt(i));
									break;
								}
							}
							proceed = true;
							break;
						}
						case 26: {
							// Removes only the first party member with the id.
							int id = Integer.parseInt(command[1]);
							for (int i = 0; i < this.actors.size(); i++) {
								if (((Actor) this.actors.elementAt(i)).id == id) {
									this.actors.removeElementAt(i);
									break;
								}
							}
							proceed = true;
							break;
						}
						case 27: {
							// Removes only the first reserve entry with the id.
							int id = Integer.parseInt(command[1]);
							for (int i = 0; i < this.reserveActors.size(); i++) {
								if (((Actor) this.reserveActors.elementAt(i)).id == id) {
									this.reserveActors.removeElementAt(i);
									break;
								}
							}
							proceed = true;
							break;
						}
						case 28: {
							// Changes the player's sprite image and loads it once; loadedSprites
							// records names already loaded.
							this.currentSprite = "sprite_" + command[1];
							GameState gameState = this.game.gameState;
							String spriteName = this.currentSprite;
							MapObject player;
							if ((player = gameState.getObject(0)) != null) {
								player.spriteName = spriteName;
								if (gameState.loadedSprites.indexOf(spriteName) == -1) {
									Assets.loadImage(spriteName, GameData.spriteSize, player.frameHeight);
									gameState.loadedSprites.addElement(spriteName);
								}
							}
							proceed = true;
							break;
						}
						case 29:
							// Sets or restores stats of the whole party, see setPartyHpMp.
							this.setPartyHpMp(Integer.parseInt(command[1]), Integer.parseInt(command[2]));
							proceed = true;
							break;
						case 30:
							// Registers the built-in sprite layouts and movement modes by name,
							// loads the system images and the event table, then switches to
							// sub-scene 0.
							this.game.setLoading(true);
							try {
								Assets.putSprite("1*1*1", new Sprite("1*1*1"));
								Assets.putSprite("4*1*1", new Sprite("4*1*1"));
								Assets.putSprite("4*2*2", new Sprite("4*2*2"));
								Assets.putMode("still", new MoveMode(this));
								Assets.putMode("manual", new ManualMode(this));
								Assets.putSprite("1*2*2", new Sprite("1*2*2"));
								Assets.putSprite("4*2*3", new Sprite("4*2*3"));
								Assets.putSprite("4*2*4", new Sprite("4*2*4"));
								Assets.putMode("auto", new AutoMode(this));
								Assets.putMode("serial", new SerialMode(this));
								// loadingIcon is set here only when loadingFrames > 0, which keeps the
								// modulo by loadingFrames in paintLoading away from zero.
								if (GameData.loadingFrames > 0) {
									Assets.loadFrames("system_18", GameData.loadingFrames);
									GameData.loadingIcon = Assets.getImage("system_18");
								}
								if (GameData.secondIconFrames > 0) {
									Assets.loadFrames("system_19", GameData.secondIconFrames);
									GameData.secondIcon = Assets.getImage("system_19");
								}
								GameData.openFile("/event.bin");
								Assets.loadEvents(GameData.dataStream);
								GameData.dataStream = null;
								System.gc();
								Assets.loadImage("system_10", 12, 12);
								Assets.loadImage("system_11", 7, 11);
								Assets.loadFrames("system_12", 4);
								Assets.loadPicture("system_14");
								Assets.loadPicture("system_15");
								Assets.loadFrames("system_16", 3);
								Assets.loadPicture("system_1");
								Assets.loadPicture("system_8");
								Assets.loadPicture("system_9");
								Assets.loadFrames("system_5", 11);
								if (GameData.smsEnabled) {
									Assets.loadPicture("system_27");
									GameData.promoImage = Assets.getImage("system_27").image;
								}
								this.game.setLoading(false);
								this.changeScene(0, 0);
							} catch (Exception e) {
							}
							proceed = false;
							break;
						case 31:
							// Music stops before the sub-scene changes.
							this.game.audio.stop();
							this.changeScene(Integer.parseInt(command[1]), Integer.parseInt(command[2]));
							proceed = true;
							break;
						case 32:
							this.game.audio.stop();
							// loadScene queues the scene script ahead of the rest of the queue, so
							// it runs next in this same loop.
							this.loadScene(Integer.parseInt(command[1]), Integer.parseInt(command[2]), Integer.parseInt(command[3]),
									Integer.parseInt(command[4]));
							proceed = true;
							break;
						case 33:
							// Starts a screen effect and stops the script for this frame.
							this.startTransition(Integer.parseInt(command[1]));
							proceed = false;
							break;
						case 34: {
							// Default slot is 1; force is true, so scenes that disallow saving are
							// still saved; lastResult is 1 on success.
							int slot = 1;
							if (command.length >= 2) {
								slot = Integer.parseInt(command[1]);
							}
							this.lastResult = this.saveGame(slot, true) ? 1 : 0;
							proceed = true;
							break;
						}
						case 35: {
							// lastResult is 1 when loadGame succeeds and 0 when the slot is empty
							// or loading fails.
							int slot = 1;
							if (command.length >= 2) {
								slot = Integer.parseInt(command[1]);
							}
							this.lastResult = this.loadGame(slot) ? 1 : 0;
							proceed = true;
							break;
						}
						case 36:
							// Stops audio and hands control to the game reset.
							this.game.audio.stop();
							this.game.reset();
							proceed = false;
							break;
						case 37:
							this.openShop(command);
							proceed = false;
							break;
						case 38:
							// Stores item command[2] in the first empty equipment slot of actor
							// command[1].
							this.fillEmptySlot(Integer.parseInt(command[1]), Integer.parseInt(command[2]));
							proceed = true;
							break;
						case 39: {
							Actor target = null;
							// Gives one of item command[1] and equips it on party member
							// command[2]; nothing is given when that actor is not in the party.
							int id = Integer.parseInt(command[2]);
							for (int i = 0; i < this.actors.size(); i++) {
								if (((Actor) this.actors.elementAt(i)).id == id) {
									target = (Actor) this.actors.elementAt(i);
									break;
								}
							}
							if (target != null) {
								Assets.addItem(Integer.parseInt(command[1]), 1);
								target.setEquipped(Assets.getItem(Integer.parseInt(command[1])), true);
							}
							proceed = true;
							break;
						}
						case 40:
							// Plays a track with the given loop argument.
							this.game.audio.play(Integer.parseInt(command[1]), Integer.parseInt(command[2]));
							proceed = true;
							break;
						case 41:
							this.game.audio.stop();
							proceed = true;
							break;
						case 42:
							if (command[1] != null) {
								// Starts effect 5 with the given value and stops the script for
								// this frame.
								this.screenEffect.start(5, Integer.parseInt(command[1]), 0);
							}
							proceed = false;
							break;
						case 43: {
							// Tint commands do nothing when tinting is disabled in the settings.
							if (GameData.tintEnabled == 0) {
								proceed = true;
								break;
							}
							int step = 1;
							GameData.tintLevel = Integer.parseInt(command[1]);
							// With colours given, command[2] to command[4] set the tint and
							// command[5], when present, the step; effect 7 then moves toward the
							// new level.
							if (command.length >= 3) {
								GameData.tint[0] = Integer.parseInt(command[2]);
								GameData.tint[1] = Integer.parseInt(command[3]);
								GameData.tint[2] = Integer.parseInt(command[4]);
								if (command.length >= 6) {
									step = Integer.parseInt(command[5]);
								}
								this.screenEffect.start(7, GameData.tintLevel, step);
								proceed = false;
								break;
							}
							// Without colours, level 0 only hides the game state.
							if (GameData.tintLevel == 0) {
								this.game.gameState.visible = false;
							}
							proceed = false;
							break;
						}
						case 44: {
							GameState gameState = this.game.gameState;
							int id = Integer.parseInt(command[1]);
							boolean visible = Integer.parseInt(command[2]) != 0;
							// Any non-zero second argument makes the object visible.
							gameState.getObject(id).visible = visible;
							proceed = true;
							break;
						}
						case 45:
							// Packs three 0 to 255 components into RGB: 255, 128, 0 gives
							// 0xFF8000.
							GameData.boxColors[Integer.parseInt(command[1])] = Integer.parseInt(command[2]) << 16
									| Integer.parseInt(command[3]) << 8 | Integer.parseInt(command[4]);
							proceed = true;
							break;
						case 46: {
							MapObject object;
							if ((object = this.game.gameState.getObject(Integer.parseInt(command[1]))) != null) {
								// Missing objects are ignored.
								object.priority = (byte) Integer.parseInt(command[2]);
							}
							proceed = true;
							break;
						}
						case 47:
							this.shaking = Integer.parseInt(command[1]) != 0;
							proceed = true;
							break;
						case 48:
							// Makes the next runScript call wait on the dialog, see
							// waitingForInput.
							this.waitingForInput = true;
							proceed = false;
							break;
						case 49:
							// Custom dialog position, line count and wrap width; values of 0 or
							// below fall back to the GameData defaults in showMessageAt and paint.
							this.dialog.customX = Integer.parseInt(command[1]);
							proceed = true;
							break;
						case 50:
							this.dialog.customY = Integer.parseInt(command[1]);
							proceed = true;
							break;
						case 51:
							this.dialog.customLines = Integer.parseInt(command[1]);
							proceed = true;
							break;
						case 52:
							this.dialog.customWrap = Integer.parseInt(command[1]);
							proceed = true;
							break;
						case 53:
							// Switches the dialog between the custom and default layout.
							this.dialog.customLayout = Integer.parseInt(command[1]) != 0;
							if (command.length >= 3 && command[2] != null) {
								GameData.customDialog = Integer.parseInt(command[2]) != 0;
							}
							if (command.length >= 4 && command[3] != null) {
								this.dialog.nonBlocking = Integer.parseInt(command[3]) != 0;
								if (this.dialog.nonBlocking) {
									// A non-blocking dialog sets object 0 to the "still" mode,
									// freezing the player while the script continues.
									this.game.gameState.getObject(0).setController(Assets.getMode("still"));
								}
							}
							// With only the layout flag given, customDialog and nonBlocking are
							// reset to false.
							if (command.length < 3) {
								GameData.customDialog = false;
								this.dialog.nonBlocking = false;
							}
							proceed = false;
							break;
						case 54:
							// Sets the index that "%var%" stands for in SMS commands and msg[]
							// conditions.
							GameData.currentVar = (byte) Integer.parseInt(command[1]);
							proceed = true;
							break;
						case 55: {
							// SMS commands do nothing unless SMS is enabled in the settings.
							if (!GameData.smsEnabled) {
								proceed = true;
								break;
							}
							int smsIndex;
							if (command[1].equals("%var%")) {
								smsIndex = GameData.currentVar;
							} else {
								smsIndex = Integer.parseInt(command[1]);
							}
							// When command[2] is 1 and this index is already paid, no intro is
							// shown.
							if (command.length > 2 && Integer.parseInt(command[2]) == 1 && GameData.smsPaid[smsIndex] == 1) {
								proceed = true;
								break;
							}
							String intro;
							// The intro text comes from the application settings and is queued to
							// run next.
							if ((intro = this.game.midlet.getSetting("SMS-Intro" + smsIndex)) != null) {
								this.queueCommands(new String[]{"say", "-1", intro}, true);
							}
							proceed = true;
							break;
						}
						case 56: {
							if (!GameData.smsEnabled) {
								proceed = true;
								break;
							}
							// lastResult stays 3 when the index is already paid, becomes 1 after a
							// sent message and 0 when there is no billing code or sending fails.
							this.lastResult = 3;
							// remember is 1 unless command[3] is present and not 1, in which case
							// the payment is not stored.
							int remember = 1;
							int smsIndex;
							if (command[1].equals("%var%")) {
								smsIndex = GameData.currentVar;
							} else {
								smsIndex = Integer.parseInt(command[1]);
							}
							if (GameData.smsPaid[smsIndex] == 0) {
								String code;
								if ((code = this.game.midlet.getSetting("SMS-Billing-Code" + smsIndex)) != null) {
									GameData.setBillingCode(code);
									if (GameData.sendSms(GameData.smsAddress, GameData.smsMessage)) {
										if (command.length >= 4) {
											if (Integer.parseInt(command[3]) == 1) {
												remember = 1;
											} else {
												remember = 0;
											}
										}
										if (remember != 0) {
											// A remembered payment is flushed to storage right
											// away.
											GameData.smsPaid[smsIndex] = 1;
											GameData.flushData(true);
										}
										this.lastResult = 1;
									} else {
										this.lastResult = 0;
									}
								} else {
									this.lastResult = 0;
								}
							}
							// On failure with command[2] equal to 0, "reset" is queued first and
							// the message second; each goes to the front, so the message runs
							// before the reset.
							if (this.lastResult == 0 && Integer.parseInt(command[2]) == 0) {
								this.queueCommands(new String[]{"reset"}, true);
								String failText;
								if ((failText = this.game.midlet.getSetting("SMS-Faile")) == null) {
									this.queueCommands(new String[]{"say", "-1",
											"\u53d1\u9001\u77ed\u4fe1\u5931\u8d25,\u65e0\u6cd5\u7ee7\u7eed\u6e38\u620f\uff0c\u6e38\u620f\u5c06\u9000\u51fa\u3002"},
											true);
								} else {
									this.queueCommands(new String[]{"say", "-1", failText}, true);
								}
							}
							proceed = true;
							break;
						}
						case 57:
							this.waitFrames = Integer.parseInt(command[1]);
							proceed = false;
							break;
						case 58:
							this.randomEncounters = Integer.parseInt(command[1]) == 1;
							this.game.gameState.refresh();
							proceed = false;
							break;
						default:
							proceed = true;
							break;
					}

					// Waiting commands end this call; the remaining queue runs on a later update.
					if (!proceed) {
						return;
					}
				}
			}
		}
	}

	/**
	 * Finds the party member with the given id and stores the value in its first empty
	 * equipment slot (value 0). Nothing changes if no slot is empty.
	 *
	 * @param actorId the ID of the actor
	 * @param itemId the item id to store
	 */
	private void fillEmptySlot(int actorId, int itemId) {
		// Only the first party member with the id is searched.
		for (int i = 0; i < this.actors.size(); ++i) {
			Actor actor = (Actor) this.actors.elementAt(i);
			if (actor.id == actorId) {
				for (int j = 0; j < actor.equipment.length; ++j) {
					// Slots holding 0 count as empty; when every slot is filled nothing changes.
					if (actor.equipment[j] == 0) {
						actor.equipment[j] = (short) itemId;
						return;
					}
				}

				return;
			}
		}

	}

	/**
	 * Fills the item scene's list with the given items or switches its mode off, then
	 * changes to scene 2.
	 *
	 * @param args command arguments: args[1] is 0 to fill the list, args[2] and beyond are item IDs
	 */
	private void openShop(String[] args) {
		Item item;
		// args[1] of 0 replaces the item list with the given items, each marked with location 2;
		// any other value only clears buying.
		if (Integer.parseInt(args[1]) == 0) {
			ItemScene.buying = true;
			this.game.itemScene.items.removeAllElements();

			for (int c = 2; c < args.length; ++c) {
				item = Assets.getItem(Integer.parseInt(args[c]));
				item.location = 2;
				this.game.itemScene.items.addElement(item);
			}
		} else {
			ItemScene.buying = false;
		}

		// Sub-scene 2 is the item scene in the order set up by init.
		this.changeScene(2, 0);
	}

	/**
	 * Sets stat 3 and stat 5 of every party member.
	 * A value of -1 restores the stat from stat 2 or stat 4.
	 *
	 * @param hp the value for stat 3 (or -1)
	 * @param mp the value for stat 5 (or -1)
	 */
	private void setPartyHpMp(int hp, int mp) {
		for (int i = 0; i < this.actors.size(); ++i) {
			Actor actor = (Actor) this.actors.elementAt(i);
			// A value of 0 or more sets the stat directly; -1 copies the stat from its source; any
			// other negative value leaves the stat unchanged.
			if (hp >= 0) {
				actor.setStat(3, 0, hp, true);
				// Setting or restoring stat 3 also clears hidden.
				actor.hidden = false;
			}
			if (hp == -1) {
				// -1 restores stat 3 from stat 2 read with argument 3, the same way resetActor
				// does.
				actor.setStat(3, 0, actor.getStat(2, 3), true);
				actor.hidden = false;
			}
			if (mp >= 0) {
				actor.setStat(5, 0, mp, true);
			}
			if (mp == -1) {
				actor.setStat(5, 0, actor.getStat(4, 3), true);
			}
		}

	}

	/**
	 * Starts a screen transition effect. Modes 0 and 1 are centred on the player.
	 *
	 * @param mode the transition mode
	 */
	private void startTransition(int mode) {

		// Modes 0 and 1 centre on the player's cell: offset 0, cell (2, 3) and tileSize 16 give
		// (40, 56); without a player no effect starts.
		if (mode == 0 || mode == 1) {
			MapObject mapObject = null;
			if (this.game.gameState != null) {
				mapObject = this.game.gameState.getObject(0);
			}

			if (mapObject != null) {
				int a = GameData.tileSize;
				this.screenEffect.start(mode, this.game.gameState.offsetX + mapObject.cellX * a + a / 2, this.game.gameState.offsetY + mapObject.cellY * a + a / 2);
			}
		}

		// Modes 2, 3, 4 and 6 start with fixed values; modes not listed here are ignored.
		if (mode == 2 || mode == 3) {
			this.screenEffect.start(mode, 0, 0);
		}

		if (mode == 4) {
			this.screenEffect.start(mode, 32, 0);
		}

		if (mode == 6) {
			this.screenEffect.start(mode, 0, 0);
		}

	}

	/**
	 * Loads a scene: map data, objects, triggers and script, places the player,
	 * unloads images the new scene doesn't use and loads the ones it needs.
	 *
	 * @param sceneId the ID of the scene to load
	 * @param x the player's column
	 * @param y the player's row
	 * @param direction the player's mode byte
	 */
	private void loadScene(int sceneId, int x, int y, int direction) {
		// Any error that escapes the inner block ends the load without queuing the scene script.
		try {
			this.game.setLoading(true);
			// Opens the scene file whose stream holds the scene description.
			GameData.openFile("scene", sceneId);
			GameState gameState = this.game.gameState;
			DataInputStream stream = GameData.dataStream;
			try {
				gameState.game.setLoading(true);
				//clear existing map objects
				if (gameState.objects != null) {
					// Objects, effects, triggers and script lines of the old scene are dropped
					// before the new ones are read.
					gameState.objects.removeAllElements();
				}

				if (gameState.effects != null) {
					gameState.effects.removeAllElements();
				}

				if (gameState.triggers != null) {
					gameState.scriptLines = null;
					gameState.triggers = null;
				}

				//clear layer data to free memory
				gameState.layerC = null;
				// Layer arrays are released before gc so the old map is gone before the new one is
				// read.
				gameState.layerB = null;
				gameState.layerA = null;
				System.gc();

				gameState.sceneId = sceneId;
				Vector neededImages = new Vector();
				// Picture id; the tile image is named "mappic_" plus this number.
				int picture = stream.readUnsignedShort();
				gameState.mapPic = "mappic_" + picture;
				neededImages.addElement(gameState.mapPic);
				//open map data file with specified sub-ID
				GameData.openFile("/mapdata", stream.readUnsignedShort());
				// Tile layers come from a /mapdata record named by the next short in the scene
				// stream.
				gameState.readMap(GameData.dataStream);
				GameData.dataStream = null;
				// encounters[0] is the fight argument used by checkEncounter, then pairs follow:
				// an enemy id at odd index and its weight after it.
				gameState.encounters = GameData.readShorts(stream);
				if (gameState.encounters != null) {
					//running totals of the encounter weights
					gameState.walkTable = new byte[gameState.encounters.length / 2];
					// Running totals of the weights: for [b, 5, 30, 6, 50] walkTable becomes [30,
					// 80], so a roll below 30 matches both entries and one from 30 to 79 only the
					// second.
					byte total = 0;

					for (int i = 0; i < gameState.encounters.length / 2; ++i) {
						gameState.walkTable[i] = (byte) (total + gameState.encounters[(i << 1) + 2]);
						total = gameState.walkTable[i];
					}
				}

				// Saving is allowed only where the scene permits it, unless saveGame is forced.
				gameState.saveAllowed = stream.readBoolean();
				gameState.triggers = gameState.readTriggers(stream);
				gameState.scriptLines = GameData.readArgs(stream);
				// Each object stores its start cell in spawnPos as a (column, row) pair; saveGame
				// refuses to save while the player stands on one.
				int count = stream.readInt();
				gameState.spawnPos = new short[count << 1];

				for (int i = 0; i < count; ++i) {
					// Fields must be read in exactly this order to stay aligned with the scene
					// stream.
					byte id = stream.readByte();
					String label = GameData.readString(stream);
					short column = stream.readShort();
					gameState.spawnPos[i << 1] = column;
					short row = stream.readShort();
					gameState.spawnPos[(i << 1) + 1] = row;
					byte facing = stream.readByte();
					byte action = stream.readByte();
					byte objectRank = stream.readByte();
					byte kind = stream.readByte();
					Sprite sprite = Assets.getSprite(GameData.readString(stream));
					String spriteName = "sprite_" + GameData.readString(stream);
					neededImages.addElement(spriteName);
					MoveMode controller = Assets.getMode(GameData.readString(stream));
					CommandQueue script = GameData.readCommands(stream);
					byte speed = stream.readByte();
					Object[] args = GameData.readArgs(stream);
					byte frameHeight = (byte) stream.readUnsignedByte();
					MapObject object = new MapObject(id, label, column, row, facing, action, objectRank, kind, sprite, spriteName,
							controller, script, speed, args, frameHeight);
					// Places the object on the layer-C grid of the new map.
					object.place(gameState.columns, gameState.rows, gameState.layerC);
					gameState.objects.addElement(object);
				}

				// The player's sprite is kept loaded along with those the objects use.
				neededImages.addElement(gameState.game.progress.currentSprite);
				// The player is always object 0, named after the first party member, with kind 2,
				// the "manual" mode and frame height tileSizeY.
				MapObject player = new MapObject(0, ((Actor) gameState.game.progress.actors.elementAt(0)).name, x, y, (byte) direction, (byte) 0, gameState.game.progress.rank,
						(byte) 2, Assets.getSprite(GameData.playerLayout), gameState.game.progress.currentSprite, Assets.getMode("manual"), null, (byte) 0, null, GameData.tileSizeY);
				player.place(gameState.columns, gameState.rows, gameState.layerC);
				gameState.objects.addElement(player);
				gameState.playerObj = player;
				// Objects are updated once the player is in place.
				gameState.updateObjects();
				stream.close();
				//unload images that are not needed for the new scene
				for (int i = 0; i < gameState.loadedSprites.size(); ++i) {
					// Sprites not needed by the new scene are unloaded; the i-- re-checks the
					// element that moved into this index.
					if (neededImages.indexOf(gameState.loadedSprites.elementAt(i)) == -1) {
						Assets.unloadImage((String) gameState.loadedSprites.elementAt(i));
						gameState.loadedSprites.removeElementAt(i--);
					}
				}

				System.gc();

				// Only map pictures are loaded here; object sprites are loaded per object below.
				for (int i = 0; i < neededImages.size(); ++i) {
					String name;
					if ((name = (String) neededImages.elementAt(i)).indexOf("mappic") > -1) {
						//load map image tiles
						Assets.loadImage(name, GameData.tileSize, GameData.tileSize);
					}

					// Records every needed name so the next scene load can tell what to unload.
					if (gameState.loadedSprites.indexOf(name) == -1) {
						gameState.loadedSprites.addElement(name);
					}
				}

				for (int i = 0; i < gameState.objects.size(); ++i) {
					MapObject object = (MapObject) gameState.objects.elementAt(i);
					// Each object's sprite is loaded with square width spriteSize and its own
					// frame height.
					Assets.loadImage(object.spriteName, GameData.spriteSize, object.frameHeight);
				}

				neededImages.removeAllElements();
				gameState.refresh();
				gameState.dirty = true;
				// Drawing restarts on layer 0, which is filled with black over the full screen.
				gameState.currentLayer = 0;
				if (gameState.layers != null) {
					//clear the current layer to black
					gameState.layers[gameState.currentLayer].setColor(0);
					gameState.layers[gameState.currentLayer].setClip(0, 0, 240, 320);
					gameState.layers[gameState.currentLayer].fillRect(0, 0, 240, 320);
				}

				// Errors in the inner block are swallowed; the steps after it still run.
				gameState.game.setLoading(false);
			} catch (Exception e) {
			}

			// A new scene starts unpaused so update can pause again when blockCount rises.
			this.paused = false;
			//queue the script commands
			if (this.game.gameState.scriptLines != null) {
				// The scene script is queued ahead of whatever was pending.
				this.queueCommands(this.game.gameState.scriptLines, true);
			}

			GameData.dataStream = null;
			// Clears keys held during loading so they do not act in the new scene.
			Keypad.clear();
			System.gc();
			Thread.yield();
			this.game.setLoading(false);
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Changes to another sub-scene: exits the current one and initializes the new one.
	 * Shows the loading screen unless scenes 1 or 2 are involved.
	 *
	 * @param scene the scene index to switch to
	 * @param unused unused
	 */
	public final void changeScene(int scene, int unused) {
		// Keeps update, paint and key events away from the sub-scenes during the swap.
		this.transitioning = true;

		try {
			this.requestedScene = scene;
			// The loading screen is skipped whenever scene 1 or 2 is the source or the target.
			if (this.requestedScene != 1 && this.requestedScene != 2 && this.currentScene != 1 && this.currentScene != 2) {
				this.game.setLoading(true);
			}

			//brief delay to allow loading screen to display
			Thread.sleep(30L);

			//if there is a current scene active
			if (this.currentScene != -1 && this.activeScene != null) {
				// The old sub-scene gets exit before the new one gets init.
				this.activeScene.exit();
			}

			// Going from scene 4 to scene 3 starts transition mode 3.
			if (this.currentScene == 4 && scene == 3) {
				this.startTransition(3);
			}

			this.currentScene = scene;
			// An index outside the scenes vector throws, which is caught and leaves the active
			// scene unchanged.
			this.activeScene = (Scene) this.scenes.elementAt(scene);
			if (this.activeScene != null) {
				this.activeScene.init();
			}
		} catch (Exception e) {
			return;
		} finally {
			// Always runs, so the loading flag and transitioning are cleared even after an error.
			this.transitioning = false;
			this.game.setLoading(false);
		}
	}

	/**
	 * Creates a map object from the command arguments and adds it to the current scene.
	 *
	 * @param args the command arguments
	 * @return false if the object was given a script, true otherwise or on error
	 */
	private boolean addObject(String[] args) {
		try {
			// Argument layout: id, label, column, row, facing, action, rank, kind, layout, sprite
			// number, mode, script slot, speed, args slot and an optional frame height.
			int id = Integer.parseInt(args[1]);
			String label = args[2];
			int xCoordinate = Integer.parseInt(args[3]);
			int yCoordinate = Integer.parseInt(args[4]);
			byte facing = (byte) Integer.parseInt(args[5]);
			byte action = (byte) Integer.parseInt(args[6]);
			byte objectRank = (byte) Integer.parseInt(args[7]);
			byte kind = (byte) Integer.parseInt(args[8]);
			Sprite sprite = Assets.getSprite(args[9]);
			String spriteName = "sprite_" + args[10];
			MoveMode controller = Assets.getMode(args[11]);
			CommandQueue commandQueue;
			// A slot index of -1 or an empty slot means no script.
			if (Integer.parseInt(args[12]) != -1 && this.slots[Integer.parseInt(args[12])] != null) {
				commandQueue = (CommandQueue) this.slots[Integer.parseInt(args[12])];
			} else {
				commandQueue = null;
			}

			byte speed = (byte) Integer.parseInt(args[13]);
			Object[] objectArgs;
			// Same rule for the object's argument array.
			if (Integer.parseInt(args[14]) != -1 && this.slots[Integer.parseInt(args[14])] != null) {
				objectArgs = (Object[]) this.slots[Integer.parseInt(args[14])];
			} else {
				objectArgs = null;
			}

			// Frame height defaults to 24 and is only replaced when the command has exactly 16
			// elements.
			byte frameHeight = 24;
			if (args.length == 16 && args[15] != null) {
				frameHeight = (byte) Integer.parseInt(args[15]);
			}

			this.game.gameState.loadedSprites.addElement(spriteName);
			// The sprite is loaded before the object is created so it can be drawn right away.
			Assets.loadImage(spriteName, GameData.spriteSize, frameHeight);

			MapObject mapObject = new MapObject(id, label, xCoordinate, yCoordinate, facing, action, objectRank, kind, sprite, spriteName, controller, commandQueue, speed, objectArgs, frameHeight);

			// Places the object on the layer-C grid of the current map.
			mapObject.place(this.game.gameState.columns, this.game.gameState.rows, this.game.gameState.layerC);
			GameState gameState = this.game.gameState;
			if (gameState.objects.indexOf(mapObject) < 0) {
				gameState.objects.addElement(mapObject);
			}

			// Returning false stops the script when the new object runs a script of its own.
			return commandQueue == null;
		} catch (Exception e) {
			// Any error in the arguments lets the script continue.
			return true;
		}
	}

	/**
	 * Shows a message with the default display time.
	 *
	 * @param speakerId the ID of the speaking object
	 * @param message the message text
	 * @param choiceText choice options separated by '|', or null
	 * @param centered if true, shows a centred box that closes by itself
	 */
	public final void showMessage(int speakerId, String message, String choiceText, boolean centered) {
		// Uses the default display time from the settings.
		this.showMessageAt(speakerId, message, choiceText, centered, GameData.defaultDisplayTime);
	}

	/**
	 * Opens the dialog box unless it is already showing.
	 * "$$n" in the text is replaced by a name: n > 0 from the assets, otherwise the label of object -n.
	 *
	 * @param speakerId the ID of the speaking object (-2 for no frame)
	 * @param message the main message text
	 * @param choiceText choice options separated by '|', or null
	 * @param centered if true, shows a centred box that closes by itself
	 * @param displayTime frames before a centred box closes (0 for the default)
	 */
	private void showMessageAt(int speakerId, String message, String choiceText, boolean centered, int displayTime) {
		MapObject mapObject;
		// The speaker name is shown only for a speaker id of 0 or more that matches an existing
		// object.
		String actorName = (mapObject = this.game.gameState.getObject(speakerId)) != null && speakerId >= 0 ? mapObject.label : null;

		MessageBox messageBox;
		// A message sent while one is showing is dropped, but messageShowing is still set.
		if (!(messageBox = this.dialog).showing) {
			// Non-blocking dialogs do not count in pendingMessages, so the script keeps running
			// under them.
			if (!messageBox.nonBlocking) {
				++messageBox.progress.pendingMessages;
			}

			// Every dialog counts in blockCount, which pauses the game state while it is open.
			++messageBox.progress.blockCount;
			messageBox.speakerId = speakerId;
			messageBox.framed = speakerId != -2;
			messageBox.speakerName = actorName;
			messageBox.text = message;
			messageBox.choices = choiceText;
			messageBox.centered = centered;
			messageBox.lineCount = 1;
			int index = 0;
			StringBuffer buffer = new StringBuffer();
			buffer.append(message);
			// Replaces each "$$n" with a name: "$$3" becomes the name of info 3 and "$$0" the
			// label of object 0; the search then continues from where the name was inserted.
			while (true) {
				messageBox.text = buffer.toString();
				if ((index = messageBox.text.indexOf("$$", index)) == -1) {
					break;
				}
				String number;
				if ((number = GameData.readNumber(messageBox.text, index + 2)).length() > 0) {
					buffer.delete(index, index + (number.length() + 2));
					int id;
					String name;
					if ((id = Integer.parseInt(number)) > 0) {
						name = Assets.getInfo(id).name;
					} else {
						name = messageBox.progress.game.gameState.getObject(-id).label;
					}
					buffer.insert(index, name);
				}
			}

			// Only the first "\n" is counted, so a centred message has at most two lines.
			if (centered) {
				int i;
				for (i = 0; i < message.length(); ++i) {
					if (message.charAt(i) == '\\' && message.charAt(i + 1) == 'n') {
						++messageBox.lineCount;
						break;
					}
				}

				if (messageBox.lineCount > 1) {
					// A shorter second line stores its width as a positive offset; otherwise the
					// first line's width is stored negated: widths 100 and 60 give 60, widths 50
					// and 80 give -50.
					int secondWidth = GameData.stringWidth(message.substring(i + 2, message.length()));
					messageBox.alignOffset = GameData.stringWidth(message.substring(0, i));
					messageBox.alignOffset = secondWidth < messageBox.alignOffset ? secondWidth : -messageBox.alignOffset;
				}
			}

			// A display time of 0 means the default.
			messageBox.displayTime = displayTime == 0 ? GameData.defaultDisplayTime : displayTime;
			messageBox.typing = true;
			messageBox.showing = true;
			messageBox.timer = 0;
			messageBox.shownChars = 0;
			messageBox.startChar = 0;
			if (choiceText != null) {
				messageBox.cursorIcon = Assets.getImage("system_9");
			}

			if (centered) {
				// A centred box fits the text plus 5 pixels and sits in the middle of the 240 by
				// 320 screen: a 95 pixel line gives width 100, boxX 70, height 24 and boxY 148.
				messageBox.width = GameData.stringWidth(message) + 5;
				messageBox.height = 18 * messageBox.lineCount + 6;
				messageBox.boxX = (240 - messageBox.width) / 2;
				messageBox.boxY = (320 - messageBox.height) / 2;
				// Centred text is shown in full at once.
				messageBox.shownChars = message.length();
			} else {
				// The default box is 239 wide with 3 lines, so its height is 64 and boxY is 320 -
				// 64 - 1 = 255.
				messageBox.width = 239;
				if (!messageBox.customLayout) {
					messageBox.maxLines = 3;
				} else {
					messageBox.maxLines = (byte) (messageBox.customLines > 0 ? messageBox.customLines : GameData.msgLines);
				}

				// Each line takes 18 pixels plus 10 of padding.
				messageBox.height = 18 * messageBox.maxLines + 10;
				messageBox.boxX = 0;
				if (!messageBox.customLayout) {
					messageBox.boxY = 320 - messageBox.height - 1;
				} else {
					// Custom positions of 0 or below use the defaults from the settings.
					messageBox.boxX = messageBox.customX > 0 ? messageBox.customX : GameData.msgX;
					messageBox.boxY = messageBox.customY > 0 ? messageBox.customY : GameData.msgY;
				}
			}

			if (choiceText != null) {
				// Choices are counted by '|'; the loop stops as soon as the count passes 4, so it
				// never exceeds 5.
				messageBox.choiceCount = 1;
				messageBox.selected = 0;

				for (int i = 0; i < choiceText.length(); ++i) {
					if (choiceText.charAt(i) == '|') {
						++messageBox.choiceCount;
						if (messageBox.choiceCount > 4) {
							break;
						}
					}
				}

				// With choices the text is advanced to the end at once, then shownChars is stepped
				// back by one.
				while (messageBox.advance()) {
				}

				messageBox.shownChars--;
			}
		}
		// Set even when the call was ignored because a dialog was already showing.
		this.messageShowing = true;
	}

	/**
	 * Saves the game to a record store slot.
	 *
	 * @param slot the save slot index to write to
	 * @param force saves even where the scene doesn't allow it
	 * @return false if saving isn't allowed here, the player stands on a spawn position or the record
	 *         can't be written, true otherwise
	 */
	public final boolean saveGame(int slot, boolean force) {
		MapObject mapObject = this.game.gameState.getObject(0);
		// force skips the scene's saveAllowed flag but not the spawn-position check below.
		if (!this.game.gameState.saveAllowed && !force) {
			return false;
		} else {
			// Saving is refused while the player stands on any object's start cell.
			for (int i = 0; i < this.game.gameState.spawnPos.length / 2; ++i) {
				if (mapObject.cellX == this.game.gameState.spawnPos[i << 1] && mapObject.cellY == this.game.gameState.spawnPos[(i << 1) + 1]) {
					return false;
				}
			}

			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);

			RecordStore recordStore = null;
			try {
				recordStore = RecordStore.openRecordStore("record", true);

				// The record layout written here must match the order loadGame reads.
				for (int i = 0; i < GameData.boxColors.length; ++i) {
					dataOutputStream.writeInt(GameData.boxColors[i]);
				}

				dataOutputStream.writeInt(this.actors.size());

				for (int i = 0; i < this.actors.size(); ++i) {
					Actor actor = (Actor) this.actors.elementAt(i);
					dataOutputStream.writeInt(actor.id);
					actor.save(dataOutputStream);
				}

				dataOutputStream.writeInt(this.reserveActors.size());

				for (int i = 0; i < this.reserveActors.size(); ++i) {
					Actor actor = (Actor) this.reserveActors.elementAt(i);
					dataOutputStream.writeInt(actor.id);
					actor.save(dataOutputStream);
				}

				Assets.saveEventsRun(dataOutputStream);
				Assets.saveItemState(dataOutputStream);
				dataOutputStream.writeInt(this.money);
				dataOutputStream.writeUTF(GameData.playerLayout);
				dataOutputStream.writeUTF(this.currentSprite);
				dataOutputStream.writeByte(this.rank);
				dataOutputStream.writeInt(this.game.gameState.sceneId);
				dataOutputStream.writeInt(mapObject.cellX);
				dataOutputStream.writeInt(mapObject.cellY);
				dataOutputStream.writeInt(mapObject.mode);
				dataOutputStream.writeInt(this.game.gameState.encounterSteps);
				dataOutputStream.writeInt(GameData.encounterDelay);
				dataOutputStream.writeByte(GameData.encounterMin);
				dataOutputStream.writeByte(GameData.encounterMax);
				dataOutputStream.writeByte(this.game.audio.currentTrack);
				dataOutputStream.writeByte(this.game.audio.currentLoop);
				// Once more than two records exist the slot record is overwritten; record ids
				// start at 1.
				if (recordStore.getNumRecords() > 2) {
					recordStore.setRecord(slot, byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.toByteArray().length);
				} else {
					//first save: create all five slots
					for (int i = 1; i < 6; ++i) {
						// On the first save five records are created: the chosen slot gets the
						// data and the others get 4 zero bytes, which loadGame treats as empty;
						// saving to slot 3 gives empty, empty, data, empty, empty.
						if (i == slot) {
							recordStore.addRecord(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.toByteArray().length);
						} else {
							recordStore.addRecord(new byte[]{0, 0, 0, 0}, 0, 4);
						}
					}
				}

				byteArrayOutputStream.close();
			} catch (Exception e) {
				// Any store or write error reports failure.
				return false;
			} finally {
				// Always closes the store, including after an error.
				closeStore(recordStore);
			}

			return true;
		}
	}

	/**
	 * Loads a saved game from a record store slot and enters its scene.
	 *
	 * @param slot the save slot index to load from
	 * @return true if the game was loaded, false if the slot is empty or loading failed
	 */
	public final boolean loadGame(int slot) {
		RecordStore recordStore = null;
		try {
			// Opening without create throws when no save exists, which is caught and returns
			// false.
			recordStore = RecordStore.openRecordStore("record", false);
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(recordStore.getRecord(slot));
			DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
			// Records of 4 bytes or less are the empty placeholders written by saveGame.
			if (byteArrayInputStream.available() <= 4) {
				return false;
			} else {
				for (int i = 0; i < GameData.boxColors.length; ++i) {
					GameData.boxColors[i] = dataInputStream.readInt();
				}

				int count;
				// A stored party size of 0 keeps the current party; the same holds for the
				// reserve.
				if ((count = dataInputStream.readInt()) > 0) {
					System.gc();
					this.actors.removeAllElements();

					for (int i = 0; i < count; ++i) {
						// Each actor is rebuilt from its id and then reads its own saved fields.
						Actor actor = new Actor(dataInputStream.readInt(), false);
						actor.load(dataInputStream);
						this.actors.addElement(actor);
					}
				}

				if ((count = dataInputStream.readInt()) > 0) {
					System.gc();
					this.reserveActors.removeAllElements();

					for (int i = 0; i < count; ++i) {
						Actor actor = new Actor(dataInputStream.readInt(), false);
						actor.load(dataInputStream);
						this.reserveActors.addElement(actor);
					}
				}

				Assets.loadEventsRun(dataInputStream);
				Assets.loadItemState(dataInputStream);
				this.money = dataInputStream.readInt();
				GameData.playerLayout = null;
				GameData.playerLayout = dataInputStream.readUTF();
				this.currentSprite = dataInputStream.readUTF();
				this.rank = dataInputStream.readByte();
				int sceneId = dataInputStream.readInt();
				int cellX = dataInputStream.readInt();
				int cellY = dataInputStream.readInt();
				int mode = dataInputStream.readInt();
				int encounterSteps = dataInputStream.readInt();
				GameData.encounterDelay = dataInputStream.readInt();
				GameData.encounterMin = dataInputStream.readByte();
				GameData.encounterMax = dataInputStream.readByte();
				byteArrayInputStream.close();
				// Closed here and set to null so the finally block does not close it again.
				recordStore.closeRecordStore();
				recordStore = null;
				System.gc();
				// The saved scene is loaded at the saved cell and mode, then sub-scene 4 is shown.
				this.loadScene(sceneId, cellX, cellY, mode);
				System.gc();
				this.changeScene(4, 0);
				// The encounter step count is set only after the scene and sub-scene are in place.
				this.game.gameState.encounterSteps = encounterSteps;
				return true;
			}
		} catch (Exception e) {
			// Any failure also zeroes the encounter step count.
			this.game.gameState.encounterSteps = 0;
			return false;
		} finally {
			closeStore(recordStore);
		}
	}

	/**
	 * Closes a record store opened by saveGame or loadGame, if it is still open.
	 *
	 * @param recordStore the store, or null when it was not opened or is closed already
	 */
	private static void closeStore(RecordStore recordStore) {
		// Errors while closing are ignored.
		try {
			if (recordStore != null) {
				recordStore.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Activates a slot of a map object, unless a touch is already being handled.
	 *
	 * @param objectId the ID of the map object
	 * @param slot the slot to activate
	 */
	public final void activateObject(int objectId, int slot) {
		// Only one activation at a time; the flag stays set until update clears it when it runs
		// the queue.
		if (!this.handlingTouch) {
			this.handlingTouch = true;
			MapObject mapObject;
			if ((mapObject = this.game.gameState.getObject(objectId)) != null && mapObject.slots != null && mapObject.slots.length > 0) {
				mapObject.activate((byte) slot);
				return;
			}

			// Nothing to activate, so the guard is released at once.
			this.handlingTouch = false;
		}

	}

	/**
	 * Refreshes the game state.
	 */
	public final void refresh() {
		// Forwards to the game state.
		this.game.gameState.refresh();
	}

	/**
	 * Runs the commands of the first trigger that has the given position.
	 *
	 * @param column the first key value of the trigger
	 * @param row the second key value of the trigger
	 * @return true if a command was executed
	 */
	public final boolean triggerEvent(int column, int row) {
		GameState gameState = this.game.gameState;
		Object[] commands = null;
		if (gameState.triggers != null) {
			// Triggers are searched in order and the first one with a key equal to (column, row)
			// wins.
			for (int i = 0; i < gameState.triggers.length; ++i) {
				Trigger trigger = (Trigger) gameState.triggers[i];
				Object[] found = null;
				for (int j = 0; j < trigger.keys.length; ++j) {
					short[] key = (short[]) trigger.keys[j];
					if (key[0] == column && key[1] == row) {
						found = trigger.commands;
						break;
					}
				}

				if (found != null) {
					commands = found;
					break;
				}
			}
		}

		// With no match commands is null, queueCommands queues nothing, and runScript continues
		// whatever is already queued.
		this.queueCommands(commands, false);
		// Reset so the return value reflects only this runScript call.
		this.commandExecuted = false;

		this.runScript();

		return this.commandExecuted;
	}

	/**
	 * Counts down to the next random encounter and, when it is due, queues a fight
	 * with one to three random enemies of the scene.
	 */
	public final void checkEncounter() {
		GameState gameState;
		if ((gameState = this.game.gameState).encounters != null && gameState.game.progress.randomEncounters) {
			// The encounter delay counts down first, one step per call, before any steps are
			// counted.
			if (GameData.encounterDelay > 0) {
				--GameData.encounterDelay;
				return;
			}

			// The post-decrement means a step count of 0 becomes -1 without a fight, and the next
			// call, seeing -1, starts one.
			if (gameState.encounterSteps-- < 0) {
				gameState.refresh();
				// enemyCount is random(3) + 1, which sets both the command length and the roll
				// range.
				int enemyCount = GameData.random(3) + 1;
				int[] candidates = new int[gameState.walkTable.length + 1];
				// Command layout: "fight", "1", "1", encounters[0], the enemy count, then one
				// enemy id per enemy.
				String[] command = new String[enemyCount + 5];
				command[0] = "fight";
				command[1] = "1";
				command[2] = "1";
				command[3] = String.valueOf(gameState.encounters[0]);
				command[4] = String.valueOf(enemyCount);

				for (int i = 0; i < enemyCount; ++i) {
					// The roll range shrinks with more enemies: 100 for one enemy, 60 for three.
					int roll = GameData.random(120 - enemyCount * 20);
					int matches = 0;

					// Every entry whose running total is above the roll is a candidate; with
					// walkTable [30, 80], a roll of 10 matches both and a roll of 50 only the
					// second.
					for (int j = 0; j < gameState.walkTable.length; ++j) {
						if (roll < gameState.walkTable[j]) {
							candidates[matches] = j;
							matches++;
						}
					}

					int pick = 0;
					if (matches > 1) {
						// With more than one candidate one is picked at random.
						pick = GameData.random(matches);
					}

					// The picked entry's enemy id sits just before its weight in encounters.
					command[i + 5] = String.valueOf(gameState.encounters[(candidates[pick] << 1) + 1]);
				}

				Keypad.clear();
				// Appended after the queued commands; queueCommands adds effect 2 ahead of the
				// fight.
				gameState.game.progress.queueCommands(command, false);
			}
		}
	}

	/**
	 * Restores stat 3 from stat 2 and stat 5 from stat 4.
	 *
	 * @param actor the Actor object to reset
	 */
	public final void resetActor(Actor actor) {
		// Stat 3 is refilled from stat 2 and stat 5 from stat 4, each read with argument 3.
		actor.setStat(3, 0, actor.getStat(2, 3), true);
		actor.setStat(5, 0, actor.getStat(4, 3), true);
	}

	/**
	 * Raises an actor by one level and restores its stats.
	 *
	 * @param actor the Actor object to advance
	 * @param cost unused
	 */
	public final void advanceActor(Actor actor, int cost) {
		int newLevel;
		// newLevel is the current level plus one, so the comparison only holds if that sum wraps
		// around.
		if ((newLevel = actor.getStat(0, 0) + 1) < actor.getStat(0, 0)) {
			return;
		}

		// The difference between two consecutive levelExp values; updateActorStats stores its
		// absolute value in stat 1.
		int levelDiff = GameData.levelExp(newLevel) - GameData.levelExp(newLevel + 1);
		// Always 1 here, so updateActorStats runs once.
		int steps = newLevel - actor.getStat(0, 0);

		for (int i = 0; i < steps; ++i) {
			this.updateActorStats(actor, levelDiff);
		}

		// Stats are refilled after the level change.
		this.resetActor(actor);
	}

	/**
	 * Raises an actor's level by one and, below level 50, sets its stats for the new level.
	 *
	 * @param actor the Actor to update
	 * @param levelDiff the value stored in stat 1 (as its absolute value)
	 */
	public final void updateActorStats(Actor actor, int levelDiff) {
		// Raises the level by one before the level-50 check, so an actor reaching 50 keeps its
		// previous stats.
		actor.setStat(0, 0, 1, false);
		//stats get frozen at level 50
		if (actor.getStat(0, 0) < 50) {
			// Stats 2 and 4 come from the job's row in baseStats.
			actor.setStat(1, 0, Math.abs(levelDiff), true);
			actor.setStat(2, 3, GameData.baseStats[actor.job][0], false);
			actor.setStat(4, 3, GameData.baseStats[actor.job][1], false);
			// Growth values are read in groups of four per job: (job - 1) << 2 gives indices 4 to
			// 7 for job 2.
			actor.setStat(6, 0, GameData.growth[actor.job - 1 << 2], false);
			actor.setStat(7, 0, GameData.growth[(actor.job - 1 << 2) + 1], false);
			actor.setStat(8, 0, GameData.growth[(actor.job - 1 << 2) + 2], false);
			actor.setStat(9, 0, GameData.growth[(actor.job - 1 << 2) + 3], false);
		}
	}

	/**
	 * Updates the game state each frame: runs the script when nothing blocks it, updates the
	 * active sub-scene, the transition effect and the dialog box.
	 */
	public final void update() {
		// Money is clamped here rather than where it changes.
		if (this.money > 99999) {
			this.money = 99999;
		}

		if (this.money < 0) {
			this.money = 0;
		}

		// Dialogs, scrolls and finished effects all count in pendingMessages.
		this.messageShowing = this.pendingMessages > 0;
		if (this.waitFrames > 0) {
			--this.waitFrames;
		}

		// The script runs only with nothing pending and no wait frames left.
		if (!this.messageShowing && this.waitFrames == 0) {
			if (this.commandQueue.queue.size() > 0) {
				// Running the queue releases the guard set by activateObject.
				this.handlingTouch = false;

				this.runScript();
			}
		}

		// Pausing and resuming happen only when blockCount crosses 0, tracked by paused.
		if (this.blockCount > 0 && !this.paused) {
			this.game.gameState.pause(false);
			this.paused = true;
		}

		if (this.blockCount == 0 && this.paused) {
			this.game.gameState.pause(true);
			this.paused = false;
		}

		if (this.shaking) {
			// Each update picks new signed random offsets while shaking.
			this.offsetX = GameData.randomSigned(4);
			this.offsetY = GameData.randomSigned(4);
		}

		// The active sub-scene updates before the effect and the dialog.
		if (this.currentScene != -1 && !this.transitioning && this.activeScene != null) {
			this.activeScene.update();
		}

		SceneTransition sceneTransition;
		if ((sceneTransition = this.screenEffect).active) {
			// Per-mode motion: modes 0 and 1 shrink or grow the hole by 16, modes 2 and 3 move a
			// band by 24, mode 5 moves the bars by 4, and mode 7 steps the tint level.
			switch (sceneTransition.mode) {
				case 0:
					sceneTransition.scrollOffset -= 16;
					break;
				case 1:
					sceneTransition.scrollOffset += 16;
					break;
				case 2:
					sceneTransition.targetY += 24;
					break;
				case 3:
					sceneTransition.targetX += 24;
					break;
				case 5:
					// Mode 5 with targetX 1 grows the bars until they pass targetY; with any other
					// value they shrink down past 0.
					if (sceneTransition.targetX == 1) {
						if (sceneTransition.scrollOffset <= sceneTransition.targetY) {
							sceneTransition.scrollOffset += 4;
						}
						break;
					}
					if (sceneTransition.scrollOffset >= 0) {
						sceneTransition.scrollOffset -= 4;
					}
					break;
				case 7:
					if (sceneTransition.counter != 1) {
						// Mode 7 ends when targetX has reached targetY in its direction; direction
						// 1 finishing also makes the game state visible.
						int reached = sceneTransition.targetY >= sceneTransition.targetX && sceneTransition.direction == 0 ? 1
								: sceneTransition.targetY <= sceneTransition.targetX && sceneTransition.direction == 1 ? 2 : 0;
						if (reached == 1) {
							sceneTransition.counter = 1;
						} else if (reached == 2) {
							sceneTransition.context.gameState.visible = true;
							sceneTransition.counter = 1;
						}

						if (sceneTransition.counter != 1) {
							// Direction 0 lowers the level by the step and stops at the target: 10
							// toward 0 by 3 goes 10, 7, 4, 1, 0.
							if (sceneTransition.direction == 0) {
								sceneTransition.targetX -= sceneTransition.scrollOffset;
								if (sceneTransition.targetX < sceneTransition.targetY) {
									sceneTransition.targetX = sceneTransition.targetY;
								}
								break;
							}
							sceneTransition.targetX += sceneTransition.scrollOffset;
							if (sceneTransition.targetX > sceneTransition.targetY) {
								sceneTransition.targetX = sceneTransition.targetY;
							}
						}
					}
					break;
				default:
					break;
			}

			// Each mode ends only after its frame limit; elapsed counts every update.
			if (sceneTransition.mode != -1 && sceneTransition.elapsed++ >= sceneTransition.modeLimits[sceneTransition.mode]) {
				switch (sceneTransition.mode) {
					case 0:
						// Mode 0 keeps running past its limit until the hole is smaller than 16.
						if (sceneTransition.scrollOffset >= 16) {
							break;
						}
						sceneTransition.active = false;
						break;
					case 4:
						// Mode 4 restores the track saved when it started.
						sceneTransition.context.audio.play(sceneTransition.savedTrack, sceneTransition.savedLoop);
						sceneTransition.active = false;
						break;
					case 5:
						// Mode 5 ends once opening bars have reached targetY, which also sets
						// reached, or once closing bars are back to 0.
						if (sceneTransition.scrollOffset < sceneTransition.targetY && sceneTransition.targetX == 1) {
							break;
						}
						if (sceneTransition.scrollOffset >= sceneTransition.targetY && sceneTransition.targetX == 1) {
							sceneTransition.context.gameState.reached = true;
						}
						if (sceneTransition.scrollOffset > 0 && sceneTransition.targetX == 0) {
							break;
						}
						sceneTransition.active = false;
						break;
					case 7:
						if (sceneTransition.counter != 0) {
							// Mode 7 stores its final level in tintLevel; level 0 hides the game
							// state.
							if ((GameData.tintLevel = sceneTransition.targetY) == 0) {
								sceneTransition.context.gameState.visible = false;
								sceneTransition.active = false;
								break;
							}
							sceneTransition.context.gameState.visible = true;
							sceneTransition.active = false;
						}
						break;
					default:
						// Every other mode ends at its frame limit.
						sceneTransition.active = false;
						break;
				}
			}
		}

		MessageBox messageBox;
		if ((messageBox = this.dialog).showing) {
			//a key press while typing shows the rest of the page
			if (messageBox.typing && !messageBox.centered && messageBox.choices == null && (Keypad.isPressed(4, false) || Keypad.isPressed(5, false))) {
				// Keys 4 or 5 while typing reveal the rest of the page at once, except in centred
				// or choice dialogs.
				Keypad.clear();

				while (messageBox.advance()) {
				}

				messageBox.shownChars--;
				return;
			}

			if (!messageBox.typing) {
				boolean close = false;
				if (messageBox.centered) {
					// Centred boxes close by themselves once timer passes displayTime frames.
					if (++messageBox.timer > messageBox.displayTime) {
						close = true;
					}
				} else {
					if (Keypad.isPressed(4, false) || Keypad.isPressed(5, false)) {
						messageBox.typing = true;
						// Paging: the next page starts at the last shown char, and the box closes
						// when all text is already shown.
						messageBox.startChar = messageBox.shownChars - 1;
						if (messageBox.shownChars == messageBox.text.length()) {
							close = true;
						}
					}

					if (messageBox.choices != null) {
						// Keys 3 and 1 move the selection with wrap-around: with 3 choices, key 3
						// at 0 selects 2.
						if (Keypad.isPressed(3, true) && --messageBox.selected < 0) {
							messageBox.selected = messageBox.choiceCount - 1;
						}

						if (Keypad.isPressed(1, true) && ++messageBox.selected >= messageBox.choiceCount) {
							messageBox.selected = 0;
						}
					}

					// Keys are cleared every frame the box waits, so a press is seen only once.
					Keypad.clear();
				}

				if (close) {
					if (messageBox.choices != null) {
						// The choice goes to both lastChoice and lastResult before the box closes.
						messageBox.progress.lastChoice = messageBox.selected;
						messageBox.progress.lastResult = messageBox.selected;
						messageBox.cursorIcon = null;
					}

					messageBox.showing = false;
					if (!messageBox.nonBlocking) {
						--messageBox.progress.pendingMessages;
					}

					--messageBox.progress.blockCount;
				}
			} else {
				// The timer only counts once typing has stopped.
				messageBox.timer = 0;
			}

			// tick drives the choice cursor's wiggle in paint.
			++messageBox.tick;
		}

	}

	/**
	 * Handles a key press: records it in the keypad and forwards it to the active sub-scene.
	 *
	 * @param keyCode the key code
	 */
	public final void keyPressed(int keyCode) {
		// The key is recorded in the keypad state before the active sub-scene sees the raw code.
		Keypad.setKey(true, getKey(keyCode));
		if (this.currentScene != -1 && !this.transitioning && this.activeScene != null) {
			this.activeScene.keyPressed(keyCode);
		}
	}

	/**
	 * Handles a key release: records it in the keypad and forwards it to the active sub-scene.
	 *
	 * @param keyCode the key code
	 */
	public final void keyReleased(int keyCode) {
		// Same order as keyPressed.
		Keypad.setKey(false, getKey(keyCode));
		if (this.currentScene != -1 && !this.transitioning && this.activeScene != null) {
			this.activeScene.keyReleased(keyCode);
		}
	}

	/**
	 * Clears the keypad state.
	 */
	public final void onHide() {
		// Dropping key state keeps keys held while hidden from acting later.
		Keypad.clear();
	}

	/**
	 * Marks the map for redrawing and clears the keypad state.
	 */
	public final void onShow() {
		// The map is marked for a full redraw when the display returns.
		if (this.game.gameState != null) {
			this.game.gameState.dirty = true;
		}

		Keypad.clear();
	}

	/**
	 * Draws the active sub-scene, the transition effect and the dialog box.
	 *
	 * @param graphics the Graphics context for drawing operations
	 */
	public final void paint(Graphics graphics) {
		// Shake offsets are not applied in scenes 1 and 3.
		graphics.setClip(0, 0, 240, 320);
		if (this.shaking && this.currentScene != 1 && this.currentScene != 3) {
			graphics.translate(this.offsetX, this.offsetY);
		}

		if (this.currentScene != -1 && !this.transitioning && this.activeScene != null) {
			this.activeScene.paint(graphics);
		}

		if (this.shaking) {
			// Removes any translation before the effect and the dialog are drawn.
			graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
		}

		SceneTransition sceneTransition;
		if ((sceneTransition = this.screenEffect).mode != -1) {
			graphics.setColor(0);

			switch (sceneTransition.mode) {
				case 0:
				case 1:
					// Style 1 fills the screen with a box whose value follows elapsed, reversed
					// for mode 1; otherwise four black rectangles leave a square hole of half-size
					// scrollOffset at (targetX, targetY).
					if (GameData.transitionStyle == 1) {
						if (sceneTransition.mode == 0) {
							GameData.fillBox(graphics, 0, 0, 240, 320, sceneTransition.elapsed);
							break;
						}
						GameData.fillBox(graphics, 0, 0, 240, 320, sceneTransition.modeLimits[1] - sceneTransition.elapsed);
						break;
					}
					// With targetX 120 and scrollOffset 40 the left fill is 80 wide and the right
					// one starts at 160.
					graphics.fillRect(0, 0, sceneTransition.targetX - sceneTransition.scrollOffset, 320);
					graphics.fillRect(sceneTransition.targetX + sceneTransition.scrollOffset, 0, 240 - sceneTransition.targetX - sceneTransition.scrollOffset, 320);
					graphics.fillRect(sceneTransition.targetX - sceneTransition.scrollOffset, 0, sceneTransition.scrollOffset << 1, sceneTransition.targetY - sceneTransition.scrollOffset);
					graphics.fillRect(sceneTransition.targetX - sceneTransition.scrollOffset, sceneTransition.targetY + sceneTransition.scrollOffset, sceneTransition.scrollOffset << 1, 320 - sceneTransition.targetY - sceneTransition.scrollOffset);
					break;
				case 2:
				case 3:
					// Modes 2 and 3 fill a full-width band from y targetX to y targetY.
					graphics.fillRect(0, sceneTransition.targetX, 240, sceneTransition.targetY - sceneTransition.targetX);
					break;
				case 4:
					graphics.fillRect(0, 0, 240, 320);
					graphics.setColor(0xFFFFFF);
					// Mode 4 draws labels[0] centred at y 151 on black.
					graphics.drawString(GameData.labels[0], (240 - GameData.stringWidth(GameData.labels[0])) / 2, 151, 0);
					break;
				case 5:
					// Mode 5 draws two bars of height scrollOffset at the top and bottom.
					graphics.fillRect(0, 0, 240, sceneTransition.scrollOffset);
					graphics.fillRect(0, 320 - sceneTransition.scrollOffset, 240, sceneTransition.scrollOffset);
					break;
				case 7:
					if (!sceneTransition.context.gameState.visible) {
						// Mode 7 draws the tint only while the game state is hidden.
						graphics.setColor(GameData.tint[0], GameData.tint[1], GameData.tint[2]);
						GameData.fillBox(graphics, 0, 0, 240, 320, sceneTransition.targetX);
					}
					break;
				default:
					break;
			}

			// Once update has ended the effect, it is reset to -1 here and releases one
			// pendingMessages and one blockCount.
			if (!sceneTransition.active) {
				sceneTransition.mode = -1;
				--sceneTransition.context.progress.pendingMessages;
				--sceneTransition.context.progress.blockCount;
			}
		}

		MessageBox messageBox;
		if ((messageBox = this.dialog).showing) {
			graphics.setClip(0, 0, 240, 320);
			// The frame is drawn only for framed dialogs in the default layout.
			if (messageBox.framed && !messageBox.customLayout) {
				GameData.drawBox(graphics, messageBox.boxX, messageBox.boxY, messageBox.width, messageBox.height, GameData.boxColors);
			}

			graphics.setColor(GameData.colorNormal);
			int line = 0;
			int x;
			// A negative alignOffset centres the first line: width 100 with offset -50 starts at
			// boxX + 25.
			if (messageBox.lineCount > 1 && messageBox.alignOffset < 0) {
				x = messageBox.boxX + (messageBox.width + messageBox.alignOffset) / 2;
			} else {
				x = messageBox.boxX + 3;
			}

			int y = messageBox.boxY + 2;
			// Speaker 0 shows the "say_head" portrait above the box when one is loaded.
			if (messageBox.speakerId == 0) {
				NumberSprite headSprite = Assets.getImage("say_head");
				graphics.setClip(0, 0, 240, 320);
				if (headSprite != null) {
					headSprite.draw(graphics, x, y - headSprite.getHeight() - 3);
				}
			}

			// The speaker name and a full-width colon are drawn only on the first page.
			if (messageBox.startChar == 0 && messageBox.speakerName != null) {
				graphics.setColor(GameData.colorAccent);
				GameData.drawString(graphics, messageBox.speakerName, x, y + 1);
				int nameEnd = x + GameData.stringWidth(messageBox.speakerName);
				GameData.drawChar(graphics, '：', nameEnd, y + 1, true);
				x = nameEnd + GameData.charWidth('：');
				graphics.setColor(GameData.colorNormal);
			}

			// Draws up to shownChars, skipping chars before startChar that belong to earlier
			// pages.
			for (int i = 0; i < messageBox.shownChars; ++i) {
				char ch;
				if ((ch = messageBox.text.charAt(i)) == '\\') {
					//escape: \1 white, \b accent, \c normal colour, \n new line, \d icon
					char code;
					// Escape codes set the colour, break the line or draw an icon; the code char
					// is consumed too.
					if ((code = messageBox.text.charAt(i + 1)) == '1') {
						graphics.setColor(255, 255, 255);
					} else if (code == 'b') {
						graphics.setColor(GameData.colorAccent);
					} else if (code == 'c') {
						graphics.setColor(GameData.colorNormal);
					}

					// "\n" adds 240 to x, which forces the wrap check below to start a new line.
					if (code == 'n' && i >= messageBox.startChar) {
						x += 240;
					} else if (code == 'd' && i >= messageBox.startChar) {
						// "\d" draws frame 0 of system_12 and moves x by 13.
						Assets.getImage("system_12").drawFrame(graphics, 0, x, y + 5);
						x += 13;
						++i;
						continue;
					}

					// Escapes add one to shownChars so the two-char code does not slow the typing.
					if (i >= messageBox.shownChars - 1) {
						++messageBox.shownChars;
					}

					++i;
					if (code != '"') {
						continue;
					}
				}

				// Wrap limit: centred boxes use their right edge, custom layouts use customWrap or
				// msgWrap, and the default box uses width - 10, which is 229.
				if (i >= messageBox.startChar) {
					int limit = 0;
					if (messageBox.centered) {
						limit = messageBox.width + messageBox.boxX + 3;
					}

					if (messageBox.customLayout) {
						// A custom wrap comes from customWrap or GameData.msgWrap. -1 falls back to
						// the default of width - 10, which is 229 for the full-width box.
						if ((limit = messageBox.customWrap > 0 ? messageBox.customWrap : GameData.msgWrap) == -1) {
							limit = messageBox.width - 6 - 4;
						}
					} else if (!messageBox.centered) {
						limit = messageBox.width - 6 - 4;
					}

					// A char is moved to the next line when x + 9 reaches the limit, so in the
					// default box wrapping starts at x 220.
					if (x + 9 >= limit) {
						++line;
						// Reaching maxLines stops typing so the reader must press a key for the
						// next page.
						if (line >= messageBox.maxLines) {
							messageBox.typing = false;
							break;
						}

						// A positive alignOffset centres the second line inside the box.
						if (messageBox.lineCount > 1 && messageBox.alignOffset > 0) {
							x = messageBox.boxX + (messageBox.width - messageBox.alignOffset) / 2;
						} else {
							x = messageBox.boxX + 3;
						}

						// Lines are 18 pixels apart, the same as the box height formula.
						y += 18;
					}

					x += GameData.drawChar(graphics, ch, x, y + 1, true);
				}
			}

			// Typing reveals one more char per paint until the whole text is shown.
			if (messageBox.typing) {
				if (messageBox.shownChars < messageBox.text.length()) {
					++messageBox.shownChars;
				} else {
					messageBox.typing = false;
				}
			}

			if (!messageBox.typing && messageBox.choices != null) {
				// Choice bar width: each choice adds the cursor width plus 3, plus the text width
				// without the '|' separators; two choices with an 8 pixel cursor add 22.
				int width = messageBox.choiceCount * (messageBox.cursorIcon.getWidth() + 3) + GameData.stringWidth(messageBox.choices) - GameData.stringWidth("|") * (messageBox.choiceCount - 1);
				int left = (240 - width) / 2;
				if (messageBox.framed && !messageBox.customLayout) {
					// The choice bar is drawn in a 22 pixel box at y 152.
					GameData.drawBox(graphics, left, 152, width, 22, GameData.boxColors);
				}

				int choiceX = left + (messageBox.cursorIcon.getWidth() + 1);
				int option = 0;

				for (int i = 0; i < messageBox.choices.length(); ++i) {
					char ch;
					if ((ch = messageBox.choices.charAt(i)) != '|') {
						graphics.setColor(GameData.colorNormal);
						GameData.drawChar(graphics, ch, choiceX, 155, true);
					}

					if (ch == '|') {
						++option;
						choiceX += messageBox.cursorIcon.getWidth() + 3;
					} else {
						// The cursor is drawn before the first char of the selected option,
						// shifted by tick % 4 - 2, from -2 to 1; option is then set to 255 so it
						// is drawn only once.
						if (option == messageBox.selected) {
							messageBox.cursorIcon.draw(graphics, choiceX - messageBox.cursorIcon.getWidth() + messageBox.tick % 4 - 2, 155);
							option = 255;
						}

						// Choices are laid out char by char with the cursor width plus 3 between
						// options.
						choiceX += GameData.charWidth(ch);
					}
				}
			}

		}
	}

	/**
	 * Renders the loading screen: a black screen with "读取中" and the animated loading icon.
	 *
	 * @param graphics the Graphics context for drawing operations
	 * @return false if GameData.loadingIcon is not available, true otherwise
	 */
	public final boolean paintLoading(Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
		if (GameData.loadingIcon != null) {
			// The text is centred horizontally and the icon sits just to its left.
			int textX = (240 - GameData.stringWidth("读取中")) / 2;
			graphics.setColor(0, 0, 0);
			graphics.fillRect(0, 0, 240, 320);
			graphics.setColor(255, 255, 255);
			graphics.drawString("读取中", textX + 4, 155, 20);
			// The icon frame cycles with frameCounter modulo loadingFrames.
			GameData.loadingIcon.drawFrame(graphics, this.frameCounter % GameData.loadingFrames, textX - GameData.loadingIcon.getWidth(), 164 - GameData.loadingIcon.getHeight() / 2);
			++this.frameCounter;
			// The counter wraps from 127 to 0, so the icon animation jumps there unless loadingFrames
			// divides 128.
			if (this.frameCounter > 127) {
				this.frameCounter = 0;
			}

			return true;
		} else {
			// No loading icon is set when loadingFrames was 0, and the caller gets false.
			return false;
		}
	}

}
