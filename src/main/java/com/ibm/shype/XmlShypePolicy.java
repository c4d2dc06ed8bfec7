package com.ibm.shype;

import com.ibm.DocumentRoot;
import com.ibm.FromPolicyType;
import com.ibm.ObjectLabelsType;
import com.ibm.ResourceLabelType;
import com.ibm.SecurityLabelTemplateType;
import com.ibm.SimpleTypeEnforcementTypesType;
import com.ibm.SingleSimpleTypeEnforcementType;
import com.ibm.SubjectLabelsType;
import com.ibm.VirtualMachineLabelType;
import com.ibm.impl.IbmFactoryImpl;
import com.ibm.util.IbmResourceUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/***
 * 
 * XmlShypePolicy - access critical parts of shype policy;
 * main() is for command line testing
 *
 */
public class XmlShypePolicy {

	private HashMap subjectSimpleTypeMap;
	private HashMap objectSimpleTypeMap;
	private String policyNameHeader;
	private DocumentRoot docroot = null;
	private String xmlPolicy = null;

	public final static String RAY_TEST_POLICY="/configs/ray/xm-test.xml"; 

	public static void main(String[] args) 
	{
		String policyFileName = null;
		String subjLabelName = null;
		String objLabelName = null;
		boolean share = false;
		boolean dump = false;
		boolean displayType = false;
		boolean jardirFlag = false;


		// At least two arguments are needed because -policy takes a value.
		if (args.length < 2)
		{
			printUsage();
			System.exit(1);
		}
		for (int i=0; i < args.length; i++)
		{
			if (args[i].equals("-policy")) {
				// Options that take a value consume it by advancing i past it.
				i++;
				if (i < args.length)
					policyFileName = args[i];
				else
				{
					System.err.println("-policy argument needs parameter");
					System.exit(1);
				}
			}
			else if (args[i].equals("-s")) {
				i++;
				if (i < args.length)
					subjLabelName = args[i];
				else
				{
					System.err.println("-s argument needs parameter");
					System.exit(1);
				}
			}
			else if (args[i].equals("-o")) {
				i++;
				if (i < args.length)
					objLabelName = args[i];
				else
				{
					System.err.println("-o argument needs parameter");
					System.exit(1);
				}
			} else if (args[i].equalsIgnoreCase("--ray")) {
				// --ray is matched ignoring case and also sets jardirFlag, so the path is read
				// from the class path. A later -policy replaces this file name.
				policyFileName=RAY_TEST_POLICY;
				jardirFlag=true;
			}
			else if (args[i].equals("-share"))
			{
				share = true;
			}
			else if (args[i].equals("-dump"))
			{
				dump = true;
			}
			else if (args[i].equals("-displaytype"))
			{
				displayType = true;
			}
			else if (args[i].equals("-jardir"))
			{
				jardirFlag = true;
			}
			else
			{
				System.err.println("bad command line argument: "+ args[i]);
				printUsage();
				System.exit(1);
			}

		}
		if (policyFileName == null)
		{
			printUsage();
			System.exit(1);
		}

		/*
		 * Testing of the ShyPE Policy emf objects
		 */
		try {
			// open policy to test
			DocumentRoot docroot;
			XmlShypePolicy policyObject;
			if (jardirFlag) {
				// test locating files in JAR
				String xmlpolicy = loadFile(policyFileName);
				// loadFile returns null when the resource is missing, and initialize() then
				// returns false.
				policyObject = new XmlShypePolicy(xmlpolicy);
			}
			else 
			{
				try (InputStream istream= new FileInputStream(policyFileName)) {
					docroot = IbmResourceUtil.getInstance().load(istream);
				}
				policyObject = new XmlShypePolicy(docroot);
			}
			if (!policyObject.initialize()) {
				System.err.println("Could not read the policy " + policyFileName);
				System.exit(1);
			}

			if (share) {
				boolean success = policyObject.shareSimpleTypeTypes(subjLabelName, objLabelName); 
				System.out.println(" Labels: "+subjLabelName+" AND "+objLabelName +" share: "+success);
			}
			if (displayType) {
				// Subject label(s)
				Vector labelVec = policyObject.getSubjectSimpleTypeEnforcementTypes(subjLabelName);
				if (labelVec != null) {
					System.out.println(" Subject Label: "+subjLabelName);
					Enumeration e = labelVec.elements();
					while (e.hasMoreElements()) 
					{
						String type = (String)e.nextElement();
						System.out.println("\ttype:  "+type);
					}
				}
				else
				{
					System.out.println(" Subject Label: "+labelVec);
				}
				// Obj label(s)
				String olabel= policyObject.getObjectSimpleTypeEnforcementType(objLabelName);
				System.out.println(" Object Label: "+objLabelName +" type: "+olabel);
			}

			if (dump) {
				policyObject.dumpSimpleTypeEnforcementTypes();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public XmlShypePolicy (DocumentRoot docroot)
	{
		this.docroot = docroot;	
	}
	public XmlShypePolicy (String xmlPolicy)
	{
		this.xmlPolicy = xmlPolicy;	
	}
	private boolean convertXmlPolicytoDocRoot()
	{
		// getBytes() uses the platform default charset, whereas calcUpdatePolicy encodes as UTF-8.
		ByteArrayInputStream inputStream = new ByteArrayInputStream (xmlPolicy.getBytes ());
		try {
			docroot = IbmResourceUtil.getInstance().load(inputStream);
		} catch (IOException e) {
			return false;
		}
		return true;
	}
	/*
	 * Populate all of the maps with simple type enforcement information from the policy
	 * 
	 */
	public boolean initialize()
	{
		boolean success = true;

		// Returns false with the maps left unset when no policy source was given or the XML fails
		// to load.
		if ((docroot == null) && (xmlPolicy == null))
			return false;

		if (docroot == null)
		{	
			success = convertXmlPolicytoDocRoot();
		}

		if (!success) return success;

		// Drill down into appropriate section of policy
		SecurityLabelTemplateType slt = docroot.getSecurityPolicyDefinition().getSecurityLabelTemplate();

		// Get policy name
		policyNameHeader = docroot.getSecurityPolicyDefinition().getPolicyHeader().getPolicyName();

		// Get VM Labels
		SubjectLabelsType slabels = slt.getSubjectLabels();
		List vmlabels = slabels.getVirtualMachineLabel();
		subjectSimpleTypeMap = new HashMap();
		Iterator iter = vmlabels.iterator();
		while (iter.hasNext())
		{
			VirtualMachineLabelType vml = (VirtualMachineLabelType) iter.next();
			String subjectLabelName = vml.getName().getValue();
			// get the SimpleTypeEnforcement Types for this subject
			List stypes = vml.getSimpleTypeEnforcementTypes();
			HashMap typeMap = new HashMap();

			Iterator labelIter = stypes.iterator();
			while (labelIter.hasNext())
			{
				SimpleTypeEnforcementTypesType ste = (SimpleTypeEnforcementTypesType)labelIter.next();
				List listSte = ste.getType_();
				Iterator iterSte = listSte.iterator();
				// Collect SimpleTypeEnforcement Type[s] 
				while (iterSte.hasNext())
				{
					String typeName = (String)iterSte.next();
					// The HashMap serves as a set of type names. Its values are always null, so a
					// type listed twice collapses to one key.
					typeMap.put(typeName, null);
				}
			}
			// map (HashMap) simple type name to each VM Label/Name
			subjectSimpleTypeMap.put(subjectLabelName, typeMap);
		}

		// Get Resource Labels (object label name and its simple type enforcement type)
		ObjectLabelsType olabels = slt.getObjectLabels();
		if (olabels != null)
		{
			List reslabels = olabels.getResourceLabel();
			// This map is created only when the policy has object labels. Without them it stays
			// null, and object lookups return null or false.
			objectSimpleTypeMap = new HashMap();
			Iterator objIter = reslabels.iterator();
			while (objIter.hasNext())
			{
				ResourceLabelType res = (ResourceLabelType) objIter.next();
				String objectLabelName = res.getName().getValue();
				SingleSimpleTypeEnforcementType objtype = res.getSimpleTypeEnforcementTypes();
				String objSte = objtype.getType_();
				// Construct a map of (HashMap) each Object Label Name to its one simple enforcement type 
				objectSimpleTypeMap.put(objectLabelName, objSte);
			}
		}
		return success;
	}

	public boolean checkPolicyName(String policyName)
	{
		// policyNameHeader is set only by initialize(), so that must run first.
		if (policyNameHeader.equals(policyName)) {
			return true;
		}
		return false;
	}

	public String get_name()
	{
		return policyNameHeader;
	}

	public Set getResourceLabelMap()
	{
		if (objectSimpleTypeMap == null)
			return null;
		// The entry set is backed by the map, so changes made through it affect later lookups.
		return objectSimpleTypeMap.entrySet();
	}

	/*
	 * Test The subject for a matching type to the object's single simple type
	 */
	public boolean shareSimpleTypeTypes(String subjectLabelName, String objectLabelName) {
		boolean share = false;
		String objStringType = null;
		HashMap subjTypeMap = null;

		if (objectSimpleTypeMap == null)
			return share;
		if (subjectSimpleTypeMap == null)
			return share;
		// The result is false when either map is missing, the object label is unknown, or the
		// subject label is unknown.
		if (objectSimpleTypeMap.containsKey(objectLabelName))
		{
			objStringType = (String)objectSimpleTypeMap.get(objectLabelName);
		}
		if (objStringType == null)
			return share;

		// See if subject has this simple type
		subjTypeMap = (HashMap) subjectSimpleTypeMap.get(subjectLabelName);
		if (subjTypeMap != null) 
		{
			if (subjTypeMap.containsKey(objStringType))
			{
				share =true;
			}
		}

		return share;
	}

	/*
	 *  For the given Object Label Name, get its single simple type  
	 */
	public String getObjectSimpleTypeEnforcementType(String objectLabelName) {
		String type;
		if (objectSimpleTypeMap == null)
			return null;
		if (objectSimpleTypeMap.containsKey(objectLabelName))
		{
			type = (String)objectSimpleTypeMap.get(objectLabelName);
		}
		else
			return null;

		return type;
	}
	/*
	 *  For the given vm label, get its simple type[s]
	 *  NOTE: returns null if the maps are not initialized or the label is unknown. 
	 */
	public Vector getSubjectSimpleTypeEnforcementTypes(String subjectLabelName) {
		HashMap typeMap;
		Vector typeVector=null;
		if (subjectSimpleTypeMap == null)
			return null;

		if (subjectSimpleTypeMap.containsKey(subjectLabelName))
		{
			typeMap = (HashMap) subjectSimpleTypeMap.get(subjectLabelName);
			if (typeMap == null)
				return null;
		}
		else
			return typeVector;
		// A known label with no types yields an empty Vector, while an unknown label yields null.
		// Element order follows HashMap iteration and is not fixed.
		typeVector = new Vector();
		Set tset = typeMap.entrySet();
		Iterator tentry = tset.iterator();
		while (tentry.hasNext())
		{
			Map.Entry tItem = (Map.Entry)tentry.next();
			typeVector.add(tItem.getKey());
		}
		return typeVector;
	}

	/*
	 *  Debugging routine which dumps the local knowledge of the translated ShyPE policy 
	 * part.
	 */
	public void dumpSimpleTypeEnforcementTypes()
	{
		System.out.println(" Policy name = "+policyNameHeader);
		// print subject
		if (subjectSimpleTypeMap != null)
		{
			Set set = subjectSimpleTypeMap.entrySet();	
			Iterator entry = set.iterator();
			while (entry.hasNext())
			{
				Map.Entry item = (Map.Entry) entry.next();
				System.out.println(" Subject (STE) Label Name: "+item.getKey());

				HashMap typeMap = (HashMap) item.getValue();
				Set tset = typeMap.entrySet();
				Iterator tentry = tset.iterator();
				while (tentry.hasNext())
				{
					Map.Entry tItem = (Map.Entry)tentry.next();
					System.out.println("\t Type Name(s): "+tItem.getKey());
				}
			}
		}
		// print object
		if (objectSimpleTypeMap != null)
		{
			Set objset = objectSimpleTypeMap.entrySet();
			Iterator objentry = objset.iterator();
			while (objentry.hasNext())
			{
				Map.Entry item = (Map.Entry) objentry.next();
				System.out.println(" Object Resource Label Name: "+item.getKey() 
						+" Simpe Type: "+item.getValue());
			}

		}

	}

	public static String loadFile(String fileName)
	{
		StringBuffer buffer = null;
		try {
		    // The name is resolved as a class-path resource. A leading slash makes it relative to
		    // the class-path root, as with RAY_TEST_POLICY.
		    InputStream is = XmlShypePolicy.class.getResourceAsStream(fileName);
		    if (is == null) {
		    	System.err.println(" lF::Error: Unable to get:"+fileName );
		    	return null;
		    }
			Reader reader = new InputStreamReader(is);
			buffer = new StringBuffer();
			BufferedReader in = new BufferedReader(reader);
			String line;
			while ((line = in.readLine()) != null) {
				// Every line gets "\n", so line endings become "\n" and non-empty text always ends
				// with one.
				buffer.append(line + "\n");
			}
			in.close();
		} catch (FileNotFoundException e) {
			System.err.println("Could not find file " + fileName);
		} catch (IOException e) {
		}
		// If an IOException occurs after reading has started, the text read so far is returned.
		if (buffer == null) return null;
		return buffer.toString();
	}
	/**
	 * Take a new policy XML, set its from-policy to the current policy, move version
	 * numbers and mark renamed labels with their old names. Return new policy as an XML String.
	 */
public String calcUpdatePolicy(String future_xml, 
		int majinc, int mininc,
		HashMap<String,String> vmlabel_renamings, HashMap<String,String> reslabel_renamings)
		{
		String result = future_xml;

		InputStream resistream = null;
		try {
			resistream = new ByteArrayInputStream(result.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			return null;
		}

		try {
			// docroot is set by the DocumentRoot constructor or by initialize(), so an instance
			// built from a string must be initialized before this call.
			DocumentRoot curdocroot = docroot;
			
			// set the from_policy (name and version) from the current policy
			String cur_name = curdocroot.getSecurityPolicyDefinition().getPolicyHeader().getPolicyName();
			String cur_vers = curdocroot.getSecurityPolicyDefinition().getPolicyHeader().getVersion();
			
			IbmResourceUtil util = IbmResourceUtil.getInstance();
			DocumentRoot resdocroot = util.load(resistream);
			FromPolicyType fpt = resdocroot.getSecurityPolicyDefinition().getPolicyHeader().getFromPolicy();
			if (fpt == null)
			{
				fpt = IbmFactoryImpl.init().createFromPolicyType();
				resdocroot.getSecurityPolicyDefinition().getPolicyHeader().setFromPolicy(fpt);				
			}

			// set the from name and version to the current policy name and version info
			resdocroot.getSecurityPolicyDefinition().getPolicyHeader().getFromPolicy().setPolicyName(cur_name);
			resdocroot.getSecurityPolicyDefinition().getPolicyHeader().getFromPolicy().setVersion(cur_vers);
			
			// set updated version based on the majinc and mininc values
			String[] ver = cur_vers.split("\\.");
			String new_ver = null;
			// Version strings are "major.minor". A major bump resets minor to 0; otherwise minor
			// grows by mininc. For current "2.3", majinc=1 gives "3.0", and majinc=0 with mininc=1
			// gives "2.4". When majinc is 0, the current version needs a part after the dot.
			int major = Integer.valueOf(ver[0]);
			int minor = 0;
			
			if (majinc != 0)
				major += majinc;
			else // inc the minor version number only if the major one is unchanged
				minor = Integer.valueOf(ver[1]) + mininc;
			new_ver = major+"."+minor;
			// Any version already present in future_xml is overwritten here.
			resdocroot.getSecurityPolicyDefinition().getPolicyHeader().setVersion(new_ver);

			// for each vmlabel in vmlabel_renamings, see if it is in the result
			// if so, then set its from to the old label name
			if (vmlabel_renamings != null)
			{
			SubjectLabelsType slt = resdocroot.getSecurityPolicyDefinition().getSecurityLabelTemplate().getSubjectLabels();
			List<VirtualMachineLabelType> list = slt.getVirtualMachineLabel();
			Iterator<VirtualMachineLabelType> iter = list.iterator();
			while(iter.hasNext()) {
				VirtualMachineLabelType vml = iter.next();
				String lab = vml.getName().getValue();
				System.out.println("VM label: " + lab);
				// Only labels that appear as a new name in the renamings get a from attribute; all
				// other labels are left unchanged.
				if (vmlabel_renamings.containsValue(lab)) {
					// find the 'from' name in vmlabel_renamings
					String oldlab = reverse_lookup(vmlabel_renamings, lab);
					
					vml.getName().setFrom(oldlab);
				}
			}
			}
			
			// A policy without resource labels has no object labels section to rename in.
			if ((reslabel_renamings != null) &&
				(resdocroot.getSecurityPolicyDefinition().getSecurityLabelTemplate().getObjectLabels() != null))
			{
			ObjectLabelsType slt = resdocroot.getSecurityPolicyDefinition().getSecurityLabelTemplate().getObjectLabels();
			List<ResourceLabelType> list = slt.getResourceLabel();

			Iterator<ResourceLabelType> iter = list.iterator();
			while(iter.hasNext()) {
				ResourceLabelType rl = iter.next();
				String lab = rl.getName().getValue();
				System.out.println("RES label: "+ rl.getName().getValue());
				if (reslabel_renamings.containsValue(lab)) {
					// find the 'from' name in reslabel_renamings
					String oldlab = reverse_lookup(reslabel_renamings, lab);
					
					rl.getName().setFrom(oldlab);
				}
			}
			}

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			util.save(resdocroot, baos);
			return baos.toString("UTF-8");
		} catch (IOException e) {
			System.err.println("Exception: "+e.getLocalizedMessage());
			return null;
		}
		}
/**
 * Renaming maps go from old name to new name. This returns the key of the first entry whose value
 * matches, or null. If two old names map to one new name, HashMap iteration order decides which
 * key is returned.
 */
private static String reverse_lookup(HashMap<String,String> map, String value)
{
	Set<Map.Entry<String,String>> set =map.entrySet();
	Iterator<Map.Entry<String,String>> iter = set.iterator();
	Map.Entry<String,String> entry;
	while (iter.hasNext())
	{
		entry = iter.next();
		if (entry.getValue().equals(value))
			return entry.getKey();

	}
	return null;
}

	public static void printUsage()
	{
		System.err.println("Usage: XmlShypePolicy");
		System.err.println("-policy shypepolicy.xml\t| shype policy filename");
		System.err.println("-share\t\t\t| test if subject and object label share a type");
		System.err.println("-displaytype\t\t| display the label's type");
		System.err.println("-dump\t\t\t| dump all subject and object label and type");
		System.err.println("-o object_labelName\t| object label ");
		System.err.println("-s subject_labelName\t| subject label ");
		System.err.println("-jardir\t\t\t| read file from jar directory");
	}
}
