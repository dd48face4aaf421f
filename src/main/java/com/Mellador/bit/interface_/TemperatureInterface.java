package com.Mellador.bit.interface_;

public interface TemperatureInterface {
    void temperature(String recText);
}
