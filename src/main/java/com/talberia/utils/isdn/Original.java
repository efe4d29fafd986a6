/*
 * Returns numbers unchanged, skipping validation, so format never throws.
 */
package com.talberia.utils.isdn;

class Original extends Plan{
	@Override
	public String format(String number) throws UtilException {
		return number;
	}
}
