package com.ibm.switches;

import com.ibm.xenapi.structures.XSPolicyLabel;

import java.util.regex.Pattern;

public class LabelAssignment {
	public String ID;
	public String moduleName;
	public String policyName;
	public String labelName;
	private static final String REGEX_COL = ":";
	
	public LabelAssignment(final String entryID, final String module, final String policy,
			final String label) {
		ID = entryID;
		moduleName = module;
		policyName = policy;
		labelName = label;
	}
	/**
	 * 
	 * <p> 
	 * @param labelDiscriptorStr this is the string corresponding to one"<moduleName: policyName: labelName>"
	 *                           notice the colons.	
	 * @return true of the operation was successfull meaning that it is a label pattern of 3 strings seperated by
	 * colons. false means the string was corrupt. You should not continue.
	 */
	public boolean setLabel(String labelDiscriptorStr) {
		final Pattern plabel = Pattern.compile(REGEX_COL);
		final String[] labelItems = plabel.split(labelDiscriptorStr);
		if (labelItems.length != 3) {
			return false;
		}
		moduleName = labelItems[0];
		policyName = labelItems[1];
		labelName = labelItems[2];
		return true;
	}
	public String getID(){
		return ID;
	}
	public String getModuleName(){
		return moduleName;
	}
	public String getPolicyName(){
		return policyName;
	}
	public String getLabelName(){
		return labelName;
	}
	public XSPolicyLabel getLabelDescriptorName() {
		return new XSPolicyLabel(moduleName, policyName, labelName);
	}
	public boolean labelDescriptorEquals(LabelAssignment obj) {
		if (moduleName.equals(obj.getModuleName()) && policyName.equals(obj.getPolicyName()) 
				&& labelName.equals(obj.getLabelName())) {
			return true;
		}
		else return false;
	}
	public boolean labelHeaderEquals(LabelAssignment obj) {
		if (moduleName.equals(obj.getModuleName()) && policyName.equals(obj.getPolicyName())) {
			return true;
		} else {
			return false;
		}
	}
	
	
	
}
