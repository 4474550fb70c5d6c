/*
 * Connects the expression library to the open forms by resolving symbols, reference lookups and
 * built-in functions against the form element being evaluated. A single shared instance keeps a
 * stack of form element uuids: setUuid pushes the element being evaluated, resetUuid pops it, and
 * resolve, lookup and CALCULATE all work against the uuid on top. resolve maps uppercase function
 * names to fresh callables wrapped in CallableValue, and maps "self" to the value of the current
 * element. lookup walks a chain of reference names through the edit session that owns the current
 * uuid and wraps the matches as expression values. resolve and CALCULATE peek the stack without
 * checking it, so a uuid must be pushed before an expression that uses them is evaluated.
 */
package com.zenrivo.easysquare.editsession;

import com.zenrivo.easysquare.data.forms.CheckBoxField;
import com.zenrivo.easysquare.data.forms.ChoiceField;
import com.zenrivo.easysquare.data.forms.DateField;
import com.zenrivo.easysquare.data.forms.FormElement;
import com.zenrivo.easysquare.data.forms.ImageField;
import com.zenrivo.easysquare.data.forms.NoteField;
import com.zenrivo.easysquare.data.forms.NumberField;
import com.zenrivo.easysquare.data.forms.Section;
import com.zenrivo.easysquare.data.forms.Sheet;
import com.zenrivo.easysquare.data.forms.TextField;
import com.zenrivo.easysquare.data.nrx_value.CheckBoxFieldValue;
import com.zenrivo.easysquare.data.nrx_value.DateFieldValue;
import com.zenrivo.easysquare.data.nrx_value.FormElementValue;
import com.zenrivo.easysquare.data.nrx_value.ImageFieldValue;
import com.zenrivo.easysquare.data.nrx_value.NoteFieldValue;
import com.zenrivo.easysquare.data.nrx_value.NumberFieldValue;
import com.zenrivo.easysquare.data.nrx_value.SectionValue;
import com.zenrivo.easysquare.data.nrx_value.SheetValue;
import com.zenrivo.easysquare.data.nrx_value.TextFieldValue;
import com.zenrivo.easysquare.data.nrx_value.nrx_ChoiceField;
import com.zenrivo.easysquare.util.esqlog.EsqLog;
import com.zenrivo.jni.nrexpressionlib.EvaluationError;
import com.zenrivo.jni.nrexpressionlib.Interpreter;
import com.zenrivo.jni.nrexpressionlib.Runtime;
import com.zenrivo.jni.nrexpressionlib.RuntimeDelegate;
import com.zenrivo.jni.nrexpressionlib.nrx_Callable;
import com.zenrivo.jni.nrexpressionlib.value.BoolValue;
import com.zenrivo.jni.nrexpressionlib.value.CallableValue;
import com.zenrivo.jni.nrexpressionlib.value.Element;
import com.zenrivo.jni.nrexpressionlib.value.ListValue;
import com.zenrivo.jni.nrexpressionlib.value.LookupDescription;
import com.zenrivo.jni.nrexpressionlib.value.NullValue;
import com.zenrivo.jni.nrexpressionlib.value.NumberValue;
import com.zenrivo.jni.nrexpressionlib.value.StringValue;
import com.zenrivo.jni.nrexpressionlib.value.Value;
import com.zenrivo.jni.nrexpressionlib.value.ValueType;

import java.io.Serializable;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Expression runtime, which resolves form specific symbols and functions in expressions.
 */
public class ModelExpressionRuntime implements RuntimeDelegate, Serializable {
    
    /**
     * Created lazily by getInstance; ValueNumber reads this static field directly, so it depends
     * on getInstance having already run.
     */
    private static ModelExpressionRuntime instance;
    /**
     * Marked transient, so it is left out of the serialized form; it is assigned only in the
     * constructor.
     */
    private transient EditSessionProvider formControllerProvider;
    /**
     * Uuids of the form elements under evaluation, with the current one on top; nested evaluations
     * push and pop in matching pairs.
     */
    private Stack<String> uuidStack;

    /**
     * Synchronized so that concurrent first callers all receive the same instance.
     */
    public static synchronized ModelExpressionRuntime getInstance() {
        if (instance == null) {
            instance = new ModelExpressionRuntime();
        }
        return instance;
    }

    /**
     * Private, so instances come only from getInstance; the provider singleton is captured once,
     * here.
     */
    private ModelExpressionRuntime() {
        formControllerProvider = EditSessionProvider.getInstance();
        uuidStack = new Stack<>();
    }

    /**
     * Print output from expressions is discarded.
     */
    @Override
    public void print(String message) {
    }

    /**
     * STRING(value): strings are returned as they are, numbers and dates are converted with
     * toString, and any other type, such as a bool or a list, raises an EvaluationError.
     */
    private class ValueString implements nrx_Callable {

        @Override
        public ArrayList<String> getParameterNames() {
            ArrayList<String> args = new ArrayList<>();
            args.add("value");
            return args;
        }

        @SuppressWarnings("StringEquality")
        @Override
        public Value body(Runtime stack) throws Exception {
            Value val = stack.resolve("value");
            switch (val.valueType) {
                case String:
                    return val;

                case Number:
                case Date:
                    return StringValue.withValue(val.toString());
            }

            throw new EvaluationError("could not convert to String");
        }
    }

    /**
     * NUMBER(value): numbers are copied, bools map to 1 or 0, and strings and dates are parsed as
     * numbers; any other type raises an EvaluationError.
     */
    private class ValueNumber implements nrx_Callable {

        @Override
        public ArrayList<String> getParameterNames() {
            ArrayList<String> args = new ArrayList<>();
            args.add("value");
            return args;
        }

        @SuppressWarnings("StringEquality")
        @Override
        public Value body(Runtime stack) throws Exception {
            Value val = stack.resolve("value");
            switch (val.valueType) {
                case Number:
                    return new NumberValue(val.numberValue());

                case Date:
                case String:
                    String numberStr = val.stringValue();

                    // A null or empty string counts as zero rather than as an error.
                    if (numberStr == null || numberStr.isEmpty()) {
                        return new NumberValue(0.0);
                    }

                    // Normalizes the separators to the English form before parsing. For example,
                    // under a locale whose decimal separator is a comma, "1,5" becomes "1.5".
                    // Nothing changes when the locale already uses the English separator.
                    DecimalFormatSymbols localSymbols = DecimalFormatSymbols.getInstance(Locale.getDefault());
                    String localDecimalSeparator = String.valueOf(localSymbols.getDecimalSeparator());

                    DecimalFormatSymbols defaultSymbols = DecimalFormatSymbols.getInstance(Locale.ENGLISH);
                    String defaultDecimalSeparator = String.valueOf(defaultSymbols.getDecimalSeparator());

                    if (!localDecimalSeparator.equals(defaultDecimalSeparator)) {
                        if (numberStr.contains(localDecimalSeparator)) {
                            numberStr = numberStr.replace(localDecimalSeparator, defaultDecimalSeparator);
                        }

                        String groupingSeparator = String.valueOf(defaultSymbols.getGroupingSeparator());
                        if (numberStr.contains(groupingSeparator)) {
                            numberStr = numberStr.replace(groupingSeparator, defaultDecimalSeparator);
                        }
                    }

                    // The normalized text is evaluated as an expression through the shared
                    // runtime; a null result means the text was not numeric and becomes an
                    // EvaluationError.
                    Expression exp = new Expression(numberStr);
                    Double numberValue = exp.evaluateNumber(ModelExpressionRuntime.instance, null, null);
                    if (numberValue == null) {
                        throw new EvaluationError("could not convert to number");
                    }
                    return new NumberValue(numberValue);

                // Example: NUMBER(true) gives 1.0 and NUMBER(false) gives 0.0.
                case Bool:
                    if (val.boolValue()) {
                        return new NumberValue(1.0);
                    } else {
                        return new NumberValue(0.0);
                    }
            }

            // Lists, null values and other types end up here.
            throw new EvaluationError("could not convert to number");

        }
    }

    /**
     * SUM(list): adds up numberValue of each element, so an empty list gives 0. Any failure while
     * casting or converting is reported as a single EvaluationError.
     */
    private class ValueSum implements nrx_Callable {

        @Override
        public ArrayList<String> getParameterNames() {
            ArrayList<String> args = new ArrayList<>();
            args.add("value");
            return args;
        }

        @SuppressWarnings("StringEquality")
        @Override
        public Value body(Runtime stack) throws Exception {
            Value val = stack.resolve("value");

            // A value that is not a list is rejected before any summing begins.
            if (!val.valueType.equals(ValueType.List)) {
                throw new EvaluationError("ERROR: Not a list");
            }

            try {
                ListValue lv = (ListValue) val;

                double sum = 0;
                // The cast to ArrayList happens inside the try, so a failing cast is reported
                // through the same conversion error as a bad element.
                ArrayList<Value> sequence = (ArrayList<Value>) lv.sequence();
                for (Value v : sequence) {
                    sum += v.numberValue();
                }

                return new NumberValue(sum);

            } catch (Exception e) {
                throw new EvaluationError("could not convert list elements to numbers");
            }
        }
    }

    /**
     * CALCULATE(value): takes the string form of its argument as expression text and evaluates it
     * with this runtime, in the context of the uuid on top of the stack. A formula held in a field
     * can therefore refer to the same element context as the calling expression.
     */
    private class ValueCalculate implements nrx_Callable {
        @Override
        public ArrayList<String> getParameterNames() {
            ArrayList<String> args = new ArrayList<>();
            args.add("value");
            return args;
        }

        @SuppressWarnings("StringEquality")
        @Override
        public Value body(Runtime stack) throws Exception {
            Value val = stack.resolve("value");
            Value newValue;
            try {
                String expressionStr = val.stringValue();
                // Uses peek rather than pop, so the stack is unchanged and the outer evaluation
                // keeps its context.
                newValue = Interpreter.evaluateExpression(expressionStr, ModelExpressionRuntime.this, uuidStack.peek());

            } catch (Exception e) {
                // Logs the expression text with the exception and then rethrows it, so the caller
                // still sees the failure.
                EsqLog.logException("Expression calculation failed: " + val.stringValue(), e);
                throw e;
            }
            return newValue;
        }
    }

    /**
     * CONTAINS(value, regex): performs a plain substring test; the second argument is not compiled
     * as a pattern. An empty value or an empty search string raises an error rather than returning
     * false.
     */
    private class ValueContains implements nrx_Callable {
        @Override
        public ArrayList<String> getParameterNames() {
            ArrayList<String> args = new ArrayList<>();
            args.add("value");
            args.add("regex");
            return args;
        }

        @SuppressWarnings("StringEquality")
        @Override
        public Value body(Runtime stack) throws Exception {
            Value val = stack.resolve("value");
            String valueStr = val.stringValue();

            Value regex = stack.resolve("regex");
            String regexStr = regex.stringValue();

            if (valueStr == null || valueStr.isEmpty()) {
                throw new EvaluationError("Error: The given value is null");
            }
            if (regexStr == null || regexStr.isEmpty()) {
                throw new EvaluationError("Error: The given regex is null");
            }

            return new BoolValue(valueStr.contains(regexStr));
        }
    }

    /**
     * INDEXOF(value, regex): returns the position of the first literal occurrence, or -1 when
     * there is none. For example, "abcabc" with "ca" gives 2.
     */
    private class ValueIndexOf implements nrx_Callable {
        @Override
        public ArrayList<String> getParameterNames() {
            ArrayList<String> args = new ArrayList<>();
            args.add("value");
            args.add("regex");
            return args;
        }

        @SuppressWarnings("StringEquality")
        @Override
        public Value body(Runtime stack) throws Exception {
            Value val = stack.resolve("value");
            String valueStr = val.stringValue();

            Value regex = stack.resolve("regex");
            String regexStr = regex.stringValue();

            if (valueStr == null || valueStr.isEmpty()) {
                throw new EvaluationError("Error: The given value is null");
            }
            if (regexStr == null || regexStr.isEmpty()) {
                throw new EvaluationError("Error: The given regex is null");
            }

            int value = valueStr.indexOf(regexStr);
            return new NumberValue(value);
        }
    }

    /**
     * MATCHES(value, regex): compiles the regex and uses find, so a match anywhere in the value
     * counts. For example, "a1b" with "[0-9]" gives true. A malformed pattern makes
     * Pattern.compile throw.
     */
    private class ValueMatches implements nrx_Callable {
        @Override
        public ArrayList<String> getParameterNames() {
            ArrayList<String> args = new ArrayList<>();
            args.add("value");
            args.add("regex");
            return args;
        }

        @SuppressWarnings("StringEquality")
        @Override
        public Value body(Runtime stack) throws Exception {
            Value val = stack.resolve("value");
            String valueStr = val.stringValue();

            Value regex = stack.resolve("regex");
            String regexStr = regex.stringValue();

            if (valueStr == null || valueStr.isEmpty()) {
                throw new EvaluationError("Error: The given value is null");
            }
            if (regexStr == null || regexStr.isEmpty()) {
                throw new EvaluationError("Error: The given regex is null");
            }

            Pattern p = Pattern.compile(regexStr);
            Matcher matcher = p.matcher(valueStr);
            boolean result = matcher.find();

            return new BoolValue(result);
        }
    }

    /**
     * REPLACE(value, target, replacement): a target that starts with "[" is used as a regex with
     * replaceAll, and any other target is replaced literally. Because an empty replacement is
     * rejected, the result is never the value with the target simply deleted.
     */
    private class ValueReplace implements nrx_Callable {
        @Override
        public ArrayList<String> getParameterNames() {
            ArrayList<String> args = new ArrayList<>();
            args.add("value");
            args.add("target");
            args.add("replacement");
            return args;
        }

        @SuppressWarnings("StringEquality")
        @Override
        public Value body(Runtime stack) throws Exception {
            Value val = stack.resolve("value");
            String valueStr = val.stringValue();

            Value target = stack.resolve("target");
            String targetStr = target.stringValue();

            Value replacement = stack.resolve("replacement");
            String replacementStr = replacement.stringValue();

            if (valueStr == null || valueStr.isEmpty()) {
                throw new EvaluationError("Error: The given value is null");
            }
            // Besides null and empty targets, this also rejects any two-character target starting
            // with "[", for example "[x".
            if (targetStr == null || targetStr.isEmpty() || (targetStr.startsWith("[") && targetStr.length() == 2)) {
                throw new EvaluationError("Error: The given target is null");
            }
            if (replacementStr == null || replacementStr.isEmpty()) {
                throw new EvaluationError("Error: The given replacement is null");
            }

            // When a literal target does not occur in value, the result is an empty string, not
            // the unchanged value.
            if (targetStr.startsWith("[") || valueStr.contains(targetStr)) {
                String result;
                // targets starting with "[" are treated as regular expressions
                if (targetStr.startsWith("[")) {
                    // Example: "a1b2" with target "[0-9]" and replacement "#" gives "a#b#".
                    // Because replaceAll is used, "$" and "\" in the replacement keep their
                    // group-reference meaning.
                    result = valueStr.replaceAll(targetStr, replacementStr);
                } else {
                    // Example: "aXbX" with "X" and "-" gives "a-b-".
                    result = valueStr.replace(targetStr, replacementStr);
                }
                return new StringValue(result);
            } else {
               return new StringValue("");
            }
        }
    }

    /**
     * DATE(value): returns the string form of its argument as a StringValue, with no date parsing.
     */
    private class ValueDate implements nrx_Callable {
        @Override
        public ArrayList<String> getParameterNames() {
            ArrayList<String> args = new ArrayList<>();
            args.add("value");
            return args;
        }

        @SuppressWarnings("StringEquality")
        @Override
        public Value body(Runtime stack) throws Exception {
            Value value = stack.resolve("value");
            String valueStr = value.stringValue();
            return new StringValue(valueStr);
        }
    }

    /**
     * SPLIT(value, regex): splits with String.split, so the separator is a regex and trailing
     * empty parts are dropped. For example, "a,b,," with "," gives the list ["a", "b"].
     */
    private class ValueSplit implements nrx_Callable {
        @Override
        public ArrayList<String> getParameterNames() {
            ArrayList<String> args = new ArrayList<>();
            args.add("value");
            args.add("regex");
            return args;
        }

        @SuppressWarnings("StringEquality")
        @Override
        public Value body(Runtime stack) throws Exception {
            Value val = stack.resolve("value");
            String valueStr = val.stringValue();

            Value regex = stack.resolve("regex");
            String regexStr = regex.stringValue();

            if (valueStr == null || valueStr.isEmpty()) {
                throw new EvaluationError("Error: The given value is null");
            }
            if (regexStr == null || regexStr.isEmpty()) {
                throw new EvaluationError("Error: The given regex is null");
            }

            // The parts are wrapped one by one in StringValue, in order, to build the resulting
            // ListValue.
            String[] result = valueStr.split(regexStr);
            ArrayList<Value> resultList = new ArrayList<>(result.length);

            for (String str: result) {
                resultList.add(new StringValue(str));
            }

            return new ListValue(resultList);
        }
    }

    /**
     * SUBSTRING(value, beginIndex, length): takes length characters starting at beginIndex and
     * clamps the range to the string. Both numbers are read with Integer.parseInt on their string
     * form, so text that is not an integer throws NumberFormatException.
     */
    private class ValueSubstring implements nrx_Callable {
        @Override
        public ArrayList<String> getParameterNames() {
            ArrayList<String> args = new ArrayList<>();
            args.add("value");
            args.add("beginIndex");
            args.add("length");
            return args;
        }

        @SuppressWarnings("StringEquality")
        @Override
        public Value body(Runtime stack) throws Exception {
            Value val = stack.resolve("value");
            String valueStr = val.stringValue();

            Value begin = stack.resolve("beginIndex");
            int beginInd = Integer.parseInt(begin.stringValue());

            Value len = stack.resolve("length");
            int length = Integer.parseInt(len.stringValue());

            if (valueStr == null) {
                throw new EvaluationError("Error: The given value is null");
            }

            // A negative start is clamped to the first character.
            if (beginInd < 0) {
                beginInd = 0;
            }

            String result;
            // Traces on "abcdef": begin 2 and length 3 take the middle branch, since 5 < 6, giving
            // "cde". Begin 4 and length 5 reach 9, which is past the end, so the rest is returned:
            // "ef". Begin 6, or any length below 1, gives "".
            if (beginInd >= valueStr.length() || length < 1) {
                result = "";
            } else if (length < valueStr.length() && length+beginInd < valueStr.length()) {
                result = valueStr.substring(beginInd, length+beginInd);
            } else {
                result = valueStr.substring(beginInd);
            }

            return new StringValue(result);
        }
    }

    /**
     * ISSELECTED(field, attribute, arrayValue): casts the field to nrx_ChoiceField and the list
     * argument to ListValue, then delegates to isSelected with mode "single". Arguments of other
     * types cause a ClassCastException.
     */
    private static class ValueIsSelected implements nrx_Callable {
        @Override
        public ArrayList<String> getParameterNames() {
            ArrayList<String> args = new ArrayList<>();
            args.add("field");
            args.add("attribute");
            args.add("arrayValue");
            return args;
        }

        @SuppressWarnings("StringEquality")
        @Override
        public Value body(Runtime stack) throws Exception {
            Value val = stack.resolve("field");
            nrx_ChoiceField field = (nrx_ChoiceField) val;

            Value attr = stack.resolve("attribute");
            String attrStr = attr.stringValue();

            Value arrayVal = stack.resolve("arrayValue");
            ListValue listValues = (ListValue) arrayVal;

            boolean result = field.isSelected("single", attrStr, listValues.elements);
            return new BoolValue(result);
        }
    }

    /**
     * ISSELECTEDALL: takes the same arguments and casts as ISSELECTED, but passes mode "all" to
     * isSelected.
     */
    private static class ValueIsSelectedAll implements nrx_Callable {
        @Override
        public ArrayList<String> getParameterNames() {
            ArrayList<String> args = new ArrayList<>();
            args.add("field");
            args.add("attribute");
            args.add("arrayValue");
            return args;
        }

        @SuppressWarnings("StringEquality")
        @Override
        public Value body(Runtime stack) throws Exception {
            Value val = stack.resolve("field");
            nrx_ChoiceField field = (nrx_ChoiceField) val;

            Value attr = stack.resolve("attribute");
            String attrStr = attr.stringValue();

            Value arrayVal = stack.resolve("arrayValue");
            ListValue listValues = (ListValue) arrayVal;

            boolean result = field.isSelected("all", attrStr, listValues.elements);
            return new BoolValue(result);
        }
    }

    @Override
    public Value resolve(String symbol) {
        // The stack is peeked before the null check, so every call needs a uuid to have been
        // pushed, even for a function name or a null symbol.
        String uuid = uuidStack.peek();
        // The edit session is looked up on every call, but it is only used for "self".
        EditSession editSession = formControllerProvider.getEditSessionForFormElementUUID(uuid);

        // A null symbol yields an empty Value instead of an error.
        if (symbol == null) {
            return new Value();
        }

        @SuppressWarnings("StringEquality") String sym = symbol;
        // Matching is exact and case-sensitive, and each call creates a new callable instance.
        switch (sym) {
            case "STRING":
                return new CallableValue(new ValueString());
            case "NUMBER":
                return new CallableValue(new ValueNumber());
            case "CALCULATE":
                return new CallableValue(new ValueCalculate());
            case "DATE":
                return new CallableValue(new ValueDate());
            case "SUM":
                return new CallableValue(new ValueSum());
            case "MATCHES":
                return new CallableValue(new ValueMatches());
            case "SPLIT":
                return new CallableValue(new ValueSplit());
            case "CONTAINS":
                return new CallableValue(new ValueContains());
            case "INDEXOF":
                return new CallableValue(new ValueIndexOf());
            case "REPLACE":
                return new CallableValue(new ValueReplace());
            case "SUBSTRING":
                return new CallableValue(new ValueSubstring());
            case "ISSELECTED":
                return new CallableValue(new ValueIsSelected());
            case "ISSELECTEDALL":
                return new CallableValue(new ValueIsSelectedAll());
            // "self" refers to the form element whose uuid is currently on top of the stack
            case "self":
                // Returns the value of the element whose uuid is on top of the stack.
                return editSession.getFormElementWithUUID(uuid).getNrxValue();
            default:
                // Unknown symbols resolve to an empty Value instead of raising an error.
                return new Value();
        }
    }

    @Override
    public void setUuid(String uuid) {
        // Each push must be matched by a resetUuid call, or later evaluations would run against
        // the wrong element.
        uuidStack.push(uuid);
    }

    @Override
    public void resetUuid() {
        // Popping an empty stack is skipped rather than allowed to throw.
        if (!uuidStack.isEmpty()) {
            uuidStack.pop();
        }
    }

    /**
     * Resolves a reference path. The first name is searched relative to the current element with
     * the last flag false; each later name is searched under every earlier match with the flag
     * true, and the hits are flattened. For example, a path a.b where a matches two sections that
     * each contain one b yields both b elements.
     */
    @Override
    public Value lookup(LookupDescription description) {
        // When the stack is empty, the search runs with an empty uuid.
        String sid = "";
        if (!uuidStack.isEmpty()) {
            sid = uuidStack.peek();
        }

        if (description != null && description.getElements() != null) {
            EditSession editSession = formControllerProvider.getEditSessionForFormElementUUID(sid);
            Element firstEl = description.getElements().get(0);

            List<FormElement> results = editSession.findFormElementByRefName(firstEl.name,
                    firstEl.type.equals(Element.ElementType.Single), sid, false);

            // Each step replaces the result list entirely, so a match that has no children under
            // the next name drops out of the result.
            if (description.getElements().size() > 1) {
                ArrayList<Element> elements = description.getElements();
                for (int i = 1; i < elements.size(); i++) {
                    Element actEl = elements.get(i);
                    List<FormElement> newResults = new ArrayList<>();
                    for (FormElement el : results) {
                        List<FormElement> found = editSession.findFormElementByRefName(actEl.name,
                                actEl.type.equals(Element.ElementType.Single), el.getUuid(),
                                true);
                        newResults.addAll(found);
                    }

                    results = newResults;
                }
            }
            // Only the first path element's Single or Multi type decides the shape of the result,
            // even for longer paths.
            return transformToValueList(results, firstEl);
        } else {
            return new NullValue();
        }
    }

    /**
     * Transforms a list of FormElements to a wrapped List of FormElementValues.
     * Transformation depends on the given {@link Element}. If the {@link Element.ElementType} of the Element
     * is {@link Element.ElementType#Multi}, then the result will be a {@link ListValue}. If the type is
     * {@link Element.ElementType#Single}, then the result will be a single {@link FormElementValue}.
     *
     * @param elements the elements to transform to FormElementValues
     * @param firstEl the element with properties to check the transformation should be done of
     * @return a FormElementValue, a ListValue or a NullValue
     */
    private Value transformToValueList(List<FormElement> elements, Element firstEl) {
        // The size hint is computed before the empty check; an empty match list gives NullValue.
        ArrayList<Value> values = new ArrayList<>(elements.size());
        if (elements.isEmpty()) {
            return new NullValue();
        }

        // Each element is wrapped in the value class for its concrete field type. An element of
        // any other type gets a plain FormElementValue, and a null element leaves the value null.
        for (FormElement element : elements) {
            FormElementValue value = null;
            if (element instanceof CheckBoxField) {
                value = new CheckBoxFieldValue((CheckBoxField) element);
            } else if (element instanceof TextField) {
                value = new TextFieldValue((TextField) element);
            } else if (element instanceof NoteField) {
                value = new NoteFieldValue((NoteField) element);
            } else if (element instanceof NumberField) {
                value = new NumberFieldValue((NumberField) element);
            } else if (element instanceof ChoiceField) {
                value = new nrx_ChoiceField((ChoiceField) element);
            } else if (element instanceof DateField) {
                value = new DateFieldValue((DateField) element);
            } else if (element instanceof ImageField) {
                value = new ImageFieldValue((ImageField) element);
            } else if (element instanceof Section) {
                value = new SectionValue((Section) element);
            } else if (element instanceof Sheet) {
                value = new SheetValue((Sheet) element);
            } else if(element != null) {
                value = new FormElementValue(element);
            }

            // For Single, the value of the first element is returned at once, and any further
            // matches are ignored.
            if (firstEl.type.equals(Element.ElementType.Single)) {
                return value;
            } else {
                values.add(value);
            }
        }

        // Multi wraps all the values in a ListValue, and any other element type gives NullValue.
        return firstEl.type.equals(Element.ElementType.Multi) ? new ListValue(values) : new NullValue();
    }
}
