/*
 * Holds one slide-menu entry built from parsed attributes: a display name, icon fields, a link, an
 * introduction, an id and a bar type, plus a list of Plugin2 entries created on first use. Plugin
 * lookups return null or zero instead of failing when the list is absent or the index is out of
 * range.
 */
package slide;

import java.io.Serializable;
import java.util.ArrayList;

public class Slide implements Serializable {
	public static final int PLUGIN_FLAG_SET = 1;
	public static final int PLUGIN_FLAG_NONE = 0;
	public String name;
	public String iconName;
	public String iconUrl;
	public ArrayList<Plugin2> plugins;// 插件文件
	public String url;
	public String introduce;// introduce
	public String id = "";
	public String barType;
	public int pluginFlag;

	public Slide(String name, String iconName, String iconUrl) {
		super();
		this.name = name;
		this.iconName = iconName;
		this.iconUrl = iconUrl;
	}

	public void addPlugin(Plugin2 p) {
		if (plugins == null) {
			plugins = new ArrayList<Plugin2>();
		}
		plugins.add(p);
	}

	public boolean isPluginsEmpty() {
		return plugins == null || plugins.isEmpty();
	}

	public boolean hasPlugin() {
		// True only when the parser set the flag to PLUGIN_FLAG_SET, which does not depend on
		// whether plugins holds any entries.
		return pluginFlag == PLUGIN_FLAG_SET;
	}

	public int getPluginCount() {
		return plugins == null ? 0 : plugins.size();
	}

	public Plugin2 getPlugin(int index) {
		if (isPluginsEmpty()) {
			return null;
		}
		if (index >= 0 && index < getPluginCount()) {
			return plugins.get(index);
		}
		return null;
	}

	public Slide(String name, String iconName, String iconUrl, String url,
			String introduce, String id, String customBool) {
		this(name, iconName, iconUrl);
		this.url = url;
		this.introduce = introduce;
		this.id = id;
		this.iconUrl = iconUrl;
		this.barType = customBool;
	}

}
