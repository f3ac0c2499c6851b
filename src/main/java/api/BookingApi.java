/*
 * Declares the booking endpoints as a Retrofit interface. Each method builds a Call that posts a
 * form-encoded body to a path relative to the base URL of the Retrofit instance that creates it,
 * and that instance's converter, such as the Gson one AppUtils.getRetrofit adds, turns the JSON
 * reply into the declared type. Nothing is sent until the caller executes or enqueues the Call.
 * Every field goes as text, so ids, unix times, offsets and amounts must already be strings;
 * Retrofit leaves out a field whose value is null.
 */
package api;

import com.synera.cards.client.models.BookingAppointmentResponse;
import com.synera.cards.client.models.BookingSlotResponse;
import com.synera.cards.client.models.ResultResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The booking calls of the app's server: the bookable slots of a card with its opening hours, and
 * the user's appointments (list, one, book, change, remove). Every call posts the session token
 * and the device uuid first; times are unix seconds.
 */
public interface BookingApi {

    /** The user's appointments of a card; status "A" those ahead, "I" those over. */
    @FormUrlEncoded
    @POST("api/booking/getappointments")
    Call<BookingAppointmentResponse> getAppointments(@Field("token") String token, @Field("uuid") String uuid,
            @Field("card_id") String cardId, @Field("start_date") String startDate,
            @Field("status") String status, @Field("offset") String offset);

    /**
     * Fetches one appointment of the card by id; the reply is the nested ResponseOne type rather
     * than the list reply of getAppointments.
     */
    @FormUrlEncoded
    @POST("api/booking/getappointment")
    Call<BookingAppointmentResponse.ResponseOne> getAppointment(@Field("token") String token, @Field("uuid") String uuid,
            @Field("card_id") String cardId, @Field("appointment_id") String appointmentId);

    /**
     * The reply is a ResultResponse, the same type createAppointment and updateAppointment answer
     * with, so callers check its code the same way.
     */
    @FormUrlEncoded
    @POST("api/booking/removeappointment")
    Call<ResultResponse> removeAppointment(@Field("token") String token, @Field("uuid") String uuid,
            @Field("card_id") String cardId, @Field("appointment_id") String appointmentId);

    /** The bookable slots of a card, with the card's opening hours. */
    @FormUrlEncoded
    @POST("api/booking/getslots")
    Call<BookingSlotResponse> getBookingSlots(@Field("token") String token, @Field("uuid") String uuid,
            @Field("card_id") String cardId, @Field("start_date") String startDate,
            @Field("offset") String offset);

    /**
     * Fetches one slot of the card by id; the reply is the nested SlotOneResponse type, not the
     * list reply of getBookingSlots.
     */
    @FormUrlEncoded
    @POST("api/booking/getslot")
    Call<BookingSlotResponse.SlotOneResponse> fetchSlot(@Field("token") String token, @Field("uuid") String uuid,
            @Field("card_id") String cardId, @Field("slot_id") String slotId);

    /** Books start_time..end_time of a slot; the reply's code is 200 when booked. */
    @FormUrlEncoded
    @POST("api/booking/createappointment")
    Call<ResultResponse> createAppointment(@Field("token") String token, @Field("uuid") String uuid,
            @Field("card_id") String cardId, @Field("slot_id") String slotId,
            @Field("contact") String contact, @Field("remark") String remark,
            @Field("start_time") String startTime, @Field("end_time") String endTime,
            @Field("amount") String amount);

    /** Moves an appointment to start_time..end_time; the reply's code is 200 when changed. */
    @FormUrlEncoded
    @POST("api/booking/updateappointment")
    Call<ResultResponse> updateAppointment(@Field("token") String token, @Field("uuid") String uuid,
            @Field("card_id") String cardId, @Field("slot_id") String slotId,
            @Field("contact") String contact, @Field("remark") String remark,
            @Field("start_time") String startTime, @Field("end_time") String endTime,
            @Field("amount") String amount, @Field("appointment_id") String appointmentId);
}
