package com.Mellador.bit.interface_;

public interface RayLightInterface {
    void rayLight(int value);
}
