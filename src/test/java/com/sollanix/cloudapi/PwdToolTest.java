package com.sollanix.cloudapi;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// C10: PwdTool ends with System.exit, so it runs in its own JVM
public class PwdToolTest {

	private int pwdTool(String user, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")));
		if (user != null) {
			cmd.add("-Duser.name=" + user);
		}
		cmd.add(PwdTool.class.getName());
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		p.getInputStream().transferTo(System.out);
		return p.waitFor();
	}

	@Test
	public void encryptedFileDecryptsToOriginal(@TempDir File dir) throws Exception {
		File plain = new File(dir, "db.properties");
		Files.writeString(plain.toPath(), "db.password=PASSWORD\n");
		assertEquals(0, pwdTool(null, "-me", plain.getPath(), dir + "/db.enc"));
		assertFalse(Files.readString(new File(dir, "db.enc").toPath(), java.nio.charset.StandardCharsets.ISO_8859_1).contains("PASSWORD"));
		assertEquals(0, pwdTool(null, "-me", plain.getPath(), dir + "/db2.enc"));
		assertNotEquals(-1L, Files.mismatch(new File(dir, "db.enc").toPath(), new File(dir, "db2.enc").toPath()), "each encryption has its own IV");
		assertEquals(0, pwdTool(null, "-d", dir + "/db2.enc", dir + "/db.out"));
		assertEquals("db.password=PASSWORD\n", Files.readString(new File(dir, "db.out").toPath()));
	}

	@Test
	public void rootModesRefuseOtherUsers(@TempDir File dir) throws Exception {
		File plain = new File(dir, "db.properties");
		Files.writeString(plain.toPath(), "db.password=PASSWORD\n");
		assertEquals(1, pwdTool("nobody", "-e", plain.getPath(), dir + "/db.enc"));
		assertFalse(new File(dir, "db.enc").exists());
	}
}
