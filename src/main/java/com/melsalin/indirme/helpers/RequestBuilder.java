/*
 * Builds OkHttp requests in two ways: buildApiRequest appends a relative path to a configurable
 * base URL, and buildUrlRequest takes an absolute URL as given. Both map Constants.METHOD onto the
 * builder in the same way and return an immutable Request that is ready to pass to a client.
 */
package com.melsalin.indirme.helpers;

import com.melsalin.indirme.constants.Constants;

import okhttp3.Request;
import okhttp3.RequestBody;

public class RequestBuilder {

    public static Request buildApiRequest(String url, RequestBody body, Constants.METHOD method) {
        // The API base URL is a setting: the system property indirme.api.url, or the address below.
        String domain = System.getProperty("indirme.api.url", "https://api.service.example/");

        // Plain concatenation: a base ending in "/" plus "songs" gives ".../songs", while a url of
        // "/songs" would give a double slash.
        Request.Builder builder = new Request.Builder()
                .url(domain + url);

        switch (method) {
            case GET:
                // GET is the builder's default method, so body is ignored here.
                break;
            case POST:
                // POST and PUT need a non-null body; OkHttp rejects these methods without one.
                builder.post(body);
                break;
            case PUT:
                builder.put(body);
                break;
            case DELETE:
                // DELETE is the only method where body is optional: null gives a bodyless DELETE.
                if (body != null) {
                    builder.delete(body);
                } else {
                    builder.delete();
                }
                break;
        }

        return builder.build();
    }

    public static Request buildUrlRequest(String url, RequestBody body, Constants.METHOD method) {

        // url must be absolute; OkHttp throws IllegalArgumentException for a string it cannot
        // parse as an http or https URL.
        Request.Builder builder = new Request.Builder()
                .url(url);

        switch (method) {
            case GET:
                break;
            case POST:
                builder.post(body);
                break;
            case PUT:
                builder.put(body);
                break;
            case DELETE:
                if (body != null) {
                    builder.delete(body);
                } else {
                    builder.delete();
                }
                break;
        }

        return builder.build();
    }

}
