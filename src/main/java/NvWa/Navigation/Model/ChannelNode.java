/*
 * A Point that also carries a map id, a type code and the channels touching it, plus search state:
 * G and H costs whose sum getF returns, a Parent link, and a Status of UNKNOWN, CLOSED or OPENED.
 * Every constructor starts the node UNKNOWN with an empty channel list. getMap looks the node's
 * map up by MapId, and isInSameMap compares only MapId, not coordinates.
 */
package NvWa.Navigation.Model;

import NvWa.Navigation.VMap;

import java.util.ArrayList;

/**
 * 通道节点
 *
 */
public class ChannelNode extends Point {
    public static final int 出口 = 0;
    public static final int 楼梯 = 1;
    public static final int 升降梯 = 2;
    public static final int 扶梯 = 3;
    public static final int 天桥 = 4;
    public static final int 室内 = 5;

    public static final byte UNKNOWN = 0;
    public static final byte CLOSED = 1;
    public static final byte OPENED = 2;
    public short G;
    public short H;

    public ArrayList<Channel> channels; // 所有关联的通道
    public byte Status;
    public int Type;
    public ChannelNode Parent;
    public int MapId;

    public ChannelNode(int x,int y) {
        super(x,y);
        channels = new ArrayList<Channel>();
        Status = UNKNOWN;
    }

    public ChannelNode(Point p) {
        super(p.X,p.Y);
        channels = new ArrayList<Channel>();
        Status = UNKNOWN;
    }
    public ChannelNode(String p) {
        super();
        channels = new ArrayList<Channel>();
        Status = UNKNOWN;
        // Expects mapId_x_y, e.g. "3_10_20" gives MapId 3, X 10, Y 20; fewer than three parts, or
        // an x or y outside the short range, throws.
        String [] items=p.split("_");
        X = Short.parseShort(items[1]);
        Y = Short.parseShort(items[2]);
        MapId =Integer.parseInt(items[0]);
    }
    public  boolean isInSameMap(ChannelNode node)
    {
        return  node.MapId ==MapId;
    }
    public VMap getMap()
    {
       return VMap.getMap(MapId);
    }

    public short getF() {

        // The sum is narrowed to short, so G 30000 plus H 5000 yields -30536 rather than 35000.
        return (short) (G + H);
    }

}
