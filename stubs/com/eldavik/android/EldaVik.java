// Stand-in for the app's backend SDK client together with its server (com.eldavik.android,
// served by no registry): runs in-process, keeps documents and the logbook plugin's trips per
// e-mail and start time, and answers every request on the main thread. Requests fail while no
// user is logged in (BaasUser.login).
package com.eldavik.android;

import android.os.Handler;
import android.os.Looper;

import com.eldavik.android.json.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class EldaVik {
	private static final EldaVik DEFAULT = new EldaVik();

	/** The logged-in user, null while nobody is logged in. */
	volatile BaasUser user;
	/** collection -> e-mail -> start time -> kept fields */
	final Map<String, Map<String, TreeMap<Long, JsonObject>>> store = new HashMap<>();

	public static EldaVik getDefault() {
		return DEFAULT;
	}

	/**
	 * Calls an endpoint of the server; plugin/logbook.sync|edit|delete|combine|split change the
	 * trips kept in collection "tracks" for the body's e-mail.
	 */
	public void rest(int method, String endpoint, JsonObject body, boolean authenticate, BaasHandler<JsonObject> handler) {
		if (authenticate && user == null) {
			answer(handler, BaasResult.<JsonObject>failure("not logged in"));
			return;
		}
		String email = (String) body.get("email");
		synchronized (this) {
			TreeMap<Long, JsonObject> trips = trips("tracks", email);
			switch (endpoint) {
				case "plugin/logbook.sync":
					trips.put(time(body, "starttime"), trip(email, time(body, "starttime"), time(body, "endtime"), body.get("mode"), body.get("kilometer")));
					break;
				case "plugin/logbook.edit":
					trips.remove(time(body, "starttime"));
					trips.put(time(body, "newStarttime"), trip(email, time(body, "newStarttime"), time(body, "newEndtime"), body.get("mode"), body.get("kilometer")));
					break;
				case "plugin/logbook.delete":
					trips.remove(time(body, "starttime"));
					break;
				case "plugin/logbook.combine":
					trips.remove(time(body, "starttime"));
					trips.remove(time(body, "starttime2"));
					trips.put(time(body, "newStarttime"), trip(email, time(body, "newStarttime"), time(body, "newEndtime"), body.get("mode"), body.get("kilometer")));
					break;
				case "plugin/logbook.split":
					trips.remove(time(body, "starttime"));
					trips.put(time(body, "newStarttime"), trip(email, time(body, "newStarttime"), time(body, "newEndtime"), body.get("mode"), body.get("kilometer")));
					trips.put(time(body, "newStarttime2"), trip(email, time(body, "newStarttime2"), time(body, "newEndtime2"), body.get("mode"), body.get("kilometer2")));
					break;
				default:
					answer(handler, BaasResult.<JsonObject>failure("no endpoint " + endpoint));
					return;
			}
			answer(handler, BaasResult.success(new JsonObject().put("email", email).put("trips", trips.size())));
		}
	}

	/** Keeps a saved document under its collection, e-mail and start time. */
	synchronized void keep(String collection, JsonObject fields) {
		Object start = fields.get("starttime");
		trips(collection, (String) fields.get("email")).put(start == null ? 0L : ((Number) start).longValue(), fields);
	}

	<T> void answer(final BaasHandler<T> handler, final BaasResult<T> result) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				handler.handle(result);
			}
		});
	}

	private TreeMap<Long, JsonObject> trips(String collection, String email) {
		Map<String, TreeMap<Long, JsonObject>> byMail = store.get(collection);
		if (byMail == null) store.put(collection, byMail = new HashMap<>());
		String key = email == null ? "" : email;
		TreeMap<Long, JsonObject> trips = byMail.get(key);
		if (trips == null) byMail.put(key, trips = new TreeMap<>());
		return trips;
	}

	private static long time(JsonObject body, String key) {
		return ((Number) body.get(key)).longValue();
	}

	private static JsonObject trip(String email, long start, long end, Object mode, Object km) {
		return new JsonObject().put("email", email).put("starttime", start).put("endtime", end)
				.put("mode", String.valueOf(mode)).put("kilometer", ((Number) km).doubleValue());
	}
}
