/*
 * Provides a slide-up picker for a credit card expiry month and year, stored in the app model as
 * two-digit month, slash, two-digit year. attachView builds twelve month rows and twelve year
 * rows, from the current year to eleven years ahead. Each time the screen is shown,
 * updateBackLabel selects the rows again from the stored value. Tapping a row moves the highlight
 * in its column. The Done button checks the selection, saves it and goes back. When the exit
 * animation ends, a close is posted after exitDelay, and app.endTransition then runs.
 */
package za.co.zalrenor.fragment;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.appetite.conclude.co.za.R;

import java.util.Calendar;

import za.co.zalrenor.main.BaseFragment;
import za.co.zalrenor.widget.SimpleHeaderBar;

public class ExpiryDateFragment extends BaseFragment {

    /**
     * The row style is tracked by which of these exact Drawable instances is set, so select and
     * deselect compare by identity and depend on createDateView assigning these same objects.
     */
    private Drawable topBackground = null;
    private Drawable topSelectedBackground = null;
    private Drawable bottomBackground = null;
    private Drawable bottomSelectedBackground = null;
    private Drawable squareBackground = null;
    private Drawable squareSelectedBackground = null;

    private TextView selectedMonthView = null;
    private TextView selectedYearView = null;

    /**
     * Both arrays have 13 slots so rows can be indexed from 1 to 12; slot 0 is never filled.
     */
    private TextView[] monthViews = new TextView[13];
    private TextView[] yearViews = new TextView[13];

    private View placeholderView = null;
    private LinearLayout monthLayout = null;
    private LinearLayout yearLayout = null;

    private ScrollView monthScroll = null;
    private ScrollView yearScroll = null;

    private SimpleHeaderBar simpleHeaderBar = null;

    private int selectedTextColor = 0;
    private int deselectedTextColor = 0;

    private Runnable closeRunnable = null;

    private int buttonHeight = 0;
    private int oneDp = 0;
    private int cardPadding = 0;

    private LinearLayout.LayoutParams firstItemParams = null;
    private LinearLayout.LayoutParams itemParams = null;

    public ExpiryDateFragment() {
        super();
        layoutResId = R.layout.fragment_expiry_date;
        enterAnimResId = R.anim.slide_in_from_bottom;
        showBackLabel = false;
    }

    @Override
    protected void attachView() {
        super.attachView();
        buttonHeight = app.getResources().getDimensionPixelSize(R.dimen.button_height);
        cardPadding = app.getResources().getDimensionPixelSize(R.dimen.card_padding);
        oneDp = app.getResources().getDimensionPixelSize(R.dimen.one_dp);
        selectedTextColor = app.getResources().getColor(R.color.white);
        deselectedTextColor = app.getResources().getColor(R.color.green_dark_one);
        topBackground = app.getResources().getDrawable(R.drawable.border_green_top_rounded);
        topSelectedBackground = app.getResources().getDrawable(R.drawable.border_green_selected_top_rounded);
        bottomBackground = app.getResources().getDrawable(R.drawable.border_green_bottom_rounded);
        bottomSelectedBackground = app.getResources().getDrawable(R.drawable.border_green_selected_bottom_rounded);
        squareBackground = app.getResources().getDrawable(R.drawable.border_green_square);
        squareSelectedBackground = app.getResources().getDrawable(R.drawable.border_green_selected_square);
        monthLayout = (LinearLayout) fragmentView.findViewById(R.id.monthLinearLayout);
        yearLayout = (LinearLayout) fragmentView.findViewById(R.id.yearLinearLayout);
        monthScroll = (ScrollView) fragmentView.findViewById(R.id.monthScrollView);
        yearScroll = (ScrollView) fragmentView.findViewById(R.id.yearScrollView);
        simpleHeaderBar = (SimpleHeaderBar) fragmentView.findViewById(R.id.simpleHeaderBar);
        attachDoneListener();
        addDateViews();
    }

    @Override
    protected void loadAnimations() {
        super.loadAnimations();
        exitAnimation = loadAnimation(R.anim.slide_out_to_bottom);
        exitAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                scheduleClose();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
    }

    @Override
    protected void updateBackLabel() {
        super.updateBackLabel();
        // Resets the scrolls and clears the old highlights before applying the stored expiry, so a
        // value that changed since the last visit does not leave two rows highlighted.
        monthScroll.scrollTo(0, 0);
        yearScroll.scrollTo(0, 0);
        deselect(selectedMonthView);
        deselect(selectedYearView);
        String expiry = app.model.getCreditCardExpiryDate();
        // With no stored expiry both selections are cleared, so Done will ask for both month and
        // year.
        if ((expiry == null) || (expiry.length() == 0)) {
            selectedMonthView = null;
            selectedYearView = null;
        } else {
            selectMonth(expiry);
            selectYear(expiry);
        }
    }

    @Override
    protected void preEnter() {
        super.preEnter();
        // The screen below is hidden while this picker is shown.
        app.previousFragment.fragmentView.setVisibility(View.GONE);
    }

    public void scheduleClose() {
        // The runnable is created once and reused on every close; each exit still posts it again.
        if (closeRunnable == null) {
            closeRunnable = new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            };
        }
        new Handler().postDelayed(closeRunnable,
                exitDelay);
    }

    protected void dismiss() {
        app.endTransition();
    }

    private void selectMonth(String expiry) {
        // The first two characters are the month number, which indexes monthViews directly; for
        // example "07" gives 7 and the "07 July" row. A month outside 1 to 12 would index an empty
        // or missing slot.
        int month = Integer.parseInt(expiry.substring(0, 2));
        select(monthViews[month]);
        selectedMonthView = monthViews[month];
    }

    private void selectYear(String expiry) {
        // Everything after the slash is the two-digit year. It is matched against characters 2 to
        // 3 of each four-digit year label. If the stored year is no longer in the 12 rows offered,
        // no year stays selected.
        String yearString = expiry.substring(3);
        selectedYearView = null;
        for (int i = 1; i <= 12; i++) {
            if (String.valueOf(yearViews[i].getText().subSequence(2, 4)).equals(yearString)) {
                select(yearViews[i]);
                selectedYearView = yearViews[i];
                break;
            }
        }
    }

    private void attachDoneListener() {
        simpleHeaderBar.setOnDoneListener(new SimpleHeaderBar.OnDoneListener() {
            @Override
            public void onDone() {
                // Checks run in order: both missing, month missing, year missing, then the
                // past-month rule. Only when every check passes is the value saved, and the
                // fragment then goes back.
                if (selectedMonthView == null && selectedYearView == null) {
                    app.alertPresenter.showAlert(app.getResources().getString(R.string.incomplete),
                            app.getResources().getString(R.string.select_both_month_and_year));
                } else if (selectedMonthView == null) {
                    app.alertPresenter.showAlert(app.getResources().getString(R.string.incomplete),
                            app.getResources().getString(R.string.select_month));
                } else if (selectedYearView == null) {
                    app.alertPresenter.showAlert(app.getResources().getString(R.string.incomplete),
                            app.getResources().getString(R.string.select_year));
                } else if (!isExpiryNotInPast()) {
                    app.alertPresenter.showAlert(app.getResources().getString(R.string.invalid),
                            app.getResources().getString(R.string.select_valid_expiry_date));
                } else {
                    String expiry = formatExpiry();
                    app.model.setCreditCardExpiryDate(expiry);
                    app.goBack();
                }
            }
        });
    }

    // In the current year the selected month must not lie in the past
    private boolean isExpiryNotInPast() {
        // Only the first year row, the current year, can be in the past. For example, if the
        // current month is May, Calendar.MONTH gives the zero-based 4, so the limit is 5, and "04
        // April" (4) is rejected while "05 May" passes.
        if (selectedYearView == yearViews[1]) {
            int currentValue = Integer.parseInt(selectedMonthView.getText().toString().substring(0, 2));
            Calendar calendar = Calendar.getInstance();
            int limit = calendar.get(Calendar.MONTH) + 1;
            return currentValue >= limit;

        } else {
            return true;
        }
    }

    private String formatExpiry() {
        // Builds two-digit month, slash, last two digits of the year. This is the same shape
        // selectMonth and selectYear parse back.
        return selectedMonthView.getText().subSequence(0, 2) + "/" + selectedYearView.getText().subSequence(2, 4);
    }

    private void addDateViews() {
        addMonthView("01 January", 1);
        addMonthView("02 February", 2);
        addMonthView("03 March", 3);
        addMonthView("04 April", 4);
        addMonthView("05 May", 5);
        addMonthView("06 June", 6);
        addMonthView("07 July", 7);
        addMonthView("08 August", 8);
        addMonthView("09 September", 9);
        addMonthView("10 October", 10);
        addMonthView("11 November", 11);
        addMonthView("12 December", 12);

        // The current year takes row 1, the loop fills rows 2 to 11 with the next ten years, and
        // row 12 is eleven years ahead, so every year slot from 1 to 12 is filled.
        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);
        addYearView(String.valueOf(currentYear), 1);

        for (int i = 1; i < 11; i++) {
            addYearView(String.valueOf(currentYear + i), i + 1);
        }

        addYearView(String.valueOf(currentYear + 11), 12);
    }

    private void addMonthView(String text, int monthNumber) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        StyleSpan styleSpan = new StyleSpan(android.graphics.Typeface.BOLD);
        // The bold span covers the two-digit month number, the part that goes into the saved
        // value.
        builder.setSpan(styleSpan, 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        final TextView dateView = createDateView(builder, monthNumber);
        monthLayout.addView(dateView);
        monthViews[monthNumber] = dateView;
        dateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deselect(selectedMonthView);
                select(dateView);
                selectedMonthView = dateView;
            }
        });
    }

    /**
     * Here rowNumber is the row position from 1 to 12, not a month.
     */
    private void addYearView(String text, int rowNumber) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        StyleSpan styleSpan = new StyleSpan(android.graphics.Typeface.BOLD);
        // The bold span covers the last two digits of the year, the part that goes into the saved
        // value.
        builder.setSpan(styleSpan, 2, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        final TextView dateView = createDateView(builder, rowNumber);
        yearLayout.addView(dateView);
        yearViews[rowNumber] = dateView;
        dateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deselect(selectedYearView);
                select(dateView);
                selectedYearView = dateView;
            }
        });
    }

    private TextView createDateView(SpannableStringBuilder builder, int rowNumber) {
        TextView dateView = new TextView(app);
        // Row 1 uses params without the negative top margin and gets the top-rounded border; row
        // 12 gets the bottom-rounded border, and rows in between get square borders.
        if (rowNumber == 1) {
            dateView.setLayoutParams(getFirstItemParams());
        } else {
            dateView.setLayoutParams(getItemParams());
        }
        dateView.setPadding(cardPadding, cardPadding, cardPadding, cardPadding);
        dateView.setText(builder);
        if (rowNumber == 1) {
            dateView.setBackgroundDrawable(topBackground);
        } else if (rowNumber == 12) {
            dateView.setBackgroundDrawable(bottomBackground);
        } else {
            dateView.setBackgroundDrawable(squareBackground);
        }
        return dateView;
    }

    private void deselect(TextView textView) {
        if (textView != null) {
            textView.setTextColor(deselectedTextColor);
            // Goes back to the unselected drawable that matches the row's position. Any background
            // that is neither top nor bottom falls through to square.
            if (textView.getBackground() == topSelectedBackground) {
                textView.setBackgroundDrawable(topBackground);
            } else if (textView.getBackground() == bottomSelectedBackground) {
                textView.setBackgroundDrawable(bottomBackground);
            } else {
                textView.setBackgroundDrawable(squareBackground);
            }
        }
    }

    private void select(TextView textView) {
        if (textView != null) {
            textView.setTextColor(selectedTextColor);
            if (textView.getBackground() == topBackground) {
                textView.setBackgroundDrawable(topSelectedBackground);
            } else if (textView.getBackground() == bottomBackground) {
                textView.setBackgroundDrawable(bottomSelectedBackground);
            } else {
                textView.setBackgroundDrawable(squareSelectedBackground);
            }
        }
    }

    /**
     * One params object is created lazily and shared by every first row, here one in each column.
     */
    private LinearLayout.LayoutParams getFirstItemParams() {
        if (firstItemParams == null) {
            firstItemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    buttonHeight);
        }
        return firstItemParams;
    }

    private LinearLayout.LayoutParams getItemParams() {
        if (itemParams == null) {
            itemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    buttonHeight);
            // The minus one-dp top margin pulls each row up over the row above, so the bordered
            // rows don't show a doubled line between them.
            itemParams.setMargins(0, -oneDp, 0, 0);
        }
        return itemParams;
    }

}
