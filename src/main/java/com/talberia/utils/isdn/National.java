/*
 * Turns numbers into national form without the country code, with a leading "0" added when
 * national_zero_format is set.
 */
package com.talberia.utils.isdn;

class National extends Plan {

	// 是否为国内号码
	public boolean isNationalPhoneNumber(String phonenumber) {
		if (!super.isPhoneNumber(phonenumber)) {
			return false;
		}
		// 1.是否为空或长度为零
		if (national_fc == null || national_fc.length == 0)
			return true;

		boolean check = false;
		// 2.判断每一个可能的前缀
		for (int i = 0; i < national_fc.length; i++) {
			check = phonenumber.startsWith(this.national_fc[i].toString());
			if (check)
				return check;
		}
		return check;
	}

	@Override
	public String format(String number) throws UtilException {
		// Trimmed before validation, so surrounding spaces do not fail the pattern.
		number = number.trim();
		if (!super.isPhoneNumber(number)) {
			throw new UtilException("Not a phone number:[" + number + "]");
		}
		String zero = "";
		if (this.national_zero_format) {
			zero = "0";
		}
		if (this.national_fc != null) {
			for (int i = 0; i < national_fc.length; i++) {
				// A number starting with a national prefix is kept as it is, apart from the
				// optional zero, before any stripping.
				if (number.startsWith(national_fc[i].toString())) {
					return zero + number;
				}
			}
		}
		// 2.判断是否为国际电话（简码+前缀+国家码）
		if (this.international_fc != null) {
			for (int i = 0; i < international_fc.length; i++) {
				if (number.startsWith(international_fc[i].toString() + prefix)) {
					// Removes access code and country code together: with codes ["00"] and prefix
					// "972", "0097221234567" gives "21234567", or "021234567" when the zero flag
					// is on.
					return zero + number.substring(prefix.length() + international_fc[i].length());
				}
			}
		}
		// 3.是否为本地+前缀
		if (number.startsWith(this.prefix)) {
			number = number.substring(prefix.length());
		}

		if (number.startsWith("0")) {
			return zero + number.substring(1);
		} else {
			return zero + number;
		}
	}
}
