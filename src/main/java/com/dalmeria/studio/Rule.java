/*
 * Checks the trimmed text of an EditText, or the state of a CheckBox, against one rule code chosen
 * at construction. setView binds the view, and validates returns the rule's message on failure or
 * null on success.
 */
package com.dalmeria.studio;

import android.util.Patterns;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

public class Rule {
    
    /**
     * These are the rule codes the constructor takes. An EditText handles all four, and a CheckBox
     * handles only NOT_EMPTY, which means checked.
     */
    public static final int NOT_EMPTY = 1;
    public static final int EMAIL = 2;
    public static final int NUMERIC = 3;
    public static final int POSITIVE = 4;
    
    private final int mRule;
    private final String mMesage;
    private View mView;
    
    public Rule(int rule, String message){
        this.mRule = rule;
        this.mMesage = message;
    }

    public void setView(View v) {
        this.mView = v;
    }

    public View getView() {
        return this.mView;
    }

    /**
     * Because the text is trimmed first, "  " fails NOT_EMPTY and " 42 " passes NUMERIC. A null
     * view, any other view type or an unhandled rule code falls through to null, which counts as a
     * pass.
     */
    public String validates() {
        if (this.mView instanceof EditText) {
            String value = ((EditText)this.mView).getText().toString().trim();
            switch (this.mRule) {
                case NOT_EMPTY:
                    if (value.equals("")) {
                        return this.mMesage;
                    }
                    break;

                case EMAIL:
                    if (!Patterns.EMAIL_ADDRESS.matcher(value).matches()) {
                        return this.mMesage;
                    }
                    break;

                case NUMERIC:
                    try {
                        // Integer.parseInt rejects "12.5" and values beyond the int range, so both
                        // fail NUMERIC.
                        Integer.parseInt(value);
                    } catch (Exception e) {
                        return this.mMesage;
                    }
                    break;

                case POSITIVE:
                    try {
                        // "0" and "-3" fail here, while "7" passes; text that is not an integer
                        // fails through the catch.
                        if (Integer.parseInt(value) < 1) {
                            return this.mMesage;
                        }
                    } catch (Exception e) {
                        return this.mMesage;
                    }
                    break;
            }
        } else if (this.mView instanceof CheckBox) {
            switch (this.mRule) {
                case NOT_EMPTY:
                    if (!((CheckBox)this.mView).isChecked()) {
                        return this.mMesage;
                    }
                    break;
            }
        }
        return null;
    }

}
