/*
 * Holds one floor map parsed from a JSON document: its size, border polygon, areas (polygons with
 * doors, and walls), walkway channels, export nodes, building and floor. Instances are cached in a
 * static map keyed by map id. getMap builds an instance on demand from the local store, while
 * asynGetMap compares local UpdateOn times with the map service, saves the returned maps and
 * reports readiness to a Handler with message 1 or 0. SearchPath projects start and end points
 * onto the channels, runs InnerPathCalcer over the junction graph that initPath builds, and
 * appends the end point that was reached.
 */
package NvWa.Navigation;

import NvWa.Navigation.Model.Area;
import NvWa.Navigation.Model.Channel;
import NvWa.Navigation.Model.ChannelNode;
import NvWa.Navigation.Model.Line;
import NvWa.Navigation.Model.Point;
import NvWa.Navigation.Model.Polygon;
import NvWa.Navigation.Model.Wall;
import NvWa.Network.HttpClients;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.obronix.bean.Map;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VMap {
    /**
     * Shared by getMap, asynGetMap and clearCache. asynGetMap replaces an entry with the freshly
     * downloaded version.
     */
    private static HashMap<Integer, VMap> mapCache = new HashMap<Integer, VMap>();
    public short Width;
    public short Height;
    public int Id;
    public Polygon border;
    /**
     * Divisor for JSON sizes and coordinates; with the value 1 they keep their scale.
     */
    double rate = 1;
    public List<Area> Areas = new ArrayList<Area>();
    public List<Channel> Pathes = new ArrayList<Channel>();
    public List<ChannelNode> Exports = new ArrayList<ChannelNode>();
    public String Building;
    public int Floor;


    /**
     * Throws JSONException when map.Data lacks id, width, height or data, which is why getMap and
     * asynGetMap catch it.
     */
    public VMap(Map map) throws JSONException {
        initJson(map.Data);
        Building = map.Building;
        Floor = map.Floor;
    }

    /**
     * Wraps the single start and end points in lists for the list form.
     */
    public List<ChannelNode> SearchPath(Point start, Point end) {
        List<Point> starts = new ArrayList<>();
        starts.add(start);
        List<Point> ends = new ArrayList<>();
        ends.add(end);
        return SearchPath(starts, ends);
    }

    /**
     * Each start point is attached to every channel through the line that getNearLine returns,
     * unless an area reports hasNode for that line. The new node's G is twice the distance,
     * rounded, and its Parent is the start point; end nodes get H the same way. For a start at
     * (0,0) and a projected node at (3,4), G = round(2 * 5) = 10.
     */
    public List<ChannelNode> SearchPath(List<Point> starts, List<Point> ends) {
        // Resets every channel to junction nodes only, which discards nodes attached by an earlier
        // search on this cached map.
        initPath();
        InnerPathCalcer aStar = new InnerPathCalcer();
        List<ChannelNode> points = null;
        List<ChannelNode> startNodes = new ArrayList<>();
        List<ChannelNode> endNodes = new ArrayList<>();

        for (Point n : starts) {
            for (Channel path : Pathes) {
                Line line = n.getNearLine(path);
                if (!hasNode(line, Areas)) {
                    ChannelNode node = new ChannelNode(line.end.X, line.end.Y);
                    node.channels.add(path);
                    node.G = (short) Math.round(2 * Math.sqrt((node.X - n.X) * (node.X - n.X) +
                            (node.Y - n.Y) * (node.Y - n.Y)));
                    node.Parent = new ChannelNode(n);
                    path.Nodes.add(node);
                    startNodes.add(node);
                }
            }
        }

        for (Point n : ends) {
            for (Channel path : Pathes) {
                Line line = n.getNearLine(path);
                if (!hasNode(line, Areas)) {
                    ChannelNode node = new ChannelNode(line.end.X, line.end.Y);
                    node.H = (short) Math.round(2 * Math.sqrt((node.X - n.X) * (node.X - n.X) +
                            (node.Y - n.Y) * (node.Y - n.Y)));
                    node.channels.add(path);
                    path.Nodes.add(node);
                    endNodes.add(node);
                }
            }
        }

        // A failing search is printed and leaves points null, which the caller receives.
        try {
            points = aStar.StartSearchPath(startNodes, endNodes);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Finds which end point the route reached. The last node's H must equal twice the rounded
        // distance to that point, the same formula used when the end node was made. The first
        // matching point is appended as the final node.
        if (points != null) {
            ChannelNode last = points.get(points.size() - 1);
            for (Point p : ends) {
                if (last.H == Math.round(2 * Math.sqrt((last.X - p.X) * (last.X - p.X) +
                        (last.Y - p.Y) * (last.Y - p.Y)))) {
                    points.add(new ChannelNode(p));
                    break;
                }
            }
        }
        return points;
    }

    /**
     * Returns true as soon as any area's hasNode accepts the line, and false for an empty list.
     */
    boolean hasNode(Line line, List<Area> areas) {
        boolean found = false;
        for (Area area : areas) {
            found = area.hasNode(line);
            if (found)
                return found;
        }
        return found;
    }

    /**
     * Reads id and size, then the border as a flat x,y array, falling back to the full Width by
     * Height rectangle when border is absent. Each data entry is handled by its tag. An area
     * becomes a Polygon with optional id, type and door points, a wall becomes a Wall, a path
     * becomes a Channel between its first two points, and an export becomes a typed ChannelNode.
     * Other tags are ignored.
     */
    private void initJson(String jsonData) throws JSONException {
        JSONObject jsonObj = new JSONObject(jsonData);
        Id = jsonObj.getInt("id");
        Width = (short) (jsonObj.getInt("width") / rate);
        Height = (short) (jsonObj.getInt("height") / rate);

        ArrayList<Point> bpoints = new ArrayList<>();
        if (jsonObj.has("border")) {
            JSONArray _ps = jsonObj.getJSONArray("border");
            // Coordinates come in x,y pairs, so i steps by two. An odd length reads past the end
            // and throws JSONException.
            for (int i = 0; i < _ps.length(); i += 2) {
                Point p = new Point((short) Math.round(_ps.getInt(i) / rate),
                        (short) Math.round(_ps.getInt(i + 1) / rate));
                bpoints.add(p);
            }
        } else {
            bpoints.add(new Point(0, 0));
            bpoints.add(new Point(Width, 0));
            bpoints.add(new Point(Width, Height));
            bpoints.add(new Point(0, Height));
        }
        border = new Polygon(bpoints);

        JSONArray list = jsonObj.getJSONArray("data");
        for (int i = 0; i < list.length(); i++) {
            JSONObject obj = (JSONObject) list.get(i);
            String tag = obj.getString("tag");
            if (tag.equals("area")) {
                ArrayList<Point> points = new ArrayList<>();
                JSONArray _ps = obj.getJSONArray("points");
                for (int j = 0; j < _ps.length(); j += 2) {
                    Point p = new Point((short) Math.round(_ps.getInt(j) / rate),
                            (short) Math.round(_ps.getInt(j + 1) / rate));
                    points.add(p);
                }
                Polygon polygon = new Polygon(points);
                // Stamping the map id lets RouteBLL tag door nodes with their map.
                polygon.MapId = this.Id;
                if (obj.has("id"))
                    polygon.ID = obj.getString("id");
                if (obj.has("type"))
                    polygon.Type = obj.getInt("type");
                if (obj.has("door")) {
                    _ps = obj.getJSONArray("door");
                    for (int j = 0; j < _ps.length(); j += 2) {
                        Point p = new Point((short) Math.round(_ps.getInt(j) / rate),
                                (short) Math.round(_ps.getInt(j + 1) / rate));
                        polygon.Doors.add(p);
                    }
                }
                Areas.add(polygon);
            } else if (tag.equals("wall")) {
                ArrayList<Point> points = new ArrayList<>();
                JSONArray _ps = obj.getJSONArray("points");
                for (int j = 0; j < _ps.length(); j += 2) {
                    Point p = new Point((short) Math.round(_ps.getInt(j) / rate),
                            (short) Math.round(_ps.getInt(j + 1) / rate));
                    points.add(p);
                }

                Wall wall = new Wall(points);
                Areas.add(wall);
            } else if (tag.equals("path")) {
                JSONArray _ps = obj.getJSONArray("points");
                ChannelNode start = new ChannelNode((short) _ps.getInt(0), (short) _ps.getInt(1));
                ChannelNode end = new ChannelNode((short) _ps.getInt(2), (short) _ps.getInt(3));
                Channel path = new Channel(start, end);
                Pathes.add(path);
            } else if (tag.equals("export")) {
                JSONArray _ps = obj.getJSONArray("points");
                ChannelNode node = new ChannelNode((short) Math.round(_ps.getInt(0) / rate),
                        (short) Math.round(_ps.getInt(1) / rate));
                node.Type = obj.getInt("type");
                Exports.add(node);
            }
        }

        // Builds junction nodes right after parsing, so channel Nodes hold intersections before
        // any search runs.
        initPath();
    }

    /**
     * Clears every channel's Nodes, then asks getNode for a shared point for each unordered pair
     * of channels. A point already in either channel's Nodes, found by List.contains, is reused
     * and linked to the other channel rather than created again.
     */
    void initPath() {
        for (Channel path : Pathes)
            path.Nodes.clear();
        for (int i = 0; i < Pathes.size(); i++) {
            Channel p1 = Pathes.get(i);
            for (int j = i + 1; j < Pathes.size(); j++) {
                Channel p2 = Pathes.get(j);
                Point point = p2.getNode(p1);
                if (point != null) {
                    if (p1.Nodes.contains(point)) {
                        ChannelNode node = p1.Nodes.get(p1.Nodes.indexOf(point));
                        node.channels.add(p2);
                        p2.Nodes.add(node);
                    } else if (p2.Nodes.contains(point)) {
                        ChannelNode node = p2.Nodes.get(p2.Nodes.indexOf(point));
                        node.channels.add(p1);
                        p1.Nodes.add(node);
                    } else {
                        ChannelNode node = new ChannelNode(point.X, point.Y);
                        node.channels.add(p1);
                        node.channels.add(p2);
                        p1.Nodes.add(node);
                        p2.Nodes.add(node);
                    }
                }
            }
        }
    }

    /**
     * Loads and caches a map on first use. When Map.get returns null or parsing fails, nothing is
     * cached and null is returned, so the next call tries again.
     */
    public static VMap getMap(int mapId) {
        if (!mapCache.containsKey(mapId))
            try {
               Map m = Map.get(mapId);
                if(m!=null) {
                    VMap map = new VMap(m);
                    mapCache.put(mapId, map);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        return mapCache.get(mapId);
    }

    public static void clearCache() {
        mapCache.clear();
    }

    /**
     * Builds comma-joined ids and local UpdateOn times from T_Map, using 0 for maps not stored
     * yet. For ids 3 and 7 with only 3 stored at time 100, this gives ids 3,7 and times 100,0.
     * When every map is local, the handler gets 1 at once and the download only refreshes storage.
     * Otherwise each map in the response is parsed, cached and triggers 1, while a parse error or
     * a non-zero response Type triggers 0. An empty array reports 1 immediately.
     */
    public static void asynGetMap(Integer[] mapIds, final Handler handler) {
        if (mapIds.length > 0) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            boolean hasAllMap = true;
            String ids = "";
            String times = "";
            for (int id : mapIds) {
                ids += "," + id;
                Cursor cursor = MapDBHelper.getDatabase().rawQuery("select UpdateOn from T_Map " +
                        "where ID=?", new String[]{String.valueOf(id)});
                if (cursor.moveToNext())
                    times += "," + cursor.getLong(0);
                else {
                    hasAllMap = false;
                    times += ",0";
                }
                cursor.close();
            }
            // substring(1) drops the leading comma that each loop pass prepends.
            params.put("ids", ids.substring(1));
            params.put("times", times.substring(1));

            if (hasAllMap)
                handler.sendEmptyMessage(1);
            // 本地已有全部地图时已通知，下载结果不再通知。
            final boolean isNotify = !hasAllMap;
            HttpClients.PostData("http://maps.service.example/Exhibition/Home/GetMaps", params, Map[].class, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    Bundle b = msg.getData();
                    int type = b.getInt("Type");
                    if (type == 0) {
                        Map[] maps = (Map[]) b.getSerializable("Data");
                        for (Map m : maps) {
                            // Every returned map is saved, whether or not the handler is notified.
                            m.save();
                            if (isNotify) {
                                try {
                                    VMap vMap = new VMap(m);
                                    mapCache.put(m.ID, vMap);
                                    handler.sendEmptyMessage(1);
                                } catch (Exception e) {
                                    handler.sendEmptyMessage(0);
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else {
                        if (isNotify)
                            handler.sendEmptyMessage(0);
                    }
                }
            });
            return;
        }
        handler.sendEmptyMessage(1);
    }
}
