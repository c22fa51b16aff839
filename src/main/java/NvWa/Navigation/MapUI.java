/*
 * Sorts the given maps by Floor in place, ascending, and gives each a GLMap offset by 500 in z and
 * -240 in x per floor index. Path nodes become Point3D values in the same frame, and a GLPath
 * joins them.
 */
package NvWa.Navigation;

import NvWa.Navigation.GLUI.GLMap;
import NvWa.Navigation.GLUI.GLPath;
import NvWa.Navigation.GLUI.Point3D;
import NvWa.Navigation.Model.ChannelNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MapUI{
	public List<GLMap> uiMapList;
	public GLPath path;
	public MapUI(MapGLSurfaceView view,List<VMap> mapList,List<ChannelNode> nodes) {
		Collections.sort(mapList, new Comparator<VMap>() {
			@Override
			public int compare(VMap m1, VMap m2) {
				return m1.Floor<m2.Floor?-1:1;
			}
		});
		int z=-250;
		int x=120;
		uiMapList=new ArrayList<GLMap>();
		ArrayList<Point3D> points=new ArrayList<Point3D>();
		for (int i = 0; i < mapList.size(); i++) {
			VMap map = mapList.get(i);
			uiMapList.add(new GLMap(map,z+(i*500),x-(i*240)));
			if (nodes!=null) {
				// H temporarily holds the index of the node's map
				for (ChannelNode node : nodes) {
					if (node.MapId==map.Id) {
						node.H=(short) i;
					}
				}
			}
		}
		if (nodes!=null) {
			for (int i = 0; i < nodes.size(); i++) {
				ChannelNode node=nodes.get(i);
				VMap map = mapList.get(node.H);
				// Example: node (50,20) at index 1 on a 200 by 100 map gives x
				// 50-100+120-240=-170, y 50-20=30 and z -250+500+5=255.
				points.add(new Point3D(node.X-map.Width/2+x-(node.H*240),map.Height/2-node.Y, z+(node.H*500)+5));
			}
			path=new GLPath(points, view);
		}
	}
	
}
