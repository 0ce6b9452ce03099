/*
 * The constructor builds BOX_COUNT number boxes that share one text watcher and one key listener,
 * so a change in any box rescans the whole row from the left. A one-character filter keeps each
 * box to a single digit, and onComplete receives the joined text of all boxes.
 */
package com.zenravio.sdk.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * A row of single-digit boxes for the SMS code. A typed digit moves the focus to the next empty
 * box; once every box holds a digit the listener gets the whole code. onKeyDelete (also the delete
 * key) empties all boxes and starts again at the first.
 */
public class VerificationCodeInput extends LinearLayout {
    public static final int BOX_COUNT = 4;
    private Listener listener;

    public interface Listener {
        void onComplete(String code);
    }

    private final TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Clearing a box also fires this with empty text; returning here keeps onKeyDelete
            // from moving the focus or completing.
            if (s.length() == 0) return;
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < getChildCount(); i++) {
                EditText box = (EditText) getChildAt(i);
                // The leftmost empty box takes the focus, so a gap left earlier fills before later
                // boxes.
                if (box.length() == 0) {
                    box.requestFocus();
                    return;
                }
                code.append(box.getText());
            }
            // Fires on every non-empty change while all boxes are full, with text such as "4821".
            if (listener != null) listener.onComplete(code.toString());
        }
    };

    private final OnKeyListener deleteKey = new OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode != KeyEvent.KEYCODE_DEL) return false;
            // Consumed on both down and up but acted on only on down, so one press clears once;
            // other keys return false and reach the box.
            if (event.getAction() == KeyEvent.ACTION_DOWN) onKeyDelete();
            return true;
        }
    };

    public VerificationCodeInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        for (int i = 0; i < BOX_COUNT; i++) {
            EditText box = new EditText(context);
            box.setInputType(InputType.TYPE_CLASS_NUMBER);
            box.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
            box.setGravity(Gravity.CENTER);
            box.addTextChangedListener(watcher);
            box.setOnKeyListener(deleteKey);
            // Width 0 with weight 1 shares the row evenly between the boxes.
            addView(box, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    public void setOnCompleteListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Empties every box; SendVerification uses it to reset the code after a failed login.
     */
    public void onKeyDelete() {
        for (int i = 0; i < getChildCount(); i++) ((EditText) getChildAt(i)).setText("");
        getChildAt(0).requestFocus();
    }
}
