/*
 * Holds one history row: its database id and the keyword text.
 */
package app.reader.sync;

public class HistoryItem
{
    public int     historyId;
    public String info;
}
