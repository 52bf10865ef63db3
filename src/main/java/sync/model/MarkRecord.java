/*
 * Plain holder for one mark: database record id, kind code and date.
 */
package sync.model;

public class MarkRecord
{
    public long date;
    public int kind;
    public long recordId;
}
