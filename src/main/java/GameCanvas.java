/*
 * Runs a falling-block game on an MIDP canvas: a 10 by 20 grid of settled cells, plus one moving
 * piece stored as column and row offsets from pieceX and pieceY. Every change of the piece goes
 * through move, which commits the new blocks and position only if all four cells are inside the
 * grid and empty. Key presses and a timer thread both enter keyPressed, which shares one lock with
 * paint so a half-made move is not drawn. drop settles the piece, clears rows and spawns the next,
 * and newPiece ends the game when the spawn cells are taken.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable {

	private static final int COLS = 10;
	private static final int ROWS = 20;
	// The seven tetrominoes as column and row pairs of their four blocks.
	private static final int[][] PIECES = {
		{0, 0, 1, 0, 2, 0, 3, 0}, {0, 0, 1, 0, 0, 1, 1, 1}, {0, 0, 1, 0, 2, 0, 1, 1},
		{0, 0, 1, 0, 2, 0, 0, 1}, {0, 0, 1, 0, 2, 0, 2, 1}, {1, 0, 2, 0, 0, 1, 1, 1},
		{0, 0, 1, 0, 1, 1, 2, 1}
	};

	/**
	 * Indexed well[row][col], with row 0 at the top; true marks a settled block.
	 */
	boolean[][] well;
	int[] piece;
	int pieceX, pieceY, score;
	boolean gameOver;
	private Random random = new Random();
	private Thread thread;

	public GameCanvas(final TDTetris midlet) {
		addCommand(new Command("Exit", Command.EXIT, 1));
		setCommandListener(new CommandListener() {
			public final void commandAction(Command command, Displayable displayable) {
				midlet.notifyDestroyed();
			}
		});
		newGame();
	}

	private void newGame() {
		well = new boolean[ROWS][COLS];
		score = 0;
		newPiece();
	}

	private void newPiece() {
		// Spawns with its origin at column 4, so a piece up to four wide spans columns 4 to 7.
		pieceX = COLS / 2 - 1;
		pieceY = 0;
		piece = PIECES[random.nextInt(PIECES.length)];
		// If any spawn cell is taken the game stops, though the new piece is still set and drawn
		// over the pile.
		gameOver = !move(piece, pieceX, pieceY);
	}

	/**
	 * Returns false and changes nothing if any block would leave the grid or land on a settled
	 * cell; otherwise it adopts blocks, x and y together.
	 */
	private boolean move(int[] blocks, int x, int y) {
		for (int i = 0; i < blocks.length; i += 2) {
			int col = x + blocks[i];
			int row = y + blocks[i + 1];
			if (col < 0 || col >= COLS || row < 0 || row >= ROWS || well[row][col])
				return false;
		}
		piece = blocks;
		pieceX = x;
		pieceY = y;
		return true;
	}

	// A piece that cannot go further down settles, full rows are removed and the next appears.
	private void drop() {
		if (move(piece, pieceX, pieceY + 1))
			return;
		// Reached only when the piece rests, so every cell written here was checked empty by move.
		for (int i = 0; i < piece.length; i += 2)
			well[pieceY + piece[i + 1]][pieceX + piece[i]] = true;
		for (int row = ROWS - 1; row >= 0; row--) {
			int col = 0;
			while (col < COLS && well[row][col])
				col++;
			if (col == COLS) {
				// Shifts rows 0 to row-1 down by one, overwriting the full row; the top then gets
				// a fresh empty row.
				System.arraycopy(well, 0, well, 1, row);
				well[0] = new boolean[COLS];
				score++;
				// Cancels the loop's decrement so the row that just moved into this index is
				// checked too; with rows 18 and 19 full, row 19 is cleared twice and score grows
				// by 2.
				row++;
			}
		}
		newPiece();
	}

	protected synchronized void keyPressed(int keyCode) {
		int action = getGameAction(keyCode);
		// After game over only FIRE counts, and it starts a new game.
		if (gameOver) {
			if (action == FIRE)
				newGame();
		}
		else if (action == LEFT || action == RIGHT)
			move(piece, pieceX + (action == LEFT ? -1 : 1), pieceY);
		else if (action == DOWN)
			drop();
		else if (action == UP) {
			int[] turned = new int[piece.length];
			for (int i = 0; i < piece.length; i += 2) {
				// Maps each block (c, r) to (1 - r, c), a quarter turn in the piece's own frame;
				// the bar 0,0 1,0 2,0 3,0 becomes 1,0 1,1 1,2 1,3. move keeps the old piece if the
				// turned one does not fit.
				turned[i] = 1 - piece[i + 1];
				turned[i + 1] = piece[i];
			}
			move(turned, pieceX, pieceY);
		}
		repaint();
	}

	protected void showNotify() {
		// Each showing starts a fresh timer thread; the field marks which thread is the live one.
		thread = new Thread(this);
		thread.start();
	}

	protected void hideNotify() {
		// Clearing the field makes the running thread's loop test fail, so it ends after its
		// sleep.
		thread = null;
	}

	public void run() {
		while (thread == Thread.currentThread()) {
			try {
				Thread.sleep(500);
			}
			catch (InterruptedException e) {
			}
			// Falls as if DOWN were pressed, unless hidden meanwhile.
			if (thread == Thread.currentThread())
				keyPressed(getKeyCode(DOWN));
		}
	}

	protected synchronized void paint(Graphics g) {
		// Largest square cell that fits both ways; on 240 by 320 pixels that is min(24, 16) = 16.
		int size = Math.min(getWidth() / COLS, getHeight() / ROWS);
		g.setColor(0x000000);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0x808080);
		// Cells are filled one pixel short of their size to leave a gap between them.
		for (int row = 0; row < ROWS; row++)
			for (int col = 0; col < COLS; col++)
				if (well[row][col])
					g.fillRect(col * size, row * size, size - 1, size - 1);
		g.setColor(0xFF0000);
		for (int i = 0; i < piece.length; i += 2)
			g.fillRect((pieceX + piece[i]) * size, (pieceY + piece[i + 1]) * size, size - 1, size - 1);
		g.setColor(0xFFFFFF);
		g.drawRect(0, 0, COLS * size, ROWS * size);
		// Text goes just right of the well's border.
		g.drawString("Score " + score, COLS * size + 2, 0, Graphics.TOP | Graphics.LEFT);
		if (gameOver)
			g.drawString("Game Over", COLS * size + 2, ROWS * size / 2, Graphics.TOP | Graphics.LEFT);
	}
}
