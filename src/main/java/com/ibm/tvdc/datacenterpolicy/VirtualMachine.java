package com.ibm.tvdc.datacenterpolicy;

/**
 * A class to that models a VM with a certain security label in a data center.
 */
public class VirtualMachine {

	private String vm_security_label= null;
	/**
	 * Outcome of the latest canColocate call; null before the first call.
	 */
	private CannotColocateVMsReason reason;
	
	/**
	 * Constructor.
	 * @param vm_security_label the security label of this virtual machine
	 */
	public VirtualMachine(String vm_security_label) {
		this.vm_security_label= vm_security_label;
	}
	
	/**
	 * Returns the VMs security label ;)
	 */
	public String getSecurityLabel() {
		return this.vm_security_label;
	}
	
	/**
	 * Checks whether this VM can be colocated with another one.
	 * @param othervm the other VM
	 * @param dcp the datacenter policy
	 * @return true if this VM and the othervm can be collocated, false else.
	 * @throws DatacenterPolicyException
	 */
	public boolean canColocate(VirtualMachine othervm, DatacenterPolicy dcp) 
		throws DatacenterPolicyException  {
		boolean rc;
		boolean can_colocate= true;
		String other_vm_label= othervm.getSecurityLabel();
		// Preset to INTERNAL_ERROR, so a policy exception thrown during a check leaves this
		// reason.
		reason= this.new CannotColocateVMsReason(CannotColocateVMsReason.INTERNAL_ERROR);
		
		// The checks run in this order and stop at the first failure. Conflicts come before
		// constraints, so the reason names only the first failing check.
		if (can_colocate) {  // 1. check for Virtual conflict. 
			rc= dcp.haveVirtualConflict(this.vm_security_label, other_vm_label);
			if (rc) { 
				can_colocate= false;
				reason= this.new CannotColocateVMsReason(CannotColocateVMsReason.IN_VIRTUAL_CONFLICTSET);
			}
		}
		
		if (can_colocate) {  // 2. check for Physical conflicts
			rc= dcp.havePhysicalConflict(this.vm_security_label, other_vm_label);
			if (rc) {
				can_colocate= false;
				reason= this.new CannotColocateVMsReason(CannotColocateVMsReason.IN_PHYSICAL_CONFLICTSET);
			}
		}
		
		if (can_colocate) { // 3. check for physical constraint matching
			rc= dcp.doMeetPhysicalConstraint(this.vm_security_label, other_vm_label);
			if (!rc) { // physical capabilities are not compatible.
				reason= this.new CannotColocateVMsReason(CannotColocateVMsReason.PHYSICAL_CONSTRAINTS_NOT_MET);
				can_colocate= false;
			}
		}
		
		if (can_colocate) { // 4. check for virtual constraint matching
			rc= dcp.doMeetVirtualConstraint(this.vm_security_label, other_vm_label);
			if (!rc) { // virtual capabilities are not compatible.
				reason= this.new CannotColocateVMsReason(CannotColocateVMsReason.VIRTUAL_CONSTRAINTS_NOT_MET);
				can_colocate= false;
			}
		}
		
		if (can_colocate) { // success case
			reason= this.new CannotColocateVMsReason(CannotColocateVMsReason.SUCCESS);
		}
		
		return can_colocate;
	}
	
	/**
	 * Checks whether this VM has access to a security label of a resource
	 * @param resource_label the security label of the resource
	 * @param dcp the datacenter policy
	 * @return false if the datacenter policy reports an error for the labels, true else.
	 */
	public boolean canAccessResource(String resource_label, DatacenterPolicy dcp) {
		boolean rc= true;
		try {
			// The result depends only on whether DatacenterPolicyException is thrown; the call's
			// return value is not used.
			dcp.haveCommonTypeVMandResourceLabels(vm_security_label, resource_label);
		} catch (DatacenterPolicyException e) {
			rc= false;
		}
		return rc;
	}
	
	/**
	 * Same codes and texts as PhysicalMachine.CannotHostVMReason. Values outside 0 to 5 print as
	 * an empty string.
	 */
	public class CannotColocateVMsReason {
		public static final int SUCCESS= 0; // no reason
		public static final int PHYSICAL_CONSTRAINTS_NOT_MET= 1;
		public static final int VIRTUAL_CONSTRAINTS_NOT_MET= 2;
		public static final int IN_PHYSICAL_CONFLICTSET= 3;
		public static final int IN_VIRTUAL_CONFLICTSET= 4;
		public static final int INTERNAL_ERROR= 5; 
		private int reason;
		
		
		public CannotColocateVMsReason(int reason) {
			super();
			this.reason= reason;
		}
		
		public String toString() {
			String msg="";
			switch (reason) {
			case SUCCESS:
				msg= "success";
				break;
			case PHYSICAL_CONSTRAINTS_NOT_MET:
				msg = "(physical) constraints not met";
				break;
			case VIRTUAL_CONSTRAINTS_NOT_MET:
				msg ="(virtual) constraints not met";
				break;
			case IN_PHYSICAL_CONFLICTSET:
				msg = "(physical) conflict set";
				break;
			case IN_VIRTUAL_CONFLICTSET:
				msg =  "(virtual) conflict set";
				break;
			case INTERNAL_ERROR:
				msg =  "internal error";
				break;
			}
			return msg;
		}
		
	}
	
}
