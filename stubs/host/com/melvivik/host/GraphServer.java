package com.melvivik.host;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Replacement of the Facebook Graph endpoints the app calls: "me", a page's feed, posts with their
 * likes and comments, likes of pages, photo objects, and posting to a feed.
 */
public class GraphServer {
	final Replacement host;
	public String meId, meName, meLink;
	/** Pages by id: {name, category}; likedPages holds those "me" likes. */
	public final Map<String, String[]> pages = new HashMap<String, String[]>();
	public final List<String> likedPages = new ArrayList<String>();
	/** Posts by id, newest last; photos by object id. */
	public final Map<String, Post> posts = new LinkedHashMap<String, Post>();
	public final Map<String, Map<String, Object>> photos = new HashMap<String, Map<String, Object>>();
	int nextId = 100;

	public static class Post {
		public String id, owner, fromId, fromName;
		public long created;
		public Map<String, Object> fields = new LinkedHashMap<String, Object>();
		public List<String[]> likes = new ArrayList<String[]>();
		public List<Object[]> comments = new ArrayList<Object[]>();
	}

	/** An error reply (HTTP 400). */
	public static class Error {
		final Map<String, Object> json;

		Error(String message) {
			json = Json.Obj("error", Json.Obj("message", message, "type", "GraphMethodException", "code", 100));
		}
	}

	GraphServer(Replacement host, List<String[]> records) throws IOException {
		this.host = host;
		Map<String, Post> byNumber = new HashMap<String, Post>();
		String pageId = null;
		for (String[] r : records) {
			if (r[0].equals("fbme")) {
				meId = r[1];
				meName = r[2];
				meLink = r[3];
			} else if (r[0].equals("fbpage")) {
				pageId = r[1];
				pages.put(r[1], new String[] { r[2], r[3] });
				if (r[4].equals("1"))
					likedPages.add(r[1]);
			} else if (r[0].equals("fbpost")) {
				Post p = NewPost(pageId, r[2], r[3], PMServer.DaysAgo(r[6]) / 1000);
				p.fields.put("message", r[4]);
				p.fields.put("type", r[5]);
				if (!r[7].isEmpty()) {
					String picture = host.base + host.Store("fb-" + r[1] + ".png", Replacement.Placeholder(Integer.parseInt(r[7], 16), 120, false));
					String source = host.base + host.Store("fb-" + r[1] + "-full.png", Replacement.Placeholder(Integer.parseInt(r[7], 16), 360, false));
					p.fields.put("picture", picture);
					p.fields.put("link", source);
					if (!r[11].isEmpty()) {
						p.fields.put("object_id", r[11]);
						photos.put(r[11], Json.Obj("id", r[11], "picture", picture, "source", source, "link", source));
					}
				}
				Put(p.fields, "name", r[8]);
				Put(p.fields, "caption", r[9]);
				Put(p.fields, "description", r[10]);
				byNumber.put(r[1], p);
			} else if (r[0].equals("fblike")) {
				byNumber.get(r[1]).likes.add(new String[] { r[2], r[3] });
			} else if (r[0].equals("fbcomment")) {
				Post p = byNumber.get(r[1]);
				p.comments.add(new Object[] { p.id + "_" + (nextId++), r[2], r[3], r[4], PMServer.DaysAgo(r[5]) / 1000 });
			}
		}
	}

	static void Put(Map<String, Object> map, String key, String value) {
		if (value != null && !value.isEmpty())
			map.put(key, value);
	}

	public Post NewPost(String owner, String fromId, String fromName, long created) {
		Post p = new Post();
		p.id = owner + "_" + (nextId++);
		p.owner = owner;
		p.fromId = fromId;
		p.fromName = fromName;
		p.created = created;
		posts.put(p.id, p);
		return p;
	}

	Object Time(long seconds, Replacement.Request r) {
		if ("U".equals(r.params.get("date_format")))
			return seconds;
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTimeInMillis(seconds * 1000);
		return String.format("%tFT%<tT+0000", c);
	}

	Map<String, Object> Entry(Post p, Replacement.Request r) {
		Map<String, Object> e = Json.Obj("id", p.id, "from", Json.Obj("id", p.fromId, "name", p.fromName));
		e.putAll(p.fields);
		e.put("created_time", Time(p.created, r));
		List<Object> likes = new ArrayList<Object>(), comments = new ArrayList<Object>();
		for (String[] l : p.likes)
			likes.add(Json.Obj("id", l[0], "name", l[1]));
		for (Object[] c : p.comments)
			comments.add(Json.Obj("id", c[0], "from", Json.Obj("id", c[1], "name", c[2]), "message", c[3],
					"created_time", Time((Long) c[4], r)));
		e.put("likes", Json.Obj("data", likes, "count", likes.size()));
		e.put("comments", Json.Obj("data", comments, "count", comments.size()));
		return e;
	}

	/** "Y-M-D" in UTC with lenient days (0 is the last day of the month before), as Unix seconds. */
	public static long Day(String date) {
		String[] ymd = date.split("-");
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.clear();
		c.set(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, 1);
		c.add(Calendar.DAY_OF_MONTH, Integer.parseInt(ymd[2]) - 1);
		return c.getTimeInMillis() / 1000;
	}

	static int Int(String value, int otherwise) {
		return value == null ? otherwise : Integer.parseInt(value);
	}

	synchronized Object Handle(Replacement.Request r, String path) {
		String[] parts = path.split("/");
		String id = parts[0].equals("me") ? meId : parts[0];
		String edge = parts.length > 1 ? parts[1] : "";
		boolean post = r.method.equals("POST");
		if (post && edge.equals("feed")) {
			Post p = NewPost(id, meId, meName, System.currentTimeMillis() / 1000);
			for (String key : new String[] { "message", "picture", "link", "name", "caption", "description", "actions" })
				Put(p.fields, key, r.params.get(key));
			p.fields.put("type", p.fields.containsKey("picture") ? "link" : "status");
			return Json.Obj("id", p.id);
		}
		if (post && edge.equals("likes")) {
			Post p = posts.get(id);
			if (p == null)
				return new Error("Unknown post " + id);
			for (int i = p.likes.size() - 1; i >= 0; i--)
				if (p.likes.get(i)[0].equals(meId))
					p.likes.remove(i);
			if (!"delete".equals(r.params.get("method")))
				p.likes.add(new String[] { meId, meName });
			return "true";
		}
		if (post && edge.equals("comments")) {
			Post p = posts.get(id);
			if (p == null || r.params.get("message") == null)
				return new Error("Unknown post or no message");
			String commentId = p.id + "_" + (nextId++);
			p.comments.add(new Object[] { commentId, meId, meName, r.params.get("message"), System.currentTimeMillis() / 1000 });
			return Json.Obj("id", commentId);
		}
		if (post)
			return new Error("Unsupported post to " + path);
		if (edge.equals("feed")) {
			// Here since and until must be Y-M-D dates read by Day. The Graph API also accepts
			// Unix timestamps, but such a value has no month part here, so Day fails with an index
			// error.
			long since = r.params.containsKey("since") ? Day(r.params.get("since")) : Long.MIN_VALUE;
			long until = r.params.containsKey("until") ? Day(r.params.get("until")) + 24 * 3600 : Long.MAX_VALUE;
			List<Object> data = new ArrayList<Object>();
			List<Post> list = new ArrayList<Post>(posts.values());
			list.sort((a, b) -> Long.compare(b.created, a.created));
			int offset = Int(r.params.get("offset"), 0), limit = Int(r.params.get("limit"), 25), skipped = 0;
			for (Post p : list) {
				if (!p.owner.equals(id) || p.created < since || p.created >= until)
					continue;
				if (skipped++ < offset)
					continue;
				if (data.size() < limit)
					data.add(Entry(p, r));
			}
			// Paging is always an empty object here. The Graph API adds next and previous links
			// when there are more results, so a client can only page by sending offset and limit
			// itself.
			return Json.Obj("data", data, "paging", Json.Obj());
		}
		if (edge.equals("likes")) {
			List<Object> data = new ArrayList<Object>();
			// Reading the likes edge of any id other than me gives an empty list. So a post's
			// likes can be read only through the post or the feed, not through its likes edge as
			// in the Graph API.
			if (id.equals(meId))
				for (String page : likedPages)
					data.add(Json.Obj("id", page, "name", pages.get(page)[0], "category", pages.get(page)[1]));
			return Json.Obj("data", data);
		}
		if (id.equals(meId))
			return Json.Obj("id", meId, "name", meName, "link", meLink);
		if (posts.containsKey(id))
			return Entry(posts.get(id), r);
		if (photos.containsKey(id))
			return photos.get(id);
		return new Error("Unknown object " + id);
	}
}
