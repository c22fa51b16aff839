/*
 * Turns a set of map ids, or a start and target pair, into lists of MapUI views for an
 * IOnMapListener. Both entry points first ask VMap.asynGetMap to make the needed maps available,
 * and they act only on message what == 1. For routing, door points become ChannelNode endpoints.
 * These are handed to the VectorMaps graph built from the constructor's JSON, and the returned
 * node list is split into one MapUI per building. The view given at construction is shared by
 * every MapUI created here.
 */
package NvWa.Navigation;

import NvWa.Navigation.GLUI.GLArea;
import NvWa.Navigation.Model.Area;
import NvWa.Navigation.Model.ChannelNode;
import NvWa.Navigation.Model.Point;
import NvWa.Navigation.Model.Polygon;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RouteBLL {
    HashMap<String, VMap> maps = new HashMap<String, VMap>();
    MapGLSurfaceView view;
    VectorMaps vectorMaps;

    /**
     * Parses jsonData once into the cross-map graph, and every later path request reuses it.
     */
    public RouteBLL(String jsonData, MapGLSurfaceView view) {
        this.view = view;
        vectorMaps = new VectorMaps(jsonData);
    }

    /**
     * Builds one MapUI that holds all requested maps, in the order of ids, with no route nodes.
     * Any message other than 1 leaves the listener uncalled.
     */
    public void asynShowMaps(final Integer[] ids, final IOnMapListener listener) {
        VMap.asynGetMap(ids, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    ArrayList<VMap> mapList = new ArrayList<>();
                    for (Integer id : ids) {
                        mapList.add(VMap.getMap(id));
                    }
                    ArrayList<MapUI> uiList = new ArrayList<>();
                    uiList.add(new MapUI(view, mapList, null));
                    listener.getMaps(uiList);
                }
            }
        });
    }


    /**
     * Start points are the doors of the polygon in the start map whose ID equals start.CompanyId,
     * and end points are the target polygon's doors. VectorMaps.asynGetPath reads the first entry
     * of each list, so the start map must hold such a polygon with at least one door.
     */
    public void asynGetPath(final AreaNode start, final GLArea target, final IOnMapListener listener) {
        VMap.asynGetMap(new Integer[]{start.MapId, target.polygon.MapId}, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    final VMap startMap = VMap.getMap(start.MapId);

                    final List<ChannelNode> starts = new ArrayList<>();
                    List<ChannelNode> ends = new ArrayList<>();
                    for (Area area : startMap.Areas) {
                        // getClass().equals matches Polygon exactly, so walls and any Polygon
                        // subclass are skipped.
                        if (area.getClass().equals(Polygon.class)) {
                            if (start.CompanyId.equals(((Polygon) area).ID))
                                for (Point p : ((Polygon) area).Doors) {
                                    ChannelNode node = new ChannelNode(p.X, p.Y);
                                    node.MapId = start.MapId;
                                    starts.add(node);
                                }
                        }
                    }
                    for (Point p : target.polygon.Doors) {
                        ChannelNode node = new ChannelNode(p.X, p.Y);
                        node.MapId = target.polygon.MapId;
                        ends.add(node);
                    }

                    // Every node carries its owning map id, because VectorMaps groups and searches
                    // by map.
                    vectorMaps.asynGetPath(starts, ends, new IOnPathListener() {

                        @Override
                        public void onSucceed(List<ChannelNode> clist) {
                            ArrayList<ChannelNode> nodes = new ArrayList<>();
                            ArrayList<VMap> mapList = new ArrayList<>();
                            List<MapUI> uiList = new ArrayList<>();

                            // Splits the route by building. Consecutive nodes in one building
                            // share a MapUI, a floor change adds that floor's map, and a building
                            // change closes the segment. For nodes on building 1 floor 1, building
                            // 1 floor 1, building 1 floor 2 and building 2 floor 1, this yields
                            // two MapUIs. The first has three nodes with the start map and the
                            // floor-2 map, and the second has one node with the building-2 map.
                            // clist must not be empty.
                            nodes.add(clist.get(0));
                            mapList.add(startMap);
                            for (int i = 1; i < clist.size(); i++) {
                                if (clist.get(i - 1).getMap().Building.equals(clist.get(i).getMap().Building)) {
                                    nodes.add(clist.get(i));
                                    if (clist.get(i - 1).getMap().Floor != clist.get(i).getMap().Floor) {
                                        mapList.add(clist.get(i).getMap());
                                    }
                                } else {
                                    uiList.add(new MapUI(view, mapList, nodes));
                                    mapList.clear();
                                    nodes.clear();
                                    // The node in the new building starts the new segment.
                                    nodes.add(clist.get(i));
                                    mapList.add(clist.get(i).getMap());
                                }
                            }

                            // Emits the last segment, which the loop never closes itself.
                            uiList.add(new MapUI(view, mapList, nodes));
                            listener.getMaps(uiList);
                        }


                        @Override
                        public void onFailed() {
                        }

                    });
                }
            }
        });
    }
}
