package com.sollanix.util.mattermost;

import static org.junit.jupiter.api.Assertions.*;

import com.sollanix.util.mattermost.model.MMChannel;
import com.sollanix.util.mattermost.model.MMPost;
import com.sollanix.util.mattermost.model.MMTeam;
import com.sollanix.util.mattermost.model.MMUser;

import mattermost.MattermostServer;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

public class MatterMostAPITest {

	@Test
	public void channelWithMemberAndPosts() throws Exception {
		MattermostServer chat = MattermostServer.start();
		String bot = chat.addUser("autobuild", "autobuild@chat.example", "<MATTERMOST_ACCESS_TOKEN>");
		String alice = chat.addUser("alice-example.com", "alice@example.com", null);
		chat.addTeam("devops", "DevOps", bot, alice);

		MatterMostAPI mm = MatterMostAPI.getDefault();
		// the bot is the only user created with a token
		assertEquals(bot, mm.getMe().getId());
		MMTeam team = new MMTeam(mm.apiGetUserTeams(bot));
		assertEquals("DevOps", team.getDisplayname());
		// a missing channel gives null, not an exception
		assertNull(mm.apiGetChannelByName("dr-test"));
		MMChannel channel = new MMChannel(mm.apiCreateChannel(team.getId(), "dr-test", "DR Test", "DR test builds", "", MatterMostAPI.ChannelType.privateChannel));
		List<MMUser> users = mm.getUsersFromUserNames(MatterMostAPI.toUserId(new String[] {"alice@example.com"}));
		assertEquals("alice@example.com", users.get(0).getEmail());
		mm.apiAddUserToChannel(channel.getId(), users.get(0).getId());
		MatterMostAPI.postToChannel(channel.getId(), "- [x] **Build for *dr-test* Started**");
		mm.sendToChannel("dr-test", "Build Complete");

		assertTrue(chat.getMembers(channel.getId()).contains(alice));
		// posts in send order, one posted by channel id and one by channel name
		assertEquals(List.of("- [x] **Build for *dr-test* Started**", "Build Complete"), chat.getMessages(channel.getId()));
		assertEquals(chat.getMessages(channel.getId()), mm.getChannelMessages(channel.getId()).values().stream().map(MMPost::getMessage).collect(Collectors.toList()));
		assertTrue(mm.deleteChannel(channel.getId()));
		assertNull(chat.getChannel("dr-test"));
	}
}
