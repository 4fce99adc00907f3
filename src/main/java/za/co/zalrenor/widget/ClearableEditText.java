/*
 * EditText that shows a clear icon in its right compound-drawable slot while it holds text, and
 * empties itself when a touch is released over that icon. It registers itself as its own touch and
 * focus listener and overrides the public setters, so listeners given by callers are stored and
 * called after its own handling instead of replacing it. Whether the right slot holds a drawable
 * is the icon state that onTouch and setClearIconVisible both test. An optional ClearListener is
 * told after each clear.
 */
package za.co.zalrenor.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.appetite.conclude.co.za.R;

import za.co.zalrenor.main.App;
import za.co.zalrenor.util.StringUtil;

/**
 * A class for EditText views with an `X` icon for clearing the text.
 * The first styled attribute keeps the 'X' icon visible at all times,
 * so it will also show on start.
 */
public class ClearableEditText extends EditText implements View.OnFocusChangeListener, View.OnTouchListener {

    private boolean keepIconVisible = false;
    private ClearListener clearListener = null;

    private Drawable clearIcon;
    /**
     * The caller's listener; onTouch forwards only the touches that miss the icon.
     */
    private View.OnTouchListener touchListener;
    private View.OnFocusChangeListener focusChangeListener;

    private App app = App.getInstance();

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        if ( ! isInEditMode() ) {
            TypedArray values = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.ClearableEditText, 0, 0);

            try {
                // Recycling in finally frees the TypedArray even if reading fails.
                keepIconVisible = values.getBoolean(0, false);

            } finally {
                values.recycle();
            }
        }

        // Runs after keepIconVisible is read, so the first visibility update already honours it.
        // In the layout editor the flag stays false.
        initialize();
    }

    @Override
    public void setOnTouchListener(final OnTouchListener listener) {
        // Only stores the listener, because this view must stay registered as its own touch
        // listener to detect taps on the icon.
        touchListener = listener;
    }

    @Override
    public void setOnFocusChangeListener(final OnFocusChangeListener listener) {
        focusChangeListener = listener;
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        if (getCompoundDrawables()[2] != null) {
            // A touch hits the icon when its x lies in the strip as wide as the icon, just inside
            // the right padding. For example, width 400, padding 20 and icon 48 give x > 332.
            final boolean tappedX = event.getX() > getWidth()
                    - getPaddingRight() - clearIcon.getIntrinsicWidth();

            if (tappedX) {
                // Text is cleared only on release; down and move events in the strip are still
                // consumed.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    setText("");
                    setClearIconVisible(false);

                    if ( clearListener != null )
                        clearListener.onClear();
                }
                // Consuming the touch keeps it from reaching the caller's listener and the normal
                // text handling.
                return true;
            }
        }

        return touchListener != null ? touchListener.onTouch(v, event) : false;
    }

    @Override
    public void onFocusChange(final View v, final boolean hasFocus) {
        // On focus gain or loss, the icon is shown exactly when there is text, subject to the
        // keep-visible rule.
        setClearIconVisible( StringUtil.isNotEmpty(getText()) );

        if (focusChangeListener != null)
            focusChangeListener.onFocusChange(v, hasFocus);
    }


    private void initialize() {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
            app.isCallCentreMode();

        // A right drawable set in the layout is reused as the icon; otherwise the default cross
        // asset is loaded.
        clearIcon = getCompoundDrawables()[2];
        if (clearIcon == null)
            clearIcon = getResources().getDrawable(R.drawable.asset_cross_in_circle);

        // setCompoundDrawables draws with the drawable's own bounds, so without these the icon
        // would have no size.
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());

        setClearIconVisible(keepIconVisible);

        // Calling super registers this view directly, bypassing the overrides that only store a
        // caller's listener.
        super.setOnTouchListener(this);
        super.setOnFocusChangeListener(this);

        addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setClearIconVisible( StringUtil.isNotEmpty(s) );
            }

            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { /* Do nothing */ }
            @Override public void afterTextChanged(Editable s) { /* Do nothing */ }
        });
    }

    protected void setClearIconVisible( final boolean visible ) {

        /* Never hide the icon when it has to stay visible */
        if ( ! visible && keepIconVisible )
            return;

        // A drawable in the right slot means the icon is currently shown. Returning early when
        // nothing changes avoids resetting the drawables.
        final boolean wasVisible = getCompoundDrawables()[ 2 ] != null;
        if ( visible == wasVisible )
            return;

        final Drawable x = visible ? clearIcon : null;

        // The left, top and bottom drawables are passed back unchanged, so only the right slot
        // changes.
        setCompoundDrawables( getCompoundDrawables()[0], getCompoundDrawables()[1],
                x, getCompoundDrawables()[3] );
    }

    public void setOnClearListener( final ClearListener listener ) {
        clearListener = listener;
    }

    public interface ClearListener {
        void onClear();
    }
}
