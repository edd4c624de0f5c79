/*
 * Drives the TDTetris MIDlet inside a headless MicroEmulator started once for the class, then
 * tests GameCanvas directly. The helpers read the current screen, poll until a condition holds and
 * fire commands by label, and exit restarts the MIDlet so a later test sees what an earlier one
 * saved. The first five tests depend on that shared emulator state and so on their name order; the
 * last two build their own canvases with a fixed piece and steer them with presses.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.*;
import javax.microedition.rms.RecordStore;

import org.junit.*;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.*;

// In name order: each MIDlet test goes on from where the one before left.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TDTetrisTest {

	@BeforeClass
	public static void start() throws Exception {
		// No window is opened, so the tests can run without a display.
		System.setProperty("java.awt.headless", "true");
		// Record stores are kept in memory, so records survive MIDlet restarts within this run.
		Thread emulator = new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "TDTetris"}));
		// A daemon thread does not keep the JVM alive after the tests.
		emulator.setDaemon(true);
		emulator.start();
		until(() -> shown() != null);
	}

	static Displayable shown() {
		// Gives null unless TDTetris is the running MIDlet, which covers the gap while it
		// restarts.
		return MIDletBridge.getCurrentMIDlet() instanceof TDTetris ? MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() : null;
	}

	static void until(BooleanSupplier done) throws InterruptedException {
		// Polls every 25 ms for up to 200 tries, about five seconds, then fails if the condition
		// still does not hold.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
			Thread.sleep(25);
		assertTrue(done.getAsBoolean());
	}

	static void command(String label) throws Exception {
		Displayable screen = shown();
		// Displayable's getCommands is reached by reflection with access forced; every command
		// whose label matches is fired on the current screen.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		for (Object command : (Vector) commands.invoke(screen))
			if (((Command) command).getLabel().equals(label))
				MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) command, screen);
	}

	static void exit() throws Exception {
		command("Exit");
		// Waits for the MIDlet to be gone before initMIDlet(true) starts it again in the same
		// emulator, then waits for its first screen.
		until(() -> shown() == null);
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		until(() -> shown() != null);
	}

	static GameCanvas game(int... piece) {
		// The null MIDlet is only captured by the Exit listener, which these tests never fire; the
		// canvas is not shown, so no timer thread drops the piece.
		GameCanvas game = new GameCanvas(null);
		// Replaces the random first piece; the position stays at column 4, row 0 from newPiece.
		game.piece = piece;
		return game;
	}

	static void press(GameCanvas game, int action, int times) {
		for (int i = 0; i < times; i++)
			game.keyPressed(game.getKeyCode(action));
	}

	@Test
	public void test1FirstStartAsksForPassword() throws Exception {
		Form form = (Form) shown();
		assertEquals("TDTetris", form.getTitle());
		assertTrue(((StringItem) form.get(0)).getText().contains("survey"));
		assertEquals("Enter Password:", form.get(1).getLabel());
		// Ok is pressed first with the field empty, then with a wrongly cased password.
		command("Ok");
		((TextField) form.get(1)).setString("PlayNow");
		command("Ok");
	}

	// The form is back: no wrong password was taken.
	@Test
	public void test2ExitOnFormEnds() throws Exception {
		exit();
		assertTrue(shown() instanceof Form);
	}

	@Test
	public void test3PasswordShowsGameAndIsSaved() throws Exception {
		((TextField) ((Form) shown()).get(1)).setString("playnow");
		command("Ok");
		until(() -> shown() instanceof GameCanvas);
		// Record 1 of the activate store holds 1 after the correct password.
		assertEquals(1, RecordStore.openRecordStore("activate", false).getRecord(1)[0]);
	}

	@Test
	public void test4NextStartGoesToGame() throws Exception {
		exit();
		assertTrue(shown() instanceof GameCanvas);
	}

	@Test
	public void test5PieceFallsByItself() throws Exception {
		GameCanvas game = (GameCanvas) shown();
		int row = game.pieceY;
		// Needs the timer to move the piece within the five seconds that until allows.
		until(() -> game.pieceY > row);
	}

	@Test
	public void test6MovesAndTurnsStopAtWallsAndBlocks() {
		GameCanvas game = game(1, 0, 1, 1, 1, 2, 1, 3);
		int[] upright = game.piece;
		// The upright bar sits at offset column 1, so it stops at pieceX -1; the turn there would
		// need columns -3 to 0 and is refused.
		press(game, Canvas.LEFT, 9);
		press(game, Canvas.UP, 1);
		assertEquals(-1, game.pieceX);
		press(game, Canvas.RIGHT, 9);
		// At pieceX 8 the turn would need row 1, columns 6 to 9, blocked at column 6, and a step
		// left would put column 8 onto the block at row 3.
		game.well[1][6] = game.well[3][8] = true;
		press(game, Canvas.UP, 1);
		press(game, Canvas.LEFT, 1);
		assertSame(upright, game.piece);
		assertEquals(8, game.pieceX);
	}

	// Two full rows go, the row above moves down; then pieces pile up until none fits.
	@Test
	public void test7SettlingPiecesClearRowsAndEndTheGame() {
		// A square at column 4 fits the two-wide gap in the nearly full rows 18 and 19; 18 presses
		// bring it down to row 18 and the 19th settles it.
		GameCanvas game = game(0, 0, 1, 0, 0, 1, 1, 1);
		for (int col = 0; col < 10; col++)
			game.well[18][col] = game.well[19][col] = col != 4 && col != 5;
		game.well[17][0] = true;
		press(game, Canvas.DOWN, 19);
		assertEquals(2, game.score);
		assertTrue(game.well[19][0]);
		assertFalse(game.well[18][0] || game.well[19][1]);
		// Piles random pieces until a spawn is blocked; then LEFT is ignored, so pieceX stays at
		// the spawn column 4.
		press(game, Canvas.DOWN, 400);
		press(game, Canvas.LEFT, 1);
		assertTrue(game.gameOver);
		assertEquals(4, game.pieceX);
		press(game, Canvas.FIRE, 1);
		assertFalse(game.gameOver || game.well[19][0]);
		assertEquals(0, game.score);
	}
}
