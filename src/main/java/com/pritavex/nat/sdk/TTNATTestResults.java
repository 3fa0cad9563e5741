package com.pritavex.nat.sdk;

import com.pritavex.qos.sdk.TTQoSSDK;

/**
 * Holds the latest NAT test measurements in static fields, so every instance and reader sees the
 * same values. All values stay 0 until the first instance is built.
 */
public class TTNATTestResults {

    /** The download throughput. */
    protected static double downloadThroughput = 0.0;

    /** The upload throughput. */
    protected static double uploadThroughput = 0.0;

    /** The average jitter. */
    protected static double averageJitter = 0.0;

    /** The maximum jitter. */
    protected static double maximumJitter = 0.0;

    /** The minimum jitter. */
    protected static double minimumJitter = 0.0;

    /** The average latency. */
    protected static double averageLatency = 0.0;

    /** The maximum latency. */
    protected static double maximumLatency = 0.0;

    /** The minimum latency. */
    protected static double minimumLatency = 0.0;

    /** The number of packets sent. */
    protected static int numberOfPacketsSent = 0;

    /** The number of packets lost. */
    protected static int numberOfPacketsLost = 0;

    /** The packet loss percentage. */
    protected static double packetLossPercentage = 0.0;

    /** The packet discard percentage. */
    protected static double packetDiscardPercentage = 0.0;

    /** The number of discarded packets. */
    protected static int numberOfDiscardedPackets = 0;

    /** The number of packets out of sequence. */
    protected static int numberOfPacketsOutOfSequence = 0;

    /**
     * Instantiates new NAT test results, copying the latest measurements from the QoS SDK.
     */
    TTNATTestResults() {

        // Each construction overwrites every value with what the QoS SDK reports at that moment.
        // This replaces the results any earlier instance showed.
        TTNATTestResults.downloadThroughput = TTQoSSDK.getDownloadThroughputMeasurement();
        TTNATTestResults.uploadThroughput = TTQoSSDK.getUploadThroughputMeasurement();
        TTNATTestResults.averageJitter = TTQoSSDK.getAverageJitterResults();
        TTNATTestResults.maximumJitter = TTQoSSDK.getMaximumJitterResults();
        TTNATTestResults.minimumJitter = TTQoSSDK.getMinimumJitterResults();
        TTNATTestResults.averageLatency = TTQoSSDK.getAverageLatency();
        TTNATTestResults.maximumLatency = TTQoSSDK.getMaximumLatency();
        TTNATTestResults.minimumLatency = TTQoSSDK.getMinimumLatency();
        TTNATTestResults.numberOfPacketsSent = TTQoSSDK.getNumPacketsSent();
        TTNATTestResults.numberOfPacketsLost = TTQoSSDK.getNumberofPacketsLost();
        // The loss and discard percentages are read from the SDK, not worked out here from the
        // packet counts.
        TTNATTestResults.packetLossPercentage = TTQoSSDK.getPacketLossPercentage();
        TTNATTestResults.numberOfDiscardedPackets = TTQoSSDK.getPacketsDiscarded();
        TTNATTestResults.packetDiscardPercentage = TTQoSSDK.getPacketDiscardPercentage();
        TTNATTestResults.numberOfPacketsOutOfSequence = TTQoSSDK.getPacketsOutOfSequence();

    }
}
