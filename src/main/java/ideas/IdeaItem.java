package ideas;

public interface IdeaItem {
}
