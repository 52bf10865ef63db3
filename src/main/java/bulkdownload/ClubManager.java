package bulkdownload;

public class ClubManager {
}
