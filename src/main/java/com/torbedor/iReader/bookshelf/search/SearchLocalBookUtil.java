/*
 * Builds lowercase pinyin search keys from book titles through the pinyin database, and formats
 * fractions as two-decimal percentage strings.
 */
package com.torbedor.iReader.bookshelf.search;

import android.text.TextUtils;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.LOG;

import pinyin.BaseDatabase;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class SearchLocalBookUtil
{

	public static String getPinYin(String text)
	{
		if (TextUtils.isEmpty(text))
		{
			return "";
		}

		text = PATH.getBookNameNoQuotation(text);
		// The title first passes through PATH's name cleanup; the database then returns one entry
		// per unit of text.
		ArrayList<BaseDatabase.ColumnDef> listPinyin = BaseDatabase.getInstance().query(text);
		StringBuilder sb = new StringBuilder();

		if (listPinyin != null && listPinyin.size() > 0)
		{
			for (BaseDatabase.ColumnDef columnDef : listPinyin)
			{
				// Type 2 entries add only their initial; all others add full pinyin.
				if (2 == columnDef.type)
				{
					sb.append(columnDef.initial);
				}
				else
				{
					sb.append(columnDef.pinyin);
				}

			}
		}
		// This gives an empty string when the query returns null or nothing.
		return sb.toString().toLowerCase();
	}

	public static DecimalFormat percentFormat = new DecimalFormat("0.00");
	public static DecimalFormat integerFormat = new DecimalFormat("0");

	/**
	 * 百分比转换,保留两位小数
	 */
	public static String formatPercent(Float percent)
	{
		try
		{
			// A null percent throws here during unboxing; the catch logs it and returns "0.00".
			if (percent == 0.0)
			{
				return "0.00";
			}
			// The input is a fraction: 0.1234 becomes "12.34".
			return percentFormat.format(percent * 100);
		}
		catch (Exception e)
		{
			LOG.e(e);
		}
		return "0.00";
	}
}
