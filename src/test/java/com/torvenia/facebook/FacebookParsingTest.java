/*
 * Checks the Facebook parsers and helper classes against literal JSON. One FQL multiquery fixture
 * is shared by the user, friend, group and album checks, and small inline documents cover pages,
 * tags, privacy and upload responses. Each test also passes null, empty, truncated or otherwise
 * odd input to pin the fallback each parser gives.
 */
package com.torvenia.facebook;

import static org.junit.Assert.*;

import com.torvenia.iloaderlite.Constants;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric supplies working Android framework classes, org.json among them, inside the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookParsingTest {

	/**
	 * Result sets are found by name. The fixture holds a friend and a group with null names, a
	 * second album of owner 1 whose fields are all null, an album of owner 2, and one page album
	 * of owner 20.
	 */
	private static final String FQL = "[{\"name\":\"account\",\"fql_result_set\":[{\"uid\":\"1\",\"name\":\"Dana\",\"verified\":true}]},"
			+ "{\"name\":\"friends\",\"fql_result_set\":[{\"name\":\"Zoe\",\"uid\":\"3\"},{\"name\":null,\"uid\":\"9\"},{\"name\":\"Ari\",\"uid\":\"2\"}]},"
			+ "{\"name\":\"groups\",\"fql_result_set\":[{\"name\":\"Hikers\",\"gid\":\"30\"},{\"name\":null,\"gid\":\"31\"}]},"
			+ "{\"name\":\"albums\",\"fql_result_set\":[{\"aid\":\"1_1\",\"object_id\":\"40\",\"name\":\"Trip\",\"description\":\"Sea\","
			+ "\"location\":\"Galway\",\"size\":3,\"created\":\"100\",\"modified_major\":\"1325505600\",\"owner\":\"1\"},"
			+ "{\"aid\":\"1_2\",\"object_id\":null,\"name\":\"New\",\"description\":null,\"location\":null,\"size\":null,"
			+ "\"created\":null,\"modified_major\":null,\"owner\":\"1\"},{\"aid\":\"2_1\",\"name\":\"Other\",\"owner\":\"2\"}]},"
			+ "{\"name\":\"pages_albums\",\"fql_result_set\":[{\"aid\":\"20_1\",\"object_id\":\"43\",\"name\":\"Cakes\",\"size\":5,\"owner\":\"20\"}]}]";

	@Test
	public void jsonParserReadsFriendsGroupsPagesAndAlbumsByTheirSetNames() throws Exception {
		// The owner's name is added to the friends, the null-named friend is dropped, and the rest
		// are sorted by name, giving Ari, Dana, Zoe.
		List<FacebookFriendItem> friends = JsonParser.getFriendList(FQL, "Dana", "1", "T");
		assertEquals(Arrays.asList("Ari", "Dana", "Zoe"), names(friends));
		assertEquals("2", friends.get(0).getId());
		assertEquals(Constants.GRAPH_API_URL + "2/picture?type=small&access_token=T", friends.get(0).getThumbnail());
		// With an empty or null owner name, no owner row is added, which leaves the two named
		// friends. Null JSON gives an empty list rather than an exception.
		assertEquals(2, JsonParser.getFriendList(FQL, "", "1", "T").size());
		assertEquals(2, JsonParser.getFriendList(FQL, null, null, "T").size());
		assertTrue(JsonParser.getFriendList(null, "Dana", "1", "T").isEmpty());

		List<FacebookGroupItem> groups = JsonParser.getGroupList(FQL);
		// Unlike a friend, a group with a null name is kept, in the fixture's order.
		assertEquals(2, groups.size());
		assertEquals("30", groups.get(0).getGroupId());
		assertEquals("Hikers", groups.get(0).getGroupName());
		assertEquals("31", groups.get(1).getGroupId());

		List<FacebookPageItem> pages = JsonParser.getPageList("{\"data\":[{\"name\":\"Bakery\",\"id\":\"20\",\"access_token\":\"PT\"},{\"name\":\"X\"}]}", "T");
		assertEquals(2, pages.size());
		assertEquals("Bakery", pages.get(0).getPageName());
		assertEquals("20", pages.get(0).getPageId());
		assertEquals("PT", pages.get(0).getPageAccessToken());
		assertEquals(Constants.GRAPH_API_URL + "20/picture?type=small&access_token=T", pages.get(0).getPageThumbnail());
		// A page without an id is still listed, with a null id.
		assertNull(pages.get(1).getPageId());

		// 0 (the profile) reads the user's own albums, and only rows of the given owner
		List<FacebookPhotoAlbumItem> albums = JsonParser.getPhotoAlbums(FQL, Constants.UPLOAD_LOCATION_PROFILE, "1", "T");
		// The owner-2 album is excluded, leaving Trip and New in fixture order.
		assertEquals(2, albums.size());
		FacebookPhotoAlbumItem trip = albums.get(0), fresh = albums.get(1);
		assertEquals("1_1", trip.getAlbumId());
		assertEquals("40", trip.getAlbumObjectId());
		assertEquals("Trip", trip.getAlbumTitle());
		assertEquals("Sea", trip.getAlbumDescription());
		assertEquals("Galway", trip.getAlbumLocation());
		assertEquals("100", trip.getAlbumCreatedTime());
		assertEquals("1325505600", trip.getAlbumUpdatedTime());
		assertEquals("01/02/2012", trip.getAlbumUpdatedPretty());
		assertEquals(3, trip.getAlbumPhotoCount());
		assertEquals(Constants.GRAPH_API_URL + "40/picture?type=small&access_token=T", trip.getAlbumThumbnail());
		// The fresh album's null fields become 0 or empty strings. With no object id, its
		// thumbnail falls back to the owner's picture.
		assertEquals(0, fresh.getAlbumPhotoCount());
		assertEquals("", fresh.getAlbumObjectId());
		assertEquals("", fresh.getAlbumDescription());
		assertEquals("", fresh.getAlbumUpdatedPretty());
		assertEquals(Constants.GRAPH_API_URL + "1/picture?type=small&access_token=T", fresh.getAlbumThumbnail());
		// any other location reads the pages' albums
		albums = JsonParser.getPhotoAlbums(FQL, Constants.UPLOAD_LOCATION_FAN_PAGE, "20", "T");
		// Owner 20 matches the single pages_albums row. The same owner under the profile finds
		// nothing, because the albums set has no owner-20 rows.
		assertEquals(1, albums.size());
		assertEquals("43", albums.get(0).getAlbumObjectId());
		assertTrue(JsonParser.getPhotoAlbums(FQL, Constants.UPLOAD_LOCATION_PROFILE, "20", "T").isEmpty());
	}

	@Test
	public void jsonParserTagsBecomeUidsOrTextAndTheLogGoesToTheAppFolder() throws Exception {
		String tags = "{\"data\":[{\"name\":\"Ari\",\"id\":\"2\",\"x\":\"10.5\",\"y\":\"20.0\",\"drawX\":\"1\",\"drawY\":\"2\"},"
				+ "{\"name\":null,\"id\":\"5\"},{\"name\":\"Cake\",\"id\":\"cake\",\"x\":\"30\",\"y\":\"40\",\"drawX\":\"3\",\"drawY\":\"4\"}]}";
		List<FacebookPhotoTagItem> items = JsonParser.loadPhotoTags(tags);
		// The tag with a null name is dropped, leaving two.
		assertEquals(2, items.size());
		assertEquals(10.5f, items.get(0).getTagX(), 0f);
		assertEquals(2f, items.get(0).getDrawY(), 0f);
		// A numeric id is sent as tag_uid and a non-numeric one as tag_text holding the name; the
		// coordinates stay strings.
		JSONArray sent = new JSONArray(JsonParser.prepareTags(tags));
		assertEquals(2, sent.length());
		assertEquals(2, sent.getJSONObject(0).getInt("tag_uid"));
		assertEquals("10.5", sent.getJSONObject(0).getString("x"));
		assertEquals("Cake", sent.getJSONObject(1).getString("tag_text"));
		assertFalse(sent.getJSONObject(1).has("tag_uid"));
		assertEquals("", JsonParser.prepareTags(null));
		assertEquals("", JsonParser.prepareTags(""));
		// Truncated JSON yields an empty list rather than an exception.
		assertTrue(JsonParser.loadPhotoTags("{\"data\":").isEmpty());

		File dir = new File(Constants.APP_SD_PATH);
		dir.mkdirs();
		File log = new File(dir, "json.txt");
		// Two calls append two lines to json.txt under APP_SD_PATH. The finally block deletes the
		// file so a later run starts empty, and deletes the folder only if nothing else is in it.
		try {
			JsonParser.writeToFile("{\"a\":1}");
			JsonParser.writeToFile("{\"b\":2}");
			assertEquals(Arrays.asList("{\"a\":1}", "{\"b\":2}"), Files.readAllLines(log.toPath()));
		} finally {
			log.delete();
			dir.delete();
		}
	}

	@Test
	public void userAndFriendInfoReadTheirSetsAndLookUpNamesAndIds() {
		FacebookUserInfo user = new FacebookUserInfo(FQL);
		assertEquals("1", user.getUserId());
		assertEquals("Dana", user.getFullname());
		assertTrue(user.getVerified());
		// A verified account gets the larger video length and size limits, and an unverified one
		// gets the smaller.
		assertEquals(1200, user.getVideoLength());
		assertEquals(1073741824, user.getVideoSize());
		FacebookUserInfo plain = new FacebookUserInfo("[{\"name\":\"account\",\"fql_result_set\":[{\"uid\":\"2\",\"verified\":false}]}]");
		assertEquals(120, plain.getVideoLength());
		assertEquals(104857600, plain.getVideoSize());
		// An account row with no name gives a null full name.
		assertNull(plain.getFullname());

		FacebookFriendInfo info = new FacebookFriendInfo(FQL, "Dana", "1", "T");
		// The count includes the added owner, so it is 3.
		assertEquals(3, info.friendsCount);
		assertEquals("Ari", info.friends.get(0).getName());
		assertEquals("Zoe", info.friends.get(2).getName());
		// The thumbnail address is compared with a literal here, not built from GRAPH_API_URL.
		assertEquals("https://graph.facebook.com/3/picture?type=small&access_token=T", info.friends.get(2).getThumbnail());
		assertEquals("3", info.getFriendIdByName("Zoe"));
		assertEquals("Ari", info.getFriendNameById("2"));
		// the owner is listed, but not in the lookups
		assertNull(info.getFriendIdByName("Dana"));
		assertNull(info.getFriendNameById("9"));
		// Null JSON gives a count of 0 rather than an exception.
		assertEquals(0, new FacebookFriendInfo(null, "Dana", "1", "T").friendsCount);
	}

	@Test
	public void privacyReadsAndSavesEachKind() throws Exception {
		FacebookPrivacy privacy = new FacebookPrivacy();
		// The allow list keeps first occurrences in order, so 2,3,2 reads as 2,3.
		FacebookPrivacyObject some = privacy.readPrivacy("{\"value\":\"CUSTOM\",\"friends\":\"SOME_FRIENDS\",\"allow\":\"2,3,2\",\"deny\":\"4\"}");
		assertEquals("CUSTOM", some.getPrivacyValue());
		assertEquals("SOME_FRIENDS", some.getCustomValue());
		assertEquals("2,3", some.getFriendsAllowList());
		assertEquals("4", some.getFriendsDenyList());
		JSONObject saved = new JSONObject(privacy.savePrivacy(some));
		assertEquals("CUSTOM", saved.getString("value"));
		assertEquals("SOME_FRIENDS", saved.getString("friends"));
		assertEquals("2,3", saved.getString("allow"));
		assertEquals("4", saved.getString("deny"));

		// allow counts only for SOME_FRIENDS; an empty list is left out
		FacebookPrivacyObject all = privacy.readPrivacy("{\"value\":\"CUSTOM\",\"friends\":\"ALL_FRIENDS\",\"allow\":\"2\",\"deny\":\"4\"}");
		assertNull(all.getFriendsAllowList());
		saved = new JSONObject(privacy.savePrivacy(all));
		assertFalse(saved.has("allow"));
		assertEquals("4", saved.getString("deny"));

		FacebookPrivacyObject everyone = privacy.readPrivacy("{\"value\":\"EVERYONE\",\"friends\":\"SOME_FRIENDS\"}");
		// A value other than CUSTOM drops the friends setting, and saving writes only the value.
		assertNull(everyone.getCustomValue());
		assertEquals("{\"value\":\"EVERYONE\"}", privacy.savePrivacy(everyone));
		everyone.setPrivacyValue("DEFAULT");
		// DEFAULT saves as an empty string. An empty or malformed string reads as an object with a
		// null value.
		assertEquals("", privacy.savePrivacy(everyone));
		assertNull(privacy.readPrivacy("").getPrivacyValue());
		assertNull(privacy.readPrivacy("{oops").getPrivacyValue());
	}

	@Test
	public void photoTagInfoKeepsItsListsInStep() throws Exception {
		FacebookPhotoTagInfo info = new FacebookPhotoTagInfo();
		info.loadTags("{\"data\":[{\"id\":\"2\",\"name\":\"Ari\",\"x\":\"10\",\"y\":\"20\"},{\"id\":\"7\",\"name\":null},"
				+ "{\"id\":\"3\",\"name\":\"Zoe\",\"x\":\"30\",\"y\":\"40\"}]}");
		// The tag with a null name is not loaded, so two of the three count.
		assertEquals(2, info.tagCount);
		// A tag without a coordinate ends the reading, and none of its fields are kept.
		FacebookPhotoTagInfo cut = new FacebookPhotoTagInfo();
		cut.loadTags("{\"data\":[{\"id\":\"2\",\"name\":\"Ari\",\"x\":\"10\",\"y\":\"20\"},{\"id\":\"5\",\"name\":\"Bo\",\"x\":\"1\"}]}");
		assertEquals(Arrays.asList("2"), cut.tagFriendId);
		assertEquals(Arrays.asList("Ari"), cut.tagFriendName);
		assertEquals(Arrays.asList("10"), cut.tagX);
		// addTags refuses an id that is already present and returns false.
		assertTrue(info.addTags("Cake", "Cake", "50", "60"));
		assertFalse(info.addTags("2", "Ari again", "1", "1"));
		// removeTag removes index 0 from every parallel list, which keeps them aligned.
		info.removeTag(0);
		assertEquals(2, info.tagCount);
		assertEquals(Arrays.asList("3", "Cake"), info.tagFriendId);
		assertEquals(Arrays.asList("Zoe", "Cake"), info.tagFriendName);
		assertEquals(Arrays.asList("30", "50"), info.tagX);
		assertEquals(Arrays.asList("40", "60"), info.tagY);

		// The order follows the lists: Zoe as tag_uid 3, then Cake as tag_text.
		JSONArray sent = new JSONArray(info.prepareTags());
		assertEquals(3, sent.getJSONObject(0).getInt("tag_uid"));
		assertEquals("40", sent.getJSONObject(0).getString("y"));
		assertEquals("Cake", sent.getJSONObject(1).getString("tag_text"));

		// makeTags is read back by loadTags; null or "" keeps the tags
		FacebookPhotoTagInfo copy = new FacebookPhotoTagInfo();
		copy.loadTags(info.makeTags());
		assertEquals(info.tagFriendId, copy.tagFriendId);
		assertEquals(info.tagY, copy.tagY);
		copy.loadTags("");
		assertEquals(2, copy.tagCount);
		assertEquals("", new FacebookPhotoTagInfo().makeTags());
		assertEquals("", new FacebookPhotoTagInfo().prepareTags());
		// A user id of 15 digits, past an int, still tags the user
		info.addTags("100000000000002", "Maya", "5", "6");
		// The id is read back as a long, so the 15-digit value survives.
		assertEquals(100000000000002L, new JSONArray(info.prepareTags()).getJSONObject(2).getLong("tag_uid"));
	}

	@Test
	public void responseReadsIdsLinksAndErrors() {
		String rest = "{\"pid\":\"11\",\"aid\":\"1_1\",\"link\":\"http://a\",\"src_big\":\"http://p\",\"id\":\"99\"}";
		// true reads the REST pid and false reads the Graph id; a missing pid gives null.
		assertEquals("11", FacebookResponse.getUploadPhotoId(rest, true));
		assertEquals("99", FacebookResponse.getUploadPhotoId(rest, false));
		assertNull(FacebookResponse.getUploadPhotoId("{\"id\":\"5\"}", true));
		assertEquals("http://a", FacebookResponse.getAlbumUrl(rest));
		assertEquals("http://p", FacebookResponse.getPhotoUrl(rest));
		assertEquals("99", FacebookResponse.getAlbumId(rest));
		assertEquals("99", FacebookResponse.getUploadVideoId(rest));
		// The object-id lookup takes pid from the first row of an array. An empty array or a
		// non-JSON body gives null.
		assertEquals("11", FacebookResponse.getPhotoIdFromObjectId("[" + rest + "]"));
		assertNull(FacebookResponse.getPhotoIdFromObjectId("[]"));
		assertNull(FacebookResponse.getUploadVideoId("<html>"));

		String error = "{\"error_code\":190,\"error_msg\":\"Invalid token\"}";
		assertEquals(190, FacebookResponse.getStatusCode(error));
		// A body without error_code reads as 0, and a body that is not an object gives the message
		// Unknown error.
		assertEquals(0, FacebookResponse.getStatusCode(rest));
		assertEquals("Invalid token", FacebookResponse.getErrorMessage(error));
		assertEquals("Unknown error", FacebookResponse.getErrorMessage("true"));
		Map<Integer, String> list = FacebookResponse.getErrorList(error);
		assertEquals("Invalid token", list.get(190));
		// An error list needs both a code and a message; a code alone gives an empty map.
		assertTrue(FacebookResponse.getErrorList("{\"error_code\":1}").isEmpty());
	}

	/**
	 * Collects the names in list order so the sort can be checked with one assert.
	 */
	private static List<String> names(List<FacebookFriendItem> friends) {
		List<String> names = new ArrayList<String>();
		for (FacebookFriendItem f : friends) names.add(f.getName());
		return names;
	}
}
