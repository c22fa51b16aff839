/*
 * Callback that receives a ChannelNode result list, or a call to onFailed.
 */
package NvWa.Navigation;

import NvWa.Navigation.Model.ChannelNode;

import java.util.List;

public interface IOnPathListener {
	
	public void onSucceed(List<ChannelNode> result);
	public void onFailed();
	
}
