package com.ibm.switches;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class SwitchNode {
	private String 	swType;
	private String 	swID;
	private String 	swIP;
	private String 	swUserName;
	private String 	swPassword;
	//                  k:portName,  Vector<>vlanIDs
    //

	HashMap portMap         = new HashMap();

	//                          portName, null 
    //
	HashMap externalPortMap = new HashMap();

	//hold the previous used global vlan list
	Vector	globalVlanList = null;

	
	/**
	 * Ports recorded with addExternalPort only get VLANs when setGlobalVlanIDs runs after them.
	 */
	SwitchNode( String type, String id, String ip, String userName, String password) 
	{
		this.swType     = type;
		this.swID       = id;
		this.swIP       = ip;
		this.swUserName = userName;
		this.swPassword = password;
	}
	public String getType() { return swType; }
	public String getID()   { return swID;   }
	public String getIP()   { return swIP;   }
	public String getUserName() { return  swUserName; }
	public String getPassword()	{return swPassword;   }
	/**
	 * This switch vlan is included in the given global vlan list
	 * @param portID
	 * @return
	 */
	public boolean addExternalPort(String portID)
	{
		boolean success = false;
		
		if (portID != null)
		{
			// Stored with a null value; only the key is used.
			this.externalPortMap.put(portID, null);
			success = true;
		}
		return success;
	}	
	
	/**
	 * Adds portID and vlan ID to choose to the hash map
	 * @param portID
	 * @param vlanIDs
	 * @return
	 */
	public boolean setPortVlanIDs (String portID, Vector vlanIDs) 
	{
		boolean success = false;
		
		if (portID != null && vlanIDs != null)
		{
			// The Vector is stored as given, so later changes by the caller show up in the map.
			this.portMap.put(portID, vlanIDs);
			success = true;
		}
		return success;
	}
	/**
	 * All external switch ports will have the same globalVlanList
	 * @param vlanIDs
	 * @return
	 */
	public boolean setGlobalVlanIDs (Vector vlanIDs)
	{
		boolean success = false;
		
		if (vlanIDs != null)
		{
			// Every external port known at this point gets this same Vector instance, replacing
			// any list it had. Ports added later need another call.
			globalVlanList = vlanIDs;
			Set externalPortSet = externalPortMap.entrySet();
			Iterator itExtPort = externalPortSet.iterator();
				
			while (itExtPort.hasNext())
			{
				Map.Entry ientry = (Map.Entry) itExtPort.next();
				String    extPortID = (String) ientry.getKey();
				
				//add the external port entry the the master portMap
				if (extPortID != null) {
					portMap.put(extPortID, vlanIDs);
				}
			}
			success = true;
		}
		return success;	
	}
	
	public Set getPortVlanIDs()
	{
		// Returns a live view of the map, in the shape resetAddPortsToVlans expects.
		return portMap.entrySet();	
	}
	public Vector getGlobalVlanList() 
	{
		return globalVlanList;
	}
	public void  dumpGlobalVlanList() 
	{
		if (globalVlanList != null) {

			Enumeration entry = globalVlanList.elements();
			
			while(entry.hasMoreElements()) {
				String vlanID = (String)entry.nextElement();
				System.out.print(" " + vlanID);
			}
		}
		else {
			System.out.println(" global vlan list is null");
		}
	}	
	
}//class switch node
