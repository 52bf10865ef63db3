package reader;

/**
 * 阅读页的全局状态: isReading 为 true 表示有书正在阅读页中打开; 阅读页的付费逻辑销毁时清掉。
 */
public class ReaderState {
    public static volatile boolean isReading;
}
