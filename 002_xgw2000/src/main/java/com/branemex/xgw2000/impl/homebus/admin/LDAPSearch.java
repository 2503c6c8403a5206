package com.branemex.xgw2000.impl.homebus.admin;

import java.util.Dictionary;

import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;

/**
 * The LDAP filter of an "if" attribute of the definition XML, evaluated by the OSGi framework's
 * filter against the state variables of a control unit.
 */
public class LDAPSearch {

	private Filter filter;

	private LDAPSearch(Filter filter) {
		this.filter = filter;
	}

	public static LDAPSearch createFilter(String expression) throws InvalidSyntaxException {
		return new LDAPSearch(FrameworkUtil.createFilter(expression));
	}

	/**
	 * Keys are case sensitive; an exception of the dictionary's get (e.g. a state variable the
	 * control unit does not have) comes out unchanged.
	 */
	public boolean matchCase(Dictionary dictionary) {
		return filter.matchCase(dictionary);
	}

	public String toString() {
		return filter.toString();
	}
}
