/*
 * Turns bytes into a base64 string through the JAXB DatatypeConverter.
 */
package com.sollanix.util.serialization;

import javax.xml.bind.DatatypeConverter;

public class BASE64Encoder {

	public String encode(byte[] bytes) {
		return DatatypeConverter.printBase64Binary(bytes);
	}
}
