package com.ibm.datacentermanager.cache;

import com.ibm.xenapi.Host;
import com.ibm.xenapi.Session;
import com.ibm.xenapi.VM;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Holds configuration data for a Host
 */
public class HostConfiguration {

    private Host host;
    private String name;
    private int slot;
    private HashMap<String,VMConfiguration> vms;
    private Session session;

    public HostConfiguration(String name,int slot) {
        this.name=name;
        this.slot=slot;
        vms=new HashMap<String,VMConfiguration>();
    }

    /*
     * Adds a VMConfiguration for the given VM to this HostConfiguration
     */
    public void addVM(String name, VM vm) {
        // The key is the caller's name, not one read from the VM, so a repeated name replaces the
        // earlier entry. The new configuration refers back to this host.
        VMConfiguration vmc=new VMConfiguration(this,vm);
        vms.put(name,vmc);
    }
    
    /*
     * Looks for specific vm configured within vms list
     */
    public VMConfiguration getVMbyName(String name) {
        return vms.get(name);
    }

    /*
     * Gets HashMap of all VMS configured within specific HostConfiguration
     */
    public HashMap<String,VMConfiguration> getAllVMs() {
        // Returns the live map; changes through it affect this host.
        return vms;
    }
    
    public Host getHost() {
    	return host;
    }
    
    /*
     * Gets name of specific HostConfiguration
     */
    public String getName() {
    	return name;
    }

    public Session getSession() {
        return session;
    }
    
    public VMConfiguration findVMbyName(String name) {
    	// Same lookup as getVMbyName; returns null when the name is absent.
    	return vms.get(name);
    }
    
    /*
     * Displays all VM's within set HostConfiguration
     */
    @Override
    public String toString() {
    	StringBuffer sb=new StringBuffer();
    	// Lists only VM names, one per line in HashMap order, e.g. "Host : h1\n VM : vm1\n"; the
    	// map values are never read.
    	sb.append("Host : "+getName()+"\n");
    	Set<Map.Entry<String,VMConfiguration>> entries = vms.entrySet();
    	Iterator<Map.Entry<String,VMConfiguration>> iter=entries.iterator();
    	while(iter.hasNext()) {
    		Map.Entry<String,VMConfiguration> entry=iter.next();
    		sb.append(" VM : "+entry.getKey()+"\n");
    	}
    	return sb.toString();
    }

    public int getSlot() {
        return slot;
    }
}
