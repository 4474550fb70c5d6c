/*
 * Holds a signature as an image field, with the signer's name, a date string and optional
 * coordinates. setSignatureImageWithUserNameDateAndLocation replaces the stored images with the
 * one signature and sets this metadata; the copy constructor uses it with the prototype's last
 * image. Edit-script updates take the date from the first image and the name and location from the
 * edit, and clear all four when no image remains. Getters turn a missing coordinate into
 * Float.MIN_VALUE, which hasLocation treats as absent.
 */
package com.zenrivo.easysquare.data.forms;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.data.Image;
import com.zenrivo.easysquare.data.actions.SummaryActionType;
import com.zenrivo.easysquare.data.editscript.Edit;
import com.zenrivo.easysquare.data.editscript.EditChangeFieldContent;

import org.simpleframework.xml.Attribute;

public class SignatureField extends ImageField
{
    @Attribute(name = "date", required = false)
    private String dateString;

    @Attribute(name = "lon", required = false)
    private Float longitude;

    @Attribute(name = "lat", required = false)
    private Float latitude;

    @Attribute(name = "userName", required = false)
    private String username;

    /**
     * A primitive, so an absent attribute means no location is requested.
     */
    @Attribute(name = "locate", required = false)
    private boolean shouldLocate;

    @Attribute(name = "autolock", required = false)
    private Boolean autolock;

    @Attribute(name = "summary", required = false)
    private SummaryActionType.SummaryActionConfigurationOption summaryConfiguration;

    public SignatureField()
    {
        type = "sigf";
    }

    /**
     * The prototype must be a SignatureField. The last image of the prototype is reused; when the
     * prototype has none, null keeps whatever images super and prepareData left, while name, date
     * and location are still copied.
     */
    public SignatureField(BaseElement prototype)
    {
        super(prototype);
        SignatureField sigField = (SignatureField) prototype;
        summaryConfiguration = sigField.summaryConfiguration;
        shouldLocate = sigField.shouldLocate;
        autolock = sigField.autolock;
        type = "sigf";
        prepareData();

        setSignatureImageWithUserNameDateAndLocation(!sigField.getImages().isEmpty()?sigField.getImages().get(sigField.getImages().size()-1):null, sigField.username, sigField.dateString, sigField.latitude, sigField.longitude);
    }

    public void setSignatureImageWithUserNameDateAndLocation(Image image, String userName, String dateString, Float latitude, Float longitude)
    {
        username = userName;

        // A null image leaves the current images untouched, but the name, date and location are
        // still overwritten.
        if (image != null) {
            getImages().clear();
            addResource(image);
        }
        this.latitude = latitude;
        this.longitude = longitude;
        this.dateString = dateString;
    }

    public String getTimeStamp()
    {
        return dateString==null?"": dateString;
    }

    public Float getLatitude() {
        // Float.MIN_VALUE is the smallest positive float and serves only as the no-value marker
        // here.
        return latitude!=null?latitude:Float.MIN_VALUE;
    }

    public Float getLongitude() {
        return longitude!=null?longitude : Float.MIN_VALUE;
    }

    public boolean hasLocation(){
        // One side is a primitive, so the boxed values are unboxed and compared as numbers; both
        // coordinates must be present.
        return getLongitude() != Float.MIN_VALUE && getLatitude() != Float.MIN_VALUE;
    }

    public String getUsername()
    {
        return username==null?"": username;
    }

    public SummaryActionType.SummaryActionConfigurationOption getSummaryConfiguration() {
        return summaryConfiguration==null?SummaryActionType.SummaryActionConfigurationOption.SHORT:summaryConfiguration;
    }

    public boolean isShouldLocate() {
        return shouldLocate;
    }

    @Override
    public void setValueFromEditScript(Edit editScript, EditChangeFieldContent editScriptChange)
    {
        super.setValueFromEditScript(editScript, editScriptChange);
        if(!getImages().isEmpty())
        {
            dateString = getImages().get(0).getTimestamp();
            // An exact 0 from the edit script is stored as null, so hasLocation then reports no
            // location.
            longitude = editScript.getLongitude().doubleValue()==0? null : Float.valueOf(editScript.getLongitude().floatValue());
            latitude = editScript.getLatitude().doubleValue()==0? null : Float.valueOf(editScript.getLatitude().floatValue());
            // An empty name becomes null, which getUsername returns as "".
            username = editScript.getUserName().isEmpty() ? null : editScript.getUserName();
        }
        else
        {
            dateString = null;
            longitude = null;
            latitude = null;
            username = null;
        }
    }

    @Override
    public String getEditScriptIdentifier() {
        return "OPSignatureField";
    }

    @Override
    public boolean isAutoLock() {
        return autolock!=null?autolock:false;
    }

    @Override
    public String getFieldIcon() {
        // The location icon appears only when locating was requested and both coordinates are
        // present.
        return isShouldLocate() && hasLocation() ? "location" : "";
    }

    @Override
    public int getLayoutID() {
        return R.layout.viewgroup_formelement_signaturefield;
    }
}
