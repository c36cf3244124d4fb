/*
 * Holds a shared logger taken from the logging singleton and a class-name tag, with no methods of
 * its own.
 */
package com.torsavio.android.contactoperations;

import com.torsavio.android.dsp.log.Log;
import com.torsavio.android.dsp.log.LogImpl;

public class ContactsOperationHelperHandler {

    protected static Log log = LogImpl.getInstance();

	private static final String className = ContactsOperationHelperHandler.class.getSimpleName();

}
