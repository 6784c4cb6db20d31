// Stand-in for ONE store's product type (the ONE store client is not served).
package com.quatetia.sdk.billing.onestore.client;

public class ProductType {
    public enum Kind {
        IN_APP("inapp");

        private final String value;

        Kind(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
