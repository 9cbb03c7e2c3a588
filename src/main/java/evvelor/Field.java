/*
 * Holds the state of one board cell: whether it is a mine, flagged, covered or the mine that ended
 * the game, plus its neighbouring mine count and the text colour chosen for that count. MineField
 * sets the mine and the neighbour count while building the board, and changes flag, cover and trap
 * state during play. FieldPresenter reads all of this to draw the cell.
 */
package evvelor;

import java.awt.Color;

/**
 * Represents a Field in a {@link MineField}.
 */
public class Field {
    private boolean mine = false;
    private boolean flag = false;
    private boolean covered = true;
    private boolean trapped = false;
    /**
     * Holds -1 for a mine, otherwise 0 to 8.
     */
    private int mineNeighbours = 0;
    public final int row;
    public final int col;
    /**
     * FieldPresenter reads this once in its constructor as the text colour.
     */
    private Color color = Color.BLUE;

    public Field(final int row, final int col) {
        this.row = row;
        this.col = col;
    }

    public void setMine() {
        mine = true;
        // -1 marks a mine, and the mark stays because setAllMineNeighbours skips mine fields.
        mineNeighbours = -1;
    }

    /**
     * Toggles the flag and returns the new state: true when the field became flagged, false when
     * the flag was removed.
     */
    public boolean setFlag() {
        this.flag = !this.flag;
        if (flag) {
            return true;
        }
        return false;
    }

    public void discover() {
        covered = false;
    }

    public boolean isCovered() {
        return covered;
    }

    public boolean isTrapped() {
        return trapped;
    }

    public Color getColor() {
        return color;
    }

    /**
     * Counts 0 and -1 fall to the default case, so they keep blue.
     */
    private void setColor() {
        switch (mineNeighbours) {
        case 1:
            color = Color.BLUE;
            break;
        case 2:
            color = new Color(0x006300);
            break;
        case 3:
            color = Color.RED;
            break;
        case 4:
            color = new Color(0x000099);
            break;
        case 5:
            color = new Color(0x990000);
            break;
        case 6:
            color = new Color(0x999900);
            break;
        case 7:
            color = Color.ORANGE;
            break;
        case 8:
            color = Color.WHITE;
            break;
        default:
            color = Color.BLUE;
            break;
        }
    }

    public void setMineNeighbours(final int mines) {
        this.mineNeighbours = mines;
        setColor();
    }

    /**
     * True only for a flag on a field that holds no mine.
     */
    public boolean isFalseFlagged() {
        return isFlagged() && !isMineField();
    }

    public boolean isMineField() {
        return mine;
    }

    public boolean isFlagged() {
        return flag;
    }

    public int getMineNeighbours() {
        return mineNeighbours;
    }

    public void setTrapped(final boolean trapped) {
        this.trapped = trapped;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("Field [mine=");
        builder.append(mine);
        builder.append(", flag=");
        builder.append(flag);
        builder.append(", covered=");
        builder.append(covered);
        builder.append(", trapped=");
        builder.append(trapped);
        builder.append(", mineNeighbours=");
        builder.append(mineNeighbours);
        builder.append(", row=");
        builder.append(row);
        builder.append(", col=");
        builder.append(col);
        builder.append(", color=");
        builder.append(color);
        builder.append("]");
        return builder.toString();
    }

}
