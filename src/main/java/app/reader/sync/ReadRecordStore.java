/*
 * Stores up to ten read book ids in shared preferences under the ReadRecord key. Ids are joined
 * with | as text, encoded through Common with the account data key, then Base64 encoded. load
 * reverses this when the shared instance is built. add, remove and contains only touch the
 * in-memory list, so save must run to persist changes, and it keeps only the newest ten.
 */
package app.reader.sync;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.JNI.Common;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.tools.BASE64;
import com.torbedor.iReader.tools.LOG;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/** 
 * 本地阅读记录
 */
public class ReadRecordStore
{
	/**
	 * String.split takes a regular expression, and a bare | would match the empty string, so
	 * splitting uses this escaped form.
	 */
	private static final String SEPARATOR = "|";
	private static final String SEPARATOR_FOR_SP = "\\|";
    private static final String TAG = "ireader2";
    private static final String HEADER = "ReadRecord";
    public final static int MAX_RECORDS = 10;
    
    public ArrayList<Integer> records;

    public static final ReadRecordStore INSTANCE = new ReadRecordStore();

    public static ReadRecordStore getInstance()
    {
        return INSTANCE;
    }

    public ReadRecordStore()
    {
        load();
    }

    public void load()
    {
        // A fresh list is made first so records is set even when nothing is stored.
        records = new ArrayList<Integer>();
        String recordsForAes = SPHelper.getInstance().getString(HEADER, "");
        if (recordsForAes.length() <= 0)
            return;

        byte[] data = BASE64.decode(recordsForAes);

        // The key is read from the current account on each load and save.
        int keyByte = Account.getInstance().getDataKey();   
        if (data != null)
        {
        	Common.DataDecode(data, data.length, keyByte);
        }
        String content;
        try
        {
            content = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e)
        {
            LOG.E(TAG, "LocalOrderRecord init error:1");
            content = "";
        }
        
        // The trailing separator written by save leaves no empty last element, because split drops
        // trailing empty strings: "12|34|" gives 12 and 34.
        String[] ary = content.split(SEPARATOR_FOR_SP);
        try
        {
            for (int i = 0; i < ary.length; i++)
            {
                records.add(Integer.parseInt(ary[i]));
            }
        } catch (NumberFormatException ex)
        {
            records.clear();
            SPHelper.getInstance().setString(HEADER, "");
        }
    }

    public void save()
    {
        if (records == null || (records != null && records.size() == 0))
        {
            SPHelper.getInstance().setString(HEADER, "");
            return;
        }
        StringBuffer sb = new StringBuffer();
        
        int begin=0;
        // Older ids sit at the front. With 13 ids, begin is 3, so only the last ten are written.
        if(records.size()>MAX_RECORDS)
        	begin=records.size()-MAX_RECORDS;
        
        for (int i = begin; i < records.size(); i++)
        {
        	LOG.I(TAG,""+records.get(i).toString());
        	sb.append(records.get(i));
        	sb.append(SEPARATOR);
        }
        
        
        byte[] data;
        try
        {
            data = sb.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e)
        {
            LOG.E(TAG, "LocalOrderRecord save error:1");
            return;
        }

        
        int keyByte = Account.getInstance().getDataKey();   
        if (data != null)
        {
        	Common.DataEncode(data, data.length, keyByte);
        }
        String content = BASE64.encode(data);
        SPHelper.getInstance().setString(HEADER, content);
    }

    public boolean contains(int bookId)
    {
        for (int i = 0; i < records.size(); i++)
        {
            if (records.get(i) == bookId)
                return true;
        }
        return false;
    }

    //阅读书入表
    public void add(int bookId)
    {
        if (!contains(bookId))
        {
        	records.add(bookId);
        }
    }
    
    public void remove(int bookId)
    {
        for (int i = 0; i < records.size(); i++)
        {
            if (records.get(i) == bookId)
            {
            	records.remove(i);
            	break;
            }
        }
    }
}
