/*
 * Contract for reporting whether the internet can be reached right now.
 */
package com.pelralio.suite.store.services;

public interface InternetConnectivityService {

    boolean isInternetReachable();
}
