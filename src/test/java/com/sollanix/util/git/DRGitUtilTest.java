package com.sollanix.util.git;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class DRGitUtilTest {

	@Test
	public void clonePushPullAndBranch(@TempDir Path dir) throws Exception {
		File remote = dir.resolve("builds.git").toFile();
		try (Git bare = Git.init().setBare(true).setDirectory(remote).call()) {
			bare.getRepository().getConfig().setBoolean("receive", null, "pushoptions", true); // as GitLab: DRGitUtil.push sends a push option
			bare.getRepository().getConfig().save();
		}
		File first = dir.resolve("first").toFile();
		DRGitUtil.cloneRepo(remote.getPath(), first.getPath());
		Files.writeString(first.toPath().resolve("build.yml"), "servers: 1\n");
		DRGitUtil.push(first, remote.getPath(), "master", "first build", null, null);

		File second = dir.resolve("second").toFile();
		DRGitUtil.cloneRepo(remote.toURI().toString(), second.getPath(), "master", "git-user", "secret");
		assertEquals("servers: 1\n", Files.readString(second.toPath().resolve("build.yml")));
		File stale = dir.resolve("stale").toFile();
		DRGitUtil.cloneRepo(remote.getPath(), stale.getPath());
		Files.writeString(first.toPath().resolve("build.yml"), "servers: 2\n");
		DRGitUtil.push(first, remote.getPath(), "master", "second build", null, null);
		// a push the server rejects is reported
		Files.writeString(stale.toPath().resolve("build.yml"), "servers: 3\n");
		assertThrows(RuntimeException.class, () -> DRGitUtil.push(stale, remote.getPath(), "master", "stale build", null, null));
		// so is a clone that fails
		assertThrows(RuntimeException.class, () -> DRGitUtil.cloneRepo(dir.resolve("missing.git").toString(), dir.resolve("missing").toString()));
		DRGitUtil.pull(second, "git-user", "secret");
		assertEquals("servers: 2\n", Files.readString(second.toPath().resolve("build.yml")));

		DRGitUtil.switchBranch(second, "dr-test", "git-user", "secret");
		Files.writeString(second.toPath().resolve("notes.txt"), "dr test\n");
		DRGitUtil.push(second, remote.toURI().toString(), "dr-test", "notes", "git-user", "secret");
		try (Git bare = Git.open(remote)) {
			assertEquals("notes", bare.log().add(bare.getRepository().resolve("refs/heads/dr-test")).call().iterator().next().getShortMessage());
		}
	}
}
