package com.zenrivo.easysquare.data.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.test.core.app.ApplicationProvider;

import com.zenrivo.easysquare.EasysquareApplication;
import com.zenrivo.easysquare.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrandSettingsTest {

    @Test
    public void brandParametersAreReadFromTheServerAnswer() throws Exception {
        String xml = "<asx:abap xmlns:asx=\"http://www.sap.com/abapxml\"><asx:values><CONFIGURATION>"
                + "<REGISTRATIONMETHOD>onDemand</REGISTRATIONMETHOD>"
                + "<ALLOWACCOUNTDELETION>false</ALLOWACCOUNTDELETION>"
                + "</CONFIGURATION></asx:values></asx:abap>";

        BrandSettings settings = EasysquareApplication.getSerializer().read(BrandSettings.class, xml);

        assertEquals(BrandSettings.RegistrationMethods.onDemand, settings.getRegMethod());
        assertFalse(settings.isAllowDeleteAccount());
        assertTrue(settings.isPhoneNumberEditable());
        assertEquals("easysquare", ApplicationProvider.getApplicationContext().getString(R.string.app_name));
    }
}
