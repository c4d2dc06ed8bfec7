package com.ibm.impl;

import com.ibm.ObjectFactory;

/**
 * Creates the elements of an ACM security policy document.
 */
public class IbmFactoryImpl extends ObjectFactory {

	public static IbmFactoryImpl init() {
		return new IbmFactoryImpl();
	}
}
