// Stand-in for the second ad SDK's placement base, holding its display options.
package com.millennialmedia.internal;

public class AdPlacement {
    public static class DisplayOptions {
        private boolean immersive;

        public DisplayOptions setImmersive(boolean immersive) {
            this.immersive = immersive;
            return this;
        }
    }
}
