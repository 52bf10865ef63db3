/*
 * Pairs a display name with the login type decoded from an integer code.
 */
package account.login;

public class SmsChannelEntry {
    public String name;
    public LoginType channel;

    public SmsChannelEntry(String name, int code) {
        this.name = name;
        channel = LoginType.fromCode(code);
    }
}
