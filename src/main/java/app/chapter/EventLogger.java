package app.chapter;

public class EventLogger {
}
