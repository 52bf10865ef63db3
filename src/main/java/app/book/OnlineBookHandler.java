/*
 * Reports book type 2 and keeps isLoading true, so recommendations load.
 */
package app.book;

public class OnlineBookHandler extends ChapterPatchBase {

  public OnlineBookHandler(String filePath) {
    super(filePath);
  }

  @Override
  public int getBookType() {
    return 2;
  }

  @Override
  public boolean isLoading() {
    return true;
  }
}
