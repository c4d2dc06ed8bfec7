/*
 * Immutable holder for one blade host's type, name, Xen-API port and Xend login, built by
 * DataCenterTopology from a host element; it does no validation, so an absent attribute arrives as
 * an empty string.
 */
package com.ibm.tvdc.datacenter;

/**
 * The host running on a blade, as the datacenter description gives it.
 */
public class HostData {

	private String type;
	private String hostname;
	/**
	 * The short type caps this at 32767.
	 */
	private short xenapiPort;
	private String xendUsername;
	private String xendPassword;

	public HostData(String type, String hostname, short xenapiPort, String xendUsername, String xendPassword) {
		this.type = type;
		this.hostname = hostname;
		this.xenapiPort = xenapiPort;
		this.xendUsername = xendUsername;
		this.xendPassword = xendPassword;
	}

	public String getType() {
		return type;
	}

	public String getHostname() {
		return hostname;
	}

	public short getXenapiPort() {
		return xenapiPort;
	}

	public String getXendUsername() {
		return xendUsername;
	}

	public String getXendPassword() {
		return xendPassword;
	}
}
