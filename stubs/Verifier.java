/**
 * Stand-in for the handset's paid-message (billing) service, which is not rebuilt here. It answers
 * unpaid; only a test may call setPaid.
 */
public final class Verifier {
    private static boolean paid = false;

    /**
     * True when the message for this service and product code was sent and paid.
     */
    public static boolean check(final String serviceCode, final String productCode) {
        return paid;
    }

    public static void setPaid(final boolean value) {
        paid = value;
    }
}
