/*
 * Marker view contract that adds nothing to BaseView's loading, toast and application hooks.
 */
package com.seltalia.fairyland.mvp.views;

public interface MainView extends BaseView{
}
