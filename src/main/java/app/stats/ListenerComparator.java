/*
 * Sorts playback listeners by ascending weight and hands out increasing weights for new
 * registrations.
 */
package app.stats;

import java.util.Comparator;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 按权重排序播放监听。内置监听用负权重排在最前, 外部监听按注册顺序从 100 递增。
 */
public class ListenerComparator implements Comparator<PlaybackListener> {
    private static final AtomicInteger sNextWeight = new AtomicInteger(100);

    public static int nextWeight() {
        // incrementAndGet returns the new value, so the first weight handed out is 101.
        return sNextWeight.incrementAndGet();
    }

    @Override
    public int compare(PlaybackListener l1, PlaybackListener l2) {
        return Integer.compare(l1.getWeight(), l2.getWeight());
    }
}
