/*
 * Stand-in for the Haxi server's REST API v2 (api/v2/RestFacade as the app calls it): shoutouts,
 * comments, messages with deals, payment card and PIN, payments, statistics, users, currencies,
 * push registrations and the test endpoints. Part of StandInServer, which routes /v2/ here.
 */
package com.obtania.haxi.standin;

import static com.obtania.haxi.standin.StandInServer._data;
import static com.obtania.haxi.standin.StandInServer.byPid;
import static com.obtania.haxi.standin.StandInServer.fail;
import static com.obtania.haxi.standin.StandInServer.iso;
import static com.obtania.haxi.standin.StandInServer.json;
import static com.obtania.haxi.standin.StandInServer.km;
import static com.obtania.haxi.standin.StandInServer.newId;
import static com.obtania.haxi.standin.StandInServer.now;
import static com.obtania.haxi.standin.StandInServer.obj;
import static com.obtania.haxi.standin.StandInServer.person;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.obtania.haxi.standin.StandInServer.Comment;
import com.obtania.haxi.standin.StandInServer.Currency;
import com.obtania.haxi.standin.StandInServer.Message;
import com.obtania.haxi.standin.StandInServer.Payment;
import com.obtania.haxi.standin.StandInServer.Reply;
import com.obtania.haxi.standin.StandInServer.Shoutout;
import com.obtania.haxi.standin.StandInServer.User;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The v2 routes. Errors are {Code, Message} with a 4xx status; codes from 20000 carry a message
 * for the user.
 */
final class StandInV2 {

	static final int PIN_TRIES = 3;
	/** An offered deal nobody answers within this time has timed out. */
	static final long DEAL_TIMEOUT = StandInServer.DAY;
	/** Statistics count the users this close to the point. */
	static final double STATISTICS_RADIUS_KM = 50;
	private static final Pattern DEAL = Pattern.compile("(?i)DEAL\\s+(\\d+(?:[.,]\\d{1,2})?)");
	private static final String[] CARD_BRANDS = { "Visa", "MasterCard", "American Express", "Discover", "JCB", "Diners Club" };

	static Reply handle(String method, String[] path, Map<String, String> query, byte[] body, String authorization) {
		String resource = path[0];
		int n = path.length;
		boolean get = method.equals("GET"), post = method.equals("POST"), delete = method.equals("DELETE");

		if (resource.equals("shoutouts")) {
			if (get && n == 3 && path[1].equals("search") && path[2].equals("geocircle")) return searchShoutouts(user(authorization, false), query);
			if (post && n == 1) return createShoutout(user(authorization, true), body(body));
			if (get && n == 2) return json(200, shoutout(shoutout(path[1]), user(authorization, false), null));
			if (delete && n == 2) {
				User u = user(authorization, true);
				Shoutout s = shoutout(path[1]);
				if (!s.userPid.equals(u.pid)) throw fail(400, 20022, "You can only delete your own shoutouts.");
				s.deleted = true;
				return new Reply(204, null, null);
			}
		} else if (resource.equals("comments")) {
			if (get && n == 3 && path[1].equals("forthread")) return comments(user(authorization, false), path[2]);
			if (post && n == 1) return createComment(user(authorization, true), body(body));
			if (delete && n == 2) {
				User u = user(authorization, true);
				for (Comment c : _data.comments) {
					if (!c.pid.equals(path[1])) continue;
					if (!c.userPid.equals(u.pid)) throw fail(400, 20023, "You can only delete your own comments.");
					_data.comments.remove(c);
					return new Reply(204, null, null);
				}
				throw fail(404, 10404, "No such comment");
			}
		} else if (resource.equals("messages")) {
			if (get && n == 2 && path[1].equals("inbox")) return inbox(user(authorization, true));
			if (get && n == 3 && path[1].equals("conversations")) return conversation(user(authorization, true), path[2]);
			if (post && n == 1) {
				User u = user(authorization, true);
				JsonObject m = body(body);
				User to = byPid(string(m, "ToUserId"));
				String text = string(m, "Text");
				if (to == null) throw fail(404, 10404, "No such user");
				if (to == u) throw fail(400, 20024, "You cannot send messages to yourself.");
				if (text == null || text.trim().isEmpty()) throw fail(400, 20025, "Write a message first.");
				return json(200, message(post(u, to, text, now()), u));
			}
			if (delete && n == 2) {
				User u = user(authorization, true);
				for (Message m : _data.messages) {
					if (!m.id.equals(path[1])) continue;
					if (!m.from.equals(u.pid)) throw fail(400, 20026, "You can only delete your own messages.");
					_data.messages.remove(m);
					return new Reply(204, null, null);
				}
				throw fail(404, 10404, "No such message");
			}
		} else if (resource.equals("paymentcard")) {
			if (get && n == 1) return json(200, card(user(authorization, true)));
			if (method.equals("PUT") && n == 1) return saveCard(user(authorization, true), body(body));
			if (post && n == 2 && path[1].equals("checkpin")) return checkPin(user(authorization, true), query.get("PinCode"));
		} else if (resource.equals("payments")) {
			if (post && n == 1) return pay(user(authorization, true), body(body));
		} else if (resource.equals("statistics")) {
			if (get && n == 2 && path[1].equals("users")) return statistics(number(query, "lat"), number(query, "lon"));
		} else if (resource.equals("users")) {
			if (get && n == 2) {
				User viewer = user(authorization, false);
				User u = byPid(path[1]);
				if (u == null) throw fail(404, 10404, "No such user");
				return json(200, person(u, viewer));
			}
		} else if (resource.equals("currencies")) {
			if (get && n == 1) {
				JsonArray currencies = new JsonArray();
				for (Currency c : _data.currencies) currencies.add(obj("Code", c.code, "Name", c.name));
				return json(200, currencies);
			}
		} else if (resource.equals("push")) {
			if (post && n == 2 && path[1].equals("google")) {
				User u = user(authorization, true);
				String id = string(body(body), "RegistrationId");
				if (id == null || id.isEmpty()) throw fail(400, 10400, "RegistrationId is missing");
				StandInServer._pushRegistrations.put(id, u.pid);
				return json(200, obj("RegistrationId", id));
			}
			if (delete && n == 3 && path[1].equals("google")) {
				StandInServer._pushRegistrations.remove(path[2]);
				return new Reply(204, null, null);
			}
		} else if (resource.equals("test") && get && n >= 2) {
			if (path[1].equals("ping")) return json(200, obj("ping", iso(now())));
			if (path[1].equals("error") && n == 3 && path[2].equals("server")) throw fail(500, 0, "Test of a server error");
			if (path[1].equals("error") && n == 3 && path[2].equals("client")) throw fail(400, 10400, "Test of a client error");
		}
		throw fail(404, 10404, "Nothing at " + method + " /v2/" + String.join("/", path));
	}

	/** The user of "Token <key>"; a missing header where one is required, or an unknown key, is 401. */
	private static User user(String authorization, boolean required) {
		if (authorization == null) {
			if (required) throw fail(401, 10401, "Log in first.");
			return null;
		}
		String key = authorization.startsWith("Token ") ? authorization.substring(6).trim() : null;
		User u = key == null ? null : byPid(StandInServer._keys.get(key));
		if (u == null) throw fail(401, 10401, "Your session has expired. Please log in again.");
		return u;
	}

	// ----- Shoutouts and comments -----

	private static Shoutout shoutout(String pid) {
		for (Shoutout s : _data.shoutouts) {
			if (!s.pid.equals(pid)) continue;
			if (s.deleted) throw fail(410, 20010, "This shoutout has been deleted.");
			return s;
		}
		throw fail(404, 10404, "No such shoutout");
	}

	private static Reply searchShoutouts(User viewer, Map<String, String> query) {
		double lat = number(query, "lat"), lon = number(query, "lon"), radius = number(query, "radius");
		List<Shoutout> found = new ArrayList<Shoutout>();
		for (Shoutout s : _data.shoutouts) if (!s.deleted && km(lat, lon, s.lat, s.lon) <= radius) found.add(s);
		found.sort(Comparator.comparingDouble(s -> km(lat, lon, s.lat, s.lon)));
		JsonArray result = new JsonArray();
		for (Shoutout s : found) result.add(shoutout(s, viewer, km(lat, lon, s.lat, s.lon)));
		return json(200, result);
	}

	private static Reply createShoutout(User u, JsonObject body) {
		String text = string(body, "Description");
		JsonElement lat = body.get("LocationLat"), lon = body.get("LocationLon");
		if (text == null || text.trim().isEmpty()) throw fail(400, 20020, "Write something first.");
		if (text.length() > 160) throw fail(400, 20021, "A shoutout can be at most 160 characters long.");
		if (lat == null || lon == null || lat.isJsonNull() || lon.isJsonNull()) throw fail(400, 10400, "LocationLat and LocationLon are needed");
		Shoutout s = new Shoutout();
		s.pid = newId("s");
		s.userPid = u.pid;
		s.description = text.trim();
		s.locationName = string(body, "LocationName");
		s.lat = lat.getAsDouble();
		s.lon = lon.getAsDouble();
		s.createdAt = now();
		_data.shoutouts.add(s);
		return json(200, shoutout(s, u, 0.0));
	}

	private static JsonObject shoutout(Shoutout s, User viewer, Double distance) {
		boolean ad = s.type.equalsIgnoreCase("picture");
		return obj("Pid", s.pid, "User", person(byPid(s.userPid), viewer), "Description", s.description,
				"CreatedAt", iso(s.createdAt), "NumComments", StandInServer.numComments(s.pid), "LocationLat", s.lat,
				"LocationLon", s.lon, "LocationName", s.locationName, "ShoutoutType", s.type,
				"Distance", distance == null ? null : Math.round(distance * 1000) / 1000.0,
				"Details", ad ? obj("PictureUrl", StandInServer.absoluteUrl(s.pictureUrl), "NavigationUrl", StandInServer.absoluteUrl(s.navigationUrl)) : null);
	}

	/** A thread is a shoutout (410 once deleted) or a driver's status (the user's pid). */
	private static void thread(String pid) {
		if (byPid(pid) == null) shoutout(pid);
	}

	private static Reply comments(User viewer, String threadPid) {
		thread(threadPid);
		List<Comment> found = new ArrayList<Comment>();
		for (Comment c : _data.comments) if (c.threadPid.equals(threadPid)) found.add(0, c);
		found.sort(Comparator.comparingLong((Comment c) -> c.createdAt).reversed());
		JsonArray result = new JsonArray();
		for (Comment c : found) result.add(comment(c, viewer));
		return json(200, result);
	}

	private static Reply createComment(User u, JsonObject body) {
		String threadPid = string(body, "ThreadPid"), text = string(body, "Message");
		if (threadPid == null) throw fail(400, 10400, "ThreadPid is missing");
		thread(threadPid);
		if (text == null || text.trim().isEmpty()) throw fail(400, 20025, "Write a message first.");
		Comment c = new Comment();
		c.pid = newId("c");
		c.threadPid = threadPid;
		c.userPid = u.pid;
		c.message = text.trim();
		c.createdAt = now();
		_data.comments.add(c);
		return json(200, comment(c, u));
	}

	private static JsonObject comment(Comment c, User viewer) {
		return obj("Pid", c.pid, "User", person(byPid(c.userPid), viewer), "ThreadPid", c.threadPid,
				"Message", c.message, "CreatedAt", iso(c.createdAt));
	}

	// ----- Messages and deals -----

	/**
	 * Sends a chat line. "DEAL <amount>" offers a deal (and ends an offer still open in the
	 * conversation: the offerer's own is Cancelled, the other's Declined); "OK" / "NO" answer an
	 * open offer made to the sender, which then comes back in its new state; other text is text.
	 */
	static Message post(User from, User to, String text, long at) {
		String line = text.trim();
		Message open = null;
		for (Message m : conversationOf(from, to))
			if ("Deal".equals(m.type)) {
				if ("Offered".equals(state(m, at))) open = m;
				break;
			}
		Matcher deal = DEAL.matcher(line);
		if (open != null && open.to.equals(from.pid) && (line.equalsIgnoreCase("OK") || line.equalsIgnoreCase("NO"))) {
			open.state = line.equalsIgnoreCase("OK") ? "Accepted" : "Declined";
			open.stateChangedAt = at;
			return open;
		}
		Message m = new Message();
		m.id = newId("m");
		m.from = from.pid;
		m.to = to.pid;
		m.text = line;
		m.createdAt = at;
		m.type = "Text";
		if (deal.matches()) {
			BigDecimal amount = new BigDecimal(deal.group(1).replace(',', '.')).setScale(2, RoundingMode.UNNECESSARY);
			if (amount.signum() <= 0) throw fail(400, 20027, "A deal needs an amount above zero.");
			if (open != null) {
				open.state = open.from.equals(from.pid) ? "Cancelled" : "Declined";
				open.stateChangedAt = at;
			}
			m.type = "Deal";
			m.dealId = newId("d");
			m.state = "Offered";
			m.stateChangedAt = at;
			m.amount = amount;
			m.currency = from.currency;
		}
		_data.messages.add(m);
		return m;
	}

	private static String state(Message m, long at) {
		return "Offered".equals(m.state) && at - m.createdAt > DEAL_TIMEOUT ? "TimedOut" : m.state;
	}

	/** The messages between two users, newest first (of two at the same time, the later sent first). */
	private static List<Message> conversationOf(User a, User b) {
		List<Message> found = new ArrayList<Message>();
		for (Message m : _data.messages)
			if ((m.from.equals(a.pid) && m.to.equals(b.pid)) || (m.from.equals(b.pid) && m.to.equals(a.pid))) found.add(0, m);
		found.sort(Comparator.comparingLong((Message m) -> m.createdAt).reversed());
		return found;
	}

	private static Reply conversation(User u, String otherPid) {
		User other = byPid(otherPid);
		if (other == null) throw fail(404, 10404, "No such user");
		JsonArray result = new JsonArray();
		for (Message m : conversationOf(u, other)) result.add(message(m, u));
		return json(200, result);
	}

	/** The newest message with each person, newest first. */
	private static Reply inbox(User u) {
		List<Message> all = new ArrayList<Message>(_data.messages);
		Collections.reverse(all);
		all.sort(Comparator.comparingLong((Message m) -> m.createdAt).reversed());
		Map<String, Message> latest = new LinkedHashMap<String, Message>();
		for (Message m : all) {
			if (m.from.equals(u.pid) && !latest.containsKey(m.to)) latest.put(m.to, m);
			if (m.to.equals(u.pid) && !latest.containsKey(m.from)) latest.put(m.from, m);
		}
		JsonArray result = new JsonArray();
		for (Message m : latest.values()) result.add(message(m, u));
		return json(200, result);
	}

	private static JsonObject message(Message m, User viewer) {
		long now = now();
		String state = state(m, now);
		Object details = null;
		if ("Deal".equals(m.type)) {
			Long changedAt = state.equals(m.state) ? m.stateChangedAt : Long.valueOf(m.createdAt + DEAL_TIMEOUT);
			details = obj("Id", m.dealId, "State", state, "StateChangedAt", iso(changedAt), "Currency", currencyOf(m.currency),
					"Amount", m.amount, "CreatedAt", iso(m.createdAt));
		} else if ("Pay".equals(m.type)) {
			details = payment(m.payment, viewer);
		}
		return obj("Id", m.id, "FromUserId", m.from, "FromUser", person(byPid(m.from), viewer), "ToUserId", m.to,
				"ToUser", person(byPid(m.to), viewer), "MessageType", m.type, "Text", m.text,
				"CreatedAt", iso(m.createdAt), "Details", details);
	}

	private static JsonObject currencyOf(String code) {
		Currency c = StandInServer.currency(code);
		return obj("Code", code, "Name", c == null ? null : c.name);
	}

	// ----- Payment card, PIN and payments -----

	private static JsonObject card(User u) {
		return obj("Brand", u.cardBrand, "LastFour", u.cardLastFour);
	}

	/** The brand and last four digits are read off the token where it names them. */
	private static Reply saveCard(User u, JsonObject body) {
		String token = string(body, "Token");
		JsonElement pin = body.get("PinCode");
		if (token == null || token.trim().isEmpty()) throw fail(400, 10400, "Token is missing");
		if (pin == null || pin.isJsonNull() || pin.getAsInt() < 0 || pin.getAsInt() > 9999) throw fail(400, 20030, "The PIN must be four digits.");
		String plain = token.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
		u.cardBrand = "Card";
		for (String brand : CARD_BRANDS) if (plain.contains(brand.toLowerCase(Locale.ROOT).replace(" ", ""))) u.cardBrand = brand;
		Matcher digits = Pattern.compile("(\\d{4})(?!.*\\d{4})").matcher(token);
		u.cardLastFour = digits.find() ? digits.group(1) : null;
		u.pin = pin.getAsInt();
		u.pinTriesLeft = PIN_TRIES;
		return json(200, card(u));
	}

	/** Counts a wrong PIN; with no tries left the card and PIN are dropped and must be saved anew. */
	private static boolean pinCorrect(User u, int pin) {
		if (u.pin != null && u.pin == pin) {
			u.pinTriesLeft = PIN_TRIES;
			return true;
		}
		if (--u.pinTriesLeft <= 0) {
			u.pinTriesLeft = 0;
			u.cardBrand = null;
			u.cardLastFour = null;
			u.pin = null;
		}
		return false;
	}

	private static Reply checkPin(User u, String pinCode) {
		if (u.cardBrand == null) throw fail(400, 20031, "Add a payment card first.");
		int pin;
		try {
			pin = Integer.parseInt(pinCode);
		} catch (NumberFormatException e) {
			throw fail(400, 10400, "PinCode is missing");
		}
		boolean correct = pinCorrect(u, pin);
		return json(200, obj("PinCorrect", correct, "NumRetriesLeft", u.pinTriesLeft));
	}

	private static Reply pay(User u, JsonObject body) {
		User recipient = byPid(string(body, "RecipientPid"));
		Currency currency = StandInServer.currency(string(body, "CurrencyCode"));
		JsonElement amountJson = body.get("Amount"), pin = body.get("PinCode");
		if (recipient == null) throw fail(404, 10404, "No such user");
		if (recipient == u) throw fail(400, 20034, "You cannot pay yourself.");
		if (!recipient.isDriver) throw fail(400, 20035, "Only drivers can be paid.");
		if (currency == null) throw fail(400, 20033, "Payments in " + string(body, "CurrencyCode") + " are not possible.");
		if (amountJson == null || amountJson.isJsonNull()) throw fail(400, 10400, "Amount is missing");
		if (u.cardBrand == null) throw fail(400, 20031, "Add a payment card first.");
		if (pin == null || pin.isJsonNull() || !pinCorrect(u, pin.getAsInt()))
			throw fail(400, 20032, "Wrong PIN. " + u.pinTriesLeft + " tries left.");
		BigDecimal amount = amountJson.getAsBigDecimal().setScale(2, RoundingMode.HALF_UP);
		if (amount.compareTo(currency.max) > 0)
			throw fail(400, 20036, "The amount is too high. You can pay at most " + currency.max + " " + currency.code + ".");
		if (amount.compareTo(currency.min) < 0)
			throw fail(400, 20037, "The amount is too small. You must pay at least " + currency.min + " " + currency.code + ".");
		Payment p = new Payment();
		p.createdAt = now();
		p.reference = "HX-" + Long.toString(p.createdAt, 36).toUpperCase(Locale.ROOT) + "-" + newId("");
		p.from = u.pid;
		p.to = recipient.pid;
		p.amount = amount;
		p.currency = currency.code;
		Message m = new Message();
		m.id = newId("m");
		m.from = u.pid;
		m.to = recipient.pid;
		m.type = "Pay";
		m.text = "Paid " + amount + " " + currency.code;
		m.createdAt = p.createdAt;
		m.payment = p;
		_data.messages.add(m);
		return json(200, payment(p, u));
	}

	private static JsonObject payment(Payment p, User viewer) {
		return obj("Recipient", person(byPid(p.to), viewer), "RecipientPid", p.to, "Currency", currencyOf(p.currency),
				"CurrencyCode", p.currency, "Amount", p.amount, "Reference", p.reference, "CreatedAt", iso(p.createdAt));
	}

	// ----- Statistics -----

	/** Users with a position near the point; new ones joined within 30 days; drivers not available now. */
	private static Reply statistics(double lat, double lon) {
		int users = 0, newUsers = 0, inactiveDrivers = 0;
		for (User u : _data.users) {
			double[] at = StandInServer.driverPosition(u);
			if (at == null || km(lat, lon, at[0], at[1]) > STATISTICS_RADIUS_KM) continue;
			users++;
			if (now() - u.createdAt < 30 * StandInServer.DAY) newUsers++;
			if (u.isDriver && !StandInServer.availableNow(u)) inactiveDrivers++;
		}
		return json(200, obj("NumUsers", users, "NumNewUsers", newUsers, "NumInactiveDrivers", inactiveDrivers));
	}

	// ----- Body and query -----

	private static JsonObject body(byte[] body) {
		try {
			JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
			if (e.isJsonObject()) return e.getAsJsonObject();
		} catch (JsonParseException ignored) {
			// answered below
		}
		throw fail(400, 10400, "A JSON object was expected");
	}

	private static String string(JsonObject o, String name) {
		JsonElement e = o.get(name);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	private static double number(Map<String, String> query, String name) {
		try {
			return Double.parseDouble(query.get(name));
		} catch (NullPointerException | NumberFormatException e) {
			throw fail(400, 10400, name + " must be a number");
		}
	}
}
