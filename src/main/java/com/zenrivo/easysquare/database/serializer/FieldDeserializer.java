/*
 * Rebuilds a stored form field as the Field subclass that its type code names, so a list of mixed
 * fields comes back with the real classes. The code is read from the JSON object's type member and
 * looked up in a fixed table, and the whole object is then handed to Gson as that concrete class.
 * An unknown or missing code ends the parse with a JsonParseException.
 */
package com.zenrivo.easysquare.database.serializer;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.zenrivo.easysquare.data.forms.AttachmentField;
import com.zenrivo.easysquare.data.forms.AudioField;
import com.zenrivo.easysquare.data.forms.ButtonField;
import com.zenrivo.easysquare.data.forms.CheckBoxField;
import com.zenrivo.easysquare.data.forms.ChoiceField;
import com.zenrivo.easysquare.data.forms.ContactField;
import com.zenrivo.easysquare.data.forms.DateField;
import com.zenrivo.easysquare.data.forms.Field;
import com.zenrivo.easysquare.data.forms.GalleryField;
import com.zenrivo.easysquare.data.forms.ImageField;
import com.zenrivo.easysquare.data.forms.NoteField;
import com.zenrivo.easysquare.data.forms.NumberField;
import com.zenrivo.easysquare.data.forms.PDFField;
import com.zenrivo.easysquare.data.forms.ProgressField;
import com.zenrivo.easysquare.data.forms.Section;
import com.zenrivo.easysquare.data.forms.SeparatorField;
import com.zenrivo.easysquare.data.forms.Sheet;
import com.zenrivo.easysquare.data.forms.SignatureField;
import com.zenrivo.easysquare.data.forms.TextField;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Creates the Field subclass that the stored type code names (FieldSerializer writes it).
 */
public class FieldDeserializer implements JsonDeserializer<Field> {

    /**
     * Keys are exact, case-sensitive and must stay unique. "s" is Section and "sh" is Sheet, so a
     * typo in either loads the wrong class or fails. Adding a Field subclass needs a matching
     * entry here.
     */
    private static final Map<String, Class<? extends Field>> TYPES = new HashMap<>();

    static {
        TYPES.put("tf", TextField.class);
        TYPES.put("pf", PDFField.class);
        TYPES.put("sf", SeparatorField.class);
        TYPES.put("gf", GalleryField.class);
        TYPES.put("ctf", ContactField.class);
        TYPES.put("bf", ButtonField.class);
        TYPES.put("df", DateField.class);
        TYPES.put("sh", Sheet.class);
        TYPES.put("cbf", CheckBoxField.class);
        TYPES.put("sigf", SignatureField.class);
        TYPES.put("nrf", NumberField.class);
        TYPES.put("atf", AttachmentField.class);
        TYPES.put("if", ImageField.class);
        TYPES.put("cf", ChoiceField.class);
        TYPES.put("s", Section.class);
        TYPES.put("af", AudioField.class);
        TYPES.put("nf", NoteField.class);
        TYPES.put("pgf", ProgressField.class);
    }

    @Override
    public Field deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // getAsJsonObject throws if the stored element is not a JSON object, so only objects reach
        // the lookup.
        JsonElement type = json.getAsJsonObject().get("type");
        Class<? extends Field> clazz = type != null ? TYPES.get(type.getAsString()) : null;
        if (clazz == null) {
            throw new JsonParseException("Unknown field type: " + type);
        }
        // For {"type":"df",...} this builds a DateField from that same object, including the
        // members that DateField adds.
        return context.deserialize(json, clazz);
    }
}
