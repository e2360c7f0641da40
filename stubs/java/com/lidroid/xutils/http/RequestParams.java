// Stand-in for xUtils 2 (com.lidroid.xutils), written from the app's callers: only what they use.
package com.lidroid.xutils.http;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Body fields of a request, in the order added; a request that has a File is sent as multipart. */
public class RequestParams {
    final List<String[]> fields = new ArrayList<>();
    final List<Object[]> files = new ArrayList<>();

    public void addBodyParameter(String name, String value) {
        fields.add(new String[]{name, value});
    }

    public void addBodyParameter(String name, File file) {
        files.add(new Object[]{name, file});
    }
}
