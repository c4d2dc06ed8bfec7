/*
 * Indexes host configurations two ways: by host name, and by blade center name plus slot.
 * createHostConfiguration fills both indexes at once and creates a blade center entry the first
 * time its name appears. getHostByName and getHostInSlot read the indexes back, and findVMbyName
 * scans every host for a VM name.
 */
package com.ibm.datacentermanager.cache;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Holds configuration data for a DataCenter
 */
public class DataCenterConfiguration {

    /**
     * A second host with the same name replaces the first here, although the first one stays in
     * its blade center slot.
     */
    HashMap<String,HostConfiguration>   hosts;
    HashMap<String,BladeCenterConfiguration> bcenters;

    public DataCenterConfiguration() {
        hosts=new HashMap<String,HostConfiguration>();
        bcenters=new HashMap<String,BladeCenterConfiguration>();
    }

    public HostConfiguration createHostConfiguration(String bcname,String name,int slot) {
    	HostConfiguration host=new HostConfiguration(name,slot);
    	addHost(host);
    	// a blade center already registered keeps the hosts of its other slots
    	BladeCenterConfiguration bcenter=bcenters.get(bcname);
    	if(bcenter==null) {
    		bcenter=new BladeCenterConfiguration(bcname);
    		addBcenter(bcenter);
    	}
    	// Reusing a slot replaces that slot's host in the blade center, while the old host stays
    	// in the name map if its name differs.
    	bcenter.addHost(slot,host);
    	return host;
    }

    private void addBcenter(BladeCenterConfiguration bcenter) {
    	bcenters.put(bcenter.getName(),bcenter);
    }
    
    /*
     * Add host to datacenter
     */
    void addHost(HostConfiguration host) {
        hosts.put(host.getName(),host);
    }
    
    /*
     * Returns specific HostConfiguration added to datacenter
     */
    HostConfiguration getHostByName(String name) {
    	return hosts.get(name);
    }
    
    HashMap<String,HostConfiguration> getAllHosts() {
    	// Returns the live map, so changes made by callers alter this configuration.
    	return hosts;
    }
    
    @Override
    public String toString() {
    	// Hosts are appended in the hash map's iteration order, which need not match the order
    	// they were added.
    	StringBuffer sb=new StringBuffer();
    	Collection<HostConfiguration> coll=hosts.values();
    	Iterator<HostConfiguration> iter=coll.iterator();
    	while(iter.hasNext()) {
    		HostConfiguration hc=iter.next();
    		sb.append(hc.toString());
    	}
    	return sb.toString();
    }
    
    /**
     * The result holds at most one VM per host, because each host looks the name up in its own
     * map; an empty list means no host has it.
     */
    public List<VMConfiguration> findVMbyName(String name) {
    	Vector<VMConfiguration> vms=new Vector<VMConfiguration>();
    	Collection<HostConfiguration> coll=hosts.values();
    	Iterator<HostConfiguration> iter=coll.iterator();
    	while(iter.hasNext()) {
    		HostConfiguration hc=iter.next();
    		VMConfiguration vm=hc.getVMbyName(name);
    		if(vm!=null) {
    			vms.add(vm);
    		}
    	}
    	return vms;
    }
    
    public HostConfiguration getHostInSlot(String bcname,int slot) {
    	// Stays null when the blade center name is unknown or its slot has no host.
    	HostConfiguration host=null;
    	BladeCenterConfiguration bconfig=bcenters.get(bcname);
    	if(bconfig!=null) {
        	host=bconfig.getHostBySlot(slot);
    	}
    	return host;
    }
}
