package com.sollanix.util.git;

import static org.junit.jupiter.api.Assertions.*;

import com.sollanix.util.gitlab.GitlabGroup;
import com.sollanix.util.gitlab.GitlabProject;
import com.sollanix.util.gitlab.GitlabReturn;
import com.sollanix.util.gitlab.GitlabSchedule;

import gitlab.GitlabServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class GitlabAPITest {

	@Test
	public void groupsProjectsFilesVariablesAndPipelines(@TempDir Path dir) throws Exception {
		GitlabServer gitlab = new GitlabServer(0, "glpat-test");
		try {
			GitlabAPI api = new GitlabAPI("http://localhost:" + gitlab.getPort());
			api.setSessionToken("glpat-test");
			// the parent group exists before findOrCreateGroup resolves the nested path
			api.createGroup(null, null, "tools", "Tools");
			List<GitlabGroup> groups = api.findOrCreateGroup(null, "tools/dr", "DR automation");
			assertEquals("tools/dr", groups.get(0).getPath());
			String groupId = groups.get(0).getId();
			GitlabProject project = api.findOrCreateProject(null, groupId, "dr-jobs", "DR jobs");
			assertEquals("tools/dr/dr-jobs", project.getPath());
			String id = project.getId();
			// a second call with the same name returns the existing project, whatever the
			// description
			assertEquals(id, api.findOrCreateProject(null, groupId, "dr-jobs", "again").getId());
			api.createBranch(null, id, "release", "main");
			api.updateProject(null, id, "description", "nightly DR jobs");
			assertEquals("nightly DR jobs", api.findProject(null).get(0).get("description"));

			Files.createDirectories(dir.resolve("jobs"));
			// 100 job files make the project listing run past one page
			for (int i = 0; i < 100; i++)
				Files.writeString(dir.resolve("jobs/job" + i + ".sh"), "echo " + i);
			Files.writeString(dir.resolve(".gitlab-ci.yml"), "run:\n  script: jobs/job0.sh\n");
			api.addFile("glpat-test", id, "release", dir.toFile());
			assertEquals(103, api.getProjectFiles("glpat-test", id, "", "release").size()); // README, ci file, jobs/ and 100 jobs: two pages
			assertEquals("ZWNobyA3", api.getProjectFile(null, id, "jobs/job7.sh", "release").getContent());

			api.createVariable(GitlabAPI.VariableContext.GROUP, "glpat-test", groupId, "SITE", "dc1", "site");
			api.createVariable(GitlabAPI.VariableContext.PROJECT, "glpat-test", id, "LEVEL", "1", "level");
			api.updateVariable(GitlabAPI.VariableContext.PROJECT, "glpat-test", id, "LEVEL", "2");
			assertEquals("dc1", gitlab.get("groups/" + groupId + "/variables").get("SITE").get("value"));
			assertEquals("2", gitlab.get("projects/" + id + "/variables").get("LEVEL").get("value"));

			api.addPipelineRunner("glpat-test", id, "7");
			GitlabSchedule schedule = api.createPipelineSchedule("glpat-test", "glpat-test", id, "release", GitlabAPI.CRON_SCHEDULE_DEFAULT, GitlabAPI.CRON_TIMEZONE_US_CENTRAL, "true", "nightly");
			api.createPipelineScheduleVariables("glpat-test", "glpat-test", id, schedule.getId(), Map.of("MODE", "full"));
			api.playScheduledPipeline("glpat-test", null, id, schedule.getId());
			Map<String, Object> played = (Map<String, Object>) api.getScheduledPipelines("glpat-test", id).get(0).get("last_pipeline");
			// playing the schedule must pass its schedule variables into the pipeline it starts
			assertEquals(Map.of("MODE", "full"), played.get("variables"));

			api.createPipelineTriggerToken("glpat-test", id, "deploy");
			String trigger = (String) api.findPipelineToken("glpat-test", id, "deploy").get("token");
			// the value contains a space, which must come back unchanged
			GitlabReturn pipeline = api.triggerPipeline("glpat-test", trigger, id, "release", Map.of("TARGET", "dc 1"));
			assertEquals("dc 1", ((Map) api.getPipelineStatus("glpat-test", id, pipeline.getId()).get("variables")).get("TARGET"));
			assertEquals("running", pipeline.get("status"));

			api.unprotectBranch("glpat-test", id, "main");
			// covers both main and release
			assertTrue(api.getBranches(null, id).stream().noneMatch(branch -> (Boolean) branch.get("protected")));
		} finally {
			gitlab.stop();
		}
	}
}
