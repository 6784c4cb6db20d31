package com.Solralor.SolralorUtils;

import org.json.JSONObject;

/**
 * A local notification from the game: {"id": 3, "title": "...", "text": "..."}.
 */
public class NotificationData
{
	public int id;
	public String title;
	public String text;

	public NotificationData(JSONObject json)
	{
		// Missing keys give id 0 and "" texts, so all notifications without an id share id 0 and
		// replace each other.
		id = json.optInt("id");
		title = json.optString("title");
		text = json.optString("text");
	}
}
