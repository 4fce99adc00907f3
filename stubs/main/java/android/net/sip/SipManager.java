// Stand-in for android.net.sip.SipManager (the platform SIP API, removed from the SDK the app is
// built against here). The app only declares a field of this type and never uses it.
package android.net.sip;

public class SipManager {
}
