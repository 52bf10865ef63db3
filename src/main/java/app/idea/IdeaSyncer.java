package app.idea;

public class IdeaSyncer {
}
