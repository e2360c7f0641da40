// Stand-in for Google Play services' Plus (com.google.android.gms), which we cannot have (Google+
// is gone): the API and scope UpLoadActivity builds its client with.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public class Plus {
    public static final Api API = new Api();
    public static final Scope SCOPE_PLUS_PROFILE = new Scope("https://www.googleapis.com/auth/plus.me");
}
