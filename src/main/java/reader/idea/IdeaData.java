package reader.idea;

public class IdeaData {
}
