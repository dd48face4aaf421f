package com.Mellador.bit.interface_;

public interface ClickServoCenterInterface {
    void clickServoCenter();
}
