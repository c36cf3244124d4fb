/*
 * Holds one content line split by VersitCodec.parseLine: the property name, the parameters left
 * after encoding and charset ones were moved into the options, the raw value after the first
 * colon, and those options for decoding the value.
 */
package com.torsavio.syncml.sdk.datacodecs.versit;

import java.util.Vector;

class VersitCodec$ParsedLine
{
	  private final StringBuffer name;
	  private final Vector params;
	  private final StringBuffer value;
	  private final VersitCodec$VersitOptions options;
	  
	  public VersitCodec$ParsedLine(StringBuffer PName, Vector PParams, StringBuffer PValue,
		      VersitCodec$VersitOptions POptions) {
		    this.name = PName;
		    this.params = PParams;
		    this.value = PValue;
		    this.options = POptions;
		  }
	  
	  public final VersitCodec$VersitOptions getOptions()
	  {
	    return this.options;
	  }
	  
	  public final Vector getParams()
	  {
	    return this.params;
	  }
	  
	  public final StringBuffer getName()
	  {
	    return this.name;
	  }
	  
	  public final StringBuffer getValue()
	  {
	    return this.value;
	  }
}
