// Stand-in for the game backend's bingo rules: cards, patterns, ball names and bingo checks, shared by the
// PSB, live, instant and scratch-ticket parts of the stand-in game server.
package standin.server;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.IntPredicate;

/**
 * Bingo cards. A card has 25 cells keyed "1".."25" column by column: cells 1-5 are the B column (1-15),
 * 6-10 the I column (16-30), 11-15 N (31-45, cell 13 is the free spot), 16-20 G and 21-25 O. Arrays here
 * hold cell i at index i-1.
 */
final class Cards {

	/** The pattern name the app compares with its ANY_BINGO_LABEL text. */
	static final String ANY_BINGO = "Any Bingo";
	static final int FREE = 12;

	/** Named patterns, drawn row by row ('X' = in the pattern). */
	static final Map<String, int[]> PATTERNS = new LinkedHashMap<>();
	/** The 12 lines of "Any Bingo": 5 rows, 5 columns, 2 diagonals. */
	static final int[][] LINES = new int[12][];

	static {
		pat("Letter X", "X...X", ".X.X.", "..X..", ".X.X.", "X...X");
		pat("Four Corners", "X...X", ".....", ".....", ".....", "X...X");
		pat("Frame Outside", "XXXXX", "X...X", "X...X", "X...X", "XXXXX");
		pat("Letter H", "X...X", "X...X", "XXXXX", "X...X", "X...X");
		pat("Diamond", "..X..", ".XXX.", "XXXXX", ".XXX.", "..X..");
		pat("Hollow Diamond", "..X..", ".X.X.", "X...X", ".X.X.", "..X..");
		pat("Letter C", "XXXXX", "X....", "X....", "X....", "XXXXX");
		pat("Bow Tie", "X...X", "XX.XX", "XXXXX", "XX.XX", "X...X");
		pat("Layer Cake", "XXXXX", ".....", "XXXXX", ".....", "XXXXX");
		pat("Tree", "..X..", ".XXX.", "XXXXX", "..X..", "..X..");
		pat("Lucky 7", "XXXXX", "...X.", "..X..", ".X...", ".X...");
		pat("Anchor", "..X..", "XXXXX", "..X..", "X.X.X", ".XXX.");
		pat("Picnic Table", "XXXXX", ".X.X.", "XXXXX", "X...X", "X...X");
		pat("Champagne Glass", "XXXXX", ".XXX.", "..X..", "..X..", ".XXX.");
		pat("Checkerboard", "X.X.X", ".X.X.", "X.X.X", ".X.X.", "X.X.X");
		pat("Cover All", "XXXXX", "XXXXX", "XXXXX", "XXXXX", "XXXXX");
		for (int k = 0; k < 5; k++) {
			LINES[k] = new int[5];
			LINES[5 + k] = new int[5];
			for (int j = 0; j < 5; j++) {
				LINES[k][j] = j * 5 + k;
				LINES[5 + k][j] = k * 5 + j;
			}
		}
		LINES[10] = new int[] {0, 6, 12, 18, 24};
		LINES[11] = new int[] {4, 8, 12, 16, 20};
	}

	private static void pat(String name, String... rows) {
		int[] f = new int[25];
		for (int r = 0; r < 5; r++) {
			for (int c = 0; c < 5; c++) {
				f[c * 5 + r] = rows[r].charAt(c) == 'X' ? 1 : 0;
			}
		}
		PATTERNS.put(name, f);
	}

	static int[] line(int k) {
		int[] f = new int[25];
		for (int i : LINES[k]) {
			f[i] = 1;
		}
		return f;
	}

	/** The pattern's cells, or the middle row for "Any Bingo" (as a sample to draw). */
	static int[] flags(String pattern) {
		int[] f = PATTERNS.get(pattern);
		return f != null ? f : line(2);
	}

	/** A new card: five distinct numbers per column, the free spot holds 0. */
	static int[] newCard(Random rnd) {
		int[] v = new int[25];
		for (int c = 0; c < 5; c++) {
			List<Integer> col = new ArrayList<>();
			for (int n = 1; n <= 15; n++) {
				col.add(c * 15 + n);
			}
			Collections.shuffle(col, rnd);
			for (int r = 0; r < 5; r++) {
				v[c * 5 + r] = col.get(r);
			}
		}
		v[FREE] = 0;
		return v;
	}

	/** A covered test for a card: the free spot, or a called ball. */
	static IntPredicate byBalls(int[] card, boolean[] called) {
		return i -> i == FREE || called[card[i]];
	}

	/** Uncovered cells of the pattern; for "Any Bingo" the fewest over all lines. */
	static int away(String pattern, IntPredicate covered) {
		return missing(target(pattern, covered), covered);
	}

	static int missing(int[] flags, IntPredicate covered) {
		int n = 0;
		for (int i = 0; i < 25; i++) {
			if (flags[i] == 1 && !covered.test(i)) {
				n++;
			}
		}
		return n;
	}

	/** The cells to aim for: the pattern itself, or for "Any Bingo" the line closest to complete. */
	static int[] target(String pattern, IntPredicate covered) {
		if (PATTERNS.containsKey(pattern)) {
			return PATTERNS.get(pattern);
		}
		int[] best = line(0);
		for (int k = 1; k < 12; k++) {
			if (missing(line(k), covered) < missing(best, covered)) {
				best = line(k);
			}
		}
		return best;
	}

	static boolean isBingo(String pattern, IntPredicate covered) {
		return away(pattern, covered) == 0;
	}

	/** {"1":{value, pattern, daubed?},...}; daubs may be null. */
	static JSONObject cells(int[] card, int[] flags, int[] daubs) throws Exception {
		JSONObject o = new JSONObject();
		for (int i = 0; i < 25; i++) {
			JSONObject c = new JSONObject().put("value", card[i]).put("pattern", flags[i]);
			if (daubs != null) {
				c.put("daubed", daubs[i]);
			}
			o.put(Integer.toString(i + 1), c);
		}
		return o;
	}

	/** {"1":0/1,...} */
	static JSONObject patternJson(int[] flags) throws Exception {
		JSONObject o = new JSONObject();
		for (int i = 0; i < 25; i++) {
			o.put(Integer.toString(i + 1), flags[i]);
		}
		return o;
	}

	/** {"1".."75": times called} */
	static JSONObject ballsJson(boolean[] called) throws Exception {
		JSONObject o = new JSONObject();
		for (int n = 1; n <= 75; n++) {
			o.put(Integer.toString(n), called[n] ? 1 : 0);
		}
		return o;
	}

	/** "B:7", or "0:0" for no ball. */
	static String ballName(int n) {
		return n <= 0 ? "0:0" : "BINGO".charAt((n - 1) / 15) + ":" + n;
	}

	/** Draws a ball not yet called. */
	static int draw(Random rnd, boolean[] called) {
		List<Integer> left = new ArrayList<>();
		for (int n = 1; n <= 75; n++) {
			if (!called[n]) {
				left.add(n);
			}
		}
		return left.isEmpty() ? 0 : left.get(rnd.nextInt(left.size()));
	}
}
