package editor.emot;

public class EmotSpan {
}
