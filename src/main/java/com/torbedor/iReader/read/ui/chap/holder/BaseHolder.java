package com.torbedor.iReader.read.ui.chap.holder;

public abstract class BaseHolder<T> {
}
