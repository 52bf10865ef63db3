package com.torbedor.iReader.read.ui;

public class BookView {
}
