/*
 * Stand-in for the Haxi server (API v1 here, API v2 in StandInV2), for the Google geocoding web
 * service that geo/Geocoder calls, for the profile-ad image service and for the host of uploaded
 * pictures. It listens on this machine only (127.0.0.1:8089, and port 80 for the geocoder's host)
 * and works every answer out from haxi-data.json plus what the app changed since the last reset().
 */
package com.obtania.haxi.standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * HTTP plumbing, the data, API v1, geocoding, pictures and the profile ad. Every request is
 * answered under the class lock, so the data needs no other locking.
 */
public final class StandInServer implements HttpHandler {

	static final int PORT = 8089;
	static final long MINUTE = 60 * 1000L;
	static final long DAY = 24 * 60 * MINUTE;
	static final Gson GSON = new Gson();

	private static final Object LOCAL = new Object();

	private static HttpServer _api;
	private static HttpServer _geo;

	static Data _data;
	/** Auth key -> user pid. */
	static Map<String, String> _keys;
	/** Picture id -> uploaded bytes. */
	static Map<String, byte[]> _pictures;
	/** Push registration id -> user pid. */
	static Map<String, String> _pushRegistrations;
	static int _nextId;
	/** "http://host:port" of the request being answered, for the URLs we hand out. */
	static String _base = "http://localhost:" + PORT;

	/**
	 * Starts listening once (later calls do nothing): localhost:8089 for everything, port 80 for
	 * the geocoder's host when it can be bound.
	 */
	public static synchronized void start() {
		if (shared("start") != LOCAL || _api != null) return;
		if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
		reset();
		try {
			_api = listen(PORT);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		try {
			_geo = listen(80);
		} catch (IOException e) {
			System.err.println("StandInServer: port 80 not bound (" + e + "); geocoding answers on " + PORT + " only");
		}
		System.err.println("StandInServer: listening on 127.0.0.1:" + PORT + (_geo != null ? " and :80" : ""));
	}

	/**
	 * Stops listening, as a server that is down: connections are refused until the next start().
	 */
	public static synchronized void stop() {
		if (shared("stop") != LOCAL || _api == null) return;
		_api.stop(0);
		_api = null;
		if (_geo != null) _geo.stop(0);
		_geo = null;
	}

	/** Reloads haxi-data.json and forgets every change, key, picture and push registration. */
	public static synchronized void reset() {
		if (shared("reset") != LOCAL) return;
		InputStream in = StandInServer.class.getResourceAsStream("/haxi-data.json");
		try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			_data = GSON.fromJson(reader, Data.class);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		long now = now();
		_keys = new HashMap<String, String>();
		_pictures = new HashMap<String, byte[]>();
		_pushRegistrations = new HashMap<String, String>();
		_nextId = 1000;
		for (User u : _data.users) {
			u.createdAt = now - u.createdDaysAgo * DAY;
			if (u.availableFromMinutes != null) u.availableFrom = now + u.availableFromMinutes * MINUTE;
			if (u.availableToMinutes != null) u.availableTo = now + u.availableToMinutes * MINUTE;
			if (u.subscriptionDays != null) u.subscriptionEnd = now + u.subscriptionDays * DAY;
			if (u.authKey != null) _keys.put(u.authKey, u.pid);
			u.pinTriesLeft = StandInV2.PIN_TRIES;
		}
		for (Shoutout s : _data.shoutouts) s.createdAt = now - s.minutesAgo * MINUTE;
		for (Comment c : _data.comments) c.createdAt = now - c.minutesAgo * MINUTE;
		// The data's chat is replayed through the same rules the app's messages go through.
		List<Message> script = _data.messages;
		_data.messages = new ArrayList<Message>();
		for (Message m : script) StandInV2.post(byPid(m.from), byPid(m.to), m.text, now - m.minutesAgo * MINUTE);
	}

	/** Push registration id -> user pid, as registered through POST /v2/push/google (a copy). */
	@SuppressWarnings("unchecked")
	public static synchronized Map<String, String> pushRegistrations() {
		Object shared = shared("pushRegistrations");
		return shared != LOCAL ? (Map<String, String>) shared : new HashMap<String, String>(_pushRegistrations);
	}

	/**
	 * Robolectric loads a copy of this class into each of its sandboxes. Every copy hands the call
	 * to the copy of the application class loader, so one server with one data set serves the JVM.
	 * Answers LOCAL when this is that copy (or there is none).
	 */
	private static Object shared(String method) {
		ClassLoader system = ClassLoader.getSystemClassLoader();
		if (StandInServer.class.getClassLoader() == system) return LOCAL;
		try {
			return system.loadClass(StandInServer.class.getName()).getMethod(method).invoke(null);
		} catch (ClassNotFoundException e) {
			return LOCAL;
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the server alone until the process is killed. */
	public static void main(String[] args) throws InterruptedException {
		start();
		Thread.currentThread().join();
	}

	private static HttpServer listen(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", new StandInServer());
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "StandInServer");
			t.setDaemon(true);
			return t;
		}));
		// Started from a daemon thread, the server's own thread is a daemon too and lets the JVM end.
		Thread starter = new Thread(server::start);
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return server;
	}

	// ----- HTTP -----

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			byte[] body = readAll(exchange.getRequestBody());
			synchronized (StandInServer.class) {
				reply = route(exchange, body);
			}
		} catch (Fail f) {
			reply = f.reply();
		} catch (Exception e) {
			e.printStackTrace();
			reply = json(500, obj("Message", "The stand-in server failed: " + e, "ExceptionType", e.getClass().getName(),
					"ExceptionMessage", e.getMessage()));
		}
		if (reply.body == null) {
			exchange.sendResponseHeaders(reply.status, -1);
		} else {
			exchange.getResponseHeaders().set("Content-Type", reply.type);
			exchange.sendResponseHeaders(reply.status, reply.body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(reply.body);
		}
		exchange.close();
	}

	private static Reply route(HttpExchange exchange, byte[] body) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		String host = exchange.getRequestHeaders().getFirst("Host");
		_base = "http://" + (host != null ? host : "localhost:" + PORT);

		if (path.equals("/v1") || path.equals("/v1/")) {
			String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			String action = rawQuery == null ? "" : rawQuery.split("&")[0];
			return v1(action, contentType, body);
		}
		if (path.startsWith("/v2/")) {
			String[] segments = path.substring(4).split("/");
			String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			Map<String, String> query = form(rawQuery);
			if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded"))
				query.putAll(form(new String(body, StandardCharsets.UTF_8)));
			return StandInV2.handle(method, segments, query, body, exchange.getRequestHeaders().getFirst("Authorization"));
		}
		if (path.equals("/maps/api/geocode/json")) return geocode(form(rawQuery));
		if (path.startsWith("/profilead/")) return profileAd(path.substring("/profilead/".length()));
		if (path.startsWith("/pictures/")) {
			byte[] picture = _pictures.get(path.substring("/pictures/".length()));
			if (picture == null) throw fail(404, 10404, "No such picture");
			boolean png = picture.length > 3 && picture[1] == 'P' && picture[2] == 'N' && picture[3] == 'G';
			boolean jpeg = picture.length > 1 && picture[0] == (byte) 0xFF && picture[1] == (byte) 0xD8;
			return new Reply(200, png ? "image/png" : jpeg ? "image/jpeg" : "application/octet-stream", picture);
		}
		throw fail(404, 10404, "Nothing at " + method + " " + path);
	}

	// ----- API v1 -----

	private static Reply v1(String action, String contentType, byte[] body) throws IOException {
		Map<String, String> f;
		byte[] file = null;
		if (contentType != null && contentType.startsWith("multipart/form-data")) {
			Map<String, byte[]> parts = multipart(body, contentType.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1"));
			file = parts.remove("file");
			f = new HashMap<String, String>();
			for (Map.Entry<String, byte[]> part : parts.entrySet())
				f.put(part.getKey(), new String(part.getValue(), StandardCharsets.UTF_8));
		} else {
			f = form(new String(body, StandardCharsets.UTF_8));
		}
		JsonObject envelope = new JsonObject();
		try {
			JsonElement result = v1Result(action, f, file);
			envelope.add("result", result == null ? JsonNull.INSTANCE : result);
			envelope.addProperty("errorCode", 0);
		} catch (Fail e) {
			envelope.addProperty("errorCode", e.code);
			envelope.addProperty("errorMessage", e.getMessage());
		}
		return json(200, envelope);
	}

	private static JsonElement v1Result(String action, Map<String, String> f, byte[] file) {
		User u;
		switch (action) {
		case "login":
			u = byUsername(need(f, "username"));
			if (u == null || u.password == null || !u.password.equals(need(f, "password")))
				throw fail(30010, "Wrong username or password.");
			return auth(u, false);
		case "loginfacebook": {
			String token = need(f, "accesstoken");
			u = byFacebookToken(token);
			if (u != null) return auth(u, false);
			u = new User();
			u.pid = newId("u");
			u.username = "user" + u.pid.substring(1);
			u.facebookToken = token;
			u.createdAt = now();
			u.pinTriesLeft = StandInV2.PIN_TRIES;
			_data.users.add(u);
			return auth(u, true);
		}
		case "connectfacebook": {
			u = authed(f, true);
			String token = need(f, "accesstoken");
			User other = byFacebookToken(token);
			if (other != null && other != u)
				throw fail(30040, "This Facebook account is connected to another Haxi user.");
			u.facebookToken = token;
			return new JsonPrimitive(true);
		}
		case "getuserself":
			u = authed(f, true);
			return person(u, u);
		case "setdriveravailability":
			u = authed(f, true);
			if (Boolean.parseBoolean(need(f, "isavailable"))) {
				if (!u.isDriver) throw fail(30050, "Only drivers can set themselves available. Say you are a driver in your profile first.");
				if (!subscribed(u)) throw fail(30061, "Your Haxi subscription has run out. Renew it to be shown as available to passengers.");
				long to = parseDate(need(f, "availableto"));
				long from = f.containsKey("availablefrom") ? parseDate(f.get("availablefrom")) : now();
				String message = f.get("message");
				if (to <= now()) throw fail(30051, "The end time has already passed.");
				if (from >= to) throw fail(30052, "The start time must come before the end time.");
				if (message != null && message.length() > 160) throw fail(30053, "The message can be at most 160 characters long.");
				u.availableFrom = from;
				u.availableTo = to;
				u.statusMessage = message;
			} else {
				u.availableFrom = null;
				u.availableTo = null;
			}
			return person(u, u);
		case "setrealtimelocation":
			u = authed(f, true);
			u.realtimeLat = number(f, "lat");
			u.realtimeLon = number(f, "lon");
			return new JsonPrimitive(true);
		case "getuser": {
			User viewer = authed(f, false);
			return person(knownUser(need(f, "pid")), viewer);
		}
		case "getmutualfriends": {
			User viewer = authed(f, true);
			JsonArray friends = new JsonArray();
			for (User friend : mutualFriends(viewer, knownUser(need(f, "pid")))) friends.add(person(friend, viewer));
			return friends;
		}
		case "getvehicle":
			authed(f, false);
			u = knownUser(need(f, "userpid"));
			return u.vehicle == null ? null : vehicle(u);
		case "getdriversbyradius": {
			User viewer = authed(f, false);
			double lat = number(f, "lat"), lon = number(f, "lon"), radius = number(f, "radius");
			List<JsonObject> drivers = new ArrayList<JsonObject>();
			for (User driver : _data.users) {
				double[] at = driverPosition(driver);
				if (!availableNow(driver) || at == null) continue;
				double distance = km(lat, lon, at[0], at[1]);
				if (distance > radius) continue;
				JsonObject o = person(driver, viewer);
				o.addProperty("Distance", Math.round(distance * 1000) / 1000.0);
				drivers.add(o);
			}
			drivers.sort((a, b) -> Double.compare(a.get("Distance").getAsDouble(), b.get("Distance").getAsDouble()));
			return GSON.toJsonTree(drivers);
		}
		case "favouriteuser":
		case "unfavouriteuser": {
			u = authed(f, true);
			User other = knownUser(need(f, "pid"));
			if (other == u) throw fail(30021, "You cannot favourite yourself.");
			u.favourites.remove(other.pid);
			if (action.equals("favouriteuser")) u.favourites.add(other.pid);
			return new JsonPrimitive(true);
		}
		case "getlanguages": {
			JsonArray languages = new JsonArray();
			for (Named l : _data.languages) languages.add(obj("Code", l.code, "Name", l.name));
			return languages;
		}
		case "getuserprofile":
			return profile(authed(f, true));
		case "updateuserprofile":
			return updateProfile(authed(f, true), f);
		case "updateprofilepicture":
			u = authed(f, true);
			u.profilePicture = storePicture(file);
			return new JsonPrimitive(pictureUrl(u.profilePicture));
		case "updatevehiclepicture":
			u = authed(f, true);
			if (u.vehicle == null) throw fail(30070, "Save your vehicle before adding its picture.");
			u.vehicle.picture = storePicture(file);
			return new JsonPrimitive(pictureUrl(u.vehicle.picture));
		case "savevehicle": {
			u = authed(f, true);
			String make = need(f, "make").trim();
			int seats = (int) number(f, "numseats");
			if (make.isEmpty()) throw fail(30071, "Enter the make of your vehicle.");
			if (seats < 1 || seats > 100) throw fail(30072, "The number of seats must be between 1 and 100.");
			if (u.vehicle == null) u.vehicle = new Vehicle();
			u.vehicle.make = make;
			u.vehicle.model = f.get("model");
			u.vehicle.numSeats = seats;
			u.vehicle.description = f.get("description");
			return vehicle(u);
		}
		default:
			throw fail(30000, "Unknown action: " + action);
		}
	}

	private static JsonObject updateProfile(User u, Map<String, String> f) {
		String username = need(f, "username").trim();
		String email = need(f, "email").trim();
		String gender = need(f, "gender");
		String visibility = need(f, "visibility");
		User other = byUsername(username);
		if (username.isEmpty()) throw fail(30030, "Choose a username.");
		if (other != null && other != u) throw fail(30031, "The username " + username + " is taken.");
		if (email.indexOf('@') < 1) throw fail(30032, "Enter a valid e-mail address.");
		if (!gender.equals("male") && !gender.equals("female")) throw fail(30033, "Choose a gender.");
		if (!Arrays.asList("everyone", "loggedin", "friends").contains(visibility)) throw fail(30034, "Choose who can see your profile.");
		if (f.containsKey("currency") && currency(f.get("currency")) == null) throw fail(30035, "Unknown currency " + f.get("currency"));
		Long birthday = f.containsKey("dateofbirth") ? parseDate(f.get("dateofbirth")) : null;
		Long licence = f.containsKey("driverslicensereceivedat") ? parseDate(f.get("driverslicensereceivedat")) : null;
		if (f.containsKey("locationname")) {
			u.locationLat = number(f, "locationlat");
			u.locationLon = number(f, "locationlon");
			u.locationName = f.get("locationname");
		}
		// The app leaves out an optional field the user emptied, so an absent field is cleared.
		u.username = username;
		u.firstName = f.get("firstname");
		u.lastName = f.get("lastname");
		u.description = f.get("description");
		u.email = email;
		u.phoneNumber = f.get("phonenumber");
		u.gender = gender;
		u.dateOfBirth = birthday == null ? null : iso(birthday);
		if (f.containsKey("language")) u.language = f.get("language");
		if (f.containsKey("currency")) u.currency = f.get("currency");
		u.allowContactByEmail = Boolean.parseBoolean(need(f, "allowcontactbyemail"));
		u.allowContactByPhone = Boolean.parseBoolean(need(f, "allowcontactbyphone"));
		u.visibility = visibility;
		u.isDriver = Boolean.parseBoolean(need(f, "isdriver"));
		u.driversLicenseReceivedAt = licence == null ? null : iso(licence);
		return profile(u);
	}

	private static JsonObject auth(User u, boolean isNewUser) {
		String key = UUID.randomUUID().toString().replace("-", "");
		_keys.put(key, u.pid);
		return obj("Key", key, "IsNewUser", isNewUser);
	}

	/** The user of the form's authkey; a missing key where one is required, or an unknown one, is 30102. */
	private static User authed(Map<String, String> f, boolean required) {
		String key = f.get("authkey");
		if (key == null && !required) return null;
		User u = key == null ? null : byPid(_keys.get(key));
		if (u == null) throw fail(30102, "Your session has expired. Please log in again.");
		return u;
	}

	private static String need(Map<String, String> f, String name) {
		String value = f.get(name);
		if (value == null) throw fail(30001, "Missing parameter " + name);
		return value;
	}

	private static double number(Map<String, String> f, String name) {
		try {
			return Double.parseDouble(need(f, name));
		} catch (NumberFormatException e) {
			throw fail(30002, "Not a number: " + name);
		}
	}

	private static User knownUser(String pid) {
		User u = byPid(pid);
		if (u == null) throw fail(30020, "The user does not exist.");
		return u;
	}

	private static String storePicture(byte[] file) {
		if (file == null || file.length == 0) throw fail(30003, "No picture was sent.");
		String id = newId("p");
		_pictures.put(id, file);
		return id;
	}

	// ----- Entities as the app reads them -----

	static JsonObject person(User u, User viewer) {
		boolean self = u == viewer;
		boolean available = availableNow(u);
		return obj("Pid", u.pid, "Username", u.username, "FirstName", u.firstName, "LastName", u.lastName,
				"Description", u.description, "AvailabilityStatusMessage", u.statusMessage,
				"TimeAvailableFrom", iso(u.availableFrom), "TimeAvailableTo", iso(u.availableTo),
				"IsAvailableNow", available, "DateOfBirth", isoOf(u.dateOfBirth), "Gender", u.gender,
				"IsFavourited", viewer != null && viewer.favourites.contains(u.pid), "NumFavourited", numFavourited(u),
				"NumComments", numComments(u.pid), "LocationName", u.locationName, "LocationLat", u.locationLat,
				"LocationLon", u.locationLon, "RealtimeLocationLat", available ? u.realtimeLat : null,
				"RealtimeLocationLon", available ? u.realtimeLon : null, "ProfilePictureUrl", pictureUrl(u.profilePicture),
				"NumMutualFriends", mutualFriends(viewer, u).size(),
				"IsFacebookFriend", viewer != null && viewer.friends.contains(u.pid), "CreatedAt", iso(u.createdAt),
				"IsDriver", u.isDriver, "DriversLicenseReceivedAt", isoOf(u.driversLicenseReceivedAt),
				"Vehicle", u.isDriver && u.vehicle != null ? vehicle(u) : null,
				"Email", self || u.allowContactByEmail ? u.email : null,
				"PhoneNumber", self || u.allowContactByPhone ? u.phoneNumber : null,
				"VisibleOnlyToLoggedInUsers", !"everyone".equals(u.visibility));
	}

	private static JsonObject profile(User u) {
		JsonObject o = person(u, u);
		Named language = null;
		for (Named l : _data.languages) if (l.code.equals(u.language)) language = l;
		o.addProperty("Visibility", u.visibility);
		if (language != null) o.add("Language", obj("Code", language.code, "Name", language.name));
		o.addProperty("IsConnectedToFacebook", u.facebookToken != null);
		o.addProperty("AllowContactByEmail", u.allowContactByEmail);
		o.addProperty("AllowContactByPhone", u.allowContactByPhone);
		return o;
	}

	private static JsonObject vehicle(User u) {
		Vehicle v = u.vehicle;
		return obj("UserPid", u.pid, "Make", v.make, "Model", v.model, "Description", v.description,
				"NumSeats", v.numSeats, "VehiclePictureUrl", pictureUrl(v.picture));
	}

	static boolean subscribed(User u) {
		return u.subscriptionEnd != null && u.subscriptionEnd > now();
	}

	/** Shown as available: a driver with a running subscription inside the time they gave. */
	static boolean availableNow(User u) {
		long now = now();
		return u.isDriver && subscribed(u) && u.availableTo != null && u.availableTo > now
				&& (u.availableFrom == null || u.availableFrom <= now);
	}

	static double[] driverPosition(User u) {
		return u.realtimeLat != null ? new double[] { u.realtimeLat, u.realtimeLon }
				: u.locationLat != null ? new double[] { u.locationLat, u.locationLon } : null;
	}

	private static int numFavourited(User u) {
		int n = 0;
		for (User other : _data.users) if (other.favourites.contains(u.pid)) n++;
		return n;
	}

	static int numComments(String threadPid) {
		int n = 0;
		for (Comment c : _data.comments) if (c.threadPid.equals(threadPid)) n++;
		return n;
	}

	private static List<User> mutualFriends(User viewer, User u) {
		List<User> mutual = new ArrayList<User>();
		if (viewer != null && viewer != u)
			for (String pid : viewer.friends) if (u.friends.contains(pid)) mutual.add(byPid(pid));
		return mutual;
	}

	static String pictureUrl(String pictureId) {
		return pictureId == null ? null : _base + "/pictures/" + pictureId;
	}

	/** Relative URLs of the data are made absolute on this server. */
	static String absoluteUrl(String url) {
		return url == null || url.contains("://") ? url : _base + url;
	}

	// ----- Geocoding and the profile ad -----

	private static Reply geocode(Map<String, String> q) {
		JsonArray results = new JsonArray();
		String address = q.get("address");
		String latlng = q.get("latlng");
		// Forward geocoding here only matches against the data's places, in either direction,
		// taking no account of any key, region or language parameter. Google's service resolves
		// addresses worldwide and refuses a request that has no valid key.
		if (address != null && !address.trim().isEmpty()) {
			String a = address.trim().toLowerCase(Locale.ROOT);
			for (Place p : _data.places) {
				String name = p.name.toLowerCase(Locale.ROOT);
				if (name.contains(a) || a.contains(name) || p.address.toLowerCase(Locale.ROOT).contains(a)) results.add(place(p));
			}
		} else if (latlng != null) {
			String[] ll = latlng.split(",");
			double lat = Double.parseDouble(ll[0].trim()), lon = Double.parseDouble(ll[1].trim());
			Place nearest = null;
			for (Place p : _data.places)
				if (nearest == null || km(lat, lon, p.lat, p.lon) < km(lat, lon, nearest.lat, nearest.lon)) nearest = p;
			// Reverse geocoding here gives at most one result: the nearest known place, and only
			// if it lies within 50 km. Google's service answers a point with several results, from
			// a street address up to the country.
			if (nearest != null && km(lat, lon, nearest.lat, nearest.lon) <= 50) results.add(place(nearest));
		} else {
			return json(200, obj("results", results, "status", "INVALID_REQUEST"));
		}
		return json(200, obj("results", results, "status", results.size() == 0 ? "ZERO_RESULTS" : "OK"));
	}

	private static JsonObject place(Place p) {
		// The viewport is always a fixed box around the point, wherever Google would size it to
		// the place found. The box reaches 0.005 degrees of latitude and 0.01 degrees of longitude
		// each way; for a place at 59.9, 10.7 that gives 59.905, 10.71 to the north-east and
		// 59.895, 10.69 to the south-west.
		JsonObject viewport = obj("northeast", obj("lat", (p.lat * 1e6 + 5000) / 1e6, "lng", (p.lon * 1e6 + 10000) / 1e6),
				"southwest", obj("lat", (p.lat * 1e6 - 5000) / 1e6, "lng", (p.lon * 1e6 - 10000) / 1e6));
		// location_type is always APPROXIMATE here, even where Google would report a more precise
		// type such as ROOFTOP for an exact address.
		return obj("formatted_address", p.address, "address_components", p.components,
				"geometry", obj("location", obj("lat", p.lat, "lng", p.lon), "location_type", "APPROXIMATE", "viewport", viewport));
	}

	/** A plain PNG with the user's name on the app's yellow, for a known pid. */
	private static Reply profileAd(String pid) throws IOException {
		User u = byPid(pid);
		if (u == null) throw fail(404, 10404, "No such user");
		BufferedImage image = new BufferedImage(600, 300, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(0xFFCC00));
		g.fillRect(0, 0, 600, 300);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 48));
		FontMetrics metrics = g.getFontMetrics();
		g.drawString(u.username, (600 - metrics.stringWidth(u.username)) / 2, 150 + metrics.getAscent() / 3);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return new Reply(200, "image/png", out.toByteArray());
	}

	// ----- Helpers -----

	static long now() {
		return System.currentTimeMillis();
	}

	static String newId(String prefix) {
		return prefix + (_nextId++);
	}

	static User byPid(String pid) {
		for (User u : _data.users) if (u.pid.equals(pid)) return u;
		return null;
	}

	private static User byUsername(String username) {
		for (User u : _data.users) if (u.username.equalsIgnoreCase(username.trim())) return u;
		return null;
	}

	private static User byFacebookToken(String token) {
		for (User u : _data.users) if (token.equals(u.facebookToken)) return u;
		return null;
	}

	static Currency currency(String code) {
		for (Currency c : _data.currencies) if (c.code.equals(code)) return c;
		return null;
	}

	/** Great-circle distance in kilometres. */
	static double km(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** ISO 8601 in UTC with a 'Z', whole seconds. */
	static String iso(Long millis) {
		return millis == null ? null : Instant.ofEpochMilli(millis).truncatedTo(ChronoUnit.SECONDS).toString();
	}

	/** A day (birthday, driver's licence) as the app reads one: its UTC date, "yyyy-MM-dd". */
	private static String isoOf(String date) {
		return date == null ? null : LocalDate.ofEpochDay(Math.floorDiv(parseDate(date), DAY)).toString();
	}

	/** Reads a date or date-time in ISO 8601 (with Z, +hh:mm, +hhmm or no zone, which counts as UTC). */
	static long parseDate(String s) {
		try {
			String t = s.trim().replaceFirst("([+-]\\d\\d)(\\d\\d)$", "$1:$2");
			if (t.indexOf('T') < 0) return LocalDate.from(DateTimeFormatter.ISO_DATE.parse(t)).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
			TemporalAccessor a = DateTimeFormatter.ISO_DATE_TIME.parseBest(t, OffsetDateTime::from, LocalDateTime::from);
			return a instanceof OffsetDateTime ? ((OffsetDateTime) a).toInstant().toEpochMilli()
					: ((LocalDateTime) a).toInstant(ZoneOffset.UTC).toEpochMilli();
		} catch (DateTimeException e) {
			throw fail(400, 30004, "Not a date: " + s);
		}
	}

	/** A JSON object from name/value pairs; null values are left out. */
	static JsonObject obj(Object... pairs) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < pairs.length; i += 2) {
			Object value = pairs[i + 1];
			if (value != null) o.add((String) pairs[i], value instanceof JsonElement ? (JsonElement) value : GSON.toJsonTree(value));
		}
		return o;
	}

	static Reply json(int status, JsonElement body) {
		return new Reply(status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
	}

	/** A v1 error (the envelope's errorCode). */
	static Fail fail(int code, String message) {
		return new Fail(400, code, message);
	}

	/** A v2 error: the HTTP status and the body's Code. */
	static Fail fail(int status, int code, String message) {
		return new Fail(status, code, message);
	}

	static Map<String, String> form(String encoded) throws UnsupportedEncodingException {
		Map<String, String> values = new HashMap<String, String>();
		if (encoded == null || encoded.isEmpty()) return values;
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return values;
	}

	/** The parts of a multipart/form-data body by name. */
	private static Map<String, byte[]> multipart(byte[] body, String boundary) {
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		String text = new String(body, StandardCharsets.ISO_8859_1); // one char per byte, so indexes match
		String delimiter = "--" + boundary;
		int start = text.indexOf(delimiter);
		while (start >= 0) {
			int headersStart = start + delimiter.length() + 2;
			int next = text.indexOf("\r\n" + delimiter, headersStart);
			int headersEnd = text.indexOf("\r\n\r\n", headersStart);
			if (next < 0 || headersEnd < 0 || headersEnd > next) break;
			String name = text.substring(headersStart, headersEnd).replaceFirst("(?s).*?name=\"([^\"]*)\".*", "$1");
			parts.put(name, Arrays.copyOfRange(body, headersEnd + 4, next));
			start = next + 2;
		}
		return parts;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
		return out.toByteArray();
	}

	// ----- Types -----

	static final class Reply {
		final int status;
		final String type;
		final byte[] body;

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	/** A refusal: v1 sends the code in the envelope, v2 the status with {Code, Message}. */
	static final class Fail extends RuntimeException {
		final int status;
		final int code;

		Fail(int status, int code, String message) {
			super(message);
			this.status = status;
			this.code = code;
		}

		Reply reply() {
			return json(status, status >= 500 ? obj("Message", getMessage()) : obj("Code", code, "Message", getMessage()));
		}
	}

	/** haxi-data.json; times there are relative to the last reset(). */
	static final class Data {
		List<Named> languages;
		List<Currency> currencies;
		List<User> users;
		List<Shoutout> shoutouts;
		List<Comment> comments;
		List<Message> messages;
		List<Place> places;
	}

	static class Named {
		String code;
		String name;
	}

	/** Payments must lie between min and max. */
	static final class Currency extends Named {
		BigDecimal min;
		BigDecimal max;
	}

	static final class User {
		String pid, username, password, facebookToken, authKey;
		List<String> friends = new ArrayList<String>();
		List<String> favourites = new ArrayList<String>();
		String firstName, lastName, description, email, phoneNumber, gender, dateOfBirth, driversLicenseReceivedAt;
		String language = "en", currency = "NOK", visibility = "everyone";
		boolean allowContactByEmail, allowContactByPhone, isDriver;
		String locationName, statusMessage, profilePicture;
		Double locationLat, locationLon, realtimeLat, realtimeLon;
		Vehicle vehicle;
		/** Payment card and PIN. */
		String cardBrand, cardLastFour;
		Integer pin;
		int pinTriesLeft;
		/** Relative in the data: days before, minutes from and days from the reset. */
		int createdDaysAgo;
		Integer availableFromMinutes, availableToMinutes, subscriptionDays;
		long createdAt;
		Long availableFrom, availableTo, subscriptionEnd;
	}

	static final class Vehicle {
		String make, model, description, picture;
		int numSeats;
	}

	static final class Shoutout {
		String pid, userPid, description, locationName, type = "text", pictureUrl, navigationUrl;
		double lat, lon;
		int minutesAgo;
		long createdAt;
		boolean deleted;
	}

	static final class Comment {
		String pid, threadPid, userPid, message;
		int minutesAgo;
		long createdAt;
	}

	/** A chat line; type Text, Deal (with the deal's fields) or Pay (with its payment). */
	static final class Message {
		String id, from, to, text, type;
		int minutesAgo;
		long createdAt;
		String dealId, state, currency;
		BigDecimal amount;
		Long stateChangedAt;
		Payment payment;
	}

	static final class Payment {
		String reference, from, to, currency;
		BigDecimal amount;
		long createdAt;
	}

	static final class Place {
		String name, address;
		double lat, lon;
		/** Google's address_components for the place. */
		JsonArray components;
	}
}
