/*
 * Plain holders for the booking server's appointment replies. A list reply and a single reply
 * share status, code and msg, and both carry DataModel entries. Nothing here parses or checks
 * values, and fields start at Java defaults (false, 0, null).
 */
package com.synera.cards.client.models;

import java.util.List;

/**
 * The booking server's reply with the user's appointments of one card (list), or one appointment
 * ({@link ResponseOne}). Times are unix seconds.
 */
public class BookingAppointmentResponse {
    public boolean status;
    public int code;
    public String msg;
    public List<DataModel> data;

    /** The reply of one appointment. */
    public static class ResponseOne {
        public boolean status;
        public int code;
        public String msg;
        public DataModel data;

        /**
         * Returns the entry the field holds as it is, which may be null.
         */
        public DataModel getData() {
            return data;
        }
    }

    /**
     * One appointment: status "W" (waiting), "C" (cancelled), "A" (approved) or "R" (rejected);
     * the list holds those of one tab: "A" the ones ahead, "I" those over.
     */
    public static class DataModel {
        public int id;
        public int slot_id;
        public String activity_name;
        public String image;
        public long start_time;
        public long end_time;
        public int duration;
        public String contact;
        public String remark;
        public String status;
    }
}
