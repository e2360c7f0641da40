// Stand-in for Google Play services' Scope (com.google.android.gms), which we cannot have: an OAuth
// scope a GoogleApiClient is built with; the stand-in client serves every scope alike, so it holds nothing.
package com.google.android.gms.common.api;

public class Scope {
}
