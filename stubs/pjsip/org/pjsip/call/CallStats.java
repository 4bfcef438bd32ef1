// Stand-in for the SIP stack's (org.pjsip) media statistics of a call. With no network there is no RTP, so the stream figures stay zero.
package org.pjsip.call;

public class CallStats {
    private final String codecName;
    private final int codecClockRate;
    private final StreamStat tx = new StreamStat();
    private final StreamStat rx = new StreamStat();

    public CallStats(String codecName, int codecClockRate) {
        this.codecName = codecName;
        this.codecClockRate = codecClockRate;
    }

    public String getCodecName() {
        return codecName;
    }

    public int getCodecClockRate() {
        return codecClockRate;
    }

    public StreamStat getTxRtcpStreamStats() {
        return tx;
    }

    public StreamStat getRxRtcpStreamStats() {
        return rx;
    }

    public static class StreamStat {
        public double getJitterMax() {
            return 0;
        }

        public float getAvgBps() {
            return 0;
        }

        public double getPacketLossPercentage() {
            return 0;
        }
    }
}
