/*
 * Evaluates expressions the way form elements do. Each one is parsed into an Expression and
 * evaluated against the ModelExpressionRuntime singleton, with the customer field's uuid as
 * context. The order form is opened in a FormEditSession under the demo account. setUp makes that
 * account current before creating the session, and it reads the form afresh for every test, so
 * edits never carry over. The helpers pass the defaults -1.0, null and "default", which the
 * failure test expects back.
 */
package com.zenrivo.easysquare.editsession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.zenrivo.easysquare.EasysquareApplication;
import com.zenrivo.easysquare.data.editscript.EditChange;
import com.zenrivo.easysquare.data.forms.CheckBoxField;
import com.zenrivo.easysquare.data.forms.ChoiceField;
import com.zenrivo.easysquare.data.forms.Form;
import com.zenrivo.easysquare.data.forms.FormElement;
import com.zenrivo.easysquare.data.forms.FormXmlTest;
import com.zenrivo.easysquare.data.forms.NumberField;
import com.zenrivo.easysquare.data.forms.Section;
import com.zenrivo.easysquare.data.forms.Sheet;
import com.zenrivo.easysquare.user.ESQAccountManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.EmptyStackException;

/**
 * Expressions evaluated as the form elements evaluate them: through Expression, the app's
 * ModelExpressionRuntime and a FormEditSession on the stub server's order form.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = EasysquareApplication.class)
public class ExpressionTest {

    private Form form;
    private FormEditSession session;
    /**
     * The uuid of the customer field, passed as context to every evaluation made through the
     * helpers.
     */
    private String uuid;

    @Before
    public void setUp() throws Exception {
        ESQAccountManager accounts = ESQAccountManager.getInstance();
        accounts.setCurrentAccount(accounts.accountWithUsername("demo@example.org", null));
        form = FormXmlTest.readForm("order");
        session = EditSessionProvider.getInstance().createFormEditSession(form, "orders", false);
        uuid = element("customer").getUuid();
    }

    /**
     * Searches from the sheet's uuid and takes the first match; get(0) throws if the ref name is
     * unknown.
     */
    private FormElement element(String refName) {
        return session.findFormElementByRefName(refName, true, form.getSheet().getUuid(), true).get(0);
    }

    /**
     * Returns -1.0 when evaluation fails; the same holds for the other helpers' defaults.
     */
    private double number(String source) {
        return new Expression(source).evaluateNumber(ModelExpressionRuntime.getInstance(), -1.0, uuid);
    }

    private boolean bool(String source) {
        return new Expression(source).evaluateBoolean(ModelExpressionRuntime.getInstance(), null, uuid);
    }

    private String string(String source) {
        return new Expression(source).evaluateString(ModelExpressionRuntime.getInstance(), "default", uuid);
    }

    @Test
    public void computedPropertiesFollowEdits() {
        // The starting values come from the stub order form: total 19.0 for qty 2, which is 9.5
        // per unit.
        FormElement reason = element("reason");
        NumberField qty = (NumberField) element("qty");
        assertFalse(reason.isVisible());
        assertEquals(19.0, ((NumberField) element("total")).getNumber(), 0.001);
        assertEquals("Auftrag Muster GmbH", form.getSheet().getTitle());

        CheckBoxField urgent = (CheckBoxField) element("urgent");
        // Each edit changes the field first and then reports it to the session with the old and
        // new serialized values. The checks below rely on the session having recomputed the
        // dependent fields: qty 3 at 9.5 gives 28.5.
        urgent.setChecked(true);
        session.fieldValueEdited(urgent, EditChange.withChangeValue("false", "true"));
        qty.setNumber(3.0);
        session.fieldValueEdited(qty, EditChange.withChangeValue("2", "3"));

        assertTrue(reason.isVisible());
        assertTrue(reason.isRequired());
        assertEquals(28.5, ((NumberField) element("total")).getNumber(), 0.001);
        assertEquals(28.5, ((NumberField) element("grand")).getNumber(), 0.001);
    }

    @Test
    public void operatorsFollowPrecedence() {
        // Multiplication and division bind tighter: 2*3 = 6 and 4/2 = 2, so 1 + 6 - 2 = 5.
        assertEquals(5.0, number("1 + 2 * 3 - 4 / 2"), 0);
        assertEquals(9.0, number("(1 + 2) * 3"), 0);
        // -(2 + 3) is -5, and -5 % 4 keeps the left operand's sign, giving -1.
        assertEquals(-1.0, number("-(2 + 3) % 4"), 0);
        // Adding a string to a number concatenates, and 5 / 2 divides without truncating, giving
        // 2.5.
        assertEquals("Total: 2.5", string("'Total: ' + 5 / 2"));
        assertTrue(bool("3 > 2 && !(1 == 2) || false"));
        assertFalse(bool("2 >= 3 || 'a' != 'a'"));
        assertTrue(bool("'abc' < 'abd' && 2 <= 2"));
        assertTrue(bool("{customer} == 'Muster GmbH' && !{reason}.empty == false"));
    }

    @Test
    public void stringFunctions() {
        assertEquals("2", string("STRING({qty})"));
        assertEquals(7.5, number("NUMBER('3.5') + 4"), 0);
        assertTrue(bool("MATCHES({zip}, '^[0-9]{5}$') && CONTAINS({customer}, 'GmbH')"));
        // The index is zero-based: in "Muster GmbH" the space is at 6 and the G at 7.
        assertEquals(7.0, number("INDEXOF({customer}, 'GmbH')"), 0);
        assertEquals("Muster AG", string("REPLACE({customer}, 'GmbH', 'AG')"));
        // The pattern is treated as a regular expression: the class [ ] matches the space.
        assertEquals("Muster-GmbH", string("REPLACE({customer}, '[ ]', '-')"));
        // The end index is exclusive, so indices 0 to 3 give "Must".
        assertEquals("Must", string("SUBSTRING({customer}, 0, 4)"));
        // SPLIT gives three "1" strings, which SUM adds up to 3.
        assertEquals(3.0, number("SUM(SPLIT('1,1,1', ','))"), 0);
    }

    @Test
    public void singleAndMultiLookupAcrossACopiedSection() {
        Section pos = (Section) element("pos");
        Sheet sheet = (Sheet) pos.getParent();
        // The copy follows the same steps as the section header in FormEditSessionTest: make the
        // copy, insert it after the original, report the change, then reindex.
        Section copy = pos.makeCopyForSectionAdding();
        sheet.insertSubElementAtIndex(copy, sheet.getIndexOfSection(pos) + 1);
        session.fieldValueEdited(sheet, EditChange.withCopySection(pos));
        session.reIndexParentForm();
        // The copy's fields start from their defaults (qty 1, no price).
        NumberField copyQty = (NumberField) session.findFormElementByRefName("qty", true, copy.getUuid(), true).get(0);
        // Only the price edit is reported, yet the copy's total uses both new values: 4 × 9.5 =
        // 38.
        NumberField copyPrice = (NumberField) session.findFormElementByRefName("price", true, copy.getUuid(), true).get(0);
        assertEquals(1.0, copyQty.getNumber(), 0);
        copyQty.setNumber(4.0);
        copyPrice.setNumber(9.5);
        session.fieldValueEdited(copyPrice, EditChange.withChangeValue("", "9.5"));

        // Single: the total of the copy reads the copy's own qty and price.
        NumberField copyTotal = (NumberField) session.findFormElementByRefName("total", true, copy.getUuid(), true).get(0);
        assertEquals(38.0, copyTotal.getNumber(), 0.001);
        // Multi: the grand total sums the totals of both sections.
        assertEquals(19.0 + 38.0, ((NumberField) element("grand")).getNumber(), 0.001);
        // {*pos/qty} collects qty from every pos section: 2 from the original plus 4 from the copy
        // makes 6, and 6 - 4 = 2. Here the default is null.
        assertEquals(2.0, new Expression("SUM({*pos/qty}) - 4").evaluateNumber(ModelExpressionRuntime.getInstance(), null, uuid), 0);
    }

    @Test
    public void isSelectedOnAChoiceField() {
        ChoiceField extras = (ChoiceField) element("extras");
        // ISSELECTED is true when any listed title is selected, ISSELECTEDALL only when all are.
        // One is selected at the start, and toggling the first choice completes the set.
        assertTrue(bool("ISSELECTED({extras}, 'title', ['Montage', 'Lieferung'])"));
        assertFalse(bool("ISSELECTEDALL({extras}, 'title', ['Montage', 'Lieferung'])"));
        extras.toggleChoice(extras.getChoiceList().get(0));
        session.fieldValueEdited(extras, EditChange.withChangeValue("", extras.serializedValueForEditScript()));
        assertTrue(bool("ISSELECTEDALL({extras}, 'title', ['Montage', 'Lieferung'])"));
    }

    @Test
    public void failuresGiveTheCallersDefault() {
        // An incomplete expression, an unparsable number and an unknown field reference all give
        // the caller's default.
        assertEquals(-1.0, number("1 +"), 0);
        assertEquals(-1.0, number("NUMBER('abc')"), 0);
        assertEquals(-1.0, number("{nosuchfield} * 2"), 0);
        // An unknown field compares equal to null instead of failing.
        assertTrue(bool("{nosuchfield} == null"));
        assertEquals("default", string("UNKNOWN(1)"));
        // A failed evaluation leaves no uuid behind on the runtime's stack.
        assertThrows(EmptyStackException.class, () -> ModelExpressionRuntime.getInstance().resolve("self"));
    }
}
