package com.Mellador.bit.interface_;

public interface DirectionControlInterface {
    void directionBack(boolean isRecv);
}
