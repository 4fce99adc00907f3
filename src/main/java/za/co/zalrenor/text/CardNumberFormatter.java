/*
 * Keeps a card-number field as digits in groups of four separated by single spaces, dropping every
 * other character, and keeps the cursor in the same place relative to the digits.
 * beforeTextChanged records whether the edit is removing a lone space, and afterTextChanged then
 * rewrites the whole text and moves the cursor back.
 */
package za.co.zalrenor.text;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class CardNumberFormatter implements TextWatcher {

    private final EditText editText;
    private boolean ignoreNextChange;

    public CardNumberFormatter(EditText editText) {
        this.editText = editText;
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // True when the text being replaced is exactly one space, as when backspace is pressed
        // just after a group separator.
        ignoreNextChange = " ".equals(s.subSequence(start, start + count).toString());
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    public void afterTextChanged(Editable s) {
        // Detached while the text is set so that setText does not call afterTextChanged again and
        // loop.
        editText.removeTextChangedListener(this);
        int initialCursorPosition = editText.getSelectionStart();
        String formatted = formatDigits(s);
        editText.setText(formatted);
        // Shifts the cursor by the change in length; typing 5 into "1234" gives "12345", which
        // becomes "1234 5", so the cursor moves from 5 to 6.
        editText.setSelection(initialCursorPosition + (formatted.length() - s.length()));

        if (ignoreNextChange) {
            // Deleting the space in "1234 5" leaves "12345" with the cursor at 4; reformatting
            // puts the space back and moves the cursor to 5, and this step brings it back to 4,
            // just before the space.
            editText.setSelection(editText.getSelectionStart() - 1);
            ignoreNextChange = false;
        }
        editText.addTextChangedListener(this);
    }

    private String formatDigits(CharSequence s) {
        StringBuilder builder = new StringBuilder();
        int digits = 0;
        for (int i = 0; i < s.length(); i++) {
            if (Character.isDigit(s.charAt(i))) {
                // Puts a space before digits 5, 9, 13 and so on, never before the first digit or
                // after the last one.
                if (digits % 4 == 0 && digits > 0) {
                    builder.append(" ");
                }
                builder.append(s.charAt(i));
                digits++;
            }
        }
        return builder.toString();
    }
}
