package reader.idea;

public abstract class AppSqliteHelper {
}
