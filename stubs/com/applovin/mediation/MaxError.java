// Stand-in for the AppLovin MAX ad SDK's MaxError: the component reads none of its members.
package com.applovin.mediation;

public interface MaxError {
}
