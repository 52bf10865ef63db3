/*
 * Describes one entry of the local file list, a book file or a directory, filled from a
 * java.io.File by loadFile. For a file, the extension picks the type code and the name without
 * extension becomes bookName; for a directory, bookName is the folder name and fileSize counts its
 * entries. A pinyin form of bookName is stored for TitleComparator, and all three comparators put
 * directories before files before ordering by size, modification time or pinyin. Two static tables
 * map extensions to type codes, each with its own coverage and fallback.
 */
package book;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.io.Serializable;
import java.util.Comparator;

/**
 * 本地书籍属性
 */
public final class LocalBook implements Serializable, BookSource{
    public static final long serialVersionUID = -856572194359751574L;
    
	public static final int STATE_INACTIVE = 0;
	
	public static final int STATE_ACTIVE = 1;
    
	public String fileName;
	
	/**
	 * Starts ACTIVE; loadFile sets INACTIVE before anything else, and isAvailableFile needs
	 * INACTIVE, so only loaded entries qualify.
	 */
	public int state = STATE_ACTIVE;
    
	public boolean isDirectory = false;
	
	public boolean isReadOnly;
	
	public File file;
	
	public int bookType;
	
	/**
	 * Bytes for a file; for a directory, the number of entries, left unchanged when listFiles
	 * returns null.
	 */
	public long fileSize;
	
	/**
	 * Sort key for TitleComparator, normally the pinyin of bookName computed in loadFile.
	 */
	public String pinYin;
	
	public String bookName;
	
	//图片路径
	public String coverPath;

	public boolean isHiddenFile;// 是否隐藏文件
	
	public boolean isNew;
	
	/**
	 * Maps a path's extension, case-insensitively, to a type code; with no dot the whole name is
	 * treated as the extension. For example Book.EPUB gives 5, and README falls through to 11.
	 */
	public static final int getTypeFromPath(String path) {
	    File file = new File(path);
	    String fileName = file.getName();
	    int dotPos = fileName.lastIndexOf('.');
	    String extension = fileName;
	    if (-1 != dotPos)
	        extension = fileName.substring(dotPos + 1);
	    String lExtension = extension.toLowerCase();

	    if (lExtension.equalsIgnoreCase("txt") || lExtension.equalsIgnoreCase("text"))
	        return 1;

	    if (lExtension.equalsIgnoreCase("epub")) {
	        return 5;
	    }

	    if (lExtension.equalsIgnoreCase("ebk2")) {
	        return 8;
	    }
	    
	    if(lExtension.equals("mobi"))
	        return 25;
	    
	    if(lExtension.equals("zyepub"))
	        return 24;
	    
	    if(lExtension.equalsIgnoreCase("ebk3"))
	    {
	    	// The whole lowercased file name is searched, so foo.ebk3 contains oo and returns 10,
	    	// while bar.ebk3 returns 9.
	    	String temp = file.getName().toLowerCase();
	        if( temp.indexOf("oo") >= 0)
	        {
	        	return 10;
	        }
	        else if( temp.indexOf("ff") >= 0)
	        {
	        	
	        }
	        return 9;
	    }
	    if(lExtension.equalsIgnoreCase("voice"))
	        return 26;
	    
	    if (lExtension.equalsIgnoreCase("album")) {
	        return 27;
	    }

	    return 11;
	}
	
	/**
	 * Exact, case-sensitive match, so DOC returns false; callers must pass a lowercase extension
	 * without the dot.
	 */
	public static boolean isOfficeExtension(String extension) {
		return extension.equals("doc") || extension.equals("docx") || extension.equals("wps") || extension.equals("wpt")
				|| extension.equals("dot") || extension.equals("dotx") || extension.equals("xls") || extension.equals("xlsx")
				|| extension.equals("xltx") || extension.equals("xlt") || extension.equals("et") || extension.equals("ett")
				|| extension.equals("csv") || extension.equals("xlsm") || extension.equals("xlsb") || extension.equals("ppt")
				|| extension.equals("pptx") || extension.equals("potx") || extension.equals("pot") || extension.equals("ppsx")
				|| extension.equals("pps") || extension.equals("dps") || extension.equals("dpt");
	}
    
    /**
     * Directories first, then ascending by size read live from file.length() rather than fileSize;
     * two directories are also compared by file.length().
     */
    public static class SizeComparator implements Comparator<LocalBook>
	{
		@Override
		public int compare(LocalBook file0, LocalBook file1) {
			long nSize0 = file0.file.length();
			long nSize1 = file1.file.length();
			if (file0.isDirectory() && !file1.isDirectory())
			{
				return -1;
			}
			else if (file1.isDirectory() && !file0.isDirectory())
			{
				return 1;
			}
			if (nSize0>nSize1)
			{
				return 1;
			} 
			else if (nSize0<nSize1)
			{
				return -1;
			}
			else 
			{
				return 0;
			}
		}
	}
    
	public static class ModifiedComparator implements Comparator<LocalBook>
	{
		@Override
	    public int compare(LocalBook file0, LocalBook file1) {
			long time0 = file0.file.lastModified();
			long time1 = file1.file.lastModified();
			if (file0.isDirectory() && !file1.isDirectory())
			{
				return -1;
			}
			else if (file1.isDirectory() && !file0.isDirectory())
			{
				return 1;
			}
			
			// Reversed comparison: the larger lastModified value sorts first, so the newest files
			// lead.
			if (time0<time1)
			{
				return 1;
			} 
			else if (time0>time1)
			{
				return -1;
			}
			else 
			{
				return 0;
			}
	    }
	}
	
	public static class TitleComparator implements Comparator<LocalBook>
	{

		public TitleComparator() {
		}

		@Override
		public int compare(LocalBook file0, LocalBook file1) 
		{
			if (file0.isDirectory() && !file1.isDirectory())
			{
				return -1;
			}
			else if (file1.isDirectory() && !file0.isDirectory())
			{
				return 1;
			}
			
			// A null pinYin sorts before any non-null one; otherwise String.compareTo orders by
			// UTF-16 code units, which makes it case-sensitive.
			if (file0.pinYin == null && file1.pinYin == null)
			{
				return 0;
			}
			if (file0.pinYin == null)
			{
				return -1;
			}
			else if (file1.pinYin == null)
			{
				return 1;
			}
			return (file0.pinYin.compareTo(file1.pinYin));
		}
	}

	
	public LocalBook() {}
	
	/**
	 * Loads with pinyin derived from the name and marks the entry as not new.
	 */
	public LocalBook(File file) {
		loadFile(file, null);
		isNew = false;
	}
	
	/**
	 * Example: Novel.txt gives fileName txt (the extension, not the name), bookType 1, bookName
	 * Novel and fileSize its byte length; the last dot splits, so a.b.txt gives bookName a.b. A
	 * passed pinYin skips the core.getPinYinStr call. Any exception is logged, and fields set
	 * before it keep their new values.
	 */
	public void loadFile(File file, String pinYin) {
		try {
			state = STATE_INACTIVE;
			this.file = file;
			if(file.isDirectory()) {
				isDirectory = true;
				File[] files = this.file.listFiles();
				if (files != null) {
					fileSize = files.length;
				}
				bookName = this.file.getName();
			} else {
				isDirectory = false;
				String extension = this.file.getName();
				int dotPos = extension.lastIndexOf('.');
				if (-1 != dotPos)
					extension = extension.substring(dotPos + 1);
				bookType = getTypeFromExtension(extension);
				this.fileName = extension;
				this.bookName = this.file.getName();
				if (-1 != dotPos)
					this.bookName = bookName.substring(0, dotPos);
				fileSize = this.file.length();
			}			
			if (pinYin == null) {
				this.pinYin = core.getPinYinStr(bookName);
			} else {
				this.pinYin = pinYin;
			}
		} catch (Exception e) {
			LOG.e(e);
		}
	}
	
	public boolean isAvailableFile() {
		return state == STATE_INACTIVE && isFile();
	}
	
	/**
	 * Lowercases before matching; an unknown extension returns -1, unlike the fallback of 11 in
	 * getTypeFromPath, and this table also covers umd, image, pdb and prc types.
	 */
	public static int getTypeFromExtension(String extension) {
		String ex = extension.toLowerCase();
		if(ex.equals("txt") || ex.equals("text")) {
			return 1;
		} else if(ex.equals("ebk3")) {
			return 9;
		} else if(ex.equals("epub")) {
			return 5;
		} else if(ex.equals("umd")) {
			return 2;
		} else if (ex.equals("jpg") || ex.equals("png") || ex.equals("gif") || ex.equals("bmp") || ex.equals("jpeg")) {
			return 6;
		} else if(ex.equals("pdb") || ex.equals("prc")) {
			return 7;
		} else if(ex.equals("ebk2")) {
			return 8;
		} else if(ex.equals("mobi"))
	        return 25;
		else if(ex.equals("zyepub"))
	        return 24;
		return -1;
	}
	
	/**
	 * the full path of this file
	 */
	@Override
	public String getPath() {
		if (file == null) {
			return "";
		}
		return file.getAbsolutePath();
	}
	
	/**
	 * Keeps the trailing slash: /sdcard/books/a.txt gives /sdcard/books/. With no file, getPath
	 * returns an empty string and so does this method.
	 */
	public String getParentPath() {
		String filePath = getPath();
		return filePath.substring(0, filePath.lastIndexOf("/")+1);
	}
	
	// return file name, not full path
	public String getBookName() {
		return bookName;
	}
	
	public int getTypeCode() {
		return bookType;
	}
	
	@Override
	public int getBookType()
	{
		return bookType;
	}
	
	public boolean isTxt()
	{ 
		return bookType == 1;
	}
	
	public boolean isUmd()
	{ 
		return bookType == 2;
	}
	
	public final boolean isEpub()
	{
		return bookType == 5;
	}
	
	public final boolean isImage()
	{
		return bookType == 6;
	}
	
	public boolean isStateActive() {
		return state == STATE_ACTIVE;
	}

	public boolean isDirectory() {
		return isDirectory;
	}			
	public boolean isFile() {
		return !isDirectory;
	}	
	
	@Override
	public String getAbsolutePath() {
		return file.getAbsolutePath();
	}
}
