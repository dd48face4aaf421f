package com.Mellador.bit.interface_;

public interface ConnectStateInterface {
    void connect(boolean isConnected);
}
