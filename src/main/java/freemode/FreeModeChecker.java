package freemode;

public class FreeModeChecker {
}
