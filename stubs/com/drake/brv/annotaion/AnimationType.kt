// Stand-in for BRV's com.drake.brv.annotaion.AnimationType (BRV is not on Maven Central).
package com.drake.brv.annotaion

/**
 * BRV also has scale and slide types; only these two exist here.
 */
enum class AnimationType { NONE, ALPHA }
