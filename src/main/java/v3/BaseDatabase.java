package v3;

public class BaseDatabase {
}
