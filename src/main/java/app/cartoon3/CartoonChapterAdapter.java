/*
 * List adapter for a comic's chapters. Each row shows the chapter name, coloured by whether it is
 * the current chapter or already cached, and an icon for the free, blank or downloading state.
 * getView binds with no download info, so the state comes from the chapter itself. bindChapterView
 * is public so a caller can rebind a row with a DownloadInfo2, whose status then sets colour and
 * icon.
 */
package app.cartoon3;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;

import java.util.ArrayList;
import java.util.List;

import app.cartoon.PageDownload;
import app.download.DownloadInfo2;

public class CartoonChapterAdapter extends BaseAdapter {
	/**
	 * Compared with each chapter's chapterId, not with a list position.
	 */
	public int currentIndex;
	public Context context;
	
	public void setCurrentIndex(int currentIndex) {
		this.currentIndex = currentIndex;
	}

	public CartoonChapterAdapter(Context context, int curIndex) {
		this.context = context;
		this.currentIndex = curIndex;
	}
	
	/**
	 * setChapters replaces this list by reference, and getChapters returns that same object.
	 */
	public List<PageDownload> chapters = new ArrayList<PageDownload>();

	@Override
	public int getCount() {
		return chapters.size();
	}

	@Override
	public PageDownload getItem(int position) {
		return chapters.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PageDownload chapter = getItem(position);
		View view = convertView;
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.cartoon_chapter_item, null);
		}
		// The chapter is tagged on the row so click handlers can find it.
		view.setTag(R.id.tag_key,chapter);
		bindChapterView(view, chapter,null);
		return view;
	}
	
	public void setChapters(List<PageDownload> chapters) {
		this.chapters = chapters;
		notifyDataSetChanged();
	}
	
	public List<PageDownload> getChapters() {
		return chapters;
	}
	
	public void bindChapterView(View view, PageDownload chapterControl,DownloadInfo2 downloadInfo) {
        //判断是否已缓存（4 为已缓存）
        int downloadStatus;
        // A prepared file wins over any download info. Without info, the status is 2 if the
        // chapter has a download URL and 0 otherwise. With info, its status is used as is.
        if (chapterControl.prepareFile()) {
            downloadStatus = 4;
        }else if(downloadInfo == null){
            downloadStatus = chapterControl.hasDownloadUrl() ? 2 : 0;
        }else {
            downloadStatus = downloadInfo.status;
        }
        int selectedTextColor = context.getResources().getColor(R.color.color_common_text_accent);
        int disabledTextColor = context.getResources().getColor(R.color.color_common_text_secondary);
        int textColor = context.getResources().getColor(R.color.color_common_text_tertiary);
        ViewGroup cartoon_chapter_item = (ViewGroup)view;
        TextView chapterName = cartoon_chapter_item.findViewById(R.id.cartoon_chapter_id_txt);
        ImageView imageView = cartoon_chapter_item.findViewById(R.id.cartoon_chapter_id_image);
        // The current-chapter colour takes precedence over the cached colour.
        if (chapterControl.chapterId == currentIndex) {
        	chapterName.setTextColor(selectedTextColor);
        } else if (downloadStatus == 4) {
        	chapterName.setTextColor(disabledTextColor);
        } else {
        	chapterName.setTextColor(textColor);
        }
        // Cached (4) and status 0 rows show the free mark for built-in chapters and nothing
        // otherwise. Any other status, such as 2, shows the downloading icon.
        if (( downloadStatus == 4 || downloadStatus == 0)){
           if(chapterControl.builtIn){//内置免费章节
        	   imageView.setImageResource(R.drawable.chapter_free_onitem);
           }else{
        	   imageView.setImageResource(R.color.transparent);
           }
       } else {
       	   imageView.setImageResource(R.drawable.cartoon_chapter_downloading);
       }
        chapterName.setText(chapterControl.chapterName);
	}
}
