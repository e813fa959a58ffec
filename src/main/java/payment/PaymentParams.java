/*
 * Public mutable payment request fields, with the amount kept as text and the extras as a raw map.
 */
package payment;

import java.util.Map;

public final class PaymentParams {
    public String orderId;
    public String subject;
    public String body;
    public String amount;
    public String notifyUrl;
    public Map extras;
    public String sign;
}
