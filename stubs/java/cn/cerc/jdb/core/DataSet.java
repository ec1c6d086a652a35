/*
 * Stand-in for the DataSet library (cn.cerc.jdb), which no registry serves: a head record and a
 * list of records, with only the members this project calls.
 */
package cn.cerc.jdb.core;

import java.util.ArrayList;
import java.util.List;

public class DataSet {
    private final Record head = new Record();
    private final List<Record> records = new ArrayList<>();
    private Record current;

    public Record getHead() {
        return head;
    }

    /** Starts a new record and makes it the current one. */
    public DataSet append() {
        current = new Record();
        records.add(current);
        return this;
    }

    /** Sets a field of the current record. */
    public DataSet setField(String field, Object value) {
        current.setField(field, value);
        return this;
    }

    public List<Record> getRecords() {
        return records;
    }
}
