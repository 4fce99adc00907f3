/*
 * Round-trips models through the app's SQLite database. Each test calls launch() first, builds
 * models from JSON with the app's Gson and writes them with the models' own insert, update or
 * persist methods. It then reads them back with their static find methods and compares the results
 * field by field. Most comparisons join many getters into one string, so a mismatch shows the
 * whole record at once. Card has no reader, so it is checked with a raw SQL join.
 */
package za.co.zalrenor;

import static org.junit.Assert.*;

import android.database.Cursor;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import za.co.zalrenor.model.Address;
import za.co.zalrenor.model.Card;
import za.co.zalrenor.model.DeliveryLimitation;
import za.co.zalrenor.model.Device;
import za.co.zalrenor.model.InputResponse;
import za.co.zalrenor.model.OperatingHour;
import za.co.zalrenor.model.OrderItem;
import za.co.zalrenor.model.OrderItemOption;
import za.co.zalrenor.model.Restaurant;
import za.co.zalrenor.model.Tag;
import za.co.zalrenor.model.User;

/**
 * The SQLite database as the app opens it at start (the asset copied by AppetiteDatabase), written and read back
 * through the models' own insert/update and find methods.
 */
public class DatabaseTest extends AppHarness {

    /**
     * Swaps every single quote for a double quote so the JSON literals below can sit inside Java
     * strings without escaping. An apostrophe inside a value would be swapped as well, so test
     * data must not contain one.
     */
    private <T> T json(String json, Class<T> type) {
        return app.gson.fromJson(json.replace('\'', '"'), type);
    }

    /** A restaurant list as FetchRestaurantsTask stores it (parsed, indexed, inserted, then updated), read back by findAll. */
    @Test
    public void restaurantList() {
        // launch() must come before any database use. The asserts that follow pin that the
        // writable and readable handles are the same object, so reads go through the connection
        // the writes used.
        launch();
        assertTrue(app.writableDb.isOpen());
        assertSame(app.writableDb, app.readableDb);
        assertTrue(app.writableDb.getPath().endsWith("databases/appetite.db"));

        // Tags come in both shapes, a nested tagType object and a flat idTagType. The grill JSON
        // sets no delivery, halaal or hide-delivery flags, so the later assertion that those are
        // true depends on these tags.
        String tags = "'tags':[{'idTag':2,'name':'Halaal','idTagType':1},{'idTag':15,'name':'Delivery','idTagType':1},"
                + "{'idTag':80,'name':'Hide','idTagType':1},{'idTag':9101,'name':'Sushi','tagType':{'idTagType':2}},"
                + "{'idTag':9102,'name':'Thai','idTagType':2}]";
        // The grill fills every nested part: logo, address, operating hours, delivery limitations
        // and a delivery address with a fee. Money values are JSON strings so they keep their two
        // decimals.
        Restaurant grill = json("{'idRestaurant':901,'name':'Grill','slogan':'Hot','telephone':'0110001111','orderEmail':'g@x.example',"
                + "'active':true,'rating':4,'progressImage':'http://img/p.png','logo':{'url':'http://img/l.png'}," + tags + ","
                + "'address':{'idAddress':9011,'unit':'1','complex':'C','street':'1 Long St','suburb':'Gardens','city':'Cape Town',"
                + "'postalCode':'8001','lat':-33.92,'lng':18.42,'name':'','active':true},"
                + "'operatingHours':[{'idOperatingHour':9201,'open':'09:00:00','close':'17:30:00','idWeekDay':2}],"
                + "'deliveryLimitations':[{'idDeliveryLimitation':9301,'distance':5,'minimumValue':'80.00','price':'15.50'}],"
                + "'deliveryAddresses':[{'idAddress':9012,'street':'2 Short St','lat':-33.9,'lng':18.4,'active':true,'deliveryFee':'12.50'}]}",
                Restaurant.class);
        // The minimal case has no logo, an empty tag list and an inactive address. It exercises
        // the null and empty paths of the comparison below.
        Restaurant sushi = json("{'idRestaurant':902,'name':'Sushi','active':true,'rating':3,'tags':[],"
                + "'address':{'idAddress':9021,'street':'3 Main Rd','lat':-33.91,'lng':18.38,'active':false}}", Restaurant.class);
        // index() runs before insert() on each restaurant, so whatever it derives from the parsed
        // data is in place when the row is written.
        for (Restaurant r : new Restaurant[] {grill, sushi}) {
            r.index();
            r.insert();
        }
        // The expected values come from this in-memory object, so the read-back proves that
        // update() overwrote the name, the favourite flag and the progress image path.
        sushi.setName("Sushi Bar");
        sushi.setFavourite(true);
        sushi.setProgressImagePath("/data/p.png");
        sushi.update();

        // findAll can also return rows already in the bundled database. Keeping only ids above 900
        // leaves just the two written here.
        List<Restaurant> all = Restaurant.findAll().stream().filter(r -> r.getIdRestaurant() > 900).collect(Collectors.toList());
        assertEquals(2, all.size());
        for (Restaurant r : all) {
            // w is the in-memory source for the row r.
            Restaurant w = r.getIdRestaurant() == 901 ? grill : sushi;
            // The logo part tests w.getLogo() on both sides. For the sushi with no logo both sides
            // become "null", and r.getLogo() is never dereferenced.
            assertEquals(w.getName() + w.getSlogan() + w.getTelephone() + w.getOrderEmail() + w.isActive() + w.getRating()
                    + w.getIdAddress() + w.getLat() + w.getLng() + w.isDelivery() + w.isPayment() + w.isHalaal() + w.isKosher()
                    + w.isForceCardPayment() + w.isForceDelivery() + w.isHideDeliverySection() + w.isClosedOnPublicHolidays()
                    + w.isFavourite() + w.getProgressImageUrl() + w.getProgressImagePath() + w.hasMenu() + w.hasPrinter()
                    + (w.getLogo() == null ? null : w.getLogo().getUrl() + w.getLogo().getPath()),
                    r.getName() + r.getSlogan() + r.getTelephone() + r.getOrderEmail() + r.isActive() + r.getRating()
                    + r.getIdAddress() + r.getLat() + r.getLng() + r.isDelivery() + r.isPayment() + r.isHalaal() + r.isKosher()
                    + r.isForceCardPayment() + r.isForceDelivery() + r.isHideDeliverySection() + r.isClosedOnPublicHolidays()
                    + r.isFavourite() + r.getProgressImageUrl() + r.getProgressImagePath() + r.hasMenu() + r.hasPrinter()
                    + (w.getLogo() == null ? null : r.getLogo().getUrl() + r.getLogo().getPath()));
            assertEquals(address(w.getAddress()), address(r.getAddress()));
            // List equality is ordered, so the tags must come back in the order they were sent.
            // For the sushi both lists are empty.
            assertEquals(w.getTags().stream().map(t -> t.getIdTag() + t.getName()).collect(Collectors.toList()),
                    r.getTags().stream().map(t -> t.getIdTag() + t.getName()).collect(Collectors.toList()));
        }
        assertTrue(grill.isDelivery() && grill.isHalaal() && grill.isHideDeliverySection() && !sushi.getAddress().isActive());

        // findAll's order is not assumed; the grill row is picked by its id.
        Restaurant r = all.get(0).getIdRestaurant() == 901 ? all.get(0) : all.get(1);
        OperatingHour hour = r.getOperatingHours().get(0);
        // Opening and closing times come back as the same HH:mm:ss strings that were sent.
        assertEquals("9201 09:00:00 17:30:00 2", hour.getIdOperatingHour() + " " + hour.getOpen() + " " + hour.getClose() + " " + hour.getIdWeekDay());
        DeliveryLimitation limit = r.getDeliveryLimitations().get(0);
        assertEquals("9301 5 80.00 15.50", limit.getIdDeliveryLimitation() + " " + limit.getDistance() + " " + limit.getMinimumValue() + " " + limit.getPrice());
        assertEquals(address(grill.getDeliveryAddresses().get(0)), address(r.getDeliveryAddresses().get(0)));
        // BigDecimal.equals also compares scale, so the fee must come back as 12.50. A value read
        // back as 12.5 would fail this check.
        assertEquals(new BigDecimal("12.50"), r.getDeliveryAddresses().get(0).getDeliveryFee());
        // Cuisine tags (type 2) are found whether the server sent tagType:{idTagType} or idTagType.
        List<String> cuisines = Tag.findAllCuisineTags().stream().map(Tag::getName).collect(Collectors.toList());
        // The cuisine list is the failure message, so a failing run shows what was found.
        assertTrue(cuisines.toString(), cuisines.contains("Sushi") && cuisines.contains("Thai") && !cuisines.contains("Halaal"));
    }

    /**
     * Joins every address field, including the delivery fee, with '|' so one equals call compares
     * the whole address. Null fields appear as "null" on both sides.
     */
    private static String address(Address a) {
        return a.getIdAddress() + "|" + a.getName() + "|" + a.getUnit() + "|" + a.getComplex() + "|" + a.getStreet() + "|"
                + a.getSuburb() + "|" + a.getCity() + "|" + a.getPostalCode() + "|" + a.getLat() + "|" + a.getLng() + "|"
                + a.isActive() + "|" + a.getDeliveryFee();
    }

    /** The signed-in user (persist/find), the call-centre user cache with its address and card links, and the device. */
    @Test
    public void userAddressCardDevice() {
        launch();
        // This user has no idUser. persist() stores the signed-in user, and the argument-less
        // User.find() reads that one user back, including the password.
        User me = json("{'firstname':'Thandi','surname':'Nkosi','email':'t@x.example','mobile':'+27820000000','password':'secret1'}", User.class);
        me.persist();
        User found = User.find();
        assertEquals("Thandi Nkosi t@x.example +27820000000 secret1",
                found.getFirstname() + " " + found.getSurname() + " " + found.getEmail() + " " + found.getMobile() + " " + found.getPassword());

        // lat is a JSON string here while lng is a number. Both must still parse into the model's
        // coordinates and survive the round trip.
        Address home = json("{'idAddress':9501,'name':'H','unit':'4','complex':'Oaks','street':'10 Oxford Rd','suburb':'Parktown',"
                + "'city':'Johannesburg','postalCode':'2193','lat':'-26.1707','lng':28.0395,'active':true}", Address.class);
        Address old = json("{'idAddress':9502,'name':'W','street':'1 Old Rd','lat':-26.0,'lng':28.0,'active':false}", Address.class);
        // Each address goes through a different writer, insertOrUpdate and insertOrUpdate2. Both
        // must read back unchanged through Address.find.
        home.insertOrUpdate();
        old.insertOrUpdate2();
        assertEquals(address(home), address(Address.find(9501)));
        assertEquals(address(old), address(Address.find(9502)));

        Card card = json("{'idCard':9601,'type':'VISA','name':'Mine','last':'4242','expiry':'12/30','active':true,"
                + "'timestamp':'2024-01-10 09:00:00'}", Card.class);
        card.insertOrUpdate2();
        // addressIds and cardIds link the cached caller to the address and card rows written
        // above.
        User caller = json("{'idUser':9401,'firstname':'Sipho','surname':'Dlamini','email':'s@x.example','mobile':'+27831112222',"
                + "'active':true,'idDevice':3,'last_update':'2024-01-10','timestamp':'2024-01-10 09:00:00',"
                + "'addressIds':[9501,9502],'cardIds':[9601]}", User.class);
        // insertOrUpdate2 must also write the link rows; the card link is checked by the join
        // below.
        caller.insertOrUpdate2();
        // "+2783111" is only the start of the stored mobile number, so the lookup must match
        // partial numbers.
        User byMobile = User.findByMobile2("+2783111").get(0);
        assertEquals("9401 Sipho Dlamini s@x.example +27831112222",
                byMobile.getIdUser() + " " + byMobile.getFirstname() + " " + byMobile.getSurname() + " " + byMobile.getEmail() + " " + byMobile.getMobile());
        // "lami" comes from the middle of "Dlamini", so the name search must match substrings of
        // the surname.
        assertEquals(9401, User.findByNameOrSurname2("lami").get(0).getIdUser());
        // Both addresses are linked, but 9502 was written with active false.
        ArrayList<Address> addresses = Address.findUserAddresses2(9401);
        assertEquals(1, addresses.size()); // only the active one
        assertEquals(address(home), address(addresses.get(0)));
        // Card has no find method (nothing in the app reads the table back); the row and its link are checked directly.
        Cursor c = app.readableDb.rawQuery("SELECT Card.* FROM Card JOIN User_has_Card USING(idCard) WHERE idUser=?", new String[] {"9401"});
        assertTrue(c.moveToFirst());
        // The active flag is read as a string and must come back as "1", the way SQLite stores
        // true.
        assertEquals("9601 VISA Mine 4242 12/30 1 2024-01-10 09:00:00", c.getInt(c.getColumnIndex("idCard")) + " " + c.getString(c.getColumnIndex("type"))
                + " " + c.getString(c.getColumnIndex("name")) + " " + c.getString(c.getColumnIndex("last")) + " " + c.getString(c.getColumnIndex("expiry"))
                + " " + c.getString(c.getColumnIndex("active")) + " " + c.getString(c.getColumnIndex("timestamp")));
        c.close();

        Device device = new Device();
        device.setDeviceToken("token-1");
        // The sync time is set from a string, yet getLastSyncTime returns a Date, so the setter
        // must parse the string.
        device.setLastSyncTime("2024-01-10 09:00:00");
        device.persist();
        Device read = Device.find();
        assertEquals("token-1", read.getDeviceToken());
        assertEquals(device.getLastSyncTime(), read.getLastSyncTime());
        // One hour later: 3,600,000 milliseconds are added to the stored time.
        Date later = new Date(device.getLastSyncTime().getTime() + 3600_000);
        read.updateLastSyncTime(later);
        assertEquals(later, Device.find().getLastSyncTime());
        // The argument-less call stamps the current time. The comparison drops milliseconds, so
        // only whole seconds must match between memory and the stored row.
        read.updateLastSyncTime();
        assertEquals(read.getLastSyncTime().getTime() / 1000, Device.find().getLastSyncTime().getTime() / 1000);
    }

    /** Order history: an item with an option (id set only through its menuItemOption) and an input response (id set only through its inputRequest). */
    @Test
    public void orderHistory() {
        launch();
        // The item has no options of its own, which the JSON comparison below relies on.
        OrderItem item = json("{'idOrderItem':9801,'idOrder':9701,'qty':2,'idMenuItem':101,'price':'69.00','note':'no onion',"
                + "'name':'Burger','description':'Beef','code':'B1'}", OrderItem.class);
        item.insertOrUpdate2();
        // The option's id reaches the model only through the nested menuItemOption. The read-back
        // below must show 55 there.
        OrderItemOption option = json("{'idOrderItemOption':9901,'idOrderItem':9801,'menuItemOption':{'idMenuItemOption':55},"
                + "'name':'Cheese','price':'7.50','idMenuItemOptionPricingModel':1,'idMenuItemOptionType':2}", OrderItemOption.class);
        option.insertOrUpdate2();
        // idInputRequest is given only inside inputRequest, yet the read-back asks for it through
        // the flat getter getIdInputRequest.
        InputResponse response = json("{'idInputResponse':9951,'idOrder':9701,'label':'Table','response':'12',"
                + "'inputRequest':{'idInputRequest':77}}", InputResponse.class);
        response.insertOrUpdate2();

        // findByIdOrder2 returns the item with its options attached.
        OrderItem readItem = OrderItem.findByIdOrder2(9701).get(0);
        OrderItemOption readOption = readItem.getOrderItemOptions().get(0);
        // The options are cleared because the original item has none. That way the Gson comparison
        // below checks every other serialised field of the item.
        readItem.setOrderItemOptions(new ArrayList<>());
        assertEquals(app.gson.toJson(item), app.gson.toJson(readItem));
        assertEquals("9901 Cheese 55 7.50 1", readOption.getIdOrderItemOption() + " " + readOption.getName() + " "
                + readOption.getMenuItemOption().getidMenuItemOption() + " " + readOption.getPrice() + " " + readOption.getIdMenuItemOptionPricingModel());
        InputResponse readResponse = InputResponse.findByIdOrder2(9701).get(0);
        assertEquals("9951 12 77", readResponse.getIdInputResponse() + " " + readResponse.getResponse() + " " + readResponse.getIdInputRequest());
    }
}
