package io.norbetor.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The search-event ingest verdict: the accepted/rejected counts, plus a per-reason breakdown
 * when something was rejected.
 */
public final class SearchEventsResponse {

    private final int accepted;
    private final int rejected;
    private final Map<String, Integer> reasons;

    public SearchEventsResponse(int accepted, int rejected, Map<String, Integer> reasons) {
        this.accepted = accepted;
        this.rejected = rejected;
        this.reasons = reasons == null || reasons.isEmpty()
                ? Collections.emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<String, Integer>(reasons));
    }

    /** Events accepted this call. */
    public int accepted() {
        return accepted;
    }

    /** Events rejected this call. */
    public int rejected() {
        return rejected;
    }

    /** Per-reason rejection counts; empty when none were given. */
    public Map<String, Integer> reasons() {
        return reasons;
    }

    @Override
    public String toString() {
        return "SearchEventsResponse{accepted=" + accepted + ", rejected=" + rejected
                + (reasons.isEmpty() ? "" : ", reasons=" + reasons) + "}";
    }
}
