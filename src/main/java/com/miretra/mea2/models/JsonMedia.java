/*
 * Wraps one media record's JSON. It resolves tag ids into MediaTag objects through AppData and
 * picks an image list by language. Images sit inside per-language sub-objects. getImageList walks
 * the app's languages in order and returns the first non-empty list it finds.
 */
package com.miretra.mea2.models;

import android.util.Log;

import com.miretra.mea2.models.tags.MediaTag;
import com.miretra.util.JSONUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonMedia extends AbstractJsonObject implements Media
{
	private static final String IMAGES = "images";
	private static final String TAG = JsonMedia.class.getName();
	
	public JsonMedia(JSONObject json, AppData appData)
	{
		super(json, appData);
	}

	public long getId()
	{
		return getLong("id");
	}
	
	public String getRole()
	{
		return getString("role");
	}
	
	public List<MediaTag> getTags()
	{
		List<MediaTag> tags = new ArrayList<MediaTag>();
		try
		{
			JSONArray tagIdArray = json.getJSONArray("tagIds");
			if (tagIdArray.length() > 0)
			{
				int n = tagIdArray.length();
				for(int i=0; i<n; i++)
				{
					MediaTag tag = appData.getMediaTag(tagIdArray.getInt(i));
					if(tag != null)
						tags.add(tag);
				}
			}
		}
		catch(JSONException e)
		{
			Log.e(TAG, "Error Parsing tagIds from media");
		}
		return tags;
	}

	public String getTitle() {
		return getString("title");
	}

	@Override
	public String getDescription() {
		return getString("description");
	}

	@Override
	public List<Image> getImageList() {

		// Stays null when no language has images, so callers get null rather than an empty list.
		List<Image> res = null;
		
		for (String language : this.appData.getLanguages()) {
			
			if (hasValidProperty(language)) {
				 try {
					JSONObject langObject = this.json.getJSONObject(language);
					if(JSONUtils.hasValidProperty(langObject, IMAGES)){
						JSONArray imageArrayJson = langObject.getJSONArray(IMAGES);
						// An empty images array moves on to the next language, as does a missing
						// or malformed language object. With languages en and fr, and only fr
						// holding two images, the fr pair is returned.
						if(imageArrayJson.length()>=1){
							res = new ArrayList<Image>();
							for(JSONObject imageJObj:new JsonObjectArrayIterator(imageArrayJson)){
								if(imageJObj!=null){
									res.add(new JsonImage(imageJObj, this.appData));
								}
							}
							
							return res;
						}			
					}
				} catch (JSONException e) {
				}
			}
		}
		
		return 	res;
	}
}
