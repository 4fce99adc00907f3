/*
 * Stands in for the app's backend: answers the form POSTs the app sends to /jsonpcallback (dispatch on
 * PROCESS_ID, and STORED_PROC for 2030) and the geocoding requests, from the Store. Replies are
 * computed from the store; see shared/gaps/protocol.md for the requests and the shapes the app parses.
 */
package za.co.zalrenor.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static za.co.zalrenor.backend.Store.*;

public class Api {
    static final String ADDRESS = "3c491ff2-7755-4a0a-ac29-e8bcbd945cd1", RESTAURANTS = "4a172ddc-d7fd-4bcb-94af-36b18396b2e8",
            DEVICE = "719348c4-c845-4eb1-a4a1-bf370bb34746", ACTIVITY = "6191c82e-3527-4335-b31d-55c6587c6f74",
            ERROR_LOG = "e1130ba4-ade6-45ba-978d-a6a602a6317d";
    static final String[] RESTAURANT_LISTS = {"operatingHours", "deliveryOperatingHours", "deliveryLimitations", "specials",
            "deliveryAddresses", "tags", "inputRequests"};
    private final Store store;

    public Api(Store store) {
        this.store = store;
    }

    /** One backend request: form parameters in, JSON text out. base = this server's URL as the app reaches it. */
    public String handle(Map<String, String> p, String base) {
        String pid = p.getOrDefault("PROCESS_ID", "");
        synchronized (store) {
            switch (pid) {
                case "2020": return login(p, base);
                case "2019": return register(p, base);
                case "2015": return forgotPassword(p);
                case "2023": return updateProfile(p);
                case "2072": return saveObject(p);
                case "2025": return feedback(p);
                case ADDRESS: return "update".equals(p.get("ACTION")) ? updateAddress(p) : addAddress(p);
                case "2038": return deleteAddress(p);
                case "2033": return addCard(p);
                case "2036": return removeCard(p);
                case RESTAURANTS: return syncRestaurants(p, base);
                case "2085": return hotels(base);
                case "2022": return menu(p);
                case "2045": case "2046": return favouriteItem(p, pid.equals("2045"));
                case "2030": return storedProc(p, base);
                case "2131": return runnerStatus(p);
                case "2009": case "2011": return placeOrder(p, pid.equals("2011"), base);
                case "2026": return history(p);
                case DEVICE: return registerDevice(p);
                case ACTIVITY:
                    store.record("activity", "userId", p.get("USER_ID"), "type", p.get("ACTIVITY_TYPE_ID"), "lat", p.get("LATITUDE"),
                            "lng", p.get("LONGITUDE"), "restaurantId", p.get("RESTAURANT_ID"), "userAgent", p.get("USER_AGENT"));
                    return ok().toString();
                case ERROR_LOG:
                    store.record("errors", "args", p.get("PROC_ARGS"), "message", p.get("SLACK_MESSAGE"));
                    return ok().toString();
                default: return err("1", "Unknown PROCESS_ID " + pid);
            }
        }
    }

    private String storedProc(Map<String, String> p, String base) {
        String proc = p.getOrDefault("STORED_PROC", "");
        switch (proc) {
            case "getTermsAndConditions": {
                JsonObject terms = data("terms");
                boolean newer = terms.has("version") && num(terms, "version") > parse(p.get("PROC_ARGS"));
                return string1(newer ? view(terms).toString() : "");
            }
            case "getDeliveryInfoByRestaurant": return deliveryInfo(parse(p.get("PROC_ARGS")), base);
            case "getNextPreReference": {
                if (auth(p) == null) return sessionError();
                JsonObject r = new JsonObject();
                r.addProperty("initialReference", store.nextId("preReference"));
                return string1(r.toString());
            }
            case "setRestaurantFavourite": return favouriteRestaurant(p);
            case "driverCheckInOut": return checkInOut(p);
            default: return err("1", "Unknown STORED_PROC " + proc);
        }
    }

    // ---- users ----

    private String login(Map<String, String> p, String base) {
        JsonObject u = store.userByEmail(p.get("WHERE_email"));
        String password = password(p);
        if (u == null || password == null || !password.equals(str(u, "_password"))) {
            JsonObject r = error("1", "The email and password did not match");
            r.add("JSON", new JsonArray());
            return r.toString();
        }
        String session = UUID.randomUUID().toString();
        store.sessions.put(session, num(u, "idUser"));
        u.addProperty("sessionID", session);
        u.addProperty("sessionTimestamp", now());
        JsonObject device = new JsonObject();
        device.addProperty("type", p.getOrDefault("DEVICE_TYPE", "Android"));
        device.addProperty("token", p.get("DEVICE_TOKEN"));
        device.addProperty("bluetooth", parse(p.get("BT_STATE")));
        u.add("device", device);
        u.addProperty("_permissions", p.get("PERMISSIONS"));
        u.addProperty("_imei", p.get("IMEI"));
        u.addProperty("_extension", p.get("EXT"));
        JsonObject r = ok();
        r.add("JSON", userView(u, base));
        return r.toString();
    }

    private String register(Map<String, String> p, String base) {
        JsonObject in = JsonParser.parseString(p.getOrDefault("JSON", "{}")).getAsJsonObject();
        String email = str(in, "email"), mobile = mobile(str(in, "mobile")), password = password(p);
        if (email == null || email.isBlank() || password == null || password.isEmpty()) return err("1", "Email and password are required");
        for (JsonElement e : store.list("users")) {
            if (email.trim().equalsIgnoreCase(str(e.getAsJsonObject(), "email"))) return err("1", "Duplicate entry '" + email + "' for key 'email'");
            if (mobile != null && !mobile.isEmpty() && mobile.equals(str(e.getAsJsonObject(), "mobile"))) return err("1", "Duplicate entry '" + mobile + "' for key 'mobile'");
        }
        JsonObject u = new JsonObject();
        int id = store.nextId("user");
        u.addProperty("idUser", id);
        u.addProperty("idDevice", 0);
        u.addProperty("idSolve360", 0);
        u.addProperty("firstname", str(in, "firstname"));
        u.addProperty("surname", str(in, "surname"));
        u.addProperty("email", email.trim());
        u.addProperty("mobile", mobile);
        u.addProperty("active", bool(in, "active"));
        if (obj(in, "device") != null) u.add("device", obj(in, "device"));
        if (obj(in, "referralCode") != null) u.add("referralCode", obj(in, "referralCode"));
        u.addProperty("favourites", "");
        u.addProperty("timestamp", now());
        JsonArray notifications = new JsonArray();
        for (int n = 1; n <= 6; n++) notifications.add(idObject("idNotification", n));
        u.add("notifications", notifications);
        u.addProperty("_password", password);
        u.addProperty("_referrer", p.get("REFERRER"));
        if (!bool(u, "active")) {
            String code = UUID.randomUUID().toString().substring(0, 8);
            u.addProperty("_activation", code);
            store.record("outbox", "to", email, "subject", "Validate your account", "body", base + "/activate?id=" + id + "&code=" + code);
        }
        store.list("users").add(u);
        return ok().toString();
    }

    private String forgotPassword(Map<String, String> p) {
        JsonObject u = store.userByEmail(p.get("EMAIL"));
        if (u == null) return err("1", "No record of that email address");
        String temporary = UUID.randomUUID().toString().substring(0, 8);
        u.addProperty("_password", temporary);
        store.record("outbox", "to", str(u, "email"), "subject", "Temporary password", "body", "Your temporary password is: " + temporary);
        return ok().toString();
    }

    private String updateProfile(Map<String, String> p) {
        JsonObject actor = auth(p), u = store.user(parse(p.get("PRIM_KEY")));
        if (actor == null) return sessionError();
        if (u == null || !mayActFor(actor, u)) return err("1", "Unknown user");
        if (p.containsKey("BASE_64") || p.containsKey("UPDATE_password")) {
            String password = password(p);
            if (password == null || password.isEmpty()) return err("1", "Password required");
            u.addProperty("_password", password);
            return ok().toString();
        }
        String email = p.get("UPDATE_email");
        JsonObject other = store.userByEmail(email);
        if (email == null || email.isBlank()) return err("1", "Email required");
        if (other != null && other != u) return err("1", "Duplicate entry '" + email + "' for key 'email'");
        u.addProperty("email", email.trim());
        u.addProperty("mobile", mobile(p.get("UPDATE_mobile")));
        u.addProperty("firstname", p.get("UPDATE_firstname"));
        u.addProperty("surname", p.get("UPDATE_surname"));
        u.addProperty("last_update", now());
        return ok().toString();
    }

    private String saveObject(Map<String, String> p) {
        JsonObject actor = auth(p);
        if (actor == null) return sessionError();
        if (!"User".equals(p.get("OBJ_TYPE"))) return err("1", "Unsupported object type " + p.get("OBJ_TYPE"));
        JsonObject in = JsonParser.parseString(p.getOrDefault("JSON", "{}")).getAsJsonObject(), u = owner(actor, in);
        if (u == null) return err("1", "Unknown user");
        if (in.has("notifications") && in.get("notifications").isJsonArray()) u.add("notifications", view(in.get("notifications")));
        return ok().toString();
    }

    private String feedback(Map<String, String> p) {
        JsonObject actor = auth(p);
        if (actor == null) return sessionError();
        JsonObject in = JsonParser.parseString(p.getOrDefault("JSON", "{}")).getAsJsonObject(), u = owner(actor, in);
        if (u == null) return err("1", "Unknown user");
        for (JsonElement e : list(in, "feedback")) {
            JsonObject f = view(e).getAsJsonObject();
            f.addProperty("idFeedback", store.nextId("feedback"));
            f.addProperty("reported", false);
            f.addProperty("timestamp", now());
            list(u, "feedback").add(f);
        }
        return ok().toString();
    }

    private String registerDevice(Map<String, String> p) {
        JsonObject device = view(JsonParser.parseString(p.getOrDefault("JSON", "{}"))).getAsJsonObject();
        device.addProperty("_referrer", p.get("REFERRER"));
        JsonArray devices = store.list("devices");
        for (int i = devices.size() - 1; i >= 0; i--) {
            String token = str(devices.get(i).getAsJsonObject(), "token");
            if (token != null && token.equals(str(device, "token"))) devices.remove(i);
        }
        devices.add(device);
        JsonObject r = ok();
        r.addProperty("MIN_VERSION", data().has("minVersion") ? str(data(), "minVersion") : "0");
        return r.toString();
    }

    // ---- addresses and cards ----

    private String addAddress(Map<String, String> p) {
        JsonObject actor = auth(p);
        if (actor == null) return sessionError();
        JsonObject in = JsonParser.parseString(p.getOrDefault("JSON", "{}")).getAsJsonObject(), u = owner(actor, in);
        if (u == null) return err("1", "Unknown user");
        int id = 0;
        for (JsonElement e : list(in, "addresses")) {
            JsonObject a = view(e).getAsJsonObject();
            a.addProperty("idAddress", id = store.nextId("address"));
            a.addProperty("active", true);
            a.addProperty("timestamp", now());
            list(u, "addresses").add(a);
        }
        if (id == 0) return err("1", "No address given");
        store.record("pushes", "data", p.get("NOTIFICATION_DATA"), "to", p.get("NOTIFICATION_STORED_PROC"));
        return primaryKey(id).toString();
    }

    private String updateAddress(Map<String, String> p) {
        JsonObject actor = auth(p);
        if (actor == null) return sessionError();
        JsonObject a = view(JsonParser.parseString(p.getOrDefault("JSON", "{}"))).getAsJsonObject();
        int id = num(a, "idAddress");
        JsonObject u = store.ownerOf("addresses", "idAddress", id);
        if (u == null || !mayActFor(actor, u)) return err("1", "Unknown address " + id);
        JsonArray addresses = list(u, "addresses");
        addresses.remove(find(addresses, "idAddress", id));
        a.addProperty("timestamp", now());
        addresses.add(a);
        store.record("pushes", "data", p.get("NOTIFICATION_DATA"), "to", p.get("NOTIFICATION_STORED_PROC"));
        return primaryKey(id).toString();
    }

    private String deleteAddress(Map<String, String> p) {
        JsonObject actor = auth(p);
        if (actor == null) return sessionError();
        String[] args = args(p, 2);
        JsonObject u = store.user(parse(args[0]));
        JsonObject a = u == null ? null : find(list(u, "addresses"), "idAddress", parse(args[1]));
        if (a == null || !mayActFor(actor, u)) return err("1", "Unknown address " + args[1]);
        list(u, "addresses").remove(a);
        return ok().toString();
    }

    private String addCard(Map<String, String> p) {
        JsonObject actor = auth(p);
        if (actor == null) return sessionError();
        JsonObject in = JsonParser.parseString(p.getOrDefault("JSON", "{}")).getAsJsonObject(), u = owner(actor, in);
        if (u == null || list(in, "cards").size() == 0) return err("1", "Unknown user or card");
        String number = p.getOrDefault("CC_NO", "").replaceAll("\\D", "");
        JsonObject card = view(list(in, "cards").get(0)).getAsJsonObject();
        if (!luhn(number)) return err("1", "Invalid Card");
        if (expired(str(card, "expiry"))) return err("1", "Invalid Expiry Date");
        int id = store.nextId("card");
        card.addProperty("idCard", id);
        card.addProperty("last", number.substring(number.length() - 4));
        card.addProperty("active", true);
        card.addProperty("timestamp", now());
        card.addProperty("_number", number);
        card.addProperty("_holder", p.get("CC_NAME"));
        list(u, "cards").add(card);
        return primaryKey(id).toString();
    }

    private String removeCard(Map<String, String> p) {
        JsonObject actor = auth(p);
        if (actor == null) return sessionError();
        int id = parse(p.get("CARD_ID"));
        JsonObject u = store.ownerOf("cards", "idCard", id);
        if (u == null || !mayActFor(actor, u)) return err("1", "Unknown card " + id);
        list(u, "cards").remove(find(list(u, "cards"), "idCard", id));
        return ok().toString();
    }

    // ---- restaurants, hotels, menus, favourites ----

    private String syncRestaurants(Map<String, String> p, String base) {
        String[] args = args(p, 5);
        String since = args[4] == null || args[4].equals("null") ? "" : args[4];
        JsonObject u = store.user(parse(args[0]));
        boolean limited = u != null && hasRole(u, 27) && list(u, "_restaurants").size() > 0;
        double lat = dbl(args[1]), lng = dbl(args[2]);
        List<JsonObject> fresh = new ArrayList<>(), updated = new ArrayList<>();
        JsonArray deleted = new JsonArray();
        for (JsonElement e : store.list("restaurants")) {
            JsonObject r = e.getAsJsonObject();
            if (limited && !list(u, "_restaurants").contains(r.get("idRestaurant"))) continue;
            if (r.has("_deleted")) {
                if (str(r, "_deleted").compareTo(since) > 0) deleted.add(idObject("idRestaurant", num(r, "idRestaurant")));
            } else if (str(r, "created").compareTo(since) > 0) {
                fresh.add(r);
            } else if (str(r, "timestamp").compareTo(since) > 0) {
                updated.add(r);
            }
        }
        Comparator<JsonObject> byDistance = Comparator.comparingDouble(r -> Math.hypot(dbl(str(r, "lat")) - lat, dbl(str(r, "lng")) - lng));
        JsonObject sync = new JsonObject();
        sync.add("new", restaurants(fresh, byDistance, base));
        sync.add("updated", restaurants(updated, byDistance, base));
        sync.add("deleted", deleted);
        JsonObject r = ok();
        r.add("JSON", sync);
        return r.toString();
    }

    private JsonArray restaurants(List<JsonObject> rows, Comparator<JsonObject> order, String base) {
        rows.sort(order);
        JsonArray out = new JsonArray();
        for (JsonObject r : rows) out.add(restaurantView(r, base));
        return out;
    }

    /** A restaurant as the app reads it: image URLs on this server, tags and weekly hours expanded. */
    JsonObject restaurantView(JsonObject r, String base) {
        JsonObject v = view(r).getAsJsonObject();
        int id = num(r, "idRestaurant");
        JsonObject logo = new JsonObject();
        logo.addProperty("url", base + "/images/logo/" + id + ".png");
        v.add("logo", logo);
        v.addProperty("logoUrl", base + "/images/logo/" + id + ".png");
        v.addProperty("progressImage", base + "/images/progress/" + id + ".png");
        JsonArray tags = new JsonArray();
        for (JsonElement t : list(r, "_tags")) {
            JsonObject tag = find(store.list("tags"), "idTag", t.getAsInt());
            if (tag != null) tags.add(view(tag));
        }
        v.add("tags", tags);
        if (r.has("_hours")) v.add("operatingHours", week(id * 10, r.getAsJsonArray("_hours")));
        if (r.has("_deliveryHours")) v.add("deliveryOperatingHours", week(id * 10 + 7, r.getAsJsonArray("_deliveryHours")));
        for (String key : RESTAURANT_LISTS) if (!v.has(key)) v.add(key, new JsonArray());
        return v;
    }

    private static JsonArray week(int firstId, JsonArray openClose) {
        JsonArray out = new JsonArray();
        for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
            JsonObject h = idObject("idOperatingHour", firstId + day);
            h.addProperty("open", openClose.get(0).getAsString());
            h.addProperty("close", openClose.get(1).getAsString());
            h.addProperty("idWeekDay", day);
            out.add(h);
        }
        return out;
    }

    private String hotels(String base) {
        JsonArray out = new JsonArray();
        for (JsonElement e : store.list("hotels")) {
            JsonObject h = view(e).getAsJsonObject();
            JsonArray rs = new JsonArray();
            for (JsonElement id : list(e.getAsJsonObject(), "_restaurants")) {
                JsonObject r = store.restaurant(id.getAsInt());
                if (r != null && !r.has("_deleted")) rs.add(restaurantView(r, base));
            }
            h.add("restaurants", rs);
            out.add(h);
        }
        JsonObject r = ok();
        r.add("JSON", out);
        return r.toString();
    }

    private String menu(Map<String, String> p) {
        String[] args = args(p, 2);
        JsonObject menu = store.menu(parse(args[1])), u = store.user(parse(args[0]));
        if (menu == null) {
            JsonObject r = error("1", "No menu for restaurant " + args[1]);
            r.add("JSON", new JsonArray());
            return r.toString();
        }
        JsonObject m = view(menu).getAsJsonObject();
        JsonArray favourites = new JsonArray();
        for (JsonElement c : list(m, "categories")) {
            for (JsonElement item : list(c.getAsJsonObject(), "menuItems")) {
                if (u != null && list(u, "_favouriteItems").contains(item.getAsJsonObject().get("idMenuItem"))) favourites.add(item.deepCopy());
            }
        }
        // a known user's favourites: always sent, first and with id 0, which the app takes as its favourites category
        if (u != null) {
            JsonObject category = idObject("idCategory", 0);
            category.addProperty("sortIndex", -1);
            category.addProperty("name", "My Favourites");
            category.add("menuItems", favourites);
            list(m, "categories").add(category);
        }
        JsonArray menus = new JsonArray();
        menus.add(m);
        JsonObject r = ok();
        r.add("JSON", menus);
        return r.toString();
    }

    private String favouriteItem(Map<String, String> p, boolean add) {
        JsonObject actor = auth(p);
        if (actor == null) return sessionError();
        JsonObject u = actor;
        int item;
        if (add) {  // the app builds this JSON by hand with an unquoted key; the parser is lenient
            JsonObject in = JsonParser.parseString(p.getOrDefault("JSON", "{}")).getAsJsonObject();
            u = owner(actor, obj(in, "user") == null ? new JsonObject() : obj(in, "user"));
            item = num(obj(in, "menuItem"), "idMenuItem");
        } else {
            item = parse(p.get("MENU_ITEM_ID"));
        }
        if (u == null || item == 0) return err("1", "Unknown user or menu item");
        JsonArray favourites = list(u, "_favouriteItems");
        favourites.remove(new com.google.gson.JsonPrimitive(item));
        if (add) favourites.add(item);
        return ok().toString();
    }

    private String favouriteRestaurant(Map<String, String> p) {
        JsonObject actor = auth(p);
        if (actor == null) return sessionError();
        String[] args = args(p, 3);
        JsonObject u = store.user(parse(args[1]));
        if (u == null || !mayActFor(actor, u) || store.restaurant(parse(args[0])) == null) return err("1", "Unknown user or restaurant");
        List<String> ids = new ArrayList<>();
        for (String id : (str(u, "favourites") == null ? "" : str(u, "favourites")).split(",")) {
            if (!id.isBlank() && !id.trim().equals(args[0].trim())) ids.add(id.trim());
        }
        if ("1".equals(args[2])) ids.add(args[0].trim());
        u.addProperty("favourites", String.join(",", ids));
        return ok().toString();
    }

    // ---- orders ----

    private String placeOrder(Map<String, String> p, boolean byCard, String base) {
        JsonObject g = view(JsonParser.parseString(p.getOrDefault("JSON", "{}"))).getAsJsonObject();
        int idUser = obj(g, "user") != null ? num(obj(g, "user"), "idUser") : parse(p.get("USER_ID"));
        JsonObject u = store.user(idUser);
        if (u == null) return err("1", "Unknown user");
        String voucher = p.get("VOUCHER_NO");
        if (voucher != null && !voucher.isEmpty() && !list(data(), "vouchers").contains(new com.google.gson.JsonPrimitive(voucher))) {
            return err("1", "Invalid voucher number " + voucher);
        }
        JsonObject card = byCard ? find(list(u, "cards"), "idCard", num(obj(g, "card"), "idCard")) : null;
        if (byCard && card == null) return err("1", "Invalid Card");
        if (card != null && expired(str(card, "expiry"))) return err("1", "Invalid Expiry Date");
        JsonObject address = bool(g, "forDelivery") ? find(list(u, "addresses"), "idAddress", num(obj(g, "address"), "idAddress")) : null;
        if (bool(g, "forDelivery") && address == null) return err("1", "Unknown delivery address");
        if (list(g, "orders").size() == 0) return err("1", "The order is empty");
        for (JsonElement e : list(g, "orders")) {
            JsonObject r = store.restaurant(num(obj(e.getAsJsonObject(), "restaurant"), "idRestaurant"));
            if (r == null || r.has("_deleted") || !bool(r, "active")) return err("1", "This restaurant is not accepting orders");
            for (JsonElement i : list(e.getAsJsonObject(), "orderItems")) {
                JsonObject item = menuItem(num(r, "idRestaurant"), num(obj(i.getAsJsonObject(), "menuItem"), "idMenuItem"));
                if (item == null) return err("1", "Unknown menu item");
                if (item.has("inStock") && !bool(item, "inStock")) return err("1", str(item, "name") + " is out of stock");
            }
        }
        int id = store.nextId("orderGroup");
        g.addProperty("idOrderGroup", id);
        g.addProperty("idUser", idUser);
        g.addProperty("timestamp", now());
        for (JsonElement e : list(g, "orders")) {
            JsonObject o = e.getAsJsonObject(), r = store.restaurant(num(obj(o, "restaurant"), "idRestaurant"));
            int idOrder = store.nextId("order");
            o.addProperty("idOrder", idOrder);
            o.addProperty("idOrderGroup", id);
            o.addProperty("idOrderStatus", 1);
            o.addProperty("idRestaurant", num(r, "idRestaurant"));
            o.addProperty("timestamp", now());
            o.remove("sentToPrinter");
            JsonObject ri = idObject("idRestaurant", num(r, "idRestaurant"));
            ri.addProperty("name", str(r, "name"));
            o.add("restaurant", ri);
            list(o, "inputResponses");
            for (JsonElement i : list(o, "orderItems")) {
                JsonObject oi = i.getAsJsonObject(), item = menuItem(num(r, "idRestaurant"), num(obj(oi, "menuItem"), "idMenuItem"));
                oi.addProperty("idOrderItem", store.nextId("orderItem"));
                oi.addProperty("idOrder", idOrder);
                oi.addProperty("idMenuItem", num(item, "idMenuItem"));
                for (String key : new String[]{"name", "description", "code"}) if (!oi.has(key) && item.has(key)) oi.add(key, item.get(key));
                numberOptions(oi, num(oi, "idOrderItem"));
            }
        }
        g.addProperty("_cash", !byCard);
        g.addProperty("_paid", false);
        if (bool(g, "forDelivery")) {
            g.addProperty("_idRunnerStatus", 0);
            g.add("_address", address.deepCopy());
        }
        g.addProperty("_jam", p.get("JAM_AMOUNT"));
        // the amount to be paid, as checkout shows it: the app's total (items less discount), the delivery fees and the JAM donation
        BigDecimal due = money(str(g, "total")).add(money(p.get("JAM_AMOUNT")));
        for (JsonElement e : list(g, "orders")) due = due.add(money(str(e.getAsJsonObject(), "deliveryFee")));
        g.addProperty("total", due.toPlainString());
        g.addProperty("_voucher", voucher);
        g.addProperty("_specials", p.get("SPECIALS"));
        store.list("orderGroups").add(g);
        JsonObject r = primaryKey(id);
        if (byCard) r.addProperty("SECURE_URL", base + "/pay?order=" + id);
        // the share message of the (first) restaurant ordered from, when it has one
        String share = str(store.restaurant(num(obj(list(g, "orders").get(0).getAsJsonObject(), "restaurant"), "idRestaurant")), "_shareMessage");
        if (share != null) r.addProperty("SHARE_MSG", share);
        return r.toString();
    }

    private void numberOptions(JsonObject parent, int idOrderItem) {
        for (JsonElement e : list(parent, "orderItemOptions")) {
            JsonObject o = e.getAsJsonObject();
            o.addProperty("idOrderItemOption", store.nextId("orderItemOption"));
            o.addProperty("idOrderItem", idOrderItem);
            if (obj(o, "menuItemOption") != null) o.addProperty("idMenuItemOption", num(obj(o, "menuItemOption"), "idMenuItemOption"));
            numberOptions(o, idOrderItem);
        }
    }

    /** The menu item as its menu defines it, with its option sections written out in full. */
    private JsonObject fullMenuItem(int idRestaurant, int idMenuItem) {
        JsonObject item = menuItem(idRestaurant, idMenuItem), full = item == null ? null : item.deepCopy();
        if (full == null) return null;
        JsonArray sections = new JsonArray();
        for (JsonElement ref : list(item, "menuItemOptionSections")) {
            JsonObject section = find(list(store.menu(idRestaurant), "menuItemOptionSections"), "idMenuItemOptionSection", num(ref.getAsJsonObject(), "idMenuItemOptionSection"));
            if (section != null) sections.add(section.deepCopy());
        }
        full.add("menuItemOptionSections", sections);
        return full;
    }

    private JsonObject menuItem(int idRestaurant, int idMenuItem) {
        JsonObject menu = store.menu(idRestaurant);
        if (menu == null) return null;
        for (JsonElement c : list(menu, "categories")) {
            JsonObject item = find(list(c.getAsJsonObject(), "menuItems"), "idMenuItem", idMenuItem);
            if (item != null) return item;
        }
        return null;
    }

    private String history(Map<String, String> p) {
        JsonObject actor = auth(p);
        if (actor == null) return sessionError();
        String[] args = args(p, 2);
        JsonObject u = store.user(parse(args[0]));
        if (u == null || !mayActFor(actor, u)) return err("1", "Unknown user");
        List<JsonObject> groups = new ArrayList<>();
        for (JsonElement e : store.list("orderGroups")) {
            JsonObject g = e.getAsJsonObject();
            if (num(g, "idUser") == num(u, "idUser") && (bool(g, "_cash") || bool(g, "_paid"))) groups.add(g);
        }
        groups.sort(Comparator.comparing((JsonObject g) -> str(g, "timestamp")).reversed());
        JsonArray out = new JsonArray();
        for (JsonObject g : groups.subList(0, Math.min(groups.size(), Math.max(parse(args[1]), 1)))) {
            JsonObject v = view(g).getAsJsonObject();
            // each item carries its menu item in full, with its option sections: the app re-orders from it
            for (JsonElement o : list(v, "orders")) {
                for (JsonElement i : list(o.getAsJsonObject(), "orderItems")) {
                    JsonObject full = fullMenuItem(num(obj(o.getAsJsonObject(), "restaurant"), "idRestaurant"), num(obj(i.getAsJsonObject(), "menuItem"), "idMenuItem"));
                    if (full != null) i.getAsJsonObject().add("menuItem", view(full));
                }
            }
            out.add(v);
        }
        JsonObject r = ok();
        r.add("JSON", out);
        return r.toString();
    }

    /** Marks a card-paid order group paid; the outcome the payment page redirects to (Success, Insufficient or Failure). */
    public String pay(int idOrderGroup) {
        synchronized (store) {
            JsonObject g = find(store.list("orderGroups"), "idOrderGroup", idOrderGroup);
            JsonObject u = g == null ? null : store.user(num(g, "idUser"));
            JsonObject card = u == null ? null : find(list(u, "cards"), "idCard", num(obj(g, "card"), "idCard"));
            if (card == null || bool(g, "_cash") || expired(str(card, "expiry"))) return "Failure";
            if (card.has("_balance") && new BigDecimal(str(card, "_balance")).compareTo(new BigDecimal(str(g, "total"))) < 0) return "Insufficient";
            if (!bool(g, "_paid") && card.has("_balance")) card.addProperty("_balance", new BigDecimal(str(card, "_balance")).subtract(new BigDecimal(str(g, "total"))).toPlainString());
            g.addProperty("_paid", true);
            return "Success";
        }
    }

    // ---- dispatch ----

    private String deliveryInfo(int idRestaurant, String base) {
        JsonObject r = store.restaurant(idRestaurant);
        if (r == null) return err("1", "Unknown restaurant " + idRestaurant);
        JsonObject info = new JsonObject();
        info.add("restaurant", restaurantView(r, base));
        JsonArray drivers = new JsonArray(), orders = new JsonArray();
        for (JsonElement e : store.list("drivers")) {
            if (num(e.getAsJsonObject(), "_idRestaurant") != idRestaurant) continue;
            JsonObject d = view(e).getAsJsonObject();
            d.add("orders", new JsonArray());
            drivers.add(d);
        }
        for (JsonElement e : store.list("orderGroups")) {
            JsonObject g = e.getAsJsonObject(), u = store.user(num(g, "idUser"));
            int status = num(g, "_idRunnerStatus");
            boolean here = false;
            for (JsonElement o : list(g, "orders")) here |= num(obj(o.getAsJsonObject(), "restaurant"), "idRestaurant") == idRestaurant;
            if (!here || u == null || !bool(g, "forDelivery") || !(bool(g, "_cash") || bool(g, "_paid")) || (status != 0 && status != 8 && status != 11)) continue;
            JsonObject d = new JsonObject(), og = idObject("idOrderGroup", num(g, "idOrderGroup"));
            JsonObject user = idObject("idUser", num(u, "idUser"));
            for (String key : new String[]{"firstname", "surname", "email", "mobile"}) if (u.has(key)) user.add(key, u.get(key));
            og.addProperty("timestamp", str(g, "timestamp"));
            og.addProperty("acceptOrReject", "Accepted");
            if (num(g, "_idDriver") > 0) og.addProperty("idDriver", String.valueOf(num(g, "_idDriver")));
            og.addProperty("idRunnerStatus", status);
            og.addProperty("runnerStatus", RUNNER_STATUS.getOrDefault(status, "Pending"));
            if (obj(g, "preReference") != null && num(obj(g, "preReference"), "idPreReference") > 0) {
                og.addProperty("idPreReference", String.valueOf(num(obj(g, "preReference"), "idPreReference")));
            }
            BigDecimal fee = BigDecimal.ZERO;
            for (JsonElement o : list(g, "orders")) fee = fee.add(money(str(o.getAsJsonObject(), "deliveryFee")));
            og.addProperty("total", money(str(g, "total")).toPlainString());
            og.addProperty("cashTotal", bool(g, "_cash") ? money(str(g, "total")).toPlainString() : "0.00");
            og.addProperty("deliveryFee", fee.toPlainString());
            d.add("user", view(user));
            d.add("address", view(g.has("_address") ? g.get("_address") : find(list(u, "addresses"), "idAddress", num(obj(g, "address"), "idAddress"))));
            d.add("orderGroup", og);
            d.addProperty("selected", false);
            orders.add(d);
        }
        info.add("drivers", drivers);
        info.add("orders", orders);
        JsonObject wrapper = new JsonObject();
        wrapper.add("a", info);
        return string1(wrapper.toString());
    }

    static final Map<Integer, String> RUNNER_STATUS = Map.of(0, "Pending", 4, "Abandoned", 8, "Dispatched", 10, "Delivered", 11, "Food ready");

    private String checkInOut(Map<String, String> p) {
        JsonObject actor = auth(p);
        if (actor == null) return sessionError();
        if (!hasRole(actor, 32)) return err("1", "Only dispatchers may change driver duty");
        String[] args = args(p, 4);
        JsonObject d = find(store.list("drivers"), "idDriver", parse(args[1]));
        if (d == null) return err("1", "Unknown driver " + args[1]);
        d.addProperty("active", "0".equals(args[2]));
        return ok().toString();
    }

    private String runnerStatus(Map<String, String> p) {
        JsonObject actor = auth(p);
        if (actor == null) return sessionError();
        if (!hasRole(actor, 32)) return err("1", "Only dispatchers may change runner status");
        List<int[]> changes = new ArrayList<>();
        for (JsonElement e : JsonParser.parseString(p.getOrDefault("JSON", "[]")).getAsJsonArray()) {
            String[] a = (str(e.getAsJsonObject(), "PROC_ARGS") + ",,,").split(",");
            int[] c = {parse(a[0]), parse(a[1]), parse(a[2])};
            if (find(store.list("orderGroups"), "idOrderGroup", c[1]) == null) return err("1", "Unknown order group " + a[1]);
            if (c[2] == 8 && find(store.list("drivers"), "idDriver", c[0]) == null) return err("1", "Unknown driver " + a[0]);
            if (!RUNNER_STATUS.containsKey(c[2])) return err("1", "Unknown runner status " + a[2]);
            changes.add(c);
        }
        for (int[] c : changes) {
            JsonObject g = find(store.list("orderGroups"), "idOrderGroup", c[1]);
            g.addProperty("_idRunnerStatus", c[2]);
            if (c[2] == 0) g.remove("_idDriver");
            else if (c[2] == 8) g.addProperty("_idDriver", c[0]);
        }
        store.record("pushes", "data", p.get("NOTIFICATION_DATA"), "to", p.get("NOTIFICATION_STORED_PROC"));
        return ok().toString();
    }

    // ---- geocoding (Google Geocoding JSON shape) ----

    public String geocode(String query) {
        String q = " " + (query == null ? "" : query).toLowerCase().replaceAll("[^a-z0-9]+", " ") + " ";
        JsonArray results = new JsonArray();
        synchronized (store) {
            for (JsonElement e : store.list("geocode")) {
                JsonObject a = e.getAsJsonObject();
                // Only seeded store entries match: their route, and their city or suburb, must
                // appear as whole words in the normalised query. The Google Geocoding service
                // resolves any address, whereas here an address not in the seed gives
                // ZERO_RESULTS.
                if (!q.contains(" " + str(a, "route").toLowerCase() + " ")) continue;
                if (!q.contains(" " + str(a, "city").toLowerCase() + " ") && !q.contains(" " + str(a, "suburb").toLowerCase() + " ")) continue;
                JsonObject result = new JsonObject(), location = new JsonObject(), geometry = new JsonObject();
                java.util.regex.Matcher asked = java.util.regex.Pattern.compile(" (\\d+) " + str(a, "route").toLowerCase() + " ").matcher(q);
                String number = asked.find() ? asked.group(1) : str(a, "street_number");
                result.addProperty("formatted_address", String.join(", ", number + " " + str(a, "route"),
                        str(a, "suburb"), str(a, "city"), str(a, "postal_code"), "South Africa"));
                // Lists only street number, route, sublocality, locality and postal code, with
                // short_name always equal to long_name. The Google service also returns country
                // and province components and often abbreviates short_name.
                JsonArray components = new JsonArray();
                components.add(component(number, "street_number"));
                components.add(component(str(a, "route"), "route"));
                components.add(component(str(a, "suburb"), "sublocality_level_1", "sublocality", "political"));
                components.add(component(str(a, "city"), "locality", "political"));
                components.add(component(str(a, "postal_code"), "postal_code"));
                result.add("address_components", components);
                location.add("lat", a.get("lat"));
                location.add("lng", a.get("lng"));
                geometry.add("location", location);
                // A result carries only formatted_address, address_components and
                // geometry.location. Google's results also include place_id, types, and geometry
                // fields such as location_type and viewport.
                result.add("geometry", geometry);
                results.add(result);
            }
        }
        JsonObject r = new JsonObject();
        r.add("results", results);
        r.addProperty("status", results.size() > 0 ? "OK" : "ZERO_RESULTS");
        return r.toString();
    }

    private static JsonObject component(String name, String... types) {
        JsonObject c = new JsonObject();
        c.addProperty("long_name", name);
        c.addProperty("short_name", name);
        JsonArray t = new JsonArray();
        for (String type : types) t.add(type);
        c.add("types", t);
        return c;
    }

    // ---- helpers ----

    /** The user a request acts as: USER_ID with the SESSION_ID that user got at login (when the seed's checkSessions is on). */
    private JsonObject auth(Map<String, String> p) {
        JsonObject u = store.user(parse(p.get("USER_ID")));
        if (u == null) return null;
        boolean check = !data().has("checkSessions") || bool(data(), "checkSessions");
        return !check || Integer.valueOf(num(u, "idUser")).equals(store.sessions.get(p.get("SESSION_ID"))) ? u : null;
    }

    /** Staff (call centre 21/16, agent 12, kiosk 35, dispatcher 32) may act for customers; others only for themselves. */
    private static boolean mayActFor(JsonObject actor, JsonObject u) {
        return num(actor, "idUser") == num(u, "idUser") || hasRole(actor, 21) || hasRole(actor, 16) || hasRole(actor, 12)
                || hasRole(actor, 35) || hasRole(actor, 32);
    }

    /** The user named by the request's JSON (idUser), the actor when none is named; null when the actor may not act for them. */
    private JsonObject owner(JsonObject actor, JsonObject in) {
        JsonObject u = num(in, "idUser") == 0 ? actor : store.user(num(in, "idUser"));
        return u != null && mayActFor(actor, u) ? u : null;
    }

    private static boolean hasRole(JsonObject u, int idRole) {
        return find(list(u, "roles"), "idRole", idRole) != null;
    }

    private JsonObject userView(JsonObject u, String base) {
        JsonObject v = view(u).getAsJsonObject();
        for (String key : new String[]{"roles", "inputResponses", "addresses", "cards", "notes", "notifications", "feedback"}) list(v, key);
        JsonArray restaurants = new JsonArray();
        for (JsonElement id : list(u, "_restaurants")) {
            JsonObject r = store.restaurant(id.getAsInt());
            if (r != null) restaurants.add(restaurantView(r, base));
        }
        v.add("restaurants", restaurants);
        return v;
    }

    private static String password(Map<String, String> p) {
        String b64 = p.get("BASE_64");
        if (b64 != null) return new String(Base64.getDecoder().decode(b64.replaceAll("\\s", "")), java.nio.charset.StandardCharsets.UTF_8);
        return p.containsKey("PASSWORD") ? p.get("PASSWORD") : p.get("UPDATE_password");
    }

    /** The app writes "+" in mobile numbers as a literal "%2b". */
    private static String mobile(String m) {
        return m == null ? null : m.replaceAll("(?i)%2b", "+").trim();
    }

    private static String[] args(Map<String, String> p, int n) {
        String[] a = (p.getOrDefault("PROC_ARGS", "") + ",".repeat(n)).split(",", -1);
        for (int i = 0; i < a.length; i++) a[i] = a[i].trim();
        return a;
    }

    static boolean luhn(String digits) {
        if (digits.length() < 12 || digits.length() > 19) return false;
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(digits.length() - 1 - i) - '0';
            sum += i % 2 == 1 ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
        }
        return sum % 10 == 0;
    }

    /** "MM/YY": valid through the end of that month. */
    static boolean expired(String expiry) {
        if (expiry == null || !expiry.matches("\\d{2}/\\d{2}")) return true;
        int month = parse(expiry.substring(0, 2)), year = 2000 + parse(expiry.substring(3));
        Calendar now = Calendar.getInstance();
        return month < 1 || month > 12 || year < now.get(Calendar.YEAR) || (year == now.get(Calendar.YEAR) && month < now.get(Calendar.MONTH) + 1);
    }

    private static double dbl(String s) {
        try {
            return Double.parseDouble(s);
        } catch (Exception e) {
            return 0;
        }
    }

    private static BigDecimal money(String s) {
        try {
            return new BigDecimal(s).setScale(2, java.math.RoundingMode.HALF_UP);
        } catch (Exception e) {
            return new BigDecimal("0.00");
        }
    }

    private JsonObject data() {
        return store.data;
    }

    private JsonObject data(String key) {
        return obj(store.data, key) != null ? obj(store.data, key) : new JsonObject();
    }

    private static JsonObject idObject(String key, int id) {
        JsonObject o = new JsonObject();
        o.addProperty(key, id);
        return o;
    }

    private static JsonObject ok() {
        return error("0", "Success");
    }

    private static JsonObject error(String code, String desc) {
        JsonObject r = new JsonObject();
        r.addProperty("ERROR_CODE", code);
        r.addProperty("ERROR_DESC", desc);
        return r;
    }

    private static String err(String code, String desc) {
        return error(code, desc).toString();
    }

    private static String sessionError() {
        return err("2", "Your session has expired, please log in again");
    }

    private static JsonObject primaryKey(int id) {
        JsonObject r = ok();
        r.addProperty("PRIM_KEY", String.valueOf(id));
        return r;
    }

    private static String string1(String json) {
        JsonObject r = ok();
        r.addProperty("String_1", json);
        return r.toString();
    }
}
