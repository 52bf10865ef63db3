/*
 * Marker view contract with nothing beyond BaseView's loading, toast and application hooks.
 */
package com.seltalia.fairyland.mvp.views;

public interface VedioAdManagerView extends BaseView {
}
