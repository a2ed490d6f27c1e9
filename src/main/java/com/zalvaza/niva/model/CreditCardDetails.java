/*
 * Plain holder that Gson fills from the server's card list; afterwards only status can change,
 * through setStatus, which the payment screen uses to flag the chosen card.
 */
package com.zalvaza.niva.model;

/**
 * A saved payment card; status tells whether it is the selected one.
 */
public class CreditCardDetails {

    private String cardId;
    private boolean status;
    private String last4;
    private int expMonth;
    private int expYear;

    public String getCardId() {
        return cardId;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getLast4() {
        return last4;
    }

    public int getExpMonth() {
        return expMonth;
    }

    public int getExpYear() {
        return expYear;
    }
}
