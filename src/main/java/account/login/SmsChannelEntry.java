package account.login;

public class SmsChannelEntry {
    public String name;
    public LoginType channel;

    public SmsChannelEntry(String n, int c) {
        name = n;
        // Only the LoginType from fromCode is kept, not the raw int.
        channel = LoginType.fromCode(c);
    }
}
