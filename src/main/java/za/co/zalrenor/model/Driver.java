/*
 * Holds a driver's contact details, duty flag and assigned delivery orders, and builds display
 * strings from them. Gson fills it from JSON, with the "active" key mapped to the duty flag.
 * Availability and the cash total both read the same orders list. A driver with no orders counts
 * as available, and only orders flagged selected feed the cash total and the list of selected
 * order-group ids.
 */
package za.co.zalrenor.model;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;
import java.util.ArrayList;

import za.co.zalrenor.main.App;

public class Driver {
    private int idDriver=0;
    private String firstname = null;
    private String surname = null;
    private String email = null;
    private String mobile = null;
    /**
     * Gson reads and writes this field under the JSON key "active", not under "onDuty".
     */
    @SerializedName("active")
    private boolean onDuty=false;
    /**
     * Public and mutable, so callers change the list directly. Any order flagged selected must
     * carry a non-null orderGroup, because the selection helpers dereference it.
     */
    public ArrayList<DeliveryOrder> orders=new ArrayList<DeliveryOrder>();

    /**
     * Transient, so Gson skips it; the no-arg constructor fills it from the app singleton.
     */
    protected transient App app;

    public Driver() {
        app = App.getInstance();
    }

    public int getIdDriver() {
        return idDriver;
    }

    public void setIdDriver(int idDriver) {
        this.idDriver = idDriver;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public boolean isOnDuty() {
        return onDuty;
    }

    public void setOnDuty(boolean onDuty) {
        this.onDuty = onDuty;
    }

    /**
     * True only when the orders list is empty; whether any order is selected plays no part.
     */
    public boolean isAvailable(){
        return orders.size()==0;
    }

    /**
     * Collects the order-group id of each selected order, in list order. It returns an empty list
     * when none is selected and keeps duplicates if two orders share a group.
     */
    public ArrayList<Integer> getSelectedOrders(){
        ArrayList<Integer> selectedOrderIds=new ArrayList<Integer>();
        for(DeliveryOrder deliveryOrder:orders){
            if (deliveryOrder.selected){
                selectedOrderIds.add(deliveryOrder.orderGroup.getIdOrderGroup());
            }
        }
        return selectedOrderIds;
    }


    /**
     * A null first name or surname shows as the text "null", through string concatenation.
     */
    public String getSummary() {
        return firstname + " " + surname;
    }

    public String getSummaryWithTotal() {
        return firstname + " " + surname+"  \u2022  Total cash due: "+getFormattedTotalCashDue();
    }

    /**
     * Starts from zero and adds the cash totals of selected orders only, then fixes the scale at
     * two decimals. Example: selected totals 50 and 25.5 give "R 75.50"; with nothing selected the
     * result is "R 0.00".
     */
    private String getFormattedTotalCashDue() {
        BigDecimal totalSum=new BigDecimal(0);
        for(DeliveryOrder deliveryOrder:orders){
            if (deliveryOrder.selected){
                totalSum=totalSum.add(deliveryOrder.orderGroup.getCashTotal());
            }
        }
        return "R "+totalSum.setScale(2);
    }

    public CharSequence getSummaryWithMobile() {
        int start;
        String summary;

        SpannableStringBuilder result = new SpannableStringBuilder();
        start = result.length();
        summary = getSummary();
        result.append(summary);
        // start is 0 because the builder is still empty, so the bold span covers exactly the name
        // and not the newline or mobile appended after it.
        result.setSpan(new StyleSpan(Typeface.BOLD), start, summary.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        result.append("\n");
        result.append(mobile);
        return result;

    }
}
