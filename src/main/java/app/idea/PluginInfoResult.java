package app.idea;

/**
 * 服务端 json 应答：{"code":0,"msg":"","body":...}，data 为 body 解析后的对象
 */
public class PluginInfoResult<T> {
    public int code;
    public String msg;
    public T data;

    public boolean isSuccess() {
        return code == 0;
    }
}
