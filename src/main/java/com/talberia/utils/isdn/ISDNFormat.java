/*
 * Exposes the four format plans as enum constants, each passing checking and formatting to its
 * Plan. The plans are built when the enum is initialized, so they keep the ISDNConfig values
 * present at that moment.
 */
package com.talberia.utils.isdn;

import java.util.regex.Pattern;

/**
 * ISDN格式化类：按国际、国内、网络及原始值等方案格式化号码
 *
 */
public enum ISDNFormat {
	// 国际
	INTERNATIONAL(new International()),
	// 国内
	NATIONAL(new National()),
	// 网络
	NETWORK(new Network()),
	// 原始值
	ORIGINAL(new Original());

	// 格式化方案
	private final Plan plan;

	ISDNFormat(Plan plan) {
		this.plan = plan;
	}

	// 检测是否为电话号码
	public boolean isPhoneNumber(String phonenumber) {
		return plan.isPhoneNumber(phonenumber);
	}

	// 按当前方案格式化电话号码
	public String format(String number) throws UtilException {
		return plan.format(number);
	}

	// 按当前方案格式化电话号码，失败时返回默认值
	public String format(String number, String defaultValue) {
		return plan.format(number, defaultValue);
	}

	/**
	 * Prints whether three sample strings fully match three patterns; the first pattern equals the
	 * default ISDNConfig.pattern.
	 */
	public static void main(String[] args) {
		boolean result = Pattern.compile("(((\\+|00)?972)|0)?(\\d{7,15})").matcher("97292273891").matches();
		System.out.println(result);
		result = Pattern.compile("[0|([1-9]\\d{0,15})]").matcher("723026").matches();
		System.out.println(result);

		result = Pattern.compile("[1-9]\\d{0,9}[d,w,m,c,D,W,M,C]").matcher("1m").matches();
		System.out.println(result);
	}
}
