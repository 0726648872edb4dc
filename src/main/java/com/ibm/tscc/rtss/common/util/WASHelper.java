package com.ibm.tscc.rtss.common.util;

/**
 * Facts about the application server that the RTSS components run in.
 */
public class WASHelper {

	/**
	 * @return the cell root directory, or null when the rtss.cell.root property is not set
	 */
	public static String getCellRoot() {
		// The property is read on each call, so setting or clearing it takes effect at once.
		return System.getProperty("rtss.cell.root");
	}
}
