package ideas;

public class NoteSwitchItem {
}
