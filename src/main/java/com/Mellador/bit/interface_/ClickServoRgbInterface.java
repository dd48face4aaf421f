package com.Mellador.bit.interface_;

public interface ClickServoRgbInterface {
    /** clickIndex: 0 = servo_button, 1 = rgb_button. */
    void clickEvent(int clickIndex);
}
