package com.melsalin.indirme.helpers;

import com.melsalin.indirme.constants.Constants;

import okhttp3.Request;
import okhttp3.RequestBody;

public class RequestBuilder {

    public static Request buildApiRequest(String url, RequestBody body, Constants.METHOD method) {
        String domain = "https://api.service.example/";

        Request.Builder builder = new Request.Builder()
                .a(domain + url);

        switch (method) {
            case GET:
                // The GET branch never uses body, so any body passed with GET is dropped.
                break;
            case POST:
                builder.a(body);
                break;
            case PUT:
                builder.c(body);
                break;
            case DELETE:
                // DELETE takes a separate branch when there is no body, so null is a valid
                // argument here.
                if (body != null) {
                    builder.b(body);
                } else {
                    builder.a();
                }
                break;
        }

        return builder.b();
    }

    /**
     * Same method dispatch as buildApiRequest, but url is used as given and must be absolute.
     */
    public static Request buildUrlRequest(String url, RequestBody body, Constants.METHOD method) {

        Request.Builder builder = new Request.Builder()
                .a(url);

        switch (method) {
            case GET:
                break;
            case POST:
                builder.a(body);
                break;
            case PUT:
                builder.c(body);
                break;
            case DELETE:
                if (body != null) {
                    builder.b(body);
                } else {
                    builder.a();
                }
                break;
        }

        return builder.b();
    }

}
