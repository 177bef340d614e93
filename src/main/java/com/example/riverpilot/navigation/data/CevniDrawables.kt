/*
 * Maps each integer CATNMK code to the drawable resource of a CEVNI sign, so callers can show a
 * sign icon for a code. The codes run from 1 to 108 with no gaps. Several codes share one image:
 * 23 and 24 both give b1, 46 and 47 give d2, and 48 and 49 give d3. The codes do not follow the
 * order of the drawable names, so 20 maps to a20 and 21 maps to a18. Both lookups read the same
 * private map, and neither needs any call made before it.
 */
package com.example.riverpilot.navigation.data

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.appcompat.content.res.AppCompatResources
import com.example.riverpilot.R

/**
 * As a Kotlin object, the map is built once, on first access. It is read-only after that, so later
 * lookups cannot change it.
 */
object CevniDrawables {

    // CATNMK code -> CEVNI sign drawable
    private val map = mapOf(
        1  to R.drawable.cevni_a1,
        2  to R.drawable.cevni_a1a,
        3  to R.drawable.cevni_a2,
        4  to R.drawable.cevni_a3,
        5  to R.drawable.cevni_a4,
        6  to R.drawable.cevni_a5,
        7  to R.drawable.cevni_a5_1,
        8  to R.drawable.cevni_a6,
        9  to R.drawable.cevni_a7,
        10 to R.drawable.cevni_a8,
        11 to R.drawable.cevni_a9,
        12 to R.drawable.cevni_a10a,
        13 to R.drawable.cevni_a10b,
        14 to R.drawable.cevni_a12,
        15 to R.drawable.cevni_a13,
        16 to R.drawable.cevni_a14,
        17 to R.drawable.cevni_a15,
        18 to R.drawable.cevni_a16,
        19 to R.drawable.cevni_a17,
        20 to R.drawable.cevni_a20,
        21 to R.drawable.cevni_a18,
        22 to R.drawable.cevni_a19,

        23 to R.drawable.cevni_b1,
        24 to R.drawable.cevni_b1,
        25 to R.drawable.cevni_b2a,
        26 to R.drawable.cevni_b2b,
        27 to R.drawable.cevni_b3a,
        28 to R.drawable.cevni_b3b,
        29 to R.drawable.cevni_b4a,
        30 to R.drawable.cevni_b4b,
        31 to R.drawable.cevni_b5,
        32 to R.drawable.cevni_b6,
        33 to R.drawable.cevni_b7,
        34 to R.drawable.cevni_b8,
        35 to R.drawable.cevni_b9a,
        36 to R.drawable.cevni_b9b,
        37 to R.drawable.cevni_b11,

        38 to R.drawable.cevni_c1,
        39 to R.drawable.cevni_c2,
        40 to R.drawable.cevni_c3,
        41 to R.drawable.cevni_c4,
        42 to R.drawable.cevni_c5a,
        43 to R.drawable.cevni_c5b,

        44 to R.drawable.cevni_d1a,
        45 to R.drawable.cevni_d1b,
        46 to R.drawable.cevni_d2,
        47 to R.drawable.cevni_d2,
        48 to R.drawable.cevni_d3,
        49 to R.drawable.cevni_d3,

        50 to R.drawable.cevni_e1,
        51 to R.drawable.cevni_e2,
        52 to R.drawable.cevni_e3,
        53 to R.drawable.cevni_e4a,
        54 to R.drawable.cevni_e4b,
        55 to R.drawable.cevni_e5,
        56 to R.drawable.cevni_e5_1,
        57 to R.drawable.cevni_e5_2,
        58 to R.drawable.cevni_e5_3,
        59 to R.drawable.cevni_e5_4,
        60 to R.drawable.cevni_e5_5,
        61 to R.drawable.cevni_e5_6,
        62 to R.drawable.cevni_e5_7,
        63 to R.drawable.cevni_e5_8,
        64 to R.drawable.cevni_e5_9,
        65 to R.drawable.cevni_e5_10,
        66 to R.drawable.cevni_e5_11,
        67 to R.drawable.cevni_e5_12,
        68 to R.drawable.cevni_e5_13,
        69 to R.drawable.cevni_e5_14,
        70 to R.drawable.cevni_e5_15,
        71 to R.drawable.cevni_e6,
        72 to R.drawable.cevni_e7,
        73 to R.drawable.cevni_e7_1,
        74 to R.drawable.cevni_e8,
        75 to R.drawable.cevni_e9a,
        76 to R.drawable.cevni_e9b,
        77 to R.drawable.cevni_e9c,
        78 to R.drawable.cevni_e9d,
        79 to R.drawable.cevni_e9e,
        80 to R.drawable.cevni_e9f,
        81 to R.drawable.cevni_e9g,
        82 to R.drawable.cevni_e9h,
        83 to R.drawable.cevni_e9i,
        84 to R.drawable.cevni_e10a,
        85 to R.drawable.cevni_e10b,
        86 to R.drawable.cevni_e10c,
        87 to R.drawable.cevni_e10d,
        88 to R.drawable.cevni_e10e,
        89 to R.drawable.cevni_e10f,
        90 to R.drawable.cevni_e11,
        91 to R.drawable.cevni_e13,
        92 to R.drawable.cevni_e14,
        93 to R.drawable.cevni_e15,
        94 to R.drawable.cevni_e16,
        95 to R.drawable.cevni_e17,
        96 to R.drawable.cevni_e18,
        97 to R.drawable.cevni_e19,
        98 to R.drawable.cevni_e20,
        99 to R.drawable.cevni_e23,
        100 to R.drawable.cevni_e24,
        101 to R.drawable.cevni_e21,
        102 to R.drawable.cevni_e22,
        103 to R.drawable.cevni_b12,
        104 to R.drawable.cevni_e25,
        105 to R.drawable.cevni_e26,
        106 to R.drawable.cevni_e26_1,
        107 to R.drawable.cevni_e27,
        108 to R.drawable.cevni_e27_1
    )

    /**
     * Looks up the resource id first and only then asks AppCompatResources to load it with the
     * given context. An unknown code such as 0 or 109 stops at the map lookup, and the method
     * returns null without touching resources. A valid code returns whatever AppCompatResources
     * gives for that id.
     */
    fun getDrawable(context: Context, catnmk: Int): Drawable? =
        map[catnmk]?.let { AppCompatResources.getDrawable(context, it) }

    /**
     * Gives the raw resource id with no Context needed, for callers that load or compare images
     * themselves. It returns null for any code outside 1 to 108.
     */
    fun resIdOrNull(catnmk: Int): Int? = map[catnmk]
}
