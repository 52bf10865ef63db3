package invalidate;

/**
 * A view that can stop its own invalidation while an animation redraws it another way.
 */
public interface InvalidateBlocker {
    void setInvalidateBlocked(boolean blocked);
}
