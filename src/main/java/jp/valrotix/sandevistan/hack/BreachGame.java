/*
 * Builds the breach minigame: a 5x5 grid of code tokens, a hidden path through it, and a two-token
 * target taken from adjacent steps of that path. It also checks the player's picks against that
 * puzzle. generate fills the grid and calls randomPath, then stores everything in a Board record.
 * legal checks a whole pick sequence, canPick checks one more pick, and matches adds a search for
 * the target pair on top of legal. All methods are static and share only the constants.
 */
package jp.valrotix.sandevistan.hack;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * ブリーチ・ミニゲームの盤面ロジック。<br>
 * 5x5 のコード盤面を生成し、入力された選択列の合法性と正否を判定する。
 */
public final class BreachGame {

	public static final int SIZE = 5;
	public static final int CELLS = SIZE * SIZE;
	public static final List<String> CODES = List.of("1C", "55", "BD", "E9", "7A", "FF");
	/** 入力タイムリミット（tick） */
	public static final int TIME_TICKS = 400;

	private BreachGame() {
	}

	/** @param grid     5x5 コードトークン（row-major）
	 *  @param target   入力順のコードペア（正規パス上で連続して現れる）
	 *  @param buffer   入力可能な最大手数
	 *  @param solution 正規の選択パス（セルindex列） */
	public record Board(List<String> grid, List<String> target, int buffer, List<Integer> solution) {
	}

	/** 盤面を生成する。buffer は 3〜8 に丸める。 */
	public static Board generate(Random random, int buffer) {
		// Out-of-range buffers are clamped, so 10 becomes 8 and 1 becomes 3.
		buffer = Math.max(3, Math.min(8, buffer));
		List<String> grid = new ArrayList<>(CELLS);
		for (int i = 0; i < CELLS; i++) {
			grid.add(CODES.get(random.nextInt(CODES.size())));
		}
		// The path can stop before buffer steps when no unused cell lies on the required line.
		List<Integer> solution = randomPath(random, buffer);
		// pair falls in 0..buffer-2, so pair + 1 is at most buffer - 1; with buffer 3, pair is 0
		// or 1.
		int pair = random.nextInt(Math.max(1, buffer - 1));
		// Both target tokens come from consecutive path cells, so following the solution always
		// produces the pair in order.
		List<String> target = List.of(grid.get(solution.get(pair)), grid.get(solution.get(pair + 1)));
		return new Board(grid, target, buffer, solution);
	}

	static List<Integer> randomPath(Random random, int buffer) {
		List<Integer> path = new ArrayList<>();
		boolean[] used = new boolean[CELLS];
		// An index below SIZE is in row 0 under row-major order, so every path starts on the top
		// row.
		int current = random.nextInt(SIZE);
		path.add(current);
		used[current] = true;
		// The step parity matches legal and canPick: odd steps stay in the column and even steps
		// stay in the row.
		for (int step = 1; step < buffer; step++) {
			int row = current / SIZE;
			int col = current % SIZE;
			List<Integer> candidates = new ArrayList<>();
			if (step % 2 == 1) { // 奇数手目は縦（列を共有）
				for (int r = 0; r < SIZE; r++) {
					if (r != row && !used[r * SIZE + col]) {
						candidates.add(r * SIZE + col);
					}
				}
			} else { // 偶数手目は横（行を共有）
				for (int c = 0; c < SIZE; c++) {
					if (c != col && !used[row * SIZE + c]) {
						candidates.add(row * SIZE + c);
					}
				}
			}
			// When the current line has no unused cell left, the path ends early instead of
			// revisiting a cell.
			if (candidates.isEmpty()) {
				break;
			}
			current = candidates.get(random.nextInt(candidates.size()));
			used[current] = true;
			path.add(current);
		}
		return path;
	}

	/** 入力された列が合法手列か（最上段から開始・重複なし・縦横交互） */
	public static boolean legal(List<Integer> picks, int buffer) {
		if (picks.isEmpty() || picks.size() > buffer) {
			return false;
		}
		// The first pick must be a top-row index from 0 to 4.
		if (picks.get(0) < 0 || picks.get(0) >= SIZE) {
			return false;
		}
		for (int i = 0; i < picks.size(); i++) {
			int cell = picks.get(i);
			// indexOf returns the first position, so a repeat is caught at its second position; in
			// [2, 7, 2], i=2 finds index 0.
			if (cell < 0 || cell >= CELLS || picks.indexOf(cell) != i) {
				return false;
			}
			if (i == 0) {
				continue;
			}
			int prev = picks.get(i - 1);
			boolean sameColumn = prev % SIZE == cell % SIZE;
			boolean sameRow = prev / SIZE == cell / SIZE;
			// Example [2, 17, 15]: at i=1, columns 2 and 2 match and rows 0 and 3 differ, so it
			// passes. At i=2, rows 3 and 3 match and columns 2 and 0 differ, so it passes.
			boolean ok = i % 2 == 1
				? sameColumn && !sameRow // 奇数手目は縦
				: sameRow && !sameColumn; // 偶数手目は横
			if (!ok) {
				return false;
			}
		}
		return true;
	}

	/** 入力列が合法で、ターゲットのペアを連続して含んでいるか。
	 *  バッファを使い切らずに終わっていてもペアを含めば成功。 */
	public static boolean matches(List<Integer> picks, List<String> grid, List<String> target, int buffer) {
		if (!legal(picks, buffer)) {
			return false;
		}
		// Only adjacent picks in target order count; the reversed pair does not match.
		for (int i = 0; i + 1 < picks.size(); i++) {
			if (grid.get(picks.get(i)).equals(target.get(0))
				&& grid.get(picks.get(i + 1)).equals(target.get(1))) {
				return true;
			}
		}
		return false;
	}

	/** いま選択可能なセルか（最初は最上段のみ、以降は縦横交互） */
	public static boolean canPick(List<Integer> picks, int cell) {
		if (picks.contains(cell)) {
			return false;
		}
		if (picks.isEmpty()) {
			return cell / SIZE == 0;
		}
		int last = picks.get(picks.size() - 1);
		// An odd pick count means the next index is odd, which is the same vertical rule legal
		// applies at i % 2 == 1. Buffer and grid bounds are not checked here.
		boolean vertical = picks.size() % 2 == 1; // 次の手が縦手か
		return vertical
			? last % SIZE == cell % SIZE && last / SIZE != cell / SIZE
			: last / SIZE == cell / SIZE && last % SIZE != cell % SIZE;
	}
}
