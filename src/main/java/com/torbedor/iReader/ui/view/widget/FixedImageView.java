package com.torbedor.iReader.ui.view.widget;

public class FixedImageView {
}
