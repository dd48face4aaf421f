package com.Mellador.bit.interface_;

public interface UHandbitReceiveInterface {
    /** from: the value 1..7 the uHandbit reported in its 15 frame. */
    void uHandReceive(int from);
}
