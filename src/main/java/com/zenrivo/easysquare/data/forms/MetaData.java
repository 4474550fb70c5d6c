/*
 * Resolves metadata entries by key for one element. If a companion "key.expression" entry exists,
 * the value is computed by the expression interpreter against the runtime and the element's uuid;
 * otherwise the stored text is wrapped as a string value. The map is kept as passed in, not
 * copied, so later changes to it show up in lookups.
 */
package com.zenrivo.easysquare.data.forms;

import com.zenrivo.easysquare.editsession.ModelExpressionRuntime;
import com.zenrivo.easysquare.util.esqlog.EsqLog;
import com.zenrivo.jni.nrexpressionlib.Interpreter;
import com.zenrivo.jni.nrexpressionlib.value.StringValue;
import com.zenrivo.jni.nrexpressionlib.value.Value;

import java.util.HashMap;

public class MetaData {
    private final HashMap<String, String> metaData;
    private final String uuid;
    private final transient ModelExpressionRuntime expressionRuntime;

    public MetaData(ModelExpressionRuntime expressionRuntime, String uuid, HashMap<String,String> metaDataSources) {
        this.metaData = metaDataSources;
        this.uuid = uuid;
        this.expressionRuntime = expressionRuntime;
    }

    public HashMap<String, String> getMetaDataSources() {
        return metaData;
    }

    public Value getMetaDataEntry(String key) {
        // An expression entry takes precedence over a plain entry with the same key; if evaluation
        // fails, the error is logged and null is returned.
        if(metaData.containsKey(key + ".expression")) {
            String expression = metaData.get(key + ".expression");
            try {
                return Interpreter.evaluateExpression(expression, expressionRuntime, this.uuid);
            } catch (Exception  e) {
                EsqLog.logException("Expression calculation failed (Meta): " + expression, e);
                return null;
            }
        }
        // A key with neither form yields an empty string value rather than null.
        return StringValue.withValue(metaData.getOrDefault(key, ""));

    }

}
