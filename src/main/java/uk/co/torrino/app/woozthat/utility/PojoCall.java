/*
 * Holds one call record, made of an id, the calling number and the call date, with getters and
 * setters. Records are ordered newest first by date.
 */
package uk.co.torrino.app.woozthat.utility;

import android.support.annotation.NonNull;

import java.util.Date;

public class PojoCall implements Comparable<PojoCall> {

    private int id;
    private String calling_number;
    private Date call_date;

    public PojoCall(int id, String calling_number, Date call_date) {
        this.id = id;
        this.calling_number = calling_number;
        this.call_date = call_date;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCalling_number() {
        return calling_number;
    }

    public void setCalling_number(String calling_number) {
        this.calling_number = calling_number;
    }

    public Date getCall_date() {
        return call_date;
    }

    public void setCall_date(Date call_date) {
        this.call_date = call_date;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("PojoCall{");
        sb.append("id=").append(id);
        sb.append(", calling_number='").append(calling_number).append('\'');
        sb.append(", call_date=").append(call_date);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public int compareTo(@NonNull PojoCall o) {
        // The order is newest first. Comparing a 10:00 call with a 09:00 one gives -1, so sorting
        // puts the 10:00 call ahead, and equal dates give 0. Both dates must be non-null or this
        // throws NullPointerException.
        if (this.call_date.after(o.call_date)) return -1;
        else return this.call_date.equals(o.call_date) ? 0 : 1;
    }
}
