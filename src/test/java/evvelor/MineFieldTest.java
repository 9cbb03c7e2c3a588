/*
 * Checks the mine field model directly and through its console entry point. The first test
 * rebuilds a seeded expert board and checks each neighbour count against the real mines around it.
 * The second flags every mine on a small custom board and then uncovers every other covered field,
 * expecting a win only from the last touch. The third runs the class's main in a child JVM and
 * reads its output up to the line that starts the console game.
 */
package evvelor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class MineFieldTest {

    @Test
    void minesAndNeighbourCountsFollowTheSeedOnANonSquareBoard() {
        MineField mineField = new MineField();
        mineField.setLevel(MineField.Level.EXPERT);
        // A fixed seed makes the mine layout repeat, so the counts below are checked against the
        // same board on every run; level and seed are set before initNewMineField builds it.
        mineField.setSeed(4711);
        mineField.initNewMineField(true);
        Field[][] fields = mineField.getFields();
        assertEquals(16, fields.length);
        assertEquals(30, fields[0].length);
        int mines = 0;
        for (Field[] row : fields) {
            for (Field field : row) {
                if (field.isMineField()) {
                    mines++;
                    continue;
                }
                int around = 0;
                // The 3x3 window is clamped to rows 0..15 and columns 0..29, so edge fields count
                // only neighbours that exist: corner (0,0) scans just (0,0), (0,1), (1,0) and
                // (1,1). The field itself is inside the window but holds no mine here, so it adds
                // nothing.
                for (int r = Math.max(0, field.row - 1); r <= Math.min(15, field.row + 1); r++) {
                    for (int c = Math.max(0, field.col - 1); c <= Math.min(29, field.col + 1); c++) {
                        around += fields[r][c].isMineField() ? 1 : 0;
                    }
                }
                assertEquals(around, field.getMineNeighbours(), field.toString());
            }
        }
        assertEquals(99, mines);
    }

    @Test
    void aFlaggedMineCannotBeSteppedOnAndWinningNeedsEveryFieldWithoutMine() {
        MineField mineField = new MineField();
        mineField.setLevel(MineField.Level.CUSTOM);
        mineField.setDimension(4, 7);
        mineField.setMines(MineField.MINES_MIN);
        mineField.setSeed(12);
        mineField.initNewMineField(true);
        for (Field[] row : mineField.getFields()) {
            for (Field field : row) {
                if (field.isMineField()) {
                    assertEquals(MineField.GameState.GAME_CONT, mineField.touchField(field, MineField.FlagState.FLAG));
                    // Touching the flagged mine without a flag must still report GAME_CONT and
                    // leave it covered, so a flag protects the mine from being uncovered.
                    assertEquals(MineField.GameState.GAME_CONT, mineField.touchField(field, MineField.FlagState.NONE));
                    assertTrue(field.isCovered());
                }
            }
        }
        assertEquals(0, mineField.getMinesLeft());
        MineField.GameState state = MineField.GameState.GAME_CONT;
        for (Field[] row : mineField.getFields()) {
            for (Field field : row) {
                if (field.isCovered() && !field.isMineField()) {
                    // Checks the state from the previous touch first, so only the very last touch
                    // may return GAME_WON. Fields already uncovered by an earlier touch are
                    // skipped through isCovered.
                    assertEquals(MineField.GameState.GAME_CONT, state);
                    state = mineField.touchField(field, MineField.FlagState.NONE);
                }
            }
        }
        assertEquals(MineField.GameState.GAME_WON, state);
    }

    /** The console game as its main runs it, as far as its input box; a lost start ends it at once. */
    @Test
    void consoleGamePrintsItsBoardAndAsksForAField() throws Exception {
        // Starts the same Java and class path with evvelor.MineField as main. Error output is
        // merged, so a stack trace also shows up in the collected text.
        Process game = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
                "evvelor.MineField").redirectErrorStream(true).start();
        StringBuilder out = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(game.getInputStream()))) {
            for (String line = reader.readLine(); line != null && !line.contains("A Console Game was Started."); line = reader.readLine()) {
                out.append(line).append('\n');
            }
        } finally {
            // The exit value is checked only if the game ends within 2 seconds. A game still
            // waiting at its input box is killed by destroy.
            if (game.waitFor(2, TimeUnit.SECONDS)) {
                assertEquals(0, game.exitValue(), out.toString());
            }
            game.destroy();
        }
        assertTrue(out.toString().contains("MineField [Level: CUSTOM, Field: 10x10, Mines: 5, Seed: "), out.toString());
        // The reluctant .*? takes the row and column nearest to each mine=true. distinct removes
        // fields printed more than once, so the count must match the 5 mines in the header.
        Matcher mine = Pattern.compile("mine=true.*?row=(\\d+), col=(\\d+)").matcher(out);
        assertEquals(5, mine.results().map(m -> m.group(1) + "," + m.group(2)).distinct().count(), out.toString());
        assertTrue(out.toString().contains("Touched Field: (3,3)"), out.toString());
        assertTrue(out.toString().contains("9|. "), out.toString());
    }
}
