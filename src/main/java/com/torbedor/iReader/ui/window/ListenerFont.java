package com.torbedor.iReader.ui.window;

public interface ListenerFont {
}
