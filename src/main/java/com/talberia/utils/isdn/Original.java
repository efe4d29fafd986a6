package com.talberia.utils.isdn;

import com.sun.xml.internal.ws.util.UtilException;

class Original extends Plan{
	@Override
	public String format(String number) throws UtilException {
		return number;
	}
}
