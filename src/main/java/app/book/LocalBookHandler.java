/*
 * Handles local books. It opens at the record's stored read position and starts recommendations
 * before inserting covers. It reads book properties into a local variable, so the inherited
 * bookProperty field is not set by this override.
 */
package app.book;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.Book_Property;
import com.torbedor.iReader.app.PATH;

import java.util.ArrayList;

public class LocalBookHandler extends ChapterPatchBase {

  public LocalBookHandler(String filePath) {
    super(filePath);
  }

  @Override
  public boolean openAtPosition() {
    if (layoutCore == null) {
      return false;
    }

    // Metadata is persisted only when the core returns properties, as in the base class.
    Book_Property property = layoutCore.getBookProperty();
    if (property != null) {
      bookItem.mAuthor = property.getBookAuthor();
      bookItem.mName = property.getBookName();
      bookItem.mBookID = property.getBookId();
      bookItem.mType = property.getBookType();
      DBAdapter.getInstance().updateBook(bookItem);
    }

    applyReadConfig();
    initRecommender();

    layoutCore.insertCover(1, PATH.getCoverDir() + "copyright.xhtml");
    layoutCore.insertCover(2, PATH.getCoverDir() + "copyright.xhtml");

    loadHighLights();

    return layoutCore.openPosition(bookItem.mReadPosition, autoFlip);
  }

  @Override
  public final ArrayList<String> getRecommendTags() {
    return null;
  }

  @Override
  public int getBookType() {
    return 1;
  }
}
