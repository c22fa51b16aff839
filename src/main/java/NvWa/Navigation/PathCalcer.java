/*
 * Best-first search over ChannelNodes from one start node to one end node, with step costs from
 * calcG. StartSearchPath closes the start and opens its channel neighbours. searchPath then
 * repeatedly closes the lowest-F open node and opens its neighbours until the end is closed with
 * no lower F left open. H is not written here, and Status, G and Parent live on the nodes and are
 * not reset here.
 */
package NvWa.Navigation;

import NvWa.Navigation.Model.Channel;
import NvWa.Navigation.Model.ChannelNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PathCalcer {
	
	private ArrayList<ChannelNode> openList=new ArrayList<ChannelNode>();
    private ChannelNode currentNode=null;
    private ChannelNode end;

    public List<ChannelNode> StartSearchPath(ChannelNode start,ChannelNode end) throws Exception
    {
        openList.clear();
        this.end=end;
        // The start is expanded directly and never enters the open list; its G is used as given.
        // It counts as closed, so no neighbour takes it back as a child.
        currentNode=start;
        start.Status=ChannelNode.CLOSED;
        for (Channel channel : start.channels) {
    		for (ChannelNode node : channel.Nodes) {
    			if (node!=currentNode) {
    				CheckNodeStatus(node);
				}
			}
		}
        return searchPath();
    }

    protected List<ChannelNode> searchPath()
    {
        while (openList.size() != 0)
        {
            //从openList中取出F值最小的节点，作为新的当前节点
            currentNode = getNextNode();
            openList.remove(currentNode);
            currentNode.Status=ChannelNode.CLOSED;

            // The end is accepted only after it is closed and no open node has a lower F.
            if (isFinalNode())
            {
                //find path, without the start and end nodes
            	ChannelNode finalNode = currentNode.Parent;
            	ArrayList<ChannelNode> shortestPath=new ArrayList<ChannelNode>();
                // Walking stops at the first node with no Parent: for start, a, b, end with an
                // unparented start, the result is [a, b].
                while (finalNode.Parent!=null)
                {
                	shortestPath.add(finalNode);
                	finalNode = finalNode.Parent;
                }
                Collections.reverse(shortestPath);
                return shortestPath;
            }
            else
                addNodeToOpenList();
        }
        // Null means the open list emptied without the end being accepted.
        return null;

    }

    private boolean isFinalNode() {
    	if (currentNode==end) {
			for (ChannelNode node : openList) {
				if (end.getF()> node.getF()) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	private ChannelNode getNextNode()
    {
        ChannelNode bestF = null;
        for (ChannelNode node : openList) {
			if (bestF==null||bestF.getF()> node.getF())
                bestF = node;
		}
        return bestF;
    }

    private void addNodeToOpenList() {
    	for (Channel channel : currentNode.channels) {
    		for (ChannelNode node : channel.Nodes) {
    			if (node!=currentNode) {
    				CheckNodeStatus(node);
				}
			}
		}
    }

    private void CheckNodeStatus(ChannelNode sNode)
    {
    	try {
    		if (sNode.Status==ChannelNode.CLOSED) {
                return;
			}
    		if (sNode.Status == ChannelNode.OPENED){// openList
    			for (ChannelNode node : openList) {
    				if (node.equals(sNode)) {
                		// Cost through the current node; the Parent changes only when this is
                		// strictly lower than the stored G.
                		short g= (short) (currentNode.G+calcG(sNode, currentNode));
                		if (node.G> g) {
                            node.G = g;
                            node.Parent = currentNode;
                        }
                		return;
					}
    			}
    		}
            else if (sNode.Status == ChannelNode.UNKNOWN)
            {
            	if (currentNode != null)// currentNode will always not be null, but anyway...
                {
                    sNode.G = (short) (currentNode.G+calcG(sNode, currentNode));
                    sNode.Parent = currentNode;
                }

                openList.add(sNode);
                sNode.Status = ChannelNode.OPENED;
                
                // drop the 40 nodes with the highest F once the open list grows too large
                if (openList.size()>300) {
                	// The comparator below gives 0 only when getF throws, and this property
                	// requests the legacy merge sort for it.
                	System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
                	Collections.sort(openList, new Comparator<ChannelNode>() {
						@Override
						public int compare(ChannelNode n1, ChannelNode n2) {
							int i=0;
							try {
								i=n1.getF()>n2.getF()?-1:1;
							} catch (Exception e) {
								e.printStackTrace();
							}
							return i;
						}
					});
                	for (int i = 0; i < 40; i++) {
                		// The sort is by F descending, so these are the 40 highest-F entries;
                		// UNKNOWN lets them be opened again later.
                		openList.get(0).Status=ChannelNode.UNKNOWN;
                		openList.remove(0);
					}
				}
			}
    }catch (Exception e) {
    	e.printStackTrace();
	}
    }
    
    public short calcG(ChannelNode n1,ChannelNode n2){
    	short s=60;
    	// Nodes on the same map cost their Manhattan distance; otherwise n1's Type picks a fixed
    	// cost.
    	int type=n1.isInSameMap(n2)?ChannelNode.室内:n1.Type;
    	switch (type) {
		// Across maps, ChannelNode.出口 costs 120, 楼梯, 升降梯 and 天桥 keep 60, 扶梯 costs 30, and any
		// other type costs 0.
		case ChannelNode.出口:
			s=120;
			break;
		case ChannelNode.楼梯:
		case ChannelNode.升降梯:
		case ChannelNode.天桥:
			break;
		case ChannelNode.扶梯:
			s=30;
			break;
		case ChannelNode.室内:
			// Example: (0,0) to (3,4) on one map costs 7.
			s=(short) (Math.abs(n1.X-n2.X)+Math.abs(n1.Y-n2.Y));
			break;
		default:
			s=0;
			break;
		}
    	return s;
    }
}
