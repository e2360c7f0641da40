// Stand-in for Google Play services' Api (com.google.android.gms), which we cannot have: an API a
// GoogleApiClient is built with; the stand-in client serves every API alike, so it holds nothing.
package com.google.android.gms.common.api;

public class Api {
}
