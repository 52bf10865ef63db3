package readstyle;

public class UserStoreConfig {
}
