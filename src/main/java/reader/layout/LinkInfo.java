/*
 * Plain holder pairing an int index with a name string.
 */
package reader.layout;

public class LinkInfo {
    public int index;
    public String name;
}
