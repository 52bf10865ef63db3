/*
 * Holds one page of reserve-shelf results. FilterListener books in the raw list are compared by
 * id, so list lookups and sets treat two rows with the same id as one book.
 */
package sync.model;

import java.util.List;

/**
 * 云书架"预售/实体书"页的一页数据：提示语与书籍列表
 */
public class FilterOption
{
    public String tipMessage;
    /** FilterListener items */
    public List books;

    /**
     * One reserve shelf book. Equality uses id alone.
     */
    public static class FilterListener extends BookEntry
    {
        public String id;
        public String name;
        public String author;
        public String picUrl;
        public String createTime;
        public String isbn;
        public String bookUrl;
        public String buyUrl;
        public String bottom;
        public boolean isShelf;
        /** Tip and description shown under the row; cleared once the book is on sale. */
        public String reserveTip;
        public String reserveDesc;

        /**
         * The book name and id for the BookEntry base come straight from the name and id fields.
         */
        @Override
        public String getBookName()
        {
            return name;
        }

        @Override
        public String getBookId()
        {
            return id;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
                return true;
            if (!(obj instanceof FilterListener))
                return false;
            String otherId = ((FilterListener) obj).id;
            // Two books with null ids count as equal, and hashCode returns 0 for null, so the pair
            // stays consistent.
            return id == null ? otherId == null : id.equals(otherId);
        }

        @Override
        public int hashCode()
        {
            return id == null ? 0 : id.hashCode();
        }
    }
}
