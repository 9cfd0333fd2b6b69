package io.embrace.android.okhttp3;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Stand-in for the okhttp3 support library's interceptor, which the swazzled
 * {@code OkHttpClient.Builder} constructor adds to every client: it proceeds the chain.
 */
public class OkHttp3Interceptor implements Interceptor {

    @Override
    public Response intercept(final Chain chain) throws IOException {
        return chain.proceed(chain.request());
    }
}
