package readtime;

/**
 * 书架头部阅读时长控制；书架页面只持有它的引用。
 */
public class ReadTimeController {
}
