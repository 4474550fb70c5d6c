/*
 * Drives FormEditSession on the stub order form as the form screen does: each change is made on
 * the element and then reported through fieldValueEdited. Section copies and removals also reindex
 * the form. Reported edits are written to an edit script file, and a second session on a freshly
 * read form replays them with resumeEditScript. The other tests cover validity and required fields
 * against ActionExecutor, the selection rules of single and multiple choice fields, and resolving
 * oppc links to their actions.
 */
package com.zenrivo.easysquare.editsession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zenrivo.easysquare.EasysquareApplication;
import com.zenrivo.easysquare.data.actions.Action;
import com.zenrivo.easysquare.data.actions.ServerActionType;
import com.zenrivo.easysquare.data.editscript.EditChange;
import com.zenrivo.easysquare.data.editscript.EditScript;
import com.zenrivo.easysquare.data.forms.Choice;
import com.zenrivo.easysquare.data.forms.ChoiceField;
import com.zenrivo.easysquare.data.forms.Form;
import com.zenrivo.easysquare.data.forms.FormElement;
import com.zenrivo.easysquare.data.forms.FormXmlTest;
import com.zenrivo.easysquare.data.forms.NumberField;
import com.zenrivo.easysquare.data.forms.Section;
import com.zenrivo.easysquare.data.forms.Sheet;
import com.zenrivo.easysquare.data.forms.TextField;
import com.zenrivo.easysquare.user.ESQAccountManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

/**
 * The edit session on the stub server's order form, used as the form screen uses it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = EasysquareApplication.class)
public class FormEditSessionTest {

    private Form form;
    private FormEditSession session;

    @Before
    public void setUp() throws Exception {
        ESQAccountManager accounts = ESQAccountManager.getInstance();
        accounts.setCurrentAccount(accounts.accountWithUsername("demo@example.org", null));
        form = FormXmlTest.readForm("order");
        session = EditSessionProvider.getInstance().createFormEditSession(form, "orders", false);
    }

    /**
     * Takes the session as a parameter, so it also works on the resumed session; the search starts
     * from that session's own form sheet.
     */
    private FormElement element(FormEditSession session, String refName) {
        return session.findFormElementByRefName(refName, true, session.getParentForm().getSheet().getUuid(), true).get(0);
    }

    private List<Section> positions(Form form) {
        return ((Section) element(session, "pos")).getParentSheet().getSections();
    }

    /**
     * Reads the old text before setting the new one, so the reported EditChange carries both
     * values.
     */
    private void setText(TextField field, String text) {
        String old = field.getText();
        field.setText(text);
        session.fieldValueEdited(field, EditChange.withChangeValue(old, text));
    }

    /** As the section header does it. */
    private Section copySection(Section section) {
        // The copy is inserted directly after the original; the change is reported after the
        // insert and the form is reindexed last.
        Sheet sheet = (Sheet) section.getParent();
        Section copy = section.makeCopyForSectionAdding();
        sheet.insertSubElementAtIndex(copy, sheet.getIndexOfSection(section) + 1);
        session.fieldValueEdited(sheet, EditChange.withCopySection(section));
        session.reIndexParentForm();
        return copy;
    }

    /**
     * Here the form is reindexed before the removal is reported, the reverse of copySection's
     * order.
     */
    private void removeSection(Section section) {
        Sheet sheet = (Sheet) section.getParent();
        sheet.removeSubElement(section);
        session.reIndexParentForm();
        session.fieldValueEdited(sheet, EditChange.withRemoveSection(section));
    }

    /**
     * Polls the edit script file up to 100 times, 50 ms apart (about 5 s), until it parses and
     * holds exactly the given number of edits. A read that fails is retried, and an AssertionError
     * is thrown once the attempts run out.
     */
    private void awaitEditScript(int edits) throws Exception {
        File file = new File(EditScriptManager.getEditScriptFileName(ESQAccountManager.getInstance().getCurrentAccount(), form.getId()));
        for (int i = 0; i < 100; i++) {
            try {
                if (EasysquareApplication.getSerializer().read(EditScript.class, file).getEdits().size() == edits) {
                    return;
                }
            } catch (Exception e) {
                // not written yet
            }
            Thread.sleep(50);
        }
        throw new AssertionError("edit script not written");
    }

    @Test
    public void editsAreReplayedOntoTheReloadedForm() throws Exception {
        // Nothing recorded yet: resuming changes nothing.
        session.resumeEditScript();
        // Five edits are recorded: the customer text, the extras choice, the copy, the copy of the
        // copy, and the removal of the first copy. Together they leave the original pos section
        // and the copy of the copy.
        setText((TextField) element(session, "customer"), "Neu AG");
        ChoiceField extras = (ChoiceField) element(session, "extras");
        String oldExtras = extras.serializedValueForEditScript();
        extras.toggleChoice(extras.getChoiceList().get(0));
        session.fieldValueEdited(extras, EditChange.withChangeValue(oldExtras, extras.serializedValueForEditScript()));
        Section pos = (Section) element(session, "pos");
        Section copy = copySection(pos);
        copySection(copy);
        removeSection(copy);
        awaitEditScript(5);

        // The form is read afresh from the resource, so any change on it can only come from the
        // replay.
        Form reloaded = FormXmlTest.readForm("order");
        FormEditSession resumed = EditSessionProvider.getInstance().createFormEditSession(reloaded, "orders", false);
        ChoiceField resumedExtras = (ChoiceField) element(resumed, "extras");
        // read once before the replay, as the field's view does; this fills its selection cache
        resumedExtras.getSelectedChoices();
        resumed.resumeEditScript();

        assertEquals("Neu AG", ((TextField) element(resumed, "customer")).getText());
        // Two pos sections remain, and the sheet's 4 sections are the stub form's 3 plus the one
        // net copy.
        assertEquals(2, resumed.findFormElementByRefName("pos", false, reloaded.getSheet().getUuid(), true).size());
        assertEquals(4, reloaded.getSheet().getSections().size());
        // Two choices are selected: the form's initial one plus the first choice toggled before
        // the replay.
        assertEquals(2, resumedExtras.getSelectedChoices().size());
    }

    @Test
    public void requiredEmptyFieldInvalidatesFormAndRefusesAction() {
        // The form's actions must be added to the executor before they can be looked up by link.
        ActionExecutor executor = session.actionExecutor();
        executor.addActions(form.getActions());
        Action send = executor.getAction("oppc://action?id=send");
        assertTrue(form.getSheet().isValid());

        // Emptying the required customer field invalidates the sheet and refuses send, while copy
        // stays valid.
        setText((TextField) element(session, "customer"), "");
        assertFalse(form.getSheet().isValid());
        assertFalse(executor.isActionValid(send));
        assertTrue(executor.isActionValid(executor.getAction("oppc://action?id=copy")));

        setText((TextField) element(session, "customer"), "Muster GmbH");
        // A three-digit zip keeps send refused; the five-digit zip below allows it again.
        setText((TextField) element(session, "zip"), "123");
        assertFalse(executor.isActionValid(send));
        setText((TextField) element(session, "zip"), "54321");
        assertTrue(executor.isActionValid(send));
    }

    @Test
    public void sectionCopiedAndRemoved() {
        Section pos = (Section) element(session, "pos");
        int sections = form.getSheet().getSections().size();
        Section copy = copySection(pos);

        assertEquals(sections + 1, form.getSheet().getSections().size());
        assertTrue(copy.isCopy());
        NumberField qty = (NumberField) session.findFormElementByRefName("qty", true, copy.getUuid(), true).get(0);
        assertNotSame(element(session, "pos").getUuid(), copy.getUuid());
        // The copy's qty starts at its default of 1, not at the original's value.
        assertEquals(1.0, qty.getNumber(), 0);
        assertEquals(copy, qty.getParent());

        removeSection(copy);
        assertEquals(sections, form.getSheet().getSections().size());
        // After the removal the session no longer finds the copied field's uuid.
        assertFalse(session.hasFormElementWithUUID(qty.getUuid()));
    }

    @Test
    public void singleAndMultipleChoiceSelection() {
        // payment allows one selection: invoice is selected at first, toggling prepaid replaces
        // it, toggling the selected choice empties the field, and reset brings back invoice.
        ChoiceField payment = (ChoiceField) element(session, "payment");
        Choice invoice = payment.getChoiceList().get(0), prepaid = payment.getChoiceList().get(1);
        assertTrue(payment.isChoiceSelected(invoice));
        payment.toggleChoice(prepaid);
        assertTrue(payment.isChoiceSelected(prepaid));
        assertFalse(payment.isChoiceSelected(invoice));
        payment.toggleChoice(prepaid);
        assertTrue(payment.getSelectedChoices().isEmpty());
        payment.reset();
        assertTrue(payment.isChoiceSelected(invoice));
        payment.toggleChoice(invoice);
        assertTrue(payment.getSelectedChoices().isEmpty());

        ChoiceField extras = (ChoiceField) element(session, "extras");
        // extras allows several selections: toggling mounting adds it to the one already selected,
        // giving 2, and toggling delivery removes it, leaving only Montage.
        Choice mounting = extras.getChoiceList().get(0), delivery = extras.getChoiceList().get(1);
        extras.toggleChoice(mounting);
        assertEquals(2, extras.getSelectedChoices().size());
        extras.toggleChoice(delivery);
        assertEquals("Montage", extras.getSelectedChoices().get(0).getTitle());
        extras.deselectAllChoices();
        assertTrue(extras.getSelectedChoices().isEmpty());
    }

    @Test
    public void oppcLinkResolvesToItsAction() {
        ActionExecutor executor = session.actionExecutor();
        executor.addActions(form.getActions());

        // The id parameter picks the action, and q is percent-decoded from "pos%3D2" to "pos=2" to
        // become the server action's parameters.
        Action copy = executor.getAction("oppc://action?id=copy&q=pos%3D2");
        assertEquals("copy", copy.getId());
        assertEquals("pos=2", ((ServerActionType) copy.getType()).getActionParams());
        // An unknown id and a link with a different scheme both give null.
        assertNull(executor.getAction("oppc://action?id=nosuchaction"));
        assertNull(executor.getAction("https://www.example.org/?id=copy"));
        // Processing send with these flags asks for a confirmation dialog instead of running the
        // action.
        assertEquals(ActionExecutor.ActionResponse.CONFIRMATION_DIALOG_REQUESTED,
                executor.processAction(executor.getAction("oppc://action?id=send"), false, true));
    }
}
