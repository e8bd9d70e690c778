// Stand-in for Google Play services' Api token (com.google.android.gms is not served by any
// registry here): names an API added to a GoogleApiClient.
package com.google.android.gms.common.api;

public final class Api {
}
