package com.sollanix.util.serialization;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// L9: a map saved to a file is loaded back
public class SerializeUtilTest {

	@Test
	public void savedMapIsLoaded(@TempDir File dir) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("snap-1a2b-DS01", "DS01");
		File file = new File(dir, "xref.bin");
		SerializeUtil.saveMapToFile(file, map);
		// The loaded map is compared by entries, not identity.
		assertEquals(map, SerializeUtil.loadMapFromFile(file));
	}
}
