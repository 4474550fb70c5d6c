/*
 * Evaluates an expression string through the native Interpreter as a string, boolean or number and
 * caches the results. The three caches are static, so every Expression shares them, and each is
 * keyed by the source text joined to the element uid; setDirty on any instance clears them all.
 * Each evaluate method checks its cache first, falls back to the given default when the source is
 * null or evaluation fails, and stores what it returns.
 */
package com.zenrivo.easysquare.editsession;

import com.zenrivo.easysquare.util.esqlog.EsqLog;
import com.zenrivo.jni.nrexpressionlib.EvaluationError;
import com.zenrivo.jni.nrexpressionlib.Interpreter;
import com.zenrivo.jni.nrexpressionlib.RuntimeDelegate;
import com.zenrivo.jni.nrexpressionlib.value.Value;

import java.util.HashMap;

public class Expression
{
    private String expressionSource;

    /**
     * Key example: source "a>1" with elementUID "u7" is stored under "a>1u7". A null value means
     * evaluation is under way or produced nothing, and lookups then return the caller's default.
     */
    private static HashMap<String, String> stringArray = new HashMap<>();
    private static HashMap<String, Boolean> boolArray = new HashMap<>();
    private static HashMap<String, Double> numberArray = new HashMap<>();

    public Expression(String expressionSource)
    {
        this.expressionSource = expressionSource;
    }

    public String getExpressionSource()
    {
        return this.expressionSource;
    }

    public String evaluateString(RuntimeDelegate runtimeDelegate, String defaultValue, String elementUID)
    {
        // A key that is present with a null value returns the caller's current default, so a
        // nested evaluation of the same source and element during evaluation does not recurse.
        if (stringArray.containsKey(this.expressionSource + elementUID))
        {
            return stringArray.get(this.expressionSource + elementUID) != null ? stringArray.get(this.expressionSource + elementUID) : defaultValue;
        }

        String returnValue = defaultValue;
        if (this.expressionSource != null)
        {
            // cache default value
            stringArray.put(this.expressionSource + elementUID, null);

            Value value = null;
            try
            {
                value = Interpreter.evaluateExpression(this.expressionSource, runtimeDelegate, elementUID);
            }
            catch (Exception e)
            {
                EsqLog.logException("Expression calculation failed (String): " + this.expressionSource, e);
            }
            if (value != null)
            {
                try
                {
                    // On EvaluationError returnValue keeps the default, and the finally block
                    // caches that default as the result.
                    returnValue = value.stringValue();
                }
                catch (EvaluationError ignored)
                {
                }
                finally
                {
                    stringArray.put(this.expressionSource + elementUID, returnValue);
                }
            }
        }

        return returnValue;
    }

    public boolean evaluateBoolean(RuntimeDelegate runtimeDelegate, Boolean defaultValue, String elementUID)
    {
        if (boolArray.containsKey(this.expressionSource + elementUID))
        {
            // A null cached entry together with a null default resolves to false.
            return boolArray.get(this.expressionSource + elementUID) != null ? boolArray.get(this.expressionSource + elementUID) : (defaultValue == null ? false : defaultValue);
        }

        boolean returnValue = defaultValue != null ? defaultValue : false;
        if (this.expressionSource != null)
        {
            // cache default value
            boolArray.put(this.expressionSource + elementUID, null);

            Value value = null;
            try
            {
                value = Interpreter.evaluateExpression(this.expressionSource, runtimeDelegate, elementUID);
            }
            catch (Exception e)
            {
                EsqLog.logException("Expression calculation failed (Boolean): " + this.expressionSource, e);
            }
            if (value != null)
            {
                try
                {
                    returnValue = value.boolValue();
                }
                catch (EvaluationError ignored)
                {
                    // A failed conversion falls back to the default, or to false when the default
                    // is null, and that fallback is then cached.
                    returnValue = defaultValue != null && defaultValue ? true : false;
                }
                finally
                {
                    boolArray.put(this.expressionSource + elementUID, returnValue);
                }
            }
        }

        return returnValue;
    }

    public Double evaluateNumber(RuntimeDelegate runtimeDelegate, Double defaultValue, String elementUID)
    {
        if (numberArray.containsKey(this.expressionSource + elementUID))
        {
            return numberArray.get(this.expressionSource + elementUID) != null ? numberArray.get(this.expressionSource + elementUID) : defaultValue;
        }

        Double returnValue = defaultValue;
        if (this.expressionSource != null)
        {
            // cache default value
            numberArray.put(this.expressionSource + elementUID, null);

            Value value = null;
            try
            {
                value = Interpreter.evaluateExpression(this.expressionSource, runtimeDelegate, elementUID);
            }
            catch (Exception e)
            {
                EsqLog.logException("Expression calculation failed (Number): " + this.expressionSource, e);
            }

            if (value != null)
            {
                try
                {
                    returnValue = value.numberValue();
                }
                catch (EvaluationError ignored)
                {
                }
                finally
                {
                    numberArray.put(this.expressionSource + elementUID, returnValue);
                }
            }
        }

        return returnValue;
    }

    /**
     * Clears the shared caches of all expressions, not only this one; passing false does nothing.
     */
    public void setDirty(boolean isDirty)
    {
        if (isDirty && (!numberArray.isEmpty() || !stringArray.isEmpty() || !boolArray.isEmpty()))
        {
            numberArray.clear();
            stringArray.clear();
            boolArray.clear();
        }
    }
}
