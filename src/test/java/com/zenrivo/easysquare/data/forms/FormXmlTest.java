/*
 * Round-trips the stub server's form XML through the app's serializer. Each form is read and
 * prepared, written out, read and prepared again, and its second write must equal the first.
 * readForm is public and static, and the edit-session tests use it to load fresh forms.
 */
package com.zenrivo.easysquare.data.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenrivo.easysquare.EasysquareApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.io.StringWriter;

/**
 * The stub server's forms, read by the app's serializer and written back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = EasysquareApplication.class)
public class FormXmlTest {

    /**
     * Loads the form from the classpath, closes the stream, and calls prepareData before
     * returning, so every caller gets a prepared form.
     */
    public static Form readForm(String name) throws Exception {
        try (InputStream in = FormXmlTest.class.getResourceAsStream("/stubserver/forms/" + name + ".xml")) {
            Form form = EasysquareApplication.getSerializer().read(Form.class, in);
            form.prepareData();
            return form;
        }
    }

    static String write(Form form) throws Exception {
        StringWriter out = new StringWriter();
        EasysquareApplication.getSerializer().write(form, out);
        return out.toString();
    }

    @Test
    public void everyStubFormReadsAndWritesBackUnchanged() throws Exception {
        for (String name : new String[]{"order", "report", "letter", "news", "welcome"}) {
            Form form = readForm(name);
            String xml = write(form);
            Form again = EasysquareApplication.getSerializer().read(Form.class, xml);
            again.prepareData();
            // The second write is compared with the first rather than with the source file, so
            // formatting differences between the source and the serializer's output do not fail
            // the test. The form name is the failure message.
            assertEquals(name, xml, write(again));
            assertEquals(name, form.getId(), again.getId());
            // Requiring at least one section catches a read that returns an empty sheet.
            assertTrue(name, !again.getSheet().getSections().isEmpty());
        }
    }
}
