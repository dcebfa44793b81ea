/*
 * Checks FieldValidator as a TextWatcher on an EditText. While the text does not fully match the
 * pattern, the field shows the warning colour. Text longer than the UTF-8 byte limit is cut from
 * the end until it fits. A FieldValidator needs a FormValidator set through setForm;
 * FormValidator.addField wires the validator to the field.
 */
package com.selrira.midapp.astdemo.gui.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.selrira.midapp.astdemo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Fields checked while typing: the pattern decides the warning, the UTF-8 byte limit cuts the text. */
@RunWith(RobolectricTestRunner.class)
public class FieldValidatorTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void patternMismatchShowsTheWarningUntilTheWholeTextMatches() {
        EditText pin = new EditText(activity);
        // Arguments: the pattern, a byte limit of 32, and true.
        new FormValidator().addField(pin, "[0-9]{6}", 32, true);
        int warning = activity.getResources().getColor(R.color.mid_warning_textarea_text);
        int normal = activity.getResources().getColor(R.color.mid_textarea_text);

        // The match is on the whole text, so five digits and seven digits both show the warning,
        // and only exactly six do not.
        pin.setText("12345");
        assertEquals(warning, pin.getCurrentTextColor());
        pin.setText("123456");
        assertEquals(normal, pin.getCurrentTextColor());
        pin.setText("1234567");
        assertEquals(warning, pin.getCurrentTextColor());
    }

    @Test
    public void textOverTheByteLimitIsCutFromTheEndUntilItFits() {
        EditText name = new EditText(activity);
        // A null pattern leaves only the byte limit to check.
        FieldValidator field = new FieldValidator(name, null, 4, false);
        field.setForm(new FormValidator());
        name.addTextChangedListener(field);

        // "aé" is 3 bytes in UTF-8, "aéé" 5: over the limit of 4
        name.setText("aéé");
        // "aéé" is 5 bytes, so the last é goes and "aé" at 3 bytes fits. The cut text counts as
        // valid.
        assertEquals("aé", name.getText().toString());
        assertTrue(field.isValid());
        // an emoji (4 bytes, two chars) over the limit goes whole
        name.setText("ab\uD83D\uDE00");
        // "ab" plus the emoji is 6 bytes. Both chars of the surrogate pair are removed together,
        // so no lone surrogate is left behind.
        assertEquals("ab", name.getText().toString());

        // without a byte limit only the pattern counts
        EditText code = new EditText(activity);
        // A limit of 0 disables the cut: all 8 bytes of "abcdefgh" stay.
        FieldValidator unlimited = new FieldValidator(code, "[a-z]+", 0, false);
        unlimited.setForm(new FormValidator());
        code.addTextChangedListener(unlimited);
        code.setText("abcdefgh");
        assertTrue(unlimited.isValid());
        code.setText("abc1");
        assertFalse(unlimited.isValid());
    }
}
