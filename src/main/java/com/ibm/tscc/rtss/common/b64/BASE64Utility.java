package com.ibm.tscc.rtss.common.b64;

import java.util.Base64;

/**
 * Base64 encoding.
 */
public class BASE64Utility {

	/**
	 * @param data the bytes to encode
	 * @param chunked true to break the text into MIME lines of 76 characters; false for one
	 *        unbroken line
	 * @return the Base64 text of data
	 */
	public static String encode(byte[] data, boolean chunked) {
		// The MIME encoder ends each 76-character line with CRLF; 57 input bytes fill one line.
		return (chunked ? Base64.getMimeEncoder() : Base64.getEncoder()).encodeToString(data);
	}
}
