// Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient (Play services can't run here):
// MainActivity still declares a field of this type and never connects it, so the type is all there is.
package com.google.android.gms.common.api;

public abstract class GoogleApiClient {
}
