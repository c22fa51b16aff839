/*
 * A Line that also keeps an ordered list of ChannelNode stops; the two-node form keeps the
 * segment's geometry, while the list form leaves start and end null.
 */
package NvWa.Navigation.Model;

import java.util.ArrayList;

/**
 * 通道
 *
 */
public class Channel extends Line {
    public ArrayList<ChannelNode> Nodes;

    public Channel(ChannelNode n1, ChannelNode n2) {
        super(n1, n2);
        Nodes = new ArrayList<ChannelNode>();
        Nodes.add(n1);
        Nodes.add(n2);
    }

    public Channel(ArrayList<ChannelNode> nodes) {
        // Passing nulls makes the Line constructor return early, so Ratio, Offset and IsVertical
        // keep their defaults; each node is then linked back to this channel, and the caller's
        // list itself becomes Nodes.
        super(null, null);
        for (ChannelNode node : nodes)
            node.channels.add(this);
        Nodes = nodes;
    }
}
