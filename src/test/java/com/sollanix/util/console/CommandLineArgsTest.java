package com.sollanix.util.console;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class CommandLineArgsTest {

	/**
	 * public fields named by the second argument of each add call, which attach sets by name
	 */
	public static class Mapper {
		public String config = null;
		public String cloudProject = null;
		public boolean cloudBuild = false;
	}

	@Test
	public void bindsSwitchAndArgumentIntoMapper() {
		Mapper mapper = new Mapper();
		// the switches on the command line come in a different order from their declarations, so
		// binding goes by name, not by position
		CommandLineArgs args = new CommandLineArgs(mapper)
				.addArgumentField("-c", "config", "build.yml", "config")
				.addArgumentField("--cloud-project", "cloudProject", "", "project")
				.addSwitchField("--cloud-build", "cloudBuild", false, "build")
				.attach(new String[] { "--cloud-build", "-c", "my.yml", "--cloud-project", "p1" });
		assertTrue(mapper.cloudBuild);
		assertEquals("my.yml", mapper.config);
		assertEquals("p1", mapper.cloudProject);
		assertTrue(args.isSet("--cloud-build"));
		assertEquals("p1", args.getArg("--cloud-project"));
		assertTrue(args.getHelp().contains("--cloud-project"));
	}

	@Test
	public void argumentWithoutValueKeepsWhatWasBound() {
		Mapper mapper = new Mapper();
		CommandLineArgs args = new CommandLineArgs(mapper)
				.addArgumentField("-c", "config", "build.yml", "config")
				.addSwitchField("--cloud-build", "cloudBuild", false, "build")
				.attach(new String[] { "--cloud-build", "-c" });
		assertTrue(mapper.cloudBuild);
		// a missing value leaves the field as constructed (null), while getArg falls back to the
		// declared default "build.yml"
		assertNull(mapper.config);
		assertEquals("build.yml", args.getArg("-c"));
	}
}
