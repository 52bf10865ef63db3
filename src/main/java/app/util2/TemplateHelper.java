package app.util2;

public class TemplateHelper {
}
