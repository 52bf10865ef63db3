/*
 * An ordered list of Slide entries forming one menu row, created on the first addSlide. Count and
 * lookup return 0 or null when the list is absent or the index is outside 0 to count-1.
 */
package slide;

import java.util.ArrayList;

public class SlideLine {

    public ArrayList<Slide> slides;

    public boolean isEmpty() {
        return slides == null || slides.isEmpty();
    }

    public int getSlideCount() {
        if (isEmpty()) {
            return 0;
        } else {
            return slides.size();
        }
    }

    public void addSlide(Slide slide) {
        if (slides == null) {
            slides = new ArrayList<Slide>();
        }
        slides.add(slide);
    }

    public Slide getSlide(int index) {
        if (index >= getSlideCount() || index < 0) {
            return null;
        }
        if (isEmpty()) {
            return null;
        } else {
            return slides.get(index);
        }
    }

}
