package com.Mellador.bit.interface_;

public interface UHandbitReceiveInterface {
    /** state: the value 1..7 the uHandbit reported in its 15 frame. */
    void uHandReceive(int state);
}
