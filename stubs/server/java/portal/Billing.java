/*
 * Stands in for the portal's card payment service, which cannot be had here. The only billing
 * shipped is UNPAID, which refuses every charge; only test code may hand the server another one.
 */
package portal;

/**
 * Charges a patient's saved card for a booking.
 */
public interface Billing {

    /**
     * Returns the transaction id when the card was charged, or null when the charge is refused.
     *
     * @param username    the patient's username
     * @param cardId      the saved card's id
     * @param amountCents the price in cents
     */
    String charge(String username, String cardId, int amountCents);

    /**
     * Answers unpaid: every charge is refused.
     */
    Billing UNPAID = new Billing() {
        @Override
        public String charge(String username, String cardId, int amountCents) {
            return null;
        }
    };
}
