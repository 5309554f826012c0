package com.sollanix.util.yml;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// L9: the YAML YamlUtil writes is read back
public class YamlUtilTest {

	@Test
	public void writtenYamlIsReadBack(@TempDir File dir) {
		File file = new File(dir, "contact.yml");
		YamlUtil.writeYaml(file.getPath());
		Map contact = YamlUtil.readYaml(file, Map.class);
		assertEquals("Alex Doe", contact.get("name"));
		// An unquoted YAML number comes back as Integer 28.
		assertEquals(28, contact.get("age"));
		assertEquals("Alex Doe", new YamlFile(file).getAttribute("name"));
	}
}
