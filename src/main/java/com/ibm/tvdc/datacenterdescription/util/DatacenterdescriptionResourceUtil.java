/*
 * Lazily creates one shared instance holding a JAXB context built from the description's
 * ObjectFactory, and unmarshals description streams into a DocumentRoot around their
 * DatacenterType.
 */
package com.ibm.tvdc.datacenterdescription.util;

import com.ibm.tvdc.datacenterdescription.DatacenterType;
import com.ibm.tvdc.datacenterdescription.DocumentRoot;
import com.ibm.tvdc.datacenterdescription.ObjectFactory;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.transform.stream.StreamSource;

/**
 * Loads datacenter description documents.
 */
public class DatacenterdescriptionResourceUtil {

	private static DatacenterdescriptionResourceUtil instance;

	private final JAXBContext context;

	private DatacenterdescriptionResourceUtil() {
		try {
			context = JAXBContext.newInstance(ObjectFactory.class);
		} catch (JAXBException e) {
			// The failure surfaces from getInstance and leaves instance null, so the next call
			// tries again.
			throw new IllegalStateException(e);
		}
	}

	public static synchronized DatacenterdescriptionResourceUtil getInstance() {
		if (instance == null) {
			instance = new DatacenterdescriptionResourceUtil();
		}
		return instance;
	}

	public DocumentRoot load(InputStream istream) throws IOException {
		try {
			// Each call makes a fresh unmarshaller, since unmarshallers are not thread-safe while
			// the context is; the declared type binds the root whatever its element name.
			return new DocumentRoot(context.createUnmarshaller()
					.unmarshal(new StreamSource(istream), DatacenterType.class).getValue());
		} catch (JAXBException e) {
			throw new IOException("Could not read the datacenter description: " + e, e);
		}
	}
}
