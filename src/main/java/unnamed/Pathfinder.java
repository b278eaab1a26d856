package unnamed;

import java.util.Vector;

/**
 * The map's walls, kept as segments, and a search for ways round them on a grid of cells.
 */
public final class Pathfinder {
    public int cellSize = 8;
    private int columns = 0;
    private int rows = 0;
    private Vector blocks = new Vector();
    private PathBlock[] blockArray = null;
    private boolean[][] walls = new boolean[2][];

    /**
     * A straight piece of a path: along x ({@code axis} 1) or y (0), {@code delta} is its start minus
     * its end along that axis.
     */
    public static final class Step {
        public int axis, delta, length, endX, endY;

        Step(int axis, int delta, int endX, int endY) {
            this.axis = axis;
            this.delta = delta;
            this.length = Trig.abs(delta);
            this.endX = endX;
            this.endY = endY;
        }
    }

    public final void setSize(int width, int height) {
        // Integer division drops a partial cell at the right and bottom, so points there lie off
        // the grid.
        columns = width / cellSize;
        rows = height / cellSize;
        changed();
    }

    /** Adds the four sides of a rectangle as walls and returns them. */
    public final PathBlock[] addBlock(int x, int y, int width, int height) {
        PathBlock[] sides = new PathBlock[] {
            new PathBlock(x, y, x + width, y),
            new PathBlock(x + width, y, x + width, y + height),
            new PathBlock(x + width, y + height, x, y + height),
            new PathBlock(x, y + height, x, y)
        };
        for (int i = 0; i < sides.length; i++) blocks.addElement(sides[i]);
        changed();
        return sides;
    }

    public final void removeBlock(PathBlock[] sides) {
        if (sides == null) return;
        for (int i = 0; i < sides.length; i++) blocks.removeElement(sides[i]);
        changed();
    }

    /**
     * Cached until changed() drops it.
     */
    public final PathBlock[] getBlocks() {
        if (blockArray == null) {
            blockArray = new PathBlock[blocks.size()];
            blocks.copyInto(blockArray);
        }
        return blockArray;
    }

    /**
     * Any change to the size or the walls drops the cached array and both wall grids, which are
     * rebuilt lazily.
     */
    private void changed() {
        blockArray = null;
        walls[0] = walls[1] = null;
    }

    /** Returns whether the line between the two points crosses no wall. */
    public final boolean hasLineOfSight(int x1, int y1, int x2, int y2) {
        PathBlock[] all = getBlocks();
        for (int i = 0; i < all.length; i++) {
            if (Trig.segmentsIntersect(x1, y1, x2, y2, all[i].startX, all[i].startY, all[i].endX, all[i].endY)) return false;
        }
        return true;
    }

    /** The cells that a wall passes within {@code margin} of. */
    private boolean[] wallCells(int level) {
        if (walls[level] == null) {
            // Level 0 also marks cells within two cells of a wall so paths keep clear of it. Level
            // 1 marks only the cells a wall's box touches.
            int margin = level == 0 ? cellSize * 2 : 0;
            PathBlock[] all = getBlocks();
            boolean[] cells = new boolean[columns * rows];
            for (int i = 0; i < cells.length; i++) {
                int left = i % columns * cellSize - margin;
                int top = i / columns * cellSize - margin;
                int right = left + cellSize + 2 * margin;
                int bottom = top + cellSize + 2 * margin;
                // Stops at the first wall that marks the cell.
                for (int j = 0; j < all.length && !cells[i]; j++) {
                    PathBlock b = all[j];
                    // Tests the wall's bounding box, so a diagonal wall marks every cell of its
                    // box.
                    cells[i] = Math.min(b.startX, b.endX) <= right && Math.max(b.startX, b.endX) >= left
                        && Math.min(b.startY, b.endY) <= bottom && Math.max(b.startY, b.endY) >= top;
                }
            }
            walls[level] = cells;
        }
        return walls[level];
    }

    /**
     * Finds a way from (x1, y1) to (x2, y2) as straight {@link Step}s, going along {@code axis} first
     * where it can; {@code null} when there is none. It keeps clear of the walls where it can.
     */
    public final Vector findPath(int x1, int y1, int x2, int y2, int axis) {
        // Until setSize is called the grid has no cells and every search would fail.
        if (columns == 0) {
            // a map with no background (map 3) covers the whole playing area
            setSize(SpriteLayer.getMapWidth(), SpriteLayer.getMapHeight());
        }
        Vector path = search(wallCells(0), x1, y1, x2, y2, axis);
        // Falls back to the tighter grid when the wide margin leaves no way.
        return path != null ? path : search(wallCells(1), x1, y1, x2, y2, axis);
    }

    private Vector search(boolean[] wall, int x1, int y1, int x2, int y2, int axis) {
        int start = cellOf(x1, y1);
        int goal = cellOf(x2, y2);
        // Points off the grid give no path.
        if (start < 0 || goal < 0) return null;
        int[] dist = new int[wall.length];
        for (int i = 0; i < dist.length; i++) dist[i] = -1;
        // Each cell enters the queue at most once, so one slot per cell is enough.
        int[] queue = new int[wall.length];
        int head = 0, tail = 0;
        // The search runs from the goal, so dist is each cell's distance to the goal and the walk
        // from start follows falling values.
        dist[goal] = 0;
        queue[tail++] = goal;
        // Stops as soon as the start is reached.
        while (head < tail && dist[start] < 0) {
            int cell = queue[head++];
            for (int d = 0; d < 4; d++) {
                int next = neighbour(cell, d);
                // The start may lie in a wall cell; otherwise a unit near a wall could never set
                // out.
                if (next >= 0 && dist[next] < 0 && (!wall[next] || next == start)) {
                    dist[next] = dist[cell] + 1;
                    queue[tail++] = next;
                }
            }
        }
        if (dist[start] < 0) return null;

        // walk down the distances, keeping the direction while it leads on
        int[] order = axis == 1 ? new int[] {0, 1, 2, 3} : new int[] {2, 3, 0, 1};
        Vector steps = new Vector();
        int x = x1, y = y1, cell = start, dir = -1;
        while (cell != goal) {
            int next = dir >= 0 ? neighbour(cell, dir) : -1;
            // The current direction is kept while it still leads one cell nearer, so a turn
            // happens only when it has to.
            if (next < 0 || dist[next] != dist[cell] - 1) {
                for (int i = 0; i < 4; i++) {
                    next = neighbour(cell, order[i]);
                    if (next >= 0 && dist[next] == dist[cell] - 1) {
                        if (dir >= 0) {
                            // Closes the run at the centre of the cell where the direction
                            // changes.
                            int[] end = turn(steps, dir, x, y, cell);
                            x = end[0];
                            y = end[1];
                        }
                        dir = order[i];
                        break;
                    }
                }
            }
            cell = next;
        }
        // The last run ends at the goal cell's centre, not at (x2, y2).
        if (dir >= 0) turn(steps, dir, x, y, goal);
        // Start and goal in one cell give no steps and so null, as for no way.
        return steps.size() > 0 ? steps : null;
    }

    /** Ends a straight run at the centre of {@code cell} along the run's axis. */
    private int[] turn(Vector steps, int dir, int x, int y, int cell) {
        // With cellSize 8 and 10 columns, cell 13 is column 3, row 1, centre (28, 12).
        int centreX = cell % columns * cellSize + cellSize / 2;
        int centreY = cell / columns * cellSize + cellSize / 2;
        // Directions 0 and 1 move along x.
        if (dir < 2) {
            // A run of no length adds no Step.
            if (centreX != x) steps.addElement(new Step(1, x - centreX, centreX, y));
            return new int[] {centreX, y};
        }
        if (centreY != y) steps.addElement(new Step(0, y - centreY, x, centreY));
        return new int[] {x, centreY};
    }

    private int cellOf(int x, int y) {
        int column = x / cellSize;
        int row = y / cellSize;
        // x and y are checked before the columns because division truncates toward zero: x = -3
        // gives column 0.
        if (x < 0 || y < 0 || column >= columns || row >= rows) return -1;
        return row * columns + column;
    }

    /** The cell beside {@code cell}: 0 right, 1 left, 2 down, 3 up; -1 off the grid. */
    private int neighbour(int cell, int dir) {
        int column = cell % columns;
        switch (dir) {
            case 0: return column + 1 < columns ? cell + 1 : -1;
            case 1: return column > 0 ? cell - 1 : -1;
            case 2: return cell + columns < columns * rows ? cell + columns : -1;
            default: return cell >= columns ? cell - columns : -1;
        }
    }
}
