package com.Mellador.bit.interface_;

public interface BatteryInterface {
    void battery(float vol);
}
