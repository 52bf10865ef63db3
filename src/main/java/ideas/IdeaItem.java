package ideas;

/**
 * An item of the "wonderful ideas" cards in the chapter list: a note of the idea circle, or the
 * switch card that shows/hides them.
 */
public interface IdeaItem {
}
