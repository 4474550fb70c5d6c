/*
 * Keeps a form field's date or time as an ISO string in the XML text, with optional default,
 * picker mode, minute resolution, preselect-today flag and an expression. getDate(String) is the
 * read path: it may fill in the current time, then lets the expression, if any, overwrite the
 * stored value. Stored strings are parsed as instants and shown in the system time zone. A field
 * with an expression is not editable and counts as filled out only while the expression yields
 * null.
 */
package com.zenrivo.easysquare.data.forms;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.data.editscript.Edit;
import com.zenrivo.easysquare.data.editscript.EditChangeFieldContent;
import com.zenrivo.easysquare.data.nrx_value.DateFieldValue;
import com.zenrivo.easysquare.editsession.Expression;
import com.zenrivo.easysquare.util.formatter.EasysquareDateFormatter;
import com.zenrivo.jni.nrexpressionlib.value.Value;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Text;
import org.threeten.bp.Instant;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeParseException;
import org.threeten.bp.temporal.ChronoUnit;

import timber.log.Timber;

public class DateField extends Field {

	/** DatePicker type constants **/
	@Retention(RetentionPolicy.SOURCE)
	public @interface DatePickerMode {}
	/**
	 * Accepted values of the contenttype attribute; getPickerMode falls back to DATETIME.
	 */
	@DatePickerMode
	static public final String DATE = "date";
	@DatePickerMode
	static public final String TIME = "time";
	@DatePickerMode
	static public final String DATETIME = "datetime";

	/** Rounding time values in time picker - 1,5,10,15,20,30 minutes **/
	@Retention(RetentionPolicy.SOURCE)
	private @interface MinuteResolution {}

	@Attribute( name = "preSelectToday", required = false)
	private Boolean preSelectToday;

	@Attribute( name = "defaultValue", required = false)
	private String defaultValue;

	@Attribute( name = "contenttype", required = false)
	private String pickerMode;

	/**
	 * Only 1, 5, 10, 15, 20 or 30 are honoured by getMinuteResolution.
	 */
	@Attribute( name = "minuteResolution", required = false)
	private Integer minuteResolution;

	@Attribute( name = "date.expression", required = false)
	private Expression dateExp;

	@Text( required = false)
	private String date;

	/**
	 * When set, today's date is not preselected.
	 */
	public transient boolean fromPicker  = false;


	public DateField() {
		super();
		type = "df";
		// The call runs getDate once, so the preselect and expression rules apply at construction;
		// the result is discarded.
		getLocaleDateTime();
	}

	public DateField(BaseElement element) {
		super(element);
		DateField copyElement = (DateField) element;

		preSelectToday = copyElement.preSelectToday;
		defaultValue = copyElement.defaultValue;
		pickerMode = copyElement.pickerMode;
		minuteResolution = copyElement.minuteResolution;
		type = "df";

		// The expression is rebuilt from its source text rather than shared.
		if (copyElement.dateExp != null) {
			dateExp = new Expression(copyElement.dateExp.getExpressionSource());
		} else {
			dateExp = null;
		}

		// As in the other field types, a source under a parent section marked as a copy passes on
		// its default instead of its date.
		if (copyElement.date != null) {
			if (copyElement.getParent() == null || !copyElement.getParentSection().isCopy()) {
				date = copyElement.date;
			} else {
				date = copyElement.defaultValue;
			}
		} else {
			date = copyElement.defaultValue;
		}
	}

	private String getDate(String argDate) {
		// Today is filled in only when the flag is true, the value did not come from the picker,
		// the field is editable and not auto-locked, and no date is stored.
		if (preSelectToday != null && preSelectToday && !fromPicker && this.isEditable() && !isAutoLock() && argDate == null) {
			setPreSelectTodayDate();
		}

		if (dateExp != null) {
			// The expression result replaces the stored date on every read.
			date = dateExp.evaluateString(expressionRuntime, argDate, getUuid());
		}

		return date == null ? "" : date;
	}

	public String getDate() {
		return getDate(date);
	}

	public void setDate(String date) {
		this.date = date;
	}

	public boolean isPreSelectTodaySet() {
		return (preSelectToday != null);
	}

	public void setPreSelectTodayDate() {
		// Takes the current local time, then rounds only when the minuteResolution attribute is
		// present.
		LocalDateTime now = Instant.now().atZone(ZoneId.systemDefault()).toLocalDateTime();
		date = EasysquareDateFormatter.convertDateTimeToISOString(now.getYear(), now.getMonthValue(),
						now.getDayOfMonth(), now.getHour(), now.getMinute(), now.getSecond());

		if (minuteResolution != null) {
			setUpRoundedDateWithMinutesResolution();
		}
	}

	public String getDefaultValue() {
		return (defaultValue == null) ? "" : defaultValue;
	}

	@DatePickerMode
	public String getPickerMode() {
		if (pickerMode != null) {
			switch (pickerMode) {
				case DATE:
					return DATE;
				case TIME:
					return TIME;
				case DATETIME:
					return DATETIME;
				default:
					break;
			}
		}
		return DATETIME;
	}

	@Override
	public String getFieldIcon() {
		return getPickerMode().equals(TIME) ? "clock" : "calendar";
	}

	public LocalDateTime getLocaleDateTime() {
		// Both steps call getDate, so an expression is evaluated twice; an unparsable string is
		// logged and gives null.
		if (EasysquareDateFormatter.isEmptyDateString(getDate())) {
			return null;
		}

		try {
			return Instant.parse(getDate()).atZone(ZoneId.systemDefault()).toLocalDateTime();
		} catch (DateTimeParseException e) {
			Timber.e(e, "DateTime could not be parsed");
			return null;
		}
	}

	@MinuteResolution
	public int getMinuteResolution() {
		// Any other value, such as 7, falls back to 1.
		if (minuteResolution != null) {
			switch (minuteResolution) {
				case 1:
				case 5:
				case 10:
				case 15:
				case 20:
				case 30:
					return minuteResolution;
			}
		}

		return 1; // 1 standard bei 1 Minute Rundung
	}

	public LocalDateTime getRoundedDefaultDate() {
		if (!EasysquareDateFormatter.isEmptyDateString(defaultValue)) {
			// A parse failure here is not caught.
			return Instant.parse(defaultValue).atZone(ZoneId.systemDefault()).toLocalDateTime();
		}

		// Hier wird die aktuelle Systemzeit entsprechend auf Minutenwerte gerundet
		ZonedDateTime roundedDate = ZonedDateTime.now(ZoneId.systemDefault());
		long roundTo = getMinuteResolution() * 60;
		long unixTime = roundedDate.toEpochSecond();
		// Integer division floors to the resolution: with 15 minutes, roundTo is 900, so epoch
		// second 1000 becomes 900.
		long unixRound = unixTime / roundTo;
		unixRound = unixRound * roundTo;
		return Instant.ofEpochSecond(unixRound).atZone(ZoneId.systemDefault()).toLocalDateTime();
	}

	@Override
	public String getEditScriptIdentifier() {
		return "OPDateField";
	}

	@Override
    public boolean isFilledOut() {
		if (!EasysquareDateFormatter.areBothDatesEmptyOrEqual(getDefaultValue(), getDate())) {
			// A date differing from the default counts unless an expression exists and yields a
			// non-null value.
			if (dateExp == null || dateExp.evaluateString(expressionRuntime, null, getUuid()) == null) {
				return true;
			}
		}

		return false;
    }

	@Override
	public boolean isEditable() {
		return super.isEditable() && dateExp == null;
	}

	@Override
	public Value getNrxValue() {
		return new DateFieldValue(this);
	}

	@Override
	public int getLayoutID() {
		return R.layout.viewgroup_formelement_datefield;
	}

	@Override
	public boolean hasExpression() {
		return dateExp != null || super.hasExpression();
	}

	@Override
	public void setDirty() {
		super.setDirty();
		if (dateExp != null) {
			dateExp.setDirty(true);
		}
	}

	@Override
	public void calculateAllExpressions() {
		super.calculateAllExpressions();
		// Reading through getDate re-evaluates the expression and stores its result in date.
		getLocaleDateTime();
	}

	@Override
	public void reset() {
		super.reset();
		if (dateExp != null) {
			// Passing null lets the preselect rule run and hands the expression a null argument.
			date = getDate(null);
		} else {
			date = defaultValue;
		}
	}

	@Override
	public void setValueFromEditScript(Edit edit, EditChangeFieldContent changeFieldContent) {
		this.setDate(changeFieldContent.getStringNewValue());
	}

	@Override
	public boolean isSupportedByEditScript() {
		return true;
	}

	public void setUpRoundedDateWithMinutesResolution() {
		LocalDateTime dateFromString = EasysquareDateFormatter.getDateFromString(date);

		if (dateFromString != null) {
			int minute = dateFromString.getMinute();
			int minSel = getMinuteResolution();
			// Seconds are dropped, the minute is rounded down when the remainder is below 8 and up
			// otherwise, then one full step is added. Example at 15 minutes: :37 has remainder 7,
			// so 30 plus 15 gives :45; :39 has remainder 9, so 45 plus 15 gives the next hour's
			// :00.
			int rest = minute % minSel;

			if (rest < 8) {
				rest = -rest;
				dateFromString = dateFromString.truncatedTo(ChronoUnit.MINUTES).plusMinutes(rest);
			} else {
				rest = minSel - rest;
				dateFromString = dateFromString.truncatedTo(ChronoUnit.MINUTES).plusMinutes(rest);
			}

			dateFromString = dateFromString.plusMinutes(minSel);

			// An unparsable date leaves the field unchanged.
			date = EasysquareDateFormatter.convertDateTimeToISOString(dateFromString.getYear(), dateFromString.getMonthValue(),
					dateFromString.getDayOfMonth(), dateFromString.getHour(), dateFromString.getMinute(), dateFromString.getSecond());
		}

	}

}
