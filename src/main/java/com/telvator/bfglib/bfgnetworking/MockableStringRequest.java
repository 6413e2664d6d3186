package com.telvator.bfglib.bfgnetworking;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

/**
 * The SDK's string request to its services. Callers subclass it to give a body or headers.
 */
public class MockableStringRequest extends StringRequest {
    public MockableStringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }
}
