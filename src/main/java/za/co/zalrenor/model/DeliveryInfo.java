/*
 * Keeps one restaurant's drivers and delivery orders and derives the lists a dispatch screen shows
 * from them. updatePendingOrdersAndDetailedDrivers sorts orders into pendingOrders, or attaches
 * dispatched ones to the matching Driver objects taken from drivers and gathered in
 * detailedDrivers. updateAvailableDrivers then keeps on-duty drivers whose orders list is empty,
 * so it depends on the first step having filled those lists. Both steps end by telling the two
 * dispatch fragments to redraw unless skipNotify is set.
 */
package za.co.zalrenor.model;

import java.util.ArrayList;
import java.util.Iterator;

import za.co.zalrenor.main.App;

public class DeliveryInfo {

    private static transient App app = App.getInstance();

    public Restaurant restaurant = null;
    public ArrayList<Driver> drivers = new ArrayList<>();
    public ArrayList<Driver> availableDrivers = new ArrayList<>();
    public ArrayList<Driver> detailedDrivers = new ArrayList<>();
    public ArrayList<DeliveryOrder> orders = new ArrayList<>();
    public ArrayList<DeliveryOrder> pendingOrders = new ArrayList<>();

    public ArrayList<Driver> offDutyDrivers = new ArrayList<>();
    public ArrayList<Driver> onDutyDrivers = new ArrayList<>();

    /**
     * Runs both rebuilds in the order that matters: driver order lists must be filled before
     * availability is judged from their size.
     */
    public void update() {
        updatePendingOrdersAndDetailedDrivers(false);
        updateAvailableDrivers(false);
        app.getDispatchFragment().reloadOrders();
        app.getDispatchFragment2().refreshDrivers();
    }

    public void updatePendingOrdersAndDetailedDrivers() {
        updatePendingOrdersAndDetailedDrivers(false);
    }

    /**
     * With skipNotify true the lists are rebuilt silently, so a caller can batch several updates
     * and refresh the fragments once.
     */
    public void updatePendingOrdersAndDetailedDrivers(boolean skipNotify) {

        // Both derived lists are emptied first so orders removed since the last run do not linger.
        pendingOrders.clear();
        clearDetailedDrivers();

        if (orders != null) {
            for (DeliveryOrder order : orders) {
                // An order that is neither pending nor dispatched lands in neither list.
                if (order.orderGroup.isPending()) {
                    pendingOrders.add(order);
                } else if (order.orderGroup.isDispatched()) {
                    addDeliveryOrderToDetailedDriver(order);
                }
            }
        }

        if (!skipNotify) {
            app.getDispatchFragment().reloadOrders();
            app.getDispatchFragment2().refreshDrivers();
        }
    }

    public void updateAvailableDrivers() {
        updateAvailableDrivers(false);
    }

    /**
     * A driver counts as available only if on duty and holding no orders after the last
     * detailed-driver rebuild, so a driver with one dispatched order is excluded.
     */
    public void updateAvailableDrivers(boolean skipNotify) {
        availableDrivers.clear();
        for (Driver driver : drivers) {
            if (driver.orders.size() == 0) {
                if (driver.isOnDuty()) {
                    availableDrivers.add(driver);
                }
            }
        }

        if (!skipNotify) {
            app.getDispatchFragment2().refreshDrivers();
        }
    }

    /**
     * Each driver's orders are emptied before removal through the iterator, which avoids a
     * ConcurrentModificationException while shrinking the list.
     */
    private void clearDetailedDrivers() {
        Iterator<Driver> it = detailedDrivers.iterator();
        while (it.hasNext()) {
            Driver driver = it.next();
            driver.orders.clear();
            it.remove();
        }
    }

    /**
     * For an order whose group carries driver id 7, an existing detailed driver 7 gets the order;
     * otherwise driver 7 is looked up in drivers and added first, and an unknown id drops the
     * order silently.
     */
    private void addDeliveryOrderToDetailedDriver(DeliveryOrder order) {
        int idDriver = order.orderGroup.getIdDriver();
        Driver driver = findDetailedDriver(idDriver);
        if (driver == null) {
            driver = findDriver(idDriver);
            if (driver == null) {
                return;
            }
            detailedDrivers.add(driver);
        }
        driver.orders.add(order);
    }

    /**
     * Linear search by id; the first match wins and null means no such driver.
     */
    private Driver findDriver(int idDriver) {
        Iterator<Driver> it = drivers.iterator();
        while (it.hasNext()) {
            Driver driver = it.next();
            if (idDriver == driver.getIdDriver()) {
                return driver;
            }
        }

        return null;
    }

    private Driver findDetailedDriver(int idDriver) {
        Iterator<Driver> it = detailedDrivers.iterator();
        while (it.hasNext()) {
            Driver driver = it.next();
            if (idDriver == driver.getIdDriver()) {
                return driver;
            }
        }

        return null;
    }

    /**
     * The two lists are not cleared first, so each call appends every driver again.
     */
    public void populateOffDutyAndOnDutyDrivers() {
        if (drivers != null) {
            for (Driver driver : drivers) {
                if (driver.isOnDuty()) {
                    onDutyDrivers.add(driver);
                } else {
                    offDutyDrivers.add(driver);
                }
            }
        }
    }
}
