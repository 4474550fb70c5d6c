/*
 * Keeps a form field's value as a selection within a tree of choices that have subchoices. Each
 * selection is held in selectedChoicePaths as a chain copy whose farthest descendant is the
 * selected choice, and getSelectedChoices lazily turns those chains into a cache of the selected
 * choices themselves. Simple XML calls prepareData after reading, to rebuild the paths from
 * choices flagged selected, and finishSelectedChoiceList before writing, to push flags and
 * selection indexes back into the tree. Edit scripts carry the selection as "/i/j" index paths
 * joined by ":". setExternalChoiceList can replace the tree with a loaded catalog and then notify
 * a registered callback.
 */
package com.zenrivo.easysquare.data.forms;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.data.editscript.Edit;
import com.zenrivo.easysquare.data.editscript.EditChangeFieldContent;
import com.zenrivo.easysquare.data.nrx_value.nrx_ChoiceField;
import com.zenrivo.jni.nrexpressionlib.value.Value;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.StringTokenizer;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.core.Commit;
import org.simpleframework.xml.core.Persist;

import timber.log.Timber;

/**
 * Field with a choice selection.
 */
public class ChoiceField extends Field {

	/**
	 * Only the inline name is checked, by isInlineStyle against the style attribute.
	 */
	enum ChoiceFieldStyle {
		normal,
		inline
	}

	/**
	 * Fired by setExternalChoiceList once a catalog's choices have been installed.
	 */
	public interface ExternalChoiceListCallback {
		void externalChoiceListLoaded();
	}

	/**
	 * Applied to every node by traverseChoices, each node before its subchoices.
	 */
	private interface ChoiceVisitor {
		void visit(Choice choice);
	}

	/**
	 * A missing attribute counts as true in isInPopover, while a missing multipleChoice counts as
	 * false.
	 */
	@Attribute(name = "popover", required = false) private Boolean inPopover;
	@Attribute(name = "style", required = false) private String style;
	@Attribute(name = "multipleChoice", required = false) private Boolean multipleChoice;
	@Attribute(name = "sourceName", required = false) private String sourceName;
	/**
	 * A non-empty value makes prepareData set hasExternalChoices.
	 */
	@Attribute(name = "resourceId", required = false) private String resourceId;
	/**
	 * Null means confirmation is needed, and the copy constructor resets both flags to null.
	 */
	@Attribute(name = "deleteSingleChoiceConfirmation", required = false) private Boolean deleteSingleChoiceConfirmation;
	@Attribute(name = "deleteAllChoicesConfirmation", required = false) private Boolean deleteAllChoicesConfirmation;

	/**
	 * Choice tree read from inline choice elements; it stays null when the XML has none, which
	 * setCallback relies on.
	 */
	@ElementList(entry = "choice", inline = true, required = false) private List<Choice> choiceList;
	/**
	 * Selected choices, the farthest descendant of each path, in path order; null marks it stale
	 * and getSelectedChoices rebuilds it.
	 */
	private transient List<Choice> selectedChoicesCache;
	private List<Choice> selectedChoicePaths = new ArrayList<>();
	/**
	 * Choices flagged selected by default, collected by prepareData or findDefaultChoices and
	 * reselected by reset.
	 */
	private transient List<Choice> defaultValue = new ArrayList<>();
	/**
	 * When non-empty, getChoiceList returns this list instead of choiceList.
	 */
	private List<Choice> externalChoiceList = new ArrayList<>();

	private transient boolean hasExternalChoices;
	/**
	 * Set by any real selection change; finishSelectedChoiceList only rewrites selection indexes
	 * while it is true.
	 */
	private transient boolean selectionChanged;
	private transient ExternalChoiceListCallback callback;

	public ChoiceField() {
		super();
		type = "cf";
	}

	@SuppressWarnings("ConstantConditions")
	public ChoiceField(BaseElement element) {
		super(element);

		ChoiceField copyElement = (ChoiceField) element;

		inPopover = copyElement.inPopover;
		style = copyElement.style;
		multipleChoice = copyElement.multipleChoice;
		sourceName = copyElement.sourceName;
		resourceId = copyElement.resourceId;

		// The choice tree is copied node by node, while the external list below gets a new list
		// holding the same Choice objects.
		if (copyElement.choiceList != null) {
			choiceList = new ArrayList<>();
			for (Choice choice : copyElement.choiceList) {
				choiceList.add(new Choice(choice));
			}
		}

		if (copyElement.externalChoiceList != null) {
			externalChoiceList = new ArrayList<>(copyElement.externalChoiceList);
		}
		defaultValue = copyElement.defaultValue;

		selectedChoicePaths = new ArrayList<>();
		selectedChoicesCache = null;
		type = "cf";

		// The source's own selection is taken unless it sits under a parent section marked as a
		// copy; then, as when it has no paths, its defaults are used.
		List<Choice> selectionSource;
		if (copyElement.selectedChoicePaths != null) {
			if (copyElement.getParent() == null || !copyElement.getParentSection().isCopy()) {
				selectionSource = copyElement.selectedChoicePaths;
			} else {
				selectionSource = copyElement.defaultValue;
			}
		} else {
			selectionSource = copyElement.defaultValue;
		}
		if (selectionSource != null) {
			for (Choice choice : selectionSource) {
				// Every entry becomes a chain copy, the same form setChoiceSelected stores.
				Choice choicePath = choice.makeCopyOfChainUpToRootChoice();
				selectedChoicePaths.add(choicePath);
			}
		}

		deleteSingleChoiceConfirmation = null;
		deleteAllChoicesConfirmation = null;
	}

	public boolean needsDeleteAllChoicesDeleteConfirmation() {
		return deleteAllChoicesConfirmation == null || deleteAllChoicesConfirmation;
	}

	public boolean isInlineStyle() {
		if (style == null) {
			return false;
		} else {
			return style.equals(ChoiceFieldStyle.inline.toString());
		}
	}

	public boolean hasExternalChoices() {
		return hasExternalChoices;
	}

	public boolean isInPopover() {
		return inPopover == null || inPopover;
	}

	public boolean isMultipleChoice() {
		return multipleChoice != null && multipleChoice;
	}

	public String getResourceId() {
		return resourceId == null ? "" : resourceId;
	}

	public String getSourceName() {
		return sourceName == null ? "" : sourceName;
	}

	public boolean needsDeleteSingleChoiceConfirmation() {
		return deleteSingleChoiceConfirmation == null || deleteSingleChoiceConfirmation;
	}

	/*
 	 * Choice manipulation
 	 */

	void selectChoice(Choice choice) {
		// In single-choice mode other selections are cleared first, so one path is left.
		if (!isMultipleChoice()) {
			deselectAllChoices();
		}
		setChoiceSelected(choice, true);
	}

	/**
	 * The tree is rebuilt from copies of the catalog choices, but the catalog's own list becomes
	 * externalChoiceList, which getChoiceList then prefers; defaults are taken from the copied
	 * tree.
	 */
	public void setExternalChoiceList(ChoicesCatalog choicesCatalog) {
		choiceList = new ArrayList<>();
		for (Choice choice : choicesCatalog.getChoices()) {
			choiceList.add(new Choice(choice));
		}
		externalChoiceList = choicesCatalog.getChoices();

		defaultValue = findDefaultChoices();

		if (callback != null) {
			callback.externalChoiceListLoaded();
		}
	}

	public void toggleChoice(Choice choice) {
		if (isChoiceSelected(choice)) {
			setChoiceSelected(choice, false);
		} else {
			selectChoice(choice);
		}
	}

	/**
	 * Walks the whole tree from choiceList, so nested defaults are found too.
	 */
	private List<Choice> findDefaultChoices() {
		final List<Choice> defaultChoices = new ArrayList<>();
		traverseChoices(choiceList, (choice) -> {
			if (choice.isSelectedByDefault()) {
				defaultChoices.add(choice);
			}
		});
		return defaultChoices;
	}

	private void setChoiceSelected(Choice choice, boolean flag) {
		if (flag) {
			// Selecting is idempotent: an already selected choice is not added twice.
			if (isChoiceSelected(choice)) {
				// Already selected
				return;
			}

			Choice choicePath = choice.makeCopyOfChainUpToRootChoice();
			selectedChoicePaths.add(choicePath);
			selectedChoicesCache = null;
			selectionChanged = true;

		} else {
			// The index comes from the cache, which getSelectedChoices builds in the same order as
			// selectedChoicePaths, so it also addresses the matching path.
			int idx = getIndexOfChoiceInSelection(choice);
			if (idx == Integer.MIN_VALUE) {
				return;
			}
			selectedChoicePaths.remove(idx);
			selectedChoicesCache = null;
			selectionChanged = true;
		}
	}

	/**
	 * selectionChanged is set only when something was selected, but the cache is always dropped.
	 */
	public void deselectAllChoices() {
		if (!selectedChoicePaths.isEmpty()) {
			selectedChoicePaths.clear();
			selectionChanged = true;
		}
		selectedChoicesCache = null;
	}

	public void setAllChoiceList(List<Choice> source) {
		choiceList = new ArrayList<>();
		for (Choice choice : source) {
			choiceList.add(new Choice(choice));
		}
	}

	public List<Choice> getChoiceList() {
		// A null tree gives an empty list even when an external list is present.
		if (choiceList == null) {
			return new ArrayList<>(0);
		}

		if (externalChoiceList != null && !externalChoiceList.isEmpty()) {
			return externalChoiceList;
		}

		return choiceList;
	}

	public void setAllSelectedChoicesCache(List<Choice> source) {
		selectedChoicesCache = new ArrayList<>();
		for (Choice choice : source) {
			selectedChoicesCache.add(new Choice(choice));
		}
	}

	public List<Choice> getSelectedChoicesCache() {
		if (selectedChoicesCache == null) {
			return new ArrayList<>(0);
		}
		return selectedChoicesCache;
	}

	public void setAllSelectedChoicePaths(List<Choice> source) {
		selectedChoicePaths = new ArrayList<>();
		for (Choice choice : source) {
			selectedChoicePaths.add(new Choice(choice));
		}
	}

	public List<Choice> getSelectedChoicePaths() {
		if (selectedChoicePaths == null) {
			return new ArrayList<>(0);
		}
		return selectedChoicePaths;
	}

	/**
	 * Parent links in each chain are relinked first, so getParent works on the returned choices,
	 * which getIndexPathStringForChoice needs. The returned list is the cache itself.
	 */
	public List<Choice> getSelectedChoices() {
		if (!selectedChoicePaths.isEmpty()) {
			for (Choice chainHeadChoice : selectedChoicePaths) {
				setParentReferences(chainHeadChoice, null);
			}
		}
		if (selectedChoicesCache == null) {
			selectedChoicesCache = new ArrayList<>();
			if (!selectedChoicePaths.isEmpty()) {
				for (Choice chainHeadChoice : selectedChoicePaths) {
					selectedChoicesCache.add(chainHeadChoice.getFarthestDescendent());
				}
			}
		}
		return selectedChoicesCache;
	}

	/**
	 * Recursively points each subchoice at its parent, and returns as soon as a subchoice already
	 * has a parent, leaving that node's later subchoices untouched.
	 */
	private void setParentReferences(Choice childChoice, Choice parentChoice) {
		if (parentChoice != null) {
			childChoice.setParent(parentChoice);
		}
		if (childChoice.hasSubchoices()) {
			for (Choice subchoice : childChoice.getSubchoices()) {
				if (subchoice.getParent() != null) {
					// Walked parent chain already
					return;
				}
				setParentReferences(subchoice, childChoice);
			}
		}
	}

	public boolean isChoiceSelected(Choice choice) {
		int idx = getIndexOfChoiceInSelection(choice);
		return (idx != Integer.MIN_VALUE);
	}


	/**
	 * Return the index of the choice within the current selection.
	 *
	 * @param choice the choice to test
	 * @return the index of this choice in the selection, or Integer.MIN_VALUE if it is not selected.
	 */

	int getIndexOfChoiceInSelection(Choice choice) {
		// Each call goes through getSelectedChoices, so a stale cache is rebuilt before the linear
		// scan.
		int idx = 0;
		for (Choice testChoice : getSelectedChoices()) {
			if (testChoice.equals(choice)) {
				return idx;
			}
			++idx;
		}
		return Integer.MIN_VALUE;
	}

	// Build the "/i/j/..." index path from the root choice down to the given choice; null if not found.
	private String getIndexPathStringForChoice(Choice choice) {
		int idx;
		// Choices are prepended while climbing, so the list runs from the root choice down to the
		// given choice.
		List<Choice> parentChain = new ArrayList<>();
		while (choice != null) {
			parentChain.add(0, choice);
			choice = choice.getParent();
		}

		int pcount = parentChain.size();
		List<Choice> choicesAvailable = getChoiceList();
		StringBuilder indexPathString = new StringBuilder();
		idx = 0;
		// At each depth the position within the current level is found, then the search descends
		// into that choice's subchoices. Example: root A at position 1, its subchoice B at 0, and
		// B's subchoice C at 3 give "/1/0/3".
		while (idx < pcount) {
			int choiceIndex = -1;
			int targeti = 0;
			Choice targetChoice = parentChain.get(idx);
			Iterator<Choice> itr = choicesAvailable.iterator();
			while (itr.hasNext()) {
				Choice chainItem = itr.next();
				if (Objects.equals(chainItem, targetChoice)) {
					choiceIndex = targeti;
					choicesAvailable = chainItem.getSubchoices();
					break;
				}
				++targeti;
			}
			// A chain member missing at its level gives null, and serializedValueForEditScript
			// skips that choice.
			if (choiceIndex == -1) {
				return null;
			}
			indexPathString.append("/").append(choiceIndex);
			++idx;
		}
		return indexPathString.toString();
	}

	private Choice choiceForIndexPathString(String indexPathString) {
		if (getChoiceList().isEmpty()) {
			return null;
		}

		// A path without a leading slash throws, and setValueFromEditScript does not catch it.
		if (!indexPathString.startsWith("/")) {
			throw new IllegalStateException("bad substring in indexPathString " + indexPathString);
		}

		// Delimiters are dropped, so "/1/0/3" yields 1, 0, 3; empty segments as in "//" are
		// skipped.
		StringTokenizer tokens = new StringTokenizer(indexPathString, "/", false);
		String itemnumString;
		Choice choiceItem = null;
		List<Choice> allChoices = getChoiceList();

		while (tokens.hasMoreElements()) {
			itemnumString = tokens.nextToken();
			try {
				// A non-numeric token or an index outside the current level logs and gives null.
				choiceItem = allChoices.get(Integer.parseInt(itemnumString));
				allChoices = choiceItem.getSubchoices();
			} catch (NumberFormatException | IndexOutOfBoundsException e) {
				Timber.e(e, "cannot resolve choice from edit script %s", indexPathString);
				return null;
			}
		}
		// A path of just "/" has no tokens and ends here with null.
		if (choiceItem == null) {
			Timber.e("cannot resolve choice from edit script: %s", indexPathString);
		}
		return choiceItem;
	}

	private void traverseChoices(List<Choice> choices, ChoiceVisitor choiceVisitor) {
		for (Choice choice : choices) {
			choiceVisitor.visit(choice);
			traverseChoices(choice.getSubchoices(), choiceVisitor);
		}
	}

	@SuppressWarnings({"BooleanMethodIsAlwaysInverted", "SimplifiableIfStatement"})
	@Override
	public boolean isFilledOut() {
		// A selected choice that is filled out counts. One that is not filled out only counts
		// if its path is among the stored selections and it is not selected by default.

		for (Choice choice : getSelectedChoices()) {

			if (!choice.isFilledOut()) {
				// The chain is rebuilt and looked up with Choice equality among the stored paths.
				if (selectedChoicePaths == null || !selectedChoicePaths.contains(choice.makeCopyOfChainUpToRootChoice())
						|| choice.isSelectedByDefault()) {
					continue;
				}
			}

			return true;
		}

		return false;
	}

	@SuppressWarnings("unused")
	@Override
	@Commit
	public void prepareData() {
		super.prepareData();
		// Runs after deserialization, so resourceId already holds the read attribute.
		hasExternalChoices = resourceId != null && resourceId.length() > 0;

		traverseChoices(getChoiceList(), (choice) -> {
			if (choice.isSelected()) {
				Choice choicePath = choice.makeCopyOfChainUpToRootChoice();
				// Chains are matched by the UUID of their selected choice, so a choice flagged
				// selected in several places is added once.
				boolean isDup = !isMultipleChoice() && !selectedChoicePaths.isEmpty(); // In single choice mode an existing selection is kept

				// A single match by UUID of the farthest descendant marks the chain as a
				// duplicate.
				for (Choice testChain : selectedChoicePaths) {
					if (testChain.getFarthestDescendent().getUuid().equals(choicePath.getFarthestDescendent().getUuid())) {
						isDup = true;
					}
				}

				if (!isDup) {
					selectedChoicePaths.add(choicePath);
				}
				selectedChoicesCache = null;
			}
			// Defaults are gathered without duplicates, in tree order.
			if (choice.isSelectedByDefault() && !defaultValue.contains(choice)) {
				defaultValue.add(choice);
			}
		});

		// Order the choice paths by their stored selection index
		Collections.sort(selectedChoicePaths, (choice, other) -> {
			// A missing index counts as 0, and since the sort keeps equal elements in order,
			// unindexed chains stay in tree order.
			Integer index1 = choice.getSelectionIndex() != null ? choice.getSelectionIndex() : 0;
			Integer index2 = other.getSelectionIndex() != null ? other.getSelectionIndex() : 0;
			return index1.compareTo(index2);
		});
	}

	@SuppressWarnings("unused")
	@Persist
	public void finishSelectedChoiceList() {
		// Runs before serialization and does nothing when no tree was read or set.
		if (choiceList == null) {
			return;
		}

		if (hasExternalChoices) {
			// With external choices the written tree is rebuilt from the selected paths only.
			choiceList = Choice.mergedIdenticalChoices(selectedChoicePaths);
		}
		traverseChoices(choiceList, (choice) -> {
			// Unselected choices get null rather than false.
			choice.setSelected(isChoiceSelected(choice) ? true : null);
			int selectionIndex = getIndexOfChoiceInSelection(choice);
			// Indexes change only after a selection change: in multiple-choice mode a selection
			// [B, A] writes 0 to B and 1 to A, which prepareData sorts by on the next read;
			// single-choice and deselected choices get null.
			if (choice.isSelected() && selectionIndex != Integer.MIN_VALUE && selectionChanged) {
				if (isMultipleChoice()) {
					choice.setSelectionIndex(getIndexOfChoiceInSelection(choice));
				} else {
					choice.setSelectionIndex(null);
				}
			} else if (selectionIndex == Integer.MIN_VALUE && selectionChanged) {
				choice.setSelectionIndex(null);
			}
		});
	}

	/*
	 * Override Field
	 */
	@Override
	public int getLayoutID() {
		return R.layout.viewgroup_formelement_choicefield;
	}

	@Override
	public Value getNrxValue() {
		return new nrx_ChoiceField(this);
	}

	@Override
	public void reset() {
		super.reset();
		// deselectAllChoices() clears the paths and the cache; the defaults are then selected.
		this.deselectAllChoices();

		// setChoiceSelected is used directly, so a default already present is not added twice and
		// selectionChanged is set.
		for (Choice choice : defaultValue) {
			setChoiceSelected(choice.getFarthestDescendent(), true);
		}
	}

	@Override
	public String getEditScriptIdentifier() {
		return "OPChoiceField";
	}

	@Override
	public boolean isSupportedByEditScript() {
		return true;
	}

	/**
	 * Example: two selections at "/0" and "/2/1" give "/0:/2/1"; an unresolvable choice is
	 * skipped, and ":" goes only between written items.
	 */
	public String serializedValueForEditScript() {
		boolean firstItem = true;
		StringBuilder serializedChoicePaths = new StringBuilder();

		for (Choice choice : getSelectedChoices()) {
			String itemStr = getIndexPathStringForChoice(choice);
			if (itemStr == null) {
				Timber.e("Bad selected choice: can't serialize");
				continue;
			}
			if (! firstItem) {
				serializedChoicePaths.append(":");
			} else {
				firstItem = false;
			}
			serializedChoicePaths.append(itemStr);
		}
		return serializedChoicePaths.toString();
	}

	@Override
	public void setValueFromEditScript(Edit edit, EditChangeFieldContent changeFieldContent) {
		// An empty new value leaves nothing selected.
		selectedChoicePaths.clear();
		selectedChoicesCache = null;
		StringTokenizer choiceTokens = new StringTokenizer(changeFieldContent.getStringNewValue(), ":", false);
		while (choiceTokens.hasMoreTokens()) {
			String tokenIndexPathString = choiceTokens.nextToken();
			Choice selectedChoice = choiceForIndexPathString(tokenIndexPathString);
			if (selectedChoice != null) {
				// setChoiceSelected is called rather than selectChoice, so every resolved path is
				// kept, whatever isMultipleChoice says.
				setChoiceSelected(selectedChoice, true);
			}
		}
	}

	@Override
	public String getFieldIcon() {
		return "list";
	}

	/**
	 * A callback is kept only while choiceList is still null; otherwise it is cleared and false is
	 * returned, meaning nothing will fire.
	 */
	public boolean setCallback(ExternalChoiceListCallback cb) {
		if (cb == null || choiceList != null) {
			callback = null;
			return false;
		}
		callback = cb;
		return true;
	}

}
