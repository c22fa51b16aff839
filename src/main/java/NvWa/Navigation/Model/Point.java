/*
 * An integer x,y point that compares by coordinates and can build the shortest connecting Line to
 * a segment. getNearLine drops a perpendicular onto the segment when its foot lies within the
 * segment, and otherwise falls back to an endpoint.
 */
package NvWa.Navigation.Model;

/**
 * 点
 */
public class Point {
    public int X;
    public int Y;

    public Point() {

    }

    public Point(short x, short y) {
        this.X = x;
        this.Y = y;
    }

    public Point(int x, int y) {
        this.X = x;
        this.Y = y;
    }

    @Override
    public boolean equals(Object p) {
        // A null or non-Point argument throws inside the try and ends as false.
        try {
            if (((Point) p).X == this.X && ((Point) p).Y == this.Y)
                return true;
        } catch (Exception ex) {
            // ignore...
        }
        return false;
    }

    public Line getNearLine(Line line) {
        Point p2;
        // Vertical and horizontal segments are handled apart because one of them has no finite
        // perpendicular slope; e.g. segment (0,5)-(10,5) and point (3,1) give the foot (3,5).
        if (line.IsVertical) {
            // Outside the span, the nearer endpoint is chosen by distance along the segment's own
            // axis only.
            if (Math.max(line.end.Y, line.start.Y) >= this.Y
                    && Math.min(line.end.Y, line.start.Y) <= this.Y)
                p2 = new Point(line.end.X, this.Y);
            else if (Math.abs(line.end.Y - this.Y) > Math.abs(line.start.Y
                    - this.Y))
                p2 = line.start;
            else
                p2 = line.end;
        } else if (line.Ratio == 0) {
            if (Math.max(line.end.X, line.start.X) >= this.X
                    && Math.min(line.end.X, line.start.X) <= this.X)
                p2 = new Point(this.X, line.end.Y);
            else if (Math.abs(line.end.X - this.X) > Math.abs(line.start.X
                    - this.X))
                p2 = line.start;
            else
                p2 = line.end;
        } else {
            // The perpendicular through this point has slope -1/Ratio; x is where it meets the
            // segment's line, and the foot is kept only inside the segment's x span.
            float ratio = (-1) / line.Ratio;
            float offset = this.Y - this.X * ratio;
            float x = (offset - line.Offset) / (line.Ratio - ratio);
            if (Math.max(line.end.X, line.start.X) >= x && Math.min(line.end.X, line.start.X) <= x)
                p2 = new Point(
                        (short) Math.round(x), (short) Math.round(ratio * x + offset));
            else if (Math.abs(line.end.X - this.X) > Math.abs(line.start.X
                    - this.X))
                p2 = line.start;
            else
                p2 = line.end;
        }
        // The returned Line runs from this point to the chosen point.
        return new Line(this, p2);
    }
}
