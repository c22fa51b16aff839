/*
 * A closed region built from edge Lines, carrying a type code, id, map id and a list of door
 * points. isIn decides whether a point lies inside by counting the edges that cross the same
 * vertical above it. hasNode reports whether a Line crosses any edge.
 */
package NvWa.Navigation.Model;

import java.util.ArrayList;
import java.util.List;

/**
 * 多边形
 * <p/>
 */
public class Polygon extends Area {
    public static final int 商铺 = 0;
    public static final int 障碍物 = 1;
    public static final int 服务点 = 2;
    public static final int 厕所 = 3;
    public static final int 餐饮 = 4;
    public ArrayList<Line> lines;
    public int Type;
    public String ID;
    public int MapId ;
    public List<Point> Doors;

    public Polygon(ArrayList<Line> lines) {
        super();
        Doors = new ArrayList<>();
        this.lines = lines;
    }
    public Polygon(List<Point> points) {
        super();
        Doors = new ArrayList<>();
        lines = new ArrayList<>();
        for (int i = 0; i < points.size(); i++) {
            Point p1 = points.get(i);
            // The last point links back to the first to close the ring, so n points give n edges.
            Point p2 = points.get(i + 1 == points.size() ? 0 : i + 1);
            lines.add(new Line(p1, p2));
        }
    }
    public boolean isIn(int x, int y) {
        ArrayList<Integer> crossings = new ArrayList<Integer>();
        // Vertical edges give null from getY and add no crossing.
        for (Line lineObj : lines) {
            Integer _y = lineObj.getY(x);
            if (_y != null) {
                // An edge whose endpoint sits on this x, with its other end to the right, is
                // skipped, so a vertex shared by two edges counts once.
                if ((lineObj.start.X == x && lineObj.start.Y == _y && lineObj.end.X > x)
                        || (lineObj.end.X == x && lineObj.end.Y == _y && lineObj.start.X > x))
                    continue;
                crossings.add(_y);
            }
        }
        boolean isIn = false;
        // Each crossing above y flips the result, so an odd count means inside; e.g. square
        // (0,0),(10,0),(10,10),(0,10) at (5,5) has crossings 0 and 10, only 10 is above, so true.
        for (int _y : crossings) {
            if (_y > y) {
                if (isIn)
                    isIn = false;
                else
                    isIn = true;
            }
        }
        return isIn;
    }

    @Override
    public boolean hasNode(Line line) {
        for (Line l : lines) {
            // Returns on the first edge crossed; touching only at an end doesn't count, per
            // Line.hasNode.
            if (line.hasNode(l))
                return true;
        }
        return false;
    }
}
