/*
 * Fixed set of eight keys; ordinals follow this declaration order.
 */
package com.calterio.ble

/** 可发送到眼镜的按键，见 GDBleSdk.sendKey */
enum class GDBleKey {
    UP, DOWN, LEFT, RIGHT, CENTER, BACK, HOME, REFRESH
}
