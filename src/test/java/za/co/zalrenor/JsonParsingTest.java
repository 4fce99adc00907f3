package za.co.zalrenor;

import static org.junit.Assert.*;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

import za.co.zalrenor.model.Address;
import za.co.zalrenor.model.DeliveryLimitation;
import za.co.zalrenor.model.OrderGroup;
import za.co.zalrenor.model.Restaurant;
import za.co.zalrenor.model.Special;

/** The parsing rules the replies rest on, through app.gson as InitAppTask builds it (adapters/). */
public class JsonParsingTest extends AppHarness {

    @Test
    public void adapterRules() {
        launch();
        Gson gson = app.gson;
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Africa/Johannesburg")); // UTC+2, no daylight saving
        try {
            // @JsonAdapter(DateAdapter) fields are UTC "yyyy-MM-dd HH:mm:ss", whatever the device zone; other text reads as null.
            Restaurant r = gson.fromJson("{\"created\":\"2015-06-01 10:00:00\",\"timestamp\":\"2015-06-01\",\"idMenu\":\"3\","
                    + "\"idPrinter\":\"\"}", Restaurant.class);
            assertEquals(Date.from(Instant.parse("2015-06-01T10:00:00Z")), r.getCreated());
            assertNull(r.getTimestamp());
            assertTrue(gson.toJson(r).contains("\"created\":\"2015-06-01 10:00:00\""));
            OrderGroup group = gson.fromJson("{\"timestamp\":\"2025-01-15 18:30:00\",\"total\":\"153.00\",\"discount\":\"\",\"subTotal\":138}",
                    OrderGroup.class);
            assertEquals(Date.from(Instant.parse("2025-01-15T18:30:00Z")), group.getTimestamp());

            // Other Date fields go through DateDeserializer: device zone, full or date-only, anything else refused.
            Special special = gson.fromJson("{\"startDate\":\"2024-03-01 10:00:00\",\"endDate\":\"2024-03-31\"}", Special.class);
            assertEquals(Date.from(Instant.parse("2024-03-01T08:00:00Z")), special.getStartDate());
            assertEquals(Date.from(Instant.parse("2024-03-30T22:00:00Z")), special.getEndDate());
            assertThrows(JsonParseException.class, () -> gson.fromJson("{\"startDate\":\"01/03/2024\"}", Special.class));

            // Integer and BigDecimal: numbers or numeric strings; "" reads as null (BigDecimal also for junk).
            assertEquals(Integer.valueOf(3), r.getIdMenu());
            assertNull(r.getIdPrinter());
            assertEquals(new BigDecimal("153.00"), group.getTotal());
            assertEquals(new BigDecimal("138"), group.getSubTotal());
            assertNull(group.getDiscount());
            DeliveryLimitation limit = gson.fromJson("{\"distance\":5,\"minimumValue\":\"abc\",\"price\":15.5}", DeliveryLimitation.class);
            assertNull(limit.getMinimumValue());
            assertEquals(new BigDecimal("15.5"), limit.getPrice());
            // BigDecimals are sent with two decimals, rounded half up.
            limit.setPrice(new BigDecimal("1.235"));
            assertTrue(gson.toJson(limit).contains("\"price\":\"1.24\""));

            // Address lat/lng (DoubleAdapter): number or string; "" leaves the default.
            Address address = gson.fromJson("{\"lat\":\"\",\"lng\":\"28.0395\"}", Address.class);
            assertEquals(0, address.getLat(), 0);
            assertEquals(28.0395, address.getLng(), 0);
            assertEquals(-26.17, gson.fromJson("{\"lat\":-26.17}", Address.class).getLat(), 0);
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
