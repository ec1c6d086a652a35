/*
 * Stand-in for the DataSet library (cn.cerc.jdb), which no registry serves: one record of named
 * fields, with only the members this project calls.
 */
package cn.cerc.jdb.core;

import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Map;

public class Record {
    private final Map<String, Object> fields = new LinkedHashMap<>();

    public Record setField(String field, Object value) {
        fields.put(field, value);
        return this;
    }

    public Object getField(String field) {
        return fields.get(field);
    }

    /** Numbers are taken as they are, text (amounts are stored as text) is parsed; no value gives 0. */
    public double getDouble(String field) {
        Object value = fields.get(field);
        if (value == null) {
            return 0;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        return Double.parseDouble(value.toString());
    }

    /** Reads a time stored as "yyyy-MM-dd HH:mm:ss" text. */
    public RecordDate getDate(String field) {
        try {
            return new RecordDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(String.valueOf(fields.get(field))));
        } catch (ParseException e) {
            throw new IllegalArgumentException(field + " is not a time: " + fields.get(field), e);
        }
    }

    @Override
    public String toString() {
        return new Gson().toJson(fields);
    }
}
