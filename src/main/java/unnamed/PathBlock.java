package unnamed;

/**
 * One wall segment of the map, from (startX, startY) to (endX, endY).
 */
public final class PathBlock {
    public int startX, startY, endX, endY;

    public PathBlock(int startX, int startY, int endX, int endY) {
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
    }
}
