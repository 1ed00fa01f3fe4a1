// Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings (Firebase Remote
// Config): holds the fetch settings. The stand-in FirebaseRemoteConfig fetches nothing, so they
// are only kept.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings
{
    private final long minimumFetchIntervalInSeconds;
    private final long fetchTimeoutInSeconds;

    private FirebaseRemoteConfigSettings(Builder builder)
    {
        minimumFetchIntervalInSeconds = builder.minimumFetchIntervalInSeconds;
        fetchTimeoutInSeconds = builder.fetchTimeoutInSeconds;
    }

    @Override
    public String toString()
    {
        return "minimumFetchIntervalInSeconds=" + minimumFetchIntervalInSeconds
                + ", fetchTimeoutInSeconds=" + fetchTimeoutInSeconds;
    }

    public static class Builder
    {
        // The real library's defaults: 12 hours and 60 seconds.
        private long minimumFetchIntervalInSeconds = 12 * 60 * 60;
        private long fetchTimeoutInSeconds = 60;

        public Builder setMinimumFetchIntervalInSeconds(long seconds)
        {
            minimumFetchIntervalInSeconds = seconds;
            return this;
        }

        public Builder setFetchTimeoutInSeconds(long seconds)
        {
            fetchTimeoutInSeconds = seconds;
            return this;
        }

        public FirebaseRemoteConfigSettings build()
        {
            return new FirebaseRemoteConfigSettings(this);
        }
    }
}
