package com.sollanix.util.string;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

// the table cells of CloudToolV2: padded on the left, cut to the width from the start
public class DRStringUtilTest {

	@Test
	public void padFillsAndCutsToWidth() {
		assertEquals("   12", DRStringUtil.pad("12", ' ', 5));
		// Longer input keeps its first width characters.
		assertEquals("12345", DRStringUtil.pad("123456", ' ', 5));
	}
}
