/*
 * Holds the status and money of one delivery order group and formats them for display. Driver and
 * pre-reference ids are held as strings but exposed as ints, parsed on each read. Runner status
 * codes decide which of pending, dispatched or food ready applies, and DeliveryInfo uses the first
 * two to sort orders. Formatted totals are built once and cached in transient fields, which Gson
 * skips.
 */
package za.co.zalrenor.model;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import za.co.zalrenor.main.App;

public class DeliveryOrderGroup {

    private Integer idOrderGroup = null;
    private Date timestamp = null;
    private String acceptOrReject = null;
    /**
     * Kept as a String; getIdDriver parses it and setIdDriver stores the decimal text.
     */
    private String idDriver = null;
    private Integer idRunnerStatus = null;
    private String runnerStatus = null;
    private String idPreReference = null;
    private BigDecimal total = null;
    private BigDecimal cashTotal = null;
    private BigDecimal deliveryFee = null;

    /**
     * Created on first use by getTimeFormat and reused, so each instance builds its formatter only
     * once.
     */
    private transient SimpleDateFormat timeFormat = null;
    private transient String formattedTotal = null;
    private transient String formattedDeliveryFee = null;
    private transient String formattedCashTotal = null;
    private transient App app = App.getInstance();

    public Integer getIdOrderGroup() {
        return idOrderGroup;
    }

    public void setIdOrderGroup(Integer idOrderGroup) {
        this.idOrderGroup = idOrderGroup;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    /**
     * The colon becomes "h", so a timestamp at 14:05 local time reads "14h05"; a null timestamp
     * makes format throw.
     */
    public String getFormattedTime() {
        return getTimeFormat().format(timestamp).replace(":", "h");
    }

    /**
     * Formats hours and minutes on a 24-hour clock in the device's default time zone.
     */
    private SimpleDateFormat getTimeFormat() {
        if (timeFormat == null) {
            timeFormat = new SimpleDateFormat("HH:mm");
            timeFormat.setTimeZone(TimeZone.getDefault());
        }
        return timeFormat;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public String getAcceptOrReject() {
        return acceptOrReject;
    }

    public void setAcceptOrReject(String acceptOrReject) {
        this.acceptOrReject = acceptOrReject;
    }

    /**
     * A missing id reads as 0, which matches no driver in DeliveryInfo's lookups; a non-numeric
     * string throws NumberFormatException.
     */
    public int getIdDriver() {
        return idDriver != null ? Integer.parseInt(idDriver) : 0;
    }

    public void setIdDriver(int idDriver) {
        this.idDriver = String.valueOf(idDriver);
    }

    /**
     * The Integer field is unboxed here, so reading it before it is set throws
     * NullPointerException.
     */
    public int getIdRunnerStatus() {
        return idRunnerStatus;
    }

    public void setIdRunnerStatus(int idRunnerStatus) {
        this.idRunnerStatus = idRunnerStatus;
    }

    public String getRunnerStatus() {
        return runnerStatus;
    }

    public void setRunnerStatus(String runnerStatus) {
        this.runnerStatus = runnerStatus;
    }

    // Falls back to the order group id when no pre-reference is set
    public int getIdPreReference() {
        // Both "1042" and 1042 give 1042; a null or empty string returns idOrderGroup unboxed,
        // which must then be set.
        return ((idPreReference != null && idPreReference.length() > 0) ? Integer.parseInt(idPreReference) : idOrderGroup);
    }

    public void setIdPreReference(int idPreReference) {
        this.idPreReference = String.valueOf(idPreReference);
    }

    public BigDecimal getCashTotal() {
        return cashTotal;
    }

    /**
     * Cached on first call, so a later setCashTotal does not change the returned text; 45 gives "R
     * 45.00".
     */
    public String getFormattedCashTotal() {
        if (formattedCashTotal == null) {
            formattedCashTotal = "R " + cashTotal.setScale(2);
        }
        return formattedCashTotal;
    }

    public void setCashTotal(BigDecimal cashTotal) {
        this.cashTotal = cashTotal;
    }

    public BigDecimal getDeliveryFee() {
        return deliveryFee;
    }

    public String getFormattedDeliveryFee() {
        if (formattedDeliveryFee == null) {
            formattedDeliveryFee = "R " + deliveryFee.setScale(2);
        }
        return formattedDeliveryFee;
    }

    public void setDeliveryFee(BigDecimal deliveryFee) {
        this.deliveryFee = deliveryFee;
    }

    public BigDecimal getTotal() {
        return total;
    }

    public String getFormattedTotal() {
        if (formattedTotal == null) {
            formattedTotal = "R " + total.setScale(2);
        }
        return formattedTotal;
    }

    public void setTotal(BigDecimal total) {
        this.total = total;
    }

    /**
     * Case-sensitive match on the exact text "Accepted"; null or any other value gives false.
     */
    public boolean isAccepted() {
        return acceptOrReject != null ? acceptOrReject.equals("Accepted") : false;
    }

    /**
     * True only for status 0; the three checks test distinct codes, so at most one is true.
     */
    public boolean isPending() {
        return idRunnerStatus == 0;
    }

    public boolean isDispatched() {
        return idRunnerStatus == 8;
    }

    public boolean isFoodReady() {
        return idRunnerStatus == 11;
    }
}
