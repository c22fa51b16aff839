/*
 * Callback that receives a list of MapUI objects through getMaps.
 */
package NvWa.Navigation;

import java.util.List;

public interface IOnMapListener {
	public void getMaps(List<MapUI> mapList);
    
}
