/*
 * Mutable counters for ad activity that round-trip through a JSON object using short keys. These
 * cover impressions, requests, clicks, fills and no-fills, waterfalls, completions, rewards and
 * several bidding outcomes. toJson and readFrom use the same key for each field, so writing then
 * reading restores every counter.
 */
package com.jaltanex.mediation.model;

import org.json.JSONObject;

public class AdCounters {

    public int impressions = 0;
    public int requests = 0;
    public int clicks = 0;
    public int fills = 0;
    public int noFills = 0;
    public int waterfalls = 0;
    public int fillTimes = 0;
    public int bidPlacements = 0;
    public int bidPlacementsFailed = 0;
    public int completions = 0;
    public int rewards = 0;
    public int bidRequests = 0;
    public int bidWins = 0;
    public int bidTimeouts = 0;
    public int bidFails = 0;
    public int bidFailTimeLimit = 0;
    public int bidWinsZone = 0;

    /**
     * Any exception from put is printed and swallowed, so the returned object would hold only the
     * keys written before the failure.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("im", this.impressions);
            json.put("rq", this.requests);
            json.put("cl", this.clicks);
            json.put("fl", this.fills);
            json.put("nfl", this.noFills);
            json.put("w", this.waterfalls);
            json.put("fts", this.fillTimes);
            json.put("bp", this.bidPlacements);
            json.put("bpf", this.bidPlacementsFailed);
            json.put("cmp", this.completions);
            json.put("rew", this.rewards);
            json.put("br", this.bidRequests);
            json.put("bw", this.bidWins);
            json.put("bwz", this.bidWinsZone);
            json.put("bt", this.bidTimeouts);
            json.put("bf", this.bidFails);
            json.put("bftl", this.bidFailTimeLimit);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Every counter is overwritten, not added to. A missing or non-numeric key yields 0, so an
     * empty object resets all counters. A null argument throws on the first read, and the catch
     * swallows it, leaving every counter as it was.
     */
    public void readFrom(JSONObject json) {

        try {
            this.impressions = json.optInt("im", 0);
            this.requests = json.optInt("rq", 0);
            this.clicks = json.optInt("cl", 0);
            this.fills = json.optInt("fl", 0);
            this.noFills = json.optInt("nfl", 0);
            this.waterfalls = json.optInt("w", 0);
            this.fillTimes = json.optInt("fts", 0);
            this.bidPlacements = json.optInt("bp", 0);
            this.bidPlacementsFailed = json.optInt("bpf", 0);
            this.completions = json.optInt("cmp", 0);
            this.rewards = json.optInt("rew", 0);
            this.bidRequests = json.optInt("br", 0);
            this.bidWins = json.optInt("bw", 0);
            this.bidWinsZone = json.optInt("bwz", 0);
            this.bidTimeouts = json.optInt("bt", 0);
            this.bidFails = json.optInt("bf", 0);
            this.bidFailTimeLimit = json.optInt("bftl", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
