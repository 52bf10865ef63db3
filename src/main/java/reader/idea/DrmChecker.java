package reader.idea;

public interface DrmChecker {
}
