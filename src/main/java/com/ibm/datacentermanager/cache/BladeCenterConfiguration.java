/*
 * Keeps one named blade center's hosts keyed by slot number, filled by package code and read back
 * by slot.
 */
package com.ibm.datacentermanager.cache;

import java.util.HashMap;

public class BladeCenterConfiguration {

	private String name;
	
	private HashMap<Integer,HostConfiguration> hosts=null;
	
	BladeCenterConfiguration(String name) {
		hosts=new HashMap<Integer,HostConfiguration>();
		this.name=name;
	}
	
	void addHost(int slot,HostConfiguration host) {
		// A second host put into the same slot replaces the first.
		hosts.put(slot, host);
	}
	
	public String getName() {
		return name;
	}
	
	public HostConfiguration getHostBySlot(int slot) {
		return hosts.get(slot);
	}
}
