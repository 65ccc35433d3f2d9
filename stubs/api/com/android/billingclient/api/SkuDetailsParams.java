/*
 * Stand-in for the store's billing client library (com.android.billingclient:billing), which no
 * public registry serves. Called members only. Together with StandInStore it answers as the store
 * does for a user who has paid nothing.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class SkuDetailsParams {
    private String skuType;
    private List<String> skusList = new ArrayList<>();

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getSkuType() {
        return skuType;
    }

    public List<String> getSkusList() {
        return skusList;
    }

    public static final class Builder {
        private final SkuDetailsParams params = new SkuDetailsParams();

        public Builder setType(String type) {
            params.skuType = type;
            return this;
        }

        public Builder setSkusList(List<String> skusList) {
            params.skusList = new ArrayList<>(skusList);
            return this;
        }

        /**
         * Builds with no type or list; the library throws IllegalArgumentException when either is
         * missing.
         */
        public SkuDetailsParams build() {
            return params;
        }
    }
}
