/*
 * A clickable text span that draws in one of two colors depending on a pressed flag and never
 * draws an underline; subclasses supply the click action.
 */
package za.co.zalrenor.text;

import android.text.TextPaint;
import android.text.style.ClickableSpan;

public abstract class PressableSpan extends ClickableSpan {
    private boolean pressed;
    private int normalColor;
    private int pressedColor;

    public PressableSpan(int normalColor, int pressedColor) {
    	this.normalColor = normalColor;
    	this.pressedColor = pressedColor;
    }
    
    /**
     * Only sets the flag; the new color shows the next time the span's text is drawn.
     */
    public void setPressed(boolean press) {
    	this.pressed = press;
    }
    
    @Override
    public void updateDrawState(TextPaint textPaint) {
        super.updateDrawState(textPaint);
        textPaint.setColor(pressed ? pressedColor : normalColor);
        textPaint.setUnderlineText(false);
    }
}
