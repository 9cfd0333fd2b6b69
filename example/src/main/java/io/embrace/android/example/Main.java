package io.embrace.android.example;

import okhttp3.OkHttpClient;

/**
 * Builds an okhttp client, adding no interceptor, and prints the interceptors it holds.
 */
public class Main {

    public static void main(String[] args) {
        final OkHttpClient client = new OkHttpClient.Builder().build();
        System.out.println("Interceptors: " + client.interceptors());
    }
}
