package com.ibm.tvdc.datacenterdescription;

/**
 * The root of a datacenter description document: holds its datacenter element.
 */
public class DocumentRoot {

	private DatacenterType datacenter;

	public DocumentRoot(DatacenterType datacenter) {
		this.datacenter = datacenter;
	}

	public DatacenterType getDatacenter() {
		return datacenter;
	}
}
