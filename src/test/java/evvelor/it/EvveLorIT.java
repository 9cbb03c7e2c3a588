/*
 * Plays the real Swing window that EvveLor.main opens and finds it as the displayable EvveLor
 * frame. Each test clicks menu items, the face button and field presenters, then reads back the
 * title, labels, counters and dialogs. Every Swing read or write goes through onEdt, which runs a
 * task on the event thread and waits for it. Clicks are posted with invokeLater and followed by an
 * empty onEdt round, so a modal dialog the click opens does not hold up the test thread. Parts of
 * the frame are found by layout place and child index, and every test ends by clicking Exit.
 */
package evvelor.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import evvelor.EvveLor;
import evvelor.Field;
import evvelor.FieldPresenter;
import evvelor.Messages;
import evvelor.MineField;

/**
 * Plays the jobs of the game window through the frame that EvveLor.main opens, under a display. It
 * lies outside the package evvelor, so that the package comes from the jar with its manifest.
 */
class EvveLorIT {
    private EvveLor frame;

    @BeforeEach
    void start() throws Exception {
        EvveLor.main(new String[0]);
        // Only a displayable frame is taken, so frames closed by Exit in earlier tests are
        // skipped.
        frame = onEdt(() -> (EvveLor) Arrays.stream(Frame.getFrames()).filter(f -> f instanceof EvveLor && f.isDisplayable()).findFirst().get());
    }

    @AfterEach
    void exit() throws Exception {
        click("EvveLor.Exit");
    }

    @Test
    void startsBeginnerBoardWithReadableCounters() throws Exception {
        assertTrue(frame.getTitle().matches("EvveLor \\(Game \\d+\\)"), frame.getTitle());
        assertEquals(64, fields().size());
        // The default board has 64 fields and 10 mines, and its mines counter is padded to three
        // digits.
        assertEquals("010", counter(0).getText());
        assertEquals("Score: " + uncovered().size(), status().getText());
        for (JLabel counter : new JLabel[] { counter(0), counter(4) }) {
            // The usable room is the label width minus its left and right insets. The widest
            // three-digit text "000" must fit there in the label's own font.
            int room = counter.getWidth() - counter.getInsets().left - counter.getInsets().right;
            assertTrue(counter.getFontMetrics(counter.getFont()).stringWidth("000") <= room, counter.getFont() + " in " + room);
        }
    }

    @Test
    void uncoverShowsANumberOrFloodsABlank() throws Exception {
        // Seed 4711 gives a fixed layout, so a covered field with a count and a covered blank are
        // sure to exist.
        choose("4711");
        FieldPresenter number = first(f -> f.isCovered() && f.getMineNeighbours() > 0);
        int before = uncovered().size();
        touch(number, MouseEvent.BUTTON1);
        assertEquals(before + 1, uncovered().size());
        assertEquals(Integer.toString(number.getField().getMineNeighbours()), number.getText());

        FieldPresenter blank = first(f -> f.isCovered() && f.getMineNeighbours() == 0);
        touch(blank, MouseEvent.BUTTON1);
        // Touching a blank must uncover the blank and all of its up to eight neighbours, as the
        // row and column distance of at most 1 selects.
        for (FieldPresenter p : fields()) {
            if (Math.abs(p.getField().row - blank.getField().row) <= 1 && Math.abs(p.getField().col - blank.getField().col) <= 1) {
                assertFalse(p.getField().isCovered(), p.toString());
            }
        }
        assertEquals("Score: " + uncovered().size(), status().getText());
    }

    @Test
    void flagsCountDownTheMinesAndCostOnlyOnAFieldWithoutMine() throws Exception {
        FieldPresenter safe = first(f -> f.isCovered() && !f.isMineField());
        int score = score();
        // A right click sets a flag on a field without a mine: the counter drops from 010 to 009
        // and the score changes by POINTS_FALSEFLAG.
        touch(safe, MouseEvent.BUTTON3);
        assertEquals("009", counter(0).getText());
        assertEquals(score + MineField.POINTS_FALSEFLAG, score());
        // A second right click takes the flag off. The counter returns to 010, the field stays
        // covered and the score keeps its penalty, as the later check shows.
        touch(safe, MouseEvent.BUTTON3);
        assertEquals("010", counter(0).getText());
        assertTrue(safe.getField().isCovered());

        // Flagging a real mine lowers the counter again but adds no second penalty to the score.
        touch(first(Field::isMineField), MouseEvent.BUTTON3);
        assertEquals("009", counter(0).getText());
        assertEquals(score + MineField.POINTS_FALSEFLAG, score());
    }

    @Test
    void steppingOnAMineEndsTheGame() throws Exception {
        choose("4711");
        FieldPresenter falseFlag = first(f -> f.isCovered() && f.getMineNeighbours() == 0);
        // This field is flagged, so when the game is lost it must show the false-flag image.
        touch(falseFlag, MouseEvent.BUTTON3);
        FieldPresenter mine = first(Field::isMineField);
        touch(mine, MouseEvent.BUTTON1);
        JOptionPane lost = pane();
        assertEquals(JOptionPane.ERROR_MESSAGE, lost.getMessageType());
        close(lost);
        assertEquals(Color.RED, mine.getBackground());
        assertTrue(((ImageIcon) falseFlag.getIcon()).getDescription().endsWith("img/false.gif"));
        assertEquals(fields().size(), uncovered().size());
        for (FieldPresenter p : fields()) {
            // When the game is over, the frame no longer listens to any field, so further clicks
            // do nothing.
            assertFalse(Arrays.asList(p.getMouseListeners()).contains(frame));
        }
        String time = counter(4).getText();
        // The seconds counter must stay the same across a 1.5 second wait, so the timer has
        // stopped.
        Thread.sleep(1500);
        assertEquals(time, counter(4).getText());
    }

    @Test
    void winningTellsTheSecondsInTheRightNumber() throws Exception {
        for (String wait : new String[] { "000", "001" }) {
            click(newButton());
            // Waits for the seconds counter to show 000 and then 001 on the two rounds, so both a
            // plural and a singular message are likely. The check below works for any number:
            // "second" only when it is 1.
            while (!counter(4).getText().equals(wait)) {
                Thread.sleep(20);
            }
            // Uncovers every field without a mine, which wins the game.
            touchAll(f -> !f.isMineField());
            JOptionPane won = pane();
            Matcher m = Pattern.compile("You won in (\\d+) (seconds?)!").matcher((String) won.getMessage());
            close(won);
            assertTrue(m.matches(), (String) won.getMessage());
            assertEquals(m.group(1).equals("1") ? "second" : "seconds", m.group(2));
            assertEquals(fields().size(), uncovered().size());
        }
    }

    @Test
    void newGameComesFromTheFaceButtonAndTheMenu() throws Exception {
        String title = frame.getTitle();
        click(newButton());
        assertNotEquals(title, frame.getTitle());
        title = frame.getTitle();
        click("EvveLor.New");
        assertNotEquals(title, frame.getTitle());
    }

    @Test
    void eachLevelStartsItsBoard() throws Exception {
        // Each row holds a menu key, rows, columns and the mines counter text. Beginner comes last
        // so the board ends on the default level.
        Object[][] levels = { { "EvveLor.Intermediate", 16, 16, "040" }, { "EvveLor.Huge", 30, 40, "200" }, { "EvveLor.Expert", 16, 30, "099" },
                { "EvveLor.Challenge", 24, 40, "200" }, { "EvveLor.Ultra", 40, 50, "400" }, { "EvveLor.Beginner", 8, 8, "010" } };
        for (Object[] level : levels) {
            click((String) level[0]);
            assertEquals(level[1], grid().getRows());
            assertEquals(level[2], grid().getColumns());
            assertEquals((int) level[1] * (int) level[2], fields().size());
            assertEquals(level[3], counter(0).getText());
        }
    }

    @Test
    void customLevelClampsItsValuesAndCancelStartsNothing() throws Exception {
        click("EvveLor.Custom");
        Container form = (Container) dialog().getContentPane().getComponent(0);
        // The spinners sit at indices 1, 3 and 5 of the form, and the two buttons at 6 and 7.
        JSpinner rows = (JSpinner) form.getComponent(1);
        JSpinner cols = (JSpinner) form.getComponent(3);
        JSpinner mines = (JSpinner) form.getComponent(5);
        onEdt(() -> {
            rows.setValue(50);
            cols.setValue(3);
            mines.setValue(5000);
            return null;
        });
        // Values out of range are clamped: rows 50 to 40, columns 3 to 7, and mines 5000 to 140,
        // which is half of the 280 fields of a 40x7 board.
        assertEquals(List.of(40, 7, 140), List.of(rows.getValue(), cols.getValue(), mines.getValue()));
        click((JButton) form.getComponent(6));
        assertEquals(40 * 7, fields().size());
        assertEquals("140", counter(0).getText());

        String title = frame.getTitle();
        click("EvveLor.Custom");
        // The button at index 7 must close the form without starting a game, so the title stays
        // the same.
        click((JButton) ((Container) dialog().getContentPane().getComponent(0)).getComponent(7));
        assertEquals(title, frame.getTitle());
    }

    @Test
    void chooseGameStartsTheBoardOfASeedAndRefusesOthers() throws Exception {
        // A negative seed starts the same board as its positive value: the title shows 4711 and
        // the mine list matches a later choice of 4711.
        choose("-4711");
        assertEquals("EvveLor (Game 4711)", frame.getTitle());
        List<FieldPresenter> mines = mines();
        click(newButton());
        choose("4711");
        assertEquals(mines.toString(), mines().toString());

        // Text that is not a number and a number the game refuses both bring up an error dialog
        // and leave the current game untouched.
        for (String wrong : new String[] { "abc", "1000000000" }) {
            choose(wrong);
            JOptionPane error = pane();
            assertEquals(JOptionPane.ERROR_MESSAGE, error.getMessageType());
            close(error);
            assertEquals("EvveLor (Game 4711)", frame.getTitle());
        }
    }

    @Test
    void restartPlaysTheSameBoardAgain() throws Exception {
        String title = frame.getTitle();
        String mines = mines().toString();
        // The fields uncovered at the start are recorded as well, so a restart must also repeat
        // its first uncovered field.
        String start = uncovered().toString();
        click("EvveLor.Restart");
        assertEquals(title, frame.getTitle());
        assertEquals(mines, mines().toString());
        assertEquals(start, uncovered().toString());
    }

    @Test
    void solveRevealsEveryFieldAndEndsTheGame() throws Exception {
        click("EvveLor.Solve");
        assertEquals(fields().size(), uncovered().size());
        for (FieldPresenter p : fields()) {
            assertFalse(Arrays.asList(p.getMouseListeners()).contains(frame));
        }
    }

    @Test
    void easyStartUncoversAFieldWithoutMineUntilTurnedOff() throws Exception {
        assertFalse(uncovered().isEmpty());
        // By default a new game starts with at least one field already uncovered, and none of them
        // is a mine. Clicking Easy_Start turns this off, so the next game starts with every field
        // covered.
        assertTrue(uncovered().stream().noneMatch(p -> p.getField().isMineField()));
        click("EvveLor.Easy_Start");
        click(newButton());
        assertTrue(uncovered().isEmpty());
    }

    @Test
    void showScoreHidesAndShowsTheStatusLine() throws Exception {
        click("EvveLor.Show_Score");
        assertFalse(status().isVisible());
        click("EvveLor.Show_Score");
        assertTrue(status().isVisible());
    }

    @Test
    void invulnerabilityOutlivesMinesUntilNoneIsLeft() throws Exception {
        // Invulnerability shows a different face icon. Touching a mine then brings no dialog and
        // play goes on, until touching the last mine ends the game with an error message and the
        // counter at 000.
        Icon face = newButton().getIcon();
        click("EvveLor.Invulnerability");
        assertNotEquals(face, newButton().getIcon());

        touch(first(Field::isMineField), MouseEvent.BUTTON1);
        assertNull(showingDialog());
        touch(first(f -> f.isCovered() && !f.isMineField()), MouseEvent.BUTTON1);
        assertNull(showingDialog());
        touchAll(Field::isMineField);
        JOptionPane end = pane();
        assertEquals(JOptionPane.ERROR_MESSAGE, end.getMessageType());
        close(end);
        assertEquals("000", counter(0).getText());
    }

    @Test
    void viewSizeTakesEffectFromTheNextGame() throws Exception {
        // A new view size applies only after a new game. The preferred width of a field is 14, 30
        // and 18 pixels for the three sizes.
        Object[][] sizes = { { "EvveLor.Small", 14 }, { "EvveLor.Large", 30 }, { "EvveLor.Normal", 18 } };
        for (Object[] size : sizes) {
            click((String) size[0]);
            click(newButton());
            assertEquals(size[1], fields().get(0).getPreferredSize().width);
        }
    }

    @Test
    void aboutShowsVersionAuthorLicenseHomeAndTheJarsVersion() throws Exception {
        click("EvveLor.About");
        JOptionPane about = pane();
        String[] lines = ((String) about.getMessage()).split("\n");
        close(about);
        // The first four lines are "Name: value" pairs. The fifth must be a three-part dotted
        // version, which the game reads from the jar.
        assertEquals(List.of("Version", "Author", "License", "Home"), Arrays.stream(lines).limit(4).map(l -> l.split(":")[0]).collect(Collectors.toList()));
        assertTrue(lines[4].matches("\\d+\\.\\d+\\.\\d+"), lines[4]);
    }

    @Test
    void exitClosesTheWindowAndStopsTheTimer() throws Exception {
        click("EvveLor.Exit");
        assertFalse(frame.isDisplayable());
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Every thread of the game's Timer class gets up to 3 seconds to end after Exit and
            // must not be alive afterwards.
            if (thread.getClass().getName().equals("evvelor.EvveLor$Timer")) {
                thread.join(3000);
                assertFalse(thread.isAlive());
            }
        }
    }

    /**
     * invokeAndWait runs the task on the event thread and blocks until it ends. get then returns
     * its result or throws its failure wrapped in an ExecutionException. This must not be called
     * from the event thread, where invokeAndWait throws an Error.
     */
    private static <T> T onEdt(final Callable<T> task) throws Exception {
        FutureTask<T> future = new FutureTask<>(task);
        SwingUtilities.invokeAndWait(future);
        return future.get();
    }

    /** Clicks later on the event thread, then waits until the click or the dialog it opens is handled. */
    private static void click(final AbstractButton button) throws Exception {
        // doClick(0) presses and releases without holding the button down. It is posted with
        // invokeLater because a modal dialog opened by the click would keep invokeAndWait waiting
        // until the dialog closed.
        SwingUtilities.invokeLater(() -> button.doClick(0));
        onEdt(() -> null);
    }

    private void click(final String key) throws Exception {
        click(item(key));
    }

    private JMenuItem item(final String key) {
        // Looks up items by the text from the same bundle the menus use, so the search does not
        // depend on the language.
        return find(frame.getJMenuBar(), Messages.getString(key));
    }

    /**
     * Searches the menu tree depth first and returns the first item with that text, which can also
     * be a menu. It returns null if no item has that text.
     */
    private static JMenuItem find(final MenuElement menu, final String text) {
        for (MenuElement element : menu.getSubElements()) {
            if (element instanceof JMenuItem && ((JMenuItem) element).getText().equals(text)) {
                return (JMenuItem) element;
            }
            JMenuItem found = find(element, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Opens the Choose dialog, enters the text and confirms it with OK.
     */
    private void choose(final String input) throws Exception {
        click("EvveLor.Choose");
        JOptionPane pane = pane();
        onEdt(() -> {
            pane.setInputValue(input);
            return null;
        });
        close(pane);
    }

    private static void close(final JOptionPane pane) throws Exception {
        onEdt(() -> {
            // Setting a value on the pane closes its dialog. The second empty round lets the
            // events that follow the closing run before the test goes on.
            pane.setValue(JOptionPane.OK_OPTION);
            return null;
        });
        onEdt(() -> null);
    }

    private static JDialog showingDialog() throws Exception {
        return onEdt(() -> (JDialog) Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing()).findFirst().orElse(null));
    }

    private static JDialog dialog() throws Exception {
        // Polls up to 100 times, every 100 ms, so a dialog has about 10 seconds to show.
        for (int i = 0; i < 100; i++) {
            JDialog dialog = showingDialog();
            if (dialog != null) {
                return dialog;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog shows");
    }

    private static JOptionPane pane() throws Exception {
        // Expects a dialog built by JOptionPane, whose pane is the first child of the content
        // pane.
        return (JOptionPane) dialog().getContentPane().getComponent(0);
    }

    private void touch(final FieldPresenter presenter, final int button) throws Exception {
        // Matches the field by identity, so only the presenter's own field is touched.
        touchAll(f -> f == presenter.getField(), button);
    }

    private void touchAll(final Predicate<Field> which) throws Exception {
        touchAll(which, MouseEvent.BUTTON1);
    }

    /** Clicks, one after the other, every covered field that the test picks, as a player would. */
    private void touchAll(final Predicate<Field> which, final int button) throws Exception {
        // All matching fields get press, release and click events at (5,5) in one task on the
        // event thread, in board order. isCovered is read at each step, so fields uncovered by an
        // earlier touch in the same run are skipped. If a touch opens a modal dialog, the loop
        // waits inside that touch until the test closes the dialog.
        List<FieldPresenter> fields = fields();
        SwingUtilities.invokeLater(() -> {
            for (FieldPresenter p : fields) {
                if (p.getField().isCovered() && which.test(p.getField())) {
                    for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED }) {
                        p.dispatchEvent(new MouseEvent(p, id, System.currentTimeMillis(), 0, 5, 5, 1, false, button));
                    }
                }
            }
        });
        onEdt(() -> null);
    }

    /** The part of the frame at that place of its BorderLayout. */
    private Container part(final String place) throws Exception {
        // The top bar, board and status line are found by their place in the frame's BorderLayout.
        return onEdt(() -> (Container) ((BorderLayout) frame.getContentPane().getLayout()).getLayoutComponent(place));
    }

    private Container board() throws Exception {
        return part(BorderLayout.CENTER);
    }

    private GridLayout grid() throws Exception {
        return (GridLayout) board().getLayout();
    }

    private List<FieldPresenter> fields() throws Exception {
        Container board = board();
        // Every child of the board is taken as a FieldPresenter, in grid order.
        return onEdt(() -> Arrays.stream(board.getComponents()).map(c -> (FieldPresenter) c).collect(Collectors.toList()));
    }

    private FieldPresenter first(final Predicate<Field> which) throws Exception {
        return fields().stream().filter(p -> which.test(p.getField())).findFirst().get();
    }

    private List<FieldPresenter> uncovered() throws Exception {
        return fields().stream().filter(p -> !p.getField().isCovered()).collect(Collectors.toList());
    }

    private List<FieldPresenter> mines() throws Exception {
        return fields().stream().filter(p -> p.getField().isMineField()).collect(Collectors.toList());
    }

    private Container top() throws Exception {
        return part(BorderLayout.NORTH);
    }

    /** 0 is the mines counter, 4 the seconds counter. */
    private JLabel counter(final int index) throws Exception {
        return (JLabel) top().getComponent(index);
    }

    private JButton newButton() throws Exception {
        // The face button that starts a new game is the third child of the top bar.
        return (JButton) top().getComponent(2);
    }

    private JLabel status() throws Exception {
        return (JLabel) part(BorderLayout.SOUTH);
    }

    private int score() throws Exception {
        // The status label reads "Score: n", so removing the prefix leaves the number.
        return Integer.parseInt(status().getText().replace("Score: ", ""));
    }
}
