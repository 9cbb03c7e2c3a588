/*
 * Draws one Field as a square label. The constructor sets the size, font, raised look and the
 * field's number colour. update redraws from the field's current state: a flag icon while flagged,
 * and nothing more while covered. Once the field is uncovered, update shows a mine, the count, a
 * blank or a wrong-flag icon, then removes the first mouse listener.
 */
package evvelor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

/**
 * Display representation of a {@link Field}.
 */
public class FieldPresenter extends JLabel {
    private final Border raisedBevelBorder = BorderFactory.createRaisedBevelBorder();
    private final Border lineBorder = BorderFactory.createLineBorder(Color.GRAY, 1);
    private final ImageIcon iconFlag = new ImageIcon(getClass().getClassLoader().getResource("img/flag.gif"));
    private final ImageIcon iconMine = new ImageIcon(getClass().getClassLoader().getResource("img/mine.gif"));
    private final ImageIcon iconFalse = new ImageIcon(getClass().getClassLoader().getResource("img/false.gif"));
    protected int x;
    protected int y;
    private final Field field;

    public FieldPresenter(final Field field, final int size) {
        this.field = field;
        this.setPreferredSize(new Dimension(size, size));
        // The font size is the cell size minus 4, e.g. 16 for a 20-pixel cell.
        this.setFont(new Font("", Font.BOLD, size - 4));
        this.setHorizontalAlignment(SwingConstants.CENTER);
        this.setOpaque(true);
        this.setBorder(raisedBevelBorder);
        this.setBackground(new Color(0x848B9D));
        this.setForeground(field.getColor());
        this.setFocusable(false);
    }

    public Field getField() {
        return field;
    }

    public void update() {
        if (field.isFlagged()) {
            setIcon(iconFlag);
        } else {
            setIcon(null);
        }
        if (field.isCovered()) {
            return;
        }
        // An uncovered flagged mine matches none of these branches: its count is -1 and its flag
        // is correct, so it keeps the flag icon and raised border.
        if (field.isMineField() && !field.isFlagged()) {
            setBorder(lineBorder);
            setBackground(Color.LIGHT_GRAY);
            setIcon(iconMine);
            if (field.isTrapped()) {
                setBackground(Color.RED);
            }
        } else if (field.getMineNeighbours() > 0 && !field.isFalseFlagged()) {
            setIcon(null);
            setText(field.getMineNeighbours() + "");
            setBorder(lineBorder);
            setBackground(Color.LIGHT_GRAY);
        } else if (field.getMineNeighbours() == 0 && !field.isFalseFlagged()) {
            setText("");
            setBorder(lineBorder);
            setBackground(Color.LIGHT_GRAY);
        } else if (field.isFalseFlagged()) {
            setIcon(iconFalse);
            setBackground(Color.LIGHT_GRAY);
        }
        // Only the first registered mouse listener is removed, and only for an uncovered field,
        // since covered fields returned above.
        if (this.getMouseListeners().length > 0) {
            this.removeMouseListener(this.getMouseListeners()[0]);
        }
    }

    @Override
    public String toString() {
        return field.toString();
    }
}
