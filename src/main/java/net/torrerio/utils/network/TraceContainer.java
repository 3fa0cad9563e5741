package net.torrerio.utils.network;

/**
 * One hop of a traceroute.
 */
public class TraceContainer {
    private final String ip;
    private final String hostname;
    private final float ms;
    private final int ttl;

    public TraceContainer(String hostname, String ip, float ms, int ttl) {
        this.hostname = hostname;
        this.ip = ip;
        this.ms = ms;
        this.ttl = ttl;
    }

    public String getIp() {
        return ip;
    }

    public String getHostname() {
        return hostname;
    }

    public float getMs() {
        return ms;
    }

    public int getTtl() {
        return ttl;
    }
}
