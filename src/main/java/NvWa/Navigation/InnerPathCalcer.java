/*
 * Best-first search over ChannelNodes joined by Channels, from several start nodes to whichever
 * end node qualifies first. StartSearchPath seeds the open list. searchPath then repeatedly closes
 * the lowest-F node and opens its channel neighbours until an end node is accepted, and returns
 * that node's Parent chain reversed so it finishes at the end node. G grows by straight-line
 * distance, and H is the Manhattan distance to the nearest end plus that end's H. Status, G, H and
 * Parent live on the nodes themselves and are not reset here.
 */
package NvWa.Navigation;

import NvWa.Navigation.Model.Channel;
import NvWa.Navigation.Model.ChannelNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class InnerPathCalcer {
	
	public ArrayList<ChannelNode> openList=new ArrayList<ChannelNode>();
    public ChannelNode currentNode=null;
    private List<ChannelNode> end;

    public List<ChannelNode> StartSearchPath(List<ChannelNode> start,List<ChannelNode> end) throws Exception
    {
        openList.clear();
        this.end=end;
        // Start nodes have no parent, whatever an earlier search left here.
        currentNode=null;
        for (ChannelNode node : start) {
			// Start nodes enter with the G they already carry and are given no Parent.
			CheckNodeStatus(node);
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

            // An end node is accepted once it has a Parent and no open node has a lower F; it need
            // not be the node just closed.
            ChannelNode finalNode = getFinalNode();
            if (finalNode!=null)
            {
                //find path
            	ArrayList<ChannelNode> shortestPath=new ArrayList<ChannelNode>();
                while (finalNode!=null)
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
        // Null means the open list emptied before any end node qualified.
        return null;

    }

    private ChannelNode getFinalNode() {
    	for (ChannelNode channelNode : end) {
    		if (channelNode.Parent!=null) {
    			boolean isBest=true;
    			for (ChannelNode node : openList) {
					if (channelNode.getF()> node.getF()) {
						isBest=false;
						break;
					}
				}
    			if (isBest) {
    				return channelNode;
				}
			}
		}
    	return null;
	}

	public ChannelNode getNextNode()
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
    					if (currentNode!=null) {
    						short g=calcG(sNode.X,sNode.Y);
    						// The Parent moves to the current node only when the new G is strictly
    						// lower.
    						if (node.G> g) {
    	                        node.G = g;
    	                        node.Parent = currentNode;
    	                    }
    						if (node.H == 0)
                            {
                                node.H = calcH(node);
                            }
						}
                		return;
					}
    			}
    		}
            else if (sNode.Status == ChannelNode.UNKNOWN)
            {
            	if (currentNode != null)
                {
                    sNode.G = calcG(sNode.X,sNode.Y);
                    sNode.Parent = currentNode;
                }

                // end nodes keep their own H
                if (!end.contains(sNode))
                {
                    sNode.H = calcH(sNode);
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
                	// The sort is by F descending, so these are the 40 highest-F entries;
                	// resetting them to UNKNOWN lets a later neighbour open them again.
                	for (int i = 0; i < 40; i++) {
                		openList.get(0).Status=ChannelNode.UNKNOWN;
                		openList.remove(0);
					}
				}
			}
    }catch (Exception e) {
    	// Any exception is printed and the search goes on.
    	e.printStackTrace();
	}
    }

    private short calcH(ChannelNode node)
    {
    	int res=Integer.MAX_VALUE;
    	for (ChannelNode endNode : end) {
    		// Example: node (2,3) with end nodes (5,7) H 1 and (0,0) H 10 gives 3+4+1=8 and
    		// 2+3+10=15, so H is 8.
    		int h=Math.abs(node.X-endNode.X)+Math.abs(node.Y-endNode.Y)+endNode.H;
			if (res>h) {
				res=h;
			}
		}
        return (short) res;
    }
    
    private short calcG(int x,int y)
    {
    	// This needs a non-null currentNode: from (0,0) with G 10 to (3,4) the step is 5, giving
    	// 15, truncated to short.
    	double g=Math.sqrt((x-currentNode.X)*(x-currentNode.X)+(y-currentNode.Y)*(y-currentNode.Y));
        return (short) (currentNode.G + g);
    }
}
