/*
 * Smoke-tests the client: builds it from a fixed key and base URL, prints its version and config,
 * then checks four conditions. The first failed check throws IllegalStateException, which escapes
 * main uncaught; try-with-resources closes the client in either case.
 */
package io.norbetor.examples;

import io.norbetor.NorbetorClient;

/**
 * Artifact smoke test — print identity, verify config.
 */
public final class Main {
    private Main() {}

    public static void main(String[] args) {
        // The key is a prefix plus 48 repeats of one character, so the redaction check below can
        // search for that exact 48-character body.
        final String apiKey = "nvvo_" + repeat("0", 48);
        try (NorbetorClient norbetor = NorbetorClient.builder()
                .apiKey(apiKey)
                .baseUrl("https://maps-api.example/api/v1")
                .build()) {

            String style = norbetor.styleUrl("standard");
            System.out.println("Norbetor Java SDK v" + NorbetorClient.VERSION);
            System.out.println("Base URL : " + norbetor.config().baseUrl());
            System.out.println("Key      : " + norbetor.config().redactedKey());
            System.out.println("UserAgent: " + norbetor.config().userAgent());
            System.out.println("StyleURL : " + style);

            // The style URL must start with the base URL plus the tiles/style path, and it must
            // carry the full, unredacted key as its api_key parameter.
            if (!style.startsWith("https://maps-api.example/api/v1/tiles/style"))
                throw new IllegalStateException("style URL malformed");
            if (!style.contains("api_key=" + apiKey))
                throw new IllegalStateException("style URL missing api_key param");

            // Sanity: redactedKey must not contain the full key
            if (norbetor.config().redactedKey().contains(repeat("0", 48)))
                throw new IllegalStateException("key not redacted");

            // Generated search session id is valid
            if (!NorbetorClient.isValidSearchSessionId(NorbetorClient.createSearchSessionId()))
                throw new IllegalStateException("generated search session id is not valid");

            System.out.println("Smoke test OK.");
        }
    }

    /**
     * Appends s once per iteration, so repeat("ab", 3) gives "ababab", and times of 0 or less
     * gives an empty string.
     */
    private static String repeat(String s, int times) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < times; i++) {
            sb.append(s);
        }
        return sb.toString();
    }
}
