package com.zenrivo.easysquare.util.formatter;

import android.content.Context;

import com.zenrivo.easysquare.R;

import org.threeten.bp.Instant;
import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneId;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.DateTimeParseException;
import org.threeten.bp.temporal.ChronoUnit;

import timber.log.Timber;

/**
 * Dates as the app stores and sends them: ISO-8601 instants in UTC to the second, e.g.
 * "2024-05-17T08:30:00Z", read back into the device's local time. Birth dates go to the server as
 * "yyyy-MM-dd" and are shown as "dd.MM.yyyy" (string date_format_date).
 */
public class EasysquareDateFormatter {

    private static final DateTimeFormatter SERVER_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter PRETTY_DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    private final Context context;

    public EasysquareDateFormatter(Context context) {
        this.context = context;
    }

    public static String getUtcTimestamp() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    public static String getTimeStamp() {
        return getUtcTimestamp();
    }

    /**
     * The local date and time given (month 1-12) as a UTC instant.
     */
    public static String convertDateTimeToISOString(int year, int month, int day, int hour, int minute, int second) {
        return LocalDateTime.of(year, month, day, hour, minute, second)
                .atZone(ZoneId.systemDefault()).toInstant().toString();
    }

    /**
     * An instant in local time, or null when the text is empty or no instant.
     */
    public static LocalDateTime getDateFromString(String date) {
        if (isEmptyDateString(date)) {
            return null;
        }
        try {
            return Instant.parse(date.trim()).atZone(ZoneId.systemDefault()).toLocalDateTime();
        } catch (DateTimeParseException e) {
            Timber.e(e, "Date could not be parsed: %s", date);
            return null;
        }
    }

    public static LocalDateTime getLocalDateTimeFromIsoString(String date) {
        return getDateFromString(date);
    }

    public static boolean isEmptyDateString(String date) {
        return date == null || date.trim().isEmpty();
    }

    public static boolean areBothDatesEmptyOrEqual(String date1, String date2) {
        if (isEmptyDateString(date1) || isEmptyDateString(date2)) {
            return isEmptyDateString(date1) && isEmptyDateString(date2);
        }
        return date1.trim().equals(date2.trim());
    }

    public static String getFormattedString(LocalDateTime dateTime, String pattern) {
        return DateTimeFormatter.ofPattern(pattern).format(dateTime);
    }

    /**
     * A server birth date ("yyyy-MM-dd") as shown to the user; other text stays as it is.
     */
    public static String getPrettyDateStringFromServer(String serverDate) {
        if (isEmptyDateString(serverDate)) {
            return "";
        }
        try {
            return PRETTY_DATE.format(LocalDate.parse(serverDate.trim(), SERVER_DATE));
        } catch (DateTimeParseException e) {
            return serverDate;
        }
    }

    public String getFormattedStringForServerBirthdate(LocalDateTime dateTime) {
        return SERVER_DATE.format(dateTime);
    }

    /**
     * A date as the user sees it (date_format_date), at the start of the day; null if unreadable.
     */
    public LocalDateTime getLocalDateTimeFromDateString(String date) {
        try {
            DateTimeFormatter format = DateTimeFormatter.ofPattern(context.getString(R.string.date_format_date));
            return LocalDate.parse(date.trim(), format).atStartOfDay();
        } catch (DateTimeParseException e) {
            Timber.e(e, "Date could not be parsed: %s", date);
            return null;
        }
    }
}
