// Stand-in for the SIP stack's (org.pjsip) Opus codec settings.
package org.pjsip.media;

public class OpusCodecConfig {
    boolean constantBitRate;
    int channelCount;
    int sampleRate;
    int complexity;
    int bitRate;
    int packetLoss;
    int initialBitrate;

    public void setConstantBitRate(boolean constantBitRate) {
        this.constantBitRate = constantBitRate;
    }

    public void setChannelCount(int channelCount) {
        this.channelCount = channelCount;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setComplexity(int complexity) {
        this.complexity = complexity;
    }

    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    public void setPacketLoss(int packetLoss) {
        this.packetLoss = packetLoss;
    }

    public void setInitialBitrate(int initialBitrate) {
        this.initialBitrate = initialBitrate;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    @Override
    public String toString() {
        return "OpusCodecConfig{cbr=" + constantBitRate + ", channels=" + channelCount + ", rate=" + sampleRate
                + ", bitrate=" + bitRate + ", initialBitrate=" + initialBitrate + ", complexity=" + complexity
                + ", packetLoss=" + packetLoss + "}";
    }
}
