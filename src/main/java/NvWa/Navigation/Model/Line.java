/*
 * A segment between two points, kept as slope Ratio and intercept Offset (y = Ratio*x + Offset)
 * unless both ends share X, in which case IsVertical is set and the slope is left unused. getY
 * samples the segment at a given x, and hasNode tests whether two segments cross at a point inside
 * both. getNode calls hasNode first and only then solves for the crossing point.
 */
package NvWa.Navigation.Model;

/**
 * 线
 *
 */
public class Line {
    public Point start;
    public Point end;
    public boolean IsVertical; // 是否为垂直线
    public float Ratio;// 斜率
    public float Offset;

    public Line(Point start, Point end) {
        // With a null end every field keeps its default (not vertical, slope 0); Channel's list
        // constructor passes nulls and gets this state.
        if (start == null || end == null)
            return;
        this.start = start;
        this.end = end;
        this.IsVertical = start.X == end.X;
        if (!this.IsVertical) {
            // Casting the difference makes the division floating; e.g. (0,0) to (4,2) gives Ratio
            // 0.5 and Offset 0.
            this.Ratio = (float) (start.Y - end.Y) / (start.X - end.X);
            this.Offset = start.Y - Ratio * start.X;
        }
    }

    public Point getStart() {
        return start;
    }

    public Point getEnd() {
        return end;
    }

    public Integer getY(int x) {
        Integer integer=null;
        if (!IsVertical) {
            double y = x * Ratio + Offset;
            // Only an x inside the segment's horizontal span yields a value, rounded; with the
            // slope above, x 3 gives 1.5 and returns 2, while x 5 returns null.
            if (x >= Math.min(start.X, end.X) && x <= Math.max(start.X, end.X))
               integer=(int) Math.round(y);
        }
        return integer;
    }

    /**
     * 与另一线段之间是否有交点
     *
     * @param line
     * @return
     */
    public boolean hasNode(Line line) {
        // Equal slope and equal verticality are treated as no crossing, overlapping collinear
        // segments included.
        if (line.Ratio == Ratio && this.IsVertical == line.IsVertical)// 同斜率 不考虑共用情况
            return false;

        // Each pass puts the other segment's two ends against one line; a crossing needs them on
        // strictly opposite sides, so touching at an end (a zero difference) counts as none.
        float diff1;
        float diff2;
        if (this.IsVertical) {
            diff1 = line.start.X - start.X;
            diff2 = line.end.X - end.X;
        } else {
            diff1 = line.start.Y - Ratio * line.start.X - Offset;
            diff2 = line.end.Y - Ratio * line.end.X - Offset;
        }

        if ((diff1 >= 0 && diff2 >= 0) || (diff1 <= 0 && diff2 <= 0))
            return false;
        if (line.IsVertical) {

            diff1 = start.X - line.end.X;
            diff2 = end.X - line.end.X;
        } else {

            diff1 = start.Y - line.Ratio * start.X - line.Offset;
            diff2 = end.Y - line.Ratio * end.X - line.Offset;
        }
        if ((diff1 >= 0 && diff2 >= 0) || (diff1 <= 0 && diff2 <= 0))
            return false;

        return true;
    }

    public Point getNode(Line line) {
        if (!hasNode(line))
            return null;
        float x;
        float y;

        // A vertical segment has no slope, so x comes from it and y from the other line; otherwise
        // x solves Ratio1*x + Offset1 = Ratio2*x + Offset2.
        if (this.IsVertical) {
            x = start.X;
            y = line.Ratio * x + line.Offset;
        } else if (line.IsVertical) {
            x = line.start.X;
            y = this.Ratio * x + this.Offset;
        } else {
            x = (this.Offset - line.Offset) / (line.Ratio - this.Ratio);
            y = this.Ratio * x + this.Offset;
        }
        // Coordinates are rounded to the nearest integer before building the point.
        return new Point((short) Math.round(x), (short) Math.round(y));
    }
}
