/*
 * Plain code-and-message pair; the no-argument constructor leaves code 0 and msg null, which is
 * none of the listed codes.
 */
package com.synera.cards.client.models;

/**
 * A call's result code and message. 200 is success; the screens treat -2 as "nothing to show" and
 * 123 as a network failure.
 */
public class ResultResponse {
    public int code;
    public String msg;

    public ResultResponse() {
    }

    public ResultResponse(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }
}
