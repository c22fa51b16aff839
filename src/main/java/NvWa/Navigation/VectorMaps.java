/*
 * Holds a graph spanning several maps, read from a JSON array of typed node lists, and plans a
 * route on two levels. getBasePath runs PathCalcer over this graph to pick the sequence of
 * connecting nodes between the start and end maps. asynGetPath then loads every map on that
 * sequence through VMap.asynGetMap and joins the VMap.SearchPath results for each stretch that
 * lies inside one map. The finished node list goes to an IOnPathListener.
 */
package NvWa.Navigation;

import NvWa.Navigation.Model.Channel;
import NvWa.Navigation.Model.ChannelNode;
import NvWa.Navigation.Model.Point;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VectorMaps {

	/**
	 * Each JSON entry's nodes form one Channel here. Same-map links are kept only in the nodes'
	 * own channels lists.
	 */
	private ArrayList<Channel> channels = new ArrayList<Channel>();
	private ArrayList<ChannelNode> nodes = new ArrayList<>();
	public static final float rate = 655;

	/**
	 * A malformed string stops parsing at the bad entry. Entries read so far are kept, and the
	 * same-map linking is skipped because it sits in the same try block.
	 */
	public VectorMaps(String jsonString) {
		try {
			JSONArray list = new JSONArray(jsonString);
			for (int i = 0; i < list.length(); i++) {
				JSONObject obj = list.getJSONObject(i);
				JSONArray points = obj.getJSONArray("ps");
				ArrayList<ChannelNode> ns = new ArrayList<>();

				for (int j = 0; j < points.length(); j++) {
					ChannelNode n = new ChannelNode(points.getString(j));
					n.Type = obj.getInt("type");
					ns.add(n);
					nodes.add(n);
				}
				Channel channel = new Channel(ns);
				channels.add(channel);
			}

			// 连接同一地图内的路径节点。
			for (int i = nodes.size() - 1; i >= 0; i--) {
				ChannelNode n1 = nodes.get(i);
				for (int j = i - 1; j >= 0; j--) {
					ChannelNode n2 = nodes.get(j);
					if (n1.isInSameMap(n2)) {
						Channel channel = new Channel(n1, n2);
						n1.channels.add(channel);
						n2.channels.add(channel);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private List<ChannelNode> getBasePath(ChannelNode startNode,
			ChannelNode endNode) {
		// Resets Status on every shared graph node before this search.
		for (ChannelNode node : nodes) {
			node.Status = ChannelNode.UNKNOWN;
		}
		// 添加起点到目标路线。 枚举法。

		List<ChannelNode> path = startNode.isInSameMap(endNode) ? new ArrayList<ChannelNode>() : null;
		// Returns an empty list when start and end are in the same map, and null when no route
		// joins their maps. Otherwise start links to every node in its map, and every node in the
		// end's map links to end.
		if (!startNode.isInSameMap(endNode)) {
			for (ChannelNode node : nodes) {
				if (startNode.isInSameMap(node))
					startNode.channels.add(new Channel(startNode, node));
				else if (endNode.isInSameMap(node)) {
					node.channels.add(new Channel(node, endNode));
				}
			}

			PathCalcer aStar = new PathCalcer();
			try {
				path = aStar.StartSearchPath(startNode, endNode);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return path;
	}

	/**
	 * Only the first start node and the first end node choose the base route, so neither list may
	 * be empty. Map ids are gathered in route order without duplicates, so each needed map is
	 * loaded once.
	 */
	public void asynGetPath(final List<ChannelNode> starts,
							final List<ChannelNode> ends, final IOnPathListener listener) {
		final List<ChannelNode> baseNodes = getBasePath(starts.get(0), ends.get(0));
		// Maps that no route joins make baseNodes null, and the listener gets onFailed.
		if (baseNodes != null) {
			ArrayList<Integer> mapIdList = new ArrayList<>();
			for (ChannelNode node : baseNodes) {
				if (!mapIdList.contains(node.MapId))
					mapIdList.add(node.MapId);
			}
			Integer[] ids = new Integer[mapIdList.size()];
			mapIdList.toArray(ids);

			VMap.asynGetMap(ids, new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == 1) {
						final ArrayList<ChannelNode> path = new ArrayList<>();
						VMap currentMap = starts.get(0).getMap();
						List<Point> startPoints = new ArrayList<Point>();
						List<Point> endPoints = new ArrayList<Point>();
						for (ChannelNode node : starts) {
							startPoints.add(new Point(node.X,node.Y));
						}
						for (ChannelNode node : ends) {
							endPoints.add(new Point(node.X,node.Y));
						}

						if (baseNodes == null || baseNodes.size() == 0) {
							// Same-map case: one search from every start point to every end point
							// within the start's map.
							List<ChannelNode> points = currentMap.SearchPath(startPoints, endPoints);
							for (ChannelNode node : points) {
								node.MapId = currentMap.Id;
								path.add(node);
							}
						} else
							for (int i = 0; i <= baseNodes.size(); i++) {
								ArrayList<Point> e = new ArrayList<>();
								ArrayList<Point> s = new ArrayList<>();

								if (i == 0) {
									e.add(baseNodes.get(i));
									s.addAll(starts);
								} else if (i == baseNodes.size()) {
									s.add(baseNodes.get(i - 1));
									e.addAll(ends);
								} else if (baseNodes.get(i - 1).isInSameMap(baseNodes.get(i))) {
									s.add(baseNodes.get(i - 1));
									e.add(baseNodes.get(i));
								} else {
									currentMap = baseNodes.get(i).getMap();
								}
								List<ChannelNode> points = currentMap.SearchPath(s, e);
								if (points != null)
									for (ChannelNode node : points) {
										// Stamps each returned node with the id of the map it was
										// searched in.
										node.MapId = currentMap.Id;
										path.add(node);
									}
							}
						listener.onSucceed(path);
					}
				}
			});
		} else
			listener.onFailed();
	}

}
