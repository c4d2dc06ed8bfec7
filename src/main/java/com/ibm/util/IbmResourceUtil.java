/*
 * Reads and writes security policy documents through one lazily created, shared JAXB context. load
 * binds a stream's root as a SecurityPolicyDefinitionType inside a DocumentRoot, and save writes a
 * DocumentRoot's definition back as indented XML. Any JAXB failure in either direction becomes an
 * IOException carrying the cause.
 */
package com.ibm.util;

import com.ibm.DocumentRoot;
import com.ibm.ObjectFactory;
import com.ibm.SecurityPolicyDefinitionType;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.transform.stream.StreamSource;

/**
 * Loads and saves ACM security policy documents.
 */
public class IbmResourceUtil {

	private static IbmResourceUtil instance;

	private final JAXBContext context;

	private IbmResourceUtil() {
		try {
			context = JAXBContext.newInstance(ObjectFactory.class);
		} catch (JAXBException e) {
			// Thrown from getInstance; instance stays null, so a later call retries.
			throw new IllegalStateException(e);
		}
	}

	public static synchronized IbmResourceUtil getInstance() {
		if (instance == null) {
			instance = new IbmResourceUtil();
		}
		return instance;
	}

	public DocumentRoot load(InputStream istream) throws IOException {
		try {
			return new DocumentRoot(context.createUnmarshaller()
					.unmarshal(new StreamSource(istream), SecurityPolicyDefinitionType.class).getValue());
		} catch (JAXBException e) {
			throw new IOException("Could not read the security policy: " + e, e);
		}
	}

	public void save(DocumentRoot docroot, OutputStream ostream) throws IOException {
		try {
			Marshaller marshaller = context.createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			// The factory wraps the definition in a JAXBElement, so the output gets a named root
			// element.
			marshaller.marshal(new ObjectFactory().createSecurityPolicyDefinition(docroot.getSecurityPolicyDefinition()), ostream);
		} catch (JAXBException e) {
			throw new IOException("Could not write the security policy: " + e, e);
		}
	}
}
