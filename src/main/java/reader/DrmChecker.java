package reader;

public interface DrmChecker {
}
