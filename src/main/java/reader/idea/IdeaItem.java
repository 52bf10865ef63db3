package reader.idea;

public class IdeaItem {
}
