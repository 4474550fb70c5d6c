/*
 * Holds one choice field, the level being browsed and a search text, and from these works out what
 * the list shows. That is the level's choices or, while searching, the matching leaf choices
 * anywhere below the level. Every selection change reads the field's serialized value before and
 * after, reports a difference to the FormEditSession and refreshes choiceAdapter. searchChoices
 * only stores the text; the shown list changes when getCurrentChoiceList is read again.
 */
package com.zenrivo.easysquare.usecases.box.choice;

import com.zenrivo.easysquare.data.editscript.EditChange;
import com.zenrivo.easysquare.data.forms.Choice;
import com.zenrivo.easysquare.data.forms.ChoiceField;
import com.zenrivo.easysquare.editsession.FormEditSession;

import java.util.ArrayList;
import java.util.List;

/**
 * The choice list shown for a choice field: the choices of one level (the field's top level, or
 * the sub-choices of the choice being browsed), filtered by a search text, and the selection
 * written into the edit session.
 */
public class ChoiceViewModel {

    /** Lists longer than this offer a search. */
    private static final int SEARCH_THRESHOLD = 10;

    /**
     * Set from outside; commit refreshes it only when present.
     */
    public ChoiceListAdapter choiceAdapter;

    private final ChoiceField choiceField;
    /**
     * Null means the field's top level is shown; otherwise this choice's sub-choices are shown.
     */
    private final Choice currentChoice;
    private final FormEditSession editSession;
    private String searchText;

    public ChoiceViewModel(ChoiceField choiceField, Choice currentChoice, FormEditSession editSession) {
        this.choiceField = choiceField;
        this.currentChoice = currentChoice;
        this.editSession = editSession;
    }

    public ChoiceField getChoiceField() {
        return choiceField;
    }

    public boolean isMultipleChoiceField() {
        return choiceField.isMultipleChoice();
    }

    private List<Choice> getLevelChoices() {
        return currentChoice != null ? currentChoice.getSubchoices() : choiceField.getChoiceList();
    }

    /**
     * The choices of this level; while searching, every choice below it whose title, subtitle or
     * parents contain the text.
     */
    public List<Choice> getCurrentChoiceList() {
        if (searchText == null || searchText.isEmpty()) {
            return getLevelChoices();
        }
        List<Choice> result = new ArrayList<>();
        // The search is depth-first and keeps list order. For a level [A, P(B, C), D] with all
        // leaves matching, the result is [A, B, C, D]; the parent P itself is never added.
        collectMatches(getLevelChoices(), result);
        return result;
    }

    private void collectMatches(List<Choice> choices, List<Choice> result) {
        for (Choice choice : choices) {
            if (choice.isLeafNode()) {
                if (choice.containsSearchWord(searchText, true)) result.add(choice);
            } else {
                collectMatches(choice.getSubchoices(), result);
            }
        }
    }

    public boolean showSearchIcon() {
        // Uses the level's size, not the search results. With 11 choices the icon shows; with 10
        // it shows only if the field has external choices.
        return choiceField.hasExternalChoices() || getLevelChoices().size() > SEARCH_THRESHOLD;
    }

    public void searchChoices(String text) {
        this.searchText = text;
    }

    /**
     * Selects (true) or deselects (false) every leaf choice of the shown list.
     */
    public void changeCurrentChoiceSelection(boolean select) {
        String oldValue = choiceField.serializedValueForEditScript();
        for (Choice choice : getCurrentChoiceList()) {
            // Only leaves whose state differs are toggled, because toggleChoice flips the state.
            // While searching, this covers just the matches.
            if (choice.isLeafNode() && choiceField.isChoiceSelected(choice) != select) {
                choiceField.toggleChoice(choice);
            }
        }
        commit(oldValue);
    }

    public void deselectAllChoices() {
        String oldValue = choiceField.serializedValueForEditScript();
        choiceField.deselectAllChoices();
        commit(oldValue);
    }

    public void selectChoiceInModel(Choice choice) {
        String oldValue = choiceField.serializedValueForEditScript();
        choiceField.toggleChoice(choice);
        commit(oldValue);
    }

    private void commit(String oldValue) {
        String newValue = choiceField.serializedValueForEditScript();
        // No edit is recorded when the value is unchanged, for example when selecting a list that
        // is already fully selected, or when there is no edit session. The adapter is refreshed
        // either way.
        if (!newValue.equals(oldValue) && editSession != null) {
            editSession.fieldValueEdited(choiceField, EditChange.withChangeValue(oldValue, newValue));
        }
        if (choiceAdapter != null) {
            choiceAdapter.notifyDataSetChanged();
        }
    }
}
