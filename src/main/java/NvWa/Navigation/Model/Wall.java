/*
 * Turns n points into n-1 segments joining neighbours; the last point is never joined back to the
 * first, and fewer than two points give no segments.
 */
package NvWa.Navigation.Model;

import java.util.ArrayList;
import java.util.List;

/**
 * 墙：按点的顺序连成的折线（不闭合），路径不能穿过它。
 */
public class Wall extends Polygon {

	public Wall(List<Point> points) {
		super(new ArrayList<Line>());
		for (int i = 0; i + 1 < points.size(); i++) {
			lines.add(new Line(points.get(i), points.get(i + 1)));
		}
	}
}
