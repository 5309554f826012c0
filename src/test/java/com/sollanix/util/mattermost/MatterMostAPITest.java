package com.sollanix.util.mattermost;

import static org.junit.jupiter.api.Assertions.*;

import com.sollanix.util.mattermost.model.MMChannel;
import com.sollanix.util.mattermost.model.MMPost;
import com.sollanix.util.mattermost.model.MMTeam;
import com.sollanix.util.mattermost.model.MMUser;

import mattermost.MattermostServer;

import java.util.List;
import javax.net.ssl.HttpsURLConnection;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

public class MatterMostAPITest {

	@Test
	public void channelWithMemberAndPosts() throws Exception {
		MattermostServer chat = MattermostServer.start();
		String bot = chat.addUser("autobuild", "autobuild@chat.example", "<MATTERMOST_ACCESS_TOKEN>");
		String alice = chat.addUser("alice-example.com", "alice@example.com", null);
		String carol = chat.addUser("carol-example.com", "carol@example.com", "carol-token");
		chat.addTeam("devops", "DevOps", bot, alice, carol);

		MatterMostAPI mm = MatterMostAPI.getDefault();
		assertFalse(HttpsURLConnection.getDefaultHostnameVerifier().verify("chat.example", null), "the JVM's https checks are left on");
		assertEquals(bot, mm.getMe().getId());
		MMTeam team = new MMTeam(mm.apiGetUserTeams(bot));
		assertEquals("DevOps", team.getDisplayname());
		assertNull(mm.apiGetChannelByName("dr-test"));
		MMChannel channel = new MMChannel(mm.apiCreateChannel(team.getId(), "dr-test", "DR Test", "DR test builds", "", MatterMostAPI.ChannelType.privateChannel));
		List<MMUser> users = mm.getUsersFromUserNames(MatterMostAPI.toUserId(new String[] {"alice@example.com"}));
		assertEquals("alice@example.com", users.get(0).getEmail());
		mm.apiAddUserToChannel(channel.getId(), users.get(0).getId());
		MatterMostAPI.postToChannel(channel.getId(), "- [x] **Build for *dr-test* Started**");
		mm.sendToChannel("dr-test", "Build \"dr-test\" Complete\nsee the log");
		// an instance with its own key posts and creates channels as its own user
		MatterMostAPI carolApi = new MatterMostAPI("chat.example", "Bearer carol-token");
		carolApi.sendToChannel("dr-test", "Checked");
		assertEquals(carol, mm.getChannelMessages(channel.getId()).values().stream().reduce((first, last) -> last).get().getUserId());
		carolApi.createNewChannel("carol-builds", "Carol builds");
		assertEquals(carol, chat.getChannel("carol-builds").get("creator_id"));

		assertTrue(chat.getMembers(channel.getId()).contains(alice));
		assertEquals(List.of("- [x] **Build for *dr-test* Started**", "Build \"dr-test\" Complete\nsee the log", "Checked"), chat.getMessages(channel.getId()));
		assertEquals(chat.getMessages(channel.getId()), mm.getChannelMessages(channel.getId()).values().stream().map(MMPost::getMessage).collect(Collectors.toList()));
		assertTrue(mm.deleteChannel(channel.getId()));
		assertNull(chat.getChannel("dr-test"));
	}
}
