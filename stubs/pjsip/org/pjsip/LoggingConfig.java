// Stand-in for the SIP stack's (org.pjsip) logging configuration.
package org.pjsip;

public class LoggingConfig {
    int level;
    int consoleLevel;

    public void setLevel(int level) {
        this.level = level;
    }

    public void setConsoleLevel(int consoleLevel) {
        this.consoleLevel = consoleLevel;
    }
}
