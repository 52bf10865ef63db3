/*
 * Maps cartoon book and paint ids to file paths under the cartoon cache directory and lists the
 * paint ids already stored for a book. getTempPathFor writes the "<book>/<book>_<paint>.epub" form
 * that getChapterIds later parses back. Most other PathProvider methods return null.
 */
package app.cartoon2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.util2.StorageUtils;
import app.util2.StringUtil;

import download.PathProvider;

public class CartoonFileStore implements PathProvider
{

	@Override
	public String getCachePath()
	{
		// Every path here is built on this root, so changing it moves all temp and .cps files.
		return StorageUtils.getBasePath() + "iReader/cartoon/";
	}

	@Override
	public String getTaskFilePath(String filePath, int paintId)
	{
		return null;
	}

	@Override
	public String getTempPath(String bookId)
	{
		return null;
	}

	@Override
	public String getTempPathFor(String filePath, int paintId)
	{
		// For example, filePath "12" and paintId 5 give the cache root plus "12/12_5.epub".
		return getCachePath() + filePath + "/" + filePath + "_" + paintId + ".epub";
	}

	@Override
	public String getRootPath()
	{
		return getCachePath();
	}

	@Override
	public String getFilePath(String filePath)
	{
		// For example, "12" maps to the cache root plus ".zycl/12.cps".
		return getCachePath() + ".zycl/" + filePath + ".cps";
	}

	@Override
	public String getAlbumPathById(int albumId)
	{
		return null;
	}

	@Override
	public List<String> listPaths()
	{
		return null;
	}

	@Override
	public String getBasePath(int state)
	{
		return null;
	}

	@Override
	public String getChapterPath(String title, int paintId)
	{
		return null;
	}

	@Override
	public String getCachePathByType(int taskType)
	{
		return null;
	}

	@Override
	public String getAlbumDir(String albumTitle)
	{
		return null;
	}

	@Override
		public List<Integer> getChapterIds(String bookId)
		{
			// When the book directory does not exist the list stays empty.
			List<Integer> list = new ArrayList<Integer>();

			String path = getCachePath() + bookId + "/";
			File file = new File(path);
			if (file.isDirectory())
			{
				File[] nodes = file.listFiles();
				String name;
				String[] arr;
				int paintId;
				for (int i = 0; i < nodes.length; i++)
				{
					if (!nodes[i].getName().endsWith(".epub"))
					{
						continue;
					}
					name = nodes[i].getName().substring(0, nodes[i].getName().lastIndexOf("."));
					if (StringUtil.isEmpty(name))
					{
						continue;
					}
					// For example, "12_5.epub" becomes "12_5", splits into ["12","5"] and adds 5;
					// a non-numeric second part makes Integer.parseInt throw NumberFormatException
					// out of this method.
					arr = name.split("_");
					if (arr.length > 1 && !StringUtil.isEmpty(arr[1]))
					{
						paintId = Integer.parseInt(arr[1]);
						list.add(paintId);
					}
				}

			}

			return list;
		}
	
	@Override
	public String getBookPath(String filePath, int paintId)
	{
		return null;
	}

	@Override
	public List<String> listDirectories()
	{
		return null;
	}

	@Override
	public String getLegacyPath()
	{
		return null;
	}

}
