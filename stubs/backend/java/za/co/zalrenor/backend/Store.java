/*
 * Stands in for the app's backend: the backend's in-memory store. It is seeded from the plain data
 * file stubs/backend/seed.json and holds users (with their addresses, cards, favourites, notification
 * settings and feedback), restaurants, menus, hotels, drivers, order groups, the terms and conditions,
 * the geocoding table, and what the backend sent out (mails, pushes) or was told (activity, errors).
 * Keys starting with "_" are private to the backend and never sent to the app.
 */
package za.co.zalrenor.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class Store {
    /** The whole store; tests may read and change it (under a lock on this Store). */
    public final JsonObject data;
    /** Session id (sessionID handed out at login) → idUser. */
    public final Map<String, Integer> sessions = new HashMap<>();

    public Store(JsonObject seed) {
        data = seed.deepCopy();
    }

    /** Loads the seed from -Dbackend.seed, stubs/backend/seed.json (repo root), seed.json, or beside the classes. */
    public static Store load() {
        List<File> candidates = new ArrayList<>();
        if (System.getProperty("backend.seed") != null) candidates.add(new File(System.getProperty("backend.seed")));
        candidates.add(new File("stubs/backend/seed.json"));
        candidates.add(new File("seed.json"));
        try {
            File classes = new File(Store.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            for (File dir = classes; dir != null; dir = dir.getParentFile()) candidates.add(new File(dir, "stubs/backend/seed.json"));
        } catch (Exception ignored) {
        }
        try {
            for (File f : candidates) {
                if (f.isFile()) return new Store(JsonParser.parseString(Files.readString(f.toPath())).getAsJsonObject());
            }
            try (InputStream in = Store.class.getResourceAsStream("/seed.json")) {
                if (in != null) return new Store(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
            }
        } catch (Exception e) {
            throw new IllegalStateException("Backend seed could not be read", e);
        }
        throw new IllegalStateException("Backend seed not found; looked at " + candidates);
    }

    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    public JsonArray list(String name) {
        if (!data.has(name) || !data.get(name).isJsonArray()) data.add(name, new JsonArray());
        return data.getAsJsonArray(name);
    }

    public static JsonArray list(JsonObject o, String name) {
        if (!o.has(name) || !o.get(name).isJsonArray()) o.add(name, new JsonArray());
        return o.getAsJsonArray(name);
    }

    public static JsonObject find(JsonArray rows, String idKey, int id) {
        for (JsonElement e : rows) {
            if (e.isJsonObject() && num(e.getAsJsonObject(), idKey) == id) return e.getAsJsonObject();
        }
        return null;
    }

    public JsonObject user(int idUser) {
        return find(list("users"), "idUser", idUser);
    }

    public JsonObject userByEmail(String email) {
        for (JsonElement e : list("users")) {
            if (email != null && email.trim().equalsIgnoreCase(str(e.getAsJsonObject(), "email"))) return e.getAsJsonObject();
        }
        return null;
    }

    public JsonObject restaurant(int idRestaurant) {
        return find(list("restaurants"), "idRestaurant", idRestaurant);
    }

    public JsonObject menu(int idRestaurant) {
        JsonObject menus = data.has("menus") ? data.getAsJsonObject("menus") : new JsonObject();
        return menus.has(String.valueOf(idRestaurant)) ? menus.getAsJsonObject(String.valueOf(idRestaurant)) : null;
    }

    /** The owner of an address or card: the user whose list holds a row with that id. */
    public JsonObject ownerOf(String listName, String idKey, int id) {
        for (JsonElement e : list("users")) {
            if (find(list(e.getAsJsonObject(), listName), idKey, id) != null) return e.getAsJsonObject();
        }
        return null;
    }

    /** Numbers new rows: each kind has its own counter in the seed's "nextId". */
    public int nextId(String kind) {
        if (!data.has("nextId")) data.add("nextId", new JsonObject());
        JsonObject counters = data.getAsJsonObject("nextId");
        int n = counters.has(kind) ? counters.get(kind).getAsInt() : 1;
        counters.addProperty(kind, n + 1);
        return n;
    }

    /** Records something the backend sent out or was told: mails, pushes, activity, errors. */
    public void record(String listName, Object... keyValues) {
        JsonObject row = new JsonObject();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            row.addProperty((String) keyValues[i], keyValues[i + 1] == null ? null : String.valueOf(keyValues[i + 1]));
        }
        row.addProperty("timestamp", now());
        list(listName).add(row);
    }

    /** A copy for the app: private "_" keys and JSON nulls dropped (the app's Integer/BigDecimal adapters reject null). */
    public static JsonElement view(JsonElement e) {
        if (e == null || e.isJsonNull()) return JsonNull.INSTANCE;
        if (e.isJsonArray()) {
            JsonArray out = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) if (!x.isJsonNull()) out.add(view(x));
            return out;
        }
        if (!e.isJsonObject()) return e.deepCopy();
        JsonObject out = new JsonObject();
        for (Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) {
            if (!m.getKey().startsWith("_") && !m.getValue().isJsonNull()) out.add(m.getKey(), view(m.getValue()));
        }
        return out;
    }

    public static String str(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : null;
    }

    /** An int member; numbers and numeric strings are read alike (the app's IntegerAdapter writes either). */
    public static int num(JsonObject o, String key) {
        return parse(str(o, key));
    }

    public static int parse(String s) {
        try {
            return s == null ? 0 : (int) Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static boolean bool(JsonObject o, String key) {
        return "true".equalsIgnoreCase(str(o, key)) || "1".equals(str(o, key));
    }

    public static JsonObject obj(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : null;
    }
}
