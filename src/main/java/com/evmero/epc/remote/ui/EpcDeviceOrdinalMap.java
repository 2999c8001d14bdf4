/*
 * Lookup table from EPCDevice ordinal to a small branch number, for switch statements over that
 * enum.
 */
package com.evmero.epc.remote.ui;

import com.evmero.epc.remote.bean.EPCDevice;

/**
 * EPCDevice 枚举序号到 switch 分支编号的映射表。
 */
public abstract class EpcDeviceOrdinalMap {

	/**
	 * Sized to the whole enum; three constants map to 1, 2 and 3, and every other ordinal keeps
	 * Java's default 0. Each assignment catches NoSuchFieldError separately, so a constant absent
	 * at runtime only leaves its own slot at 0.
	 */
	public static final int[] BRANCH_BY_ORDINAL = new int[EPCDevice.values().length];

	static {
		// 枚举常量缺失时忽略
		try {
			BRANCH_BY_ORDINAL[EPCDevice.EPC2850.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			BRANCH_BY_ORDINAL[EPCDevice.EPC2050.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}
		try {
			BRANCH_BY_ORDINAL[EPCDevice.EPC2530.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
		}
	}

}
