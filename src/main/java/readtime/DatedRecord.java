/*
 * Holds an optional date and formats it as yyyy-MM-dd through Util, or returns an empty string
 * when no date is set.
 */
package readtime;

import com.torbedor.iReader.tools.Util;

import java.util.Date;

public class DatedRecord {
    public Date date;

    public DatedRecord() {

    }

    public DatedRecord(Date date) {
        this.date = date;
    }

    public String formatDate() {
        if (date == null) {
            return "";
        }
        return Util.getTimeFormatStr(date, "yyyy-MM-dd");
    }
}
