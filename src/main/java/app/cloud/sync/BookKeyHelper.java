package app.cloud.sync;

public class BookKeyHelper {
}
