/*
 * Holds one mutable static flag shared by every caller in the process.
 */
package jsbridge;

/**
 * 网页里是否投过票(插件据此刷新页面), 插件读后复位
 */
public class VoteState {
    public static boolean voted;
}
