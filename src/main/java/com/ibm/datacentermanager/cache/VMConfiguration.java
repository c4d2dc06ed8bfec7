/*
 * Pairs a VM handle with the host configuration that owns it; HostConfiguration.addVM builds one
 * per VM, and the pair has no setters.
 */
package com.ibm.datacentermanager.cache;

import com.ibm.xenapi.VM;

/**
 * Holds configuration data for a Virtual Machine
 */
public class VMConfiguration {

    private VM vm;
    private HostConfiguration host;

    public VMConfiguration(HostConfiguration host, VM vm) {
        this.host=host;
        this.vm=vm;
    }

    public VM getVM() {
        return vm;
    }

    public HostConfiguration getHostConfiguration() {
        return host;
    }

}
