// Stand-in for the AppLovin MAX ad SDK's MaxAd: the component reads none of its members.
package com.applovin.mediation;

public interface MaxAd {
}
