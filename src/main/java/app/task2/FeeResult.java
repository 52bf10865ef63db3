/*
 * Plain holder for a fee lookup's type, URL, status, token and token type.
 */
package app.task2;

public class FeeResult {
    public int type;
    public String url;
    public int status;
    public String token;
    public String tokenType;
}
