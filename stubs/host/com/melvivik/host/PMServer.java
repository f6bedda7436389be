package com.melvivik.host;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Replacement of the photo-sharing (PM) server's API: accounts, sessions by the ci_session cookie,
 * pastes with their images, comments, likes ("awesome") and friend invitations, in memory.
 */
public class PMServer {
	static final String API_PM = "/server/index.php/";
	static final String API_GRAPH = "/api/index.php/";
	final Replacement host;
	/** Version codes below this are told to update. */
	public volatile int minVersion = 0;

	public static class User {
		public String id, email, password, nickName, icon;
	}

	public static class Paste {
		public String id, location, description, device, created, image, thumb;
		public User from, target;
		public List<String[]> comments = new ArrayList<String[]>();
		public List<User> likes = new ArrayList<User>();
	}

	public final Map<String, User> users = new LinkedHashMap<String, User>();
	public final Map<String, String> locations = new HashMap<String, String>();
	public final Map<String, Paste> pastes = new LinkedHashMap<String, Paste>();
	public final Map<String, List<User>> invites = new HashMap<String, List<User>>();
	public final Map<String, User> sessions = new HashMap<String, User>();
	int nextId = 100;

	static String Time(long ms) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
	}

	static long DaysAgo(String days) {
		return System.currentTimeMillis() - Long.parseLong(days) * 24 * 3600 * 1000L;
	}

	PMServer(Replacement host, List<String[]> records) throws IOException {
		this.host = host;
		for (String[] r : records) {
			if (r[0].equals("user")) {
				User u = new User();
				u.id = r[1];
				u.email = r[2];
				u.password = r[3];
				u.nickName = r[4];
				u.icon = host.Store("icon-" + u.id + ".png", Replacement.Placeholder(0x9e9e9e, 48, true));
				users.put(u.id, u);
			} else if (r[0].equals("location")) {
				locations.put(r[1], r[2]);
			} else if (r[0].equals("paste")) {
				Paste p = new Paste();
				p.id = r[1];
				p.location = r[2];
				p.from = p.target = users.get(r[3]);
				p.description = r[4];
				p.device = "android";
				p.created = Time(DaysAgo(r[5]));
				boolean watermark = p.location.equals("687");
				p.image = host.Store("paste-" + p.id + ".png", Replacement.Placeholder(Integer.parseInt(r[6], 16), 240, watermark));
				p.thumb = host.Store("paste-" + p.id + "-thumb.png", Replacement.Placeholder(Integer.parseInt(r[6], 16), 80, watermark));
				pastes.put(p.id, p);
			} else if (r[0].equals("comment")) {
				pastes.get(r[1]).comments.add(new String[] { String.valueOf(nextId++), r[2], r[3], Time(DaysAgo(r[4])) });
			} else if (r[0].equals("like")) {
				pastes.get(r[1]).likes.add(users.get(r[2]));
			} else if (r[0].equals("invite")) {
				Invites(r[1]).add(users.get(r[2]));
			}
		}
	}

	synchronized List<User> Invites(String userId) {
		if (!invites.containsKey(userId))
			invites.put(userId, new ArrayList<User>());
		return invites.get(userId);
	}

	Map<String, Object> Result(boolean ok, String reason) {
		return ok ? Json.Obj("result", true) : Json.Obj("result", false, "reason", reason);
	}

	Map<String, Object> Person(User u) {
		return Json.Obj("id", u.id, "nickName", u.nickName);
	}

	String IconUrl(Replacement.Request r, User u) {
		return r.Url(API_GRAPH + "icon/user/" + u.id);
	}

	synchronized Object Handle(Replacement.Request r) throws IOException {
		if (r.method.equals("GET") && r.path.startsWith(API_GRAPH + "icon/")) {
			String[] parts = r.path.split("/");
			User u = users.get(parts[parts.length - 1]);
			return u == null ? null : java.nio.file.Files.readAllBytes(new java.io.File(host.uploads, u.icon.substring(9)).toPath());
		}
		String call = r.path.startsWith(API_PM) ? r.path.substring(API_PM.length())
				: r.path.startsWith(API_GRAPH) ? "api/" + r.path.substring(API_GRAPH.length()) : r.path;
		User me = sessions.get(r.cookies.get("ci_session"));
		Paste paste = pastes.get(r.params.containsKey("pointID") ? r.params.get("pointID") : r.params.get("pasteID"));
		switch (call) {
		case "user/login_chk": {
			String token = UUID.randomUUID().toString();
			r.setCookies.add("ci_session=" + token + "; Path=/");
			User found = null;
			for (User u : users.values())
				if (u.email.equalsIgnoreCase(String.valueOf(r.params.get("userEmail")))
						&& u.password.equals(r.params.get("userPW")))
					found = u;
			sessions.put(token, found);
			if (found == null)
				return Result(false, "Wrong e-mail or password");
			r.setCookies.add("userID=" + found.id + "; Path=/");
			return Result(true, null);
		}
		case "user/register": {
			String email = r.params.get("userEmail"), password = r.params.get("password");
			if (email == null || email.isEmpty() || password == null || password.isEmpty())
				return Result(false, "E-mail and password are required");
			for (User u : users.values())
				if (u.email.equalsIgnoreCase(email))
					return Result(false, "This e-mail is already registered");
			User u = new User();
			u.id = String.valueOf(nextId++);
			u.email = email;
			u.password = password;
			String nick = r.params.get("nickName");
			u.nickName = nick == null || nick.isEmpty() ? email.substring(0, email.indexOf('@') < 0 ? email.length() : email.indexOf('@')) : nick;
			u.icon = host.Store("icon-" + u.id + ".png", Replacement.Placeholder(0x9e9e9e, 48, true));
			users.put(u.id, u);
			return Result(true, null);
		}
		case "version/check":
			return Json.Obj("result", Integer.parseInt(r.params.get("version")) >= minVersion);
		case "api/canvas/": {
			List<Object> data = new ArrayList<Object>();
			List<Paste> list = new ArrayList<Paste>();
			for (Paste p : pastes.values())
				if (p.location.equals(r.params.get("id")))
					list.add(0, p);
			int offset = Integer.parseInt(r.params.get("offset")), limit = Integer.parseInt(r.params.get("limit"));
			for (int i = offset; i < list.size() && i < offset + limit; i++) {
				Paste p = list.get(i);
				data.add(Json.Obj("id", p.id, "replyNum", p.comments.size(), "awesome", p.likes.size(), "description",
						p.description, "updated_time", p.created, "type", 1, "created_time", p.created, "from", Person(p.from),
						"picture", r.Url(p.thumb), "source", r.Url(p.image)));
			}
			return Json.Obj("type", "location", "data", data);
		}
		case "api/paste/": {
			Paste p = pastes.get(r.params.get("id"));
			if (p == null)
				return Result(false, "No such paste");
			List<Object> comments = new ArrayList<Object>(), likes = new ArrayList<Object>();
			for (String[] c : p.comments)
				comments.add(Json.Obj("id", c[0], "from", Person(users.get(c[1])), "message", c[2], "time", c[3]));
			for (User u : p.likes)
				likes.add(Json.Obj("userID", u.id, "nickName", u.nickName, "userUrl", IconUrl(r, u)));
			List<Object> images = new ArrayList<Object>();
			images.add(Json.Obj("source", r.Url(p.image)));
			images.add(Json.Obj("source", r.Url(p.thumb)));
			return Json.Obj("id", p.id, "description", p.description, "updated_time", p.created, "created_time", p.created,
					"type", 1, "device", p.device, "from", Person(p.from), "target", Person(p.target), "location",
					Json.Obj("id", p.location, "name", String.valueOf(locations.get(p.location))), "images", images,
					"comment", Json.Obj("data", comments), "awesome", Json.Obj("data", likes));
		}
		case "paste/send": {
			byte[] file = r.files.get("object");
			if (me == null)
				return Result(false, "Please log in");
			if (file == null || file.length == 0)
				return Result(false, "No file");
			Paste p = new Paste();
			p.id = String.valueOf(nextId++);
			p.location = String.valueOf(r.params.get("location"));
			p.from = me;
			p.target = users.containsKey(r.params.get("targetID")) ? users.get(r.params.get("targetID")) : me;
			String desc = r.params.get("desc");
			p.description = desc == null ? "" : desc;
			p.device = String.valueOf(r.params.get("device"));
			p.created = Time(System.currentTimeMillis());
			String name = r.fileNames.get("object");
			String ext = name.contains(".") ? name.substring(name.lastIndexOf('.')) : "";
			p.image = host.Store("upload-" + p.id + ext, file);
			p.thumb = p.image;
			pastes.put(p.id, p);
			return Json.Obj("result", true, "pasteID", p.id);
		}
		case "paste/awesome":
			if (me == null || paste == null)
				return Result(false, "Unknown paste or not logged in");
			if (!paste.likes.contains(me))
				paste.likes.add(me);
			return Result(true, null);
		case "paste/re_awesome":
			if (me == null || paste == null)
				return Result(false, "Unknown paste or not logged in");
			paste.likes.remove(me);
			return Result(true, null);
		case "paste/is_awesome":
			return Json.Obj("result", me != null && paste != null && paste.likes.contains(me));
		case "paste/reply_send":
			if (me == null || paste == null)
				return Result(false, "Unknown paste or not logged in");
			paste.comments.add(new String[] { String.valueOf(nextId++), me.id, String.valueOf(r.params.get("text")),
					Time(System.currentTimeMillis()) });
			return Result(true, null);
		case "paste/reply_list": {
			List<Object> replies = new ArrayList<Object>();
			for (int i = 0; paste != null && i < paste.comments.size(); i++) {
				String[] c = paste.comments.get(i);
				User u = users.get(c[1]);
				replies.add(Json.Obj("replyID", c[0], "userID", u.id, "nickName", u.nickName, "userUrl", IconUrl(r, u),
						"text", c[2], "time", c[3]));
			}
			return Json.Obj("replyList", replies);
		}
		case "friend/invite_list": {
			List<Object> list = new ArrayList<Object>();
			if (me == null)
				return Json.Obj("result", false, "inviteFriendList", list);
			for (User u : Invites(me.id))
				list.add(Json.Obj("userID", u.id, "nickName", u.nickName, "userUrl", IconUrl(r, u)));
			return Json.Obj("inviteFriendList", list);
		}
		default:
			return null;
		}
	}

}
