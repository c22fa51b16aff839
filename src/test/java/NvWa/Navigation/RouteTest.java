/*
 * Builds a one-floor Map from two crossing path lines plus an optional wall polyline, runs
 * VMap.SearchPath between fixed points and compares the returned corner points as text, with
 * "none" meaning no path. A second case asks VectorMaps for a route to a MapId that its only stair
 * never reaches.
 */
package NvWa.Navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import NvWa.Navigation.Model.ChannelNode;
import NvWa.Navigation.Model.Point;

import com.obronix.bean.Map;
import com.obronix.expositionapp.AppTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** 一层楼里的寻路：通道 y=100 与 x=380 相交，从 (100,60) 到 (200,140) */
@RunWith(RobolectricTestRunner.class)
public class RouteTest extends AppTest {

	@Test
	public void aWallKeepsThePathFromCrossingIt() throws Exception {
		// With no wall, the route drops straight to the y=100 path, runs along it and leaves it at
		// x=200.
		assertEquals("100,60 100,100 200,100 200,140", route(""));
		// 起点被一道向右开口的墙（三段，不闭合）围住：只能从开口绕到右边的通道
		assertEquals("100,60 380,60 380,140 200,140", route("150,40,50,40,50,80,150,80"));
	}

	@Test
	public void noRouteWhenWallsCloseTheStartIn() throws Exception {
		// The same points as before plus a fifth that returns to 150,40 close the wall, so no
		// route exists.
		assertEquals("none", route("150,40,50,40,50,80,150,80,150,40"));

		// 楼梯只连着地图 1 和 2：到地图 3 没有路
		ChannelNode from = new ChannelNode(10, 10), to = new ChannelNode(10, 10);
		from.MapId = 1;
		to.MapId = 3;
		final String[] got = { null };
		new VectorMaps("[{\"ps\":[\"1_960_300\",\"2_960_300\"],\"type\":1}]").asynGetPath(List.of(from), List.of(to),
				new IOnPathListener() {
					public void onSucceed(List<ChannelNode> result) {
						got[0] = "route";
					}

					public void onFailed() {
						got[0] = "none";
					}
				});
		assertEquals("none", got[0]);
	}

	static String route(String wall) throws Exception {
		Map m = new Map();
		m.Building = "A";
		m.Floor = 1;
		m.Data = "{\"id\":9,\"width\":400,\"height\":200,\"data\":[{\"tag\":\"path\",\"points\":[20,100,380,100]},"
				+ "{\"tag\":\"path\",\"points\":[380,20,380,180]}"
				+ (wall.isEmpty() ? "" : ",{\"tag\":\"wall\",\"points\":[" + wall + "]}") + "]}";
		List<ChannelNode> path = new VMap(m).SearchPath(new Point(100, 60), new Point(200, 140));
		if (path == null)
			return "none";
		List<String> points = new ArrayList<String>();
		for (ChannelNode n : path)
			points.add(n.X + "," + n.Y);
		return String.join(" ", points);
	}
}
