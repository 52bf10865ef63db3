package reader.idea;

public class HighlightNote {
}
