/*
 * Stand-in for the DataSet library (cn.cerc.jdb), which no registry serves: the date that
 * Record.getDate gives.
 */
package cn.cerc.jdb.core;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RecordDate {
    private final Date value;

    public RecordDate(Date value) {
        this.value = value;
    }

    /** The day, as "yyyy-MM-dd". */
    public String getDate() {
        return new SimpleDateFormat("yyyy-MM-dd").format(value);
    }
}
