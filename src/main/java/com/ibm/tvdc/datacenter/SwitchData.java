package com.ibm.tvdc.datacenter;

/**
 * A switch module of a bladecenter, as the datacenter description gives it.
 */
public class SwitchData {

	private String name;
	private String type;
	private String ip;
	private String username;
	private String password;

	public SwitchData(String name, String type, String ip, String username, String password) {
		this.name = name;
		this.type = type;
		this.ip = ip;
		this.username = username;
		this.password = password;
	}

	/** The switch index, "1" or "2". */
	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getIP() {
		return ip;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}
