// Stand-in for the EpMedia library's EpVideo: a source video plus edits, kept as ffmpeg -vf
// filters in the order they were added.
package VideoHandle;

import java.util.ArrayList;
import java.util.List;

public class EpVideo {

    final String path;
    final List<String> filters = new ArrayList<>();

    public EpVideo(String path) {
        this.path = path;
    }

    /** Turns counter-clockwise by 90, 180 or 270 degrees (others: no turn); flip also mirrors left-right. */
    public EpVideo rotation(int degrees, boolean flip) {
        switch (((degrees % 360) + 360) % 360) {
            case 90:
                filters.add("transpose=cclock");
                break;
            case 180:
                filters.add("transpose=clock,transpose=clock");
                break;
            case 270:
                filters.add("transpose=clock");
                break;
            default:
                break;
        }
        if (flip) {
            filters.add("hflip");
        }
        return this;
    }

    /** Crops to width x height at (x, y), in video pixels; sizes round down to even numbers. */
    public EpVideo crop(float width, float height, float x, float y) {
        int w = Math.max(2, ((int) width) & ~1);
        int h = Math.max(2, ((int) height) & ~1);
        int left = Math.max(0, (int) x);
        int top = Math.max(0, (int) y);
        filters.add("crop=" + w + ":" + h + ":" + left + ":" + top);
        return this;
    }
}
