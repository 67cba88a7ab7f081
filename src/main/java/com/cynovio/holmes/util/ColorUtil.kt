package com.cynovio.holmes.util

/**
 * Util for Color operations
 */
object ColorUtil {

    private val COLORS = intArrayOf(
            -0x0bbcca, // red
            -0x16e19d, // pink
            -0x63d850, // purple
            -0x98c549, // deep purple
            -0xc0ae4b, // indigo
            -0xde690d, // blue
            -0xfc560c, // light blue
            -0xff432c, // cyan
            -0xff6978, // teal
            -0xb350b0, // green
            -0x743cb6, // light green
            -0x3223c7, // lime
            -0x14c5,   // yellow
            -0x3ef9,   // amber
            -0x6800,   // orange
            -0x2a00,
            -0x5500,
            -0x9300,
            -0xa8de,   // deep orange
            -0x86aab8, // brown
            -0x616162, // grey
            -0x9f8275, // blue grey
            -0xc771c4,
            -0x9760c8,
            -0x504bd5,
            -0xff6e16,
            -0xff472c,
            -0xff405b,
            -0x9dff16,
            -0xcfb002,
            -0xd69d01
    )

    private val COLORS_NUMBER = COLORS.size

    /**
     * 0xE5 shl 24 overflows to a negative Int; subtracting it from an opaque ARGB color keeps
     * alpha at 0xFF - 0xE5 + ... wrapping, so it only yields the intended alpha for colors whose
     * alpha byte is FF.
     */
    private val TRANSPARENCY_TO_APPLY = 0xE5 shl 24

    //Transparency of color calculated by N% of the alpha (FF) aprox = E5

    ///////////////////////////////////////////////////////////////////////////
    // Public methods
    ///////////////////////////////////////////////////////////////////////////
    /**
     * Get the color related to the seed.
     *
     * @param seed
     * @return color of the seed or the color 0 if is is empty
     */
    fun getColorBySeed(seed: String?): Int {
        // Null, empty and whitespace-only seeds all map to the first color.
        return if (seed == null || seed.isBlank()) {
            COLORS[0]
        } else COLORS[Math.abs(seed.hashCode() % COLORS_NUMBER)]
    }

    /**
     * Add a certain transparency to a given color
     * See constant TRANSPARENCY_TO_APPLY
     *
     * @param color
     * @return color with certain transparency
     */
    fun applyColorTransparency(color: Int): Int {
        return color - TRANSPARENCY_TO_APPLY
    }
}
