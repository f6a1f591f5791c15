/*
 * Maps the two exact return URLs to their Type, returning null for anything else, and passes order
 * id strings through unchanged or as null.
 */
package ir.veldarel.demo;

/** Recognizes the two custom-scheme return URLs. */
final class ReturnLink {
    enum Type { AUTH, PAYMENT }

    private ReturnLink() {}

    static Type parse(String value) {
        if ("academyapp://auth-success".equals(value)) return Type.AUTH;
        if ("academyapp://payment-success".equals(value)) return Type.PAYMENT;
        return null;
    }

    static String orderId(String value) {
        // Accept only positive decimal ids of up to 19 digits without leading zeros.
        return value != null && value.matches("[1-9][0-9]{0,18}") ? value : null;
    }
}
