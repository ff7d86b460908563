/*
 * Exercises the eui entry fields: range checking by NumericInput when focus is lost, symbol
 * resolution by OIDInput, and how the choice fields handle known values, unknown values and the
 * shared Timeout and NotSupported markers. Across all of them, Timeout makes a field invalid and
 * not ignorable, while NotSupported makes it invalid but ignorable.
 */
package ibm.nways.jdm.eui;

import static org.junit.Assert.*;

import ibm.nways.jdm.common.OID;
import ibm.nways.jdm.common.SingleInstanceFactory;

import java.util.Hashtable;
import java.util.ListResourceBundle;
import java.util.ResourceBundle;

import org.junit.Test;

public class InputsTest {

    /**
     * Shared marker instances looked up by class name; setValue is given these exact objects.
     */
    static final Object TIMEOUT = SingleInstanceFactory.getInstance("ibm.nways.jdm.common.Timeout");
    static final Object NOT_SUPPORTED = SingleInstanceFactory.getInstance("ibm.nways.jdm.common.NotSupported");

    @Test
    public void numericInputChecksItsRangeWhenTheFieldLosesFocus() {
        ResourceBundle msgs = ResourceBundle.getBundle("ibm.nways.jdm.eui.EuiErrorResources");
        // With these arguments, 7 is accepted while 42 and -3 are out of range.
        NumericInput in = new NumericInput(5, 1, 10);
        in.setText("7");
        // Validation runs in focusLost, so setText alone does not update isValidValue; a null
        // event is accepted.
        in.focusLost(null);
        assertTrue(in.isValidValue());
        assertEquals(Integer.valueOf(7), in.getValue());

        String[][] bad = {{"", "noValue"}, {"42", "valueOutOfRange"}, {"-3", "valueOutOfRange"},
                          {"abc", "nonNumericValue"}};
        for (String[] b : bad) {
            in.setText(b[0]);
            in.focusLost(null);
            // On a bad entry, the field text becomes the message stored under that error's key in
            // EuiErrorResources; b[0] names the failing case.
            assertEquals(b[0], msgs.getString(b[1]), in.getText());
            assertFalse(b[0], in.isValidValue());
        }

        // A marker is shown by its name and leaves the value invalid.
        in.setValue(TIMEOUT);
        assertEquals("Timeout", in.getText());
        assertFalse(in.isValidValue());
        assertFalse(in.ignoreValue());
        in.setValue(NOT_SUPPORTED);
        assertFalse(in.isValidValue());
        assertTrue(in.ignoreValue());
        in.setValue(Integer.valueOf(3));
        assertTrue(in.isValidValue());
        assertEquals(Integer.valueOf(3), in.getValue());

        // 65536 must fall outside the MIN16UNSIGNED to MAX16UNSIGNED range.
        NumericInput port = new NumericInput(0, NumericInput.MIN16UNSIGNED, NumericInput.MAX16UNSIGNED);
        port.setText("65536");
        port.focusLost(null);
        assertFalse(port.isValidValue());
    }

    @Test
    public void oidInputResolvesSymbolsAndRejectsMalformedOids() {
        // A symbol's expansion may itself start with a symbol, so system.5.0 goes through mib-2.1
        // and ends as 1.3.6.1.2.1.1.5.0.
        Hashtable symbols = new Hashtable();
        symbols.put("mib-2", "1.3.6.1.2.1");
        symbols.put("system", "mib-2.1");
        OIDInput in = new OIDInput("", symbols, 20);

        in.setText("1.3.6.1.2.1.1.5.0");
        assertTrue(in.isValidValue());
        assertEquals(new OID("1.3.6.1.2.1.1.5.0"), in.getValue());
        in.setText("system.5.0");
        assertTrue(in.isValidValue());
        assertEquals(new OID("1.3.6.1.2.1.1.5.0"), in.getValue());

        // Each must be invalid: a leading dot, an empty arc, a first arc of 3 and an unknown
        // symbol.
        for (String s : new String[] {".1.3", "1..3", "3.1", "nosuch.1"}) {
            in.setText(s);
            assertFalse(s, in.isValidValue());
        }
    }

    @Test
    public void singleChoiceInputFromATableSelectsLabelsAndSurvivesSpecialValues() {
        Hashtable map = new Hashtable();
        map.put("up", Integer.valueOf(1));
        map.put("down", Integer.valueOf(2));
        map.put("testing", Integer.valueOf(3));
        // Built from a label-to-value table, so three labels give three items.
        SingleChoiceInput in = new SingleChoiceInput(map);
        assertEquals(3, in.getItemCount());

        in.setValue(Integer.valueOf(2));
        assertEquals("down", in.getSelectedItem());
        assertEquals(Integer.valueOf(2), in.getValue());
        assertTrue(in.isValidValue());

        // A value that is not in the table is added as its decimal text, growing the list to four
        // items, and still counts as valid.
        in.setValue(Integer.valueOf(7));
        assertEquals(4, in.getItemCount());
        assertEquals("7", in.getSelectedItem());
        assertEquals(Integer.valueOf(7), in.getValue());
        assertTrue(in.isValidValue());

        // A marker replaces every item with its own name, leaving one item.
        in.setValue(TIMEOUT);
        assertEquals(1, in.getItemCount());
        assertEquals("Timeout", in.getSelectedItem());
        assertFalse(in.isValidValue());
        assertFalse(in.ignoreValue());
        in.setValue(NOT_SUPPORTED);
        assertTrue(in.ignoreValue());

        // A real value after a marker restores the table items plus the earlier added 7, so the
        // count is four again.
        in.setValue(Integer.valueOf(1));
        assertEquals(4, in.getItemCount());
        assertEquals("up", in.getSelectedItem());
        assertEquals(Integer.valueOf(1), in.getValue());
        assertTrue(in.isValidValue());
        assertFalse(in.ignoreValue());
    }

    @Test
    public void singleChoiceInputFromAListGetsItsChoicesBackAfterASpecialValue() {
        // Built from a plain list, so the value is the item's index: 2 selects "c".
        SingleChoiceInput in = new SingleChoiceInput(new String[] {"a", "b", "c"});
        in.setValue(TIMEOUT);
        assertEquals(1, in.getItemCount());
        in.setValue(Integer.valueOf(2));
        assertEquals(3, in.getItemCount());
        assertEquals("c", in.getSelectedItem());
        assertEquals(Integer.valueOf(2), in.getValue());
    }

    @Test
    public void singleChoiceInputROShowsTheTranslatedLabelForAValue() {
        ResourceBundle res = new ListResourceBundle() {
            protected Object[][] getContents() {
                return new Object[][] {{"status.up", "up"}, {"status.down", "down"}};
            }
        };
        // The labels are resource keys paired by position with the values 1 and 2; the text shown
        // is the key's translation from res.
        SingleChoiceInputRO in = new SingleChoiceInputRO(new String[] {"status.up", "status.down"}, new int[] {1, 2}, res);
        assertFalse(in.isEditable());

        in.setValue(Integer.valueOf(2));
        assertEquals("down", in.getText());
        assertEquals(Integer.valueOf(2), in.getValue());
        assertTrue(in.isValidValue());
        // A value with no label is shown as its decimal text.
        in.setValue(Integer.valueOf(9));
        assertEquals("9", in.getText());

        in.setValue(NOT_SUPPORTED);
        assertFalse(in.isValidValue());
        assertTrue(in.ignoreValue());
    }
}
