package editor.span;

public abstract class EditorSpan {
}
