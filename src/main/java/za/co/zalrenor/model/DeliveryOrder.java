/*
 * Pairs a customer, an address and a DeliveryOrderGroup into one delivery, and builds the text a
 * dispatch list shows for it. The first line joins reference, full name, formatted total and time
 * with bullet separators, adding the accept or reject status in call-centre mode; getSummary bolds
 * that line and puts the address summary beneath it. All three references must be set before a
 * summary is asked for.
 */
package za.co.zalrenor.model;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import za.co.zalrenor.main.App;

public class DeliveryOrder {
    public User user = null;
    public Address address = null;
    public DeliveryOrderGroup orderGroup = null;

    /**
     * Selection flag kept on the order itself, not derived from any other field.
     */
    public boolean selected = false;

    private transient App app = App.getInstance();

    public CharSequence getSummary() {
        SpannableStringBuilder style = new SpannableStringBuilder();
        int start = style.length();
        String summaryLine1 = getSummaryLineOne();
        style.append(summaryLine1);
        // The span runs from 0 to the first line's length, so only that line is bold and the
        // address stays plain.
        style.setSpan(new StyleSpan(Typeface.BOLD), start, summaryLine1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        style.append("\n");
        start = style.length();
        style.append(address.getSummary());

        return style;
    }

    /**
     * For example, reference, name, "R 120.00" and "18h30" joined by "  •  " separators;
     * getIdPreReference may fall back to the order group id.
     */
    public String getSummaryLineOne() {
        StringBuilder builder = new StringBuilder();
        builder.append(orderGroup.getIdPreReference());
        builder.append("  \u2022  ");
        builder.append(user.getFirstname());
        builder.append(" ");
        builder.append(user.getSurname());
        builder.append("  \u2022  ");
        builder.append(orderGroup.getFormattedTotal());
        builder.append("  \u2022  ");
        builder.append(orderGroup.getFormattedTime());

        if (app.isCallCentreMode()) {
            builder.append("  \u2022  ");
            builder.append(orderGroup.getAcceptOrReject());
        }

        return builder.toString();
    }
}
