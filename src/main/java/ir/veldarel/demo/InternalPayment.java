/*
 * Holds a four-phase state for an in-app checkout and static tests for the pages that belong to
 * it. start, leave and end set their phase unconditionally. pauseAfterNavigation moves only from
 * leaving to paused. Gateway URLs pass only while in checkout, and session checks are suppressed
 * in every phase except idle.
 */
package ir.veldarel.demo;

/**
 * Tracks the phase of an in-app checkout: idle, in checkout, leaving
 * towards a gateway, or paused after that navigation.
 */
final class InternalPayment {
    private enum Phase { IDLE, CHECKOUT, LEAVING, PAUSED }

    private Phase phase = Phase.IDLE;

    /** Cart and payment pages. */
    static boolean isPaymentPath(String path) {
        // The prefix tests include the trailing slash, so "/cart" and "/cart/checkout" count as
        // payment paths but "/cartx" does not.
        return path.equals("/cart") || path.startsWith("/cart/")
            || path.equals("/payments") || path.startsWith("/payments/");
    }

    /** False for the checkout, payment-request and verify pages. */
    static boolean isBackTarget(String path) {
        return !path.equals("/cart/checkout")
            && !path.equals("/payments/payment-request")
            && !path.startsWith("/payments/verify/");
    }

    /**
     * A null scheme fails because equals is called on the literal. A port of -1 means the URL gave
     * no port. For example, a URL with port 8443 fails on the port test, and one with "user@"
     * before the host fails on userInfo.
     */
    boolean allowsGateway(String scheme, String host, String userInfo, int port) {
        return isActive()
            && "https".equals(scheme)
            && host != null && !host.isEmpty()
            && userInfo == null
            // Only the default or the explicit HTTPS port.
            && (port == -1 || port == 443);
    }

    void start() {
        phase = Phase.CHECKOUT;
    }

    void leave() {
        phase = Phase.LEAVING;
    }

    void pauseAfterNavigation() {
        // A navigation seen while in checkout or idle changes nothing, so canResume can become
        // true only after leave.
        if (phase == Phase.LEAVING) phase = Phase.PAUSED;
    }

    void end() {
        phase = Phase.IDLE;
    }

    boolean isActive() {
        return phase == Phase.CHECKOUT;
    }

    boolean isLeaving() {
        return phase == Phase.LEAVING;
    }

    boolean canResume() {
        return phase == Phase.PAUSED;
    }

    boolean shouldSuppressSessionCheck() {
        return phase != Phase.IDLE;
    }
}
