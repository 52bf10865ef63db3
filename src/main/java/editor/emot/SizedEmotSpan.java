package editor.emot;

public class SizedEmotSpan {
}
