/*
 * Fields for VM.create under their Xen-API names, set one by one before VM.create sends the map.
 * Numbers go as decimal strings, booleans as Booleans, and enum actions as lower-cased names.
 * Fields never set are absent from the map.
 */
package com.ibm.xenapi.structures;

import com.ibm.xenapi.Session;

/**
 * The fields of a VM to create.
 */
public class VMRecord extends XenAPIRecord {

	/**
	 * DESTROY is the only constant, and it is sent as "destroy".
	 */
	public enum OnNormalExit { DESTROY }

	public enum OnCrashBehaviour { DESTROY }

	public VMRecord(Session session) {
		super(session);
	}

	public void setNameLabel(String value) { fields.put("name_label", value); }

	public void setNameDescription(String value) { fields.put("name_description", value); }

	/**
	 * Even this int goes as text: 3 becomes "3".
	 */
	public void setUserVersion(int value) { fields.put("user_version", String.valueOf(value)); }

	/**
	 * Sent as an XML-RPC boolean, not as text.
	 */
	public void setIsaTemplate(boolean value) { fields.put("is_a_template", value); }

	public void setAutoPowerOn(boolean value) { fields.put("auto_power_on", value); }

	public void setIsControlDomain(boolean value) { fields.put("is_control_domain", value); }

	/**
	 * Memory sizes go as decimal text, for example 268435456 becomes "268435456", so 64-bit values
	 * stay intact.
	 */
	public void setMemoryDynamicMax(long value) { fields.put("memory_dynamic_max", String.valueOf(value)); }

	public void setMemoryDynamicMin(long value) { fields.put("memory_dynamic_min", String.valueOf(value)); }

	public void setMemoryStaticMin(long value) { fields.put("memory_static_min", String.valueOf(value)); }

	public void setMemoryStaticMax(long value) { fields.put("memory_static_max", String.valueOf(value)); }

	public void setVCPUsAtStartup(int value) { fields.put("VCPUs_at_startup", String.valueOf(value)); }

	public void setVCPUsMax(int value) { fields.put("VCPUs_max", String.valueOf(value)); }

	public void setActionsAfterShutdown(OnNormalExit value) { fields.put("actions_after_shutdown", value.name().toLowerCase()); }

	public void setActionsAfterCrash(OnCrashBehaviour value) { fields.put("actions_after_crash", value.name().toLowerCase()); }

	public void setActionsAfterReboot(OnNormalExit value) { fields.put("actions_after_reboot", value.name().toLowerCase()); }

	/**
	 * Unlike the other actions, this text is sent as given, without lower-casing.
	 */
	public void setActionsAfterSuspend(String value) { fields.put("actions_after_suspend", value); }

	public void setPVBootloader(String value) { fields.put("PV_bootloader", value); }

	public void setPVKernel(String value) { fields.put("PV_kernel", value); }

	public void setPVRamdisk(String value) { fields.put("PV_ramdisk", value); }

	public void setPVArgs(String value) { fields.put("PV_args", value); }

	/**
	 * Unlike VIFRecord, this takes the label text itself, for example "ACM:cso:red".
	 */
	public void setSecurityLabel(String value) { fields.put("security_label", value); }
}
