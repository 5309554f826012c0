/*
 * Turns a base64 string into bytes through the JAXB DatatypeConverter.
 */
package com.sollanix.util.serialization;

import javax.xml.bind.DatatypeConverter;

public class BASE64Decoder {

	public byte[] decodeBuffer(String base64) {
		return DatatypeConverter.parseBase64Binary(base64);
	}
}
