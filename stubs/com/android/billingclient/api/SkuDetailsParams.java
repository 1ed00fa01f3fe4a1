// Stand-in for com.android.billingclient.api.SkuDetailsParams (Google Play Billing client): the
// product type and product ids a details query asks about.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class SkuDetailsParams
{
    private final String skuType;
    private final List<String> skusList;

    private SkuDetailsParams(String skuType, List<String> skusList)
    {
        this.skuType = skuType;
        this.skusList = skusList;
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    String getSkuType()
    {
        return skuType;
    }

    List<String> getSkusList()
    {
        return skusList;
    }

    public static class Builder
    {
        private String skuType;
        private List<String> skusList = new ArrayList<>();

        private Builder()
        {
        }

        public Builder setType(String type)
        {
            skuType = type;
            return this;
        }

        public Builder setSkusList(List<String> skus)
        {
            skusList = new ArrayList<>(skus);
            return this;
        }

        /**
         * A type that was never set stays null in this stub, unlike the Play Billing Library,
         * whose build throws IllegalArgumentException.
         */
        public SkuDetailsParams build()
        {
            return new SkuDetailsParams(skuType, skusList);
        }
    }
}
