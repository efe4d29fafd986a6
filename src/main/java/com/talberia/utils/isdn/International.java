/*
 * Turns numbers into international form starting with the country code, stripping an international
 * access code if present; both methods require a pattern match first.
 */
package com.talberia.utils.isdn;

class International extends Plan {

	public boolean isInternationalPhoneNumber(String phonenumber) {
		boolean check = false;
		if (!super.isPhoneNumber(phonenumber)) {
			return false;
		}

		// 1.是否以国家码开头
		check = phonenumber.startsWith(this.prefix);
		if (check)
			return check;

		// 2.判断每一个可能的国际电话号码前缀
		for (int i = 0; i < this.international_fc.length; i++) {
			check = phonenumber.startsWith(this.international_fc[i].toString())// 直接填国家码
					|| phonenumber.startsWith(this.international_fc[i].toString() + prefix);// 国际前缀+国家码
			if (check)
				return check;
		}
		return check;
	}

	@Override
	public String format(String number) throws UtilException {
		if (!super.isPhoneNumber(number)) {
			throw new UtilException("Not a phone number");
		}

		// Checked before the bare prefix test so the access code is removed: with prefix "972" and
		// codes ["00"], "009722123456" becomes "9722123456".
		for (int i = 0; i < this.international_fc.length; i++) {
			if (number.startsWith(this.international_fc[i].toString() + prefix)) {
				return number.substring(this.international_fc[i].length(), number.length());
			}
		}
		// 是否以国家码开头
		if (number.startsWith(this.prefix)) {
			return number;
		} else if (number.startsWith("0")) {
			return this.prefix + number.substring(1);
		} else {
			return this.prefix + number;
		}
	}
}
