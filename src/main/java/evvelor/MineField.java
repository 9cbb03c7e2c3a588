/*
 * Holds the minesweeper board and its game rules. initNewMineField takes the dimensions from the
 * level, builds the Field grid, seeds a Random, drops the mines and counts neighbours. For CUSTOM
 * it keeps the values set earlier, for example by the dialog. touchField then handles each flag or
 * uncover action, cascading over zero-count fields and tracking score, mines left and the win or
 * loss state. As an Observable, it notifies observers whenever the seed, level or state is set
 * through its setters. The console methods print the board and play it through an input prompt.
 */
package evvelor;

import java.util.Observable;
import java.util.Random;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MineField extends Observable {
    /**
     * The logger is named after the class whose static initializer creates the exception, which is
     * this class.
     */
    private static final Logger LOG = LoggerFactory.getLogger(new Exception().fillInStackTrace().getStackTrace()[0].getClassName());
    private Level level;
    /**
     * Indexed [row][col] and rebuilt on every initNewMineField.
     */
    private Field[][] fields;
    private int rows, cols, mines;
    public static final int ROWS_MAX = 40;
    public static final int ROWS_MIN = 4;
    public static final int COLS_MAX = 60;
    public static final int COLS_MIN = 7;
    public static final int MINES_MAX = 999;
    public static final int MINES_MIN = 3;
    /**
     * touchField adds POINTS_TRAP, POINTS_FALSEFLAG and POINTS_FIELD to score, while
     * checkNeighboursOf adds 1 per cascaded field directly.
     */
    public static final int POINTS_TRAP = -10;
    public static final int POINTS_FLAG = 10;
    public static final int POINTS_FIELD = 1;
    public static final int POINTS_FALSEFLAG = -5;

    public enum Level {
        BEGINNER, INTERMEDIATE, HUGE, EXPERT, CHALLENGE, CUSTOM, ULTRA
    }

    public enum GameState {
        GAME_OVER, GAME_CONT, GAME_WON
    }

    public enum FlagState {
        FLAG, NONE
    }

    /**
     * minesLeft starts at mines and moves with each flag, so it goes negative when more flags than
     * mines are set.
     */
    private int minesLeft, trapped = 0, falseFlagged = 0, score = 0;
    private Random random;
    private Seed seed;
    /**
     * Counts uncovered non-mine fields; the game is won when it reaches rows*cols - mines.
     */
    private int nFieldsDiscovered;
    public static final int SEED_MAX = 1000000000;

    /**
     * Yields 0 to SEED_MAX - 2: Math.random() stays below 1, so the product stays under 999999999,
     * and the cast truncates it.
     */
    private static long getRandomSeed() {
        return (long) (Math.random() * (SEED_MAX - 1));
    }

    private GameState gameState = GameState.GAME_CONT;

    /**
     * Order matters: the level sets the dimensions before the array is built, the seed creates the
     * Random before mines drop, and mines must be placed before neighbours are counted. With
     * customSeed true, the board is built again from the current seed, which must have been set.
     */
    public void initNewMineField(boolean customSeed) {
        gameState = GameState.GAME_CONT;
        score = 0;
        nFieldsDiscovered = 0;
        initByLevel(this);
        // Must follow initByLevel so the array uses the new dimensions.
        fields = new Field[rows][cols];
        this.minesLeft = mines;
        fillField();
        // The same seed with the same dimensions and mine count gives the same Random sequence,
        // and so the same mine layout. With customSeed true the existing seed is read back, so
        // setSeed must have run before.
        setSeed(customSeed ? getSeed() : MineField.getRandomSeed());
        dropMines();
        setAllMineNeighbours();
        LOG.info("init new {}", this);
    }

    /**
     * Preset levels overwrite rows, columns and mines. CUSTOM falls to the default case and keeps
     * whatever was set before, e.g. by CustomMineFieldDialog.
     */
    private static void initByLevel(MineField mineField) {
        switch (mineField.getLevel()) {
        case BEGINNER:
            mineField.setRows(8);
            mineField.setCols(8);
            mineField.setMines(10);
            break;
        case INTERMEDIATE:
            mineField.setRows(16);
            mineField.setCols(16);
            mineField.setMines(40);
            break;
        case HUGE:
            mineField.setRows(30);
            mineField.setCols(40);
            mineField.setMines(200);
            break;
        case EXPERT:
            mineField.setRows(16);
            mineField.setCols(30);
            mineField.setMines(99);
            break;
        case CHALLENGE:
            mineField.setRows(24);
            mineField.setCols(40);
            mineField.setMines(200);
            break;
        case ULTRA:
            mineField.setRows(40);
            mineField.setCols(50);
            mineField.setMines(400);
            break;
        default:
            break;
        }
    }

    private void fillField() {
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                fields[row][col] = new Field(row, col);
            }
        }
    }

    @Override
    public void notifyObservers(Object arg) {
        this.setChanged();
        super.notifyObservers(arg);
    }

    private void dropMines() {
        // The retry budget is shared by all mines and never reset. Once rows*cols redraws onto
        // existing mines have happened in total, placement stops with an exception; for example, a
        // 10x10 board allows 100 redraws across the whole drop.
        int retry_counter = 0;
        int mines_dropped = 0;
        for (int i = 1; i <= mines; i++) {
            Coordinate coord = getRandomCoordinate();
            while (getField(coord).isMineField()) {
                coord = getRandomCoordinate();
                if (++retry_counter >= rows * cols) {

                    LOG.error("overflow  prevention: mine dropping limitations reached");
                    throw new IllegalStateException("overflow " + " prevention: mine dropping limitations reached");
                }
            }
            getField(coord).setMine();
            mines_dropped++;
        }
        LOG.debug("{} mines dropped", mines_dropped);
    }

    private Field getField(final Coordinate c) {
        // x is the row and y the column, matching getRandomCoordinate.
        return fields[c.x][c.y];
    }

    private Coordinate getRandomCoordinate() {
        return new Coordinate(random.nextInt(rows), random.nextInt(cols));
    }

    /**
     * Counts mines in the 3x3 block around each non-mine field; the field itself adds nothing
     * because it is not a mine. Indexes off the board throw and are ignored, so a corner field
     * counts only its three real neighbours.
     */
    private void setAllMineNeighbours() {
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                int mineNeighbours = 0;
                Field field = fields[row][col];
                if (!field.isMineField()) {
                    for (int rr = row - 1; rr <= row + 1; rr++) {
                        for (int cc = col - 1; cc <= col + 1; cc++) {
                            try {
                                if (fields[rr][cc].isMineField()) {
                                    mineNeighbours++;
                                }
                            } catch (ArrayIndexOutOfBoundsException e) {
                                // Don't do anything when out of bounds
                            }
                        }
                    }
                    field.setMineNeighbours(mineNeighbours);
                }
            }
        }
    }

    /**
     * Flood fill: uncovers each covered, unflagged, non-mine field in the 3x3 block and recurses
     * from those with count 0. Recursion ends because uncovered fields fail the covered test, so
     * no field is uncovered twice; the caller's own field is already uncovered and skipped.
     */
    private void checkNeighboursOf(final int row, final int col) {
        for (int i = row - 1; i <= row + 1; i++) {
            for (int j = col - 1; j <= col + 1; j++) {
                try {
                    Field field = fields[i][j];
                    boolean coveredNoMineNoFlag = field.isCovered() && !field.isMineField() && !field.isFlagged();
                    if (coveredNoMineNoFlag) {
                        nFieldsDiscovered++;
                        score++;
                        field.discover();
                        if (field.getMineNeighbours() == 0)
                            this.checkNeighboursOf(i, j);
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    // Don't do anything when out of bounds
                }
            }
        }
    }

    /**
     * Picks one of five cases in order: toggle a flag on a covered field; ignore any other touch
     * of a flagged field; lose on a covered mine; ignore an uncovered field; otherwise uncover,
     * cascade from a zero count and check for a win. The result is stored as the game state
     * without notifying observers.
     */
    public GameState touchField(final Field field, final FlagState flagState) {
        LOG.info("Touched Field: (" + field.row + "," + field.col + ") + state: " + flagState);

        // Only flagging changes score and falseFlagged; unflagging only restores minesLeft.
        if (field.isCovered() && flagState == FlagState.FLAG) {
            if (field.setFlag()) {
                boolean _falseFlagged = field.isFalseFlagged();
                LOG.debug("Field false flagged: " + _falseFlagged);
                if (_falseFlagged) {
                    falseFlagged++;
                    score += POINTS_FALSEFLAG;
                }
                minesLeft--;
            } else
                minesLeft++;
            // Flagging uncovers nothing, so this only matches if the board was already cleared.
            if (nFieldsDiscovered == (rows * cols) - mines) {
                LOG.info("Game Won!");
                return gameState = GameState.GAME_WON;
            }
            return gameState = GameState.GAME_CONT;
        } else if (field.isFlagged()) {
            return gameState = GameState.GAME_CONT;
        } else if (field.isMineField() && field.isCovered() && !field.isFlagged()) {
            LOG.info("You stepped on a mine (" + field.row + "," + field.col + ") !");
            LOG.info("GAME OVER,  " + field.isFlagged());
            // The trap mark lets FieldPresenter paint this mine red; the mine is also uncovered
            // and counted as one fewer left.
            field.setTrapped(true);
            minesLeft--;
            trapped++;
            score += POINTS_TRAP;
            field.discover();
            return gameState = GameState.GAME_OVER;
        } else if (!field.isCovered()) {
            LOG.info("Field (" + field.row + "," + field.col + ") was already cleared");
            return gameState = GameState.GAME_CONT;
        } else {
            field.discover();
            nFieldsDiscovered++;
            score += POINTS_FIELD;
            if (field.getMineNeighbours() == 0)
                this.checkNeighboursOf(field.row, field.col);

            LOG.info("Field (" + field.row + "," + field.col + ") is clear!");

            // Example: an 8x8 board with 10 mines is won after 54 fields are uncovered, cascades
            // included.
            if (nFieldsDiscovered == (rows * cols) - mines) {
                LOG.info("Game Won!");
                return gameState = GameState.GAME_WON;
            }
            return gameState = GameState.GAME_CONT;
        }

    }

    /**
     * Indexes are not checked: values off the board throw ArrayIndexOutOfBoundsException, which
     * startConsoleGame catches.
     */
    public GameState touchField(final int row, final int col, final FlagState flagState) {
        return touchField(fields[row][col], flagState);
    }

    /**
     * Uncovers every field without changing score, counters or game state.
     */
    public void discoverAll() {
        for (Field[] field_rows : fields) {
            for (Field field : field_rows) {
                if (field.isCovered())
                    field.discover();
            }
        }
    }

    /**
     * Finds a field that is not a mine field.
     */
    public void findEasyStart() {
        // counter includes the first draw, and the search gives up after rows*cols draws that all
        // hit mines. The field found is then touched normally, so a zero count opens a region and
        // the win check runs.
        int counter = 1;
        Coordinate coord = getRandomCoordinate();
        while (getField(coord).isMineField()) {
            coord = getRandomCoordinate();
            counter++;
            if (counter > rows * cols) {
                throw new IllegalStateException("could not find easy start after " + counter + " random attempts");
            }
        }
        LOG.debug("found easy start after {} random attempt(s)", counter);
        touchField(coord.x, coord.y, FlagState.NONE);
    }

    /**
     * Prints a column header, then each Field's toString for every cell, mines included.
     */
    private void showMines() {

        System.out.print(" ");
        // Prints just the x-axis
        for (int k = 0; k < cols; k++)
            System.out.print(" " + k);
        System.out.println();

        // Prints just the '-----------'
        System.out.print("  ");
        for (int k = 0; k < 2 * cols - 1; k++)
            System.out.print("-");
        System.out.println();

        // Prints the data in the field
        for (int i = 0; i < rows; i++) {
            System.out.print(i + "|");
            for (int j = 0; j < cols; j++) {

                System.out.print(fields[i][j] + " ");

            }
            System.out.println();
        }
    }

    /**
     * Prints every field regardless of cover: its count when positive, a blank for 0, and the
     * Field's toString for a mine, whose count is -1.
     */
    public void showNeighbours() {
        System.out.print(" ");
        // Prints just the x-axis
        for (int k = 0; k < cols; k++)
            System.out.print(" " + k);
        System.out.println();

        // Prints just the '-----------'
        System.out.print("  ");
        for (int k = 0; k < 2 * cols - 1; k++)
            System.out.print("-");
        System.out.println();

        // Prints the data in the field
        for (int i = 0; i < rows; i++) {
            System.out.print(i + "|");
            for (int j = 0; j < cols; j++) {
                if (fields[i][j].getMineNeighbours() > 0) {
                    System.out.print(fields[i][j].getMineNeighbours() + " ");
                } else if (fields[i][j].getMineNeighbours() == 0) {
                    System.out.print("  ");

                } else {

                    System.out.print(fields[i][j] + " ");

                }

            }
            System.out.println();
        }
    }

    /**
     * After a loss the whole board is shown through showNeighbours. Otherwise covered fields print
     * as '.' and uncovered ones as their count or a blank.
     */
    public void showGame() {
        if (gameState == GameState.GAME_OVER)
            showNeighbours();
        else {
            System.out.print(" ");
            // Prints just the x-axis
            for (int k = 0; k < cols; k++)
                System.out.print(" " + k);
            System.out.println();

            // Prints just the '-----------'
            System.out.print("  ");
            for (int k = 0; k < 2 * cols - 1; k++)
                System.out.print("-");
            System.out.println();

            // Prints the data in the field
            for (int i = 0; i < rows; i++) {
                System.out.print(i + "|");
                for (int j = 0; j < cols; j++) {
                    if ((fields[i][j].getMineNeighbours() > 0) & !fields[i][j].isCovered()) {
                        System.out.print(fields[i][j].getMineNeighbours() + " ");
                    } else if (((fields[i][j].getMineNeighbours() == 0) & !fields[i][j].isCovered())) {
                        System.out.print("  ");

                    } else {

                        System.out.print(". ");

                    }

                }
                System.out.println();
            }
        }
    }

    public void startConsoleGame() {
        LOG.info("A Console Game was Started.");
        // Reads "row,col" each round until the game is won or lost, or the input is cancelled, then
        // the process exits. Input that names no field is asked for again.
        while ((gameState != GameState.GAME_WON) & (gameState != GameState.GAME_OVER)) {
            showGame();
            String in = JOptionPane.showInputDialog("Eingabe: Zeile,Spale");
            if (in == null)
                break;
            in = in.replaceAll(" ", "");
            String[] args = in.split(",");
            try {
                // The first number is the row and the second the column.
                int m = Integer.parseInt(args[0]);
                int n = Integer.parseInt(args[1]);
                touchField(m, n, FlagState.NONE);
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                // Don't do anything, the next round asks again
            }
        }
        showNeighbours();
        // Ends the whole JVM after printing the full board.
        System.exit(0);
    }

    /**
     * Returns the live array, so changes made by callers affect this board.
     */
    public Field[][] getFields() {
        return fields;
    }

    public int getRows() {
        return rows;
    }

    public int getCols() {
        return cols;
    }

    /**
     * seed is null until the first setSeed, so this must not be called before it.
     */
    public long getSeed() {
        return seed.value;
    }

    /**
     * Replacing the Random makes the next mine drop start a fresh sequence for this seed;
     * observers receive the Seed object.
     */
    public void setSeed(final long value) {
        seed = new Seed(value);
        random = new Random(value);
        notifyObservers(seed);
    }

    /**
     * Values are stored as given; CustomMineFieldDialog enforces the limits before it calls these
     * setters.
     */
    public void setMines(final int mines) {
        this.mines = mines;
    }

    public void setRows(final int rows) {
        this.rows = rows;
    }

    public void setCols(final int cols) {
        this.cols = cols;
    }

    public void setDimension(final int rows, final int cols) {

        this.setRows(rows);
        this.setCols(cols);
    }

    public int getMines() {
        return mines;
    }

    public int getMinesLeft() {
        return minesLeft;
    }

    public int getScore() {
        return score;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [Level: " + level + ", Field: " + rows + "x" + cols + ", Mines: " + mines + ", Seed: " + seed + "]";
    }

    public Level getLevel() {
        return level;
    }

    /**
     * Observers receive the Level; the dimensions change only at the next initNewMineField.
     */
    public void setLevel(final Level level) {
        this.level = level;
        notifyObservers(level);
    }

    public GameState getState() {
        return gameState;
    }

    /**
     * Unlike touchField, this notifies observers with the new state.
     */
    public void setState(final GameState state) {
        gameState = state;
        notifyObservers(state);
    }

    /**
     * Half the cells, rounded down, capped at MINES_MAX. Examples: 8x8 gives 32, 4x7 gives 14, and
     * 40x60 gives 1200, which is capped at 999.
     */
    public static int calcMaxMines(final int rows, final int cols) {
        int calculated = rows * cols / 2;
        return calculated < MINES_MAX ? calculated : MINES_MAX;
    }

    public class Seed {
        public final long value;

        public Seed(long value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return Long.toString(this.value);
        }
    }

    public class Coordinate {
        /**
         * x is the row index and y the column index.
         */
        public final int x, y;

        public Coordinate(final int x, final int y) {
            this.x = x;
            this.y = y;
        }

        @Override
        public String toString() {
            return "[" + x + "," + y + "]";
        }
    }

    /**
     * tests field logic
     * 
     * @param args
     */
    public static void main(final String[] args) {
        // Builds a custom 10x10 board with 5 mines from a random seed, prints it three ways and
        // touches two fields. It then hands over to the console game, which exits the JVM.
        MineField test1 = new MineField();
        test1.setLevel(Level.CUSTOM);
        test1.setDimension(10, 10);
        test1.setMines(5);
        test1.initNewMineField(false);
        System.out.println(test1.toString());
        test1.showMines();
        test1.showNeighbours();
        test1.showGame();
        test1.touchField(1, 3, FlagState.NONE);
        test1.showGame();
        test1.touchField(3, 3, FlagState.NONE);
        test1.showGame();
        test1.startConsoleGame();
    }
}
