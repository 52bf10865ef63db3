/*
 * Plain serializable data holder for one side-panel plugin; its fields are public and set
 * directly, with no validation.
 */
package slide;

import java.io.Serializable;

/**
 * 侧栏配置(Slide 的 Plugin 元素)里的一个插件：名称、版本、下载地址与校验值
 */
public class Plugin2 implements Serializable {
	public String id;
	public String name;
	public String showName;
	public String version;
	/** 要求的客户端版本 */
	public String applyVersion;
	public String url;
	public String iconUrl;
	public String crc;
	/** 1 时不在侧栏显示 */
	public int hide;
}
