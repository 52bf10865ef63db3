package sync.model;

/**
 * A plain holder. Fields stay null or zero until assigned.
 */
public class TextNote
{
    public String uniqueKey;
    public int style;
    public String remark;
    public String positionS;
}
