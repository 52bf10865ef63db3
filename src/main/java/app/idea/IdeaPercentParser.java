/*
 * Parses a note-list reply into an IdeaGroup. The sum of all values under "total" becomes the
 * group id. Each key under "data" that parses as a number becomes a position, holding the notes
 * listed under it, each tagged with this parser's book id, chapter id, that position and a
 * server-origin flag.
 */
package app.idea;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import reader.idea.IdeaGroup;
import reader.idea.IdeaItem;

/**
 * 笔记列表百分比定位解析类
 * 
 */
public class IdeaPercentParser extends JsonPostRequest<IdeaGroup> {

	public int bookId;
	public int chapterId;

	public IdeaPercentParser(int bookId, int chapterId) {
		super();

		this.bookId = bookId;
		this.chapterId = chapterId;
	}

	@Override
	public IdeaGroup parse(String reply) throws JSONException {
		IdeaGroup group = new IdeaGroup();
		JSONObject jsonObject = new JSONObject(reply);
		JSONObject total = jsonObject.optJSONObject("total");
		Iterator<String> pidTotalIter = total.keys();
		int groupTotal = 0;
		while (pidTotalIter.hasNext()) {
			String key = pidTotalIter.next();
			// Example: a total of {"a":3,"b":4} gives a group id of 7.
			groupTotal += total.optInt(key);
		}
		group.setGroupId(groupTotal);

		HashMap<Double, ArrayList<IdeaItem>> ideasByPosition = new HashMap<Double, ArrayList<IdeaItem>>();
		JSONObject data = jsonObject.optJSONObject("data");
		// A reply without "data" still yields a group, with its total and an empty position map.
		if (data == null) {
			group.addIdeasByPosition(ideasByPosition);
			return group;
		}
		Iterator<String> pids = data.keys();
		while (pids.hasNext()) {
			String pid = pids.next();
			JSONArray jsonIdeaPIDs = data.optJSONArray(pid);
			if (jsonIdeaPIDs != null) {
				Double position = null;
				try {
					// Keys that do not parse as numbers are skipped along with their notes.
					position = Double.parseDouble(pid);
				} catch (Exception e) {
					continue;
				}
				ArrayList<IdeaItem> pidArray = new ArrayList<IdeaItem>();
				ideasByPosition.put(position, pidArray);

				for (int i = 0; i < jsonIdeaPIDs.length(); i++) {
					// Each array element is read as a string and passed to IdeaItem.fromJson.
					IdeaItem idea = IdeaItem.fromJson(jsonIdeaPIDs.getString(i));
					idea.bookId = bookId;
					idea.chapterId = chapterId;
					idea.groupId = position;
					idea.fromServer = true;
					pidArray.add(idea);
				}
			}
		}

		group.addIdeasByPosition(ideasByPosition);

		return group;
	}

}
