/*
 * Turns numbers into network form, following the national steps but using network_fc and
 * network_zero_format, and without trimming the input.
 */
package com.talberia.utils.isdn;

class Network extends Plan {
	// 是否为网络号码
	public boolean isNetworkPhoneNumber(String phonenumber) {
		boolean check = false;
		if (!super.isPhoneNumber(phonenumber)) {
			return false;
		}

		// 1.判断每一个可能的前缀
		for (int i = 0; i < network_fc.length; i++) {
			check = phonenumber.startsWith(this.network_fc[i].toString());
			if (check)
				return check;
		}

		return check;
	}

	@Override
	public String format(String number) throws UtilException {
		if (!super.isPhoneNumber(number)) {
			throw new UtilException("Not a phone number:[" + number + "]");
		}
		String zero = "";
		if (this.network_zero_format) {
			zero = "0";
		}

		// 1.判断每一个可能的前缀
		for (int i = 0; i < network_fc.length; i++) {
			if (number.startsWith(this.network_fc[i].toString())) {
				return zero + number;
			}
		}
		// 2.判断是否为国际电话（简码+前缀+国家码）
		for (int i = 0; i < international_fc.length; i++) {
			if (number.startsWith(international_fc[i] + prefix)) {
				return zero + number.substring((prefix.length() + international_fc[i].length()));
			}
		}
		// 3.是否为本地+前缀
		if (number.startsWith(prefix)) {
			return zero + number.substring(prefix.length());
		} else if (number.startsWith("0")) {
			return zero + number.substring(1);
		} else {
			return zero + number;
		}

	}
}
