// Stand-in for the SIP stack's (org.pjsip) media configuration (clock rates, jitter buffer, echo canceller).
package org.pjsip.media;

/**
 * The values are only stored: this stub's Pjsua.initPjsua ignores them, whereas PJSIP applies them
 * to its media setup.
 */
public class MediaConfig {
    int clockRate = 16000;
    int sndClockRate;
    int channelCount = 1;
    int jbInit;
    int ptime = 20;
    int txDropPercentage;
    int rxDropPercentage;
    int ecOptions;
    int ecTailLength;

    public void setClockRate(int clockRate) {
        this.clockRate = clockRate;
    }

    public void setSndClockRate(int sndClockRate) {
        this.sndClockRate = sndClockRate;
    }

    public void setChannelCount(int channelCount) {
        this.channelCount = channelCount;
    }

    public void setJbInit(int jbInit) {
        this.jbInit = jbInit;
    }

    public void setPtime(int ptime) {
        this.ptime = ptime;
    }

    public void setTxDropPercentage(int txDropPercentage) {
        this.txDropPercentage = txDropPercentage;
    }

    public void setRxDropPercentage(int rxDropPercentage) {
        this.rxDropPercentage = rxDropPercentage;
    }

    public void setEcOptions(int ecOptions) {
        this.ecOptions = ecOptions;
    }

    public void setEcTailLength(int ecTailLength) {
        this.ecTailLength = ecTailLength;
    }
}
