// Stand-in for the SIP stack's (org.pjsip) parameters of an IP address change.
package org.pjsip.transport;

public class IpChangeParam {
}
