package com.sollanix.util.vault;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// L9: values deposited in one vault are withdrawn by another opened on the same location
public class StorageVaultTest {

	@Test
	public void depositedValueIsWithdrawnFromFile(@TempDir File dir) {
		Properties props = new Properties();
		props.setProperty("mcu.vault.location", dir.getPath());
		new StorageVault("Build", props).deposit("cloud", "apikey", "k-123");
		// The file is named after the vault name in lower case, under mcu.vault.location.
		assertTrue(new File(dir, "storagevault.build.vault").exists());
		assertEquals("k-123", new StorageVault("Build", props).withdraw("cloud", "apikey"));
	}

	@Test
	public void unreadableVaultFileIsNotOverwritten(@TempDir File dir) throws Exception {
		Properties props = new Properties();
		props.setProperty("mcu.vault.location", dir.getPath());
		File file = new File(dir, "storagevault.build.vault");
		Files.writeString(file.toPath(), "bad=\\u12\ncloud.apikey=k-1\n");
		new StorageVault("Build", props).deposit("cloud", "user", "ops");
		// A deposit must not replace a file it could not read, or its existing keys would be lost.
		assertTrue(Files.readString(file.toPath()).contains("cloud.apikey=k-1"));
	}
}
