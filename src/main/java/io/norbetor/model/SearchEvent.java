package io.norbetor.model;

import io.norbetor.exceptions.NorbetorConfigException;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One search event for {@code sendSearchEvent}: a click, or a conversion
 * (navigate / save / call / website / share / directions).
 *
 * <p>Carries the {@code queryId} the search returned plus the result's {@code placeId} or
 * {@code slug}; a {@code name} that contradicts its {@code type}, a missing id, or a missing
 * {@code queryId} fails here, before the request is sent.</p>
 */
public final class SearchEvent {

    private final String queryId;
    private final String type;
    private final String name;
    private final String placeId;
    private final String slug;
    private final Integer position;
    private final Integer uiPosition;

    private SearchEvent(Builder b) {
        this.queryId = b.queryId;
        this.type = b.type;
        this.name = b.name;
        this.placeId = b.placeId;
        this.slug = b.slug;
        this.position = b.position;
        this.uiPosition = b.uiPosition;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** A {@code click} event from the returned {@code queryId}. */
    public static Builder click(String queryId) {
        return builder().queryId(queryId).type(SearchEventType.CLICK);
    }

    /** A {@code conversion} event with a known {@link SearchEventName}. */
    public static Builder conversion(String queryId, SearchEventName name) {
        return builder().queryId(queryId).type(SearchEventType.CONVERSION).name(name);
    }

    /**
     * A {@code conversion} event; {@code name} must be one of the six conversions
     * ({@code directions}, {@code navigate}, {@code save}, {@code call}, {@code website}, {@code share}).
     */
    public static Builder conversion(String queryId, String name) {
        return builder().queryId(queryId).type(SearchEventType.CONVERSION).name(name);
    }

    public String queryId() {
        return queryId;
    }

    public String type() {
        return type;
    }

    /** The event name, with a {@code click} defaulting to {@code open_place}. */
    public String name() {
        if ((name == null || name.isEmpty()) && SearchEventType.CLICK.value().equals(type)) {
            return SearchEventName.OPEN_PLACE.value();
        }
        return name;
    }

    /** Validate the event locally and build its wire body. */
    public Map<String, Object> toBody() {
        if (queryId == null || queryId.isEmpty()) {
            throw new NorbetorConfigException("sendSearchEvent: 'queryId' (from the search) is required.");
        }
        if (!SearchEventType.CLICK.value().equals(type)
                && !SearchEventType.CONVERSION.value().equals(type)) {
            throw new NorbetorConfigException(
                    "sendSearchEvent: 'type' must be \"click\" or \"conversion\".");
        }
        String resolvedName = name();
        if (resolvedName == null || resolvedName.isEmpty()) {
            throw new NorbetorConfigException("sendSearchEvent: conversion events need a 'name' "
                    + "(directions, navigate, save, call, website, share).");
        }
        StringBuilder allowed = new StringBuilder();
        boolean matches = false;
        for (SearchEventName n : SearchEventName.values()) {
            if (n.type().value().equals(type)) {
                matches = matches || n.value().equals(resolvedName);
                if (allowed.length() > 0) {
                    allowed.append(", ");
                }
                allowed.append(n.value());
            }
        }
        if (!matches) {
            throw new NorbetorConfigException("sendSearchEvent: 'name' \"" + resolvedName
                    + "\" is not valid for a " + type + " event (use " + allowed + ").");
        }
        if ((placeId == null || placeId.isEmpty()) && (slug == null || slug.isEmpty())) {
            throw new NorbetorConfigException("sendSearchEvent: the result's 'placeId' or 'slug' is required.");
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("queryId", queryId);
        body.put("type", type);
        body.put("name", resolvedName);
        body.put("placeId", placeId);
        body.put("slug", slug);
        body.put("position", position);
        body.put("uiPosition", uiPosition);
        return body;
    }

    public String placeId() {
        return placeId;
    }

    public String slug() {
        return slug;
    }

    /** Result position, or null. */
    public Integer position() {
        return position;
    }

    /** Position among the displayed results, or null. */
    public Integer uiPosition() {
        return uiPosition;
    }

    @Override
    public String toString() {
        return "SearchEvent{" + type + ":" + name() + " queryId=" + queryId
                + (placeId != null ? " placeId=" + placeId : "") + (slug != null ? " slug=" + slug : "") + "}";
    }

    public static final class Builder {
        private String queryId;
        private String type;
        private String name;
        private String placeId;
        private String slug;
        private Integer position;
        private Integer uiPosition;

        public Builder queryId(String queryId) {
            this.queryId = queryId;
            return this;
        }

        public Builder type(SearchEventType type) {
            this.type = type != null ? type.value() : null;
            return this;
        }

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        public Builder name(SearchEventName name) {
            this.name = name != null ? name.value() : null;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder placeId(String placeId) {
            this.placeId = placeId;
            return this;
        }

        public Builder slug(String slug) {
            this.slug = slug;
            return this;
        }

        public Builder position(int position) {
            this.position = position;
            return this;
        }

        public Builder uiPosition(int uiPosition) {
            this.uiPosition = uiPosition;
            return this;
        }

        public SearchEvent build() {
            return new SearchEvent(this);
        }
    }
}
