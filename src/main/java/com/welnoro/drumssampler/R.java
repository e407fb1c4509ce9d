package com.welnoro.drumssampler;

/**
 * Resource constants for this app.
 */
public final class R {

    /**
     * Resource constants for drawable assets.
     */
    @SuppressWarnings("WeakerAccess")
    public static final class drawable {

        public static int ic_acoustic_drum_kit = 0x7F040000;
        public static int ic_bass_guitar = 0x7F040001;
        public static int ic_drum_machine = 0x7F040008;
        public static int ic_electro_drum_kit = 0x7F040009;
        public static int ic_launcher_background = 0x7F04000A;
        public static int ic_launcher_foreground = 0x7F04000B;
        public static int ic_synth_bass = 0x7F04000C;

        private drawable() {}
    }

    /**
     * Resource constants for mipmap assets.
     */
    @SuppressWarnings("WeakerAccess")
    public static final class mipmap {
        public static int ic_launcher = 0x7F080000;
        public static int ic_launcher_round = 0x7F080001;

        private mipmap() {}
    }

    /**
     * Resource constants for string resources.
     */
    @SuppressWarnings("WeakerAccess")
    public static final class string {
        public static int app_name = 0x7F090003;

        private string() {}
    }

    /**
     * Resource constants for themes and styles.
     */
    @SuppressWarnings("WeakerAccess")
    public static final class style {
        public static int Theme_DrumsSampler = 0x7F0A0009;

        private style() {}
    }

    /**
     * Resource constants for xml assets and resources.
     */
    @SuppressWarnings("WeakerAccess")
    public static final class xml {
        public static int usb_device_filter = 0x7F0C0000;

        private xml() {}
    }

    private R() {}
}
