package com.pelsalia.kaavefali.api;

import com.google.gson.annotations.Expose;

/**
 * A freebie pack of the store, as GET packs lists it: bought with credits.
 */
public class APIFreebiePackDetails {

    @Expose
    private Long id = null;
    @Expose
    private String name = null;
    @Expose
    private String details = null;
    @Expose
    private Integer cost = null;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDetails() {
        return details;
    }

    public Integer getCost() {
        return cost;
    }
}
