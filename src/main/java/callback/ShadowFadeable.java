/*
 * Implementing views get night-mode switching mapped onto their own shadow fade.
 */
package callback;

/**
 * 夜间模式下可淡入/淡出阴影遮罩的视图
 */
public interface ShadowFadeable {

	void fadeShadow(boolean fadeIn);

	/**
	 * 夜间模式开启时淡入遮罩，关闭时淡出
	 */
	default void setNightMode(boolean night) {
		fadeShadow(night);
	}
}
