/*
 * Plain holders for the booking server's slot replies: either a list of Slot entries with the
 * card's OpeningHours, or a single Slot in SlotOneResponse. Slot times stay strings here, so
 * readers must parse start_time and end_time before comparing them, and must split weekdays on
 * commas.
 */
package com.synera.cards.client.models;

import java.util.List;

/**
 * The booking server's reply with the bookable slots of one card and the card's opening hours
 * (list), or one slot ({@link SlotOneResponse}). A slot's start_time and end_time are unix seconds
 * (as strings) bounding the period it can be booked in, weekdays the days it runs ("MON,WED"...),
 * duration the length of one appointment in minutes.
 */
public class BookingSlotResponse {
    public boolean status;
    public int code;
    public String msg;
    public List<Slot> data;
    public OpeningHours opening_hours;

    public static class Slot {
        public int id;
        public String activity_name;
        public String description;
        public String image;
        public int duration;
        /**
         * Kept as text holding seconds, so it must be parsed to a long before it is turned into a
         * time.
         */
        public String start_time;
        public String end_time;
        public String weekdays;
    }

    /** The reply of one slot. */
    public static class SlotOneResponse {
        public boolean status;
        public int code;
        public String msg;
        public Slot data;
    }

    /** Opening and closing time ("HH:mm") of each weekday; null on a day without hours. */
    public static class OpeningHours {
        public String[] SUN;
        public String[] MON;
        public String[] TUE;
        public String[] WED;
        public String[] THU;
        public String[] FRI;
        public String[] SAT;

        /**
         * The getters return the stored arrays themselves, so changing an element changes the kept
         * hours.
         */
        public String[] getSUN() {
            return SUN;
        }

        public String[] getMON() {
            return MON;
        }

        public String[] getTUE() {
            return TUE;
        }

        public String[] getWED() {
            return WED;
        }

        public String[] getTHU() {
            return THU;
        }

        public String[] getFRI() {
            return FRI;
        }

        public String[] getSAT() {
            return SAT;
        }
    }
}
