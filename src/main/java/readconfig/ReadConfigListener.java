package readconfig;

public interface ReadConfigListener {
}
