/*
 * Plain holder of the credit packages reply, a list of CreditsPrice.
 */
package com.synera.cards.client.models;

import java.util.List;

/** The reply with a card's credit packages for sale. */
public class CreditsPriceResponse {
    public boolean status;
    public String msg;
    public List<CreditsPrice> data;
}
