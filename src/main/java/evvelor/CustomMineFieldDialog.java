/*
 * Lets the user pick rows, columns and a mine count for a custom board, and writes them into the
 * given MineField when OK is pressed. The spinners start from the mine field's current values.
 * Every spinner change goes through stateChanged, which clamps rows and columns to MineField's
 * limits and then clamps the mine count to the limit derived from the current rows and columns.
 * The dialog is modal, so showing it blocks the caller until OK hides it or Cancel disposes it.
 * Afterwards getState tells whether the values were applied.
 */
package evvelor;

import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles input form for choosing a custom mine field.
 */
public class CustomMineFieldDialog extends JDialog implements ActionListener, ChangeListener {
    /**
     * The logger is named after the class whose static initializer creates the exception, which is
     * this class.
     */
    private static final Logger LOG = LoggerFactory.getLogger(new Exception().fillInStackTrace().getStackTrace()[0].getClassName());
    private final JPanel panel = new JPanel();
    private final GridLayout gridLayout = new GridLayout(4, 2);
    private final JLabel labelCols = new JLabel();
    private final JSpinner spinCols = new JSpinner();
    private final JSpinner spinRows = new JSpinner();
    private final JLabel labelRows = new JLabel();
    private final JLabel labelMines = new JLabel();
    private final JSpinner spinMines = new JSpinner();
    private final JButton buttonOk = new JButton();
    private final JButton buttonCancel = new JButton();
    private final MineField mineField;
    /**
     * Becomes 1 only when OK is pressed; it stays 0 after Cancel or after closing the window.
     */
    private int state = 0;

    /**
     * Constructor, displays the Dialog window.
     *
     * @param owner the top-level Frame that owns the dialog. If null, a default shared frame will be used.
     * @param title The dialogs title.
     * @param mineField the mine field whose dimensions are edited.
     */
    public CustomMineFieldDialog(final Frame owner, final String title, final MineField mineField) {
        // The third argument makes the dialog modal.
        super(owner, title, true);
        this.mineField = mineField;
        try {
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            init();
            setResizable(false);
            pack();
            setLocationRelativeTo(owner);
        } catch (Exception e) {
            LOG.error("unexpected custom dialog error", e);
        }
    }

    private void init() throws Exception {
        panel.setLayout(gridLayout);
        labelCols.setText(Messages.getString("CustomMineFieldDialog.columns"));
        labelRows.setText(Messages.getString("CustomMineFieldDialog.rows"));
        labelMines.setText(Messages.getString("CustomMineFieldDialog.mines"));
        labelCols.setHorizontalAlignment(SwingConstants.RIGHT);
        labelRows.setHorizontalAlignment(SwingConstants.RIGHT);
        labelMines.setHorizontalAlignment(SwingConstants.RIGHT);
        // The default spinner model holds Integers with no bounds, which is why later code casts
        // values to Integer and clamps them itself.
        spinMines.setValue(mineField.getMines());
        spinRows.setValue(mineField.getRows());
        spinCols.setValue(mineField.getCols());

        // Listeners are added after the initial values are set, so filling the spinners does not
        // trigger clamping.
        spinRows.addChangeListener(this);
        spinCols.addChangeListener(this);
        spinMines.addChangeListener(this);
        buttonOk.setText(Messages.getString("CustomMineFieldDialog.Ok"));
        buttonOk.addActionListener(this);
        buttonCancel.setText(Messages.getString("CustomMineFieldDialog.Cancel"));
        buttonCancel.addActionListener(this);

        // The 4x2 grid fills row by row, so each label sits left of its spinner and the two
        // buttons share the last row.
        panel.add(labelRows);
        panel.add(spinRows);
        panel.add(labelCols);
        panel.add(spinCols);
        panel.add(labelMines);
        panel.add(spinMines);
        panel.add(buttonOk);
        panel.add(buttonCancel);
        this.getContentPane().add(panel);
    }

    private void checkRowSpinner() {
        checkSpinner(spinRows, MineField.ROWS_MIN, MineField.ROWS_MAX);
    }

    private void checkColSpinner() {
        checkSpinner(spinCols, MineField.COLS_MIN, MineField.COLS_MAX);
    }

    private void checkMineSpinner() {
        checkSpinner(spinMines, MineField.MINES_MIN, getMinesMax());
    }

    /**
     * Reads the value once and compares it with both bounds. setValue fires the spinner's change
     * listeners, so stateChanged runs again with the clamped value, which then passes. Example: a
     * rows value of 2 becomes ROWS_MIN, 4.
     */
    private static void checkSpinner(JSpinner spin, int min, int max) {
        Integer i = (Integer) spin.getValue();
        if (i.compareTo(min) < 0) {
            spin.setValue(min);
        }
        if (i.compareTo(max) > 0) {
            spin.setValue(max);
        }
    }

    /**
     * The limit is derived from the spinners rather than from the mine field, so it follows edits
     * that are not yet saved.
     */
    private int getMinesMax() {
        return MineField.calcMaxMines(((Integer) spinRows.getValue()).intValue(), ((Integer) spinCols.getValue()).intValue());
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object o = e.getSource();
        if (o.equals(buttonOk)) {
            // The mine count is clamped once more before saving, since its limit depends on the
            // chosen rows and columns.
            checkMineSpinner();
            mineField.setRows(((Integer) spinRows.getValue()).intValue());
            mineField.setCols(((Integer) spinCols.getValue()).intValue());
            mineField.setMines(((Integer) spinMines.getValue()).intValue());
            // OK hides the dialog without disposing it, while Cancel both hides and disposes.
            this.setVisible(false);
            state = 1;
            return;
        }
        if (o.equals(buttonCancel)) {
            this.setVisible(false);
            this.dispose();
            return;
        }
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        Object o = e.getSource();
        // Rows or columns are clamped first and mines last, because a smaller board lowers the
        // mine limit: 4 rows by 7 columns allow 14 mines, so a count of 30 drops to 14.
        if (o.equals(spinRows)) {
            checkRowSpinner();
        } else if (o.equals(spinCols)) {
            checkColSpinner();
        }
        checkMineSpinner();
    }

    /**
     * Returns whether the dialog was confirmed with the OK button.
     * 
     * @return 1 if OK was pressed, otherwise 0.
     */
    public int getState() {
        return state;
    }

}
