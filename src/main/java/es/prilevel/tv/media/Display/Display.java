/*
 * Immutable holder for one display mode, with its id, physical width and height, and refresh rate,
 * as UhdHelper copies them from the platform's mode.
 */
package es.prilevel.tv.media.Display;

/**
 * The display values DisplayHelper works with, copied from the platform's display modes.
 */
public class Display {
    /**
     * All four values are set once by the constructor; there are no setters.
     */
    public static class Mode {
        private final int modeId;
        private final int physicalWidth;
        private final int physicalHeight;
        private final float refreshRate;

        public Mode(int modeId, int physicalWidth, int physicalHeight, float refreshRate) {
            this.modeId = modeId;
            this.physicalWidth = physicalWidth;
            this.physicalHeight = physicalHeight;
            this.refreshRate = refreshRate;
        }

        public int getModeId() {
            return modeId;
        }

        public int getPhysicalWidth() {
            return physicalWidth;
        }

        public int getPhysicalHeight() {
            return physicalHeight;
        }

        public float getRefreshRate() {
            return refreshRate;
        }
    }
}
