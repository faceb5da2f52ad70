/*
 * Formats a duration in milliseconds as readable text such as "1 day, 1 hour, 1 minute and 1
 * second". Whole days, hours and minutes are peeled off the remaining margin in turn, and any part
 * that is zero is skipped. A comma goes between units, and " and " goes before the seconds.
 */
package app.feeds;

public class DurationFormatter {
    /**
     *
     * A simple utility to format a time interval.
     *
     * @param duration The duration of the interval.
     * @return A user-friendly summary of the duration.
     */
    public static String format(final long duration) {
        final StringBuffer stringBuffer = new StringBuffer();
        final long ONE_HOUR = 1000 * 60 * 60;
        final long ONE_MINUTE = 1000 * 60;
        final long ONE_SECOND = 1000;
        final long ONE_DAY = ONE_HOUR * 24;

        long margin = duration;
        long workingValue = 0;

        // This check also covers negative input, so the later divisions only ever see at least one
        // second.
        if (duration < ONE_SECOND) {
            return "0 seconds";
        }

        workingValue = margin / ONE_DAY;

        if (workingValue > 0) {
            margin -= workingValue * ONE_DAY;
            // A comma is added only when at least a minute remains, because a bare seconds
            // remainder is joined with " and " further down; 86,430,000 ms gives "1 day and 30
            // seconds".
            stringBuffer.append(workingValue).append(" day").append(workingValue != 1 ? "s" : "").append(margin >= ONE_MINUTE ? ", " : "");
        }

        workingValue = margin / ONE_HOUR;
        if (workingValue > 0) {
            margin -= workingValue * ONE_HOUR;
            // The separator depends on what is left, so 90,000,000 ms ends as "1 day, 1 hour" with
            // no trailing comma.
            stringBuffer.append(workingValue).append(" hour").append(workingValue != 1 ? "s" : "").append(margin < ONE_MINUTE ? "" : ", ");
        }

        workingValue = margin / ONE_MINUTE;

        if (workingValue > 0) {
            margin -= workingValue * ONE_MINUTE;
            stringBuffer.append(workingValue).append(" minute").append(workingValue != 1 ? "s" : "");
        }

        // " and " is added only if an earlier unit was written, so 5,000 ms gives just "5
        // seconds".
        if (!stringBuffer.toString().equals("") && margin >= ONE_SECOND) {
            stringBuffer.append(" and ");
        }

        // Integer division drops any leftover milliseconds under a second.
        workingValue = margin / ONE_SECOND;

        if (workingValue > 0) {
            stringBuffer.append(workingValue).append(" second").append(workingValue == 1 ? "" : "s");
        }

        return stringBuffer.toString();
    }
}
