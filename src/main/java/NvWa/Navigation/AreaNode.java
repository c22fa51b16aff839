/*
 * Serializable pair of a map id and a company id string; the no-argument constructor leaves MapId
 * 0 and CompanyId null.
 */
package NvWa.Navigation;

import java.io.Serializable;

public class AreaNode implements Serializable {
	public AreaNode() {	}
	public int MapId;
	public String CompanyId;
	public AreaNode(int mapId,String companyId){
		this.MapId=mapId;
		this.CompanyId=companyId;
	}
	public static final long serialVersionUID =20032;
}
