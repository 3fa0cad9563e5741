/* Stand-in for the Fortumo SDK's PaymentRequest (not served here): the details of one payment, built with
 * PaymentRequestBuilder. */
package mp;

public final class PaymentRequest {
    final String serviceId;
    final String displayString;
    final String productName;
    final int type;
    final int icon;

    private PaymentRequest(PaymentRequestBuilder b) {
        serviceId = b.serviceId;
        displayString = b.displayString;
        productName = b.productName;
        type = b.type;
        icon = b.icon;
    }

    @Override
    public String toString() {
        return "PaymentRequest{service=" + serviceId + ", product=" + productName
                + ", display=" + displayString + ", type=" + type + "}";
    }

    public static class PaymentRequestBuilder {
        private String serviceId;
        private String displayString;
        private String productName;
        private int type;
        private int icon;

        /** The secret is not needed: no payment is ever sent. */
        public PaymentRequestBuilder setService(String serviceId, String appSecret) {
            this.serviceId = serviceId;
            return this;
        }

        public PaymentRequestBuilder setDisplayString(String displayString) {
            this.displayString = displayString;
            return this;
        }

        public PaymentRequestBuilder setProductName(String productName) {
            this.productName = productName;
            return this;
        }

        public PaymentRequestBuilder setType(int type) {
            this.type = type;
            return this;
        }

        public PaymentRequestBuilder setIcon(int icon) {
            this.icon = icon;
            return this;
        }

        public PaymentRequest build() {
            return new PaymentRequest(this);
        }
    }
}
