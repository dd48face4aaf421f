package com.Mellador.bit.interface_;

public interface DistanceInterface {
    void distance(int value);
}
