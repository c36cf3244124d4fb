/*
 * Keeps a line's transfer options as bits: 1 for quoted-printable, 2 for UTF-8 charset, 4 for
 * base64. Decoding sets them through applyParameter and encoding through addFlag, and toString
 * writes each set bit back as a ';'-prefixed parameter.
 */
package com.torsavio.syncml.sdk.datacodecs.versit;

final class VersitCodec$VersitOptions
{
	private int flags = 0;
	  
	public VersitCodec$VersitOptions() {}
	  
	public VersitCodec$VersitOptions(int flg)
	{
		// Records the given flag bits.
		this.flags |= flg;
    }
	  
	public final void addFlag(int flag)
	{
		flags |= flag;
    }
	  
	public final boolean hasFlag(int flag)
	{
		return (flags & flag) != 0;
	}

	public final boolean applyParameter(String param)
	{
		boolean result = true;
	    
		// Only these exact, case-sensitive strings match; false tells parseLine to keep the
		// parameter for tag matching.
		if (param.equals("ENCODING=QUOTED-PRINTABLE")) {
			addFlag(1);
		} else if (param.equals("CHARSET=UTF-8")) {
			addFlag(2);
		} else if (param.equals("ENCODING=BASE64")) {
			addFlag(4);
		} else {
			result = false;
		}
		return result;
	}
	    
	@Override
	public final String toString()
	{
		StringBuilder buffer = new StringBuilder();
		if ((flags & 0x1) != 0) {
			buffer.append(";ENCODING=QUOTED-PRINTABLE");
		}
		if ((flags & 0x2) != 0) {
			buffer.append(";CHARSET=UTF-8");
		}
		if ((flags & 0x4) != 0) {
			buffer.append(";ENCODING=BASE64");
		}
		return buffer.toString();
	}
}
