package ideas;

/**
 * The switch card above the wonderful ideas; id is the chapter it belongs to.
 */
public class NoteSwitchItem implements IdeaItem {
    public String id;

    public NoteSwitchItem(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public int getUIType() {
        return 6;
    }
}
