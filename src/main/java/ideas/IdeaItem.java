package ideas;

/**
 * An item of the "wonderful ideas" cards in the chapter list: a note of the idea circle, or the
 * switch card that shows/hides them.
 */
public interface IdeaItem {
    /** 卡片类型(列表的 view type): 笔记卡片 5, 开关卡片 6 */
    int getUIType();
}
